/*
 * Shows a caller-supplied WebView inside a full-screen translucent dialog, under a menu bar with
 * refresh and close buttons. Chained setters record options in fields, and onCreate reads them
 * once to wire a WvMClient and a WvMChromeClient, set the user agent and style the bar. When the
 * page opens a new window through either client, this dialog builds a child WvMOpenWindow, copies
 * its own options onto it and keeps it in mWvMOpenWindow, dismissing any earlier child first.
 * Reloads, close requests and activity results go to that child while it exists and to this dialog
 * otherwise. dismiss() destroys the WebView and then notifies the owner's callback.
 */
package com.altavo.utils.Library.WVM;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * Options must be set before the first show(), because Dialog runs onCreate then and the fields
 * are read only there; later changes reach only child windows opened afterwards, which copy the
 * fields when they are created.
 */
public class WvMOpenWindow extends Dialog {
    private static final String DEBUG_LOG = "[WvMOpenWindow]";
    /**
     * Must be set before the page loads: the web client's URL-override and SSL callbacks in
     * onCreate call it with no null check. dismiss() catches the failure when it is null.
     */
    private CallBackReturnWvMOpenWindow mCallBackReturnWvMOpenWindow = null;
    /**
     * The single open child window, or null. Cleared when this dialog closes it or when the
     * child's dismiss() calls back.
     */
    private WvMOpenWindow mWvMOpenWindow = null;
    private Context mContext = null;
    private FrameLayout xmlFvWebBrowserContainer = null;
    /**
     * Owned by this dialog. It is added to the container in onCreate and destroyed and set to null
     * in dismiss(), so loadUrl, reload and closeStep work only in between.
     */
    private WebView targetWebView = null;
    /**
     * Both clients stay null until onCreate runs, which is why onActivityResult checks for null
     * before forwarding.
     */
    private WvMClient mWvMClient = null;
    private WvMChromeClient mWvMChromeClient = null;

    // 배경 커스터마이즈
    private boolean isCustomBackgroundHide = false; //false 면 노출
    private boolean isCustomBackgroundColor = false; //true 면 색 배정 할 수 있다.
    private boolean isCustomBackgroundResource = false; //true 면 배경 이미지를 배정할 수 있다.
    /**
     * Both values are applied only when the matching flag is true, so their default of 0 is never
     * used as a real color or resource.
     */
    private int menubarBackgroundColor = 0; //옵션 : 배경 색 자정
    private int menuBarBackgroundResource = 0; //옵션 : 배경 이미지 지정
    private RelativeLayout xmlLyMenuBar = null; //배경 메뉴

    // 메뉴바 커스터마이즈
    private boolean isCustomBtnCloseLabel = false; //닫기버튼 라벨 변경
    private String menubarBtnCloseLabel = ""; //옵션 : 닫기버튼 값 설정
    private boolean isCustomBtnCloseLabelColor = false; //닫기버튼 라벨 컬러 설정
    private int menubarBtnCloseLabelColor = 0; //옵션 : 닫기버튼 라벨 컬러 설정
    private Button xmlBtnDialogClose = null; //닫기버튼

    // 메뉴바 타이틀 라벨
    private boolean isCustomTxtTitleLabel = false; //타이틀 변경 true시, 외부에서 정의한 값이 적용됨
    private String menubarTxtTitleLabel = ""; //옵션 : 타이틀 라벨 값 설정
    private boolean isCustomTxtTitleLabelColor = false; //타이틀 컬러 변경 true시, 외부에서 정의한 값으로 적용됨
    private int menubarTxtTitleLabelColor = 0; //옵션 : 타이틀 라벨 컬러 색 자정
    private TextView xmlTxtDialogLabel = null; //라벨

    // 콘솔 로그
    private boolean isEnableShowConsoleLog = false;

    // 다중 선택
    private boolean isEnableMultipleSelected = false;

    // 문서 / 크롭 이미지 모드
    private boolean isDisableCropImage = false;

    // 파일 다운로드 확장자 지정
    private String[] useAllowDownloadFileExtList = null;

