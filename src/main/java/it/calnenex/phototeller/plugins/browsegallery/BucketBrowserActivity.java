/*
 * Hosts the bucket image grid by handing BrowserActivity a BucketBrowserFragment as its inner
 * fragment, and turns the confirm action into an OK activity result that closes the screen when
 * sending succeeds. The lifecycle, state-saving and low-memory overrides each print a trace line
 * and then defer to the superclass, so they change no behaviour.
 */
package it.calnenex.phototeller.plugins.browsegallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.fragment.app.Fragment;

public class BucketBrowserActivity extends BrowserActivity {
    /**
     * Holds the same string as BucketBrowserFragment.EXTRA_BUCKET_ID.
     */
    public final static String EXTRA_BUCKET_ID = "extra_bucket_id";
    /**
     * Reached from BucketBrowserFragment.onConfirmClick. Sends RESULT_OK with pluginConfirm true,
     * an empty gotoSocial and the current selected-item count. The activity finishes only when
     * sendActivityResult returns true, so a false return leaves the browser open.
     */
    public void onConfirmClick(){
        if(sendActivityResult(Activity.RESULT_OK,true,"",getSelectedItemsCount())){
            finish();
        }
    }

    /**
     * BrowserActivity asks for its inner fragment here, and each call builds a new
     * BucketBrowserFragment instance.
     */
    @Override
    protected Fragment getInnerFragment(){
        return new BucketBrowserFragment();
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Like the other lifecycle overrides below, this only prints a trace line before running
        // the superclass method.
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onActivityResult called");
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected  void onCreate(Bundle savedInstanceState){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onCreate1 called");
        super.onCreate(savedInstanceState);
    }
    @Override
    public  void onCreate(Bundle savedInstanceState, PersistableBundle persistentState){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onCreate2 called");
        super.onCreate(savedInstanceState,persistentState);
    }
    protected  void onDestroy(){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onDestroy called");
        super.onDestroy();
    }
    public  void onLowMemory(){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onLowMemory called");
        super.onLowMemory();
    }
    protected  void onPause(){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onPause called");
        super.onPause();
    }
    public  void onStateNotSaved(){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onStateNotSaved called");
        super.onStateNotSaved();
    }
    protected  void onResume(){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onResume called");
        super.onResume();
    }
    protected  void onRestoreInstanceState(Bundle savedInstanceState){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onRestoreInstanceState1 called");
        super.onRestoreInstanceState(savedInstanceState);
    }
    public  void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onRestoreInstanceState2 called");
        super.onRestoreInstanceState(savedInstanceState,persistentState);
    }
    protected  void onRestart(){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onRestart called");
        super.onRestart();
    }
    protected  void onSaveInstanceState(Bundle outState){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onSaveInstanceState1 called");
        super.onSaveInstanceState(outState);
    }
    public  void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onSaveInstanceState2 called");
        super.onSaveInstanceState(outState,outPersistentState);
    }
    protected  void onStart(){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onStart called");
        super.onStart();
    }
    protected  void onStop(){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java onStop called");
        super.onStop();
    }
    /**
     * Prints a trace line and passes the superclass result through unchanged. onConfirmClick
     * relies on that boolean to decide whether to finish.
     */
    public boolean sendActivityResult(int resultCode,boolean pluginConfirm, String gotoSocial, int selectedNum){
        System.out.println("[RedareaGalleryActivity] - BucketBrowserActivity.java sendActivityResult called");
        return super.sendActivityResult(resultCode, pluginConfirm, gotoSocial, selectedNum);
    }
    /**
     * Fixed tag string that names this activity class.
     */
    public String getClassTag(){
        return "BucketBrowserActivity";
    }
}
