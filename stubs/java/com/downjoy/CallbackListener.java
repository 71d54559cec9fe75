// Stand-in for the Downjoy account and payment SDK (a sign-in and billing service, not here):
// the answers of its dialogs, which do nothing until the game overrides them.
package com.downjoy;

import android.os.Bundle;

public class CallbackListener {

	public void onLoginSuccess(Bundle bundle) {
	}

	public void onLoginError(DownjoyError error) {
	}

	public void onLogoutSuccess() {
	}

	public void onLogoutError(DownjoyError error) {
	}

	public void onPaymentSuccess(String orderNo) {
	}

	public void onPaymentError(DownjoyError error, String orderNo) {
	}

	public void onMemberCenterBack() {
	}

	public void onMemberCenterError(DownjoyError error) {
	}

	public void onError(Error error) {
	}
}
