package it.calnenex.phototeller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import it.calnenex.phototeller.plugins.data.RedareaSuiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the web layer's part: a "cordova" message to the running MainActivity's bridge, as
 * cordova.exec sends it, and the plugin's answer read back from the JavaScript the bridge runs.
 */
public class WebLayer {
    /** Records every script the bridge evaluates (Robolectric keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    /** A plugin's answer: cordova.callbackFromNative(id, success, status, [message], keep). */
    public static class Answer {
        public final boolean ok;
        public final Object value;

        Answer(boolean ok, Object value) { this.ok = ok; this.value = value; }

        public JSONObject json() { return (JSONObject) value; }

        @Override
        public String toString() { return (ok ? "success " : "error ") + value; }
    }

    private static final Pattern CALLBACK =
            Pattern.compile("cordova\\.callbackFromNative\\('([^']*)',(true|false),(\\d+),\\[(.*?)\\],(true|false)\\);");
    private static int nextId = 1;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public WebLayer() {
        freshProcess();
        Host.install();
        synchronized (RecordingWebView.scripts) { RecordingWebView.scripts.clear(); }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** A run starts a new process of the app: its database singleton from an earlier run is closed and forgotten. */
    public static void freshProcess() {
        try {
            Field instance = RedareaSuiteDatabase.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            RedareaSuiteDatabase old = (RedareaSuiteDatabase) instance.get(null);
            if (old != null) old.close();
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the message on the web view's bridge thread, as a WebView does; returns its callbackId. */
    public String send(String service, String action, JSONArray args) throws Exception {
        String callbackId = service + (nextId++);
        JSONObject message = new JSONObject().put("type", "cordova").put("callbackId", callbackId)
                .put("service", service).put("action", action).put("actionArgs", args.toString());
        MessageHandler handler = (MessageHandler) shadowOf(controller.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        Thread bridgeThread = new Thread(() -> handler.postMessage(message.toString()), "JavaBridge");
        bridgeThread.start();
        bridgeThread.join();
        return callbackId;
    }

    public Answer call(String service, String action, JSONArray args) throws Exception {
        return await(send(service, action, args));
    }

    /** The answer for callbackId, letting the main looper and background work run for up to 20 s; null if none came. */
    public Answer await(String callbackId) throws Exception {
        for (int i = 0; i < 2000; i++) {
            Answer answer = answer(callbackId);
            if (answer != null) return answer;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer(callbackId);
    }

    /** The answer already given for callbackId, or null. */
    public Answer answer(String callbackId) throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (RecordingWebView.scripts) {
            for (String script : RecordingWebView.scripts) {
                Matcher m = CALLBACK.matcher(script);
                while (m.find()) {
                    if (m.group(1).equals(callbackId)) {
                        return new Answer(Boolean.parseBoolean(m.group(2)), new JSONArray("[" + m.group(4) + "]").get(0));
                    }
                }
            }
        }
        return null;
    }

    /** Opens the screen the app started for a result, as the system would; null if none. */
    public <T extends Activity> ActivityController<T> openStartedScreen(Activity from) {
        ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
        if (started == null || started.intent.getComponent() == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<T> screen = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, started.intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the result of a finished screen back to the activity that started it. */
    public static void returnResult(Activity from, Activity screen) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(from).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a screen shows, in view order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
