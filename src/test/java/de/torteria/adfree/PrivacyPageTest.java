/*
 * The consent dialog's privacy button must start HtmlActivity. The test builds that activity from
 * the started intent and reads back the asset named by the WebView's URL to confirm it holds the
 * privacy heading.
 */
package de.torteria.adfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Scanner;

/** A30: the consent dialog's privacy button opens HtmlActivity on the privacy page, which loads. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPageTest {

    @Test
    public void privacyButtonOpensThePrivacyPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The consent dialog is taken to be the latest alert dialog right after MainActivity is
        // set up.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        consent.findViewById(R.id.btnOpenPrivacy).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), opened.getComponent().getClassName());

        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, opened).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
        String prefix = "file:///android_asset/";
        assertTrue(url, url.startsWith(prefix));
        InputStream html = page.getAssets().open(url.substring(prefix.length()));
        // The \A delimiter makes Scanner return the whole stream as one token.
        assertTrue(new Scanner(html, "UTF-8").useDelimiter("\\A").next().contains("<h1>Privacy</h1>"));
    }
}
