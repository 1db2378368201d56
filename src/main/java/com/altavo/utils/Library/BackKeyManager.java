/*
 * Implements press back twice to exit. The first press shows a toast and calls ready(); a second
 * press within BACK_KEY_INTERVAL cancels the toast and calls ended(). The constructor registers
 * the newest object as the static instance so that remove() can cancel its toast.
 */
package com.altavo.utils.Library;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * 뒤로가기 두 번으로 종료: 첫 번째는 안내(ready), 시간 안에 한 번 더 누르면 종료(ended).
 */
public class BackKeyManager {

	private static final long BACK_KEY_INTERVAL = 2000;
	private static BackKeyManager instance = null;
	private CallBackReturnResult mCallBackReturnResult = null;
	private Context mContext = null;
	private long lastClickTime = 0;
	private Toast mToast = null;

	//Delegate
	public interface CallBackReturnResult {
		void ended();
		void ready();
	}

	public BackKeyManager(Context context) {
		mContext = context;
		instance = this;
	}

	public BackKeyManager setOnCallBackReturnResult(CallBackReturnResult customSetting) {
		this.mCallBackReturnResult = customSetting;
		return this;
	}

	public void click() {
		long now = SystemClock.uptimeMillis();
		// lastClickTime is updated only on a first press, so presses at 0 ms and 1500 ms end the
		// app, while presses at 0 ms and 2500 ms start a new round; uptimeMillis is unaffected by
		// wall-clock changes.
		if (lastClickTime > 0 && now - lastClickTime < BACK_KEY_INTERVAL) {
			if (mToast != null) {
				mToast.cancel();
			}
			mCallBackReturnResult.ended();
		} else {
			lastClickTime = now;
			mToast = Toast.makeText(mContext, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
			mToast.show();
			mCallBackReturnResult.ready();
		}
	}

	public static void remove() {
		if (instance != null && instance.mToast != null) {
			instance.mToast.cancel();
		}
		instance = null;
	}
}
