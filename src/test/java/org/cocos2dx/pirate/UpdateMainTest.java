package org.cocos2dx.pirate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateMainTest {

	@Test
	public void screenOpensFromItsLayout() {
		UpdateMain main = Robolectric.buildActivity(UpdateMain.class).create().get();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("正在连接服务器...", ((TextView) main.findViewById(R.id.tv)).getText().toString());
	}
}
