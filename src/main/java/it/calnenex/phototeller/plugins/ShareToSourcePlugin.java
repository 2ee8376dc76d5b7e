/*
 * Provides a Cordova action, "shareToSource", that shares text through an email app, one named
 * messaging app package, or the SMS app. Argument 0 selects MAIL, WHATSAPP or SMS, and argument 1
 * is a JSON object holding the fields for that source. The built intent is started for a result,
 * and the stored callback is resolved with success when it returns. Any failure while building or
 * starting the intent is answered with an error object whose "err" is "notShareable".
 */
package it.calnenex.phototeller.plugins;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareToSourcePlugin extends CordovaPlugin {

    /**
     * Launches use this public code, but onActivityResult checks the private code below; both are
     * 3 and must stay equal for the callback to resolve.
     */
    public static final int SHARETOSOURCE_ACTIVITY = 3;

    public static final String SOURCE_MAIL = "MAIL";
    public static final String SOURCE_WHATSAPP = "WHATSAPP";
    public static final String SOURCE_SMS = "SMS";

    private static final int SHARE_TO_SOURCE_ACTIVITY_CODE = 3;
    private static final String ERROR_NOT_SHAREABLE = "notShareable";

    private CallbackContext callback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The callback is stored for every action, including ones this plugin does not handle.
        this.callback = callbackContext;

        Intent intent;
        if ("shareToSource".equals(action)) {
            // These reads sit outside the try, so a missing argument throws JSONException out of
            // execute instead of producing the notShareable error object.
            String sourceId = args.getString(0);
            JSONObject data = args.getJSONObject(1);
            try {
                switch (sourceId) {
                    case SOURCE_MAIL:
                        // A missing "subject" or "body" key throws JSONException, which the catch
                        // answers as notShareable.
                        String subject = data.getString("subject");
                        String body = data.getString("body");
                        intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                        break;
                    case SOURCE_WHATSAPP:
                        String message = data.getString("message");
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        intent.setType("text/plain");
                        // setPackage restricts the intent to that one package; if no matching app
                        // is installed, the start throws and the error path reports notShareable.
                        intent.setPackage("com.whatsapp");
                        break;
                    case SOURCE_SMS:
                        String messageSms = data.getString("message");
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("sms:"));
                        // The text goes in the "sms_body" extra, which SMS apps read, rather than
                        // in EXTRA_TEXT.
                        intent.putExtra("sms_body", messageSms);
                        break;
                    default:
                        intent = null;
                }

                cordova.startActivityForResult(this, intent, SHARETOSOURCE_ACTIVITY);
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject errData = new JSONObject();
                errData.put("err", ERROR_NOT_SHAREABLE);
                // "message" carries the full stack trace string, not only the exception message.
                errData.put("message", Log.getStackTraceString(e));

                callbackContext.error(errData);
            }

            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == SHARE_TO_SOURCE_ACTIVITY_CODE) {
            // resultCode is ignored, so returning from the share screen resolves success whether
            // or not anything was sent.
            if (this.callback != null) this.callback.success();
        }
    }
}
