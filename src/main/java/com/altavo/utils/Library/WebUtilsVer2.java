/*
 * Sends one HTTP GET or POST set up by chained setters and reports back through
 * CallBackReturnResult. request() runs on the caller's thread: it takes the Connector, builds the
 * headers, calls init, ready and readyComplete in that order, may show a progress dialog, then
 * starts a thread that runs connect(). connect() encodes the parameters, performs the exchange,
 * optionally copies Set-Cookie values into CookieManager or saves a download, and posts the
 * outcome to the main looper. There the dialog is dismissed, the Connector released and either
 * error or complete called.
 */
package com.altavo.utils.Library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 서버와 HTTP(S) 통신. 요청은 별도 스레드에서 하고 결과는 메인 스레드의 콜백으로 돌려준다.
 */
public class WebUtilsVer2 {

	private static final String DEBUG_LOG = "[WebUtilsVer2]";
	/**
	 * Static, so while any instance still using it has a request in flight, request() on every
	 * other such instance only reports isRunning.
	 */
	private static final Connector sharedConnector = new Connector();	// 공용 커넥터: 한 번에 하나만 요청
	private CallBackReturnResult mCallBackReturnResult = null;
	private Context mContext = null;
	/**
	 * Bound to the main looper so dialog dismissal and the result callbacks run on the UI thread
	 * although connect() runs on a worker thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Connector mConnector = sharedConnector;
	private ProgressDialog mProgressDialog = null;

	// 구성 정보
	private boolean isLoadingAlert = false;
	private String loadingAlertComment = "";
	private boolean isPrintLog = false;
	private boolean isPrintLogDetail = false;
	private boolean isProtocalCookie = false;
	private boolean isProtocalPOST = false;
	private boolean isFileDownload = false;
	private String downloadFileName = "";
	private String downloadDir = "";
	/**
	 * Empty by default, which yields no query string; keys and values are paired by index.
	 */
	private String[] parametersKey = new String[0];
	private String[] parametersValue = new String[0];
	/**
	 * Null means no User-Agent header is sent.
	 */
	private String userAgent = null;
	private String requestComment = "";
	private String requestUrl = "";

	//Delegate
	public interface CallBackReturnResult {
		ProgressDialog catchLoadingAlertCustomOption(ProgressDialog progressDialog);
		void isRunning();
		void init(String[] requestHeader);
		ExchangeParameter ready(String[] requestHeader, ExchangeParameter exchangeParameter);
		boolean readyComplete();
		void error(int code, String msg);
		void complete(String[] responseHeader, String responseBody);
	}

	/**
	 * 요청 파라미터 key / value. ready() 에서 새 값을 돌려주면 그 값으로 요청한다.
	 */
	public static class ExchangeParameter {
		public String[] keys;
		public String[] values;

		public ExchangeParameter(String[] keys, String[] values) {
			this.keys = keys;
			this.values = values;
		}
	}

	// 한 번에 하나의 요청만 맡는다.
	private static class Connector {
		private boolean running = false;

		/**
		 * Returns true only for the caller that switches running from false to true; later callers
		 * get false until release().
		 */
		synchronized boolean acquire() {
			if (running) {
				return false;
			}
			running = true;
			return true;
		}

		synchronized void release() {
			running = false;
		}
	}

	public WebUtilsVer2(Context context) {
		mContext = context;
	}

	/**
	 * A private Connector means this instance neither waits for nor blocks instances still on the
	 * shared one.
	 */
	public WebUtilsVer2 enableNewInstanceConnector() {
		mConnector = new Connector();
		return this;
	}

	public WebUtilsVer2 enableLoadingAlert() {
		isLoadingAlert = true;
		return this;
	}

	public WebUtilsVer2 setLoadingAlertComment(String comment) {
		loadingAlertComment = comment;
		return this;
	}

	public WebUtilsVer2 enablePrintLog() {
		isPrintLog = true;
		return this;
	}

	/**
	 * Detail logging also turns on normal logging, because printLog checks isPrintLogDetail for
	 * detail lines only.
	 */
	public WebUtilsVer2 enablePrintLogDetail() {
		isPrintLog = true;
		isPrintLogDetail = true;
		return this;
	}

