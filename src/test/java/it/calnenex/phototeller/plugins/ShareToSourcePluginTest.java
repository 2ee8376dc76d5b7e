/*
 * Exercises the shareToSource bridge method of ShareToSourcePlugin with a source name and a JSON
 * object of fields, and checks the intent the plugin starts for a result under Robolectric. A
 * share that starts leaves its call pending until the started activity returns; a cancelled result
 * still answers ok. A missing field, an unknown source or an uninstalled target fails at once with
 * err notShareable and a non-empty message, and starts nothing.
 */
package it.calnenex.phototeller.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import it.calnenex.phototeller.WebLayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareToSourcePluginTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own layer, and pending
     * calls and started intents do not carry over.
     */
    private final WebLayer web = new WebLayer();

    /** Sends the share and hands back the intent the app started for a result. */
    private Intent share(String args) throws Exception {
        // Unlike call, send returns without waiting for an answer, which here arrives only after
        // the started activity returns.
        web.send("ShareToSourcePlugin", "shareToSource", new JSONArray(args));
        // This only peeks, so the intent stays on the shadow's list of started-for-result
        // activities, where receiveResult can later match it.
        return shadowOf(web.activity).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void smsOpensTheMessageAndAnswersWhenTheTargetReturns() throws Exception {
        String id = web.send("ShareToSourcePlugin", "shareToSource", new JSONArray("[\"SMS\",{\"message\":\"ciao\"}]"));
        Intent sms = shadowOf(web.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertEquals("ciao", sms.getStringExtra("sms_body"));
        // While the started activity has not returned, the call has no answer yet. await then
        // blocks until the delivered result completes it.
        assertNull(web.answer(id));
        shadowOf(web.activity).receiveResult(sms, Activity.RESULT_CANCELED, null);
        assertTrue(web.await(id).ok);
    }

    @Test
    public void mailAndWhatsappCarryTheirData() throws Exception {
        Intent mail = share("[\"MAIL\",{\"subject\":\"Oggetto\",\"body\":\"Testo\"}]");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Oggetto", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Testo", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Finishes the mail share before the next share is started and peeked.
        shadowOf(web.activity).receiveResult(mail, Activity.RESULT_OK, null);

        Intent whatsapp = share("[\"WHATSAPP\",{\"message\":\"ciao\"}]");
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("text/plain", whatsapp.getType());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("ciao", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMissingKeyAnUnknownSourceOrNoTargetIsNotShareable() throws Exception {
        // With activity checking on, starting an intent that no installed activity resolves fails,
        // so the WHATSAPP share fails the same way as the other two cases.
        shadowOf(web.activity.getApplication()).checkActivities(true);
        // A missing key; an unknown source (its null intent fails to start); WhatsApp not installed.
        for (String args : new String[] {"[\"MAIL\",{\"subject\":\"Oggetto\"}]", "[\"FAX\",{\"message\":\"ciao\"}]",
                "[\"WHATSAPP\",{\"message\":\"ciao\"}]"}) {
            // call waits for the answer, which for each of these arguments must be the
            // notShareable failure.
            WebLayer.Answer answer = web.call("ShareToSourcePlugin", "shareToSource", new JSONArray(args));
            assertFalse(args, answer.ok);
            assertEquals("notShareable", answer.json().getString("err"));
            assertTrue(answer.json().getString("message").length() > 0);
        }
        // No intent was started by any of the three calls.
        assertNull(shadowOf(web.activity).getNextStartedActivity());
    }
}
