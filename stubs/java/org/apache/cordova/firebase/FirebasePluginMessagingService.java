// Stand-in for the Cordova Firebase plugin (org.apache.cordova.firebase), which no registry here serves: only what this app calls.
package org.apache.cordova.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;

/** Keeps the latest FCM token for the plugin; onMessageReceived is FirebaseMessagingService's own. */
public class FirebasePluginMessagingService extends FirebaseMessagingService {
    private static String token;

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        token = newToken;
    }
}