	public WebUtilsVer2 enableProtocalCookie() {
		isProtocalCookie = true;
		return this;
	}

	public WebUtilsVer2 enableProtocalPOST() {
		isProtocalPOST = true;
		return this;
	}

	public WebUtilsVer2 enableFileDownloadLocalStorageDir() {
		isFileDownload = true;
		return this;
	}

	/**
	 * @param fileName 저장할 파일 이름, 비어 있으면 응답 헤더나 url 의 이름
	 * @param dir 저장할 폴더
	 */
	public WebUtilsVer2 addFileDownLoadParameter(String fileName, String dir) {
		downloadFileName = fileName;
		downloadDir = dir;
		return this;
	}

	public WebUtilsVer2 addParameters(String[] keys, String[] values) {
		parametersKey = keys;
		parametersValue = values;
		return this;
	}

	public WebUtilsVer2 addUserAgent(String agent) {
		userAgent = agent;
		return this;
	}

	public WebUtilsVer2 setReqeustCommentStr(String comment) {
		requestComment = comment;
		return this;
	}

	public WebUtilsVer2 setReqeustUrlStr(String url) {
		requestUrl = url;
		return this;
	}

	public WebUtilsVer2 setOnCallBackReturnResult(CallBackReturnResult customSetting) {
		this.mCallBackReturnResult = customSetting;
		return this;
	}

