/*
 * Shows a splash animation and, when auto-login is on, logs in to the server before handing a
 * result back to the activity that started it. initLocalMemory first copies the stored display
 * size and login values into fields and the static Member fields. With the "isSplashHide" extra
 * the splash is skipped; otherwise SplashManager animates the main image and continues from its
 * complete callback. Auto-login posts the stored id, password and push token. An "ok" status saves
 * the returned credentials and syncs cookies, and any other status clears them together with the
 * web cookies. The no-auto-login branch and both login callbacks end in closeApp, which sets
 * Member.IS_READY_COMPLTED and returns the status as an extra.
 */
package kr.co.calmemex.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.PublicUtils;
import com.altavo.utils.Library.SplashManager;
import com.altavo.utils.Library.WebUtilsCookieSet;
import com.altavo.utils.Library.WebUtilsVer2;

import kr.co.calmemex.app.R;
import kr.co.calmemex.app.utils.Member;

import org.json.JSONObject;

public class ReadyActivity extends Activity {

    /**
     * Parsed from LocalMemory in initLocalMemory. width and height size the splash animation.
     */
    private float width = 0.0f;
    private float height = 0.0f;
    private float inches = 0.0f;
    /**
     * The token saved after the last successful auto-login. It is compared with Member.PUSH_TOKEN
     * to tell the server whether the token changed.
     */
    private String LOCAL_PUSH_TOKEN = "";

    /**
     * Filled only in closeApp, which puts the status extra on it before setResult.
     */
    private Intent returnData = new Intent();

