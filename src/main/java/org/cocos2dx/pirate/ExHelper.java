/*
 * Declares static native methods: one passes login results into native code, one a device
 * identifier, three return configuration strings.
 */
package org.cocos2dx.pirate;

public class ExHelper {

	public static native void loginCallback(String memberId, String username, String token);
	public static native void setIMEI(String imei);
	public static native String getAppID();
	public static native String getAppKey();
	public static native String getMerchantID();
	
}
