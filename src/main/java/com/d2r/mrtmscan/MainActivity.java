/*
 * Hosts two entry buttons: one opens PortCamera and the other opens PhotoGrid, each started for a
 * result with the same four extras. On API 23 and later, onCreate checks storage and camera
 * permissions and wires the buttons only once all three are held, either at once or from
 * onRequestPermissionsResult. If any of the three is refused, the activity finishes.
 * onActivityResult reads the ICR_ResultData list returned under "icrResultData", writes each
 * entry's file path and type into the text view, and shows the first entry's image turned by its
 * orientation degree.
 */
package com.d2r.mrtmscan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.d2r.d2rutil.ICR_ResultData;
import com.d2r.d2rutil.d2rDeclaredValue;
import com.d2r.d2rutil.d2r_util;

import java.util.ArrayList;

public class MainActivity extends Activity {
    private TextView resultText;
    private ImageView resultImage;

    /**
     * Ties the permission request in onCreate to its answer in onRequestPermissionsResult, so both
     * places must use this same value.
     */
    private final int permissionRequestCode = 999;

    /**
     * This is the only place the buttons get listeners and the result views are looked up, so it
     * runs only after permissions are settled. Until then resultText and resultImage stay null.
     */
    private void initViews()
    {
        ((Button)findViewById(R.id.multi_scan)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchPortCamera();
            }
        });

        ((Button)findViewById(R.id.album_scan)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchPhotoGrid();
            }
        });

        // onActivityResult writes through these two fields, so it relies on initViews having run
        // first.
        resultText = (TextView)findViewById(R.id.result_text);
        resultImage = (ImageView)findViewById(R.id.result_image);

    }

    private void launchPortCamera()
    {
        // PortCamera reads these in its onCreate. "scanNumber" is how many accepted pictures
        // trigger processing, and the boolean under d2rDeclaredValue.releaseVersion decides
        // whether the library version is shown.
        int sacnCount = 33;
        boolean underAllow = true;
        boolean checkAccount = true;
        boolean isCompile = true;

        Intent intent = new Intent(getApplicationContext(), PortCamera.class);
        intent.putExtra("scanNumber",sacnCount);
        intent.putExtra("underAllowed",underAllow);
        intent.putExtra("checkAccount",checkAccount);
        intent.putExtra(d2rDeclaredValue.releaseVersion,isCompile);
        // 9102 must match the case in onActivityResult that unpacks the scan results.
        startActivityForResult(intent, 9102);
    }

    /**
     * Sends the same extras as launchPortCamera, but to PhotoGrid under 9104, so its reply reaches
     * the second branch of onActivityResult.
     */
    private void launchPhotoGrid()
    {
        int sacnCount = 33;
        boolean underAllow = true;
        boolean checkAccount = true;
        boolean isCompile = true;

        Intent intent = new Intent(getApplicationContext(), PhotoGrid.class);
        intent.putExtra("scanNumber",sacnCount);
        intent.putExtra("underAllowed",underAllow);
        intent.putExtra("checkAccount",checkAccount);
        intent.putExtra(d2rDeclaredValue.releaseVersion,isCompile);
        startActivityForResult(intent, 9104);
    }

    /**
     * 스캔결과를 받습니다
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ArrayList<ICR_ResultData> icr_resultDatas;

        // Both request codes are handled by identical branches, so a change to how results are
        // shown has to be made in both.
        switch (requestCode){
            case 9102:
                switch (resultCode){
                    case RESULT_OK:
                        // With RESULT_OK but no data intent, the method returns before touching
                        // the views, and the previous result stays on screen.
                        if(data == null) return;

                        // The cast is unchecked. PortCamera fills this extra with the list it
                        // forwards from multi_Anchor_Activity.
                        icr_resultDatas = (ArrayList<ICR_ResultData>)data.getSerializableExtra("icrResultData");
                        // With a null or empty list this stays empty, and setText below clears the
                        // text view.
                        String readData = "";
                        if(icr_resultDatas != null) {
                            for(int i = 0; i < icr_resultDatas.size(); i++) {
                                String icrFilePath = icr_resultDatas.get(i).getIcrFilePath();
                                int accType = icr_resultDatas.get(i).getAccType();
                                d2r_util.log("icrFilePath:"+icrFilePath);
                                d2r_util.log("accType:"+accType);
                                readData += "이미지경로:" + icrFilePath + "\n";
                                readData += "청구서타입:" + accType + "\n";

                                // Only the first entry's image is decoded. For three results, the
                                // text lists three path and type pairs, but the image view shows
                                // entry 0.
                                if(i == 0) {
                                    /**
                                     * 이미지 Rotation 값을 얻습니다
                                     */
                                    int degree = d2r_util.getPhotoOrientationDegree(icrFilePath);
                                    d2r_util.log("degree:"+degree);
                                    Bitmap scannedBitmap = BitmapFactory.decodeFile(icrFilePath);
                                    resultImage.setImageBitmap(scannedBitmap);
                                    // This turns the view rather than the bitmap, so the file's
                                    // stored orientation is applied on screen without re-encoding
                                    // the image.
                                    resultImage.setRotation(degree);
                                }


                            }
                        }
                        resultText.setText(readData);

                        break;
                    // PortCamera passes -100 on from multi_Anchor_Activity; here it is reported as
                    // running out of memory.
                    case -100:
                        Toast.makeText(getApplicationContext(), "OUT_OF_MEMORY", Toast.LENGTH_SHORT).show();
                        break;
                    // A cancel leaves both views as they were.
                    case RESULT_CANCELED:
                        break;
                }
                break;
            case 9104:
                switch (resultCode){
                    case RESULT_OK:
                        if(data == null) return;

                        icr_resultDatas = (ArrayList<ICR_ResultData>)data.getSerializableExtra("icrResultData");
                        String readData = "";
                        if(icr_resultDatas != null) {
                            for(int i = 0; i < icr_resultDatas.size(); i++) {
                                String icrFilePath = icr_resultDatas.get(i).getIcrFilePath();
                                int accType = icr_resultDatas.get(i).getAccType();
                                d2r_util.log("icrFilePath:"+icrFilePath);
                                d2r_util.log("accType:"+accType);
                                readData += "이미지경로:" + icrFilePath + "\n";
                                readData += "청구서타입:" + accType + "\n";

                                if(i == 0) {
                                    /**
                                     * 이미지 Rotation 값을 얻습니다
                                     */
                                    int degree = d2r_util.getPhotoOrientationDegree(icrFilePath);
                                    d2r_util.log("degree:"+degree);
                                    Bitmap scannedBitmap = BitmapFactory.decodeFile(icrFilePath);
                                    resultImage.setImageBitmap(scannedBitmap);
                                    resultImage.setRotation(degree);
                                }


                            }
                        }
                        resultText.setText(readData);

                        break;
                    case -100:
                        Toast.makeText(getApplicationContext(), "OUT_OF_MEMORY", Toast.LENGTH_SHORT).show();
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /**
         * SDK 23 이상부터 STORAGE 접근에 대한 권한이 필요하기때문에 권한요청 프로세스 수행
         */
        if (Build.VERSION.SDK_INT >= 23) {

            // All three permissions are requested together when any one is missing. In that case
            // initViews waits for onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
                shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, permissionRequestCode);
            }
            else{
                initViews();
            }
        }
        else
            initViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so this activity shows no options of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed with no effect, and other items go to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * SDK 23 이상부터 STORAGE 접근에 대한 권한이 필요하기때문에 권한요청에 대한 결과를 받습니다
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // grantResults follows the order of the array passed in onCreate: read storage, write
        // storage, camera. All three must be granted for the buttons to be wired; otherwise the
        // activity closes.
        if(requestCode == permissionRequestCode){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED ) {
                initViews();
                return;
            }
            finish();
        }
    }


}
