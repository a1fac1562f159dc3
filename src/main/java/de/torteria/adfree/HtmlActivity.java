/*
 * Shows a page in a WebView, loading the URL taken from the intent extra named asset, with a
 * themed action bar whose up button finishes the activity. The theme is applied before
 * super.onCreate so that it affects the views created there.
 */
package de.torteria.adfree;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Activity to display html from assets.
 *
 */
public class HtmlActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup theme...
        ThemeSetter.setThemeWithActionbar(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeSetter.setStatusBarColor(this, Util.getActionBarColor(this));
        getSupportActionBar().setBackgroundDrawable(new IcsColorDrawable(Util.getActionBarColor(this)));

        String url = getIntent().getStringExtra("asset");
        WebView webViewAbout = (WebView) findViewById(R.id.webView1);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webViewAbout.setWebViewClient(new WebViewClient());
        webViewAbout.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.html, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        // Every menu item is reported as handled, but only home has an effect, closing the
        // activity.
        return true;
    }

    @Override
    protected void onDestroy() {
        WebView webViewAbout = (WebView) findViewById(R.id.webView1);
        // The WebView is destroyed before super.onDestroy to release its resources.
        webViewAbout.destroy();
        super.onDestroy();


    }
}
