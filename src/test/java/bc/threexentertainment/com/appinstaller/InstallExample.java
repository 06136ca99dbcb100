/*
 * Plays the device for AppInstaller under Robolectric: a started activity, its download service
 * shadow, and helpers that act on the latest download request. The helpers set progress, finish a
 * download, broadcast its completion, read the installer intent and answer it. After each
 * broadcast or result they run the main looper so that receivers and callbacks finish before the
 * caller checks anything. run() walks through one install from start to finish, controlled by the
 * system properties gameObject, url, download and result.
 */
package bc.threexentertainment.com.appinstaller;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Path;
import java.nio.file.Paths;

import static android.app.DownloadManager.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

// The start (see the README): the game calls AppInstaller; this plays the device
@RunWith(RobolectricTestRunner.class)
public class InstallExample {

	/**
	 * setupActivity takes the activity through create, start and resume.
	 */
	final Activity activity = Robolectric.setupActivity(Activity.class);
	final ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));

	/**
	 * Points both external storage and the public directories at target/storage, so the Downloads
	 * folder lives under it.
	 */
	public InstallExample() {
		// One storage for the whole run
		Path storage = Paths.get("target/storage").toAbsolutePath();
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		UnityPlayer.currentActivity = activity;
	}

	@Test
	public void run() throws Exception {
		String gameObject = System.getProperty("gameObject");
		AppInstaller.Init(gameObject);
		idleMainLooper();
		AppInstaller.instance.Install(System.getProperty("url"));
		// No request means Install refused the URL, so there is nothing left to play.
		if (downloads.getRequestCount() == 0)
			return;
		progress(512, 1024);
		await(gameObject + ".OnInstallProgressUpdated(0.5)");
		if ("failed".equals(System.getProperty("download"))) {
			finish(STATUS_FAILED, null);
			return;
		}
		finish(STATUS_SUCCESSFUL, "application/vnd.android.package-archive");
		System.out.println("Installer started: " + installer().toUri(0));
		// "ok" maps to RESULT_OK (-1) and "cancel" to RESULT_CANCELED (0); any other value is
		// parsed as a code, for example "1".
		String result = System.getProperty("result", "ok");
		answer(result.equals("ok") ? Activity.RESULT_OK
				: result.equals("cancel") ? Activity.RESULT_CANCELED : Integer.parseInt(result));
	}

	/**
	 * The newest request is at index count − 1.
	 */
	DownloadManager.Request request() {
		return downloads.getRequest(downloads.getRequestCount() - 1);
	}

	void progress(long bytes, long total) {
		shadowOf(request()).setTotalSize(total);
		shadowOf(request()).setBytesSoFar(bytes);
	}

	/**
	 * Failures pass a null media type; DownloadManagerShadow reports the request's mime type as
	 * the media type.
	 */
	void finish(int status, String mediaType) {
		shadowOf(request()).setStatus(status);
		request().setMimeType(mediaType);
		downloadComplete();
	}

	void downloadComplete() {
		activity.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE));
		idleMainLooper();
	}

	/**
	 * Peeks without removing, so answer can pass the same intent back.
	 */
	Intent installer() {
		return shadowOf(activity).peekNextStartedActivityForResult().intent;
	}

	void answer(int resultCode) {
		shadowOf(activity).receiveResult(installer(), resultCode, null);
		idleMainLooper();
	}

	/**
	 * Checks up to 50 times, 100 ms apart (about 5 s), then returns whether the message arrived.
	 */
	static boolean await(String message) throws InterruptedException {
		for (int i = 0; i < 50 && !UnityPlayer.messages.contains(message); i++)
			Thread.sleep(100);
		return UnityPlayer.messages.contains(message);
	}
}
