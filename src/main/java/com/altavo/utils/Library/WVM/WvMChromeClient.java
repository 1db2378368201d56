/*
 * Handles the WebChromeClient side of a web view and reports to a CallBackReturnWvMChromeClient,
 * which must be set before pages load. The context must be an Activity, since the file chooser,
 * crop, full-screen video and location requests all cast it. Two round trips pass through the
 * Activity, and each keeps its pending WebView callback in a field until it is answered. File
 * selection returns through onActivityResult and may chain into a crop request. Location
 * permission returns through onRequestPermissionsResult. A full-screen video view is kept on the
 * window's decor view until it is hidden.
 */
package com.altavo.utils.Library.WVM;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * WvM 의 WebChromeClient: 로딩 표시, 새 창(팝업), 파일 선택, 콘솔 로그, 전체화면 동영상, 위치 권한.
 */
public class WvMChromeClient extends WebChromeClient {

	private static final String DEBUG_LOG = "[WvMChromeClient]";
	/**
	 * Public so the Activity can route its results here; onActivityResult and
	 * onRequestPermissionsResult act only on these codes.
	 */
	public static final int REQUEST_CODE_FILE_CHOOSER = 7401;
	public static final int REQUEST_CODE_CROP_IMAGE = 7402;
	public static final int REQUEST_CODE_GEOLOCATION = 7403;
	private CallBackReturnWvMChromeClient mCallBackReturnWvMChromeClient = null;
	private Context mContext = null;
	private boolean isEnableMultipleSelected = false;
	private boolean isDisableCropImage = false;
	private boolean isEnableShowConsoleLog = false;
	/**
	 * Tracks the loading edge so startLoading and stopLoading each fire once per load, not on
	 * every progress step.
	 */
	private boolean isLoading = false;

	// 파일 선택
	private ValueCallback<Uri[]> mFilePathCallback = null;
	/**
	 * Set per chooser from the first accept type; it decides whether a single result goes through
	 * the crop step.
	 */
	private boolean isImageChooser = false;
	/**
	 * File in the external cache that the crop activity is asked to write; used when the crop
	 * result carries no data URI.
	 */
	private Uri cropOutputUri = null;

	// 전체화면 동영상
	private View mCustomView = null;
	private CustomViewCallback mCustomViewCallback = null;

	// 위치 권한
	private String geolocationOrigin = null;
	private GeolocationPermissions.Callback mGeolocationCallback = null;

	//Delegate
	public interface CallBackReturnWvMChromeClient {
		void startLoading();
		void stopLoading();
		boolean onCreateWindowOverride(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);
		void openPopupWindow(WebView view);
		void closePopupWindow(WebView view);
	}

	public WvMChromeClient(Context context) {
		mContext = context;
	}

	public void setOnCallBackReturnWvMChromeClient(CallBackReturnWvMChromeClient customSetting) {
		this.mCallBackReturnWvMChromeClient = customSetting;
	}

	public void setEnableMultipleSelected() {
		isEnableMultipleSelected = true;
	}

	public void setDisableCropImage() {
		isDisableCropImage = true;
	}

