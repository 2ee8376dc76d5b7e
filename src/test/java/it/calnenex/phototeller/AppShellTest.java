/*
 * Robolectric checks of how the manifest wires the app shell together. The first test restarts the
 * application to see that Branch starts only once user storage is unlocked. It then builds the
 * launcher activity and checks that its Capacitor bridge has the Branch plugin and the Cordova
 * services, and that it serves the local web page. The second test sends a VIEW intent to a
 * running MainActivity and checks that the link reaches BranchDeepLinks. The third test finds the
 * single Firebase messaging service and checks which pushes it posts and where a new token goes.
 */
package it.calnenex.phototeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.UserManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.appsflyer.AppsFlyerProperties;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.branch.referral.Branch;

import org.apache.cordova.PluginManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Jobs 1-3: the app's start, a deep link reaching it, and the push router, as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /** Branch is a static singleton that outlives a test in its sandbox: none of ours is left for the next test. */
    @After
    public void dropBranch() throws Exception {
        // shutDown is private and static, so the helper below calls it by reflection.
        shutDownBranch();
    }

    @Test
    public void launcherStartsBridgeWithPluginsAndWebAssetsAndBranchOnlyWhenUnlocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The later onCreate calls only mean something if Robolectric built the manifest's own
        // application class.
        assertTrue(app instanceof CustomApplicationClass);
        // The application's start again, from a clean Branch: storage locked, then unlocked.
        shutDownBranch();
        // Branch is shut down first, because the application's own start under Robolectric may
        // already have created it, and then getInstance would not be null.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        // Storage is still locked here, so this onCreate must leave Branch unstarted.
        app.onCreate();
        assertNull(Branch.getInstance());
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(true);
        // The same onCreate with storage unlocked must now create the Branch instance.
        app.onCreate();
        assertNotNull(Branch.getInstance());

        // Grants, memory info and the picture provider are installed before the activity starts,
        // so the plugins find them while they load.
        Host.install();
        // The launcher is looked up from the manifest's launch intent rather than named, so the
        // test also checks which activity the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, which is when the bridge
        // and its plugins are loaded.
        BridgeActivity activity = (BridgeActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("BranchDeepLinks"));
        // The Cordova services sit in the activity's private pluginManager field, so it is read by
        // reflection; each service name must equal its plugin's simple class name.
        PluginManager plugins = ReflectionHelpers.getField(activity, "pluginManager");
        for (String service : new String[]{"ImageUtils", "CalnenexWebview", "InstallReferrerManager", "ShareToSourcePlugin"}) {
            assertEquals(service, plugins.getPlugin(service).getClass().getSimpleName());
        }

        // The web view loaded the app's local url, and the bridge serves it with Capacitor's and Cordova's JS.
        String appUrl = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        // The assert message is the URL itself, so a failure shows what was loaded.
        assertTrue(appUrl, appUrl.startsWith(bridge.getLocalUrl()));
        // A hand-made GET request for the root of the loaded origin is passed to the bridge's web
        // view client, which is where the bridge answers requests for local assets.
        WebResourceResponse page = bridge.getWebViewClient().shouldInterceptRequest(bridge.getWebView(), get(Uri.parse(appUrl).buildUpon().path("/").toString()));
        String html = read(page.getData());
        assertTrue(html.contains("<title>Phototeller</title>"));
        assertTrue(html.contains("capacitor-runtime.js"));
        assertTrue(html.contains("// Platform: Capacitor"));
    }

    @Test
    public void deepLinkBecomesCurrentIntentAndReachesBranchDeepLinks() throws Exception {
        // A fresh MainActivity, with the host's part already installed by WebLayer.
        WebLayer web = new WebLayer();
        Uri link = Uri.parse("https://example.app.link/abc");
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        // newIntent goes through the activity's onNewIntent, which must store the very same Intent
        // object as its current intent.
        web.controller.newIntent(view);
        assertSame(view, web.activity.getIntent());
        // BranchDeepLinks keeps the link's data from bridge.onNewIntent for its next Branch session.
        Object branchPlugin = web.activity.getBridge().getPlugin("BranchDeepLinks").getInstance();
        // mData is private, so it is read by reflection and compared with the Uri that was sent.
        assertEquals(link, ReflectionHelpers.getField(branchPlugin, "mData"));
    }

    @Test
    public void pushRouterShowsPushwooshDropsOthersAndHandsTokenOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The manifest must declare exactly one service in the app's package for the messaging
        // event; the router is found that way rather than by its class name.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, found.size());
        FirebaseMessagingService router = (FirebaseMessagingService) Robolectric
                .buildService(Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class)).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));

        // A message without the pw_msg key must post no notification.
        router.onMessageReceived(new RemoteMessage.Builder("123@fcm.googleapis.com").addData("title", "ciao").build());
        assertEquals(0, notifications.size());
        // With pw_msg present, one notification is posted, and its text comes from the "title"
        // value, not from "header".
        router.onMessageReceived(new RemoteMessage.Builder("123@fcm.googleapis.com")
                .addData("pw_msg", "1").addData("header", "Phototeller").addData("title", "Nuove foto").build());
        assertEquals(1, notifications.size());
        assertEquals("Nuove foto", notifications.getAllNotifications().get(0).extras.getString("android.text"));

        // AppsFlyer 5.4.3 keeps an uninstall token as its (static, in-memory) property "afUninstallToken".
        AppsFlyerProperties.getInstance().remove("afUninstallToken");
        // The key was removed just before, so the token read back can only come from this
        // onNewToken call.
        router.onNewToken("fcm-token-7");
        assertEquals("fcm-token-7", AppsFlyerProperties.getInstance().getString("afUninstallToken"));
    }

    private static void shutDownBranch() throws Exception {
        Method shutDown = Branch.class.getDeclaredMethod("shutDown");
        shutDown.setAccessible(true);
        shutDown.invoke(null);
    }

    /**
     * The request is GET, main frame, with no redirect, no gesture and no headers; only the URL
     * changes from call to call.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo reads the stream to its end; the bytes are then decoded as UTF-8.
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
