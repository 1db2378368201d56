/*
 * Full-window translucent dialog with a centred spinner, shown over a web view while a page loads.
 * Every touch that reaches the dialog is first passed to the CallBackReturnData listener, which
 * can forward it to the view underneath. The dialog then handles the touch itself as usual.
 */
package com.altavo.utils.Library.WVM;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 웹페이지 로딩 중 가운데 원형 진행바를 띄우는 Dialog. 터치는 콜백으로 넘겨 아래 웹뷰가 받게 한다.
 */
public class ProgressBarDialog extends Dialog {

	private CallBackReturnData mCallBackReturnData = null;

	//Delegate
	public interface CallBackReturnData {
		void toTouchEvent(MotionEvent touchEvent);
	}

	public ProgressBarDialog(Context context) {
		// The translucent no-title theme lets the page beneath show around the spinner.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		FrameLayout layout = new FrameLayout(context);
		layout.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);
	}

	public ProgressBarDialog setOnCallBackReturnData(CallBackReturnData customSetting) {
		this.mCallBackReturnData = customSetting;
		return this;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mCallBackReturnData != null) {
			// Each event is handed over before normal dispatch, including down, move and up, so
			// the receiver sees the whole gesture.
			mCallBackReturnData.toTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}
}
