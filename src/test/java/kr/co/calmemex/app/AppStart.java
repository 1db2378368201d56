/*
 * Walks the app from IntroActivity on Robolectric and prints every screen it reaches, playing the
 * device's part: it starts each requested screen, returns results to the screen that asked, and
 * answers permission requests by granting them. A stack holds the open activities; each step
 * settles the main looper, prints the top screen and looks for the next started screen. If none
 * was started and taps remain, it clicks buttons whose text equals the next tap word. The walk
 * ends after 30 steps, when the stack empties, or when the top screen stays open with nothing new
 * started.
 */
package kr.co.calmemex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.calmemex.app.activity.IntroActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * 앱 시작(README): Robolectric 위에서 IntroActivity 를 띄우고, 앱이 가는 화면마다 이름, 버튼 글자, 웹뷰 주소를 찍는다.
 * 호스트(기기) 몫만 한다: 시작된 화면을 띄우고, 결과를 부른 화면에 돌려주고, 권한 요청에는 허용으로 답한다.
 *   -Dgrant=yes : 다섯 권한을 미리 허용
 *   -Dtap=확인,로그인 없이 둘러보기 : 다음 화면이 없을 때 그 글자의 버튼을 차례로 누른다.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    /**
     * The five permissions granted here are reused by AppTestBase.
     */
    static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    @Test
    public void start() throws Exception {
        if ("yes".equals(System.getProperty("grant"))) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        // Splitting an empty property gives one empty entry; removing it leaves no taps.
        List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("tap", "").split(",")));
        taps.remove("");
        Deque<Activity> stack = new ArrayDeque<>();
        Map<Activity, Intent> forResult = new HashMap<>();
        stack.push(Robolectric.buildActivity(IntroActivity.class).setup().get());
        // The 30-step cap ends a walk that keeps moving between screens.
        for (int step = 0; step < 30 && !stack.isEmpty(); step++) {
            Activity current = stack.peek();
            ShadowActivity shadow = shadowOf(current);
            settle();
            print(current);
            ShadowActivity.IntentForResult next = nextScreen(shadow);
            // A tap happens only when no screen was started and the current one is still open.
            if (next == null && !current.isFinishing() && !taps.isEmpty()) {
                List<Button> buttons = new ArrayList<>();
                collect(current.getWindow().getDecorView(), buttons, null);
                // One word is used up per step even if no button carries that text, and every
                // button with that text is clicked.
                String word = taps.remove(0);
                for (Button button : buttons) {
                    if (button.getText().toString().equals(word)) {
                        System.out.println("  누름: " + word);
                        button.performClick();
                        if (shadow.getLastRequestedPermission() != null) {
                            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
                            // A zero-filled array means every permission is PERMISSION_GRANTED.
                            current.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                                    PERMISSIONS, new int[PERMISSIONS.length]);
                        }
                    }
                }
                settle();
                next = nextScreen(shadow);
            }
            if (next != null) {
                // A screen that finished while starting the next one is replaced rather than kept
                // under it.
                if (current.isFinishing()) {
                    stack.pop();
                }
                Activity started = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), next.intent).setup().get();
                // Results are tracked only for screens started for a result by a caller that stays
                // open.
                if (next.requestCode >= 0 && !current.isFinishing()) {
                    forResult.put(started, next.intent);
                }
                stack.push(started);
            } else if (current.isFinishing()) {
                stack.pop();
                if (forResult.containsKey(current) && !stack.isEmpty()) {
                    // The finished screen's result code and intent go to the screen now on top,
                    // with the intent that started it.
                    shadowOf(stack.peek()).receiveResult(forResult.get(current), shadow.getResultCode(), shadow.getResultIntent());
                }
            } else {
                break;
            }
        }
    }

    // 앱의 화면이 아닌 인텐트(권한 요청 등)는 건너뛴다.
    private static ShadowActivity.IntentForResult nextScreen(ShadowActivity shadow) {
        // Intents without a component, such as permission requests, are not app screens and are
        // skipped.
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        while (next != null && next.intent.getComponent() == null) {
            next = shadow.getNextStartedActivityForResult();
        }
        return next;
    }

    // 메인 루퍼의 시간(애니메이션, 지연)을 흘리며 백그라운드 통신을 기다린다.
    static void settle() throws InterruptedException {
        // 100 rounds advance 20 seconds of looper time and sleep about 3 real seconds, letting
        // worker threads finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(30);
        }
    }

    private static void print(Activity activity) {
        List<Button> buttons = new ArrayList<>();
        List<WebView> webViews = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), buttons, webViews);
        StringBuilder line = new StringBuilder("[화면] " + activity.getClass().getSimpleName());
        for (Button button : buttons) {
            line.append(" [").append(button.getText()).append("]");
        }
        for (WebView webView : webViews) {
            line.append(" 웹뷰: ").append(webView.getUrl());
        }
        // Screens already finishing are marked closed.
        System.out.println(line + (activity.isFinishing() ? " (닫힘)" : ""));
    }

    private static void collect(View view, List<Button> buttons, List<WebView> webViews) {
        // Buttons are not searched inside; a null webViews list means web views are not collected.
        if (view instanceof Button) {
            buttons.add((Button) view);
        } else if (view instanceof WebView && webViews != null) {
            webViews.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons, webViews);
            }
        }
    }
}
