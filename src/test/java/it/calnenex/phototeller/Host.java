/*
 * Puts in place, under Robolectric, what a device gives the app before it starts. install() grants
 * the picture permissions, sets the activity manager's memory figures, blocks binding to custom
 * tab services, and registers MediaStoreProvider under the "media" authority. When the
 * host.referrer system property is set, it also adds the Play Store package and a bindable install
 * referrer service. It reads that property when it is called, so the property must be set
 * beforehand. installBrowser is a separate call that adds an activity able to open http and https
 * links.
 */
package it.calnenex.phototeller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import androidx.browser.customtabs.CustomTabsService;

import host.InstallReferrerService;
import host.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part of a run (what a device and its system apps give the app), done under Robolectric. */
public final class Host {
    public static final String PLAY_STORE = "com.android.vending";

    private Host() {}

    /** Grants, memory figures, the picture store (folder "host.pictures") and, when "host.referrer" is set, the Play Store's referrer service. */
    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        // After this, bindService for the custom tabs connection action fails, so the app sees no
        // custom tab provider.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The long literal keeps the product from overflowing int: 2048 * 1024 * 1024 is
        // 2147483648 bytes, one more than Integer.MAX_VALUE, so available memory is 2 GiB of 4 GiB
        // in total.
        memory.availMem = 2048L * 1024 * 1024;
        memory.totalMem = 4096L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Content queries for the "media" authority now reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Any value of the property turns the referrer service on; only whether it is set is
        // checked.
        if (System.getProperty("host.referrer") != null) installReferrerService(app);
        return app;
    }

    /** A browser, as a device has: an activity that views http(s) links. */
    public static void installBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("host.browser", "host.browser.BrowserActivity");
        pm.addActivityIfNotPresent(browser);
        // CATEGORY_DEFAULT is on the filter because implicit startActivity calls only match
        // filters that declare it; one filter covers both schemes.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, view);
    }

    private static void installReferrerService(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = PLAY_STORE;
        store.versionCode = 80837300;
        // Installing the package makes lookups of the store's package name succeed.
        pm.installPackage(store);
        ComponentName service = new ComponentName(PLAY_STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        pm.addServiceIfNotPresent(service);
        // The intent filter lets a query by the bind action resolve to this service component.
        pm.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        // A bindService call with an intent that matches this action and component gets the binder
        // returned by a locally built InstallReferrerService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new InstallReferrerService().onBind(bind));
    }
}
