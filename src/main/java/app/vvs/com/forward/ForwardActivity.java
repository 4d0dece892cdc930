/*
 * Shows a stored message as a forward draft and sends it to an email address the user types.
 * onCreate loads the message from MessageDatabase, choosing the lookup by which intent extra is
 * present. It then fills the subject and calls renderMessage to draw the HTML body and one row per
 * attachment. Choosing the send menu item checks the To field and calls forwardMessage. That
 * method posts the user's stored credentials, the message id and the address to one of two server
 * endpoints, and a response carrying a FORWARDSTATUS key closes the screen.
 */
package app.vvs.com.forward;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ForwardActivity extends AppCompatActivity {
    /**
     * Set once in onCreate; renderMessage and forwardMessage both read it, so neither may run
     * before onCreate has assigned it.
     */
    Message message;
    LayoutInflater inflater;
    LinearLayout attachmentsLayout;
    TextView messageView;
    EditText toField;
    /**
     * True only when the message came in through the FWD_MSG1 extra; forwardMessage then uses the
     * info forward URL instead of the dial forward URL.
     */
    boolean useAltEndpoint;

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves like back; returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forward);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // FWD_MSG selects a regular stored message; any other intent is treated as the
        // notification case, so a missing FWD_MSG1 extra still reaches getNotifyMessage, with a
        // null id.
        if (getIntent().hasExtra("FWD_MSG")) {
            String messageId = getIntent().getStringExtra("FWD_MSG");
            message = MessageDatabase.getInstance(this).getMessage(messageId);
        } else {
            String messageId = getIntent().getStringExtra("FWD_MSG1");
            message = MessageDatabase.getInstance(this).getNotifyMessage(messageId);
            useAltEndpoint = true;
        }

        attachmentsLayout = (LinearLayout)findViewById(R.id.layout);
        messageView = (TextView)findViewById(R.id.message);
        toField = (EditText)findViewById(R.id.to);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView subjectView = (TextView)findViewById(R.id.subject);
        // The subject gets a fixed forward prefix; body and attachments follow in renderMessage,
        // which needs the view fields and inflater assigned above.
        subjectView.setText("Fwd :" + message.getSubject());
        renderMessage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The To field is read for every menu item, but only the send item acts on it.
        String emailId = toField.getText().toString();
        if(item.getItemId() == R.id.action_send) {
            // An empty field gets its own toast before the pattern check, so each failure shows a
            // distinct message and nothing is sent.
            if(emailId.isEmpty()) {
                Toast.makeText(ForwardActivity.this, "Email id should not be empty...", Toast.LENGTH_LONG).show();
            } else if(!isValidEmail(emailId)) {
                Toast.makeText(ForwardActivity.this, "Please enter valid email id...", Toast.LENGTH_LONG).show();
            } else {
                forwardMessage(emailId);
            }
        }

        // The superclass result is returned for every item, including send.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws the body as HTML and appends one attachment row for each string in the attachment JSON
     * array.
     */
    private void renderMessage() {
        // Android N and later take an explicit flags argument; compact mode separates block
        // elements with single line breaks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageView.setText(Html.fromHtml(message.getMsg(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            messageView.setText(Html.fromHtml(message.getMsg()));
        }

        try {
            // The attachment field must hold a JSON array of strings; if it doesn't parse, the
            // exception is printed and no rows are added, and a bad entry later in the array stops
            // the loop while keeping rows already added.
            JSONArray jsonArray = new JSONArray(message.getAttachment());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 8 dp converted to pixels for the screen density, e.g. 16 px at density 2.0; one
            // LayoutParams object is shared by every row.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,getResources().getDisplayMetrics());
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
     * Builds one attachment row: the title is the text after the last slash, and the icon comes
     * from the text after the last dot, compared without regard to case.
     */
    View createAttachmentView(String fileName) {
        // Inflated without a parent, so the row's layout params are set afterwards by
        // renderMessage.
        View itemView = inflater.inflate(R.layout.attachment, null);
        TextView titleView = (TextView) itemView.findViewById(R.id.attachment_title);
        // With no dot, lastIndexOf gives -1, so the whole name becomes the extension and falls to
        // the default icon; "files/report.PDF" gives extension "PDF", the pdf icon and title
        // "report.PDF".
        String extension = fileName.substring(fileName.lastIndexOf(".")+1);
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
        return itemView;
    }

    /**
     * Sends the forward request; the form map holds the device id, the stored user name, password
     * and pin, the message id, the target address and this app's package name.
     */
    private void forwardMessage(String emailId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("G_DEVICE", ServerApi.getDeviceId(this));
        map.put("G_USERNAME", Prefs.getUserName(this));
        map.put("G_PASS", Prefs.getUserPass(this));
        map.put("G_PIN", Prefs.getUserPin(this));
        map.put("G_MSGID", message.getMsgId());
        map.put("G_EMAILID", emailId);
        map.put("app_name", getPackageName());
        // Both URLs are built from the stored activation code; the flag set in onCreate decides
        // which one is used.
        String endPoint = ServerApi.buildDialForwardUrl(Prefs.getActivationCode(this));
        if(useAltEndpoint) {
            endPoint = ServerApi.buildInfoForwardUrl(Prefs.getActivationCode(this));
        }
        RequestSender sender = new RequestSender();
        sender.sendRequest(this, true, endPoint, map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only the presence of FORWARDSTATUS is checked, not its value; a response
                    // without it, or one that isn't a JSON object, leaves the screen open with no
                    // message.
                    if(jsonObject.has("FORWARDSTATUS")) {
                        Toast.makeText(ForwardActivity.this, "Message forwarded", Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * True only for non-empty text that fully matches the platform's EMAIL_ADDRESS pattern.
     */
    boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
