/*
 * Shows a screen with two buttons, each of which hands a direct-link entry (page address, subpage
 * action, self target, browser mode) to AppLinker, opens MainActivity and finishes this screen. On
 * creation it loads the stored display values and saves "N" under "app.first.info".
 * PermissionActivity reads that key to decide whether to open this screen, so once this screen has
 * been created it is no longer chosen. Back presses are swallowed, so the two buttons are the only
 * way forward. Resume and permission-result events go to the PermissionUtils builder, and
 * AppLinker state is removed when the activity is destroyed.
 */
package kr.co.calmemex.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.altavo.utils.Library.AppLinker;
import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.PermissionUtils;

import kr.co.calmemex.app.R;

public class InfoActivity extends Activity {

    /**
     * Filled from LocalMemory in initLocalMemory by parsing the display strings that IntroActivity
     * saves during its first-run setup.
     */
    private float width = 0.0f;
    private float height = 0.0f;
    private float inches = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The window feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_info);

        // initLocalMemory runs before makeUi and depends on the display keys that IntroActivity's
        // first-run block saved.
        initLocalMemory();
        makeUi();
    }

    private void makeUi(){

        Button btn_not_login = findViewById(R.id.xml_info_activity_btn_not_login);
        btn_not_login.setOnClickListener(mOnClickEvent);

        Button btn_member_join = findViewById(R.id.xml_info_activity_btn_memberjoin);
        btn_member_join.setOnClickListener(mOnClickEvent);
    }

    /**
     * One listener serves both buttons and branches on the clicked view's id. A click on any id
     * without a case does nothing.
     */
    private View.OnClickListener mOnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.xml_info_activity_btn_not_login :
                    AppLinker.AppLinkerDirectData data1 = new AppLinker.AppLinkerDirectData();
                    data1.control   = "default";
                    data1.action    = "subpage";
                    data1.target    = "_self";
                    data1.linkurl   = "https://sampleshop.example";
                    data1.params    = "default";
                    data1.mode      = "browser";

                    // The entry is handed to AppLinker before MainActivity is started. The two
                    // cases differ only in linkurl.
                    AppLinker.putExcuteActivityDirectData(InfoActivity.this, data1);

                    System.out.println(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 123");
                    Intent browserIntent = new Intent(InfoActivity.this, MainActivity.class);
                    startActivity(browserIntent);
                    // Finishing right after startActivity takes this screen off the back stack, so
                    // Back in MainActivity cannot return to it.
                    closeApp();
                    break;

                // Same sequence as the first button, with the member join page as linkurl.
                case R.id.xml_info_activity_btn_memberjoin :
                    AppLinker.AppLinkerDirectData data2 = new AppLinker.AppLinkerDirectData();
                    data2.control   = "default";
                    data2.action    = "subpage";
                    data2.target    = "_self";
                    data2.linkurl   = "https://sampleshop.example/member/memberJoin";
                    data2.params    = "default";
                    data2.mode      = "browser";
                    AppLinker.putExcuteActivityDirectData(InfoActivity.this, data2);
                    System.out.println(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 123");
                    Intent browserIntent2 = new Intent(InfoActivity.this, MainActivity.class);
                    startActivity(browserIntent2);
                    closeApp();

                    break;
            }
        }
    };

    private void closeApp(){
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The call is forwarded only when a PermissionUtils builder exists.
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

        AppLinker.remove();
    }

    @Override
    public void onBackPressed() {
        //뒤로가기를 막는다.
    }

    private void initLocalMemory(){

        // LocalMemory is created only when no instance exists yet, so an instance made by an
        // earlier activity is reused.
        if(LocalMemory.getInstance() == null) LocalMemory.create(this);

        width = Float.parseFloat(LocalMemory.getInstance().sync().call("display.width"));
        height = Float.parseFloat(LocalMemory.getInstance().sync().call("display.height"));
        inches = Float.parseFloat(LocalMemory.getInstance().sync().call("display.inches"));

        // After "N" is saved here, PermissionActivity's comparison with "Y" fails and it opens
        // MainActivity instead of this screen.
        LocalMemory.getInstance().sync().save("app.first.info", "N");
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
