/*
 * Shows a splash image, pans it once across the screen over SPLASH_DURATION, and then reports
 * complete() through the callback. Setup goes through chained setters on the static instance from
 * create(), followed by start(); stop() cuts the pan short. The isRunning flag is shared by start,
 * stop, remove and the animator's end listener so that complete() fires once per run. The listener
 * completes only while the flag is still set, and stop() and remove() clear the flag before
 * cancelling, since cancel() also triggers onAnimationEnd.
 */
package com.altavo.utils.Library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 스플래시: 대상 이미지를 화면 위에서 지정한 방향으로 한 번 흘려 보여준 뒤 complete() 를 부른다.
 */
public class SplashManager {

	private static final long SPLASH_DURATION = 3000;
	private static SplashManager instance = null;
	private CallBackReturnResult mCallBackReturnResult = null;
	private Activity mActivity = null;
	/**
	 * Must be set before start(); both the cover scale and the pan distance are computed from
	 * these values.
	 */
	private float displayWidth = 0f;
	private float displayHeight = 0f;
	private SplashManagerAnimationType mAnimationType = SplashManagerAnimationType.VERTICAL;
	private int targetImageResource = 0;
	private ImageView targetImageView = null;
	private boolean isFixFullScreen = false;
	private ObjectAnimator mAnimator = null;
	private boolean isRunning = false;

	public enum SplashManagerAnimationType {
		VERTICAL, HORIZONTAL
	}

	//Delegate
	public interface CallBackReturnResult {
		void error(String msg);
		void stop();
		void stopCancel();
		void complete();
	}

	private SplashManager(Activity activity) {
		mActivity = activity;
	}

	public static void create(Activity activity) {
		instance = new SplashManager(activity);
	}

	public static SplashManager getInstance() {
		return instance;
	}

	public static void remove() {
		if (instance != null && instance.mAnimator != null) {
			instance.isRunning = false;
			instance.mAnimator.cancel();
		}
		instance = null;
	}

	public SplashManager setInitDisplaySize(float width, float height) {
		displayWidth = width;
		displayHeight = height;
		return this;
	}

	public SplashManager setInitTargetImageDirection(SplashManagerAnimationType type) {
		mAnimationType = type;
		return this;
	}

	public SplashManager setInitTargetImageResource(int resource) {
		targetImageResource = resource;
		return this;
	}

	public SplashManager setInitTargetImageView(ImageView imageView) {
		targetImageView = imageView;
		return this;
	}

	// 이미지가 화면 전체를 덮도록 크기를 맞춘다.
	public SplashManager setEnableFixFullScreen() {
		isFixFullScreen = true;
		return this;
	}

	public SplashManager setOnCallBackReturnResult(CallBackReturnResult customSetting) {
		this.mCallBackReturnResult = customSetting;
		return this;
	}

	public void start() {
		// A missing view or resource reports error() and never complete(), so the caller decides
		// how to move on.
		if (targetImageView == null || targetImageResource == 0) {
			mCallBackReturnResult.error("TargetImageView 또는 TargetImageResource 가 없습니다.");
			return;
		}
		Drawable drawable = mActivity.getResources().getDrawable(targetImageResource, null);
		// Intrinsic sizes are device pixels; a drawable without one reports -1, which skips
		// scaling and clamps the distance to 0.
		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		if (isFixFullScreen && imageWidth > 0 && imageHeight > 0) {
			// Cover scaling: the larger ratio makes both sides at least screen size. Example: a
			// 1000x3000 image on a 1080x1920 screen gives max(1.08, 0.64) = 1.08, so 1080x3240,
			// leaving 1320 px to pan vertically.
			float scale = Math.max(displayWidth / imageWidth, displayHeight / imageHeight);
			imageWidth *= scale;
			imageHeight *= scale;
			ViewGroup.LayoutParams params = targetImageView.getLayoutParams();
			params.width = (int) imageWidth;
			params.height = (int) imageHeight;
			targetImageView.setLayoutParams(params);
			// FIT_XY stretches the drawable to the new bounds exactly, so the computed overflow
			// matches what is drawn.
			targetImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		targetImageView.setImageDrawable(drawable);

		// 화면 밖으로 넘치는 만큼 한 방향으로 움직인다.
		boolean isVertical = mAnimationType == SplashManagerAnimationType.VERTICAL;
		// Only the overflow is panned; an image that fits gets distance 0 and simply stays in
		// place for the duration, and the clamp stops a smaller image from moving the other way.
		float distance = Math.max(0f, isVertical ? imageHeight - displayHeight : imageWidth - displayWidth);
		// Moves toward negative translation, so the image slides up or left until its far edge
		// meets the screen edge.
		mAnimator = ObjectAnimator.ofFloat(targetImageView, isVertical ? "translationY" : "translationX", 0f, -distance);
		mAnimator.setDuration(SPLASH_DURATION);
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (isRunning) {
					isRunning = false;
					mCallBackReturnResult.complete();
				}
			}
		});
		// Set before the animation starts so the end listener, which checks it, treats this run as
		// live.
		isRunning = true;
		mAnimator.start();
	}

	/**
	 * 진행 중이면 멈추고 stop(), complete() 순으로, 아니면 stopCancel() 을 부른다.
	 */
	public void stop() {
		// Before start() or after completion the flag is false, so stopCancel() is reported and
		// the animator is not touched.
		if (isRunning) {
			isRunning = false;
			// cancel() fires onAnimationEnd, which finds isRunning already false, so complete()
			// comes only from the line below.
			mAnimator.cancel();
			mCallBackReturnResult.stop();
			mCallBackReturnResult.complete();
		} else {
			mCallBackReturnResult.stopCancel();
		}
	}
}
