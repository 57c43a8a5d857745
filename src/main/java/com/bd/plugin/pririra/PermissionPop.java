/*
 * Dialog-style activity that asks whether to use a feature and records the answer in the app's
 * private preferences under pririRaUse. Confirm writes "y" and, on API 23 and above, opens the
 * system screen for the draw-over-other-apps permission for this package before closing. Deny
 * writes "n" and closes. onTouchEvent reports outside touches as unhandled and consumes all
 * others.
 */
package com.bd.plugin.pririra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.kr.meritzfire.R;

public class PermissionPop extends Activity {
	 TextView confirmButton;
	 TextView denyButton;
	 
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
		 
         super.onCreate(savedInstanceState);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.permission_pop);

         confirmButton = (TextView) findViewById(R.id.btn1);
         
         try {
        	 // A failure to lock portrait is only logged, and the dialog goes on in its current
        	 // orientation.
        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         } catch(IllegalStateException e) {
        	 Log.e("ORIENTATION_PORTRAIT", "catch");
         }
         
         confirmButton.setOnClickListener(new View.OnClickListener()
         {
             public void onClick(View v)
             {
            	 // Stores "y" under pririRaUse; commit writes synchronously, so the value is
            	 // saved before the activity closes.
            	 SharedPreferences sp=getSharedPreferences("meritzfire", MODE_PRIVATE); 
             	 SharedPreferences.Editor editor=sp.edit();
                 editor.putString("pririRaUse","y");
                 editor.commit();
                 
                 if(Build.VERSION.SDK_INT >= 23){
                   	// The package: URI, for example package:<this app's package name>, makes the
                   	// settings screen open for this app.
                   	Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(i, 1234);
                 
                    finish();
                 }
                 
                 finish();
                 
             }
         });

         denyButton = (TextView) findViewById(R.id.btn2);
         
         denyButton.setOnClickListener(new View.OnClickListener()
         {
             public void onClick(View v)
             {
            	 // Uses the same preferences file and key as confirm, so the last button pressed
            	 // wins.
            	 SharedPreferences sp=getSharedPreferences("meritzfire", MODE_PRIVATE); 
             	 SharedPreferences.Editor editor=sp.edit();
                 editor.putString("pririRaUse","n");
                 editor.commit();
                 finish();
             }
         });
     }
     @Override
     public boolean onTouchEvent(MotionEvent event) {
    	 // Returns false only for ACTION_OUTSIDE, and every other event is reported as handled.
    	 if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
    		 return false;
    	 
    	 return true;
     }
}