    // true 면 닫을 때 javascript self.close() 호출
    private boolean isTargetJavascriptOpenWindow = true;

    // User – Agent 맞춤 설정
    private boolean IS_CHANGE_USER_AGENT = false;
    private String strUserAgent = "";

    //Ssl 인증 오류 처리
    private boolean isCustomOnReceivedSslError = false;

    /**
     * WvMConfig is created and checked first. A null or rejected config throws RuntimeException
     * before any field is set. The WebView is only stored here and is attached to the layout
     * later, in onCreate.
     */
    public WvMOpenWindow(Context context, WebView targetWebView) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        WvMConfig.create(context);
        if (WvMConfig.getInstance() == null || WvMConfig.getInstance().isReject()) {
            Log.e(DEBUG_LOG, WvMConfig.ERROR_MESSAGE);
            throw new RuntimeException(WvMConfig.ERROR_MESSAGE);
        }
        mContext = context;
        this.targetWebView = targetWebView;
        Log.d(DEBUG_LOG, "new WvMOpenWindow");
    }

    public WvMOpenWindow setOnCallBackReturnWvMOpenWindow(CallBackReturnWvMOpenWindow mCallBackReturnWvMOpenWindow) {
        this.mCallBackReturnWvMOpenWindow = mCallBackReturnWvMOpenWindow;
        return this;
    }

    public interface CallBackReturnWvMOpenWindow {
        boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url, Uri uri);

        void dismiss();

        boolean onReceivedSslError();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_LOG, "onCreate");

        // A fresh LayoutParams replaces the window's attributes, so only the dim-behind flag, a
        // 0.8 dim amount and the animation style are set explicitly.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        lpWindow.windowAnimations = R.style.CustomDialogAnimation;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.layout_dialog_webview_layer);
        // New clients are made on each onCreate and kept in fields so that later steps, and
        // onActivityResult, reach the same instances.
        targetWebView.setWebViewClient(mWvMClient = new WvMClient(mContext));
        targetWebView.setWebChromeClient(mWvMChromeClient = new WvMChromeClient(mContext));

        // User – Agent 맞춤 설정
        String originalUserAgent = targetWebView.getSettings().getUserAgentString();
        if (IS_CHANGE_USER_AGENT) {
            targetWebView.getSettings().setUserAgentString(strUserAgent);
        } else {
            targetWebView.getSettings().setUserAgentString(originalUserAgent + " " + strUserAgent);
        }

        // This is null unless setAllowDownloadFileExt was called; calling it with no arguments
        // passes an empty array instead.
        mWvMClient.setWvMAllowDownloadFileExt(useAllowDownloadFileExtList);
        mWvMClient.setWvMIsUsedCustomOnReceivedSslError(isCustomOnReceivedSslError);

        // The page's navigation events are routed to the owner's callback, or to the child window
        // when one is open.
        mWvMClient.setOnCallBackReturnWvMClient(new WvMClient.CallBackReturnWvMClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url, Uri uri) {
                return mCallBackReturnWvMOpenWindow.shouldOverrideUrlLoadingOpenWindow(view, url, uri);
            }

            @Override
            public void onPageFinished() {

            }


            @Override
            public void pageErrorConnectFail() {

            }

            @Override
            public void openFileUpload(WvMClient.UploadType uploadType, String acceptType, String capture) {

            }

            @Override
            public boolean onReceivedSslError() {
                return mCallBackReturnWvMOpenWindow.onReceivedSslError();
            }

            @Override
            public Map<String, String> addHeaders(Map<String, String> baseHeader) {
                return baseHeader;
            }

            @Override
            public void reloadBrowser() {
                // Targets the open child window if there is one, otherwise this dialog's own
                // WebView. The next handler follows the same rule for loading a URL.
                if (mWvMOpenWindow != null) {
                    mWvMOpenWindow.reload();
                } else {
                    reload();
                }
            }

            @Override
            public void closeDirectOpenWindowReturnUrl(String url) {
                if (mWvMOpenWindow != null) {
                    mWvMOpenWindow.loadUrl(url);
                } else {
                    loadUrl(url);
                }
            }

            @Override
            public void closeDirectOpenWindow() {
                // Closes only the child when one exists and clears the reference; with no child,
                // this dialog closes itself.
                if (mWvMOpenWindow != null) {
                    mWvMOpenWindow.dismiss();
                    mWvMOpenWindow = null;
                } else {
                    dismiss();
                }
            }

            @Override
            public void closeBrowser() {

            }

            @Override
            public void openDirectOpenWindow(String targetUrl) {
                // An existing child is dismissed first, so at most one child is kept at a time.
                if (mWvMOpenWindow != null) {
                    mWvMOpenWindow.dismiss();
                    mWvMOpenWindow = null;
                }
                WvMWebView webview = new WvMWebView(mContext);

                // User – Agent 맞춤 설정
                String originalUserAgent = webview.getSettings().getUserAgentString();
                if (IS_CHANGE_USER_AGENT) {
                    webview.getSettings().setUserAgentString(strUserAgent);
                } else {
                    webview.getSettings().setUserAgentString(originalUserAgent + " " + strUserAgent);
                }

                // Every callback on the new WebView is a no-op or returns false, so this WebView
                // never overrides URL loading, window creation or SSL handling.
                webview.setOnCallBackReturnWvM(new WvMWebView.CallBackReturnWvM() {
                    @Override
                    public void openFileUpload(WvMClient.UploadType uploadType, String acceptType, String capture) {

                    }

                    @Override
                    public boolean onCreateWindowOverride(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        return false;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url, Uri uri) {
                        return false;
                    }

                    @Override
                    public void startLoading() {

                    }

                    @Override
                    public void stopLoading() {

                    }

                    @Override
                    public void onPageFinished() {

                    }

                    @Override
                    public void onCloseWindow() {

                    }

                    @Override
                    public void closeBrowser() {

                    }

                    @Override
                    public boolean onReceivedSslError() {
                        return false;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url, Uri uri) {
                        return false;
                    }

                    @Override
                    public void pageErrorConnectFail() {

                    }
                });

                // The URL is loaded before the child dialog exists. The WebView is attached to a
                // layout only when show() runs the child's onCreate.
                webview.loadUrl(targetUrl);
                mWvMOpenWindow = new WvMOpenWindow(mContext, webview);
                // Besides these results, the child gets none of the user-agent or close-by-script
                // options. Its own onCreate therefore appends a space and its empty strUserAgent
                // to the agent set above, and it keeps close-by-script on.
                mWvMOpenWindow.setOnCallBackReturnWvMOpenWindow(new CallBackReturnWvMOpenWindow() {
                    @Override
                    public boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url, Uri uri) {
                        return false;
                    }

                    @Override
                    public void dismiss() {
                        // 자식 창이 스스로 닫히면 참조를 비운다.
                        mWvMOpenWindow = null;
                    }

                    @Override
                    public boolean onReceivedSslError() {
                        return false;
                    }

                });
                // Every option is copied before show(), because show() runs the child's onCreate,
                // which reads them once.
                mWvMOpenWindow.setAllowDownloadFileExt(useAllowDownloadFileExtList);
                mWvMOpenWindow.setWvMIsUsedCustomOnReceivedSslError(isCustomOnReceivedSslError);

                /* ToolBar Customize Property */
                if (isCustomTxtTitleLabel) {
                    mWvMOpenWindow.setChangeTxtTitleLabel(menubarTxtTitleLabel);
                }
                if (isCustomBtnCloseLabel) {
                    mWvMOpenWindow.setChangeBtnCloseLabel(menubarBtnCloseLabel);
                }
                if (isCustomTxtTitleLabelColor) {
                    mWvMOpenWindow.setChangeTxtTitleLabelColor(menubarTxtTitleLabelColor);
                }
                if (isCustomBtnCloseLabelColor) {
                    mWvMOpenWindow.setChangeBtnCloseLabelColor(menubarBtnCloseLabelColor);
                }

                /* Background Customize Property */
                if (isCustomBackgroundColor) {
                    mWvMOpenWindow.setChangeMenuBarBackgroundColor(menubarBackgroundColor);
                }
                if (isCustomBackgroundResource) {
                    mWvMOpenWindow.setChangeMenuBarBackgroundResource(menuBarBackgroundResource);
                }
                // The hide flag is copied in both directions, so the child's bar visibility always
                // matches this dialog's setting.
                if (isCustomBackgroundHide) {
                    mWvMOpenWindow.setDisableMenuBar();
                } else {
                    mWvMOpenWindow.setEnableMenuBar();
                }

                /* Etc Property */
                if (isEnableMultipleSelected) {
                    mWvMOpenWindow.setEnableMultipleSelected();
                }
                if (isDisableCropImage) {
                    mWvMOpenWindow.setDisableCropImage();
                }
                if (isEnableShowConsoleLog) {
                    mWvMOpenWindow.setEnableShowConsoleLog();
                }

                // Runs the child's onCreate, which attaches the WebView and applies the copied
                // options.
                mWvMOpenWindow.show();
            }
        });

        // These flags go to the chrome client before its callback is set and before any page uses
        // it.
        if (isEnableMultipleSelected) {
            mWvMChromeClient.setEnableMultipleSelected();
        }
        if (isDisableCropImage) {
            mWvMChromeClient.setDisableCropImage();
        }
        if (isEnableShowConsoleLog) {
            mWvMChromeClient.setEnableShowConsoleLog();
        }
        mWvMChromeClient.setOnCallBackReturnWvMChromeClient(new WvMChromeClient.CallBackReturnWvMChromeClient() {

            @Override
            public void openPopupWindow(WebView view) {
                Log.d(DEBUG_LOG, "[WvMOpenWindow][openPopupWindow]");
                // As with openDirectOpenWindow, an older child is closed first so only one
                // remains.
                if (mWvMOpenWindow != null) {
                    mWvMOpenWindow.dismiss();
                    mWvMOpenWindow = null;
                }

                // User – Agent 맞춤 설정
                String originalUserAgent = view.getSettings().getUserAgentString();
                if (IS_CHANGE_USER_AGENT) {
                    view.getSettings().setUserAgentString(strUserAgent);
                } else {
                    view.getSettings().setUserAgentString(originalUserAgent + " " + strUserAgent);
                }

                // Here the popup reuses the WebView handed over by the chrome client rather than
                // creating one. Its callbacks all return false, so the child never overrides URL
                // loading or SSL handling; when it closes itself, the reference is cleared.
                mWvMOpenWindow = new WvMOpenWindow(mContext, view);
                mWvMOpenWindow.setOnCallBackReturnWvMOpenWindow(new CallBackReturnWvMOpenWindow() {
                    @Override
                    public boolean shouldOverrideUrlLoadingOpenWindow(WebView view, String url, Uri uri) {
                        return false;
                    }

                    @Override
                    public void dismiss() {
                        mWvMOpenWindow = null;
                    }

                    @Override
                    public boolean onReceivedSslError() {
                        return false;
                    }

                });
                // This copying repeats the block in openDirectOpenWindow. A new option must be
                // added to both blocks, or one kind of popup will lack it.
                mWvMOpenWindow.setAllowDownloadFileExt(useAllowDownloadFileExtList);
                mWvMOpenWindow.setWvMIsUsedCustomOnReceivedSslError(isCustomOnReceivedSslError);

                /* ToolBar Customize Property */
                if (isCustomTxtTitleLabel) {
                    mWvMOpenWindow.setChangeTxtTitleLabel(menubarTxtTitleLabel);
                }
                if (isCustomBtnCloseLabel) {
                    mWvMOpenWindow.setChangeBtnCloseLabel(menubarBtnCloseLabel);
                }
                if (isCustomTxtTitleLabelColor) {
                    mWvMOpenWindow.setChangeTxtTitleLabelColor(menubarTxtTitleLabelColor);
                }
                if (isCustomBtnCloseLabelColor) {
                    mWvMOpenWindow.setChangeBtnCloseLabelColor(menubarBtnCloseLabelColor);
                }

                /* Background Customize Property */
                if (isCustomBackgroundColor) {
                    mWvMOpenWindow.setChangeMenuBarBackgroundColor(menubarBackgroundColor);
                }
                if (isCustomBackgroundResource) {
                    mWvMOpenWindow.setChangeMenuBarBackgroundResource(menuBarBackgroundResource);
                }
                if (isCustomBackgroundHide) {
                    mWvMOpenWindow.setDisableMenuBar();
                } else {
                    mWvMOpenWindow.setEnableMenuBar();
                }

                /* Etc Property */
                if (isEnableMultipleSelected) {
                    mWvMOpenWindow.setEnableMultipleSelected();
                }
                if (isDisableCropImage) {
                    mWvMOpenWindow.setDisableCropImage();
                }
                if (isEnableShowConsoleLog) {
                    mWvMOpenWindow.setEnableShowConsoleLog();
                }

                mWvMOpenWindow.show();
            }

            @Override
            public void closePopupWindow(WebView view) {
                Log.d(DEBUG_LOG, "[WvMOpenWindow][closePopupWindow]");
                // The WebView passed in is not checked. Any close request closes the child if one
                // is open, otherwise this dialog.
                if (mWvMOpenWindow != null) {
                    Log.d(DEBUG_LOG, "[WvMOpenWindow][closePopupWindow] target. ");
                    mWvMOpenWindow.dismiss();
                    mWvMOpenWindow = null;
                } else {
                    Log.d(DEBUG_LOG, "[WvMOpenWindow][closePopupWindow] self. ");
                    dismiss();
                }
            }

            @Override
            public boolean onCreateWindowOverride(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return false;
            }

            @Override
            public void startLoading() {

            }

            @Override
            public void stopLoading() {

            }
        });

        xmlLyMenuBar = findViewById(R.id.xml_webbrowser_dialog_bar);
        xmlFvWebBrowserContainer = findViewById(R.id.xml_webbrowser_container);
        // addView requires that the WebView has no parent yet; Android throws
        // IllegalStateException when a view already has one.
        xmlFvWebBrowserContainer.addView(targetWebView);
        xmlTxtDialogLabel = findViewById(R.id.xml_webbrowser_dialog_label);

        // 새로고침
        Button btDialogRefresh = findViewById(R.id.xml_webbrowser_dialog_btn_refresh);
        // Reloads only this dialog's WebView, even while a child window is open.
        btDialogRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetWebView.reload();
            }
        });

        // 닫기
        xmlBtnDialogClose = findViewById(R.id.xml_webbrowser_dialog_btn_close);
        // Takes the same close path as Back: a script close request when close-by-script is on, a
        // direct dismiss otherwise.
        xmlBtnDialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTargetJavascriptOpenWindow) {
                    closeStep();
                } else {
                    dismiss();
                }
            }
        });

        /* Background customize. */
        if (isCustomBackgroundColor) {
            // When both a color and a resource are set, the resource is applied second and
            // replaces the color as the bar's background.
            xmlLyMenuBar.setBackgroundColor(menubarBackgroundColor);
        }
        if (isCustomBackgroundResource) {
            xmlLyMenuBar.setBackgroundResource(menuBarBackgroundResource);
        }

        if (isCustomBackgroundHide) {
            xmlLyMenuBar.setVisibility(View.GONE);
        }

        /* Labe : Static Customize. */
        if (isCustomTxtTitleLabel) {
            xmlTxtDialogLabel.setText(menubarTxtTitleLabel);
        }
        if (isCustomTxtTitleLabelColor) {
            xmlTxtDialogLabel.setTextColor(menubarTxtTitleLabelColor);
        }
        if (isCustomBtnCloseLabel) {
            xmlBtnDialogClose.setText(menubarBtnCloseLabel);
        }
        if (isCustomBtnCloseLabelColor) {
            xmlBtnDialogClose.setTextColor(menubarBtnCloseLabelColor);
        }
    }

    /**
     * Each setter stores a value and raises its flag. onCreate and child creation apply the value
     * only when the flag is set.
     */
    public WvMOpenWindow setChangeMenuBarBackgroundColor(int color) {
        Log.d(DEBUG_LOG, "setChangeMenuBarBackgroundColor");
        menubarBackgroundColor = color;
        isCustomBackgroundColor = true;
        return this;
    }

    public WvMOpenWindow setChangeMenuBarBackgroundResource(int menuBarBackgroundResource) {
        Log.d(DEBUG_LOG, "setChangeMenuBarBackgroundResource");
        this.menuBarBackgroundResource = menuBarBackgroundResource;
        isCustomBackgroundResource = true;
        return this;
    }

    /**
     * Only a flag changes; the bar is hidden in onCreate, so calling this after the dialog is
     * shown does not hide it.
     */
    public WvMOpenWindow setDisableMenuBar() {
        Log.d(DEBUG_LOG, "setDisableMenuBar");
        isCustomBackgroundHide = true;
        return this;
    }

    public WvMOpenWindow setEnableMenuBar() {
        Log.d(DEBUG_LOG, "setEnableMenuBar");
        isCustomBackgroundHide = false;
        return this;
    }

    public WvMOpenWindow setChangeBtnCloseLabel(String label) {
        Log.d(DEBUG_LOG, "setChangeBtnCloseLabel");
        menubarBtnCloseLabel = label;
        isCustomBtnCloseLabel = true;
        return this;
    }

    public WvMOpenWindow setChangeBtnCloseLabelColor(int color) {
        Log.d(DEBUG_LOG, "setChangeBtnCloseLabelColor");
        menubarBtnCloseLabelColor = color;
        isCustomBtnCloseLabelColor = true;
        return this;
    }

    public WvMOpenWindow setChangeTxtTitleLabel(String title) {
        Log.d(DEBUG_LOG, "setChangeTxtTitleLabel");
        menubarTxtTitleLabel = title;
        isCustomTxtTitleLabel = true;
        return this;
    }

    public WvMOpenWindow setChangeTxtTitleLabelColor(int color) {
        Log.d(DEBUG_LOG, "setChangeTxtTitleLabelColor");
        menubarTxtTitleLabelColor = color;
        isCustomTxtTitleLabelColor = true;
        return this;
    }

    public WvMOpenWindow setEnableShowConsoleLog() {
        Log.d(DEBUG_LOG, "setEnableShowConsoleLog");
        isEnableShowConsoleLog = true;
        return this;
    }

    public WvMOpenWindow setDisableCropImage() {
        Log.d(DEBUG_LOG, "setDisableCropImage");
        isDisableCropImage = true;
        return this;
    }

    public WvMOpenWindow setEnableMultipleSelected() {
        Log.d(DEBUG_LOG, "setEnableMultipleSelected");
        isEnableMultipleSelected = true;
        return this;
    }

    /**
     * Varargs keeps the array reference it is given. No arguments give an empty array, not null.
     */
    public WvMOpenWindow setAllowDownloadFileExt(String... item) {
        useAllowDownloadFileExtList = item;
        return this;
    }

    public WvMOpenWindow setWvMIsUsedCustomOnReceivedSslError(boolean value) {
        isCustomOnReceivedSslError = value;
        return this;
    }

    // 닫을 때 javascript self.close() 호출 여부
    public WvMOpenWindow setEnableTargetJavascriptOpenWindow() {
        isTargetJavascriptOpenWindow = true;
        return this;
    }

    public WvMOpenWindow setDisableTargetJavascriptOpenWindow() {
        isTargetJavascriptOpenWindow = false;
        return this;
    }

    // User – Agent 맞춤 설정
    public WvMOpenWindow setWvMAddUserAgent(String useAgent) {
        strUserAgent = useAgent;
        return this;
    }

    public WvMOpenWindow setWvMChangeUserAgent(String useAgent) {
        IS_CHANGE_USER_AGENT = true;
        strUserAgent = useAgent;
        return this;
    }

    public void loadUrl(String targetUrl) {
        targetWebView.loadUrl(targetUrl);
    }

    public void reload() {
        targetWebView.reload();
    }

    /**
     * On API 11 and above this resumes the WebView and the WebView timers, which are shared by
     * every WebView in the process. Older versions call onResume by reflection. Failures are
     * logged and swallowed, and a child window is not resumed.
     */
    public void onResume() {
        Log.d(DEBUG_LOG, "[WvMOpenWindow][onResume]");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                targetWebView.onResume();
                targetWebView.resumeTimers();
            } catch (Exception ex) {
                Log.d(DEBUG_LOG, "[WvMOpenWindow][onResume] not working.");
            }
        } else {
            try {
                Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(targetWebView, (Object[]) null);
            } catch (Exception ex) {
                Log.d(DEBUG_LOG, "[WvMOpenWindow][onResume] not working..");
            }
        }
    }

    /**
     * pauseTimers pauses timers for every WebView in the process, not just this one. As in
     * onResume, errors are only logged and a child window is not paused.
     */
    public void onPause() {
        Log.d(DEBUG_LOG, "[WvMOpenWindow][onPause]");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                targetWebView.onPause();
                targetWebView.pauseTimers();
            } catch (Exception ex) {
                Log.d(DEBUG_LOG, "[WvMOpenWindow][onPause] not working.");
            }
        } else {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(targetWebView, (Object[]) null);
            } catch (Exception ex) {
                Log.d(DEBUG_LOG, "[WvMOpenWindow][onPause] not working..");
            }
        }
    }

    @Override
    public void show() {
        super.show();
        Log.d(DEBUG_LOG, "[WvMOpenWindow][show]");
    }

    /**
     * The window is hidden first. Then the WebView is cleared, detached before it is destroyed,
     * and released. If onCreate never ran, the container is null: removeView throws, the catch
     * logs it, and destroy is skipped. An open child window is left as it is.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        Log.d(DEBUG_LOG, "[WvMOpenWindow][dismiss]");
        try {
            if (targetWebView != null) {
                targetWebView.loadUrl("");
                xmlFvWebBrowserContainer.removeView(targetWebView);
                targetWebView.destroy();
                targetWebView = null;
            }
        } catch (Exception e) {
            Log.d(DEBUG_LOG, "[WvMOpenWindow][dismiss] error removeView ");
        }

        try {
            // Runs on every dismiss(), including repeated calls after the WebView is gone. A null
            // callback is caught and logged.
            mCallBackReturnWvMOpenWindow.dismiss();
        } catch (Exception e) {
            Log.d(DEBUG_LOG, "[WvMOpenWindow][dismiss] error null WvMOpenWindow");
        }
    }

    /**
     * Results go to the child window while one is open. Otherwise they are forwarded only after
     * onCreate has created the chrome client; before that they are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(DEBUG_LOG, "WvMOpenWindow.onActivityResult ... ");
        // A child forwards in the same way, so a result reaches the innermost open window.
        if(mWvMOpenWindow != null) {
            mWvMOpenWindow.onActivityResult(requestCode, resultCode, data);
        } else if(mWvMChromeClient != null) {
            mWvMChromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(DEBUG_LOG, "[WvMOpenWindow][onBackPressed]");
        // Back follows the same close rule as the close button.
        if (isTargetJavascriptOpenWindow) {
            closeStep();
        } else {
            dismiss();
        }
    }

    private void closeStep() {
        // 페이지에 self.close() 를 실행시켜 창 닫기를 요청
        Log.d(DEBUG_LOG, "[WvMOpenWindow][closeStep]");
        // Asks the page to close its window. The dialog itself closes only when the chrome client
        // then reports closePopupWindow.
        targetWebView.loadUrl("javascript:self.close();");
    }
}
