/*
 * Fetches one URL with an HTTP GET off the main thread and hands the body, decoded as UTF-8, to
 * the callback on the main thread. Any IOException, including one that getInputStream raises for
 * an error status, becomes an empty result; read is shared with subclasses that send other
 * requests.
 */
package info.zenlalor.kingandbombs;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// URLをGETし、本文(失敗時は空文字)をコールバックに渡す
public class AsyncGet extends AsyncTask<Object, Integer, String> {
	private final AsyncCallback callback;

	public AsyncGet(AsyncCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Object... urls) {
		try {
			return read((HttpURLConnection) new URL(urls[0].toString()).openConnection());
		} catch (IOException e) {
			return "";
		}
	}

	// レスポンス本文を読む
	static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read blocks until at least one byte arrives and gives -1 only at the end of the
			// stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPreExecute() {
		callback.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		callback.onPostExecute(result);
	}
}
