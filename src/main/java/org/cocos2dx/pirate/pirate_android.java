/*
 * Android activity that hosts the Cocos2d-x game and loads its native library. It also wraps the
 * Downjoy SDK behind static entry points for login, logout, payment and the member center. The
 * static ctx and downjoy fields are set in onCreate, so those entry points depend on onCreate
 * having run first. The shared bClick flag is cleared by the login, payment and member-center
 * openers and set back by each of their callbacks, so only one of these dialogs opens at a time. A
 * successful login hands the member id, username and token to ExHelper.loginCallback.
 */
package org.cocos2dx.pirate;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.DownjoyError;
import com.downjoy.util.Util;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

//Downjoy账户系统
public class pirate_android extends Cocos2dxActivity {

	/**
	 * Holds the activity so static methods can pass a context to SDK calls and alerts.
	 */
	private static Context ctx;
	private static Downjoy downjoy;
	//防止重复打开对话框，回调返回后才可再次打开
	private static boolean bClick = true;
	
	static
	{
		// Runs once when the class loads, so the native game code is bound before onCreate.
		System.loadLibrary("game");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = this;
		// ctx is assigned first so the SDK and static helpers share the same activity.
		initSDK();
	}

	private void initSDK()
	{
		String serverSeqNum = "1";
		String merchantId = "YOUR_MERCHANT_ID";
		String appId = "YOUR_APP_ID";
		String appKey = "YOUR_APP_KEY";
		downjoy = Downjoy.getInstance(this, merchantId, appId, serverSeqNum, appKey);
		// Paused right after creation; onResume, which follows onCreate in the lifecycle, resumes
		// it.
		downjoy.pause();
	}

	
	public static void onlogout()
	{
		downjoy.logout(ctx, new CallbackListener() {
			@Override
			public void onLogoutSuccess() {
				Util.alert(ctx, "logout ok");
			}

			@Override
			public void onError(Error error) {
				Util.alert(ctx, "onError:" + error.getMessage());
			}

			@Override
			public void onLogoutError(DownjoyError error) {
				int errorCode = error.getMErrorCode();
				String errorMsg = error.getMErrorMessage();
                Util.alert(ctx, "onLogoutError:" + errorCode + "|" + errorMsg);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The SDK ends with the game activity; onResume and onPause check for null.
		if (downjoy != null) {
			downjoy.destroy();
			// Clearing the field makes later onResume and onPause calls skip the SDK.
			downjoy = null;
		}
	}
	
	@Override
	protected void onResume() {
		Log.i("onResume", "test case 3:");
		super.onResume();
		if (downjoy != null) {
				downjoy.resume(this);
		}
		
	}
	
	@Override
	protected void onPause() {
		Log.i("onPause", "test case 3:");
		super.onPause();
		if (downjoy != null) {
			downjoy.pause();
		}
	}
	
	public static void onLoginDialog()
	{
		if(bClick)
		{
			// Cleared before opening, so a second tap does nothing until one of the callbacks
			// below resets it.
			bClick = false;
			downjoy.openLoginDialog(ctx, new CallbackListener() {
				@Override
				public void onLoginError(DownjoyError error) {
					// A login error only re-enables the dialog and shows no alert.
					bClick = true;
				}
	
				@Override
				public void onError(Error error) {
					bClick = true;
					String errorMessage = error.getMessage();
					Util.alert(ctx, "onError:" + errorMessage);
				}
	
				@Override
				public void onLoginSuccess(Bundle bundle) {
					bClick = true;
					//登录成功后的回调，将用户信息传给游戏
	                String memberId = bundle.getString("dj_mid");
	                String username = bundle.getString("dj_username");
	                String token = bundle.getString("dj_token");
	                
	                // Bundle.getString yields null for a missing key, so any of these three values
	                // may be null.
	                ExHelper.loginCallback(memberId,username,token);
				}
			});
		}
	}
	
	public static void PlatformPay(float price,String uID)
	{
		Log.i("PlatformPay", "test case 1:");
		float money = price;
		// When no user is logged in, only a toast is shown and bClick stays untouched.
		if(!Util.isLogined(ctx))
		{
			Util.showToast(ctx, "您还没有登录...");
		}
		else
		{
			Log.i("EVT_ON_RECHARGE_SUCCESS", "test case 2:");
			if(bClick)
			{
				bClick=false;
				String productName = "海贼联盟";
				//需要传入玩家的UID
				String extInfo = uID;
				Log.i("PlatformPay", "test case 3:");
				downjoy.openPaymentDialog(ctx,money,productName,extInfo, new CallbackListener() {
					@Override
					public void onPaymentSuccess(String orderNo) {
						bClick = true;
					}
		
					@Override
					public void onError(Error error) {
						bClick = true;
						Util.alert(ctx, "onError:" + error.getMessage());
					}
		
					@Override
					public void onPaymentError(DownjoyError error, String orderNo) {
						bClick = true;
						int errorCode = error.getMErrorCode();
						// Error code 103 gets no alert; any other code shows the code, the message
						// and the order number.
						if(errorCode != 103){
							String errorMsg = error.getMErrorMessage();
							Util.alert(ctx, "onPaymentError:" + errorCode + "|" + errorMsg+ "\n orderNo:" + orderNo);
						}
					}
				});
			}
		}
	}
	
	public static void onMemberCenterDialog()
	{
		if(bClick)
		{
			bClick=false;
			downjoy.openMemberCenterDialog(ctx, new CallbackListener() {
				@Override
				public void onError(Error error) {
					bClick = true;
					String errorMessage = error.getMessage();
					Util.alert(ctx, "onError:" + errorMessage);
				}
	
				@Override
				public void onMemberCenterBack() {
					//点击返回按钮或其它导致会员中心退出的操作。
					bClick = true;
					
				}
		
				@Override
				public void onMemberCenterError(DownjoyError error) {
					bClick = true;
					int errorCode = error.getMErrorCode();
					String errorMsg = error.getMErrorMessage();
					Util.alert(ctx, "onMemberCenterError:" + errorCode + "|" + errorMsg);
				}
			});
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// Keeps the display on while the game runs.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// pirate_android should create stencil buffer
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Uses RGB565 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		// Concatenating with "" turns a null lookup into the text "null" rather than passing null
		// to setIMEI.
		String ANDROID_ID=""+Settings.System.getString(getContentResolver(),Settings.System.ANDROID_ID);
		ExHelper.setIMEI(ANDROID_ID);

		return glSurfaceView;
	}
}
