package kr.co.calmemex.app.utils;

public class Member {

	public static String PUSH_TOKEN = "";		// Push Token
	public static String MBR_ID = "";			// 회원 아이디
	public static String MBR_PWD = "";			// 회원 비밀번호
	public static boolean IS_AUTOLOGIN = false;			// 자동로그인 설정 여부
	public static boolean IS_READY_COMPLTED = false;	// 준비 완료 여부


	/**
	 * Resets every field, including PUSH_TOKEN, to its initial value.
	 */
	public static void clear() {
		PUSH_TOKEN = "";
		MBR_ID = "";
		MBR_PWD = "";
		IS_AUTOLOGIN = false;
		IS_READY_COMPLTED = false;
	}

}