	public void request() {
		// When the Connector is busy nothing is sent and isRunning is the only callback made.
		if (!mConnector.acquire()) {
			mCallBackReturnResult.isRunning();
			return;
		}

		// 요청 헤더
		final ArrayList<String[]> headers = new ArrayList<String[]>();
		if (userAgent != null) {
			// Appends the given agent to the system http.agent value; with an empty http.agent,
			// trim leaves just the given agent.
			headers.add(new String[]{"User-Agent", (System.getProperty("http.agent", "") + " " + userAgent).trim()});
		}
		if (isProtocalCookie) {
			String cookie = CookieManager.getInstance().getCookie(requestUrl);
			if (cookie != null) {
				headers.add(new String[]{"Cookie", cookie});
			}
		}
		String[] requestHeader = joinHeaders(headers);
		// init and ready get the headers as "Name: value" strings; connect() sends the name/value
		// pairs from the list itself.
		mCallBackReturnResult.init(requestHeader);

		// A non-null result overwrites the instance's parameter fields, so it also applies to
		// later request() calls on this object; null keeps the current ones.
		ExchangeParameter exchange = mCallBackReturnResult.ready(requestHeader, new ExchangeParameter(parametersKey, parametersValue));
		if (exchange != null) {
			parametersKey = exchange.keys;
			parametersValue = exchange.values;
		}
		// A false readyComplete ends the request here: the Connector is freed and neither error
		// nor complete is called.
		if (!mCallBackReturnResult.readyComplete()) {
			mConnector.release();
			return;
		}

		if (isLoadingAlert) {
			ProgressDialog pd = new ProgressDialog(mContext);
			pd.setMessage(loadingAlertComment);
			pd.setCancelable(false);
			// The callback may adjust the prepared dialog or return another one; null keeps the
			// prepared one.
			ProgressDialog custom = mCallBackReturnResult.catchLoadingAlertCustomOption(pd);
			mProgressDialog = custom != null ? custom : pd;
			mProgressDialog.show();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				connect(headers);
			}
		}).start();
	}

	private void connect(List<String[]> headers) {
		// These defaults are reported on early failure, e.g. code stays -1 when the exception
		// comes before a response code is read.
		int code = -1;
		String message = "";
		String[] responseHeader = new String[0];
		String body = null;
		try {
			String query = "";
			for (int index = 0; index < parametersKey.length; index++) {
				query += (index > 0 ? "&" : "") + URLEncoder.encode(parametersKey[index], "UTF-8") + "="
						+ URLEncoder.encode(parametersValue[index] == null ? "" : parametersValue[index], "UTF-8");
			}
			String url = requestUrl;
			if (!isProtocalPOST && query.length() > 0) {
				// For GET the query joins the URL, e.g. a URL ending in "?x=1" with keys {a, b}
				// and values {"1", null} ends in "?x=1&a=1&b="; for POST it becomes the form body
				// below.
				url += (url.contains("?") ? "&" : "?") + query;
			}
			printLog("[" + requestComment + "] " + (isProtocalPOST ? "POST " : "GET ") + url, false);
			printLog("parameters : " + query + " / headers : " + Arrays.toString(joinHeaders(headers)), true);

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// An expired connect or read timeout throws and is handled by the catch below.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			for (String[] header : headers) {
				conn.setRequestProperty(header[0], header[1]);
			}
			if (isProtocalPOST) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			}
			code = conn.getResponseCode();
			message = conn.getResponseMessage();

			ArrayList<String[]> received = new ArrayList<String[]>();
			for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
				for (String value : entry.getValue()) {
					// HttpURLConnection lists the status line under a null key, so it is left out
					// of responseHeader; Set-Cookie values are still stored for requestUrl when
					// cookie handling is on.
					if (entry.getKey() != null) {
						received.add(new String[]{entry.getKey(), value});
					}
					if (isProtocalCookie && "Set-Cookie".equalsIgnoreCase(entry.getKey())) {
						CookieManager.getInstance().setCookie(requestUrl, value);
					}
				}
			}
			responseHeader = joinHeaders(received);

			// Status 400 and above is a failure: normally body stays null and error(code, message)
			// follows, but in download mode a JSON body with error true is built and complete is
			// called instead.
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				body = isFileDownload ? downloadResult(true, null, code + " " + message) : null;
			} else {
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int read; (read = is.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, read);
				}
				is.close();
				// The whole body is held in memory and decoded as UTF-8 regardless of the declared
				// charset; in download mode it is written to a file and the body becomes the JSON
				// result.
				body = isFileDownload ? saveFile(conn, bytes.toByteArray()) : bytes.toString("UTF-8");
			}
			conn.disconnect();
		} catch (Exception e) {
			message = String.valueOf(e);
			body = isFileDownload ? downloadResult(true, null, message) : null;
		}
		printLog("[" + requestComment + "] " + code + " " + message, false);
		printLog("body : " + body, true);

		final int resultCode = code;
		final String resultMessage = message;
		final String[] resultHeader = responseHeader;
		final String resultBody = body;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// Released before the callback runs, so the callback may start another request on
				// the same Connector.
				mConnector.release();
				if (resultBody == null) {
					mCallBackReturnResult.error(resultCode, resultMessage);
				} else {
					mCallBackReturnResult.complete(resultHeader, resultBody);
				}
			}
		});
	}

	// 파일 이름: 지정한 이름, 없으면 Content-Disposition 의 filename, 그것도 없으면 url 의 마지막 경로
	private String saveFile(HttpURLConnection conn, byte[] data) throws Exception {
		String name = downloadFileName;
		// Example: a header of attachment; filename="a.pdf"; size=10 leaves "a.pdf; size=10" after
		// quotes are removed, and the split keeps "a.pdf".
		String disposition = conn.getHeaderField("Content-Disposition");
		if (name.length() == 0 && disposition != null && disposition.contains("filename=")) {
			name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").split(";")[0].trim();
		}
		if (name.length() == 0) {
			String path = new URL(requestUrl).getPath();
			// Falls back to the last path segment, e.g. a path "/files/b.zip" gives "b.zip".
			name = path.substring(path.lastIndexOf('/') + 1);
		}
		File dir = new File(downloadDir);
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(data);
		fos.close();
		return downloadResult(false, file, "");
	}

	private String downloadResult(boolean error, File file, String message) {
		try {
			// The result is a JSON object with error, path (empty when no file) and message.
			return new JSONObject().put("error", error).put("path", file == null ? "" : file.getAbsolutePath())
					.put("message", message).toString();
		} catch (Exception e) {
			return "{\"error\":true}";
		}
	}

	private static String[] joinHeaders(List<String[]> headers) {
		String[] joined = new String[headers.size()];
		for (int index = 0; index < joined.length; index++) {
			joined[index] = headers.get(index)[0] + ": " + headers.get(index)[1];
		}
		return joined;
	}

	private void printLog(String msg, boolean isDetail) {
		// Detail lines need isPrintLogDetail, other lines need isPrintLog.
		if (isDetail ? isPrintLogDetail : isPrintLog) {
			Log.d(DEBUG_LOG, msg);
		}
	}
}
