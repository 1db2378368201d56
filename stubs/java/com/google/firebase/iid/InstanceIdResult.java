/*
 * 대역(stand-in): Firebase 푸시 토큰 서비스의 InstanceIdResult.
 * 진짜 클라이언트는 Google 서버와 FirebaseApp 설정이 있어야 하므로 앱이 부르는 멤버만 둔다.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getToken();
}
