/*
 * Shows one message as a pager page: subject, sender, a relative date, the HTML body and one row
 * per attachment. The page position from the arguments selects the Message from the hosting
 * MessageViewActivity, which must be the activity this fragment lives in. When the stored body is
 * empty, fetchMessage loads body and attachment list from the server, writes them to the database
 * and renders them, and the forward button stays unclickable until then. Attachment rows either
 * start a download through the host activity or open a file the database already records as
 * downloaded.
 */
package app.vvs.com.message;

import android.content.Context;
import android.content.Intent;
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
import app.vvs.com.forward.ForwardActivity;
import app.vvs.com.util.Prefs;
import app.vvs.com.util.RequestSender;
import app.vvs.com.util.ServerApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment {

    /**
     * Bundle keys under which newInstance stores position and subtitle for onCreate to read back.
     */
    private static final String ARG_POSITION = "param1";
    private static final String ARG_SUBTITLE = "param2";
    private int position;
    private String subtitle;
    /**
     * Indexed by month number minus one in formatDate, so "03" maps to "Mar".
     */
    String months[] = new String[]{ "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    Message message;
    TextView messageView, subjectView, fromView, dateView;
    LinearLayout attachmentsLayout;
    Context context;
    View forwardButton;
    ProgressBar progressBar;
    LayoutInflater inflater;

    /**
     * Body is rendered as HTML, using compact mode from Android N onward. The attachment field is
     * parsed as a JSON array of URL strings, and each one adds a row. Existing rows are not
     * cleared, so this is meant to run once per created view.
     */
    private void renderContent(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            messageView.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            messageView.setText(Html.fromHtml(message.getMsg()));
        }

        try{
            JSONArray attachments = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 8 dp to pixels for the display, for example 16 px at density 2.0; the same
            // params object is shared by every row.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
            layoutParams.setMargins(margin, margin, margin, margin);
            for(int i=0; i<attachments.length(); i++){
                View v = createAttachmentView(attachments.getString(i));
                v.setLayoutParams(layoutParams);
                attachmentsLayout.addView(v);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public MessageFragment() {

    }

    /**
     * Putting the values in the arguments Bundle lets them survive fragment recreation; onCreate
     * copies them back into the fields.
     */
    public static MessageFragment newInstance(int position, String subtitle) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_SUBTITLE, subtitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends the stored credentials, device id and message id to a URL built from the stored
     * activation code, so it depends on a completed login.
     */
    public void fetchMessage(){

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("G_PIN", Prefs.getUserPin(context));
        params.put("G_DEVICE", ServerApi.getDeviceId(context));
        params.put("G_PASS", Prefs.getUserPass(context));
        params.put("G_USERNAME", Prefs.getUserName(context));
        params.put("G_MSGID", message.getMsgId());
        params.put("app_name",getActivity().getPackageName());

        progressBar.setVisibility(View.VISIBLE);

        new RequestSender().sendRequest(context, false, ServerApi.buildViewUrl(Prefs.getActivationCode(context)), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Hidden before parsing so the spinner also goes away when the response cannot
                    // be parsed.
                    progressBar.setVisibility(View.GONE);
                    JSONArray jsonArray = new JSONArray(response);
                    // Only the first array element is used. An empty array throws here, and the
                    // body stays empty with forward still unclickable.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    MessageDatabase db = MessageDatabase.getInstance(context);

                    message.setAttachment(jsonObject.getString("ATTACHMENT"));
                    message.setMsg(jsonObject.getString("BDY"));
                    // Persisting the body means a later visit renders it from the database without
                    // another request.
                    db.updateMessage(message.getMsgId(), message.getMsg(), message.getAttachment());
                    renderContent();
                    forwardButton.setClickable(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
			
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a request error only the spinner is hidden; forward stays unclickable and no
                // message is shown.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        messageView = (TextView) view.findViewById(R.id.message);
        subjectView = (TextView) view.findViewById(R.id.subject);
        fromView = (TextView) view.findViewById(R.id.from);
        dateView = (TextView) view.findViewById(R.id.dateTime);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Before Lollipop the spinner is tinted through a wrapped DrawableCompat, and later
        // through a colour filter; both use colorPrimary.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }


        forwardButton = view.findViewById(R.id.fwd);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context , ForwardActivity.class);
                i.putExtra("FWD_MSG", message.getMsgId());
                startActivity(i);
            }
        });
        attachmentsLayout = (LinearLayout) view.findViewById(R.id.layout);
        // Reads by index from the host's sorted list, so position must be in range and the list
        // must not be reordered after the pager is built.
        message = ((MessageViewActivity) getActivity()).getMessage(position);
        // Opening a page marks it read here, since the pager listener does not fire for the page
        // shown first.
        MessageDatabase.getInstance(context).markRead(message.getMsgId());
        subjectView.setText(message.getSubject());
        fromView.setText(message.getFromName());

        // The date string is split on dashes; formatDate treats part 1 as a month number from 1 to
        // 12 and prints part 0 after the month name.
        dateView.setText(formatDate(message.getTimestamp(), message.getDate().split("-")));

        // body not loaded yet: fetch it before allowing forward
        if (message.getMsg().isEmpty()){
            forwardButton.setClickable(false);
            fetchMessage();
        } else{
            renderContent();
        }
        // Only a flag value of exactly 1 shows the forward button.
        if(message.getFwdEnable() == 1){
            forwardButton.setVisibility(View.VISIBLE);
        } else {
            forwardButton.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Age is measured in whole seconds, then in hours, using integer division. Trace: 90 s gives
     * "1m ago", 600 s gives 600/60 = 10 and "10ms ago", 7200 s is 2 hours and gives "2hrs ago", 30
     * hours falls through to the month form, exactly 8760 hours gives "1y ago" and 17520 hours
     * gives "2ys ago".
     */
    String formatDate(long timestamp, String dateParts[]){


        long t = (System.currentTimeMillis() - timestamp) / 1000l;

        if (t <= 100) return "1m ago";

        if (t < 60*60) return t/60 + "ms ago";

        t = t / 3600;

        if (t == 1 ) return "1 hr ago";
        if (t < 24) return t + "hrs ago";

        if (t == 8760) return "1y ago";
        if (t > 8760) return t / 8760 + "ys ago";

        // A non-numeric month part throws NumberFormatException, and a number outside 1 to 12 goes
        // out of bounds.
        return months[Integer.parseInt(dateParts[1]) - 1] + " " + dateParts[0];
    }

    /**
     * The name is the text after the last slash and the extension the text after the last dot; for
     * ".../report.PDF" that gives "report.PDF" and "PDF", and the case-insensitive match picks the
     * pdf icon. A URL with no dot uses its whole text as the extension and falls back to the
     * default icon.
     */
    View createAttachmentView(final String url){

        // Inflated with no parent, because renderContent sets the layout params after this
        // returns.
        View v = inflater.inflate(R.layout.attachment, null);
        TextView title = (TextView) v.findViewById(R.id.attachment_title);

        String name = url.substring(url.lastIndexOf("/")+1);
        String extension = url.substring(url.lastIndexOf(".")+1);
        title.setText(name);

        ImageView attachmentImage = (ImageView) v.findViewById(R.id.attachment_image);

        if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")){
            attachmentImage.setImageResource(R.drawable.picture);
        }
        else if (extension.equalsIgnoreCase("pdf")){
            attachmentImage.setImageResource(R.drawable.pdf);
        }
        else if (extension.equalsIgnoreCase("docx") || extension.equalsIgnoreCase("doc")){
            attachmentImage.setImageResource(R.drawable.word);
        }
        else if (extension.equalsIgnoreCase("xlsx") || extension.equalsIgnoreCase("xls")){
            attachmentImage.setImageResource(R.drawable.xls);
        }
        else if (extension.equalsIgnoreCase("zip")){
            attachmentImage.setImageResource(R.drawable.zip);
        }
        else {
            attachmentImage.setImageResource(R.drawable.txt_doc);
        }

        View button = v.findViewById(R.id.download);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null result means an earlier download finished; element 0 is passed as the
                // file location and element 1 as the name whose extension picks the type.
                String[] download = MessageDatabase.getInstance(context).getDownload(url);
                if(download == null){

                    // Both branches cast the context to MessageViewActivity; a false result means
                    // this URL is already in the download queue.
                    if(!((MessageViewActivity)context).downloadAttachment(url)){
                        Toast.makeText(context, "file already in download queue", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    try{
                        ((MessageViewActivity)context).openAttachment(download[0], download[1]);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        });

        return v;
    }


    /**
     * context is taken here, and every other method uses it, so they all assume the fragment is
     * attached to its activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_POSITION);
            subtitle = getArguments().getString(ARG_SUBTITLE);
        }
        context = getActivity();
    }
}
