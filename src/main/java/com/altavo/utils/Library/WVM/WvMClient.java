package com.altavo.utils.Library.WVM;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * WvM 의 WebViewClient. 링크는 먼저 콜백에 묻고, 그 다음 wvm:// 링크와 다운로드 확장자를 처리한다.
 */
public class WvMClient extends WebViewClient {

	private static final String DEBUG_LOG = "[WvMClient]";
	private CallBackReturnWvMClient mCallBackReturnWvMClient = null;
	private Context mContext = null;
	private String[] useAllowDownloadFileExtList = null;
	/**
	 * Off by default, so an SSL error cancels the load unless custom handling is enabled and the
	 * callback approves.
	 */
	private boolean isCustomOnReceivedSslError = false;

	// 파일 업로드 종류
	public enum UploadType {
		IMAGE, VIDEO, AUDIO
	}

	//Delegate
	public interface CallBackReturnWvMClient {
		void onPageFinished();
		boolean shouldOverrideUrlLoading(WebView view, String url, Uri uri);
		void closeDirectOpenWindow();
		void closeDirectOpenWindowReturnUrl(String url);
		void reloadBrowser();
		void openDirectOpenWindow(String url);
		void closeBrowser();
		void openFileUpload(final UploadType type, final String mimeType, final String capture);
		boolean onReceivedSslError();
		void pageErrorConnectFail();
		Map<String, String> addHeaders(Map<String, String> baseHeader);
	}

	public WvMClient(Context context) {
		mContext = context;
	}

	public void setOnCallBackReturnWvMClient(CallBackReturnWvMClient customSetting) {
		this.mCallBackReturnWvMClient = customSetting;
	}

	/**
	 * 이 확장자의 파일 링크는 열지 않고 시스템(DownloadManager)에 다운로드를 맡긴다.
	 */
	public void setWvMAllowDownloadFileExt(String... allowDownloadFileExts) {
		useAllowDownloadFileExtList = allowDownloadFileExts;
	}

	/**
	 * true 면 Ssl 오류시 콜백이 허락할 때만 진행한다.
	 */
	public void setWvMIsUsedCustomOnReceivedSslError(boolean isUsed) {
		isCustomOnReceivedSslError = isUsed;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// The request-based override funnels into the string version so both entry points behave
		// the same.
		return shouldOverrideUrlLoading(view, request.getUrl().toString());
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (mCallBackReturnWvMClient.shouldOverrideUrlLoading(view, url, uri)) {
			return true;
		}
		if ("wvm".equals(uri.getScheme())) {
			// valueOf turns a missing host into the text "null", which falls through to the
			// unknown-link log instead of throwing.
			String host = String.valueOf(uri.getHost());
			if (host.equals("openwindow")) {
				mCallBackReturnWvMClient.openDirectOpenWindow(uri.getQueryParameter("url"));
			} else if (host.equals("closewindow")) {
				// closewindow with a url passes that URL back; without one, the window is just
				// closed.
				if (uri.getQueryParameter("url") != null) {
					mCallBackReturnWvMClient.closeDirectOpenWindowReturnUrl(uri.getQueryParameter("url"));
				} else {
					mCallBackReturnWvMClient.closeDirectOpenWindow();
				}
			} else if (host.equals("reload")) {
				mCallBackReturnWvMClient.reloadBrowser();
			} else if (host.equals("close")) {
				mCallBackReturnWvMClient.closeBrowser();
			} else if (host.equals("fileupload")) {
				String type = String.valueOf(uri.getQueryParameter("type")).toUpperCase();
				mCallBackReturnWvMClient.openFileUpload(type.equals("VIDEO") ? UploadType.VIDEO : type.equals("AUDIO") ? UploadType.AUDIO : UploadType.IMAGE,
						uri.getQueryParameter("accept"), uri.getQueryParameter("capture"));
			} else {
				Log.d(DEBUG_LOG, "unknown wvm link : " + url);
			}
			// Every wvm link is consumed, unknown ones included, so the view never tries to load
			// the custom scheme.
			return true;
		}
		if (isAllowDownloadFile(uri)) {
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// Saved under the public Downloads folder, with the URL's last path segment as the
			// file name.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
			return true;
		}
		// Loading here instead of returning false lets addHeaders apply to every in-page
		// navigation; true marks the URL as handled.
		view.loadUrl(url, mCallBackReturnWvMClient.addHeaders(new HashMap<String, String>()));
		return true;
	}

	private boolean isAllowDownloadFile(Uri uri) {
		// Only the path is checked, so a query after the file name does not hide the extension.
		// Example: /docs/a.PDF?x=1 with ext pdf matches.
		String path = String.valueOf(uri.getPath()).toLowerCase();
		if (useAllowDownloadFileExtList != null) {
			for (String ext : useAllowDownloadFileExtList) {
				if (path.endsWith("." + ext.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mCallBackReturnWvMClient.onPageFinished();
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		super.onReceivedError(view, request, error);
		// Failures of sub-resources such as images are ignored; only a failure of the main
		// document counts.
		if (request.isForMainFrame()) {
			mCallBackReturnWvMClient.pageErrorConnectFail();
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// The callback is asked only when custom handling is enabled; every other case cancels.
		if (isCustomOnReceivedSslError && mCallBackReturnWvMClient.onReceivedSslError()) {
			handler.proceed();
		} else {
			handler.cancel();
		}
	}
}
