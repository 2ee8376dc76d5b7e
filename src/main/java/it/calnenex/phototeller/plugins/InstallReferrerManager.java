/*
 * Answers the Cordova action "getInstallReferrer" with Play Install Referrer data. execute builds
 * an InstallReferrerClient, starts an asynchronous connection and returns true at once; the answer
 * arrives later from the state listener. An OK response yields a JSON object with the referrer
 * string and the click and install-begin timestamps. Every other response code becomes an error
 * object carrying the numeric code under "error". The connection is ended after any setup result.
 */
package it.calnenex.phototeller.plugins;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrerManager extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("getInstallReferrer".equals(action)) {
            // Actions other than getInstallReferrer return false, so Cordova treats them as
            // unknown.
            return getInstallReferrer(args, callbackContext);
        }
        return false;
    }

    private boolean getInstallReferrer(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final InstallReferrerClient referrerClient;
        // A new client is built on every call and uses the application context rather than the
        // activity.
        referrerClient = InstallReferrerClient.newBuilder(cordova.getActivity().getApplicationContext()).build();
        // startConnection returns immediately; the listener may answer the callback after execute
        // has already returned true.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established
                            try {
                                // Reading the details is a remote call that can throw
                                // RemoteException; that exception and JSON failures are answered
                                // with a plain string error.
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                JSONObject data = new JSONObject();
                                data.put("referrer", response.getInstallReferrer());
                                // Both timestamps come from the library in seconds, as named by
                                // the getters, and are passed through unchanged.
                                data.put("clickTimestamp", response.getReferrerClickTimestampSeconds());
                                data.put("installBeginTimestamp", response.getInstallBeginTimestampSeconds());

                                callbackContext.success(data);
                            } catch (RemoteException e) {
                                System.out.println(">>>>>>>>>>>>>>>>>> Error getInstallReferrer: " + e.getMessage() + " <<<<<<<<<<<<<<<<<<<");
                                callbackContext.error(e.getMessage());
                            } catch (JSONException e) {
                                System.out.println(">>>>>>>>>>>>>>>>>> Error getInstallReferrer: " + e.getMessage() + " <<<<<<<<<<<<<<<<<<<");
                                callbackContext.error(e.getMessage());
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app
                            try {
                                JSONObject data = new JSONObject();
                                // The JavaScript side receives an object with the numeric response
                                // code, which separates these cases from the string errors of the
                                // OK branch.
                                data.put("error", InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
                                callbackContext.error(data);
                            } catch (JSONException e) {
                                // If the error object cannot be built, only a log line is printed
                                // and the callback is not answered.
                                System.out.println(">>>>>>>>>>>>>>>>>> Error getInstallReferrer: " + e.getMessage() + " <<<<<<<<<<<<<<<<<<<");
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established
                            try {
                                JSONObject data = new JSONObject();
                                data.put("error", InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE);
                                callbackContext.error(data);
                            } catch (JSONException e) {
                                System.out.println(">>>>>>>>>>>>>>>>>> Error getInstallReferrer: " + e.getMessage() + " <<<<<<<<<<<<<<<<<<<");
                            }
                            break;
                        default:
                            // Any other response code is returned as error
                            try {
                                JSONObject data = new JSONObject();
                                // Unrecognised response codes are passed through raw under the
                                // same "error" key.
                                data.put("error", responseCode);
                                callbackContext.error(data);
                            } catch (JSONException e) {
                                System.out.println(">>>>>>>>>>>>>>>>>> Error getInstallReferrer: " + e.getMessage() + " <<<<<<<<<<<<<<<<<<<");
                            }
                            break;
                    }

                    // The connection is closed after every setup outcome, successful or not, so
                    // each call uses exactly one connection.
                    referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A request still waiting gets the error; one already answered keeps its answer.
                System.out.println(">>>>>>>>>>>>>>>>>> Error getInstallReferrer: Install Referrer Service Disconnected <<<<<<<<<<<<<<<<<<<");
                callbackContext.error("Install Referrer Service Disconnected");
            }
        });

        return true;
    }
}
