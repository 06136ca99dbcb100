/*
 * Downloads an APK through the system DownloadManager for a Unity game, reports progress, and
 * opens the package installer, sending each outcome to a named GameObject through
 * UnitySendMessage. Init attaches one retained, headless fragment to the current Unity activity,
 * and it must run before Install, because Install relies on the fragment for getString and
 * startActivityForResult. Install checks the URL, then enqueues the download, starts a thread that
 * polls for progress and registers a receiver for completion. The receiver either launches the
 * installer or reports failure, and onActivityResult turns the installer's result into a callback.
 * The shared isDownloading flag rejects a second Install until one of these paths clears it.
 */
package bc.threexentertainment.com.appinstaller;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AppInstaller extends Fragment {

	/**
	 * Links the startActivityForResult call in the receiver to the matching case in
	 * onActivityResult.
	 */
	static final int INSTALL_REQUEST_CODE = 1;
	public static final String TAG = "APP_Installer";
	/**
	 * These strings are the method names invoked on targetGameObject, so they must match the
	 * methods on the Unity side.
	 */
	public static final String INSTALL_SUCCEEDED_METHOD_NAME = "OnInstallSucceeded";
	public static final String INSTALL_CANCELLED_METHOD_NAME = "OnInstallCancelled";
	public static final String INSTALL_PROGESS_UPDATED_METHOD_NAME = "OnInstallProgressUpdated";
	public static final String INSTALL_FAILED_METHOD_NAME = "OnInstallFailed";

	public static AppInstaller instance;
	private static boolean isInitialized = false;
	/**
	 * Set at the start of Install and cleared by an early failure, by the receiver's failure
	 * branches or by onActivityResult; the polling thread never clears it.
	 */
	private boolean isDownloading = false;
	private static String targetGameObject;

	// Initializer.  Call once before any other calls to the plugin.
	// @param gameObjectName Name of the GameObject to receive callbacks
	public static void Init(String gameObjectName) {
		// Only the first call counts, so a later call with another GameObject name is ignored.
		if (isInitialized)
			return;

		isInitialized = true;
		targetGameObject = gameObjectName;

		instance = new AppInstaller();
		// commit schedules the add rather than running it at once.
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keep this fragment across configuration changes
		setRetainInstance(true);
	}

	// Called from Unity.
	public void Install(String url) {
		if (isDownloading) {
			System.out.println("Is already downloading");
			return;
		}
		isDownloading = true;

		// For example, a URL ending in "game.APK" passes the check below because case is ignored,
		// while "game.zip" fails.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		System.out.println("Extension - " + extension);
		// The null check must come first, since equalsIgnoreCase is called on extension; clearing
		// the flag lets the caller retry.
		if (extension == null || extension.isEmpty() || !extension.equalsIgnoreCase("apk")) {
			isDownloading = false;
			System.out.println("Calling " + INSTALL_FAILED_METHOD_NAME);
			UnityPlayer.UnitySendMessage(targetGameObject, INSTALL_FAILED_METHOD_NAME, "");
			return;
		}

		System.out.println("Installing " + url);

		String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/BC.apk";
		File file = new File(destination);
		System.out.println("Checking if file " + destination + " exists - " + file.exists());
		// Every download reuses this fixed path, which the receiver later reads, so a file left
		// from an earlier run is removed first.
		if (file.exists()) {
			file.delete();
		}

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDescription(getString(R.string.update_description));
		request.setTitle(getString(R.string.update_title));

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "BC.apk");

		Context context = UnityPlayer.currentActivity.getApplicationContext();
		final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The returned id is what the polling thread and the receiver use to find this download.
		final long downloadId = manager.enqueue(request);

		// Polls the download and reports its progress to Unity
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The loop ends on success, on failure, when no row matches the id, or on any
				// exception.
				boolean isRunning = true;
				while (isRunning) {
					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(downloadId);

					Cursor c = manager.query(q);
					try {
						if (c.moveToFirst()) {
							int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
							if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL ||
									c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
								isRunning = false;
							}
							// A total that is not positive gives no progress, which also avoids
							// dividing by zero; 512 of 2048 bytes sends "0.25".
							if (bytes_total > 0) {
								float progress = bytes_downloaded / (bytes_total * 1.0f);
								System.out.println("Calling " + INSTALL_PROGESS_UPDATED_METHOD_NAME + " with param " + progress);
								UnityPlayer.UnitySendMessage(targetGameObject, INSTALL_PROGESS_UPDATED_METHOD_NAME, "" + progress);

							}
						}
						else {
							isRunning = false;
						}
						Thread.sleep(200);
					} catch (Exception e) {
						isRunning = false;
					} finally {
						// The cursor is closed on every pass, including when the loop is about to
						// end.
						c.close();
					}
				}
			}
		}).start();


		// Runs for every download-complete broadcast; if this download is still neither successful
		// nor failed, it does nothing and stays registered.
		BroadcastReceiver onDownloadCompleted = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = manager.query(query);
				if (c.moveToFirst()) {
					int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
					System.out.println("Download status - " + status);
					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						System.out.println("Download completed");
						System.out.println("Unregistering receiver");
						// Unregistering here means a later broadcast cannot launch the installer a
						// second time.
						context.unregisterReceiver(this);

						File file = new File(destination);

						// The authority must match a FileProvider declared for this package, or
						// getUriForFile throws.
						Uri apkURI = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Without this grant the installer could not read the content URI.
						install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
						install.setDataAndType(apkURI,
								manager.getMimeTypeForDownloadedFile(downloadId));
						// The installer's answer arrives in onActivityResult under
						// INSTALL_REQUEST_CODE.
						startActivityForResult(install, INSTALL_REQUEST_CODE);
					} else if (status == DownloadManager.STATUS_FAILED) {
						System.out.println("Download failed");
						System.out.println("Unregistering receiver");
						context.unregisterReceiver(this);
						System.out.println("Calling " + INSTALL_FAILED_METHOD_NAME);
						UnityPlayer.UnitySendMessage(targetGameObject, INSTALL_FAILED_METHOD_NAME, "");
						isDownloading = false;
					}
				} else {
					// No row for the id is treated as a failed download.
					context.unregisterReceiver(this);
					UnityPlayer.UnitySendMessage(targetGameObject, INSTALL_FAILED_METHOD_NAME, "");
					isDownloading = false;
				}
				c.close();
			}
		};
		System.out.println("Registering receiver");
		context.registerReceiver(onDownloadCompleted, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

	}

	// Called when the install app screen is closed
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code is ignored and leaves isDownloading unchanged.
		switch (requestCode) {
			case INSTALL_REQUEST_CODE:
				System.out.println("Result - " + resultCode);
				String methodName;
				if (resultCode == Activity.RESULT_OK) {
					methodName = INSTALL_SUCCEEDED_METHOD_NAME;
				}
				else if (resultCode == Activity.RESULT_CANCELED) {
					methodName = INSTALL_CANCELLED_METHOD_NAME;
				}
				else {
					// Any result other than OK or CANCELED is reported as a failure.
					methodName = INSTALL_FAILED_METHOD_NAME;
				}
				System.out.println("Calling " + methodName);
				UnityPlayer.UnitySendMessage(targetGameObject, methodName, "");
				// Clearing the flag here is what allows the next Install call.
				isDownloading = false;
				break;
		}
	}

}
