package it.calnenex.phototeller;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import io.branch.referral.Branch;

/**
 * Multidex application that starts Branch once the user storage is usable.
 */
public class CustomApplicationClass extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Logging is switched on before the unlock check, so it applies even when init is skipped.
        Branch.enableLogging();

        //Se il device è >= Android N (Nougat), inizializzo Branch solo se l'utente ha già sbloccato il device
        if (Build.VERSION.SDK_INT >= 24) {
            UserManager manager = getApplicationContext().getSystemService(UserManager.class);
            // Before first unlock, or with no UserManager, Branch is left uninitialised for this
            // process.
            if (manager == null || !manager.isUserUnlocked()) return;
        }

        Branch.getAutoInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before code in secondary dex files is touched.
        MultiDex.install(this);
    }
}