    //웹통신 결과값 (초기 -1, 이후 서버의 status 값)
    private String rst_status = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ready);

        // Defaults to false, so the splash runs unless the caller sets this extra to true.
        boolean isSplashHide = getIntent().getBooleanExtra("isSplashHide", false);

        // Cleared before any work, so the flag stays false until closeApp sets it, including while
        // the splash or the login request is still running.
        Member.IS_READY_COMPLTED = false;
        // Created before any login so that complete() can read and replace cookie data through
        // getInstance(). onResume and onPause forward to it.
        WebUtilsCookieSet.create(this, "https://sampleshop.example/");
        // Has to run before the branch below, because the auto-login flag and the splash size both
        // come from the values it loads.
        initLocalMemory();

        ImageView imgv_app_main = findViewById(R.id.xml_intro_activity_imgv_app_main);

        // Without the splash, the auto-login decision is made immediately. It is the same decision
        // the splash's complete callback makes.
        if(isSplashHide){
            //자동로그인 체크
            if(Member.IS_AUTOLOGIN){
                requestServerAutoLogin();
            }else{
                closeApp();
            }
        }else{
            SplashManager.create(ReadyActivity.this);
            SplashManager.getInstance()
                    .setInitDisplaySize(width, height) //전체 Size를 지정하여 전체 애니메이션 설정
                    .setInitTargetImageDirection(SplashManager.SplashManagerAnimationType.VERTICAL) //시작 방향 설정 (가로/세로)
                    .setInitTargetImageResource(R.drawable.app_main) //TargetImage 원본 이미지 설정
                    .setInitTargetImageView(imgv_app_main) //TargetImage ImageView 설정
                    .setEnableFixFullScreen() //TargetImage 이미지 크기에 따른 기기의 Full스크린 설정유무 (가로 이미지를 세로에서 보일 때 Full세팅으로 보여줄 수 있게 설정)
                    .setOnCallBackReturnResult(new SplashManager.CallBackReturnResult() {
                        // error, stop and stopCancel only log. None of them calls closeApp, so
                        // after them the activity stays open and returns no result.
                        public void error(String msg){
                            Log.d("[SplashManager]", "error : "+msg);
                        }
                        public void stop(){
                            Log.d("[SplashManager]", "stop");
                        }
                        public void stopCancel(){
                            Log.d("[SplashManager]", "stopCancel");
                        }
                        public void complete(){
                            Log.d("[SplashManager]", "complete");

                            //자동로그인 체크
                            if(Member.IS_AUTOLOGIN){
                                requestServerAutoLogin();
                            }else{
                                closeApp();
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Always returns RESULT_OK, so the caller has to read the status extra to learn the outcome:
     * "ok" after a successful login, another server value after a rejected one, or "-1" when no
     * login was tried or the request failed.
     */
    private void closeApp(){
        Member.IS_READY_COMPLTED = true;

        returnData.putExtra("status", rst_status);
        setResult(RESULT_OK, returnData);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(WebUtilsCookieSet.getInstance() != null) WebUtilsCookieSet.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(WebUtilsCookieSet.getInstance() != null) WebUtilsCookieSet.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the SplashManager instance created in onCreate.
        SplashManager.remove();
    }

    @Override
    public void onBackPressed() {
        //뒤로가기 대신 스플래시만 멈춘다.
        if(SplashManager.getInstance() != null) SplashManager.getInstance().stop();
    }

    private void initLocalMemory(){

        if(LocalMemory.getInstance() == null) LocalMemory.create(this);

        width = Float.parseFloat(LocalMemory.getInstance().sync().call("display.width"));
        height = Float.parseFloat(LocalMemory.getInstance().sync().call("display.height"));
        inches = Float.parseFloat(LocalMemory.getInstance().sync().call("display.inches"));

        // Auto-login is on only when the stored value is exactly "Y". IntroActivity's defaults
        // store "N", and only a successful login saves "Y".
        Member.IS_AUTOLOGIN = LocalMemory.getInstance().sync().call("app.data.autologin").equals("Y");
        Member.MBR_ID = LocalMemory.getInstance().sync().call("app.data.member.mb_id", "");
        Member.MBR_PWD = LocalMemory.getInstance().sync().call("app.data.member.mb_password", "");
        // The single-argument call has no fallback value, unlike the id and password reads above.
        LOCAL_PUSH_TOKEN = LocalMemory.getInstance().sync().call("app.data.token");
    }

    private void requestServerAutoLogin(){

        //파라미터 key
        String[] req_param_key = new String[]{"mb_id", "mb_password", "tokenkey", "isupdtoken", "os", "ver", "return"};
        //파라미터 value
        String[] req_param_value = new String[]{Member.MBR_ID, Member.MBR_PWD, Member.PUSH_TOKEN, Member.PUSH_TOKEN.equals(LOCAL_PUSH_TOKEN) ? "N" : "Y", "android", PublicUtils.getAppVersionName(this), ""};

        //url
        String url = "https://sampleshop.example/member/app_auto_login";
        //요청 설명
        String req_comment_str = "자동로그인";
        //로딩 문구
        String req_loading_comment = "자동로그인 중입니다.";

        // A new connection is made with cookies, a POST body, a loading alert and logging. Of the
        // callbacks below, only error and complete do any work.
        new WebUtilsVer2(this).enableNewInstanceConnector()
                .enableLoadingAlert()
                .enablePrintLog()
                .enableProtocalCookie()
                .enableProtocalPOST()
                .addParameters(req_param_key, req_param_value)
                .addUserAgent("sampleshop_android_app")
                .setLoadingAlertComment(req_loading_comment)
                .setReqeustCommentStr(req_comment_str)
                .setReqeustUrlStr(url)
                .setOnCallBackReturnResult(new WebUtilsVer2.CallBackReturnResult() {
                    @Override
                    public ProgressDialog catchLoadingAlertCustomOption(ProgressDialog pd){ return null; }
                    @Override
                    public void isRunning(){ }
                    @Override
                    public void init(String[] initHeader){}
                    @Override
                    public WebUtilsVer2.ExchangeParameter ready(String[] paramHeader, WebUtilsVer2.ExchangeParameter ep){ return null; }
                    @Override
                    public boolean readyComplete(){ return true; }
                    @Override
                    public void error(int code, String msg){
                        // A failed request leaves rst_status at "-1" and the stored login data
                        // unchanged before closing.
                        Log.d("sampleshop", "["+code+"] "+msg );
                        closeApp();
                    }
                    @Override
                    public void complete(String[] completeHeader, String completeBody){

                        try{
                            // rst_status is set before the other keys are read, so if a later
                            // getString throws, the server's status is still returned while the
                            // save or clear steps after it are skipped.
                            JSONObject jobjRoot = new JSONObject(completeBody);
                            //웹통신 결과값
                            rst_status = jobjRoot.getString("status");

                            // On "ok", the credentials the server returns replace the in-memory
                            // and stored ones. Saving the current push token means the next launch
                            // sends isupdtoken "N" unless the token changes.
                            if(rst_status.equals("ok")){
                                Member.MBR_ID = jobjRoot.getString("mb_id");
                                Member.MBR_PWD = jobjRoot.getString("mb_password");
                                Member.IS_AUTOLOGIN = true;

                                //로그인 정보 저장
                                if(LocalMemory.getInstance() == null) LocalMemory.create(ReadyActivity.this);
                                LocalMemory.getInstance().sync().save("app.data.member.mb_id", Member.MBR_ID);
                                LocalMemory.getInstance().sync().save("app.data.member.mb_password", Member.MBR_PWD);
                                LocalMemory.getInstance().sync().save("app.data.autologin", "Y");
                                LocalMemory.getInstance().sync().save("app.data.token", Member.PUSH_TOKEN);

                                //쿠키 데이터를 동기화한다.
                                String localCookieStringData = WebUtilsCookieSet.getInstance().getCookieStringLocalData();
                                String liveCookieStringData = WebUtilsCookieSet.getInstance().getCookieStringLiveData();

                                // Live cookies are copied to the local store when they differ from
                                // it, or when nothing is stored locally. For example, a local ""
                                // with a live "" still triggers the copy.
                                if(!liveCookieStringData.equals(localCookieStringData) || localCookieStringData.length() == 0){
                                    WebUtilsCookieSet.getInstance().setChangeDirectCookieData(liveCookieStringData);
                                }
                            }else{
                                // Any status other than "ok" is treated as logged out. Storing "N"
                                // means the next launch sets IS_AUTOLOGIN to false and skips this
                                // request.
                                Member.MBR_ID = "";
                                Member.MBR_PWD = "";
                                Member.IS_AUTOLOGIN = false;

                                //로그인 정보 일괄 클리어
                                if(LocalMemory.getInstance() == null) LocalMemory.create(ReadyActivity.this);
                                LocalMemory.getInstance().sync().save("app.data.member.mb_id", "");
                                LocalMemory.getInstance().sync().save("app.data.member.mb_password", "");
                                LocalMemory.getInstance().sync().save("app.data.autologin", "N");
                                LocalMemory.getInstance().sync().save("app.data.token", "");
                                //HTML 쿠키 데이터도 정리해준다.
                                WebUtilsCookieSet.getInstance().clearCookieData();
                            }
                        }catch(Exception e){

                        }finally{
                            // closeApp runs here whether parsing succeeded, threw, or took either
                            // branch, so the result is always delivered after a response body
                            // arrives.
                            closeApp();
                        }
                    }
                })
                .request();
    }

}