	public void setEnableShowConsoleLog() {
		isEnableShowConsoleLog = true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// Example: progress 10, 50 and 100 gives one startLoading at 10 and one stopLoading at
		// 100.
		if (newProgress < 100 && !isLoading) {
			isLoading = true;
			mCallBackReturnWvMChromeClient.startLoading();
		} else if (newProgress >= 100 && isLoading) {
			isLoading = false;
			mCallBackReturnWvMChromeClient.stopLoading();
		}
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		// The callback may take over window creation entirely by returning true; otherwise a
		// default popup is built.
		if (mCallBackReturnWvMChromeClient.onCreateWindowOverride(view, isDialog, isUserGesture, resultMsg)) {
			return true;
		}
		WebView newWebView = new WebView(view.getContext());
		// The popup gets JavaScript and multi-window support so it can itself open or close
		// windows.
		newWebView.getSettings().setJavaScriptEnabled(true);
		newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		newWebView.getSettings().setSupportMultipleWindows(true);
		((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
		// Handing the new view to the transport and sending the message makes it the target of the
		// page's window.open; the host then shows it through openPopupWindow.
		resultMsg.sendToTarget();
		mCallBackReturnWvMChromeClient.openPopupWindow(newWebView);
		return true;
	}

	@Override
	public void onCloseWindow(WebView window) {
		super.onCloseWindow(window);
		mCallBackReturnWvMChromeClient.closePopupWindow(window);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		if (isEnableShowConsoleLog) {
			Log.d(DEBUG_LOG, consoleMessage.message() + " -- line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
			// Returning true marks the message as handled, so it is logged only under this tag.
			return true;
		}
		return super.onConsoleMessage(consoleMessage);
	}

	/**
	 * 파일 선택 창을 띄운다. 결과는 Activity 의 onActivityResult 에서 onActivityResult() 로 넘겨야 한다.
	 */
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		// A chooser still pending is answered with null, which the page sees as a cancel, so it is
		// not left open.
		if (mFilePathCallback != null) {
			mFilePathCallback.onReceiveValue(null);
		}
		mFilePathCallback = filePathCallback;
		String[] acceptTypes = fileChooserParams.getAcceptTypes();
		// Only the first accept type is used, and none or an empty first entry falls back to any
		// type. Example: image/png,image/jpeg gives image/png and marks this as an image chooser.
		String acceptType = (acceptTypes != null && acceptTypes.length > 0 && acceptTypes[0].length() > 0) ? acceptTypes[0] : "*/*";
		isImageChooser = acceptType.startsWith("image/");

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(acceptType);
		if (isEnableMultipleSelected) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		((Activity) mContext).startActivityForResult(Intent.createChooser(intent, "파일 선택"), REQUEST_CODE_FILE_CHOOSER);
		// true tells WebView that the chooser is handled and the callback will be answered later.
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results that arrive when no chooser is pending are ignored.
		if (mFilePathCallback == null) {
			return;
		}
		if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			if (resultCode == Activity.RESULT_OK && intent != null) {
				ClipData clipData = intent.getClipData();
				// Multiple selections arrive as ClipData; a single pick may come only as the data
				// URI.
				if (clipData != null) {
					for (int index = 0; index < clipData.getItemCount(); index++) {
						uris.add(clipData.getItemAt(index).getUri());
					}
				} else if (intent.getData() != null) {
					uris.add(intent.getData());
				}
			}
			// 이미지 한 장은 크롭을 거친다. 크롭 앱이 없으면 고른 그대로.
			if (uris.size() == 1 && isImageChooser && !isDisableCropImage) {
				// The timestamped name gives each crop its own file.
				cropOutputUri = Uri.fromFile(new File(mContext.getExternalCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg"));
				Intent crop = new Intent("com.android.camera.action.CROP");
				crop.setDataAndType(uris.get(0), "image/*");
				crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				crop.putExtra("crop", "true");
				crop.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
				// Only when some activity handles the crop action; otherwise the single picked
				// image is returned unchanged below.
				if (crop.resolveActivity(mContext.getPackageManager()) != null) {
					((Activity) mContext).startActivityForResult(crop, REQUEST_CODE_CROP_IMAGE);
					return;
				}
			}
			// No selection, a cancel or an empty result returns null, which tells the page that
			// nothing was chosen.
			returnFiles(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
		} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				// A URI returned by the crop activity is preferred, with the file it was asked to
				// write as the fallback.
				returnFiles(new Uri[]{(intent != null && intent.getData() != null) ? intent.getData() : cropOutputUri});
			} else {
				returnFiles(null);
			}
		}
	}

	private void returnFiles(Uri[] uris) {
		mFilePathCallback.onReceiveValue(uris);
		// Cleared so that a late result cannot answer the same callback twice.
		mFilePathCallback = null;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only one full-screen view is shown at a time; a second request is refused at once by
		// reporting it hidden.
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		mCustomView = view;
		// Added over the whole decor view with MATCH_PARENT so the video covers the activity's
		// content.
		mCustomViewCallback = callback;
		((ViewGroup) ((Activity) mContext).getWindow().getDecorView()).addView(view,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 전체화면 동영상이 떠 있으면 true
	 */
	public boolean isHideCustomView() {
		return mCustomView != null;
	}

	@Override
	public void onHideCustomView() {
		if (mCustomView == null) {
			return;
		}
		((ViewGroup) ((Activity) mContext).getWindow().getDecorView()).removeView(mCustomView);
		mCustomView = null;
		// The callback is told after the view is removed so the WebView can restore its inline
		// player.
		mCustomViewCallback.onCustomViewHidden();
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// If permission is already granted, the origin is allowed without prompting, and false
		// means the decision is not remembered.
		if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			callback.invoke(origin, true, false);
			return;
		}
		// Kept until onRequestPermissionsResult answers the prompt.
		geolocationOrigin = origin;
		mGeolocationCallback = callback;
		((Activity) mContext).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_GEOLOCATION);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CODE_GEOLOCATION || mGeolocationCallback == null) {
			return;
		}
		// Granted only if there is at least one result and every result is granted, e.g. fine and
		// coarse both granted gives true, coarse only gives false, and an empty array denies.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		mGeolocationCallback.invoke(geolocationOrigin, granted, false);
		mGeolocationCallback = null;
	}
}
