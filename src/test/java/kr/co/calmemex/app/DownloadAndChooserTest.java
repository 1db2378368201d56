/*
 * Robolectric tests for how MainActivity's web view handles file downloads and the page's file
 * chooser, including the optional crop step and multiple selection. The chooser tests share the
 * static picked slot. choose clears it, asks the web view's WebChromeClient to open a chooser with
 * a callback that writes into it, and returns the request MainActivity started for a result. Each
 * test then feeds a result back with receiveResult and checks what reached the callback. choose
 * must run before receiveResult, because the result is matched to the intent choose returned.
 */
package kr.co.calmemex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import kr.co.calmemex.app.activity.MainActivity;
import kr.co.calmemex.app.utils.Global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 작업 11 파일 다운로드, 15 파일 선택
 */
public class DownloadAndChooserTest extends AppTestBase {

    @Test
    public void downloadSavesTheFileUnderLocalRootOrToastsTheFailure() throws Exception {
        // The first download must produce the success toast and a saved file with the expected
        // text. The second one, with a length of 0, must produce the failure toast and leave no
        // file.
        MainActivity main = main(null);
        shadowOf(main.xmlWvMWebView).getDownloadListener()
                .onDownloadStart("https://app-site.example/download/guide.txt", "ua", "attachment", "text/plain", 27);
        // The download finishes later than the listener call, so the test polls for the latest
        // toast text instead of asserting right away.
        waitFor(() -> "다운로드가 완료 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Global.LOCAL_ROOT, "guide.txt");
        assertEquals("칼메멕스 이용 안내\n", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        shadowOf(main.xmlWvMWebView).getDownloadListener()
                .onDownloadStart("https://app-site.example/download/none.txt", "ua", "attachment", "text/plain", 0);
        waitFor(() -> "다운로드가 실패 하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Global.LOCAL_ROOT, "none.txt").exists());
    }

    /**
     * One-element array, so the lambda in choose can store the result even though captured locals
     * must be effectively final. It is static and shared by every test, so choose resets it each
     * time.
     */
    private static final Uri[][] picked = new Uri[1][];

    // 페이지의 <input type=file>: 웹뷰가 WebChromeClient.onShowFileChooser 를 부른다.
    private static ShadowActivity.IntentForResult choose(MainActivity main, WebView web, final String accept) {
        // Removes any request MainActivity already started for a result, such as the ReadyActivity
        // request seen in MainScreenTest. That way the call at the end of choose returns only the
        // chooser request.
        shadowOf(main).getNextStartedActivityForResult();
        // Cleared so that a value left by an earlier test cannot satisfy an assertion, and so that
        // null can mean "not answered yet".
        picked[0] = null;
        // Minimal params: open a single file with one accept type. createIntent returns null, so
        // the picker the tests inspect must come from MainActivity itself.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        // Returning true means the client has taken over the request and will answer through the
        // callback.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void pickedFileReachesThePageThroughMainActivityResult() {
        MainActivity main = main(null);
        ShadowActivity.IntentForResult chooser = choose(main, main.xmlWvMWebView, "image/*");
        // The started intent is a chooser wrapper, and the actual GET_CONTENT picker travels in
        // its EXTRA_INTENT.
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertFalse(picker.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // 크롭 앱이 없으면 고른 그대로
        Uri image = Uri.parse("content://media/photo/1");
        // No crop activity is registered in this test, so the picked image goes straight back to
        // the page.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked[0]);
    }

    @Test
    public void pickedFileReachesTheWindowThatAskedForIt() {
        MainActivity main = main(null);
        Uri file = Uri.parse("content://files/3");
        // 팝업 창 안의 팝업 창이 고른 파일
        ShadowActivity.IntentForResult chooser = choose(main, windowOpen(windowOpen(main.xmlWvMWebView)), "");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);

        // 직접 연 창이 닫힌 뒤 메인 페이지가 고른 파일
        link(main.xmlWvMWebView, "wvm://openwindow?url=https://app-site.example/notice");
        link(main.xmlWvMWebView, "wvm://closewindow");
        chooser = choose(main, main.xmlWvMWebView, "");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);
    }

    @Test
    public void singleImageGoesThroughCropUnlessCropIsDisabled() throws Exception {
        ComponentName crop = new ComponentName("com.example.crop", "com.example.crop.CropActivity");
        // Registers a fake activity with a CROP filter for images, so the app finds a crop handler
        // for a single picked image.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(crop);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(crop, filter);
        MainActivity main = main(null);
        Uri image = Uri.parse("content://media/photo/2");
        Uri cropped = Uri.parse("content://media/photo/2-crop");

        ShadowActivity.IntentForResult chooser = choose(main, main.xmlWvMWebView, "image/*");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        // With a crop handler present, the picked image is sent to crop first, as the data of a
        // CROP request. The page callback stays unanswered until the crop result arrives.
        ShadowActivity.IntentForResult cropRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", cropRequest.intent.getAction());
        assertEquals(image, cropRequest.intent.getData());
        assertEquals(null, picked[0]);
        shadowOf(main).receiveResult(cropRequest.intent, Activity.RESULT_OK, new Intent().setData(cropped));
        assertArrayEquals(new Uri[]{cropped}, picked[0]);

        // Once crop is disabled, the same image is returned directly even though the crop activity
        // is still registered.
        main.xmlWvMWebView.setWvMDisableCropImage();
        chooser = choose(main, main.xmlWvMWebView, "image/*");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked[0]);
    }

    @Test
    public void multipleSelectionGivesEveryPickedFile() {
        MainActivity main = main(null);
        main.xmlWvMWebView.setWvMEnableMultipleSelected();
        ShadowActivity.IntentForResult chooser = choose(main, main.xmlWvMWebView, "");
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals("*/*", picker.getType());
        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");
        // The picked files come back as ClipData items, and the page must receive them in the same
        // order, first then second.
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{first, second}, picked[0]);

        chooser = choose(main, main.xmlWvMWebView, "");
        // A cancelled result with no data intent answers the page callback with null, so the page
        // is not left waiting.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, picked[0]);
    }
}
