/*
 * Robolectric tests for ReadyActivity's splash and auto-login, and for SplashManager's callback
 * order. ReadyActivity's outcome is read from its result intent's status extra: "-1" with no
 * auto-login, "ok" or "fail" after one. The splash tests pause the Choreographer and step time in
 * 16 ms frames, so the image's pan can be checked partway through and at the end.
 */
package kr.co.calmemex.app;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.altavo.utils.Library.SplashManager;
import com.altavo.utils.Library.WebUtilsCookieSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import kr.co.calmemex.app.activity.ReadyActivity;
import kr.co.calmemex.app.utils.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 작업 5 스플래시와 자동 로그인
 */
public class ReadyTest extends AppTestBase {

    /**
     * Every outcome is sent as RESULT_OK, so this helper checks the code and returns only the
     * status extra that tells the outcomes apart.
     */
    private static String status(Activity ready) {
        assertEquals(Activity.RESULT_OK, shadowOf(ready).getResultCode());
        return shadowOf(ready).getResultIntent().getStringExtra("status");
    }

    /**
     * Stores autologin "Y" with the given credentials, sets a push token and an old cookie, and
     * starts ReadyActivity with the splash hidden. It returns once the activity finishes, which
     * happens after the login answer.
     */
    private static ReadyActivity autoLogin(String id, String password) throws Exception {
        intro(true);
        memory().save("app.data.autologin", "Y");
        memory().save("app.data.member.mb_id", id);
        memory().save("app.data.member.mb_password", password);
        Member.PUSH_TOKEN = "tok-ready";
        CookieManager.getInstance().setCookie("https://sampleshop.example/", "old=1");
        ReadyActivity ready = Robolectric.buildActivity(ReadyActivity.class, new Intent().putExtra("isSplashHide", true)).setup().get();
        waitFor(ready::isFinishing);
        return ready;
    }

    // 화면 프레임을 millis 동안 흘린다.
    private static void frames(long millis) {
        // Steps in 16 ms slices so the paused Choreographer runs each frame. For 1500 ms that is
        // 94 steps (time 0 to 1488), or 1504 ms in all.
        for (long time = 0; time < millis; time += 16) {
            idle(16);
        }
    }

    @Test
    public void splashPansOverTheDisplayThenReturnsWithoutAutoLogin() {
        intro(true);
        // The Choreographer is paused so that frames advance only through idle calls in frames.
        ShadowChoreographer.setPaused(true);
        ReadyActivity ready = Robolectric.buildActivity(ReadyActivity.class).setup().get();
        ImageView image = ready.findViewById(R.id.xml_intro_activity_imgv_app_main);
        // The splash image is made taller than the stored display height so it has room to pan
        // upwards.
        assertTrue(image.getLayoutParams().height > Float.parseFloat(memory().call("display.height")));
        frames(1500);
        // After 1.5 s the image has moved up but the activity is still open. About 2 s later it
        // finishes with "-1", because auto-login is not set.
        assertTrue(image.getTranslationY() < 0);
        assertFalse(ready.isFinishing());
        frames(2000);
        assertTrue(ready.isFinishing());
        assertEquals("-1", status(ready));
    }

    @Test
    public void backStopsTheSplashAndGoesOn() {
        intro(true);
        ShadowChoreographer.setPaused(true);
        ReadyActivity ready = Robolectric.buildActivity(ReadyActivity.class).setup().get();
        frames(500);
        assertFalse(ready.isFinishing());
        // Back during the splash ends it at once and returns the same "-1" status as a full run.
        ready.onBackPressed();
        assertTrue(ready.isFinishing());
        assertEquals("-1", status(ready));
    }

    @Test
    public void autoLoginOkStoresTheLoginAndSyncsCookies() throws Exception {
        ReadyActivity ready = autoLogin("user01", "pass01");
        assertEquals("ok", status(ready));
        assertEquals("Y", memory().call("app.data.autologin"));
        assertEquals("user01", memory().call("app.data.member.mb_id"));
        assertEquals("tok-ready", memory().call("app.data.token"));
        String log = serverLog();
        // The request carries the stored credentials and push token, and it was sent with the
        // cookie already held.
        assertTrue(log, log.contains("POST /member/app_auto_login mb_id=user01&mb_password=pass01&tokenkey=tok-ready&isupdtoken=Y&os=android&ver=1.0"));
        assertTrue(log, log.contains("sampleshop_android_app Cookie=old=1"));
        assertEquals("tok-ready", serverToken("user01"));
        // The session cookie from the login answer ends up in the library's local cookie copy.
        assertTrue(WebUtilsCookieSet.getInstance().getCookieStringLocalData().contains("SHOPSESSID="));
    }

    @Test
    public void otherStatusClearsTheStoredLoginAndCookies() throws Exception {
        // Any status other than "ok" turns autologin to "N", clears the stored id and removes the
        // site's cookies.
        ReadyActivity ready = autoLogin("user01", "wrong");
        assertEquals("fail", status(ready));
        assertEquals("N", memory().call("app.data.autologin"));
        assertEquals("", memory().call("app.data.member.mb_id"));
        assertEquals(null, CookieManager.getInstance().getCookie("https://sampleshop.example/"));
    }

    @Test
    public void splashErrorsWithoutImageAndStopAfterEndOnlyCancels() {
        // A plain Activity is used, so only SplashManager itself is exercised, and each callback
        // appends its name in order.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder calls = new StringBuilder();
        SplashManager.CallBackReturnResult record = new SplashManager.CallBackReturnResult() {
            public void error(String msg) { calls.append("error "); }
            public void stop() { calls.append("stop "); }
            public void stopCancel() { calls.append("stopCancel "); }
            public void complete() { calls.append("complete "); }
        };
        SplashManager.create(activity);
        // Starting without an image reports error. Starting with an image and a 100x100 display
        // runs to complete within 4 s. stop after completion reports stopCancel and not stop.
        SplashManager.getInstance().setOnCallBackReturnResult(record).start();
        SplashManager.getInstance().setInitTargetImageResource(R.drawable.app_main).setInitTargetImageView(new ImageView(activity))
                .setInitDisplaySize(100, 100).start();
        idle(4000);
        SplashManager.getInstance().stop();
        assertEquals("error complete stopCancel ", calls.toString());
    }
}
