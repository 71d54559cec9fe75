// Stand-in for the Downjoy account and payment SDK (a sign-in and billing service, not here).
// Its dialogs answer at once, and each call is logged under the tag "Downjoy" so that a run can
// read what the SDK got. A login answers with the account that a run or test gave to signIn;
// a payment answers unpaid unless a test's own call to answerPayments says otherwise.
package com.downjoy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Downjoy {
	private static final int UNPAID = 100;
	private static final int NO_ACCOUNT = 101;
	private static final int NOT_LOGINED = 102;

	private static Downjoy instance;
	private static Bundle account;
	private static boolean logined;
	private static int paymentAnswer = UNPAID;
	private static int orders;

	public static Downjoy getInstance(Context context, String merchantId, String appId, String serverSeqNum, String appKey) {
		log("getInstance " + merchantId + " " + appId + " " + serverSeqNum + " " + appKey);
		if (instance == null) {
			instance = new Downjoy();
		}
		return instance;
	}

	/** The account that the next login dialog answers with. */
	public static void signIn(String memberId, String username, String token) {
		account = new Bundle();
		account.putString("dj_mid", memberId);
		account.putString("dj_username", username);
		account.putString("dj_token", token);
	}

	/** For a test's own call only: 0 makes payments answer paid, any other code an error with it. */
	public static void answerPayments(int errorCode) {
		paymentAnswer = errorCode;
	}

	public static boolean isLogined() {
		return logined;
	}

	private static void log(String text) {
		Log.i("Downjoy", text);
	}

	public void pause() {
		log("pause");
	}

	public void resume(Context context) {
		log("resume");
	}

	/** Ends the SDK with its login, its account and its payment answer. */
	public void destroy() {
		log("destroy");
		instance = null;
		account = null;
		logined = false;
		paymentAnswer = UNPAID;
	}

	public void openLoginDialog(Context context, CallbackListener listener) {
		log("openLoginDialog");
		if (account == null) {
			listener.onLoginError(new DownjoyError(NO_ACCOUNT, "no account"));
			return;
		}
		logined = true;
		listener.onLoginSuccess(account);
	}

	public void logout(Context context, CallbackListener listener) {
		log("logout");
		if (!logined) {
			listener.onLogoutError(new DownjoyError(NOT_LOGINED, "not logged in"));
			return;
		}
		logined = false;
		listener.onLogoutSuccess();
	}

	public void openPaymentDialog(Context context, float money, String productName, String extInfo, CallbackListener listener) {
		String orderNo = String.valueOf(++orders);
		log("openPaymentDialog " + money + " " + productName + " " + extInfo + " " + orderNo);
		if (paymentAnswer == 0) {
			listener.onPaymentSuccess(orderNo);
		} else {
			listener.onPaymentError(new DownjoyError(paymentAnswer, "unpaid"), orderNo);
		}
	}

	public void openMemberCenterDialog(Context context, CallbackListener listener) {
		log("openMemberCenterDialog");
		listener.onMemberCenterBack();
	}
}
