package info.zenlalor.kingandbombs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * URLをGETして本文を文字列でコールバックに返す(失敗時は空文字)
 */
public class AsyncGet extends CallbackTask<String> {
	public AsyncGet(AsyncCallback callback) {
		super(callback);
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			return read((HttpURLConnection) new URL(urls[0]).openConnection());
		} catch (IOException e) {
			return "";
		}
	}

	// レスポンス本文を読む
	static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
