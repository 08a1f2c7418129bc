/*
 * Builds its whole content in code: a WebView showing the HTML extra, and the title extra as the
 * activity title.
 */
package de.fenvilin.smartmap.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the "title" and "html" extras of the starting intent, the HTML in a WebView.
 */
public class HTMLViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        // With no title extra the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }
        WebView webView = new WebView(this);
        // The HTML is passed inline as UTF-8 text with no base URL.
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("html"), "text/html", "UTF-8", null);
        setContentView(webView);
    }
}
