/*
 * Measures the real display size in pixels, including system bar areas, into the static fields,
 * and derives the diagonal in inches from the per-axis dpi. Example: 1080x2400 at 400 dpi on both
 * axes gives sqrt(2.7² + 6²) ≈ 6.58 inches.
 */
package com.altavo.utils.Library;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 기기 화면의 크기(픽셀)와 대각선 길이(인치)를 잰다.
 */
public class DisplayManager {

	public static int WIDTH = 0;		// 가로 픽셀
	public static int HEIGHT = 0;		// 세로 픽셀
	public static float INCHES = 0f;	// 대각선 인치

	public enum DisplayManager_MODE {
		RELEASE
	}

	public static void Option(Activity activity, DisplayManager_MODE mode) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		WIDTH = dm.widthPixels;
		HEIGHT = dm.heightPixels;
		INCHES = (float) Math.sqrt(Math.pow(WIDTH / dm.xdpi, 2) + Math.pow(HEIGHT / dm.ydpi, 2));
	}
}
