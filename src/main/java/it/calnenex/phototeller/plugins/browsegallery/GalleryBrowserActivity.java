/*
 * Gallery screen activity that hands the BrowserActivity base a GalleryBrowserFragment as its
 * content and otherwise adds nothing to the base behaviour. Each overridden lifecycle callback,
 * and sendActivityResult, prints a trace line to standard output and then delegates to the base.
 * sendActivityResult returns the base's answer unchanged. getClassTag returns a fixed name.
 */
package it.calnenex.phototeller.plugins.browsegallery;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.fragment.app.Fragment;

public class GalleryBrowserActivity extends BrowserActivity {

    /**
     * Called by the BrowserActivity base to get its content fragment. A new GalleryBrowserFragment
     * is built on every call, and that fragment holds the grid, bucket loading and result logic.
     */
    @Override
    protected Fragment getInnerFragment() {
        return new GalleryBrowserFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onActivityResult called");
        super.onActivityResult(requestCode, resultCode, data);
    }

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onCreate1 called");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onCreate2 called");
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onDestroy() {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onDestroy called");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onLowMemory called");
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onPause called");
        super.onPause();
    }

    @Override
    public void onStateNotSaved() {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onStateNotSaved called");
        super.onStateNotSaved();
    }

    @Override
    protected void onResume() {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onResume called");
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onRestoreInstanceState1 called");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState,
                                       PersistableBundle persistentState) {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onRestoreInstanceState2 called");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onRestart() {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onRestart called");
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onSaveInstanceState1 called");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState,
                                    PersistableBundle outPersistentState) {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onSaveInstanceState2 called");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onStart() {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onStart called");
        super.onStart();
    }

    @Override
    protected void onStop() {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java onStop called");
        super.onStop();
    }

    @Override
    public boolean sendActivityResult(int resultCode, boolean pluginConfirm, String gotoSocial, int selectedCount) {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java sendActivityResult called");
        return super.sendActivityResult(resultCode, pluginConfirm, gotoSocial, selectedCount);
    }

    @Override
    public String getClassTag() {
        return "GalleryBrowserActivity";
    }

}
