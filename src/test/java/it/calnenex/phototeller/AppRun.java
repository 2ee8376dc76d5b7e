package it.calnenex.phototeller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start under Robolectric, its host here (see README): MainActivity comes up under
 * CustomApplicationClass with the host's part done, then one bridge call given as the system
 * property app.call ("Service action [json arguments]") is sent as the web layer sends it, and
 * the answer, and the texts of any screen the call opens, are printed. Not run by the test
 * command (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        WebLayer web = new WebLayer();
        System.out.println("APP> started " + web.activity.getClass().getName() + " under "
                + web.activity.getApplication().getClass().getSimpleName() + ", BranchDeepLinks registered: "
                + (web.activity.getBridge().getPlugin("BranchDeepLinks") != null));
        String call = System.getProperty("app.call", "").trim();
        if (call.isEmpty()) return;
        String[] parts = call.split("\\s+", 3);
        String callbackId = web.send(parts[0], parts[1], new JSONArray(parts.length > 2 ? parts[2] : "[]"));
        WebLayer.Answer answer = null;
        for (int i = 0; i < 300 && answer == null; i++) {
            answer = web.answer(callbackId);
            ShadowActivity.IntentForResult started = shadowOf(web.activity).peekNextStartedActivityForResult();
            if (answer == null && started != null && started.intent.getComponent() == null) {
                // another app's screen (mail, SMS, WhatsApp, a browser): the host's target returns at once
                System.out.println("APP> opened another app: " + started.intent);
                shadowOf(web.activity).getNextStartedActivityForResult();
                shadowOf(web.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
                continue;
            }
            ActivityController<Activity> screen = web.openStartedScreen(web.activity);
            if (screen != null) {
                Thread.sleep(500);
                web.answer(callbackId);
                System.out.println("APP> screen " + screen.get().getClass().getSimpleName() + " shows: "
                        + WebLayer.texts(screen.get().getWindow().getDecorView()));
                return;
            }
            Thread.sleep(20);
        }
        System.out.println("APP> " + parts[0] + "." + parts[1] + " answered: " + (answer == null ? "nothing (yet)" : answer));
    }
}
