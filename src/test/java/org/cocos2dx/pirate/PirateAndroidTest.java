package org.cocos2dx.pirate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PirateAndroidTest {
	private ActivityController<pirate_android> game;

	@Before
	public void start() {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.ANDROID_ID, "device-42");
		game = Robolectric.buildActivity(pirate_android.class).setup();
	}

	@After
	public void end() {
		game.destroy();
	}

	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void startMakesTheSdkTheGlViewAndHandsTheDeviceIdToTheGame() {
		game.pause();
		assertEquals(List.of("getInstance YOUR_MERCHANT_ID YOUR_APP_ID 1 YOUR_APP_KEY", "pause", "resume", "pause"),
				logs("Downjoy"));
		pirate_android activity = game.get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Object view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view instanceof Cocos2dxGLSurfaceView);
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		assertEquals("5 6 5 0 16 8", Stream.of("mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize")
				.map(size -> String.valueOf((Object) ReflectionHelpers.getField(chooser, size))).collect(Collectors.joining(" ")));
		assertEquals(List.of("setIMEI device-42"), logs("game"));
	}
}
