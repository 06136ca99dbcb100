/*
 * Robolectric tests that drive AppInstaller through an InstallExample device and check the lines
 * recorded in UnityPlayer.messages. Before each test, init makes a new device, resets
 * AppInstaller's static init flag and calls Init for the game object "Updater". Each test then
 * calls Install and steps the download and the installer screen through their states with the
 * device's helpers. After each step it asserts the request count and the message the game object
 * received.
 */
package bc.threexentertainment.com.appinstaller;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerTest {

	static final String URL = "http://127.0.0.1/game.apk", APK = "application/vnd.android.package-archive";
	/**
	 * This is a static list shared by every test, so init clears it and each test sees only its
	 * own messages.
	 */
	final List<String> messages = UnityPlayer.messages;
	InstallExample device;

	@Before
	public void init() throws Exception {
		// isInitialized is static and would otherwise carry over from an earlier test into this
		// one, which has a new activity.
		Field initialized = AppInstaller.class.getDeclaredField("isInitialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		messages.clear();
		// The device is built before Init because its constructor sets
		// UnityPlayer.currentActivity.
		device = new InstallExample();
		AppInstaller.Init("Updater");
		// Runs the work queued on the main thread, such as a pending fragment commit, before the
		// tests look for the fragment.
		ShadowLooper.idleMainLooper();
	}

	void install() {
		AppInstaller.instance.Install(URL);
	}

	@Test
	public void initAddsOneFragmentAndUrlOfNoApkFails() {
		Fragment fragment = device.activity.getFragmentManager().findFragmentByTag("APP_Installer");
		assertSame(AppInstaller.instance, fragment);
		assertTrue(fragment.getRetainInstance());
		// A second Init with another name keeps the same fragment, and messages still go to
		// "Updater".
		AppInstaller.Init("Other");
		assertSame(fragment, AppInstaller.instance);
		// A .zip URL fails at once and queues no download.
		AppInstaller.instance.Install("http://127.0.0.1/game.zip");
		assertEquals("[Updater.OnInstallFailed()]", messages.toString());
		assertEquals(0, device.downloads.getRequestCount());
	}

	@Test
	public void apkIsDownloadedOnceWithProgress() throws Exception {
		// A leftover BC.apk must be deleted and reused as the destination, and a second Install
		// while one is pending adds no request.
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BC.apk");
		assertTrue(apk.createNewFile());
		install();
		install();
		assertFalse(apk.exists());
		assertEquals(1, device.downloads.getRequestCount());
		ShadowRequest request = shadowOf(device.request());
		assertEquals(Uri.parse(URL), request.getUri());
		assertEquals("Game update", request.getTitle());
		assertEquals("Downloading the new version", request.getDescription());
		assertEquals(Uri.fromFile(apk), request.getDestination());

		// 512 of 1024 bytes gives 0.5. await polls because the message may arrive after this call
		// returns.
		device.progress(512, 1024);
		assertTrue(InstallExample.await("Updater.OnInstallProgressUpdated(0.5)"));
	}

	@Test
	public void failedOrRemovedDownloadFails() {
		install();
		// A failed download reports OnInstallFailed and opens no installer, and the next Install
		// queues a new request.
		device.finish(STATUS_FAILED, null);
		assertEquals("[Updater.OnInstallFailed()]", messages.toString());
		assertNull(shadowOf(device.activity).peekNextStartedActivityForResult());
		install();
		assertEquals(2, device.downloads.getRequestCount());
		device.activity.getSystemService(DownloadManager.class).remove(1);
		device.downloadComplete();
		assertEquals(2, messages.size());
		install();
		assertEquals(2, device.downloads.getRequestCount());
	}

	@Test
	public void downloadedApkGoesToTheInstaller() {
		// The answers -1, 0 and 1 map to RESULT_OK → Succeeded, RESULT_CANCELED → Cancelled, and
		// any other code → Failed.
		String[] methods = {"OnInstallSucceeded", "OnInstallCancelled", "OnInstallFailed"};
		for (int i = 0; i < 3; i++) {
			install();
			assertEquals(i + 1, device.downloads.getRequestCount());
			device.finish(STATUS_SUCCESSFUL, APK);
			Intent install = device.installer();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("content://bc.threexentertainment.com.appinstaller.fileprovider/download/BC.apk", install.getDataString());
			assertEquals(APK, install.getType());
			assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			device.answer(-1 + i);
			assertEquals("Updater." + methods[i] + "()", messages.get(messages.size() - 1));
		}
		// After every outcome a new Install still queues a download, making four.
		install();
		assertEquals(4, device.downloads.getRequestCount());
	}
}
