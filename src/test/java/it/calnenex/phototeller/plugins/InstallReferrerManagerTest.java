/*
 * Checks the InstallReferrerManager bridge call getInstallReferrer through a WebLayer. Before the
 * layer is built, the store's referrer string and its two timestamps are set as system properties.
 * Robolectric shadows then change the installed store's version or the binding of its referrer
 * service, so that each failure path can be reached. A success carries referrer, clickTimestamp
 * and installBeginTimestamp, and a failure carries a numeric error field.
 */
package it.calnenex.phototeller.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import it.calnenex.phototeller.Host;
import it.calnenex.phototeller.WebLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerManagerTest {
    /**
     * The tests make exactly this component unbindable, so it has to name the same service the
     * plugin binds, or the binding cases would not be affected.
     */
    private static final ComponentName REFERRER_SERVICE =
            new ComponentName(Host.PLAY_STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    /**
     * System properties are process-wide and outlive a test. Without clearing them, a later plain
     * new WebLayer() would still see a store, and the no-store case would stop answering 2.
     */
    @After
    public void clearHost() {
        System.clearProperty("host.referrer");
        System.clearProperty("host.referrer.click");
        System.clearProperty("host.referrer.install");
    }

    /**
     * The properties must be set before construction, because the layer is built last and the same
     * values are asserted back in the success test.
     */
    private static WebLayer withPlayStore() {
        System.setProperty("host.referrer", "utm_source=test&utm_medium=cpc");
        System.setProperty("host.referrer.click", "1700000000");
        System.setProperty("host.referrer.install", "1700000100");
        return new WebLayer();
    }

    /**
     * Makes the call with an empty argument list and fails the test if the call succeeds, using
     * the answer's text as the message. It then returns the error field from the failure's JSON.
     */
    private static int errorCode(WebLayer web) throws Exception {
        WebLayer.Answer answer = web.call("InstallReferrerManager", "getInstallReferrer", new JSONArray());
        assertFalse(String.valueOf(answer), answer.ok);
        return answer.json().getInt("error");
    }

    @Test
    public void answersThePlayStoresReferrerAndTimestamps() throws Exception {
        WebLayer.Answer answer = withPlayStore().call("InstallReferrerManager", "getInstallReferrer", new JSONArray());
        assertTrue(String.valueOf(answer), answer.ok);
        JSONObject referrer = answer.json();
        assertEquals("utm_source=test&utm_medium=cpc", referrer.getString("referrer"));
        assertEquals(1700000000L, referrer.getLong("clickTimestamp"));
        assertEquals(1700000100L, referrer.getLong("installBeginTimestamp"));
    }

    @Test
    public void withoutAUsablePlayStoreTheFeatureIsNotSupported() throws Exception {
        assertEquals(2, errorCode(new WebLayer())); // no Play Store
        WebLayer web = withPlayStore();
        // This lowers the versionCode on the shadow package manager after the layer exists, and
        // the same web object then fails with 2. So the version is checked on each call, not when
        // the layer is built.
        shadowOf(web.activity.getPackageManager()).getInternalMutablePackageInfo(Host.PLAY_STORE).versionCode = 80837299;
        assertEquals(2, errorCode(web)); // one too old for the referrer API
    }

    @Test
    public void aServiceThatCannotBeBoundAnswersTheClientsCode() throws Exception {
        WebLayer web = withPlayStore();
        shadowOf(web.activity.getApplication()).declareComponentUnbindable(REFERRER_SERVICE);
        assertEquals(1, errorCode(web)); // SERVICE_UNAVAILABLE: the binding is refused
        // The unbindable declaration is still in place. The exception thrown from bindService is
        // what makes this call answer 4 instead of 1.
        shadowOf(web.activity.getApplication()).setThrowInBindService(new SecurityException("not allowed"));
        assertEquals(4, errorCode(web)); // another code: PERMISSION_ERROR
    }
}
