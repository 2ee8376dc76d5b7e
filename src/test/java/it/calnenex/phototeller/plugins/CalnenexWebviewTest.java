/*
 * Runs the CalnenexWebview plugin's openAtUrl action through the WebLayer harness under
 * Robolectric and checks the two ways it shows a url. The arguments are a JSON array: the url, an
 * optional external flag and a fallback url. Without the flag, the in-app webview screen opens,
 * and the web call is answered only once that screen's result reaches the main activity. With the
 * flag, a view intent goes to an outside app, and the screen opens on the fallback url when no app
 * takes the link. Empty urls are refused before any screen starts.
 */
package it.calnenex.phototeller.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import it.calnenex.phototeller.Host;
import it.calnenex.phototeller.R;
import it.calnenex.phototeller.WebLayer;
import it.calnenex.phototeller.plugins.rikordawebview.CalnenexWebviewActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalnenexWebviewTest {
    private final WebLayer web = new WebLayer();

    /**
     * Sends the call without keeping its callback id, then starts the screen activity that the
     * main activity asked for, so a test can inspect the intent or the live screen.
     */
    private ActivityController<CalnenexWebviewActivity> open(String args) throws Exception {
        web.send("CalnenexWebview", "openAtUrl", new JSONArray(args));
        return web.openStartedScreen(web.activity);
    }

    @Test
    public void openAtUrlOpensTheScreenOnTheUrlAndAnswersWhenItReturns() throws Exception {
        // The arguments are the url, false for in-app display, and an empty fallback that this
        // path does not use.
        String id = web.send("CalnenexWebview", "openAtUrl", new JSONArray("[\"https://example.com\",false,\"\"]"));
        ActivityController<CalnenexWebviewActivity> screen = web.openStartedScreen(web.activity);
        assertEquals("https://example.com", screen.getIntent().getStringExtra(CalnenexWebview.URL_TO_LOAD_PARAM));
        // There is no answer yet, because the call is only answered once the screen reports back.
        assertNull(web.answer(id));
        screen.get().onBackPressed();
        // Hands the finished screen's result to the main activity, which answers the pending call;
        // the await below would not see an answer without this step.
        WebLayer.returnResult(web.activity, screen.get());
        assertTrue(web.await(id).ok);
    }

    @Test
    public void screenLoadsTheUrlBehindAProgressDialogAndBackReturnsOk() throws Exception {
        // A one-element array is enough, so the external flag and the fallback url are optional.
        CalnenexWebviewActivity screen = open("[\"https://example.com/page\"]").get();
        WebView webView = screen.findViewById(R.id.webviewToLoad);
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The progress dialog opens along with the page load, so the latest dialog is the loading
        // one.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(WebLayer.texts(progress.getWindow().getDecorView()).contains("Caricamento pagina.."));
        // Simulates the end of the load through the screen's own WebViewClient, which is what
        // dismisses the dialog.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/page");
        assertFalse(progress.isShowing());

        // The screen's own back button finishes with RESULT_OK, unlike the cancel case in the next
        // test.
        screen.findViewById(R.id.backBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void backWhileThePageLoadsCancels() throws Exception {
        CalnenexWebviewActivity screen = open("[\"https://example.com/page\"]").get();
        // A back key pressed on the still-open progress dialog finishes the whole screen with
        // RESULT_CANCELED, not just the dialog.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void externalOpensAViewOfTheUrlOrFallsBackToTheScreenOnTheFallbackUrl() throws Exception {
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no installed activity resolves, as a device would.
        shadowOf(web.activity.getApplication()).checkActivities(true);
        // Lets the https view intent resolve, so the external branch gets past startActivity.
        Host.installBrowser();
        String id = web.send("CalnenexWebview", "openAtUrl", new JSONArray("[\"https://example.com\",true,\"https://example.com/app\"]"));
        ShadowActivity.IntentForResult started = shadowOf(web.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals("https://example.com", started.intent.getDataString());
        // The outside app returns RESULT_CANCELED, but the call is still answered ok, so the
        // result code of the external view is not checked.
        shadowOf(web.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(web.await(id).ok);

        // No app takes the link (ActivityNotFoundException, as on a device): the screen opens on the fallback url.
        ActivityController<CalnenexWebviewActivity> screen = open("[\"market://details?id=x\",true,\"https://example.com/app\"]");
        assertEquals("https://example.com/app", screen.getIntent().getStringExtra(CalnenexWebview.URL_TO_LOAD_PARAM));
    }

    @Test
    public void anEmptyUrlIsAnError() throws Exception {
        // Both a missing url and a url of blanks give the same error, so the url is trimmed before
        // the check and the other arguments do not matter.
        for (String args : new String[] {"[]", "[\"  \",true,\"https://example.com\"]"}) {
            WebLayer.Answer answer = web.call("CalnenexWebview", "openAtUrl", new JSONArray(args));
            assertFalse(answer.ok);
            assertEquals("Empty url passed to method 'openAtUrl'", answer.value);
        }
        // Nothing was started for either call, so the check runs before any intent is built.
        assertNull(shadowOf(web.activity).getNextStartedActivity());
    }
}
