/*
 * Posts the first argument, a Bitmap, and the activity's userID to ROOT/upload.php as
 * multipart/form-data, then reads the reply with AsyncGet.read, so the callback gets the body just
 * as it does for a GET. Any exception, including a wrong argument type, yields an empty result.
 */
package info.zenlalor.kingandbombs;

import android.graphics.Bitmap;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

// 画像をJPEGにしてユーザーIDとアップロードし、返事をコールバックに渡す
public class UploadAsyncTask extends AsyncGet {
	private final MainActivity activity;

	public UploadAsyncTask(AsyncCallback callback, MainActivity activity) {
		super(callback);
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Object... pictures) {
		try {
			HttpEntity entity = MultipartEntityBuilder.create()
					.addTextBody("userID", activity.userID)
					.addPart("picture", PictureUtil.toByteArrayBody((Bitmap) pictures[0]))
					.build();
			HttpURLConnection connection = (HttpURLConnection) new URL(activity.ROOT + "/upload.php").openConnection();
			connection.setDoOutput(true);
			// Copies the entity's multipart type and boundary into the header so the server can
			// split the parts.
			connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
			try (OutputStream out = connection.getOutputStream()) {
				entity.writeTo(out);
			}
			return read(connection);
		} catch (Exception e) {
			return "";
		}
	}
}
