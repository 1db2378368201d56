/*
 * Extends the platform WebView into a preconfigured browser. Construction checks a global
 * WvMConfig, turns on JavaScript, multiple windows, storage and zoom, and installs a WvMClient and
 * a WvMChromeClient. Their callbacks are relayed to one CallBackReturnWvM set by the host. Pop-up
 * and direct windows appear in a single WvMOpenWindow; each new one dismisses the last and gets
 * copies of the menu bar, user agent, download and SSL settings held in this view's fields.
 * loadUrlWvM sends stored parameters and headers as a GET query or as a background POST, and the
 * host must forward activity results, permission results, pause and resume to this view.
 */
package com.altavo.utils.Library.WVM;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WvMWebView extends WebView {
	
	private static final String DEBUG_LOG = "[WvMWebView]";	
	/**
	 * Host callback target where client events end. Relays such as startLoading wrap the call in
	 * try, so an unset target only logs there; shouldOverrideUrlLoading, openFileUpload and
	 * onReceivedSslError call it directly, so it must be set before pages load.
	 */
	private CallBackReturnWvM mCallBackReturnWvM = null;
	private Context mContext = null;
	/**
	 * Self reference so the anonymous callbacks below can reach this view's loadUrl, reload and
	 * onTouchEvent.
	 */
	private WvMWebView mWvMWebView = null;
	private WvMClient mWvMClient = null;
	private WvMChromeClient mWvMChromeClient = null;
	private WvMOpenWindow mWvMOpenWindow = null;
	/**
	 * View built by openDirectOpenWindow for a direct window. While it is non-null, activity
	 * results, pause and resume are routed to it; the window's dismiss callback sets it back to
	 * null.
	 */
	private WvMWebView mWvMWebViewClone = null;
	/**
	 * Parallel arrays: parametersValue[i] belongs to parametersKey[i], so the value array must be
	 * at least as long as the key array or loadUrlWvM throws ArrayIndexOutOfBoundsException.
	 */
	private String[] parametersKey = null;
	private String[] parametersValue = null;	
	/**
	 * Header pairs matched by index, with the same length rule as the parameter arrays.
	 */
	private String[] putHeadersKey = null;
	private String[] putHeadersValue = null;
	/**
	 * loadUrlWvM sends a request only for POST or GET; with null here it only logs.
	 */
	private WebViewUtils_protocol mWebViewUtils_protocol = WebViewUtils_protocol.GET;
	/**
	 * Gates the addHeaders relay; while false, the map from WvMClient passes through unchanged.
	 */
	private boolean IS_USE_PUBLIC_ADD_HEADERS = false;
	/**
	 * Created lazily by the first startLoading and reused after that.
	 */
	private ProgressBarDialog mOnLoadingDialog = null;

	// 구성 정보 확인.
	private boolean IS_USE_PROCESS_LOADING_ANIMATION_BAR = true;
	/**
	 * Set by setWvMChangeUserAgent; tells the window code that strUserAgent is a full replacement
	 * rather than a suffix.
	 */
	private boolean IS_CHANGE_USER_AGENT = false;
	/**
	 * Holds either the space-prefixed suffix from setWvMAddUserAgent or the whole string from
	 * setWvMChangeUserAgent.
	 */
	private String strUserAgent = "";
	private boolean isOpenWindowCustomBackgroundHide = false;
	
	// 구성 변경값 기본 지정. 
	private boolean isOpenWindowCustomBackgroundColor = false;
	/**
	 * Each value here is paired with an is... flag, and a window receives the value, even 0 or
	 * empty, only when its flag is true.
	 */
	private int openWindowMenubarBackgroundColor = 0;
	private boolean isOpenWindowCustomBackgroundResource = false;
	private int openWindowMenubarBackgroundResource = 0;
	private boolean isOpenWindowCustomBtnCloseLabel = false;
	private String openWindowMenubarBtnCloseLabel = "";
	private boolean isOpenWindowCustomBtnCloseLabelColor = false;
	private int openWindowMenubarBtnCloseLabelColor = 0;
	private boolean isOpenWindowCustomTxtTitleLabel = false;
	private String openWindowMenubarTxtTitleLabel = "";
	private boolean isOpenWindowCustomTxtTitleLabelColor = false;
	private int openWindowMenubarTxtTitleLabelColor = 0;
	private boolean isEnableMultipleSelected = false;
	private boolean isDisableCropImage = false;
	private boolean isEnableShowConsoleLog = false;

	
	/**
	 * Download extension filter; null until setWvMAllowDownloadFileExt is called. Passed to
	 * WvMClient and to each window opened afterwards.
	 */
	private String[] useAllowDownloadFileExtList = null;
	private boolean isCustomOnReceivedSslError = false;

	//Delegate
	public interface CallBackReturnWvM{
		/**
		 * Each relay in init calls the matching method here; boolean results go back unchanged to
		 * the client that asked.
		 */
		void startLoading();
		void stopLoading();
		void onPageFinished();
		boolean shouldOverrideUrlLoading(WebView view, String url, Uri uri);
		boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url, Uri uri);
		boolean onCreateWindowOverride(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);
		void onCloseWindow();
		void closeBrowser();
        void openFileUpload(final WvMClient.UploadType type, final String mimeType, final String capture);
        boolean onReceivedSslError();
        void pageErrorConnectFail();
	}
	
	/**
	 * Stores the host callback and returns this view so calls can be chained.
	 */
	public WvMWebView setOnCallBackReturnWvM(CallBackReturnWvM customSetting){
		this.mCallBackReturnWvM = customSetting;
		return WvMWebView.this;
	}
	
	/**
	 * Every constructor ends in init, so a missing or rejected WvMConfig makes construction throw.
	 */
	public WvMWebView(Context context) {
		super(context);
		init(context);
	}
	
	public WvMWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	public WvMWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context){


		// Customize default setting.
		WvMConfig.create(context);
		// create runs first so getInstance has something to check; a null or rejected instance
		// throws a RuntimeException and no view is built.
		if(WvMConfig.getInstance() == null || WvMConfig.getInstance().isReject()) {
			Log.e(DEBUG_LOG, WvMConfig.ERROR_MESSAGE);
			throw new RuntimeException(WvMConfig.ERROR_MESSAGE);
		}

		mContext = context;
		mWvMWebView = this;
		

		// With script windows and multiple-window support both on, window.open and target=_blank
		// reach WebChromeClient.onCreateWindow in the installed chrome client instead of replacing
		// this page.
		getSettings().setJavaScriptEnabled(true);			
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setSupportMultipleWindows(true);
		getSettings().setAppCacheEnabled(true);
		getSettings().setSaveFormData(true);
		getSettings().setSavePassword(true);
		getSettings().setSupportZoom(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(false);
		getSettings().setAllowContentAccess(true);
		getSettings().setAllowFileAccess(true);
		setVerticalScrollBarEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		// Autoplay without a tap is allowed from API 17 on, except on API 19, where the setting
		// keeps its default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		getSettings().setDomStorageEnabled(true);
		
		// API 19 and up use a hardware layer and API 11 to 18 a software layer; older versions
		// lack setLayerType and are skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Above API 18 the cache mode is reset to LOAD_DEFAULT; above API 14 text zoom is fixed at
		// 100 percent.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {			
			getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			getSettings().setTextZoom(100);
		}
		

		
		// set client. 
		mWvMClient = new WvMClient(mContext);
		// init runs inside the constructor, before any setter can be called, so here the extension
		// list is still null and the SSL flag false; the setters forward later values straight to
		// mWvMClient.
		mWvMClient.setWvMAllowDownloadFileExt(useAllowDownloadFileExtList);
		mWvMClient.setWvMIsUsedCustomOnReceivedSslError(isCustomOnReceivedSslError);
		mWvMClient.setOnCallBackReturnWvMClient(new WvMClient.CallBackReturnWvMClient() {
			
			@Override
			public void onPageFinished() {
				// Wrapped so an unset or throwing host callback is only logged.
				try {
					mCallBackReturnWvM.onPageFinished();
				} catch(Exception e){
					Log.d(DEBUG_LOG,"[openPopupWindow] error onPageFinished()");
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url, Uri uri) {
				return mCallBackReturnWvM.shouldOverrideUrlLoading(view, url, uri);
			}

			@Override
			public void closeDirectOpenWindow() {
				// Dismisses and forgets the current window; with none open it does nothing.
				if (mWvMOpenWindow != null) {
					mWvMOpenWindow.dismiss();
					mWvMOpenWindow = null;					
				}
			}

			@Override
			public void closeDirectOpenWindowReturnUrl(String url) {
				// Loads the given URL in this main view, not in the window.
				mWvMWebView.loadUrl(url);
			}

			@Override
			public void reloadBrowser() {
				mWvMWebView.reload();
			}
			
			@Override
			public void openDirectOpenWindow(String url) {				
								
				Log.d(DEBUG_LOG,"[openDirectOpenWindow]");				
				// Only one window is kept: the previous one is dismissed and the old clone
				// reference dropped before a new one is built.
				if (mWvMOpenWindow != null) {
					mWvMOpenWindow.dismiss();
					mWvMOpenWindow = null;
				}
				if(mWvMWebViewClone != null){
					mWvMWebViewClone = null;
				}
				
				// The clone is a full WvMWebView whose host callbacks all do nothing, so its page
				// events stay away from this view's host; window-level events come back through
				// the WvMOpenWindow callback below.
				mWvMWebViewClone = new WvMWebView(mContext);
				mWvMWebViewClone.setOnCallBackReturnWvM(new CallBackReturnWvM() {						
					@Override
					public void startLoading() {
						// no work.						
					}
					
					@Override
					public void stopLoading() {
						// no work.	
					}
					
					@Override
					public void onPageFinished() {
						// no work.	
					}
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url, Uri uri) {
						// no work.
						return false;
					}
	
					@Override
					public boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url, Uri uri) {
						// no work.
						return false;
					}
	
					@Override
					public boolean onCreateWindowOverride(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
						// no work.
						return false;
					}
	
					@Override
					public void onCloseWindow() {
						// no work.
					}
	
					@Override
					public void closeBrowser() {
						// no work.
					}
					
					@Override
	                public void openFileUpload(final WvMClient.UploadType type, final String mimeType, final String capture) {
						// no work.
	                }
	
					@Override
					public boolean onReceivedSslError() {
						// no work.
						return false;
					}

					@Override
					public void pageErrorConnectFail() {
						// no work.
					}

				});
				
				mWvMWebViewClone.loadUrlWvM(url);
				mWvMOpenWindow = new WvMOpenWindow(mContext, mWvMWebViewClone).setOnCallBackReturnWvMOpenWindow(new WvMOpenWindow.CallBackReturnWvMOpenWindow() {
					
					@Override
					public void dismiss() {
						Log.d(DEBUG_LOG,"[openDirectOpenWindow] call ... dismiss ");
						// Clearing the clone stops onActivityResult, onWvMPause and onWvMResume
						// from routing to a view that has closed.
						mWvMWebViewClone = null;
						mCallBackReturnWvM.onCloseWindow();
					}
					
					@Override
					public boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url, Uri uri) {
						Log.d(DEBUG_LOG,"[openDirectOpenWindow] call ... shouldOverrideUrlLoadingOpenWindow ");
						return mCallBackReturnWvM.shouldOverrideUrlLoadingOpenWindow(view, url, uri);
					}

					@Override
					public boolean onReceivedSslError() {
						Log.d(DEBUG_LOG,"[openDirectOpenWindow] call ... onReceivedSslError ");
						return mCallBackReturnWvM.onReceivedSslError();
					}
					
				});
				// The stored suffix is always passed; the same string is passed again as a full
				// replacement only when setWvMChangeUserAgent was used.
				mWvMOpenWindow.setWvMAddUserAgent(strUserAgent);
				if (IS_CHANGE_USER_AGENT) {
					mWvMOpenWindow.setWvMChangeUserAgent(strUserAgent);
				}
				mWvMOpenWindow.setAllowDownloadFileExt(useAllowDownloadFileExtList);
				mWvMOpenWindow.setWvMIsUsedCustomOnReceivedSslError(isCustomOnReceivedSslError);
				if (isOpenWindowCustomTxtTitleLabel) {
					mWvMOpenWindow.setChangeTxtTitleLabel(openWindowMenubarTxtTitleLabel);
				}
				if (isOpenWindowCustomBtnCloseLabel) {
					mWvMOpenWindow.setChangeBtnCloseLabel(openWindowMenubarBtnCloseLabel);
				}
				if (isOpenWindowCustomTxtTitleLabelColor) {
					mWvMOpenWindow.setChangeTxtTitleLabelColor(openWindowMenubarTxtTitleLabelColor);
				}
				if (isOpenWindowCustomBtnCloseLabelColor) {
					mWvMOpenWindow.setChangeBtnCloseLabelColor(openWindowMenubarBtnCloseLabelColor);
				}
				if (isOpenWindowCustomBackgroundColor) {
					mWvMOpenWindow.setChangeMenuBarBackgroundColor(openWindowMenubarBackgroundColor);
				}
				if (isOpenWindowCustomBackgroundResource) {
					mWvMOpenWindow.setChangeMenuBarBackgroundResource(openWindowMenubarBackgroundResource);
				}
				// The menu bar is set on both branches, so each new window follows the current
				// hide flag.
				if (isOpenWindowCustomBackgroundHide) {
					mWvMOpenWindow.setDisableMenuBar();
				} else {
					mWvMOpenWindow.setEnableMenuBar();
				}
				if(isEnableMultipleSelected){
					mWvMOpenWindow.setEnableMultipleSelected();
				}
				if(isDisableCropImage){
					mWvMOpenWindow.setDisableCropImage();
				}
				if(isEnableShowConsoleLog){
					mWvMOpenWindow.setEnableShowConsoleLog();
				}
				// Shown only after every setting above is applied.
				mWvMOpenWindow.show();

			}
			
			@Override
			public void closeBrowser() {
				try {
					mCallBackReturnWvM.closeBrowser();
				} catch(Exception e){
					Log.d(DEBUG_LOG,"[openPopupWindow] error closeBrowser()");
				}
			}
			
			@Override
            public void openFileUpload(final WvMClient.UploadType type, final String mimeType, final String capture) {
				// Called without a guard, so the host callback must be set before a page asks for
				// a file.
				mCallBackReturnWvM.openFileUpload(type, mimeType, capture);
            }

			@Override
			public boolean onReceivedSslError() {
				return mCallBackReturnWvM.onReceivedSslError();
			}

			@Override
			public void pageErrorConnectFail() {
				try {
					mCallBackReturnWvM.pageErrorConnectFail();
				} catch(Exception e){
					Log.d(DEBUG_LOG,"[openPopupWindow] error pageErrorConnectFail()");
				}
			}

			@Override
			public Map<String, String> addHeaders(Map<String, String> baseHeader) {
				// Copies the stored header pairs into the map from WvMClient and returns that same
				// map; with the flag off or no keys, it comes back untouched.
				if (IS_USE_PUBLIC_ADD_HEADERS && putHeadersKey != null) {
					for (int index = 0; index < putHeadersKey.length; index++) {
						baseHeader.put(putHeadersKey[index], putHeadersValue[index]);
					}
				}
				return baseHeader;
			}

		});
		setWebViewClient(mWvMClient);
		
		// set chromeClient.
		mWvMChromeClient = new WvMChromeClient(mContext);
		// These flags are still false during construction; setWvMEnableMultipleSelected and the
		// related setters call the chrome client directly afterwards.
		if(isEnableMultipleSelected){
			mWvMChromeClient.setEnableMultipleSelected();
		}
		if(isDisableCropImage){
			mWvMChromeClient.setDisableCropImage();				
		}
		if(isEnableShowConsoleLog){
			mWvMChromeClient.setEnableShowConsoleLog();				
		}
		mWvMChromeClient.setOnCallBackReturnWvMChromeClient(new WvMChromeClient.CallBackReturnWvMChromeClient() {
			
			@Override
			public void startLoading() {
				// The dialog is built once and reused. Touches it receives are passed to this
				// view's onTouchEvent so the page still responds while it is shown.
				if(IS_USE_PROCESS_LOADING_ANIMATION_BAR){					
					// Startting Dialog.
					if(mOnLoadingDialog == null){
						mOnLoadingDialog = new ProgressBarDialog(mContext);
						mOnLoadingDialog.setOnCallBackReturnData(new ProgressBarDialog.CallBackReturnData() {
							
							@Override
							public void toTouchEvent(MotionEvent touchEvent){
								mWvMWebView.onTouchEvent(touchEvent);
							}
						});
					}
					mOnLoadingDialog.show();
				}
				try {
					mCallBackReturnWvM.startLoading();
				} catch(Exception e){
					Log.d(DEBUG_LOG,"[openPopupWindow] error startLoading()");
				}
			}
			
			@Override
			public void stopLoading() {				
				// The null check covers a stop that arrives before any start has built the dialog.
				if(IS_USE_PROCESS_LOADING_ANIMATION_BAR && mOnLoadingDialog != null){
					mOnLoadingDialog.dismiss();
				}
				try {
					mCallBackReturnWvM.stopLoading();
				} catch(Exception e){
					Log.d(DEBUG_LOG,"[openPopupWindow] error stopLoading()");
				}
			}
			
			@Override
			public boolean onCreateWindowOverride(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {						
				return mCallBackReturnWvM.onCreateWindowOverride(view, isDialog, isUserGesture, resultMsg);
			}
			
			@Override
			public void closePopupWindow(WebView view){
				
				// getUrl is only needed for the log, so any failure there is swallowed.
				try {
					Log.d(DEBUG_LOG,"[closePopupWindow] : "+view.getUrl());
				} catch(Exception e) {}
				if (mWvMOpenWindow != null) {
					mWvMOpenWindow.dismiss();
					mWvMOpenWindow = null;
				}
			}
			
			@Override
			public void openPopupWindow(WebView view){
								
				Log.d(DEBUG_LOG,"[openPopupWindow]");				
				if (mWvMOpenWindow != null) {
					Log.d(DEBUG_LOG,"[openPopupWindow] ... not null openwindow");
					mWvMOpenWindow.dismiss();
					mWvMOpenWindow = null;
				}
				// Unlike openDirectOpenWindow, this window wraps the WebView the chrome client
				// supplied for the pop-up, and its dismiss callback leaves mWvMWebViewClone alone.
				mWvMOpenWindow = new WvMOpenWindow(mContext, view).setOnCallBackReturnWvMOpenWindow(new WvMOpenWindow.CallBackReturnWvMOpenWindow() {
					
					@Override
					public void dismiss() {
						Log.d(DEBUG_LOG,"[openPopupWindow] call ... dismiss ");
						mCallBackReturnWvM.onCloseWindow();
					}
					
					@Override
					public boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url, Uri uri) {
						Log.d(DEBUG_LOG,"[openPopupWindow] call ... shouldOverrideUrlLoadingOpenWindow ");
						return mCallBackReturnWvM.shouldOverrideUrlLoadingOpenWindow(view, url, uri);
					}

					@Override
					public boolean onReceivedSslError() {
						Log.d(DEBUG_LOG,"[openPopupWindow] call ... onReceivedSslError ");
						return mCallBackReturnWvM.onReceivedSslError();
					}

				});
				mWvMOpenWindow.setWvMAddUserAgent(strUserAgent);
				if (IS_CHANGE_USER_AGENT) {
					mWvMOpenWindow.setWvMChangeUserAgent(strUserAgent);
				}
				mWvMOpenWindow.setAllowDownloadFileExt(useAllowDownloadFileExtList);
				mWvMOpenWindow.setWvMIsUsedCustomOnReceivedSslError(isCustomOnReceivedSslError);
				if (isOpenWindowCustomTxtTitleLabel) {
					mWvMOpenWindow.setChangeTxtTitleLabel(openWindowMenubarTxtTitleLabel);
				}
				if (isOpenWindowCustomBtnCloseLabel) {
					mWvMOpenWindow.setChangeBtnCloseLabel(openWindowMenubarBtnCloseLabel);
				}
				if (isOpenWindowCustomTxtTitleLabelColor) {
					mWvMOpenWindow.setChangeTxtTitleLabelColor(openWindowMenubarTxtTitleLabelColor);
				}
				if (isOpenWindowCustomBtnCloseLabelColor) {
					mWvMOpenWindow.setChangeBtnCloseLabelColor(openWindowMenubarBtnCloseLabelColor);
				}
				if (isOpenWindowCustomBackgroundColor) {
					mWvMOpenWindow.setChangeMenuBarBackgroundColor(openWindowMenubarBackgroundColor);
				}
				if (isOpenWindowCustomBackgroundResource) {
					mWvMOpenWindow.setChangeMenuBarBackgroundResource(openWindowMenubarBackgroundResource);
				}
				if (isOpenWindowCustomBackgroundHide) {
					mWvMOpenWindow.setDisableMenuBar();
				} else {
					mWvMOpenWindow.setEnableMenuBar();
				}
				if(isEnableMultipleSelected){
					mWvMOpenWindow.setEnableMultipleSelected();
				}
				if(isDisableCropImage){
					mWvMOpenWindow.setDisableCropImage();
				}
				if(isEnableShowConsoleLog){
					mWvMOpenWindow.setEnableShowConsoleLog();
				}
				mWvMOpenWindow.show();

			}
            
		});		
		setWebChromeClient(mWvMChromeClient);		
		
	}

	/**
	 * Sends a result to exactly one receiver, in priority order: the direct-window clone if
	 * present, else a showing window, else the chrome client. The clone passes it on through its
	 * own copy of this method.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Log.d(DEBUG_LOG,"WvMWebView.onActivityResult ... ");
        if(mWvMWebViewClone != null){
            mWvMWebViewClone.onActivityResult(requestCode, resultCode, intent);
        } else if(mWvMWebView != null && mWvMChromeClient != null){
            if(mWvMOpenWindow != null && mWvMOpenWindow.isShowing()){
                mWvMOpenWindow.onActivityResult(requestCode, resultCode, intent);
            } else if(mWvMChromeClient != null){
                mWvMChromeClient.onActivityResult(requestCode, resultCode, intent);
            }
        }
	}
	
    public void onWvMResume() {
        Log.d(DEBUG_LOG,"[WvMWebView][onWvMResume]");
        // From API 11, the public onResume and resumeTimers are called on each view in its own
        // try, so one failure does not stop the rest. resumeTimers is process-wide and restarts
        // timers for every WebView.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try{
                this.mWvMWebView.onResume();                
                this.mWvMWebView.resumeTimers();
            } catch(Exception e) {
                Log.d(DEBUG_LOG,"[WvMWebView][onWvMResume] not working.");                
            }
            if(this.mWvMWebViewClone != null) {
                try{
                    mWvMWebViewClone.onResume();                                
                    mWvMWebViewClone.resumeTimers();
                } catch(Exception e) {
                    Log.d(DEBUG_LOG,"[openDirectOpenWindow][onWvMResume] not working.");                    
                }
            }
            if(mWvMOpenWindow != null){
            	mWvMOpenWindow.onResume();
            }
        } else {
            // Below API 11, WebView.onResume is reached by reflection; timers are not resumed on
            // this path and the window is not told.
            try {
                Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null)
                        .invoke(this.mWvMWebView, (Object[]) null);
            } catch (Exception e) {
                Log.d(DEBUG_LOG,"[WvMWebView][onWvMResume] not working..");                
            }
            if (this.mWvMWebViewClone != null) {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null)
                            .invoke(this.mWvMWebViewClone, (Object[]) null);
                } catch (Exception e) {
                    Log.d(DEBUG_LOG,"[openDirectOpenWindow][onWvMResume] not working..");
                }
            }
        }
    }
	
    public void onWvMPause() {
        Log.d(DEBUG_LOG,"[WvMWebView][onWvMPause]");
        // Mirror of onWvMResume: pauses this view, then the clone, then the window. pauseTimers
        // halts script timers for all WebViews in the process, so a matching onWvMResume is needed
        // to restart them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try{
                this.mWvMWebView.onPause();                
                this.mWvMWebView.pauseTimers();                                
            } catch(Exception e) {
                Log.d(DEBUG_LOG,"[WvMWebView][onWvMPause] not working.");                
            }
            if(this.mWvMWebViewClone != null){
                try{
                    mWvMWebViewClone.onPause();                                
                    mWvMWebViewClone.pauseTimers();                                
                } catch(Exception e) {
                    Log.d(DEBUG_LOG,"[openDirectOpenWindow][onWvMPause] not working.");                    
                }
            }
            if(mWvMOpenWindow != null){
            	mWvMOpenWindow.onPause();
            }
        } else {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
                        .invoke(this.mWvMWebView, (Object[]) null);
            } catch (Exception e) {
                Log.d(DEBUG_LOG,"[WvMWebView][onWvMPause] not working..");                
            }
            if (this.mWvMWebViewClone != null) {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
                            .invoke(this.mWvMWebViewClone, (Object[]) null);
                } catch (Exception e) {
                    Log.d(DEBUG_LOG,"[openDirectOpenWindow][onWvMPause] not working..");
                }
            }
        }
    }	
	
	/**
	 * 지정된 openwindow의 메뉴바가 필요없는 경우 배경 메뉴바를 비활성화 한다.
	 * @return
	 */
	public WvMWebView setWvMOpenWindowDisableMenuBarBackground(){
		// Read only when a window is opened, so this and the other window setters affect the next
		// window, not one already showing.
		isOpenWindowCustomBackgroundHide = true;
		return this;
	}
	
	/**
	 * 지정된 openwindow의 메뉴바를 활성화 한다.
	 * @return
	 */
	public WvMWebView setWvMOpenWindowEnableMenuBarBackground(){
		isOpenWindowCustomBackgroundHide = false;
		return this;
	}	
	
	/**
	 * 지정된 openWinodw의 메뉴바 배경색을 변경한다.
	 * @param setBackgroundColor
	 * @return
	 */
	public WvMWebView setWvMOpenWindowChangeMenuBarBackgroundColor(int setBackgroundColor){
		// Setting the flag lets the color take effect even when it is 0.
		this.openWindowMenubarBackgroundColor = setBackgroundColor;
		this.isOpenWindowCustomBackgroundColor = true;
		return this;
	}
	
	/**
	 * 기본 Open Window 메뉴바의 배경 이미지를 변경한다.
	 * @param setBackgroundResource
	 * @return
	 */
	public WvMWebView setWvMOpenWindowChangeMenuBarBackgroundResource(int setBackgroundResource){
		this.openWindowMenubarBackgroundResource = setBackgroundResource;
		this.isOpenWindowCustomBackgroundResource = true;
		return this;
	}
	
	
	/**
	 * Open Window의 닫기버튼을 원하는 문자열로 변경한다. 
	 * @param setText
	 * @return
	 */
	public WvMWebView setWvMOpenWindowChangeBtnCloseLabel(String setText){
		this.openWindowMenubarBtnCloseLabel = setText;
		this.isOpenWindowCustomBtnCloseLabel = true;
		return this;
	}
	
	/**
	 * Open Window의 닫기버튼 글자색을 변경한다.
	 * @param setTextColor
	 * @return
	 */
	public WvMWebView setWvMOpenWindowChangeBtnCloseLabelColor(int setTextColor){
		this.openWindowMenubarBtnCloseLabelColor = setTextColor;
		this.isOpenWindowCustomBtnCloseLabelColor = true;
		return this;
	}
	
	/**
	 * Open Window 타이틀 문자열을 수정한다.
	 * @param setText
	 * @return
	 */
	public WvMWebView setWvMOpenWindowChangeTxtTitleLabel(String setText){
		this.openWindowMenubarTxtTitleLabel = setText;
		this.isOpenWindowCustomTxtTitleLabel = true;
		return this;				
	}	
	
	/**
	 * Open Window 타이틀 글자색을 변경한다.
	 * @param setTextColor
	 * @return
	 */
	public WvMWebView setWvMOpenWindowChangeTxtTitleLabelColor(int setTextColor){
		this.openWindowMenubarTxtTitleLabelColor = setTextColor;
		this.isOpenWindowCustomTxtTitleLabelColor = true;
		return this;				
	}

	/**
	* 다운로드할 확장자명 목록을 필터링하는 방법 추가.
	* @param allowDownloadFileExts
	* @return
	*/
    public WvMWebView setWvMAllowDownloadFileExt(final String... allowDownloadFileExts){
    	// Stored for later windows and also pushed to the existing client, since init has already
    	// run by the time any setter can be called.
    	useAllowDownloadFileExtList = allowDownloadFileExts;
    	if(mWvMClient != null){
    		mWvMClient.setWvMAllowDownloadFileExt(allowDownloadFileExts);
    	}
        return this;
    }

    /**
     * Ssl 등의 인증서 오류 무시 처리시 사용한다.
     * @param isUsed
     * @return
     */
    public WvMWebView setWvMIsUsedCustomOnReceivedSslError(final boolean isUsed){
    	// Forwarded to WvMClient now and to each window opened afterwards.
    	this.isCustomOnReceivedSslError = isUsed;
    	if(mWvMClient != null){
    		mWvMClient.setWvMIsUsedCustomOnReceivedSslError(isUsed);
    	}
        return this;
    }

    /**
     * javascript console.log() 출력시, Log.D로 출력을 할것인지 지정.
     * @return
     */
    public WvMWebView setWvMEnableShowConsoleLog(){
    	// Applies to this view's chrome client now and to windows opened later; there is no call
    	// that turns it back off.
    	this.isEnableShowConsoleLog = true;
    	if(mWvMChromeClient != null){
			mWvMChromeClient.setEnableShowConsoleLog();
    	}
        return this;
    }

    /**
     * 이미지 선택후 자동 크롭 비활성화
     * @return
     */
    public WvMWebView setWvMDisableCropImage(){
    	this.isDisableCropImage = true;
    	if(mWvMChromeClient != null){
    		mWvMChromeClient.setDisableCropImage();
    	}
    	return this;
    }

    /**
     * 동영상, 이미지, 오디오 다중선택을 구현합니다. (체크박스)
     * @return
     */
    public WvMWebView setWvMEnableMultipleSelected(){
    	this.isEnableMultipleSelected = true;
    	if(mWvMChromeClient != null){
    		mWvMChromeClient.setEnableMultipleSelected();
    	}
        return this;
    }

    /**
	 * 웹페이지 로딩 Dialog를 비활성화 한다.
	 * @return
	 */
	public WvMWebView setWvMDisableProgressCircleBar() {
		// Read by startLoading and stopLoading on each load.
		IS_USE_PROCESS_LOADING_ANIMATION_BAR = false;
		return this;
	}	
	
	/**
	 * 웹페이지 로딩 Dialog를 활성화 한다.
	 * @return
	 */
	public WvMWebView setWvMEnableProgressCircleBar() {
		IS_USE_PROCESS_LOADING_ANIMATION_BAR = true;
		return this;
	}
	
	/**
	 * UserAgent를 추가한다.
	 * @param addAgentStrings
	 * @return
	 */
	public WvMWebView setWvMAddUserAgent(String... addAgentStrings){
		// Appends each argument, preceded by a space, to the current agent: with agent D and
		// arguments "App/1", "X" the result is "D App/1 X". Because it reads the current string, a
		// second call appends again, while strUserAgent keeps only the newest suffix for windows.
		// With no arguments, nothing changes.
		String defaultUserAgent = getSettings().getUserAgentString();		
		int stringLength = addAgentStrings.length;
		String tempAdd = "";
		for(int i = 0; i < stringLength; i++){
			tempAdd += " " + addAgentStrings[i];
		}
		strUserAgent = tempAdd;
		getSettings().setUserAgentString(defaultUserAgent+tempAdd);
		return this;
	}
	
	/**
	 * UserAgent를 변경한다.
	 * @param addAgentString
	 * @return
	 */
	public WvMWebView setWvMChangeUserAgent(String addAgentString){
		// Replaces the whole agent and overwrites any saved suffix; the flag makes windows take it
		// as a replacement too.
		IS_CHANGE_USER_AGENT = true;
		strUserAgent = addAgentString;
		getSettings().setUserAgentString(addAgentString);
		return this;
	}	
	
	/**
	 * Header 설정.
	 * @param pairKey
	 * @param pairValue
	 * @return
	 */
	public WvMWebView setWvMAddHeader(String[] pairKey, String[] pairValue){				
		// Used by loadUrlWvM as request headers for both GET and POST, and by the addHeaders relay
		// when that is enabled.
		putHeadersKey = pairKey;
		putHeadersValue = pairValue;
		return WvMWebView.this;
	}
	
	/**
	 * 요청 프로토콜.
	 * @param utils_protocol
	 * @return
	 */
	public WvMWebView setWvMProtocol(WebViewUtils_protocol utils_protocol){
		// Read at the moment loadUrlWvM runs.
		mWebViewUtils_protocol = utils_protocol;
		return WvMWebView.this;
	}
	
	/**
	 * 파라미터 설정
	 * @param pairKey
	 * @param pairValue
	 * @return
	 */
	public WvMWebView setWvMAddParameter(String[] pairKey, String[] pairValue){				
		// Sent as the query string for GET or as the form body for POST.
		parametersKey = pairKey;
		parametersValue = pairValue;
		return WvMWebView.this;
	}
	
	public WvMWebView setWvMEnableAccessControlAllowOrigin() {
		// From API 16, lets scripts on file pages read other file URLs and any origin; below that
		// nothing changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setAllowUniversalAccessFromFileURLs(true);
			getSettings().setAllowFileAccessFromFileURLs(true);			
		}
		return WvMWebView.this;
	}
	
	public void closeExcuteOpenWindow(){				
		Log.d(DEBUG_LOG,"[closeOpenWindow][closePopupWindow]");
		// Dismisses the window but keeps the mWvMOpenWindow reference, which the next open or
		// close call replaces or clears.
		if (mWvMOpenWindow != null) {
			mWvMOpenWindow.dismiss();						
		}				
	}		
	
	/**
	 * External method Url Load.
	 * @param url
	 */
	public void loadUrlWvM(String url) {
		
		String parms = "";
		String headers = "";	
		// Builds '&key=value' pieces with UTF-8 URL-encoded values and skips pairs whose key or
		// value is null. Both protocol branches build them the same way; if encoding throws, the
		// raw value is used.
		if (parametersKey != null) {
			for (int index = 0; index < parametersKey.length; index++) {
				if (parametersKey[index] != null && parametersValue[index] != null) {
					if(mWebViewUtils_protocol == WebViewUtils_protocol.POST) {
						try {
							parms += "&" + parametersKey[index] + "=" + URLEncoder.encode(parametersValue[index], "UTF-8");
						}catch(Exception e) {
							parms += "&" + parametersKey[index] + "=" + parametersValue[index];
						}
					}else if(mWebViewUtils_protocol == WebViewUtils_protocol.GET) {
						try {
							parms += "&" + parametersKey[index] + "=" + URLEncoder.encode(parametersValue[index], "UTF-8");
						}catch(Exception e) {
							parms += "&" + parametersKey[index] + "=" + parametersValue[index];
						}
					}
				}
			}
		}
		if(!url.contains("?")) {
			url += "?";
		}		
		if(mWebViewUtils_protocol == WebViewUtils_protocol.POST) {
			
			// For POST, the URL with its '?' is the request target and also the base URL of the
			// returned page.
			final String baseUrl = url;
			try {					
				new AsyncTask<String, String, String>() {
					@Override
					protected String doInBackground(String... params) {
						String returnString = "";
						try {
							HttpClient hc = new DefaultHttpClient();
							HttpPost post = new HttpPost(params[0]);
							if (putHeadersKey != null) {
								int size = putHeadersKey.length;
								for (int index = 0; index < size; index++) {
									post.addHeader(putHeadersKey[index], putHeadersValue[index]);
								}
							}							
							ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							if(parametersKey != null){
								int length = parametersKey.length;			
								for (int index = 0; index < length; index++) {
									nameValuePairs.add(new BasicNameValuePair(parametersKey[index], parametersValue[index]));
								}								
							}							
							post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							HttpResponse res = hc.execute(post);
							
							ResponseHandler<String> rh = new BasicResponseHandler();  
							returnString = rh.handleResponse( res ); 						 													
						} catch (Exception e) {
							e.printStackTrace();
							returnString = null;
						}
						return returnString;
					}					

					// 요청은 백그라운드에서 하고, 결과는 UI 스레드에서 띄운다. 실패하면 빈 페이지 대신 오류를 알린다.
					@Override
					protected void onPostExecute(String resultString) {
						// On the UI thread, a null result is reported as a connection failure
						// instead of showing an empty page.
						if(resultString == null) {
							try {
								mCallBackReturnWvM.pageErrorConnectFail();
							} catch(Exception e){
								Log.d(DEBUG_LOG,"[loadUrlWvM] error pageErrorConnectFail()");
							}
						} else {
							// Shows the response HTML without a second request; baseUrl gives
							// relative links and scripts their origin.
							mWvMWebView.loadDataWithBaseURL(baseUrl, resultString, "text/html", "utf-8", null);
						}
					}
				}.execute(url);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(mWebViewUtils_protocol == WebViewUtils_protocol.GET) {
			
			// For GET, the stored pairs go out as real request headers with the loaded URL.
			Map<String, String> extraHeaders = new HashMap<String, String>();			
			if (putHeadersKey != null) {
				for (int index = 0; index < putHeadersKey.length; index++) {
					extraHeaders.put(putHeadersKey[index], putHeadersValue[index]);
					// This string only feeds the log below.
					headers += "&" + putHeadersKey[index] + "=" + putHeadersValue[index];
				}
			}
			mWvMWebView.loadUrl(url + parms, extraHeaders);			
		}
		
		
		// For POST these lines run right after the task starts, before any response.
		Log.d(DEBUG_LOG,"WvMWebView --------------------------------------");
		Log.d(DEBUG_LOG,"[ Full URL ] " + url + parms);
		Log.d(DEBUG_LOG,"[ 호출 URL ] " + url);
		Log.d(DEBUG_LOG,"[ 파라미터 값 ] " + parms);
		Log.d(DEBUG_LOG,"[ 헤더 값 ] " + headers);
		Log.d(DEBUG_LOG,"[ 요청 타입 ] " + mWebViewUtils_protocol);
		Log.d(DEBUG_LOG,"---------------------------------------------------------");
	}
	
	/**
	 * Selects how loadUrlWvM sends the stored parameters.
	 */
	public enum WebViewUtils_protocol {
		POST, GET
	}		
	
	/**
	 * If the chrome client reports a full-screen custom view, hides it and returns true so the
	 * caller can treat the event as handled; otherwise returns false and changes nothing.
	 */
	public boolean isCloseVideoFullScreen(){
		if(mWvMChromeClient != null && mWvMChromeClient.isHideCustomView()){
			mWvMChromeClient.onHideCustomView();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Page bridge: script calls notifyVideoEnd on a non-UI thread, so the hide is posted to the
	 * main looper.
	 */
	public class JavascriptInterface{
        @android.webkit.JavascriptInterface
        public void notifyVideoEnd()
        {
            Log.d("___", "GOT IT");
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run() {
                    if(mWvMChromeClient != null) {
                        mWvMChromeClient.onHideCustomView();
                    }
                }
            });
        }
	}

	@Override
	public void setWebChromeClient(final WebChromeClient client) {
		// Keeps mWvMChromeClient in step with the installed client. Because of the cast, only a
		// WvMChromeClient may be passed; anything else throws ClassCastException.
		mWvMChromeClient = (WvMChromeClient)client;
		super.setWebChromeClient(client);
	}

    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
    	// Forwarded only to this view's chrome client; the clone and the window get no permission
    	// results from here.
    	if(mWvMChromeClient != null){
    		mWvMChromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }
}
