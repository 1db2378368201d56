/*
 * Launch screen that asks Google Play for an in-app update, saves first-run defaults and starts a
 * permission check that decides the next screen. onCreate requests update info and starts the
 * immediate update flow when an update is available and that type is allowed. Each resume repeats
 * the check and restarts the flow when a developer-triggered update is already in progress.
 * initLocalMemory writes the login, token, info-screen and display-size defaults only once,
 * guarded by "app.first.run", and the other activities read those keys later. PermissionUtils then
 * asks for five permissions: a refusal leads to PermissionActivity, completion leads to
 * MainActivity, and this activity finishes either way.
 */
package kr.co.calmemex.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.altavo.utils.Library.DisplayManager;
import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.PermissionUtils;

import kr.co.calmemex.app.R;

public class IntroActivity extends Activity {

    /**
     * Created in onCreate and used again in onResume, so onResume relies on onCreate having run
     * first.
     */
    private AppUpdateManager appUpdateManager;

    /**
     * Not assigned anywhere in this class, so both update flows pass the int default 0 as the
     * request code.
     */
    private int MY_REQUEST_CODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appUpdateManager = AppUpdateManagerFactory.create(IntroActivity.this);

        // The update check is asynchronous. onCreate does not wait for it, so the listener can run
        // after the permission request below has started.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {

            // Only an immediate update is started. Other update types are not checked.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // Inside the lambda, this is the activity, which launches the update screen
                    // and receives its result through onActivityResult.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, MY_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

        overridePendingTransition(android.R.anim.fade_in, 0);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);

        // Has to run before the permission request, because PermissionActivity and InfoActivity
        // parse the display keys it saves and PermissionActivity reads "app.first.info".
        initLocalMemory();

        PermissionUtils.create(this);
        // Unlike PermissionActivity, this request calls enableOnlyPermissionCheckProcess and sets
        // no re-confirm alert text.
        PermissionUtils.builder()
                .enableOnlyPermissionCheckProcess()
                .addPermissionList(Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION
                        , Manifest.permission.CAMERA
                        , Manifest.permission.READ_EXTERNAL_STORAGE
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE )
                .setOnCallBackReturnResult(new PermissionUtils.CallBackReturnResult() {
                    @Override
                    public void refuse() {
                        Log.d("[IntroActivity]", "PermissionUtils refuse");
                        // On refusal the user is sent to PermissionActivity, which offers a button
                        // to request the same five permissions again.
                        Intent intent = new Intent(IntroActivity.this, PermissionActivity.class);
                        startActivity(intent);
                        closeApp();
                    }
                    @Override
                    public void complete() {
                        Log.d("[IntroActivity]", "PermissionUtils complete");
                        // On success MainActivity is opened directly. The info screen is not shown
                        // on this path.
                        Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                        startActivity(intent);
                        closeApp();
                    }
                }).request(); // 권한을 요청합니다.

        FirebaseInstanceId.getInstance().getToken();
    }

    private void closeApp(){
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one right after onCreate, so an update flow
        // the developer started earlier is shown again whenever the activity returns to the
        // foreground.
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(
                        appUpdateInfo -> {
                            if (appUpdateInfo.updateAvailability()
                                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                try {
                                    appUpdateManager.startUpdateFlowForResult(
                                            appUpdateInfo,
                                            AppUpdateType.IMMEDIATE,
                                            this,
                                            MY_REQUEST_CODE);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //뒤로가기를 막는다.
    }

    /**
     * The update flow's result arrives here but is only passed to the superclass, with no check of
     * requestCode or resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //기초 값 설정
    public void initLocalMemory(){
        // LocalMemory is created here every time, while the other activities create it only when
        // getInstance() returns null.
        LocalMemory.create(this);
        // The block runs only while "app.first.run" is empty. Saving "N" there first means later
        // launches skip every default below, including the display measurement.
        if(LocalMemory.getInstance().sync().isEmpty("app.first.run")){
            LocalMemory.getInstance().sync().save("app.first.run", "N");
            // "Y" makes PermissionActivity open InfoActivity, until InfoActivity saves "N".
            LocalMemory.getInstance().sync().save("app.first.info", "Y");
            LocalMemory.getInstance().sync().save("app.data.autologin", "N");
            LocalMemory.getInstance().sync().save("app.data.token", "");
            LocalMemory.getInstance().sync().save("app.data.member.mb_id", "");
            LocalMemory.getInstance().sync().save("app.data.member.mb_password", "");

            // Option is called before the static INCHES, HEIGHT and WIDTH values are read. These
            // are stored as strings and parsed back with Float.parseFloat in the other activities.
            DisplayManager.Option(this, DisplayManager.DisplayManager_MODE.RELEASE);
            LocalMemory.getInstance().sync().save("display.inches", String.valueOf(DisplayManager.INCHES));
            LocalMemory.getInstance().sync().save("display.height", String.valueOf(DisplayManager.HEIGHT));
            LocalMemory.getInstance().sync().save("display.width", String.valueOf(DisplayManager.WIDTH));

            // Saved once together with the other first-run defaults. No activity shown here reads
            // it.
            LocalMemory.getInstance().sync().save("view.status", "Y");
        }
    }

}
