/*
 * Opened from IntroActivity when its permission check is refused. It offers one button that
 * requests the same five permissions again. isFirstInfoActivity, read from "app.first.info" during
 * creation, picks the next screen: InfoActivity when the stored value is "Y", otherwise
 * MainActivity. The refuse and complete callbacks use the same choice, so the flow moves on
 * whether or not the permissions are granted, and this activity finishes after starting the next
 * screen. Resume and permission-result events go to the PermissionUtils builder, and Back is
 * swallowed so the button is the only way out.
 */
package kr.co.calmemex.app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.PermissionUtils;

import kr.co.calmemex.app.R;

public class PermissionActivity extends Activity {

    /**
     * Parsed from the display strings saved by IntroActivity's first-run setup, in
     * initLocalMemory.
     */
    private float width = 0.0f;
    private float height = 0.0f;
    private float inches = 0.0f;

    /**
     * Set once in initLocalMemory and read later by both permission callbacks. It is true only
     * while the stored value is exactly "Y", that is, before InfoActivity has saved "N".
     */
    private boolean isFirstInfoActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_permission);

        // Has to run before any click, because the callbacks route on isFirstInfoActivity, which
        // this call sets.
        initLocalMemory();
        makeUi();
    }

    private void makeUi(){
        Button btn_yes = findViewById(R.id.xml_permission_activity_btn_yes);
        btn_yes.setOnClickListener(mOnClickEvent);
    }

    private View.OnClickListener mOnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the yes button is handled. Any other id is ignored.
            if(v.getId() == R.id.xml_permission_activity_btn_yes){
                //권한요청
                PermissionUtils.create(PermissionActivity.this);
                // Unlike IntroActivity, this request adds an alert text saying some services may
                // be limited without the permissions, and it does not call
                // enableOnlyPermissionCheckProcess.
                PermissionUtils.builder()
                        .setAutoReConfirmAlertComment("권한이 획득되지 않아 일부 서비스가 제한 될 수 있습니다.")
                        .addPermissionList(Manifest.permission.ACCESS_FINE_LOCATION
                                , Manifest.permission.ACCESS_COARSE_LOCATION
                                , Manifest.permission.CAMERA
                                , Manifest.permission.READ_EXTERNAL_STORAGE
                                , Manifest.permission.WRITE_EXTERNAL_STORAGE )
                        .setOnCallBackReturnResult(new PermissionUtils.CallBackReturnResult() {
                            @Override
                            public void refuse() {
                                Log.d("[PermissionActivity]", "PermissionUtils refuse");
                                Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
                                // Example: after a fresh install, IntroActivity stored "Y", so
                                // both refusal and success open InfoActivity. Later runs, where
                                // InfoActivity has stored "N", open MainActivity.
                                if(isFirstInfoActivity){
                                    intent = new Intent(PermissionActivity.this, InfoActivity.class);
                                }
                                startActivity(intent);
                                closeApp();
                            }
                            @Override
                            public void complete() {
                                Log.d("[PermissionActivity]", "PermissionUtils complete");
                                Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
                                if(isFirstInfoActivity){
                                    intent = new Intent(PermissionActivity.this, InfoActivity.class);
                                }
                                startActivity(intent);
                                closeApp();
                            }
                        }).request(); // 권한을 요청합니다.

            }
        }
    };

    private void closeApp(){
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The call is forwarded only when a PermissionUtils builder exists. Before the button is
        // pressed, that can only be one created elsewhere.
        if(PermissionUtils.builder() != null) {
            PermissionUtils.builder().onResumeRequest();
        }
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

    private void initLocalMemory(){

        // LocalMemory is created only when missing, so an instance made by IntroActivity is
        // reused.
        if(LocalMemory.getInstance() == null) LocalMemory.create(this);

        width = Float.parseFloat(LocalMemory.getInstance().sync().call("display.width"));
        height = Float.parseFloat(LocalMemory.getInstance().sync().call("display.height"));
        inches = Float.parseFloat(LocalMemory.getInstance().sync().call("display.inches"));

        // Calling equals on the stored value depends on "app.first.info" having been saved by
        // IntroActivity's first-run block.
        isFirstInfoActivity = LocalMemory.getInstance().sync().call("app.first.info").equals("Y");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // No null check here, so a PermissionUtils builder has to exist whenever a permission
        // result arrives.
        PermissionUtils.builder().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
