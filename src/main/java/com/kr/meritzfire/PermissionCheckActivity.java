/*
 * Requests the phone-state, storage and camera permissions when the pemiCheckOk view is clicked,
 * and finishes with RESULT_OK if the grant check passes. Otherwise it shows a dialog whose buttons
 * either open this app's system settings page or finish without setting a result.
 */
package com.kr.meritzfire;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;

public class PermissionCheckActivity extends Activity {

    /**
     * Dispatches clicks by view id; only pemiCheckOk acts, requesting the four permissions with
     * request code 0, which onRequestPermissionsResult matches.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.pemiCheckOk:
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_permission_check);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch( requestCode ){
            case 0:

                // Stays true unless a checked grant result is denied.
                boolean temp = true;

                for( int i=0; i<grantResults.length-1; i++ ){
                    if( grantResults[i] != PackageManager.PERMISSION_GRANTED ){
                        temp = false;
                        break;
                    }
                }

                if( temp ){
                    // RESULT_OK tells the starting activity that the permissions were granted.
                    setResult(RESULT_OK);
                    finish();
                }else{
                    AlertDialog.Builder alertBuidler;
                    alertBuidler = new AlertDialog.Builder(this);
                    alertBuidler.setMessage("허용되지 않은 필수 권한이 있습니다.(전화, 저장공간)\n정상적인 앱 사용을 위해 권한을 허용하여 주시기 바랍니다.");
                    alertBuidler.setTitle("안내");

                    // Opening the settings page leaves this activity running, so the user comes
                    // back to it afterwards.
                    alertBuidler.setPositiveButton("설정", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:"+getPackageName()));

                            startActivity(intent);
                        }
                    });
                    // Finishing here sets no result, which the caller receives as RESULT_CANCELED.
                    alertBuidler.setNegativeButton("종료", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog alertDialog = alertBuidler.create();
                    alertDialog.show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
