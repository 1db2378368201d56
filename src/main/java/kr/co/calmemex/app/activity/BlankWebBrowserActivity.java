/*
 * Shows linkurl plus params from the starting intent in a WvMWebView and handles links that use
 * the app's own scheme and host. Such links are always consumed: control=browser with action=close
 * finishes, action=redirect loads the site base address plus the link's linkurl in MainActivity's
 * web view if that activity exists and then finishes, and control=member with action=login does
 * the same with the login page. Any other URL is left to the web view. Back navigates the web
 * view's history before closing.
 */
package kr.co.calmemex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import com.altavo.utils.Library.WVM.WvMClient;
import com.altavo.utils.Library.WVM.WvMWebView;

import kr.co.calmemex.app.R;
import kr.co.calmemex.app.utils.Global;
import kr.co.calmemex.app.utils.GlobalMethod;

/**
 * 앱 내부 브라우저: MainActivity 가 넘긴 linkurl 과 params 를 웹뷰로 보여준다.
 */
public class BlankWebBrowserActivity extends Activity {

    private GlobalMethod mGlobalMethod = new GlobalMethod();
    public WvMWebView xmlWvMWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank_web_browser);

        // Extras set by the starting screen; the URL is built from checkUrlQuestionMark(linkurl)
        // followed by parseParameter(params).
        String linkurl = getIntent().getStringExtra("linkurl");
        String params = getIntent().getStringExtra("params");

        xmlWvMWebView = findViewById(R.id.blank_xml_web_body);
        xmlWvMWebView
                .setWvMAddUserAgent(Global.USER_AGENT_KEY)
                .setOnCallBackReturnWvM(new WvMWebView.CallBackReturnWvM() {
                    @Override
                    public void startLoading() {

                    }

                    @Override
                    public void stopLoading() {

                    }

                    @Override
                    public void onPageFinished() {

                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url, Uri catchUrl) {
                        //tag : interface web link
                        if(Global.APP_SCHEME.equals(catchUrl.getScheme()) && Global.APP_SCHEME_HOST.equals(catchUrl.getHost())) {
                            String control  = catchUrl.getQueryParameter("control");
                            String action   = catchUrl.getQueryParameter("action");
                            // This linkurl is the link's own query parameter and hides the one
                            // read from the intent.
                            String linkurl  = catchUrl.getQueryParameter("linkurl");

                            if( "browser".equals(control) ) {
                                if( "close".equals(action) ) {
                                    finish();
                                } else if( "redirect".equals(action) ) {
                                    // MainActivity may not exist, in which case nothing is loaded
                                    // but this screen still closes.
                                    if (MainActivity.getInstance() != null) {
                                        MainActivity.getInstance().xmlWvMWebView.loadUrlWvM("https://app-site.example" + linkurl);
                                    }
                                    finish();
                                }
                            } else if( "member".equals(control) && "login".equals(action) ) {
                                if (MainActivity.getInstance() != null) {
                                    MainActivity.getInstance().xmlWvMWebView.loadUrlWvM("https://app-site.example/member/memberLogin");
                                }
                                finish();
                            }
                            // Returning true for every app-scheme link keeps the web view from
                            // trying to load it, even when control and action match no case.
                            return true;
                        }
                        // False lets the web view load ordinary URLs itself.
                        return false;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url, Uri catchUrl) {
                        return false;
                    }

                    @Override
                    public boolean onCreateWindowOverride(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        return false;
                    }

                    @Override
                    public void onCloseWindow() {

                    }

                    @Override
                    public void closeBrowser() {
                        finish();
                    }

                    @Override
                    public void openFileUpload(WvMClient.UploadType uploadtype, String imagetype, String capturetype) {

                    }

                    @Override
                    public boolean onReceivedSslError() {
                        return false;
                    }

                    @Override
                    public void pageErrorConnectFail() {

                    }
                });

        // Loading starts only after the callback is set, so the first page already goes through
        // shouldOverrideUrlLoading.
        xmlWvMWebView.loadUrlWvM(mGlobalMethod.checkUrlQuestionMark(linkurl) + mGlobalMethod.parseParameter(params));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web view's history and closes the screen only when there is none
        // left.
        if( xmlWvMWebView.canGoBack() ) {
            xmlWvMWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the web view receives results of screens it started.
        xmlWvMWebView.onActivityResult(requestCode, resultCode, data);
    }
}
