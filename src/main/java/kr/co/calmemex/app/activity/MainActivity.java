/*
 * Hosts the app's main web view and bridges it to native features. Web pages ask for login
 * storage, logout, in-app or external browsing, sharing, a GPS check, a route app or an intent:
 * link by navigating to custom-scheme URLs, which the two URL callbacks route by their query
 * parameters. onCreate runs in a fixed order: it starts the push-token fetch, starts a login
 * activity for a result, creates the cookie, local-storage, back-key and app-link helpers,
 * configures the web view and loads the start page. The login answer comes back through
 * onActivityResult, which loads the main page unless a push link already opened a subpage, then
 * sends the push token to the server. Member's static fields and the LocalMemory store are the
 * shared state: login writes credentials and the token to both, logout blanks them, and
 * onPause/onResume use a stored minute stamp to decide when to reload.
 */
package kr.co.calmemex.app.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.altavo.utils.Library.AppLinker;
import com.altavo.utils.Library.BackKeyManager;
import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.PublicUtils;
import com.altavo.utils.Library.WVM.WvMClient;
import com.altavo.utils.Library.WVM.WvMWebView;
import com.altavo.utils.Library.WebUtilsCookieSet;
import com.altavo.utils.Library.WebUtilsVer2;

import java.util.List;

import kr.co.calmemex.app.R;
import kr.co.calmemex.app.utils.Global;
import kr.co.calmemex.app.utils.GlobalMethod;
import kr.co.calmemex.app.utils.Member;

import org.json.JSONObject;

