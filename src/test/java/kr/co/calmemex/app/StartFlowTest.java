/*
 * Robolectric tests for the first launch path: defaults stored by AppStart, the permission guide
 * with its re-confirm alert and settings round trip, and the first-visit info screen's buttons.
 * clickYes and answer must run in that order. answer reads the request that the yes click made and
 * replies to it, so the test can check where each answer leads. app.first.info decides whether the
 * next screen after permissions is InfoActivity ("Y") or MainActivity ("N").
 */
package kr.co.calmemex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.altavo.utils.Library.DisplayManager;
import com.altavo.utils.Library.PermissionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import kr.co.calmemex.app.activity.InfoActivity;
import kr.co.calmemex.app.activity.MainActivity;
import kr.co.calmemex.app.activity.PermissionActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 작업 1 첫 시작, 2 권한 안내, 3 첫 방문 안내
 */
public class StartFlowTest extends AppTestBase {

    @Test
    public void firstStartStoresDefaultsAndLaterStartKeepsThem() {
        // A first run goes to the permission guide and stores the defaults, including the display
        // size and inches.
        intro(false);
        assertEquals(PermissionActivity.class.getName(), nextScreen());
        assertEquals("N", memory().call("app.first.run"));
        assertEquals("Y", memory().call("app.first.info"));
        assertEquals("N", memory().call("app.data.autologin"));
        assertEquals("", memory().call("app.data.member.mb_id"));
        assertEquals("Y", memory().call("view.status"));
        assertEquals(String.valueOf(DisplayManager.WIDTH), memory().call("display.width"));
        assertTrue(DisplayManager.HEIGHT > 0 && Float.parseFloat(memory().call("display.inches")) > 0);
        // 푸시 토큰을 요청했다.
        assertNotEquals("", app().getSharedPreferences("firebase.iid", 0).getString("token", ""));

        // On a later start with app.first.info "N", the app goes straight to MainActivity and the
        // stored value is not reset.
        memory().save("app.first.info", "N");
        intro(true);
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertEquals("N", memory().call("app.first.info"));
    }

    private PermissionActivity clickYes(ActivityController<PermissionActivity> controller) {
        // Clears earlier starts so that the next screen seen comes only from the yes click.
        shadowOf(app()).clearNextStartedActivities();
        PermissionActivity activity = controller.setup().get();
        activity.findViewById(R.id.xml_permission_activity_btn_yes).performClick();
        return activity;
    }

    private void answer(PermissionActivity activity, boolean granted) {
        // The request must hold exactly AppStart.PERMISSIONS, in order.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(AppStart.PERMISSIONS, asked);
        int[] results = new int[asked.length];
        // When granting, the results array is left all zeros, which equals PERMISSION_GRANTED. The
        // grant is also applied to the shadow app so later checks agree.
        if (granted) {
            shadowOf(app()).grantPermissions(asked);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
    }

    @Test
    public void permissionGuideAsksThenGoesToInfoWhileFirstInfoIsSet() {
        intro(false);
        PermissionActivity activity = clickYes(Robolectric.buildActivity(PermissionActivity.class));
        answer(activity, true);
        // After a grant, with app.first.info still "Y" from the first run, the guide moves to
        // InfoActivity and finishes.
        assertEquals(InfoActivity.class.getName(), nextScreen());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionShowsReConfirmAlertThenGoesOn() {
        intro(false);
        // app.first.info is set to "N" first, so after the alert the flow ends at MainActivity and
        // not at the info screen.
        memory().save("app.first.info", "N");
        PermissionActivity activity = clickYes(Robolectric.buildActivity(PermissionActivity.class));
        answer(activity, false);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("권한이 획득되지 않아 일부 서비스가 제한 될 수 있습니다.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void settingsFromReConfirmAlertAreCheckedAgainOnReturn() {
        intro(false);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class);
        PermissionActivity activity = clickYes(controller);
        answer(activity, false);
        // The negative button opens the app's details settings. idle(0) lets the click's posted
        // work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        shadowOf(app()).grantPermissions(AppStart.PERMISSIONS);
        // The permissions were granted while the app was away, so the next resume rechecks them
        // and moves on to InfoActivity.
        controller.pause().resume();
        assertEquals(InfoActivity.class.getName(), nextScreen());
        // 기다리는 것이 없으면 다시 답하지 않는다.
        controller.pause().resume();
        assertEquals(null, nextStarted());
    }

    @Test
    public void refusalWithoutReConfirmCommentAnswersRefuseAtOnce() {
        // Built without setup, because only the permission helper is exercised here, with a single
        // permission.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).get();
        final String[] answer = {""};
        PermissionUtils.create(activity);
        PermissionUtils.builder().addPermissionList(AppStart.PERMISSIONS[2]).setOnCallBackReturnResult(new PermissionUtils.CallBackReturnResult() {
            public void refuse() { answer[0] = "refuse"; }
            public void complete() { answer[0] = "complete"; }
        }).request();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // With no re-confirm comment configured, a refusal calls refuse at once and shows no
        // alert.
        PermissionUtils.builder().onRequestPermissionsResult(code, new String[]{AppStart.PERMISSIONS[2]}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("refuse", answer[0]);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoButtonsOpenTheirPagesInMainAsSubPages() {
        // Each pair is the button's case and the page the main view must load after the sub-page
        // delay.
        String[][] cases = {{"not_login", "https://sampleshop.example?"}, {"join", "https://sampleshop.example/member/memberJoin?"}};
        for (String[] each : cases) {
            intro(true);
            InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
            info.findViewById(each[0].equals("join") ? R.id.xml_info_activity_btn_memberjoin : R.id.xml_info_activity_btn_not_login).performClick();
            // Either button sets app.first.info to "N", so the info screen is not shown again.
            assertEquals("N", memory().call("app.first.info"));
            Intent next = nextStarted();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // MainActivity is built from the started intent, loads the start page first, and opens
            // the button's page by 1300 ms.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertEquals("https://app-site.example/?", url(main.xmlWvMWebView));
            idle(1300);
            assertEquals(each[1], url(main.xmlWvMWebView));
        }
    }
}
