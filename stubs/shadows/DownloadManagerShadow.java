// Stand-in for the device's download service where Robolectric's cursor reads sizes only as longs and
// has no media type (here the one that the player of the service gives the request).
package shadows;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import static android.app.DownloadManager.*;
import static org.robolectric.Shadows.shadowOf;

@Implements(DownloadManager.class)
public class DownloadManagerShadow extends ShadowDownloadManager {

	@Implementation
	@Override
	protected Cursor query(Query query) {
		MatrixCursor answer = new MatrixCursor(new String[] {
				COLUMN_STATUS, COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_MEDIA_TYPE});
		try (Cursor requests = super.query(query)) {
			while (requests.moveToNext()) {
				ShadowRequest r = shadowOf(getRequest(requests.getLong(requests.getColumnIndex(COLUMN_ID))));
				answer.addRow(new Object[] {r.getStatus(), r.getTotalSize(), r.getBytesSoFar(), r.getMimeType()});
			}
		}
		return answer;
	}
}
