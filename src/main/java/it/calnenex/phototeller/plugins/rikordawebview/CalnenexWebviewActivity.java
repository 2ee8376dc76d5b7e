/*
 * Activity that opens the URL given in the intent extra inside a WebView with JavaScript and DOM
 * storage turned on. A blocking progress dialog stays up until the first page finishes loading.
 * Pressing back while the dialog shows returns RESULT_CANCELED, and any later back press returns
 * RESULT_OK. Both paths detach and destroy the WebView before finishing.
 */
package it.calnenex.phototeller.plugins.rikordawebview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rilixtech.materialfancybutton.MaterialFancyButton;

import it.calnenex.phototeller.plugins.CalnenexWebview;

public class CalnenexWebviewActivity extends Activity  {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and view ids are looked up by resource name at runtime, so those names must exist
        // in the app's resources.
        setContentView(getResources().getIdentifier("rikordawebview_layout", "layout", getPackageName()));

        MaterialFancyButton backBtn = findViewById(getResources().getIdentifier("backBtn", "id", getPackageName()));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalnenexWebviewActivity.this.onBackPressed();
            }
        });

        Intent intent = getIntent();

        String urlToLoad = intent.getStringExtra(CalnenexWebview.URL_TO_LOAD_PARAM);

        mWebView = findViewById(getResources().getIdentifier("webviewToLoad", "id", getPackageName()));
        // The parent is captured now so the dialog's key listener can detach the WebView later.
        final ViewGroup parentWebview = (ViewGroup)mWebView.getParent();

        mWebView.getSettings().setJavaScriptEnabled(true);

        final ProgressDialog progressDialog = new ProgressDialog(CalnenexWebviewActivity.this);
        progressDialog.setMessage("Caricamento pagina..");
        // Because the dialog is not cancelable, the back key reaches the OnKeyListener below
        // instead of just closing the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Cancel
                if(keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    parentWebview.removeView(mWebView);
                    mWebView.destroy();
                    setResult(RESULT_CANCELED);
                    finish();
                }
                // Returning true consumes every key while the dialog is showing, so only back has
                // any effect.
                return true;
            }
        });
        progressDialog.show();

        mWebView.getSettings().setDomStorageEnabled (true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismissing is skipped once the activity is finishing, and isShowing stops later
                // page loads from dismissing the dialog again.
                boolean bShouldDismiss = progressDialog.isShowing() && !CalnenexWebviewActivity.this.isFinishing();

                // isDestroyed exists only above API 16, which is why the version check comes
                // first.
                if(bShouldDismiss && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    bShouldDismiss = !CalnenexWebviewActivity.this.isDestroyed();
                }

                if(bShouldDismiss) {
                    progressDialog.dismiss();
                }
            }
        });
        mWebView.loadUrl(urlToLoad);
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = getIntent();
        // The launching intent, with its original extras, is sent back as the result.
        returnIntent.putExtras(new Bundle());
        setResult(RESULT_OK, returnIntent);

        // Make sure you remove the WebView from its parent view before doing anything.
        ViewGroup parentView = (ViewGroup) mWebView.getParent();
        if(parentView != null) {
            if(mWebView != null) {
                parentView.removeView(mWebView);
                mWebView.destroy();
            }
        }
        // The superclass call finishes the activity.
        super.onBackPressed();
    }
}
