/*
 * Checks AppLinker's ordering through a proxy callback that records every call as its name
 * followed by its arguments and returns null. The first test expects data stored with
 * putExcuteActivityDirectData to be handled before the intent's link, and the intent's link to be
 * handled once even when excute runs twice. The second expects an error for an unknown action and
 * for a main action without linkurl, and no call at all for an empty intent.
 */
package kr.co.calmemex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.altavo.utils.Library.AppLinker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * AppLinker 의 규칙: 직접 데이터가 인텐트보다 먼저, 알림/배지, 잘못된 링크, 한 번만 전달
 */
public class AppLinkerTest extends AppTestBase {

    private final List<String> calls = new ArrayList<>();

    private AppLinker linker(Intent intent) {
        AppLinker.create(Robolectric.buildActivity(Activity.class, intent).get());
        // Every callback method goes to the same handler, so the calls list shows exactly which
        // methods ran and in what order.
        return AppLinker.getInstance().setOnCallBackReturnResult((AppLinker.CallBackReturnResult) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{AppLinker.CallBackReturnResult.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
    }

    @Test
    public void directDataComesBeforeTheIntentWhichComesLaterOnce() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("calmemex://mobileapp?action=main&linkurl=https://app-site.example/m&notify_id=n1&badge=3"));
        AppLinker.AppLinkerDirectData data = new AppLinker.AppLinkerDirectData();
        data.action = "subpage";
        data.target = "_blank";
        data.linkurl = "https://app-site.example/direct";
        AppLinker.putExcuteActivityDirectData(app(), data);
        AppLinker linker = linker(intent);
        // While direct data is pending, chkWebMainUrl is expected to return the address it is
        // given.
        assertEquals("https://app-site.example/", linker.chkWebMainUrl("https://app-site.example/"));
        linker.excute();
        // Runs tasks already due on the main looper, where the callbacks are expected to arrive.
        idle(0);
        // The direct data's "_blank" target is expected to show up as BLANK.
        assertEquals(List.of("openSubPageBrowser[BLANK, https://app-site.example/direct]"), calls);

        calls.clear();
        // Once the direct data is used, the intent's linkurl is expected to become the main
        // address.
        assertEquals("https://app-site.example/m", linker.chkWebMainUrl("https://app-site.example/"));
        linker.excute();
        // The second excute must add no calls, so the list below holds a single round.
        linker.excute();
        idle(0);
        assertEquals(List.of("clearNotification[n1]", "updateBadgeCount[3]", "openMainPageBrowser[https://app-site.example/m]"), calls);
    }

    @Test
    public void badLinkReportsAnError() {
        linker(new Intent().putExtra("action", "unknown").putExtra("linkurl", "https://app-site.example/x")).excute();
        linker(new Intent().putExtra("action", "main").putExtra("mode", "viewer")).excute();
        // An empty intent is expected to produce no callback, which is why only two errors appear.
        linker(new Intent()).excute();
        idle(0);
        assertEquals(List.of("error[알 수 없는 action : unknown]", "error[linkurl 이 없습니다. action : main]"), calls);
    }
}
