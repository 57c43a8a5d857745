/*
 * Runs the startup gate that leads to MainActivity. It checks permissions, then the server
 * version, and then, when BuildMode.ignoreMode() is true, runs the TouchEnmVaccineUtil background
 * scan and the AppIronAuthTask check side by side. onCreate starts the chain, either directly or
 * after PermissionCheckActivity returns through onActivityResult. Every step reports to
 * onStepResult with a step code and a boolean, and onStepResult calls goToMain once the version,
 * vaccine and security flags are all true. Error and update dialogs end the activity when
 * dismissed.
 */
package com.kr.meritzfire;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bd.plugin.mvaccine.TouchEnmVaccineUtil;
import com.kr.meritzfire.async.AppIronAuthTask;
import com.kr.meritzfire.async.HttpRequestTask;
import com.kr.meritzfire.async.TaskCallback;
import com.kr.meritzfire.mode.BuildMode;
import com.kr.meritzfire.util.AppLinks;
import com.kr.meritzfire.util.PluginState;

import java.util.StringTokenizer;

import org.apache.cordova.LOG;
import org.json.JSONObject;

public class IntroActivity extends Activity {
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView versionText;
    /**
     * This flag is true once the background scan has started and until goToMain clears it;
     * onDestroy uses it to decide whether to stop the scan.
     */
    private boolean vaccineRunning = false;
    private boolean versionOk = false;
    private boolean securityOk = false;
    private boolean vaccineOk = false;

    /**
     * These are the step codes passed to onStepResult. codeStart only triggers the version check,
     * and its boolean is ignored.
     */
    private final int codeStart = 0;
    private final int codeVersion = 1;
    private final int codeVaccine = 2;
    private final int codeSecurity = 3;

    /**
     * Used as the request code when launching PermissionCheckActivity. onActivityResult treats any
     * other request code as a scan result.
     */
    private final int codeVaccineRequest = 10;

    private void onStepResult(int code, boolean result) {
        if (code == codeStart) {
            checkVersion();
        } else if (code == codeVaccine) {
            vaccineOk = result;
        } else if (code == codeSecurity) {
            securityOk = result;
        } else if (code == codeVersion) {
            versionOk = result;
            // When ignoreMode() is true, a passing version starts both the scan and the security
            // check, and a failing version stops the chain there, leaving the update dialog as the
            // only way out. Otherwise goToMain is called right away, whatever the result.
            if (BuildMode.ignoreMode()) {
                if (result) {
                    startVaccine();
                    runSecurityCheck();
                }
            } else {
                goToMain();
            }
        }

        // Example: the version passes, the security task succeeds, and then the scan result
        // arrives as true; only that last call sees all three flags true and leaves for
        // MainActivity. Any step left false keeps the activity on this screen.
        if (vaccineOk && securityOk && versionOk) {
            goToMain();
        }
    }

    private void showErrorDialog(String message) {
        if (isFinishing() == false) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);

            DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };

            // The dialog cannot be cancelled, so its button, which finishes the activity, is the
            // only way out.
            b.setCancelable(false).setMessage(message).setPositiveButton("확인", backClickListener).show();
        }
    }


    private void showUpdateDialog(String title, String message) {
        if (isFinishing() == false) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            // The title must be non-null; an empty title leaves the dialog untitled.
            if (title.length() > 0) {
                b.setTitle(title);
            }

            b.setMessage(message);

            b.setCancelable(false);
            b.setPositiveButton("업데이트하러 가기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // If the market intent cannot be started, the activity still finishes.
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(AppLinks.getMarketUrl()));
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        finish();
                    }
                }
            });
            b.setNegativeButton("종료", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    finish();
                }
            }).show();
        }
    }

    private boolean hasPhoneAndStoragePermissions() {
        // Both permissions must be granted; if either is missing, onCreate sends the user to
        // PermissionCheckActivity first.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void showRootedDialog() {
        if (isFinishing() == false) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);

            b.setMessage("본 기기는 루팅폰으로 탐지되었습니다. 고객님의 안전한 App사용을 위해 가온 케어 App을 사용하실수 없습니다. 시스템을 종료합니다.").setCancelable(false).setPositiveButton("종료", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            b.create().show();
        }
    }

    private void startVaccine() {
        // If the engine fails to start, the scan step is recorded as failed at once. The combined
        // check in onStepResult then cannot pass unless a later activity result reports the scan
        // as passing.
        if (TouchEnmVaccineUtil.initSecurityEngine(this)) {
            LOG.e("TEST", "TEST : initTouchEnmVaccine");
            TouchEnmVaccineUtil.startBackgroundScan(this);
            vaccineRunning = true;
        } else {
            onStepResult(codeVaccine, false);
        }
    }

    private void runSecurityCheck() {
        AppIronAuthTask task = new AppIronAuthTask(this, new TaskCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                onStepResult(codeSecurity, true);
            }

            @Override
            public void onFailure(JSONObject jsonResponse) {
                // A failed check still counts as passed when BuildMode.isNotModeZero() is true.
                // Otherwise the server's message is shown, and its button finishes the activity.
                if (BuildMode.isNotModeZero()) {
                    onStepResult(codeSecurity, true);
                } else {
                    onStepResult(codeSecurity, false);
                    showErrorDialog(jsonResponse.optString("message"));
                }
            }
        });

        task.execute(AppLinks.getAuthCheckUrl());
    }

    private void checkVersion() {
        progressBar.setVisibility(View.VISIBLE);
        titleText.setText("버젼체크 중입니다...");
        HttpRequestTask task = new HttpRequestTask(this, new TaskCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    PackageInfo version = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String currVersion = version.versionName;
                    // The target version is read from the top-level android field. When that field
                    // is missing or 0.0.0, it is read from the android field of the JSON string
                    // held in content.
                    String updateVersion = jsonResponse.optString("android", "0.0.0");
                    if ("0.0.0".equals(updateVersion)) {
                        String contents = jsonResponse.optString("content", "{\"android\":\"0.0.0\"}");
                        JSONObject contentsJObj = new JSONObject(contents);
                        updateVersion = contentsJObj.optString("android", "0.0.0");
                    }
                    StringTokenizer currTokenizer = new StringTokenizer(currVersion, ".");
                    String currMajorVersion = currTokenizer.nextToken();
                    String currMinorVersion = currTokenizer.nextToken();
                    String currStepVersion = currTokenizer.nextToken();

                    StringTokenizer newTokenizer = new StringTokenizer(updateVersion, ".");
                    String newMajorVersion = newTokenizer.nextToken();
                    String newMinorVersion = newTokenizer.nextToken();
                    String newStepVersion = newTokenizer.nextToken();

                    // Each version becomes major*1000000 + minor*1000 + step, so 1.2.10 gives
                    // 1002010 and 1.3.0 gives 1003000, which is greater and brings up the update
                    // dialog. The ordering holds only while minor and step parts stay below 1000.
                    int currNum = Integer.valueOf(currMajorVersion) * 1000000;
                    currNum += Integer.valueOf(currMinorVersion) * 1000;
                    currNum += Integer.valueOf(currStepVersion);

                    int newNum = Integer.valueOf(newMajorVersion) * 1000000;
                    newNum += Integer.valueOf(newMinorVersion) * 1000;
                    newNum += Integer.valueOf(newStepVersion);

                    // A server version of 0.0.0 gives 0, which never exceeds the current version,
                    // so a missing server version passes.
                    if (newNum > currNum) {
                        showUpdateDialog("버전 업데이트 필요", "최신 버전으로 업데이트를 하셔야 사용 가능합니다.");

                        onStepResult(codeVersion, false);
                    } else {
                        onStepResult(codeVersion, true);
                        titleText.setText("최신버젼 입니다.");
                    }
                } catch (Exception e) {
                    // Any parse failure counts as a passing version check, for example fewer than
                    // three dot parts, a non-numeric part, a null versionName or bad JSON in
                    // content.
                    onStepResult(codeVersion, true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject jsonResponse) {
                // A failed request also lets the version step pass.
                onStepResult(codeVersion, true);
            }
        });

        task.execute(AppLinks.getVersionUrl());
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // FROM_PUSH is passed on only when it equals "1".
        String fromPush = getIntent().getStringExtra("FROM_PUSH");
        if ("1".equals(fromPush)) {
            intent.putExtra("FROM_PUSH", "1");
        }
        startActivity(intent);
        // Clearing the flag before finish means onDestroy does not stop the scan when the activity
        // leaves for MainActivity.
        vaccineRunning = false;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == codeVaccineRequest) {
            // This request code means PermissionCheckActivity has returned: RESULT_OK starts the
            // version check, and any other result closes the intro.
            if (resultCode == RESULT_OK) {
                onStepResult(codeStart, false);
            } else {
                finish();
            }
            // 권한체크완료.
        } else {
            // Every other result goes to TouchEnmVaccineUtil. A missing result key counts as
            // passing; a false one records the scan as failed and shows the rooted-device dialog.
            JSONObject result = TouchEnmVaccineUtil.buildActivityResult(requestCode, resultCode, data);
            if (result.optBoolean("result", true)) {
                onStepResult(codeVaccine, true);
            } else {
                onStepResult(codeVaccine, false);
                showRootedDialog();
            }
        }
    }


    // 뒤로가기로 Intro Activity의 Task가 끝나는 것을 방지
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because the framework throws if a
        // window feature is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 화면 캡처 차단
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // When other activities already sit below this one in the task, the intro is not shown. It
        // finishes, first bringing MainActivity forward with FROM_PUSH set to 1 if
        // PluginState.isReady() is true.
        if (!isTaskRoot()) {
            if (PluginState.isReady() == true) {
                int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(flags);
                intent.putExtra("FROM_PUSH", "1");
                startActivity(intent);
            }
            finish();

            return;
        }
        // The layout must be set before the views below are looked up; the early-return path above
        // never inflates it.
        setContentView(R.layout.activity_intro);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_intro);
        titleText = (TextView) findViewById(R.id.txt_inittitle);
        progressBar.setVisibility(View.VISIBLE);
        titleText.setText("버젼체크 중입니다...");

        versionText = (TextView) findViewById(R.id.txt_version);
        PackageInfo version = null;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currVersion = version.versionName;

            versionText = (TextView) findViewById(R.id.txt_version);
            versionText.setText(currVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 권한체크
        if (hasPhoneAndStoragePermissions()) {
            BuildMode.isNotModeZero();
            // The permissions are already granted, so the chain starts at the version check
            // without the permission screen.
            onStepResult(codeStart, false);
        } else {
            Intent intent = new Intent(this, PermissionCheckActivity.class);
            startActivityForResult(intent, codeVaccineRequest);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the scan only when startVaccine started it and goToMain has not cleared the flag.
        if (vaccineRunning) {
            TouchEnmVaccineUtil.stopScanAndNotify(this);
        }
        super.onDestroy();
    }
}
