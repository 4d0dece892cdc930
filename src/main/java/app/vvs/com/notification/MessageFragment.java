/*
 * Shows one notification message as a page of NotificationActivity's pager. onCreate reads the
 * page position from the arguments and keeps the host activity as context. onCreateView then takes
 * the shared Message at that position and fills subject, sender and age. It either renders the
 * stored body at once or calls loadMessage, whose response writes body and attachments into the
 * Message and the database before rendering. renderBody turns the attachment JSON array into one
 * row per entry through createAttachmentView, and tapping a row's download control either opens
 * the saved copy or asks the activity to start a download.
 */
package app.vvs.com.notification;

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
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constant.
     */
    private static final String ARG_POSITION = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Index into NotificationActivity's sorted list, set in onCreate from the arguments; it stays
     * 0 if no arguments were given.
     */
    private int position;
    private String param2;

    TextView messageView;
    TextView subjectView;
    TextView fromView;
    TextView dateView;
    ProgressBar progressBar;
    /**
     * formatDate looks these up by month number minus one, so month "03" gives months[2], "Mar".
     */
    String[] months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    /**
     * Kept from onCreateView so createAttachmentView can inflate rows later, including from inside
     * the network callback.
     */
    LayoutInflater inflater;
    View forwardButton;
    LinearLayout attachmentsLayout;
    /**
     * The same object as the activity's list entry, so the setMsg and setAttachment calls in
     * loadMessage are also seen through NotificationActivity.getMessage.
     */
    Message message;
    /**
     * Set in onCreate to the host activity; createAttachmentView casts it to NotificationActivity.
     */
    Context context;
    /**
     * Called either from onCreateView when the body is already stored or from the loadMessage
     * response. Each call appends attachment rows without clearing attachmentsLayout first.
     */
    private void renderBody(){
        // FROM_HTML_MODE_LEGACY is 0, so the OR leaves compact mode; older releases only offer the
        // one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            messageView.setText(Html.fromHtml(message.getMsg(),Html.FROM_HTML_MODE_COMPACT|Html.FROM_HTML_MODE_LEGACY));
        else
            messageView.setText(Html.fromHtml(message.getMsg()));
        // The body is already shown even if the attachment text below is not a JSON array, for
        // example an empty string: the JSONException is caught and no rows are added.
        try {
            JSONArray attachments = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout
                    .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // One 8 dp margin on every side, converted to pixels for this screen, e.g. 16 px at
            // density 2.0; the same params object is shared by all rows.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    context.getResources().getDisplayMetrics());
            params.setMargins(px,px,px,px);

            for (int i = 0; i < attachments.length(); i++) {
                // Each array element is read as a string, the attachment's URL or path.
                View attachmentView = createAttachmentView(attachments.getString(i));
                attachmentView.setLayoutParams(params);
                attachmentsLayout.addView(attachmentView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * position indexes the messages of NotificationActivity's sorted list.
     */
    public static MessageFragment newInstance(int position, String param2) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Fetches the full body and attachment list of this message from the info-view URL, sending
     * the stored user credentials and the message id. Only called from onCreateView when the
     * stored body is empty.
     */
    public void loadMessage(){
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("G_PIN", Prefs.getUserPin(context));
        params.put("G_DEVICE", ServerApi.getDeviceId(context));
        params.put("G_PASS", Prefs.getUserPass(context));
        params.put("G_USERNAME", Prefs.getUserName(context));
        params.put("G_MSGID", message.getMsgId());
        // getActivity() returns null once the fragment is detached, so this call needs an attached
        // fragment.
        params.put("app_name", getActivity().getPackageName());

        // Stays visible until either listener below runs.
        progressBar.setVisibility(View.VISIBLE);

        RequestSender sender = new RequestSender();
        sender.sendRequest(context, false,
                ServerApi.buildInfoViewUrl(Prefs.getActivationCode(context)), params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            // Hidden before parsing so a malformed response still clears the
                            // spinner.
                            progressBar.setVisibility(View.GONE);
                            JSONArray items = new JSONArray(response);
                            // Only the first element is read; an empty array throws JSONException,
                            // leaving the body empty and forwarding disabled.
                            JSONObject object = items.getJSONObject(0);
                            MessageDatabase messageDatabase = MessageDatabase.getInstance(context);
                            message.setAttachment(object.getString("ATTACHMENT"));
                            message.setMsg(object.getString("BDY"));
                            // With the body stored, the next time this message is opened
                            // onCreateView takes the render branch and skips the request.
                            messageDatabase.updateNotifyMessage(message.getMsgId(),message.getMsg(),message.getAttachment());
                            renderBody();
                            // Re-enables the forward button that onCreateView disabled while the
                            // body was missing.
                            forwardButton.setClickable(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure only the spinner is hidden; the body stays empty and the forward
                // button stays unclickable until the page is built again.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot must be false because the pager adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        this.inflater = inflater;
        messageView = (TextView) view.findViewById(R.id.message);
        subjectView = (TextView) view.findViewById(R.id.subject);
        fromView = (TextView) view.findViewById(R.id.from);
        dateView = (TextView) view.findViewById(R.id.dateTime);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // tint the spinner; before Lollipop the drawable has to be wrapped
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.colorPrimary));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        }else
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        forwardButton = view.findViewById(R.id.fwd);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ForwardActivity.class);
                // ForwardActivity receives only the message id, under the "FWD_MSG1" key.
                intent.putExtra("FWD_MSG1", message.getMsgId());
                startActivity(intent);
            }
        });
        attachmentsLayout = (LinearLayout) view.findViewById(R.id.layout);
        // Requires the host to be NotificationActivity with its list already filled, and position
        // must be below the list size.
        message = ((NotificationActivity)getActivity()).getMessage(position);
        subjectView.setText(message.getSubject());
        fromView.setText(message.getFromName());
        // The stored date is split on "-". formatDate uses part 1 as a 1-based month number and
        // prints part 0 after the month name.
        dateView.setText(formatDate(message.getTimestamp(),message.getDate().split("-")));

        // An empty body means it has not been fetched yet; forwarding stays disabled until
        // loadMessage stores it.
        if(!message.getMsg().isEmpty()){
            renderBody();
        }else{
            forwardButton.setClickable(false);
            loadMessage();
        }

        // Forwarding is offered only when the flag is exactly 1; any other value hides the button.
        if(message.getFwdEnable() == 1)
            forwardButton.setVisibility(View.VISIBLE);
        else
            forwardButton.setVisibility(View.GONE);
        return view;
    }

    /**
     * duration is whole seconds since timestamp. For example, 7,200 s gives 7200/3600 = 2, shown
     * as "2hrs ago". Ages that reach no earlier branch show month and year from dateParts instead.
     */
    String formatDate(long timestamp,String[] dateParts){
        // timestamp is in milliseconds, like currentTimeMillis. A timestamp in the future gives a
        // negative duration and falls into the first branch.
        long now = System.currentTimeMillis();
        long duration = (now - timestamp)/1000;
        String dateString = "";
        if(duration <= 100){
            dateString = "1m ago";
        }else if(duration < 3600){
            // For example 600 s gives 600/60 = 10, shown as "10ms ago".
            dateString = duration/60 + "ms ago";
        }else if(duration/3600 == 1){
            dateString = duration/3600 + " hr ago";
        }else if(duration/3600 < 24){
            dateString = duration/3600 + "hrs ago";
        }else if(duration/3600 == 8760){
            dateString = "1y ago";
        }else if(duration/3600 > 8760){
            // 3600 * 8760 is 31,536,000 s, one 365-day year, so 63,072,000 s gives 2.
            dateString = duration/(3600 * 8760) + "ys ago";
        }else{
            // Ages from 24 up to 8,759 whole hours land here. A month part that is not a number
            // throws NumberFormatException, which this method does not catch.
            dateString = months[Integer.parseInt(dateParts[1])-1]+" "+dateParts[0];
        }
        return dateString;
    }

    View createAttachmentView(final String attachment){
        // Inflated with no parent; renderBody sets its layout params before adding it.
        View view = inflater.inflate(R.layout.attachment, null);
        TextView titleView = (TextView) view.findViewById(R.id.attachment_title);
        // The text after the last dot picks the icon, compared case-insensitively; with no dot
        // lastIndexOf returns -1 and the whole string is compared. For ".../files/report.PDF" the
        // title is "report.PDF" and the extension "PDF" picks the PDF icon.
        String extension = attachment.substring(attachment.lastIndexOf(".")+1);
        titleView.setText(attachment.substring(attachment.lastIndexOf("/")+1));
        ImageView imageView = (ImageView) view.findViewById(R.id.attachment_image);
        if(extension.equalsIgnoreCase("png")||extension.equalsIgnoreCase("jpg")||extension.equalsIgnoreCase("jpeg")){
            imageView.setImageResource(R.drawable.picture);
        }else if(extension.equalsIgnoreCase("pdf")){
            imageView.setImageResource(R.drawable.pdf);
        }else if(extension.equalsIgnoreCase("docx")||extension.equalsIgnoreCase("doc")){
            imageView.setImageResource(R.drawable.word);
        }else if(extension.equalsIgnoreCase("xlsx")||extension.equalsIgnoreCase("xls")){
            imageView.setImageResource(R.drawable.xls);
        }else if(extension.equalsIgnoreCase("zip")){
            imageView.setImageResource(R.drawable.zip);
        }else {
            imageView.setImageResource(R.drawable.txt_doc);
        }
        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null result holds the saved local URI in slot 0 and the remote URL in slot
                // 1, the argument order openDocument takes.
                String[] files = MessageDatabase.getInstance(context).getDownload(attachment);
                if (files == null)
                {
                    // startDownload returns false when this URL is still waiting for completion,
                    // so a second tap only shows the toast.
                    if (!((NotificationActivity) context).startDownload(attachment))
                        Toast.makeText(context, "file already in download queue", Toast.LENGTH_LONG).show();
                }else{
                    try{
                        ((NotificationActivity) context).openDocument(files[0],files[1]);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was created without newInstance; position then stays 0.
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_POSITION);
            param2 = getArguments().getString(ARG_PARAM2);
        }
        // context is set here, before onCreateView, which relies on it.
        context = getActivity();
    }
}
