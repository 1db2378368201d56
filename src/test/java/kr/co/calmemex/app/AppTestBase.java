/*
 * Base for app tests: before each test it empties the app's static state so no test sees another's
 * leftovers, then offers helpers. They start IntroActivity or MainActivity, feed links and
 * window.open calls to a web view's clients, pump the main looper, read started intents and read
 * files the test server writes into the SHOP folder.
 */
package kr.co.calmemex.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.altavo.utils.Library.AppLinker;
import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.WebUtilsCookieSet;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import kr.co.calmemex.app.activity.IntroActivity;
import kr.co.calmemex.app.activity.MainActivity;
import kr.co.calmemex.app.utils.Member;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 테스트 공통: 앱의 static 상태를 비우고, 앱처럼 IntroActivity 부터 시작한다. 통신은 쇼핑몰 서버 대역을 쓴다.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    /**
     * Folder given by the shop.dir property, else ".shop"; requests.log and tokens.properties are
     * read from it.
     */
    static final File SHOP = new File(System.getProperty("shop.dir", ".shop"));

    @Before
    public void resetApp() {
        // Cleared before each test because these values would otherwise carry over between tests
        // in one run.
        Member.clear();
        LocalMemory.create(app());
        AppLinker.putExcuteActivityDirectData(app(), null);
        AppLinker.remove();
        WebUtilsCookieSet.remove();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // 첫 시작(IntroActivity)을 거친다. granted 면 다섯 권한이 허용된 기기.
    static IntroActivity intro(boolean granted) {
        // Without grant the device starts with none of the five permissions.
        if (granted) {
            shadowOf(app()).grantPermissions(AppStart.PERMISSIONS);
        }
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    static MainActivity main(Intent intent) {
        intro(true);
        // Drops intents started during the intro so nextStarted() sees only those from
        // MainActivity.
        shadowOf(app()).clearNextStartedActivities();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // 페이지가 링크로 가려는 것처럼 웹뷰의 WebViewClient 에 넘긴다.
    static boolean link(WebView view, String url) {
        // Returns whether the client takes over the link instead of letting the web view load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    // 페이지의 window.open: 웹뷰가 WebChromeClient.onCreateWindow 를 부른다.
    static WebView windowOpen(WebView web) {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        message.obj = transport;
        // The chrome client must accept the window; the new web view is whatever it placed in the
        // transport.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        return transport.getWebView();
    }

    static String url(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // 백그라운드 통신이 끝나 메인 루퍼로 결과가 올 때까지 기다린다.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart with a looper idle each time, about 10 seconds, then
        // fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // 다음에 시작된 화면이나 인텐트 (권한 요청 창은 건너뛴다)
    static Intent nextStarted() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        // Permission request windows are skipped, so only screens and other intents are returned.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        return next;
    }

    static String nextScreen() {
        Intent next = nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    static String serverLog() throws Exception {
        File log = new File(SHOP, "requests.log");
        // An empty string when the server has written no log yet.
        return log.exists() ? Files.readString(log.toPath()) : "";
    }

    // 서버가 저장한 회원의 푸시 토큰, 없으면 null
    static String serverToken(String id) {
        Properties tokens = new Properties();
        try (FileReader reader = new FileReader(new File(SHOP, "tokens.properties"))) {
            tokens.load(reader);
        } catch (Exception e) {
            return null;
        }
        return tokens.getProperty(id);
    }

    static LocalMemory memory() {
        return LocalMemory.getInstance().sync();
    }
}
