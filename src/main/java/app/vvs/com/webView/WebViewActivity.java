/*
 * Shows a toolbar with an Up arrow over a WebView; Up goes through onBackPressed, so it behaves
 * exactly like Back.
 */
package app.vvs.com.webView;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import app.messages.R;

/**
 * Opens the "URL" extra in a WebView, titled by the "TITLE" extra when there is one.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Without "TITLE" the toolbar keeps the activity's default title.
        if (getIntent().hasExtra("TITLE"))
            setTitle(getIntent().getStringExtra("TITLE"));

        WebView webView = (WebView) findViewById(R.id.webView);
        // The page is loaded only here, once per onCreate.
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
