/*
 * 대역(stand-in): Firebase 푸시 토큰 서비스의 FirebaseInstanceId.
 * 진짜 클라이언트는 Google 서버와 FirebaseApp 설정이 있어야 한다. 여기서는 설치마다 한 번 토큰을 만들어
 * 기기(앱의 SharedPreferences)에 두고 그 뒤로는 같은 토큰을 준다.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		SharedPreferences pref = ActivityThread.currentApplication().getSharedPreferences("firebase.iid", 0);
		String token = pref.getString("token", "");
		if (token.length() == 0) {
			token = UUID.randomUUID().toString().replace("-", "");
			pref.edit().putString("token", token).commit();
		}
		return token;
	}

	public Task<InstanceIdResult> getInstanceId() {
		final String token = getToken();
		return Tasks.forResult(new InstanceIdResult() {
			@Override
			public String getToken() {
				return token;
			}
		});
	}
}
