/*
 * Tests WebUtilsVer2 by giving each request its own instance from utils(). The instance's callback
 * writes isRunning, error and complete outcomes into the shared events list, and finished(n)
 * blocks until n outcomes have arrived. The fields exchange and readyComplete are read by the
 * callback at request time, so a test changes them between requests to swap parameters or halt a
 * request. Requests without enableNewInstanceConnector share one connector, so their order
 * matters: a busy or halted request decides whether the next one runs or only gets isRunning.
 */
package kr.co.calmemex.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.webkit.CookieManager;

import com.altavo.utils.Library.WebUtilsVer2;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * WebUtilsVer2 의 규칙: GET/POST, 쿠키, 파라미터 교환, 준비 중단, HTTP 오류, 다운로드 이름, 공용 커넥터
 */
public class WebUtilsVer2Test extends AppTestBase {

    /**
     * Outcomes in arrival order, so events.get(1) is the second outcome of the test; a test must
     * wait for that many entries before indexing.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Returned by ready(); the first test leaves it null and still expects its added parameters to
     * reach the server.
     */
    private WebUtilsVer2.ExchangeParameter exchange = null;
    /**
     * Returned by readyComplete(); the second test sets false to halt a request before anything is
     * sent.
     */
    private boolean readyComplete = true;

    /**
     * A fresh Robolectric activity hosts each instance. Only isRunning, error and complete add
     * events, so init and ready never count towards finished().
     */
    private WebUtilsVer2 utils(String url) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new WebUtilsVer2(activity).setReqeustUrlStr(url).setOnCallBackReturnResult(new WebUtilsVer2.CallBackReturnResult() {
            public ProgressDialog catchLoadingAlertCustomOption(ProgressDialog pd) { return null; }
            public void isRunning() { events.add("isRunning"); }
            public void init(String[] header) { }
            public WebUtilsVer2.ExchangeParameter ready(String[] header, WebUtilsVer2.ExchangeParameter ep) { return exchange; }
            public boolean readyComplete() { return readyComplete; }
            public void error(int code, String msg) { events.add("error " + code); }
            public void complete(String[] header, String body) { events.add("complete " + body); }
        });
    }

    /**
     * The count is cumulative within one test, because events is never cleared; 3 means the third
     * outcome of the test.
     */
    private void finished(int count) throws Exception {
        waitFor(() -> events.size() >= count);
    }

    @Test
    public void getAndPostSendParametersAndCookiesAreSentAndStored() throws Exception {
        String[] keys = {"mb_id", "mb_password"};
        // The own connector keeps this GET off the shared one; the value "a b" checks query
        // encoding.
        utils("https://app-site.example/download/guide.txt").enableNewInstanceConnector()
                .addParameters(keys, new String[]{"user01", "a b"}).request();
        finished(1);
        // The space is form-encoded as "+". The trailing space ends the logged URI, so no further
        // query text can follow it.
        assertTrue(serverLog().contains("GET /download/guide.txt?mb_id=user01&mb_password=a+b "));

        // The login only answers with status ok and a Set-Cookie when the id and password match
        // the server's member list.
        utils("https://sampleshop.example/member/app_auto_login").enableNewInstanceConnector().enableProtocalPOST().enableProtocalCookie()
                .addParameters(keys, new String[]{"user01", "pass01"}).request();
        finished(2);
        assertTrue(events.get(1).contains("\"status\":\"ok\""));
        // The cookie comes from the Android CookieManager, where enableProtocalCookie stored the
        // Set-Cookie of the login answer.
        String cookie = CookieManager.getInstance().getCookie("https://sampleshop.example/member/app_auto_login");
        assertTrue(cookie.startsWith("SHOPSESSID="));

        utils("https://sampleshop.example/member/app_update_token").enableNewInstanceConnector().enableProtocalPOST().enableProtocalCookie()
                .addParameters(new String[]{"mb_id"}, new String[]{"user01"}).request();
        finished(3);
        // "User-Agent=" directly after the body proves the POST body was exactly mb_id=user01.
        assertTrue(serverLog().contains("POST /member/app_update_token mb_id=user01 User-Agent="));
        assertTrue(serverLog().contains("Cookie=" + cookie));
    }

    @Test
    public void readyMayReplaceTheParametersOrStopTheRequest() throws Exception {
        exchange = new WebUtilsVer2.ExchangeParameter(new String[]{"mb_id", "mb_app_token"}, new String[]{"user02", "swapped"});
        utils("https://app-site.example/member/app_update_token").enableProtocalPOST()
                .addParameters(new String[]{"mb_id"}, new String[]{"user01"}).request();
        finished(1);
        // The token is saved under user02, not user01, so ready()'s parameters replaced the added
        // ones rather than joining them.
        assertEquals("swapped", serverToken("user02"));

        readyComplete = false;
        utils("https://app-site.example/member/app_update_token").request();
        // The sleep and idle give any background work time to run; a size still at 1 shows that no
        // callback fired for the halted request.
        Thread.sleep(300);
        idle(0);
        assertEquals(1, events.size());
        // 멈춘 요청은 공용 커넥터를 돌려준다.
        readyComplete = true;
        // This again uses the shared connector; if it were still held, events.get(1) would be
        // "isRunning" instead of the server's 404.
        utils("https://app-site.example/nothing").request();
        finished(2);
        assertEquals("error 404", events.get(1));
    }

    @Test
    public void sharedConnectorAnswersIsRunningWhileBusy() throws Exception {
        WebUtilsVer2 first = utils("https://app-site.example/download/guide.txt");
        WebUtilsVer2 second = utils("https://app-site.example/download/guide.txt");
        first.request();
        second.request();
        // isRunning is recorded during second.request() itself, before the first request ends, so
        // index 0 needs no waiting.
        assertEquals("isRunning", events.get(0));
        finished(2);
        assertTrue(events.get(1).startsWith("complete "));
    }

    @Test
    public void downloadUsesTheGivenNameElseTheAnswersName() throws Exception {
        File dir = new File(app().getCacheDir(), "down");
        // The server names the file guide.txt in Content-Disposition; the name given here must win
        // over it.
        utils("https://app-site.example/download/guide.txt").enableNewInstanceConnector().enableFileDownloadLocalStorageDir()
                .addFileDownLoadParameter("mine.txt", dir.getPath()).request();
        finished(1);
        // The download result arrives through complete() as JSON text, with "error":false on
        // success.
        assertTrue(events.get(0).contains("\"error\":false"));
        assertTrue(new File(dir, "mine.txt").isFile());
        assertTrue(!new File(dir, "guide.txt").exists());
    }
}
