/*
 * Routes incoming Firebase Cloud Messaging traffic and token refreshes on top of the Cordova
 * Firebase plugin's messaging service. Pushwoosh messages go to the Pushwoosh helper. A refreshed
 * token is first handled by the base service and then passed to AppsFlyer.
 */
package it.calnenex.phototeller.firebaseintegration;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;
import com.pushwoosh.firebase.PushwooshFcmHelper;

import org.apache.cordova.firebase.FirebasePluginMessagingService;

public class FirebaseMessagingRouterService extends FirebasePluginMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("CUSTOMMSGSERVICE", "Custom FirebaseMessagingRouterService");

        // This override does not call super, so a message the Pushwoosh helper does not claim is
        // only logged here.
        if (PushwooshFcmHelper.isPushwooshMessage(remoteMessage)) {
            PushwooshFcmHelper.onMessageReceived(this, remoteMessage);
        }
    }

    /* Passes the refreshed token to AppsFlyer for uninstall tracking */
    @Override
    public void onNewToken(String fcmToken) {
        // Calling super first lets the base plugin service handle the token before AppsFlyer
        // receives the same value.
        super.onNewToken(fcmToken);
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), fcmToken);
    }
}
