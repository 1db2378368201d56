/*
 * Robolectric tests for MainActivity's main web screen: the first page load and ReadyActivity
 * hand-off, back-press handling, reloading on resume after a long pause, incoming custom-scheme
 * links, and the page-loading dialog. Each test builds MainActivity through the base class. Link
 * tests pass in the launch intent and advance the clock with idle to observe delayed loads.
 * Results from ReadyActivity are replayed with receiveResult against the intent MainActivity
 * started.
 */
package kr.co.calmemex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import com.altavo.utils.Library.WVM.ProgressBarDialog;
import com.altavo.utils.Library.WVM.WvMWebView;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.calmemex.app.activity.MainActivity;
import kr.co.calmemex.app.activity.ReadyActivity;
import kr.co.calmemex.app.utils.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 작업 4 메인 웹 화면, 12 뒤로가기와 종료, 13 멈춤/다시 시작, 14 앱으로 들어오는 링크, 16 페이지 로딩
 */
public class MainScreenTest extends AppTestBase {

    /**
     * Builds the incoming VIEW link for the app scheme. control=default is always included, and
     * the caller appends the action and its fields.
     */
    private static Intent applink(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("calmemex://mobileapp?control=default&" + query));
    }

    @Test
    public void mainScreenLoadsSiteStartsReadyAndSendsPushTokenAfterOk() throws Exception {
        MainActivity main = main(null);
        WvMWebView web = main.xmlWvMWebView;
        // The start page is loaded with a trailing "?", and the user agent gains the app's suffix.
        assertEquals("https://app-site.example/?", url(web));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" calmemex_android_app"));
        // On launch MainActivity starts ReadyActivity for a result, under the literal request code
        // asserted below.
        ShadowActivity.IntentForResult ready = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ReadyActivity.class.getName(), ready.intent.getComponent().getClassName());
        assertEquals(32342, ready.requestCode);

        // A member id and a stored token are set, and the page is moved away first, so the reload
        // of the start page after an "ok" result is visible.
        Member.MBR_ID = "user01";
        memory().save("app.data.token", "tok-main");
        web.loadUrl("https://app-site.example/other");
        // An "ok" status reloads the start page and sends the stored token to the server for that
        // member.
        shadowOf(main).receiveResult(ready.intent, Activity.RESULT_OK, new Intent().putExtra("status", "ok"));
        assertEquals("https://app-site.example/?", url(web));
        waitFor(() -> "tok-main".equals(serverToken("user01")));

        // 저장된 토큰이 없으면 푸시 토큰 서비스가 준 토큰을 보낸다.
        memory().save("app.data.token", "");
        // The same result is replayed, now with an empty stored token, to check the fallback
        // token.
        shadowOf(main).receiveResult(ready.intent, Activity.RESULT_OK, new Intent().putExtra("status", "ok"));
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(serverToken("user01")));
    }

    @Test
    public void backGoesBackThenWarnsAndClosesOnSecondPressInTime() {
        MainActivity main = main(null);
        // While the web view has history, back navigates the page and does not start the exit
        // sequence.
        shadowOf(main.xmlWvMWebView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(main.xmlWvMWebView).getGoBackInvocations());

        shadowOf(main.xmlWvMWebView).setCanGoBack(false);
        main.onBackPressed();
        // With no history, the first press only shows the exit warning toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("종료"));
        // 2500 ms later the press counts as a new first press, so nothing closes. A further press
        // 1000 ms after that falls inside the window and finishes. The window therefore lies
        // between those two gaps and restarts on each press.
        idle(2500);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        idle(1000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void resumeReloadsOnlyWhenPausedMoreThanThreeMinutes() {
        // The controller is built by hand so the test can drive pause and resume. intro(true) runs
        // before setup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        intro(true);
        MainActivity main = controller.setup().get();
        int reloads = shadowOf(main.xmlWvMWebView).getReloadInvocations();
        controller.pause();
        // Pausing stores the current time in whole minutes (millis / 60000) under date1, and an
        // immediate resume must not reload.
        int minute = (int) (System.currentTimeMillis() / 60000);
        assertEquals(minute, memory().callForInt("date1"));
        controller.resume();
        assertEquals(reloads, shadowOf(main.xmlWvMWebView).getReloadInvocations());

        controller.pause();
        // Storing minute - 4 makes the pause look 4 minutes old. That is over the three-minute
        // limit, so resume reloads exactly once.
        memory().save("date1", minute - 4);
        controller.resume();
        assertEquals(reloads + 1, shadowOf(main.xmlWvMWebView).getReloadInvocations());
    }

    @Test
    public void linkOpensSubPageAfterTheDelayOnlyOnce() {
        MainActivity main = main(applink("action=subpage&target=_self&mode=browser&linkurl=https://app-site.example/event/1&notify_id=7"));
        // The sub-page link is delayed. At 1000 ms the start page is still shown, and by 1300 ms
        // the link page has loaded with "?" appended.
        idle(1000);
        assertEquals("https://app-site.example/?", url(main.xmlWvMWebView));
        idle(300);
        assertEquals("https://app-site.example/event/1?", url(main.xmlWvMWebView));

        // ReadyActivity 에서 돌아와 다시 excute 해도 링크는 한 번만 온다.
        ShadowActivity.IntentForResult ready = shadowOf(main).getNextStartedActivityForResult();
        main.xmlWvMWebView.loadUrl("https://app-site.example/moved");
        shadowOf(main).receiveResult(ready.intent, Activity.RESULT_OK, new Intent().putExtra("status", "-1"));
        idle(3000);
        assertEquals("https://app-site.example/moved", url(main.xmlWvMWebView));

        // http 링크는 https 로 연다 (/direct 는 /open 페이지로).
        main = main(applink("action=subpage&target=_self&mode=browser&linkurl=http://app-site.example/direct/3"));
        idle(1300);
        assertEquals("https://www.app-site.example/open/3?", url(main.xmlWvMWebView));
    }

    @Test
    public void mainLinkGivesTheMainPageAndViewerModeLoadsNothing() {
        MainActivity main = main(applink("action=main&mode=browser&linkurl=https://app-site.example/main2"));
        // action=main loads the link as the main page at once, with no delay.
        assertEquals("https://app-site.example/main2?", url(main.xmlWvMWebView));

        // mode=viewer with target _blank leaves the main view on the start page even after 2 s.
        main = main(applink("action=subpage&target=_blank&mode=viewer&linkurl=https://app-site.example/event/2"));
        idle(2000);
        assertEquals("https://app-site.example/?", url(main.xmlWvMWebView));
    }

    @Test
    public void loadingDialogShowsWhileThePageLoads() {
        MainActivity main = main(null);
        WebChromeClient chrome = shadowOf(main.xmlWvMWebView).getWebChromeClient();
        // Progress below 100 shows a ProgressBarDialog, and progress 100 dismisses that same
        // dialog.
        chrome.onProgressChanged(main.xmlWvMWebView, 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressBarDialog && dialog.isShowing());
        chrome.onProgressChanged(main.xmlWvMWebView, 100);
        assertFalse(dialog.isShowing());
    }
}
