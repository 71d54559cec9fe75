/*
 * Drives the pirate_android activity under Robolectric against the Downjoy stub, and checks what
 * the SDK and the game received by reading the messages each logs under the tags "Downjoy" and
 * "game". Every test gets a freshly set-up activity with a fixed Android ID and destroys it
 * afterwards. Setup alone leaves three Downjoy entries, so later tests slice the log from index 3.
 * Login and payment answers are chosen in advance through the stub's signIn and answerPayments,
 * and the game's static entry points are then called as its native side would.
 */
package org.cocos2dx.pirate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.downjoy.Downjoy;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PirateAndroidTest {
	private ActivityController<pirate_android> game;

	@Before
	public void start() {
		// The test expects this fixed ID to reach the game as "setIMEI device-42".
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.ANDROID_ID, "device-42");
		// setup() runs create, start and resume, which produces the getInstance, pause and resume
		// entries that every test sees first.
		game = Robolectric.buildActivity(pirate_android.class).setup();
	}

	@After
	public void end() {
		game.destroy();
	}

	/**
	 * Gives only the message texts for one tag, in the order they were logged.
	 */
	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void startMakesTheSdkTheGlViewAndHandsTheDeviceIdToTheGame() {
		game.pause();
		// The final "pause" comes from the game.pause() call above; the three before it come from
		// setup.
		assertEquals(List.of("getInstance YOUR_MERCHANT_ID YOUR_APP_ID 1 YOUR_APP_KEY", "pause", "resume", "pause"),
				logs("Downjoy"));
		pirate_android activity = game.get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Object view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view instanceof Cocos2dxGLSurfaceView);
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		// Reads GLSurfaceView's private chooser fields by reflection: red 5, green 6, blue 5, no
		// alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		assertEquals("5 6 5 0 16 8", Stream.of("mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize")
				.map(size -> String.valueOf((Object) ReflectionHelpers.getField(chooser, size))).collect(Collectors.joining(" ")));
		assertEquals(List.of("setIMEI device-42"), logs("game"));
	}

	@Test
	public void loginHandsTheAccountToTheGameAndAnErrorLetsTheDialogOpenAgain() {
		// No account has been signed in yet, so the stub answers this first dialog with an error;
		// the second call must still reach the SDK.
		pirate_android.onLoginDialog();
		Downjoy.signIn("m1", "captain", "t1");
		pirate_android.onLoginDialog();
		// Entries 0 to 2 come from setup, so 3 and 4 are the two login dialogs.
		assertEquals(List.of("openLoginDialog", "openLoginDialog"), logs("Downjoy").subList(3, 5));
		assertEquals(List.of("setIMEI device-42", "loginCallback m1 captain t1"), logs("game"));
	}

	@Test
	public void logoutTellsTheUserAndTheGameCanLogInAgain() {
		Downjoy.signIn("m1", "captain", "t1");
		pirate_android.onLoginDialog();
		pirate_android.onlogout();
		assertEquals("logout ok", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pirate_android.onLoginDialog();
		// Index 0 is the setIMEI line, so 1 and 2 are the logins before and after the logout.
		assertEquals(List.of("loginCallback m1 captain t1", "loginCallback m1 captain t1"), logs("game").subList(1, 3));
	}

	@Test
	public void payNeedsALoginAndShowsPaymentErrorsButCode103() {
		pirate_android.PlatformPay(6f, "u7");
		assertEquals("您还没有登录...", ShadowToast.getTextOfLatestToast());
		// Without a login the game shows the toast and never reaches the SDK, so only the three
		// setup entries remain.
		assertEquals(3, logs("Downjoy").size());
		Downjoy.signIn("m1", "captain", "t1");
		pirate_android.onLoginDialog();
		pirate_android.PlatformPay(6f, "u7");
		// Entry 4 follows setup (0 to 2) and the login (3); the stub's order counter is static and
		// never reset, so the order number is read from the log rather than assumed.
		String order = logs("Downjoy").get(4).substring("openPaymentDialog 6.0 海贼联盟 u7 ".length());
		AlertDialog unpaid = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("onPaymentError:100|unpaid\n orderNo:" + order, shadowOf(unpaid).getMessage().toString());
		// With code 103 the payment dialog still opens, taking the log to 6 entries, but no new
		// alert replaces the earlier one.
		Downjoy.answerPayments(103);
		pirate_android.PlatformPay(6f, "u7");
		assertEquals(6, logs("Downjoy").size());
		assertSame(unpaid, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void memberCenterOpensAndAnotherDialogCanOpenAfterIt() {
		// The stub answers onMemberCenterBack at once; the login call checks that this answer
		// leaves the game able to open another dialog.
		pirate_android.onMemberCenterDialog();
		pirate_android.onLoginDialog();
		assertEquals(List.of("openMemberCenterDialog", "openLoginDialog"), logs("Downjoy").subList(3, 5));
	}
}
