/*
 * Provides a Cordova plugin action, "openAtUrl", that opens a url either in
 * CalnenexWebviewActivity or through the device's ACTION_VIEW handler. If the external launch
 * throws and a fallback url was given, the fallback opens internally instead. The callback is kept
 * in a field until onActivityResult resolves it with success. Launch or argument errors are
 * answered immediately with a message and a stack trace. Any other action returns false.
 */
package it.calnenex.phototeller.plugins;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import it.calnenex.phototeller.plugins.rikordawebview.CalnenexWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CalnenexWebview extends CordovaPlugin {

    /**
     * Request codes 1 (internal activity) and 2 (external intent) are both accepted in
     * onActivityResult and resolve the callback the same way.
     */
    private final static int OPEN_AT_URL = 1;
    private final static int OPEN_INTERNAL_INTENT = OPEN_AT_URL + 1;
    /**
     * Extra key under which the url is placed in the intent that starts CalnenexWebviewActivity.
     */
    public static final String URL_TO_LOAD_PARAM = "urlToLoad";

    /**
     * Holds the context between execute and onActivityResult; a later call replaces it, so only
     * the most recent call is answered when a result arrives.
     */
    private CallbackContext callback = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("openAtUrl".equals(action)) {
            String urlToLoad = null;
            try {

                int argLength = args.length();
                if(args != null && argLength > 0) urlToLoad = args.getString(0);
                // A blank url such as "   " trims to length 0, so it is rejected; returning true
                // still marks the action as handled.
                if(urlToLoad == null || urlToLoad.trim().length() < 1) {
                    callbackContext.error("Empty url passed to method 'openAtUrl'");
                    return true;
                }

                String fallbackUrl = "";
                boolean openExternal = false;
                //EXTERNALINTENT Aggiungiamo la possibilità di forzare preferenziale l'apertura di un url sull'intent internal o quello esterno
                if(argLength > 1 && args.get(1) != null) openExternal = args.getBoolean(1);
                // With fewer than three args the fallback stays "", and a failed external launch
                // then answers an error.
                if(argLength > 2 && args.get(2) != null) fallbackUrl = args.getString(2);

                // The callback is stored only after validation, so a rejected call leaves an
                // earlier pending callback in place.
                this.callback = callbackContext;

                boolean tryAsExternal = openExternal;
                if (!tryAsExternal) {
                    System.out.println("EXTERNALINTENT Launch interface with url: " + urlToLoad);
                    Intent intent = new Intent(cordova.getActivity(), CalnenexWebviewActivity.class);
                    intent.putExtra(URL_TO_LOAD_PARAM, urlToLoad);
                    cordova.startActivityForResult(this, intent, OPEN_AT_URL);
                } else {
                    try {
                        //EXTERNALINTENT Tento di lanciare l'apertura dell'url tramite un intent che delego al device aprendo un activity di tipo ACTION_VIEW
                        Intent externalIntent = new Intent(Intent.ACTION_VIEW);
                        externalIntent.setData(Uri.parse(urlToLoad));
                        cordova.startActivityForResult(this, externalIntent, OPEN_INTERNAL_INTENT);
                    } catch (Exception e) {
                        //EXTERNALINTENT Se il lancio dell'intent esterno fallisce ritento con l'apertura interna sull'url di fallback
                        try {
                            // Rethrowing sends the original launch exception to the inner catch,
                            // so the error message reports that exception rather than a fallback
                            // failure.
                            if (fallbackUrl.isEmpty()) throw e;
                            System.out.println("Launch interface with url: " + fallbackUrl);
                            Intent intent = new Intent(cordova.getActivity(), CalnenexWebviewActivity.class);
                            intent.putExtra(URL_TO_LOAD_PARAM, fallbackUrl);
                            cordova.startActivityForResult(this, intent, OPEN_AT_URL);
                        } catch (Exception inSuccessException) {
                            callbackContext.error("Errore apertura webview custom - args: " + (args == null ? "null" : args.toString()) + " - error: " + inSuccessException.getMessage() + "\n" + Log.getStackTraceString(inSuccessException));
                            return true;
                        }
                    }
                }
            } catch (Exception initException) {
                // Also catches JSON errors from reading arguments, for example a second argument
                // that is not a boolean.
                callbackContext.error("Errore apertura webview custom - args: " + (args == null ? "null" : args.toString()) + " - error: " + initException.getMessage() + "\n" + Log.getStackTraceString(initException));
            }

            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not checked, so a cancelled or backed-out activity still reports success.
        if(requestCode == OPEN_AT_URL || requestCode == OPEN_INTERNAL_INTENT) {
            if (this.callback != null) this.callback.success();
        }
    }
}
