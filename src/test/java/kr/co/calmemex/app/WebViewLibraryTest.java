/*
 * Checks WvMWebView's public calls through Robolectric shadows. Some tests use the view inflated
 * in MainActivity; others use a bare view whose CallBackReturnWvM is a dynamic proxy built by
 * webView(). The proxy logs every callback name into calls and answers boolean methods with a
 * fixed value, which decides whether the view acts on an event itself. Effects are read back from
 * the shadow: loaded URLs, data, headers, reloads, download requests, logs and permission
 * requests.
 */
package kr.co.calmemex.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.altavo.utils.Library.WVM.WvMWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kr.co.calmemex.app.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 작업 17 WvMWebView / WvMOpenWindow 의 공개 호출
 */
public class WebViewLibraryTest extends AppTestBase {

    /**
     * Callback names in call order; the link test clears it before switching to a second view.
     */
    private final List<String> calls = new ArrayList<>();

    // 부른 메서드 이름을 남기고, boolean 은 answer 로 답하는 콜백
    private WvMWebView webView(Activity activity, boolean answer) {
        WvMWebView web = new WvMWebView(activity);
        // A proxy implements the whole interface in one lambda. Non-boolean methods get null, so
        // only void or object-returning callbacks are answered meaningfully.
        web.setOnCallBackReturnWvM((WvMWebView.CallBackReturnWvM) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WvMWebView.CallBackReturnWvM.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? answer : null;
                }));
        return web;
    }

    @Test
    public void postLoadingSendsParametersAndHeaders() throws Exception {
        MainActivity main = main(null);
        WvMWebView web = main.xmlWvMWebView;
        // With POST the parameters go into the request body and the header goes with the request,
        // not into the URL.
        web.setWvMProtocol(WvMWebView.WebViewUtils_protocol.POST)
                .setWvMAddParameter(new String[]{"mb_id", "mb_app_token"}, new String[]{"user01", "tok post"})
                .setWvMAddHeader(new String[]{"X-Test"}, new String[]{"yes"})
                .loadUrlWvM("https://app-site.example/member/app_update_token");
        // 요청은 백그라운드에서 하므로 부른 자리에서 기다리지 않는다.
        assertEquals(null, shadowOf(web).getLastLoadDataWithBaseURL());
        // The answer is fetched by the view and then shown with loadDataWithBaseURL, so its JSON
        // body becomes the page data.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals("{\"status\":\"ok\"}", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The base URL and the logged path keep the "?" the view appends even when the query is
        // empty under POST.
        assertEquals("https://app-site.example/member/app_update_token?", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(serverLog().contains("POST /member/app_update_token? mb_id=user01&mb_app_token=tok+post"));
        assertTrue(serverLog().contains("X-Test=yes"));
        // The space, sent as "+", is decoded by the server, so the stored token is "tok post".
        assertEquals("tok post", serverToken("user01"));

        // The parameters and header set earlier stay on the view. Under GET they are appended as
        // "?" followed by "&key=value" per pair, e.g. "search" + "?" + "&mb_id=user01" +
        // "&mb_app_token=tok+post", and the header is passed to loadUrl.
        web.setWvMProtocol(WvMWebView.WebViewUtils_protocol.GET).loadUrlWvM("https://app-site.example/search");
        assertEquals("https://app-site.example/search?&mb_id=user01&mb_app_token=tok+post", url(web));
        assertEquals("yes", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Test"));
    }

    @Test
    public void userAgentIsAddedOrChanged() {
        MainActivity main = main(null);
        String base = main.xmlWvMWebView.getSettings().getUserAgentString();
        // Each added part follows the current string after one space: base + " a" + " b".
        main.xmlWvMWebView.setWvMAddUserAgent("a", "b");
        assertEquals(base + " a b", main.xmlWvMWebView.getSettings().getUserAgentString());
        // Changing replaces the whole string, dropping both the base and the added parts.
        main.xmlWvMWebView.setWvMChangeUserAgent("only");
        assertEquals("only", main.xmlWvMWebView.getSettings().getUserAgentString());
    }

    @Test
    public void callbackIsAskedBeforeTheWvmLinksAndEachLinkReachesItsCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With true answered, the view stops after asking, so no closeBrowser follows and link()
        // reports the URL as handled.
        WvMWebView asked = webView(activity, true);
        assertTrue(link(asked, "wvm://close"));
        assertEquals(List.of("shouldOverrideUrlLoading"), calls);

        calls.clear();
        WvMWebView web = webView(activity, false);
        link(web, "wvm://close");
        link(web, "wvm://fileupload?type=video&accept=video/*&capture=camcorder");
        // Reload calls WebView.reload directly, with no callback beyond the first question.
        link(web, "wvm://reload");
        assertEquals(List.of("shouldOverrideUrlLoading", "closeBrowser", "shouldOverrideUrlLoading", "openFileUpload",
                "shouldOverrideUrlLoading"), calls);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // closewindow loads the URL given in its url parameter into the same view.
        link(web, "wvm://closewindow?url=https://app-site.example/back");
        assertEquals("https://app-site.example/back", url(web));
        link(web, "https://app-site.example/page");
        assertEquals("https://app-site.example/page", url(web));
    }

    @Test
    public void sslErrorProceedsOnlyWhenChosenAndAnswered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] choice = {""};
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { choice[0] = "proceed"; }
            public void cancel() { choice[0] = "cancel"; }
        };
        WvMWebView web = webView(activity, true);
        // Custom handling is off by default, so the error is cancelled even though the callback
        // answers true.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        assertEquals("cancel", choice[0]);
        web.setWvMIsUsedCustomOnReceivedSslError(true);
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        assertEquals("proceed", choice[0]);
        // choice is still "proceed" from the previous step, so reading "cancel" proves a false
        // answer cancels.
        web = webView(activity, false).setWvMIsUsedCustomOnReceivedSslError(true);
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        assertEquals("cancel", choice[0]);
    }

    @Test
    public void allowedExtensionIsHandedToTheSystemDownload() {
        MainActivity main = main(null);
        main.xmlWvMWebView.setWvMAllowDownloadFileExt("pdf", "zip");
        // The extension matches without regard to case ("PDF" against "pdf"), and the link is
        // handed off rather than loaded.
        assertTrue(link(main.xmlWvMWebView, "https://app-site.example/files/guide.PDF"));
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The last loaded URL is still the start page, so the view did not navigate to the file.
        assertEquals("https://app-site.example/?", url(main.xmlWvMWebView));
        // html is not in the allowed list, so it loads as a page and no download is added.
        link(main.xmlWvMWebView, "https://app-site.example/files/guide.html");
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("https://app-site.example/files/guide.html", url(main.xmlWvMWebView));
    }

    @Test
    public void resumePauseConsoleLogVideoAndPermissionResults() {
        MainActivity main = main(null);
        WvMWebView web = main.xmlWvMWebView;
        web.onWvMPause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        web.onWvMResume();
        assertTrue(shadowOf(web).wasOnResumeCalled());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Console output is off by default: false is returned and the message is not logged, which
        // is why get(0) below is "hello".
        assertFalse(chrome.onConsoleMessage(new ConsoleMessage("hidden", "page.js", 1, ConsoleMessage.MessageLevel.LOG)));
        web.setWvMEnableShowConsoleLog();
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.LOG)));
        // An enabled message is logged as "message -- line N of source" under the chrome client's
        // tag.
        assertEquals("hello -- line 3 of page.js", ShadowLog.getLogsForTag("[WvMChromeClient]").get(0).msg);

        final boolean[] hidden = {false};
        FrameLayout video = new FrameLayout(main);
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.getParent() != null);
        // True means a fullscreen view was open: it is detached and the page's hide callback is
        // called. The next call finds none and returns false.
        assertTrue(web.isCloseVideoFullScreen());
        assertTrue(hidden[0] && video.getParent() == null);
        assertFalse(web.isCloseVideoFullScreen());

        // The permission is denied, so the geolocation prompt must ask the activity instead of
        // answering at once.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final Boolean[] allowed = {null};
        GeolocationPermissions.Callback geolocation = (origin, allow, retain) -> allowed[0] = allow;
        chrome.onGeolocationPermissionsShowPrompt("https://app-site.example", geolocation);
        assertEquals(null, allowed[0]);
        // The request code of that activity request routes the result back to the waiting
        // geolocation callback.
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        // The result is passed in through the view; a denial reaches the callback as allow false.
        web.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, allowed[0]);
    }

    @Test
    public void webViewIsRejectedWithoutTheInternetPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).requestedPermissions = new String[0];
        // The permission list now names nothing, and the constructor refuses to build the view
        // without INTERNET.
        assertThrows(RuntimeException.class, () -> new WvMWebView(activity));
    }
}
