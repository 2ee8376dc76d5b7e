package it.calnenex.phototeller;

import android.content.Intent;
import android.os.Bundle;

import co.boundstate.BranchDeepLinks;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
     @Override
      public void onCreate(Bundle savedInstanceState) {
          // The bridge is initialised with BranchDeepLinks registered as an extra plugin.
          super.onCreate(savedInstanceState);

          // Initializes the Bridge
          this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
             // Additional plugins you've installed go here
              add(BranchDeepLinks.class);
           }});
      }

     @Override
     public void onSaveInstanceState(Bundle outState) {
          // Capacitor's BridgeActivity saves only its own plugin call; Cordova's part (the plugin awaiting a
          // result and each plugin's bundle) is saved here, as CordovaActivity does, for its restore in load().
          super.onSaveInstanceState(outState);
          cordovaInterface.onSaveInstanceState(outState);
     }

     @Override
     protected void onNewIntent(Intent intent) {
          // Replaced before super so getIntent() returns the new link, not the launch intent.
          setIntent(intent);
          super.onNewIntent(intent);
     }
 }
