/*
 * Runs the UpdateMain activity under Robolectric against UpdateServer, which serves a temporary
 * folder, and follows the update flow. The activity reads version.ini, then either goes on to the
 * game or offers an upgrade, downloads the package to sdcard/pirate_signed.apk and starts the
 * installer. In the file, a first line of 1, or an empty file, means no upgrade; a first line of 2
 * with an address on the next line brings up the upgrade dialog. Background work is awaited by
 * polling while the main looper is idled. System.exit is caught by ExitTrap, which is installed
 * before each test and removed after it, so a test can assert the exit status.
 */
package org.cocos2dx.pirate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateMainTest {
	/**
	 * UpdateServer answers this path with the folder file named after "file=", so appending a name
	 * served by serve() makes a working download address.
	 */
	private static final String ADDRESS = "http://downloads.example/gameDownload/Default.aspx?typeid=630&netType=1&file=";
	private static final String FAILED = "服务器连接失败,请重新连接";
	/**
	 * A relative path; start() deletes it before each test so that an earlier run's file cannot
	 * pass a download check.
	 */
	private static final File APK = new File("sdcard/pirate_signed.apk");

	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private HttpServer server;
	private final ExitTrap exit = new ExitTrap();

	/** Records System.exit instead of ending the test JVM. */
	static class ExitTrap extends SecurityManager {
		/**
		 * volatile because the exit may be recorded on a thread other than the one that polls this
		 * field in waitFor.
		 */
		volatile Integer status;

		/**
		 * Allows every other permission, including the setSecurityManager(null) call in stop().
		 */
		@Override
		public void checkPermission(Permission permission) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			// Throwing stops System.exit from ending the JVM; the status is recorded first so the
			// test can still read it.
			throw new SecurityException("exit " + status);
		}
	}

	@Before
	public void start() throws IOException {
		server = UpdateServer.start(served.getRoot());
		APK.getParentFile().mkdirs();
		APK.delete();
		System.setSecurityManager(exit);
	}

	@After
	public void stop() {
		// server is null where a test has already stopped it.
		System.setSecurityManager(null);
		if (server != null) {
			server.stop(0);
		}
	}

	private void serve(String name, byte[] bytes) throws IOException {
		Files.write(new File(served.getRoot(), name).toPath(), bytes);
	}

	/** Answers path with the bytes under a declared length (0: none, sent chunked); counts the requests. */
	private AtomicInteger serveRaw(String path, long length, byte[] bytes) {
		AtomicInteger requests = new AtomicInteger();
		server.createContext(path, exchange -> {
			requests.incrementAndGet();
			// A length of 0 makes HttpServer send the body chunked with no Content-Length; a
			// length above bytes.length leaves the body short of what was declared, as the /short
			// case needs.
			exchange.sendResponseHeaders(200, length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(bytes);
			}
		});
		return requests;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s; each round idles the main looper so that messages
		// posted by background threads get handled.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(UpdateMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog(String title) throws InterruptedException {
		// The dialog is shown from a looper message after the background check, so the test waits
		// until one is actually showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/** Clicks a dialog's button and lets the click run; a System.exit in it is caught. */
	private static void click(AlertDialog dialog, int button) {
		try {
			dialog.getButton(button).performClick();
			// Runs whatever the click posted; a SecurityException from ExitTrap ends this early,
			// with the status already recorded.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException e) {
		}
	}

	private UpdateMain launchWith(String versionIni) throws IOException {
		serve("version.ini", versionIni.getBytes());
		UpdateMain main = Robolectric.buildActivity(UpdateMain.class).create().get();
		// Runs exactly one main-looper task, so the connecting text is checked before later
		// messages can replace it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("正在连接服务器...", text(main, R.id.tv));
		return main;
	}

	@Test
	public void versionNotNewerGoesOnToTheGame() throws Exception {
		UpdateMain main = launchWith("1\n");
		waitFor(() -> "更新完成".equals(text(main, R.id.tv)));
		assertEquals(pirate_android.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// An empty version.ini must also lead to "更新完成".
		UpdateMain empty = launchWith("");
		waitFor(() -> "更新完成".equals(text(empty, R.id.tv)));
	}

	@Test
	public void newerVersionDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
		byte[] apk = new byte[50000];
		// The fixed seed gives the same 50000 bytes on every run.
		new java.util.Random(7).nextBytes(apk);
		serve("new.apk", apk);
		UpdateMain main = launchWith("2\n" + ADDRESS + "new.apk\n");
		List<String> shown = new ArrayList<>();
		((TextView) main.findViewById(R.id.pb_tv)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		click(dialog("检测到升级"), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> exit.status != null);
		// the last percentage shown before the finished download clears it
		assertEquals("100.00%", shown.get(shown.size() - 2));
		assertEquals(Integer.valueOf(0), exit.status);
		// The saved package must match the served bytes exactly.
		assertArrayEquals(apk, Files.readAllBytes(APK.toPath()));
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(APK), install.getData());
	}

	@Test
	public void aDownloadOfUnknownLengthIsInstalledAfterOneRequest() throws Exception {
		byte[] apk = "a package sent with no Content-Length".getBytes();
		// No Content-Length is sent; the counter shows whether the downloader asked more than
		// once.
		AtomicInteger requests = serveRaw("/unsized", 0, apk);
		launchWith("2\nhttp://downloads.example/unsized\n");
		click(dialog("检测到升级"), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> exit.status != null);
		assertArrayEquals(apk, Files.readAllBytes(APK.toPath()));
		assertEquals(1, requests.get());
	}

	@Test
	public void cancelingTheUpgradeExits() throws Exception {
		UpdateMain main = launchWith("2\n" + ADDRESS + "new.apk\n");
		// the version check's answer is in; the UI thread goes on without the server
		for (int i = 0; i < 500 && !main.handler.hasMessages(UpdateMain.msgStartCheck); i++) {
			Thread.sleep(20);
		}
		server.stop(0);
		server = null;
		click(dialog("检测到升级"), DialogInterface.BUTTON_NEGATIVE);
		// Cancelling must exit with status 0 even though the server is already gone.
		assertEquals(Integer.valueOf(0), exit.status);
	}

	@Test
	public void missingFilesAndAServerDownShowTheConnectionError() throws Exception {
		UpdateMain main = launchWith("2\n" + ADDRESS + "missing.apk\n");
		click(dialog("检测到升级"), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> FAILED.equals(text(main, R.id.tv)));
		// A 404 for the package must leave no ".temp" file behind.
		assertFalse(new File(APK.getPath() + ".temp").exists());
		// Declares 100 bytes but sends 50, so the download is cut short.
		serveRaw("/short", 100, new byte[50]);
		UpdateMain cut = launchWith("2\nhttp://downloads.example/short\n");
		click(dialog("检测到升级"), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> FAILED.equals(text(cut, R.id.tv)));
		assertFalse(new File(APK.getPath() + ".temp").exists());
		// Without version.ini the server answers 404 for it, and the check must end in the
		// connection error.
		new File(served.getRoot(), "version.ini").delete();
		UpdateMain noVersion = Robolectric.buildActivity(UpdateMain.class).create().get();
		waitFor(() -> FAILED.equals(text(noVersion, R.id.tv)));
		server.stop(0);
		server = null;
		UpdateMain down = Robolectric.buildActivity(UpdateMain.class).create().get();
		waitFor(() -> FAILED.equals(text(down, R.id.tv)));
		// None of the failures above may exit.
		assertNull(exit.status);
	}

	@Test
	public void backKeyAsksBeforeExiting() throws Exception {
		server.stop(0);
		server = null;
		// The server is already down, so launching ends in the connection error, which is the
		// state in which the back key is tested.
		UpdateMain main = launchWith("");
		waitFor(() -> FAILED.equals(text(main, R.id.tv)));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = dialog("是否退出游戏升级");
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// The negative button only closes the dialog: the activity and its error text remain.
		assertFalse(main.isFinishing());
		assertEquals(FAILED, text(main, R.id.tv));
		assertNull(exit.status);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(dialog("是否退出游戏升级"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Integer.valueOf(0), exit.status);
	}
}
