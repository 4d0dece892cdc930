/*
 * Renders one forwarded message as a page inside ForwardMessageViewActivity, which must be the
 * host because the fragment casts its context to that class. newInstance stores the page position
 * in the arguments, and onCreate reads it back and keeps the activity as context. onCreateView
 * then takes the message at that position from the activity's list and fills the header. When the
 * stored body is empty, fetchMessageDetails loads body and attachments from the server, saves them
 * and shows them; otherwise showMessageBody runs at once. Download buttons on attachment rows hand
 * off to the activity, which queues downloads and opens files.
 */
package app.vvs.com.forward;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.messages.Message;
import app.messages.R;
import app.messages.db.MessageDatabase;
import app.vvs.com.util.Prefs;
import app.vvs.com.util.RequestSender;
import app.vvs.com.util.ServerApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class ForwardMessageFragment extends Fragment {

    /**
     * Index into the activity's sorted message list; read from the arguments in onCreate.
     */
    private int position;
    private String extraValue;
    /**
     * The hosting activity, set in onCreate; every database access, server call and activity cast
     * in this class goes through it.
     */
    Context context;
    Message message;
    View rootView;
    TextView messageView, subjectView, fromView, dateView;

    LinearLayout attachmentsLayout;
    LayoutInflater inflater;
    ProgressBar progressBar;
    /**
     * Indexed by month number minus one, so month 1 maps to index 0.
     */
    String[] monthNames = {"Jan", "Feb", "Mar", "Apr","May", "Jun", "Jul", "Aug", "Sep", "Oct","Nov", "Dec"};

    public ForwardMessageFragment() {
        // Required empty public constructor
    }

    /**
     * Rough relative age. Up to 100 seconds gives "1m ago". Under a day it counts hours, so 7200 s
     * gives "2hrs ago". Older cases past those branches use the split date: dateParts[1] must be a
     * month number from 1 to 12, and dateParts[0] is appended as is.
     */
    String formatAge(long timeStamp, String[] dateParts) {
        long time = System.currentTimeMillis();
        // Whole seconds since the timestamp, which is in milliseconds; a timestamp in the future
        // gives a negative value and takes the first branch.
        long timeDiff = (time - timeStamp)/1000;
        String ago = "1m ago";
        if(timeDiff <= 100) {
            ago = "1m ago";
        } else if(timeDiff < 3600) {
            ago = (timeDiff/60) +"ms ago";
        } else if((timeDiff/3600) == 1) {
            ago = "1 hr ago";
        } else if((timeDiff/3600) < 24) {
            ago = (timeDiff/3600) +"hrs ago";
        } else if((timeDiff/3600) == 8760) {
            ago = "1y ago";
        } else if((timeDiff/3600) > 8760) {
            ago = (timeDiff/3600)/8760 +"ys ago";
        } else {
            // Reached for 24 to 8759 whole hours; month number 3 picks monthNames[2], and a month
            // outside 1 to 12 or a non-numeric part throws.
            ago = monthNames[Integer.parseInt(dateParts[1])-1] + " " + dateParts[0];
        }

        return ago;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_forward_msg_view, container, false);
        // findView reads rootView, so these lookups must follow the inflate above.
        messageView = (TextView)findView(R.id.message);
        subjectView = (TextView) findView(R.id.subject);
        fromView = (TextView) findView(R.id.from);
        dateView = (TextView) findView(R.id.dateTime);
        progressBar = (ProgressBar) findView(R.id.progressBar);
        this.inflater = inflater;
        // Before Lollipop the indeterminate drawable is tinted through a DrawableCompat wrapper
        // and then unwrapped; later versions take a color filter directly. Both use the primary
        // color from the context set in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable indeterminateDrawable =  DrawableCompat.wrap( progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(indeterminateDrawable,
                    ContextCompat.getColor(context, R.color.colorPrimary));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(indeterminateDrawable));
        } else {
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary),
                            PorterDuff.Mode.SRC_IN);
        }
        attachmentsLayout = (LinearLayout) findView(R.id.layout);
        // The cast fails if another activity hosts this fragment, and the position must lie within
        // the activity's list.
        message = ((ForwardMessageViewActivity)context).getMessage(position);
        subjectView.setText("Fwd: " + message.getSubject());
        fromView.setText("You");
        ((TextView)findView(R.id.me)).setText("to "+message.getBody());
        // The stored date string is split on dashes for the fallback branch of formatAge.
        dateView.setText(formatAge(message.getTimestamp(), message.getDate().split("-")));
        // An empty body means the details were never fetched; a successful fetch stores them, so
        // later visits render straight from the database.
        if(message.getMsg().isEmpty())
            fetchMessageDetails();
        else
            showMessageBody();
        return rootView;
    }

    /**
     * Valid only after onCreateView has assigned rootView.
     */
    View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Same rendering as the compose screen: the HTML body, then one row with 8 dp margins for each
     * attachment string.
     */
    private void showMessageBody() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageView.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            messageView.setText(Html.fromHtml(message.getMsg()));
        }

        try {
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,context.getResources().getDisplayMetrics());
            params.setMargins(px, px, px, px);
            for(int i=0;i<jsonArray.length();i++) {
                View v = createAttachmentView(jsonArray.getString(i));
                v.setLayoutParams(params);
                attachmentsLayout.addView(v);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an attachment row with the same title and icon rules as ForwardActivity, and wires
     * its download button to the hosting activity.
     */
    View createAttachmentView(final String fileName) {
        View itemView = inflater.inflate(R.layout.attachment, null);
        TextView titleView = (TextView) itemView.findViewById(R.id.attachment_title);
        final String extension = fileName.substring(fileName.lastIndexOf(".")+1);
        titleView.setText(fileName.substring(fileName.lastIndexOf("/")+1));
        ImageView imageView = (ImageView) itemView.findViewById(R.id.attachment_image);
        if(extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
            imageView.setImageResource(R.drawable.picture);
        } else if(extension.equalsIgnoreCase("pdf"))
            imageView.setImageResource(R.drawable.pdf);
        else if(extension.equalsIgnoreCase("docx") || extension.equalsIgnoreCase("doc")) {
            imageView.setImageResource(R.drawable.word);
        } else if(extension.equalsIgnoreCase("xlsx") || extension.equalsIgnoreCase("xls")) {
            imageView.setImageResource(R.drawable.xls);
        } else if(extension.equalsIgnoreCase("zip")) {
            imageView.setImageResource(R.drawable.zip);
        } else {
            imageView.setImageResource(R.drawable.txt_doc);
        }
        View btnDownload = itemView.findViewById(R.id.download);

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored download record means the file is already on the device and is opened;
                // with no record, a download is queued.
                String[] result = MessageDatabase.getInstance(context).getDownload(fileName);
                if(result == null) {
                    // downloadAttachment returns false when the same file name is already pending,
                    // which triggers the toast.
                    if(!((ForwardMessageViewActivity)context).downloadAttachment(fileName)) {
                        Toast.makeText(context, "file already in download queue", Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        ((ForwardMessageViewActivity) context).openFile(result[0], result[1]);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        return itemView;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided position and extra value.
     * @param position Index of the message in the activity's sorted list.
     * @param extraValue Kept in the arguments.
     * @return A new instance of fragment ForwardMessageFragment.
     */
    public static ForwardMessageFragment newInstance(int position, String extraValue) {
        // The framework keeps the arguments bundle, so the position survives when the fragment is
        // recreated.
        ForwardMessageFragment fragment = new ForwardMessageFragment();
        Bundle args = new Bundle();
        args.putInt("param1", position);
        args.putString("param2", extraValue);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requests body and attachments for this message; onCreateView calls it only when the body is
     * empty.
     */
    public void fetchMessageDetails() {
        HashMap<String, String> map = new HashMap<>();

        map.put("G_PIN", Prefs.getUserPin(context));
        map.put("G_DEVICE", ServerApi.getDeviceId(context));
        map.put("G_PASS", Prefs.getUserPass(context));
        map.put("G_USERNAME", Prefs.getUserName(context));
        map.put("G_MSGID", message.getMsgId());
        map.put("app_name", getActivity().getPackageName());


        RequestSender sender = new RequestSender();

        // Shown before sending and hidden again in both callbacks.
        progressBar.setVisibility(View.VISIBLE);
        sender.sendRequest(context, false, ServerApi.buildForwardViewUrl(Prefs.getActivationCode(context)), map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Hidden before parsing, so a malformed response still clears the spinner.
                    progressBar.setVisibility(View.GONE);
                    JSONArray jsonArray = new JSONArray(response);
                    // Only the first object of the response array is used; an empty array throws,
                    // and the message is left unchanged.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    MessageDatabase dbHelper = MessageDatabase.getInstance(context);

                    // message is the same object held in the activity's list, so these setters
                    // update that list too; the database update then keeps the body for later
                    // visits.
                    message.setAttachment(jsonObject.getString("ATTACHMENT"));
                    message.setMsg(jsonObject.getString("BDY"));
                    dbHelper.updateFwdMessage(message.getMsgId(), message.getMsg(), message.getAttachment());
                    showMessageBody();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave position at 0.
        if (getArguments() != null) {
            position = getArguments().getInt("param1");
            extraValue = getArguments().getString("param2");
        }
        // Set here because the framework calls onCreate before onCreateView, which relies on it.
        context = getActivity();
    }
}