/**
 * Single screen that owns the web view; other code reaches it through the static getInstance
 * rather than holding a reference.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction; the popup-window handlers check it for null before loading into the main
     * view.
     */
    private static MainActivity instance;
    //getter
    public static MainActivity getInstance() {
        return instance;
    }
    /**
     * Set to true by openSubPageBrowser after it loads a push-link page. onActivityResult reads it
     * to skip loading the main page after login, then resets it to false.
     */
    private boolean isPushSubpageOpen  = false;
    /**
     * Screen width, height and inches, parsed from LocalMemory strings in initLocalMemory; each
     * stays 0 until then.
     */
    private float width                = 0f;
    private float height               = 0f;
    private float inches               = 0f;
    private GlobalMethod mGlobalMethod = new GlobalMethod();
    /**
     * Stays null until onCreate builds it. onBackPressed and closeApp check it, and call closeApp
     * directly when it is null.
     */
    private BackKeyManager mBackKeyManager = null;
    /**
     * Assigned on each startGps call.
     */
    private LocationManager locationManager;
    //일반 화면
    public WvMWebView          xmlWvMWebView        = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Published before any helper is started, so callbacks that run later can already reach
        // this activity through getInstance.
        instance = this;
        // The returned process or package name is not stored or used here.
        getTopAppName(this);

        // The token request completes asynchronously, and until it does Member.PUSH_TOKEN keeps
        // its previous value. The login handler later saves whatever value is there at that
        // moment.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure only a warning is logged and Member.PUSH_TOKEN is left
                        // unchanged.
                        if (!task.isSuccessful()) {
                            Log.w("calmemex", "getInstanceId failed", task.getException());
                            return;
                        }

                        Member.PUSH_TOKEN = task.getResult().getToken();
                    }
                });

        // Starts the login activity for a result. Its answer reaches onActivityResult under
        // Global.REQ_ACT_RESULT_LOGIN_CODE only after this method has finished building the
        // screen.
        autoLogin(false);
        // The cookie helper is created for the site's base URL. onResume, onPause, onPageFinished
        // and logout later reach it through its static getInstance.
        WebUtilsCookieSet.create(MainActivity.this, "https://app-site.example/");
        // Must run before onResume, which reads LocalMemory.getInstance() without creating it.
        initLocalMemory();

        //BackKeyManager
        mBackKeyManager = new BackKeyManager(MainActivity.this);
        // ended leads to closeApp, and ready only logs. Which back presses trigger each one is
        // decided inside BackKeyManager; onBackPressed only forwards clicks to it.
        mBackKeyManager.setOnCallBackReturnResult(new BackKeyManager.CallBackReturnResult() {
            @Override
            public void ended() {
                Log.d("MainActivity", "BackKeyManager _ ended");
                closeApp();
            }

            @Override
            public void ready() {
                Log.d("MainActivity", "BackKeyManager _ ready");
            }
        });



        // AppLinker is created here, before applink (which would otherwise create it) and before
        // showBrowser, which asks it for the start URL.
        AppLinker.create(MainActivity.this);
        applink();

        // makeUi must run before showBrowser, because showBrowser loads into the web view that
        // makeUi binds and configures.
        makeUi();

        showBrowser();
    }

    /**
     * On Lollipop and later, returns the process name of element 0 of the running app-process
     * list. On older versions, it returns the package of the top activity of the most recent task,
     * since getRunningTasks(1) asks for just one task. Both branches read element 0, so each
     * expects its list to be non-empty.
     */
    public static String getTopAppName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
            ActivityManager.RunningAppProcessInfo info = pids.get(0);
            return info.processName;
        } else {
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo ar = list.get(0);
            return ar.topActivity.getPackageName();
        }

    }

    //종료
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference lets getInstance callers see that the activity is gone.
        instance = null;
    }

    //start GPS
    public void startGps() {
        // Acts only when the GPS provider is off. It then shows a dialog that cannot be cancelled
        // by the back key or by tapping outside; its positive button opens the system location
        // settings and its negative button just closes it. When GPS is already on, nothing is
        // shown.
        locationManager = (LocationManager)this.getSystemService(LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            System.out.println(" ===== GPS ");
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getString(R.string.alertTitle))
                    .setMessage(getString(R.string.alertMessage))
                    .setCancelable(false)
                    .setPositiveButton("설정", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            gpsOptionsIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            startActivity(gpsOptionsIntent);
                        }
                    })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Creates the LocalMemory singleton if it is absent, then reads display.width, display.height
     * and display.inches as strings. Float.parseFloat turns "1080" into 1080.0f, but throws if a
     * stored value is null or not a number.
     */
    private void initLocalMemory() {
        if(LocalMemory.getInstance() == null) {
            LocalMemory.create(MainActivity.this);
        }

        width = Float.parseFloat(LocalMemory.getInstance().sync().call("display.width"));
        height = Float.parseFloat(LocalMemory.getInstance().sync().call("display.height"));
        inches = Float.parseFloat(LocalMemory.getInstance().sync().call("display.inches"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cookie helper is resumed only after Member.IS_READY_COMPLTED is set and only if the
        // helper still exists. onPause applies the same two checks before pausing it.
        if(Member.IS_READY_COMPLTED) {
            if (WebUtilsCookieSet.getInstance() != null) {
                WebUtilsCookieSet.getInstance().onResume();
            }
        }

        // Reads view.status; the returned value is not used.
        LocalMemory.getInstance().sync().call("view.status");

        // Counts minutes since the epoch, the same unit onPause saves under date1. For example,
        // pausing at minute 28000000 and resuming at 28000004 gives 4 > 3, so the page reloads; a
        // gap of exactly 3 minutes does not.
        int nowMinute   = (int) (System.currentTimeMillis() / 60000);
        int pauseMinute = LocalMemory.getInstance().sync().callForInt("date1");

        if( (nowMinute - pauseMinute) > 3 ) {
            // Relies on makeUi having bound the web view in onCreate.
            xmlWvMWebView.reload();
        }
    }

    @Override
    protected void onPause() {
        if (Member.IS_READY_COMPLTED) {
            if (WebUtilsCookieSet.getInstance() != null) {
                WebUtilsCookieSet.getInstance().onPause();
            }
        }

        // Written on every pause before super.onPause, so the next onResume always has a fresh
        // stamp to compare against.
        LocalMemory.getInstance().sync().save("date1", (int) (System.currentTimeMillis() / 60000));

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Within web history, back normally steps back one page. On a URL that
        // GlobalMethod.checkExitUrl accepts, it goes to exit handling instead; with no history, it
        // goes straight there. Exit handling forwards the press to BackKeyManager when one exists,
        // and otherwise closes the app.
        if( xmlWvMWebView.canGoBack() ) {
            String callurl = xmlWvMWebView.getUrl();
            if( mGlobalMethod.checkExitUrl(callurl) ) {
                if(mBackKeyManager == null ) {
                    //app종료
                    closeApp();
                } else {
                    mBackKeyManager.click();
                }
            } else {
                xmlWvMWebView.goBack();
            }
        } else {
            if (mBackKeyManager == null) {
                //app종료
                closeApp();
            } else {
                mBackKeyManager.click();
            }
        }
    }

    /**
     * Tears down the shared helpers before finishing. BackKeyManager, AppLinker and
     * WebUtilsCookieSet are removed through their static remove methods, and the web view is given
     * an empty URL to load.
     */
    private void closeApp() {
        if( mBackKeyManager != null ) {
            BackKeyManager.remove();
        }

        if( xmlWvMWebView != null ) {
            xmlWvMWebView.loadUrl("");
        }

        AppLinker.remove();
        WebUtilsCookieSet.remove();

        finish();
    }

    /**
     * Binds the layout's web view and wires its behaviour: the menu-bar colour for opened windows,
     * URL handlers for the main view and for opened windows, a download listener and a long-press
     * block.
     */
    private void makeUi() {
        //WebView 즉 WvM
        xmlWvMWebView = findViewById(R.id.main_xml_web_body);
        xmlWvMWebView
                .setWvMOpenWindowChangeMenuBarBackgroundColor(Color.parseColor("#799ECF"))
                .setWvMOpenWindowDisableMenuBarBackground()
                .setOnCallBackReturnWvM(new WvMWebView.CallBackReturnWvM() {
                    @Override
                    public void startLoading() {

                    }

                    @Override
                    public void stopLoading() {

                    }

                    @Override
                    public void pageErrorConnectFail() {

                    }

                    @Override
                    public void closeBrowser() {

                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url, Uri catchUrl) {
                        //tag : interface web link
                        if(catchUrl.getScheme().equals("calmemex") && catchUrl.getHost().equals("mobileapp")) {
                            String control  = catchUrl.getQueryParameter("control");
                            String action   = catchUrl.getQueryParameter("action");

                            System.out.println(" @@@@@11 " + catchUrl.buildUpon().clearQuery().build());
                            if( control.equals("member") ) {
                                if( action.equals("login") ) {
                                    // Credentials go into Member first, then into LocalMemory
                                    // along with autologin Y and the current Member.PUSH_TOKEN, so
                                    // later starts can find them in storage.
                                    String mb_id        = catchUrl.getQueryParameter("mb_id");
                                    Member.MBR_ID = mb_id;
                                    String mb_password  = catchUrl.getQueryParameter("mb_password");
                                    Member.MBR_PWD = mb_password;
                                    String return_url   = catchUrl.getQueryParameter("return_url");
                                    //일단 위 데이터를 local memory에 저장
                                    Member.IS_AUTOLOGIN = true;

                                    if(LocalMemory.getInstance() == null) {
                                        LocalMemory.create(MainActivity.this);
                                    }
                                    LocalMemory.getInstance().sync().save("app.data.member.mb_id",          mb_id);
                                    LocalMemory.getInstance().sync().save("app.data.member.mb_password",    mb_password);
                                    LocalMemory.getInstance().sync().save("app.data.autologin",             "Y");
                                    LocalMemory.getInstance().sync().save("app.data.token",             Member.PUSH_TOKEN);


                                    System.out.println(" @@@@@a " + mb_id);

                                    // return_url is a path appended to the site's base, so /mypage
                                    // loads the base followed by /mypage.
                                    xmlWvMWebView.loadUrlWvM("https://app-site.example" + return_url);

                                    // Reads back the token just saved. If it is empty,
                                    // getInstanceId is asked again, and its token is used only if
                                    // the returned Task has already succeeded; otherwise the empty
                                    // value is kept and sent.
                                    String pushTokenLocal = LocalMemory.getInstance().sync().call("app.data.token");
                                    if(pushTokenLocal.length() == 0) {
                                        Task<InstanceIdResult> pushTaskToken = FirebaseInstanceId.getInstance().getInstanceId();
                                        pushTokenLocal = pushTaskToken.isSuccessful() ? pushTaskToken.getResult().getToken() : pushTokenLocal;
                                    }
                                    // The server update starts after the new page load has begun;
                                    // see setPushTokenUpdateServer for the parameters sent.
                                    setPushTokenUpdateServer(pushTokenLocal);
                                } else if( action.equals("logout") ) {
                                    // Mirror of login: the Member fields and every stored login
                                    // key are blanked, autologin becomes N, cookies are cleared
                                    // through the cookie helper, and the base URL is loaded.
                                    Member.MBR_ID = "";
                                    Member.MBR_PWD = "";
                                    Member.IS_AUTOLOGIN = false;
                                    if(LocalMemory.getInstance() == null) {
                                        LocalMemory.create(MainActivity.this);
                                    }
                                    LocalMemory.getInstance().sync().save("app.data.member.mb_id",          "");
                                    LocalMemory.getInstance().sync().save("app.data.member.mb_password",    "");
                                    LocalMemory.getInstance().sync().save("app.data.autologin",             "N");
                                    LocalMemory.getInstance().sync().save("app.data.token",             "");
                                    WebUtilsCookieSet.getInstance().clearCookieData();
                                    xmlWvMWebView.loadUrlWvM("https://app-site.example/");
                                }
                            } else if( control.equals("browser") ) {
                                if( action.equals("open") ) {
                                    String target = catchUrl.getQueryParameter("target");
                                    String linkurl = catchUrl.getQueryParameter("linkurl");
                                    String params = catchUrl.getQueryParameter("params");

                                    // _blank opens the system browser. It uses linkurl as given,
                                    // passed through checkUrlQuestionMark and followed by the
                                    // string parseParameter builds from params. Any other target
                                    // opens BlankWebBrowserActivity with linkurl treated as a path
                                    // on the site's base and params passed unchanged.
                                    if( target.equals("_blank") ) {
                                        //외부 브라우저 열기
                                        String mainUrl = linkurl;
                                        String getParams = mGlobalMethod.parseParameter(params);
                                        //방어 URL생성
                                        mainUrl = mGlobalMethod.checkUrlQuestionMark(mainUrl);
                                        mainUrl += getParams;
                                        System.out.println(" @@@@@22 " + mainUrl);
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainUrl));
                                        startActivity(browserIntent);
                                    } else {
                                        //앱내부 열기
                                        //Intent 실행
                                        Intent intent = new Intent(MainActivity.this, BlankWebBrowserActivity.class);
                                        intent.putExtra("linkurl", "https://app-site.example" + linkurl);
                                        intent.putExtra("params", params);
                                        startActivity(intent);
                                    }
                                }
                            } else if( control.equals("utils") ) {
                                if( action.equals("share") ) {
                                    String target = catchUrl.getQueryParameter("target");
                                    if ( target.equals("send") ) {
                                        String label = catchUrl.getQueryParameter("label");
                                        String title = catchUrl.getQueryParameter("title");
                                        String linkurl = catchUrl.getQueryParameter("linkurl");
                                        String params = catchUrl.getQueryParameter("params");

                                        // The shared text is the base, linkurl, a slash and
                                        // params. For example, linkurl /board/view and params 12
                                        // give base/board/view/12. The chooser is titled with
                                        // label.
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                                        shareIntent.putExtra(
                                                Intent.EXTRA_TEXT, "https://app-site.example" + linkurl + "/" + params);
                                        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                                        shareIntent.setType("text/plain");
                                        startActivity(Intent.createChooser(shareIntent, label));
                                    } else if( target.equals("appshare") ) {
                                        String label = catchUrl.getQueryParameter("label");
                                        String title = catchUrl.getQueryParameter("title");
                                        String linkurl = catchUrl.getQueryParameter("linkurl");
                                        String params = catchUrl.getQueryParameter("params");

                                        // Unlike send, appshare shares linkurl exactly as
                                        // received, with no base prefix and no params.
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                                        shareIntent.putExtra(
                                                Intent.EXTRA_TEXT, linkurl);
                                        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                                        shareIntent.setType("text/plain");
                                        startActivity(Intent.createChooser(shareIntent, label));
                                    } else if( target.equals("") ) {
                                    }
                                } else if( action.equals("gps") ) {
                                    // gps with target reload runs startGps, which prompts only
                                    // when GPS is off.
                                    String target = catchUrl.getQueryParameter("target");
                                    if( target.equals("reload") ) {
                                        startGps();
                                    }
                                }
                            }
                            return true;
                        } else if(catchUrl.getScheme().equals("tmap") && catchUrl.getHost().equals("route")) {
                            // Route URLs are handed unchanged to one fixed app package. If no
                            // activity accepts the intent, that package's store page is opened in
                            // the Play Store app instead.
                            Log.d("calmemex", "call tmap");
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(catchUrl);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setPackage("com.skt.tmap.ku");
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // T map이 없으면 플레이 스토어의 설치 페이지로 이동
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.skt.tmap.ku"));
                                intent.setPackage("com.android.vending");
                                startActivity(intent);
                            }
                            return true;
                        }

                        // Only the two schemes above return true.
                        return false;
                    }

                    @Override
                    public void onPageFinished() {
                        // Compares the live cookie string with the locally stored copy. When they
                        // differ while auto-login is on and setup is complete, it only logs that
                        // auto-login would run.
                        if (WebUtilsCookieSet.getInstance() != null) {
                            String cookieLocal = WebUtilsCookieSet.getInstance().getCookieStringLocalData();
                            if (!WebUtilsCookieSet.getInstance().getCookieStringLiveData().equals(cookieLocal)
                                    && Member.IS_AUTOLOGIN && Member.IS_READY_COMPLTED) {
                                Log.d("calmemex", "로그인이 해제되어 자동로그인 진행..");
                            }
                        }
                    }


                    @Override
                    public boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url, Uri catchUrl) {
                        Log.d("calmemex", "shouldOverrideUrlLoading | " + url);
                        System.out.println(" @@@@@ catchUrl " + catchUrl);
                        System.out.println(" @@@@@ URL1 " + url);

                        //tag : interface web link
                        if(catchUrl.getScheme().equals("calmemex") && catchUrl.getHost().equals("mobileapp")) {
                            String control  = catchUrl.getQueryParameter("control");
                            String action   = catchUrl.getQueryParameter("action");
                            String target   = catchUrl.getQueryParameter("target");
                            String cp_id    = catchUrl.getQueryParameter("cp_id");
                            String linkurl  = catchUrl.getQueryParameter("linkurl");

                            if( control.equals("browser") ) {
                                if( action.equals("close") ) {
                                    // close only shuts the opened window; the main page is left as
                                    // it is.
                                    xmlWvMWebView.closeExcuteOpenWindow();
                                } else if( action.equals("redirect") ) {
                                    // redirect first loads the path into the main view through the
                                    // static instance, checked for null, then closes the opened
                                    // window.
                                    if (MainActivity.getInstance() != null) {
                                        MainActivity.getInstance().xmlWvMWebView.loadUrlWvM("https://app-site.example" + linkurl);
                                    }
                                    xmlWvMWebView.closeExcuteOpenWindow();
                                } else if( action.equals("open") ) {
                                    String params = catchUrl.getQueryParameter("params");

                                    // Same split as the main handler: _blank builds an external
                                    // browser URL from linkurl and params, and anything else opens
                                    // BlankWebBrowserActivity on a site path.
                                    if( target.equals("_blank") ) {
                                        //외부 브라우저 열기
                                        String mainUrl = linkurl;
                                        String getParams = mGlobalMethod.parseParameter(params);
                                        //방어 URL생성
                                        mainUrl = mGlobalMethod.checkUrlQuestionMark(mainUrl);
                                        mainUrl += getParams;
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainUrl));
                                        startActivity(browserIntent);
                                    } else {
                                        //앱내부 열기
                                        //Intent 실행
                                        Intent intent = new Intent(MainActivity.this, BlankWebBrowserActivity.class);
                                        intent.putExtra("linkurl", "https://app-site.example" + linkurl);
                                        intent.putExtra("params", params);
                                        startActivity(intent);
                                    }
                                }
                            } else if( control.equals("utils") ) {
                                if( action.equals("share") ) {
                                    // Same text rules as the main handler, but linkurl comes from
                                    // the value read at the top of this branch.
                                    if ( target.equals("send") ) {
                                        String label = catchUrl.getQueryParameter("label");
                                        String title = catchUrl.getQueryParameter("title");
                                        String params = catchUrl.getQueryParameter("params");

                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                                        shareIntent.putExtra(
                                                Intent.EXTRA_TEXT, "https://app-site.example" + linkurl + "/" + params);
                                        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                                        shareIntent.setType("text/plain");
                                        startActivity(Intent.createChooser(shareIntent, label));
                                    } else if( target.equals("appshare") ) {
                                        String label = catchUrl.getQueryParameter("label");
                                        String title = catchUrl.getQueryParameter("title");
                                        String params = catchUrl.getQueryParameter("params");

                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                                        shareIntent.putExtra(
                                                Intent.EXTRA_TEXT, linkurl);
                                        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                                        shareIntent.setType("text/plain");
                                        startActivity(Intent.createChooser(shareIntent, label));
                                    }
                                } else if( action.equals("gps") ) {
                                    if( target.equals("reload") ) {
                                        // Goes through the static instance to reach startGps
                                        // instead of calling it on this activity directly.
                                        MainActivity.getInstance().startGps();
                                    }
                                }
                            } else if( control.equals("inner") ) {
                                // inner with empty action and target only logs.
                                if( action.equals("") ) {
                                    if( target.equals("") ) {
                                        Log.d("calmemex", "연락처 리스트 요청");
                                    }
                                }
                            } else if( control.equals("member") ) {
                                if( action.equals("login") ) {
                                    if (MainActivity.getInstance() != null) {
                                        // Loads the login page into the main view, then closes the
                                        // opened window.
                                        MainActivity.getInstance().xmlWvMWebView.loadUrlWvM("https://app-site.example/member/memberLogin");
                                    }
                                    xmlWvMWebView.closeExcuteOpenWindow();
                                }
                            }
                            return true;
                        }

                        // Same route handling as the main view: a fixed app package first, then
                        // its store page if no activity accepts the intent.
                        if( catchUrl.getScheme().equals("tmap") && catchUrl.getHost().equals("route")) {

                            Log.d("calmemex", "call tmap");
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(catchUrl);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setPackage("com.skt.tmap.ku");
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // T map이 없으면 플레이 스토어의 설치 페이지로 이동
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.skt.tmap.ku"));
                                intent.setPackage("com.android.vending");
                                startActivity(intent);
                            }

                            return true;
                        }
                        else if( catchUrl.getScheme().equals("weblink") ) {
                            // Reads action, target, mode and linkurl, but no branch here returns.
                            // A weblink URL therefore continues to the intent: check and returns
                            // false unless it starts with intent:.
                            String action   = catchUrl.getQueryParameter("action");
                            String target   = catchUrl.getQueryParameter("target");
                            String mode     = catchUrl.getQueryParameter("mode");
                            String linkurl  = catchUrl.getQueryParameter("linkurl");

                            if( action.equals("subpage") ) {
                                if( target.equals("_self") ) {
                                    if( mode.equals("browser") ) {
                                    }
                                }
                            }
                        }

                        // intent: 스킴은 #Intent; 앞부분의 URI로 실행하고, 실패하면 카카오톡 설치 페이지로 이동
                        if (url.startsWith("intent:")) {
                            int startIndex = url.indexOf(INTENT_PROTOCOL_INTENT); //"#Intent;";
                            if (startIndex < 0) {
                                return false;
                            }

                            String intent_uri = url.substring(INTENT_PROTOCOL_START.length(), startIndex);

                            try {
                                Intent intentW = new Intent(Intent.ACTION_VIEW, Uri.parse(intent_uri));

                                getBaseContext().startActivity(intentW.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (ActivityNotFoundException e) {
                                url.indexOf(INTENT_PROTOCOL_END);
                                Intent intentI = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.kakao.talk"));
                                getBaseContext().startActivity(intentI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void openFileUpload(WvMClient.UploadType uploadtype, String imagetype, String capturetype) {



                    }

                    @Override
                    public boolean onReceivedSslError() {
                        return false;
                    }

                    @Override
                    public boolean onCreateWindowOverride(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        return false;
                    }

                    @Override
                    public void onCloseWindow() {

                    }
                });



        // Every download the page starts goes to requestServerFileDownload with only its URL. The
        // user agent, disposition, MIME type and length are just logged.
        xmlWvMWebView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Log.d("calmemex", "setDownloadListener ["+mimetype+"]["+contentDisposition+"]["+contentLength+"] : "+url);

                requestServerFileDownload(url);
            }
        });

        // Returning true consumes every long press, so the web view's default long-press handling
        // never runs.
        xmlWvMWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d("calmemex", "disabled onLongClick");
                return true;
            }
        });

    }

    /**
     * Adds the app's user-agent marker, then loads whatever URL AppLinker.chkWebMainUrl returns
     * for the site's base. This needs AppLinker to have been created earlier in onCreate.
     */
    private void showBrowser() {
        xmlWvMWebView
                .setWvMAddUserAgent("calmemex_android_app")
                .loadUrlWvM(AppLinker.getInstance().chkWebMainUrl("https://app-site.example/"));
    }

    /**
     * Markers for intent: URLs. The length of INTENT_PROTOCOL_START sets where the target URI
     * begins, and INTENT_PROTOCOL_INTENT marks where it ends.
     */
    public static final String INTENT_PROTOCOL_INTENT    = "#Intent;";
    public static final String GOOGLE_PLAY_STORE_PREFIX    = "market://details?id=";

    public static final String INTENT_PROTOCOL_START        = "intent:";
    public static final String INTENT_PROTOCOL_END        = ";end;";


    /**
     * Every result goes to the web view first, then login results are handled. App-link handling
     * and bringing the app to the front run for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (xmlWvMWebView != null) {
            xmlWvMWebView.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == Global.REQ_ACT_RESULT_LOGIN_CODE) {
            // Success needs RESULT_OK, non-null data and a status extra equal to ok; any other
            // result only logs.
            if (resultCode == RESULT_OK && data != null && data.getStringExtra("status").equals("ok") ) {

                Log.d("calmemex", "MainActivity onActivityResult auto login");
                // 자동 로그인 되었으니 메인페이지 기본페이지로 이동
                if(!isPushSubpageOpen) {
                    xmlWvMWebView.loadUrlWvM("https://app-site.example/");
                }
                isPushSubpageOpen   = false;

                //자동로그인 후에 Push Token UPDATE를 진행함
                String pushTokenLocal = LocalMemory.getInstance().sync().call("app.data.token");
                if(pushTokenLocal.length() == 0) {
                    Task<InstanceIdResult> pushTaskToken = FirebaseInstanceId.getInstance().getInstanceId();
                    pushTokenLocal = pushTaskToken.isSuccessful() ? pushTaskToken.getResult().getToken() : pushTokenLocal;
                }
                setPushTokenUpdateServer(pushTokenLocal);
            } else {
                Log.d("calmemex", "MainActivity onActivityResult not login");
            }
        }

        // Runs after every result, so the callbacks are registered again on the AppLinker instance
        // and excute runs once more.
        applink();


        // chk is read before the app is moved to the front, and is only printed.
        boolean chk = PublicUtils.isRunAppTopFront(MainActivity.this);
        PublicUtils.moveAppTopFront(MainActivity.this);
        System.out.println(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ chk " + chk);

    }


    /**
     * Makes sure AppLinker exists, sets a subpage delay of 1200 in AppLinker's own units,
     * registers callbacks, then calls excute. Only openSubPageBrowser and openMainPageBrowser
     * change the page; the other callbacks log or do nothing.
     */
    private void applink() {
        if(AppLinker.getInstance() == null) {
            AppLinker.create(MainActivity.this);
        }
        AppLinker.getInstance()
                .setChangeSubPageDelayTime(1200)
                .setOnCallBackReturnResult(new AppLinker.CallBackReturnResult() {
                    @Override
                    public void error(String errMsg) {
                        Log.d("calmemex", "AppLinker error : " + errMsg);
                    }

                    @Override
                    public void clearNotification(String notify_id) {
                        Log.d("calmemex", "clearNotification~! notify_id : " + notify_id);
                    }

                    @Override
                    public void updateBadgeCount(int badge_count) {

                    }

                    @Override
                    public void openSubPageViewer(AppLinker.SUBPAGE_TYPE _subpageType, String url) {
                        Log.d("calmemex", "openSubPageView ~! " + _subpageType.name() + " , " + url);
                    }

                    @Override
                    public void openSubPageBrowser(AppLinker.SUBPAGE_TYPE _subpageType, String url) {
                        Log.d("calmemex", "openSubPageBrowser ~! " + _subpageType.name() + " , " + url);

                        System.out.println(" @@@@@ URL2 " +url);
                        String url2 = url.replace("http://", "https://");
                        System.out.println(" @@@@@ URL3 " +url2);
                        if(url2.contains("http://")) {
                            System.out.println(" @@@@@ URL21 " +url2);
                            url2 = url2.replace("http://", "https://");
                            System.out.println(" @@@@@ URL31 " +url2);
                        } else {
                            System.out.println(" @@@@@ URL22 " +url2);
                            url2 = url2.replace("https://app-site.example/direct", "https://www.app-site.example/open");
                            System.out.println(" @@@@@ URL32 " +url2);
                        }
                        xmlWvMWebView.loadUrlWvM(url2);
                        // Set after loading, so that onActivityResult does not replace this page
                        // with the main page.
                        isPushSubpageOpen   = true;
                    }

                    @Override
                    public void openMainPageViewer(String mainUrl) {
                        Log.d("calmemex", "openMainPageView ~! " + mainUrl);
                    }

                    @Override
                    public void openMainPageBrowser(String mainUrl) {
                        Log.d("calmemex", "openMainPageBrowser ~! " + mainUrl);
                        // Loads the main URL AppLinker passes, unchanged.
                        xmlWvMWebView.loadUrlWvM(mainUrl);
                    }
                })
                .excute();
    }


    /**
     * Starts ReadyActivity for a result, passing isSplash as the isSplashHide extra; onCreate
     * passes false.
     */
    private void autoLogin(boolean isSplash) {
        Intent intent = new Intent(MainActivity.this, ReadyActivity.class);
        intent.putExtra("isSplashHide", isSplash);
        startActivityForResult(intent, Global.REQ_ACT_RESULT_LOGIN_CODE);
    }


    //Push 토큰 업데이트 request
    public void setPushTokenUpdateServer(String pushToken) {
        // keys and vals are parallel arrays paired by index: mb_id from Member.MBR_ID, the given
        // token, and the fixed OS name android. An added key needs its value at the same position.
        String[] keys = {"mb_id",       "mb_app_token",           "mb_app_os"};
        String[] vals = {Member.MBR_ID,    pushToken,    "android"};

        // Sent as a POST to the token update endpoint with the library's cookie option on. The
        // callbacks below only log the result or the error code and message.
        new WebUtilsVer2(MainActivity.this)
                .enableNewInstanceConnector()
                .setReqeustCommentStr("푸시토큰 업데이트")
                .enableProtocalPOST()
                .enablePrintLogDetail()
                .enableProtocalCookie()

                .setReqeustUrlStr("https://app-site.example/member/app_update_token")
                .addParameters(keys, vals)

                .setOnCallBackReturnResult(new WebUtilsVer2.CallBackReturnResult() {
                    @Override
                    public void init(String[] param) {

                    }

                    @Override
                    public WebUtilsVer2.ExchangeParameter ready(String[] receiver_param, WebUtilsVer2.ExchangeParameter sender_param) {
                        return null;
                    }

                    @Override
                    public boolean readyComplete() {
                        return true;
                    }

                    @Override
                    public void isRunning() {
                        Log.d("calmemex", "isRunning");
                    }

                    @Override
                    public void complete(String[] param, String resultStr) {
                        Log.d("calmemex", "resultStr : " + resultStr);
                        return;
                    }

                    @Override
                    public void error(int errorCode, String msgStr) {
                        Log.d("calmemex", "error code : " + errorCode + " , msg : " + msgStr);
                    }

                    @Override
                    public ProgressDialog catchLoadingAlertCustomOption(ProgressDialog progressDialog) {
                        //진행바 꾸미기
                        return null; //꾸미지 않는다.
                    }
                }).request();
    }

    //파일 다운로드
    private void requestServerFileDownload(String url) {
        // Downloads url into Global.LOCAL_ROOT with a loading dialog, the cookie option and the
        // app's user agent, then reports the outcome by toast.
        new WebUtilsVer2(MainActivity.this)
                .enableNewInstanceConnector().enableFileDownloadLocalStorageDir().enableLoadingAlert()
                .enablePrintLog().enableProtocalCookie()
                .addFileDownLoadParameter("", Global.LOCAL_ROOT)
                .addUserAgent("calmemex_android_app")
                .setLoadingAlertComment("다운로드 중...")
                .setReqeustCommentStr("파일다운로드")
                .setReqeustUrlStr(url)
                .setOnCallBackReturnResult(new WebUtilsVer2.CallBackReturnResult() {
                    @Override
                    public void init(String[] param) {

                    }

                    @Override
                    public WebUtilsVer2.ExchangeParameter ready(String[] receiver_param, WebUtilsVer2.ExchangeParameter sender_param) {
                        return null;
                    }

                    @Override
                    public boolean readyComplete() {
                        return true;
                    }

                    @Override
                    public void isRunning() {

                    }

                    @Override
                    public void complete(String[] param, String resultStr) {
                        // The response is read as JSON with a boolean error field: true shows the
                        // failure toast and false shows the success toast. A non-JSON body or a
                        // missing field is caught and only printed, with no toast.
                        try {
                            JSONObject jobjRoot = new JSONObject(resultStr);
                            if( jobjRoot.getBoolean("error") ) {
                                Toast.makeText(MainActivity.this, "다운로드가 실패 하였습니다.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(MainActivity.this, "다운로드가 완료 되었습니다.", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void error(int errorCode, String msgStr) {
                        // Library-reported errors are only logged with their code, and no toast is
                        // shown.
                        Log.d("calmemex", "[" + errorCode + "] " + msgStr);
                    }

                    @Override
                    public ProgressDialog catchLoadingAlertCustomOption(ProgressDialog progressDialog) {
                        //진행바 꾸미기
                        return null; //꾸미지 않는다.
                    }
                }).request();
    }
}
