/*
 * Activity that checks a remote version file, compares it with the installed version code, and
 * either launches the pirate_android activity or offers to download and install a newer APK.
 * Network work runs on CheckUpdateThread and an anonymous download thread; they report back only
 * by posting message codes to handler, which updates the views on the main thread. The threads and
 * the handler share the progress counters, szVersionIni and szDownloadUrl. The flow is onCreate,
 * then CheckUpdateThread, msgStartCheck, updateApk, a confirmation dialog, and finally
 * asyncDownloadApk, which hands the file to the installer and exits.
 */
package org.cocos2dx.pirate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class UpdateMain extends Activity {
	int local_first_ver = 1;
	int local_second_ver = 1;
	int server_first_ver = 0;
	int server_second_ver = 0;
	private ProgressBar mProgressBar;
	private TextView mText;
	private TextView mPBText;
	/**
	 * Bytes read so far and expected total; the download thread writes them and the handler reads
	 * them on msgProgress.
	 */
	long nProgressBarSize = 0;
	long nProgressBarTotal = 0;
	/**
	 * Base URL; CheckUpdateThread appends szApkVerFile, so the query ends in file=version.ini.
	 */
	private String         szApkUrl        = "http://downloads.example/gameDownload/Default.aspx?typeid=630&netType=1&file=";
	private String         szApkVerFile    = "version.ini";
	private String         szApkFile       = "pirate_signed.apk";
	/**
	 * Set from the second line of the version file by updateApk; asyncDownloadApk fetches it.
	 */
	private String         szDownloadUrl   = "";
	/**
	 * Prefix for both paths: the download goes to sdcard/pirate_signed.apk.temp and is renamed to
	 * sdcard/pirate_signed.apk.
	 */
	private String         szSdCardPath    = "sdcard/";
	/**
	 * Raw body of the version file, stored by CheckUpdateThread before it posts msgStartCheck.
	 */
	private String         szVersionIni    = "";

	/**
	 * Values for Message.what, posted via sendMessage and dispatched by the switch in handler.
	 */
	public static final int msgDownloadResFinish = 1000;
	public static final int msgUnzipfileFinish = 1001;
	public static final int msgProgress = 1002;
	public static final int msgDownloadResStart = 1003;
	public static final int msgUnzipfileStart = 1004;
	public static final int msgConnecting = 1005;
	public static final int msgUnzipfileFailed = 1006;
	public static final int msgConnectFailed = 1007;
	public static final int msgUpdateFinished = 1008;
	public static final int msgDownloadApkStart = 1009;
	public static final int msgDownloadApkFinish = 1010;
	public static final int msgStartCheck = 1011;
	
	/**
	 * Bound to the looper of the thread that creates the activity, the main thread, so views are
	 * touched only here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgDownloadApkStart:
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setMax((int)nProgressBarTotal);
				mText.setText("正在下载APK...");
				break;
			case msgDownloadApkFinish:
				mProgressBar.setVisibility(View.INVISIBLE);
				mPBText.setText("");
				mText.setText("下载完成");
				break;
			case msgDownloadResStart:
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setMax((int)nProgressBarTotal);
				mText.setText("正在下载资源...");
				break;
			case msgUnzipfileStart:
				// Resets the counter so the bar restarts from zero for the next phase.
				nProgressBarSize = 0;
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setMax((int)nProgressBarTotal);
				mText.setText("正在解压资源...");
				break;
			case msgDownloadResFinish:
				System.out.println("begin unzip file...");
				mProgressBar.setVisibility(View.INVISIBLE);
				mPBText.setText("");
				mText.setText("下载完成");
				break;
			case msgUnzipfileFinish:
				mProgressBar.setVisibility(View.INVISIBLE);
				mPBText.setText("");
				mText.setText("解压完成");
				break;
			case msgProgress:
				mProgressBar.setProgress((int)nProgressBarSize);
				DecimalFormat df = new DecimalFormat("0.00");
				// Casting to float first avoids long division truncating to 0; for example, 512 of
				// 2048 bytes gives 25.00%.
				float percent = (float)nProgressBarSize
						/ nProgressBarTotal * 100.0f;
				mPBText.setText(df.format(percent) + "%");
				break;
			case msgUnzipfileFailed:
				mProgressBar.setVisibility(View.INVISIBLE);
				mPBText.setText("");
				mText.setText("解压失败");
				break;
			case msgConnectFailed:
				mProgressBar.setVisibility(View.INVISIBLE);
				mPBText.setText("");
				mText.setText("服务器连接失败,请重新连接");
				break;
			case msgConnecting:
				mText.setText("正在连接服务器...");
				break;
			case msgUpdateFinished:
				mText.setText("更新完成");
				// Finishing removes the updater from the back stack once the game starts.
				Intent intent = new Intent();
				intent.setClass(UpdateMain.this, pirate_android.class);
				startActivity(intent);
				finish();
				break;
			case msgStartCheck:
				// No newer version: go straight to the game
				if(!updateApk())
				{
					mText.setText("更新完成");
					Intent intent2 = new Intent();
					intent2.setClass(UpdateMain.this, pirate_android.class);
					startActivity(intent2);
					finish();
				}
				break;
			}
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on so the device does not sleep during a long download.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.update);
		
		mProgressBar = findViewById(R.id.pb);
		mText = findViewById(R.id.tv);	
		mPBText = findViewById(R.id.pb_tv);
		sendMessage(msgConnecting);
		// The HTTP check must run off the main thread; its result arrives later as a message.
		new CheckUpdateThread().start();
	}
	
	/**
	 * Builds a fresh Message on each call; the handler processes codes in posting order.
	 */
	public void sendMessage(int msgType) {
		Message msg = new Message();
		msg.what = msgType;
		handler.sendMessage(msg);
	}
	
	public void asyncDownloadApk()
	{
		new Thread() {
			public void run() {
				InputStream is = null;
				FileOutputStream os = null;
				// Writing to a .temp name means a partial download never takes the final APK name.
				File temp = new File(szSdCardPath + szApkFile + ".temp");
				try {
					sendMessage(msgDownloadApkStart);
					URL url = new URL(szDownloadUrl);
					URLConnection connection = url.openConnection();
					is = connection.getInputStream();
					temp.createNewFile();					
					os = new FileOutputStream(temp);

					nProgressBarSize = 0;
					// Returns -1 when the server sends no length.
					nProgressBarTotal = connection.getContentLength();

					int len = 0;
					byte[] buf = new byte[1024];
					do {
						len = is.read(buf);
						if (len == -1)
							break;
						os.write(buf, 0, len);
						
						nProgressBarSize += len;
						// Posts one progress message for each chunk read, up to 1024 bytes each.
						sendMessage(msgProgress);
					} while (true);
					
					// A server may send no length (-1); the whole body has then been read
					if(nProgressBarTotal < 0 || nProgressBarSize == nProgressBarTotal)
					{
						sendMessage(msgDownloadApkFinish);
						File apkFile = new File(szSdCardPath + szApkFile);
						// The rename happens only after the byte count has been checked.
						temp.renameTo(apkFile);
						// Hand the downloaded package to the system installer
						Intent intent = new Intent(Intent.ACTION_VIEW);									
						intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
						// The installer is started with a file Uri, and then the whole process
						// exits.
						startActivity(intent);
						System.exit(0);
					}
					else
					{
						// A short read, such as 900000 of 1000000 bytes, discards the partial file
						// and shows the connection-failure text.
						temp.delete();
						sendMessage(msgConnectFailed);
					}
				} catch (IOException e) {
					// This also covers MalformedURLException, for example when szDownloadUrl is
					// empty or not a URL.
					sendMessage(msgConnectFailed);
					temp.delete();
					e.printStackTrace();
				} finally {
					// The streams are closed whatever the outcome; errors on close are ignored.
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}.start();		
	}
	
	/**
	 * Fetches the version file and posts either msgStartCheck or msgConnectFailed.
	 */
	class CheckUpdateThread extends Thread{
		@Override
		public void run() {
			HttpGet request = new HttpGet(szApkUrl + szApkVerFile);
			HttpClient httpclient = new DefaultHttpClient();
			// Sets only a 5000 ms connection timeout; no read timeout is set here.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			
			HttpResponse response;
			try{
				response = httpclient.execute(request);
				// Any status other than 200 is treated as a connection failure.
				if (null != response
						&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Read here, off the UI thread; updateApk parses it
					szVersionIni = EntityUtils.toString(response.getEntity(), "UTF-8");
					sendMessage(msgStartCheck);
				}
				else
				{
					sendMessage(msgConnectFailed);
				}
			}catch(ClientProtocolException e)
			{
				sendMessage(msgConnectFailed);
				e.printStackTrace();
			}catch (IOException e)
			{
				sendMessage(msgConnectFailed);
				e.printStackTrace();
			}finally
			{
				// Releases the client's connections on success and on failure.
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Expects the version text as an integer version code on line one and the APK URL on line two.
	 * It returns true when it has shown the upgrade dialog and false otherwise, and on false the
	 * handler starts the game. For example, with "5" on line one, an installed code of 4 shows the
	 * dialog and 5 returns false. parseInt does not trim, so "5 " fails.
	 */
	public boolean updateApk()
	{
		try {
			BufferedReader bufferedReader = new BufferedReader(
					new StringReader(szVersionIni));
			int nServerVer = Integer.parseInt(bufferedReader.readLine());
			szDownloadUrl = bufferedReader.readLine();
			
			int nLocalVer = CommonHelper.getVersionCode(this);
			// Strictly less, so equal versions skip the update.
			if(nLocalVer < nServerVer)//need to download
			{
				Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("检测到升级")
				.setMessage("点确定升级客户端")
				.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(
							DialogInterface dialog,
							int whichButton) 
						{
							asyncDownloadApk();
						}
					}
					)
				.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(
							DialogInterface dialog, 
							int whichButton)
						{
							// Declining the upgrade exits the process instead of starting the
							// game.
							System.exit(0);
						}
					}
				)
				.create();
				// Outside touches cannot dismiss the dialog, so the user has to pick a button.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				// True stops the msgStartCheck case from launching the game.
				return true;
			}			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// An empty or unreadable version file counts as no newer version
			e.printStackTrace();
		}			
		
		return false;
	}
	
	/**
	 * Asks for confirmation before exiting; cancelling lets the update continue.
	 */
	public void onBack() {
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle("是否退出游戏升级")
			.setMessage("点确定退出游戏升级")
			.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(
						DialogInterface dialog,
						int whichButton)
					{
						System.exit(0);
					}
				}
			)
			.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() 
				{
					public void onClick(
							DialogInterface dialog,
							int whichButton) 
					{
					}
				}
			
		)
		.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int kCode, KeyEvent kEvent) {
		boolean bConsumed = true;
		switch (kCode) {
		case KeyEvent.KEYCODE_BACK:
			onBack();
			// Back is not passed to super; it only opens the exit dialog.
			bConsumed = false;
			break;
		// D-pad keys fall through to return true, so they have no effect on this screen.
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;
		default:
			bConsumed = super.onKeyDown(kCode, kEvent);
			break;
		}
		
		return bConsumed;
	}

}
