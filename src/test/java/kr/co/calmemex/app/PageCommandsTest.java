package kr.co.calmemex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.altavo.utils.Library.WVM.WvMOpenWindow;
import com.altavo.utils.Library.WVM.WvMWebView;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import kr.co.calmemex.app.activity.BlankWebBrowserActivity;
import kr.co.calmemex.app.activity.MainActivity;
import kr.co.calmemex.app.utils.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 작업 6~8 페이지 명령(member, browser, utils), 9 다른 스킴, 10 팝업 창
 */
public class PageCommandsTest extends AppTestBase {

    /**
     * Prefix shared by every page command link. The test appends control, action and that
     * command's fields.
     */
    private static final String APP = "calmemex://mobileapp?";

    /**
     * URL-encodes the JSON list of {"k","v"} pairs that the browser commands take as params.
     */
    private static String params(String json) throws Exception {
        return URLEncoder.encode(json, "UTF-8");
    }

    @Test
    public void memberLoginStoresItAndSendsTokenAndLogoutClearsIt() throws Exception {
        MainActivity main = main(null);
        WvMWebView web = main.xmlWvMWebView;
        // Login stores the id, autologin "Y" and this push token, loads return_url on the site
        // host with "?" appended, and sends the token to the server.
        Member.PUSH_TOKEN = "tok-login";
        assertTrue(link(web, APP + "control=member&action=login&mb_id=user02&mb_password=pass02&return_url=/mypage"));
        assertEquals("user02", memory().call("app.data.member.mb_id"));
        assertEquals("Y", memory().call("app.data.autologin"));
        assertEquals("tok-login", memory().call("app.data.token"));
        assertEquals("https://app-site.example/mypage?", url(web));
        waitFor(() -> "tok-login".equals(serverToken("user02")));

        // A session cookie is set first, so logout's clearing of cookies can be seen as a null
        // cookie afterwards.
        CookieManager.getInstance().setCookie("https://app-site.example/", "SHOPSESSID=1");
        assertTrue(link(web, APP + "control=member&action=logout"));
        assertEquals("", memory().call("app.data.member.mb_id"));
        assertEquals("N", memory().call("app.data.autologin"));
        assertEquals(null, CookieManager.getInstance().getCookie("https://app-site.example/"));
        assertEquals("https://app-site.example/?", url(web));

        // 저장된 토큰이 없으면 푸시 토큰 서비스가 준 토큰을 보낸다.
        Member.PUSH_TOKEN = "";
        link(web, APP + "control=member&action=login&mb_id=user02&mb_password=pass02&return_url=/mypage");
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(serverToken("user02")));
    }

    @Test
    public void browserOpenBlankGoesToTheExternalBrowser() throws Exception {
        MainActivity main = main(null);
        // target _blank goes to an external VIEW intent. Each param is appended as "&k=v" after
        // "?", giving "?&a=1&b=2".
        link(main.xmlWvMWebView, APP + "control=browser&action=open&target=_blank&linkurl=https://example.org/p&params="
                + params("[{\"k\":\"a\",\"v\":\"1\"},{\"k\":\"b\",\"v\":\"2\"}]"));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/p?&a=1&b=2", browser.getDataString());
    }

    @Test
    public void browserOpenOtherShowsTheInAppBrowserWhoseBackCloses() throws Exception {
        MainActivity main = main(null);
        // A non-_blank open of a relative path starts BlankWebBrowserActivity. The test builds
        // that activity from the started intent, and it loads the site host, the path and
        // "?&page=2".
        link(main.xmlWvMWebView, APP + "control=browser&action=open&target=_self&linkurl=/shop/list&params="
                + params("[{\"k\":\"page\",\"v\":\"2\"}]"));
        Intent intent = nextStarted();
        assertEquals(BlankWebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        BlankWebBrowserActivity blank = Robolectric.buildActivity(BlankWebBrowserActivity.class, intent).setup().get();
        assertEquals("https://app-site.example/shop/list?&page=2", url(blank.xmlWvMWebView));

        // In the in-app browser, back goes back while there is history and otherwise finishes the
        // activity.
        shadowOf(blank.xmlWvMWebView).setCanGoBack(true);
        blank.onBackPressed();
        assertEquals(1, shadowOf(blank.xmlWvMWebView).getGoBackInvocations());
        assertFalse(blank.isFinishing());
        shadowOf(blank.xmlWvMWebView).setCanGoBack(false);
        blank.onBackPressed();
        assertTrue(blank.isFinishing());
    }

    @Test
    public void inAppBrowserCommandsActOnMainAndClose() {
        MainActivity main = main(null);
        // The cases run in order on one MainActivity. The close case expects the login URL because
        // close does not change the main view, which still holds the previous case's page.
        String[][] cases = {{"control=browser&action=redirect&linkurl=/cart", "https://app-site.example/cart?"},
                {"control=member&action=login", "https://app-site.example/member/memberLogin?"},
                {"control=browser&action=close", "https://app-site.example/member/memberLogin?"}};
        for (String[] each : cases) {
            // A fresh in-app browser is built for each case, with a link and an empty params list
            // as its extras.
            Intent intent = new Intent(app(), BlankWebBrowserActivity.class).putExtra("linkurl", "https://app-site.example/x").putExtra("params", "[]");
            BlankWebBrowserActivity blank = Robolectric.buildActivity(BlankWebBrowserActivity.class, intent).setup().get();
            assertTrue(link(blank.xmlWvMWebView, APP + each[0]));
            assertTrue(blank.isFinishing());
            assertEquals(each[1], url(main.xmlWvMWebView));
        }
    }

    @Test
    public void utilsShareOpensTheChooserAndGpsOffOffersSettings() {
        MainActivity main = main(null);
        // Share opens a chooser titled by label. Its text joins the site host, linkurl and params
        // with "/" (/goods/1 and 7 give .../goods/1/7), and title becomes the subject.
        link(main.xmlWvMWebView, APP + "control=utils&action=share&target=send&label=공유하기&title=상품&linkurl=/goods/1&params=7");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("공유하기", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://app-site.example/goods/1/7", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("상품", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // With GPS off, the gps command shows an alert. Its positive button opens the location
        // source settings, and idle(0) lets the click's posted work run.
        shadowOf((LocationManager) main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        link(main.xmlWvMWebView, APP + "control=utils&action=gps&target=reload");
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.alertTitle), alert.getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void popupWindowShowsWithoutMenuBarAndClosesByWindowCloseOrBack() {
        MainActivity main = main(null);
        // A page window.open shows a WvMOpenWindow with its menu bar gone, and the page's own
        // close request dismisses it.
        WebView popup = windowOpen(main.xmlWvMWebView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WvMOpenWindow && dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.xml_webbrowser_dialog_bar).getVisibility());
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertFalse(dialog.isShowing());

        popup = windowOpen(main.xmlWvMWebView);
        // Back on the popup does not dismiss it directly. It loads self.close() into the page so
        // the page closes itself.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals("javascript:self.close();", url(popup));
    }

    @Test
    public void popupCommandsActOnMainAndCloseThePopup() {
        MainActivity main = main(null);
        // These are the same cases as the in-app browser. From a popup, the popup is dismissed,
        // MainActivity keeps running and the main view takes the command.
        String[][] cases = {{"control=browser&action=redirect&linkurl=/cart", "https://app-site.example/cart?"},
                {"control=member&action=login", "https://app-site.example/member/memberLogin?"},
                {"control=browser&action=close", "https://app-site.example/member/memberLogin?"}};
        for (String[] each : cases) {
            assertTrue(link(windowOpen(main.xmlWvMWebView), APP + each[0]));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(main.isFinishing());
            assertEquals(each[1], url(main.xmlWvMWebView));
        }
        // An open command from a popup still starts BlankWebBrowserActivity.
        link(windowOpen(main.xmlWvMWebView), APP + "control=browser&action=open&target=_self&linkurl=/shop/list&params=[]");
        assertEquals(BlankWebBrowserActivity.class.getName(), nextScreen());
    }

    @Test
    public void popupLinksGoThroughTheAppForOtherSchemes() {
        MainActivity main = main(null);
        WebView popup = windowOpen(main.xmlWvMWebView);
        // Links with other schemes in a popup are handed to the app. The tmap link is sent to its
        // package with the URL unchanged.
        assertTrue(link(popup, "tmap://route?goalname=shop"));
        Intent tmap = nextStarted();
        assertEquals("com.skt.tmap.ku", tmap.getPackage());
        assertEquals("tmap://route?goalname=shop", tmap.getDataString());

        assertTrue(link(popup, "intent://send?text=hi#Intent;scheme=kakaolink;package=com.kakao.talk;end"));
        assertEquals("//send?text=hi", nextStarted().getDataString());
    }

    @Test
    public void directWindowLinkOpensAndClosesTheWindow() {
        MainActivity main = main(null);
        assertTrue(link(main.xmlWvMWebView, "wvm://openwindow?url=https://app-site.example/notice"));
        WvMOpenWindow window = (WvMOpenWindow) ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        WebView child = (WebView) ((ViewGroup) window.findViewById(R.id.xml_webbrowser_container)).getChildAt(0);
        assertEquals("https://app-site.example/notice?", url(child));
        // 창 안의 창: 그 링크는 열리고, 스스로 닫힌 뒤 부모 창의 새로고침은 부모가 받는다.
        assertTrue(link(child, "wvm://openwindow?url=https://app-site.example/notice/2"));
        WvMOpenWindow inner = (WvMOpenWindow) ShadowDialog.getLatestDialog();
        WebView grandchild = (WebView) ((ViewGroup) inner.findViewById(R.id.xml_webbrowser_container)).getChildAt(0);
        // An ordinary https link inside a nested window loads exactly as given, with no "?" added.
        link(grandchild, "https://app-site.example/notice/3");
        assertEquals("https://app-site.example/notice/3", url(grandchild));
        // closewindow closes only the innermost window. The later reload link is then handled by
        // the child, whose reload count becomes 1.
        assertTrue(link(grandchild, "wvm://closewindow"));
        assertFalse(inner.isShowing());
        link(child, "wvm://reload");
        assertEquals(1, shadowOf(child).getReloadInvocations());
        assertTrue(link(child, "wvm://closewindow"));
        assertFalse(window.isShowing());
    }
}
