package info.zenlalor.kingandbombs;

import android.os.AsyncTask;

/**
 * 各段階をAsyncCallbackに渡すAsyncTask(AsyncGetとUploadAsyncTaskの共通部分)
 */
abstract class CallbackTask<Params> extends AsyncTask<Params, Integer, String> {
	private final AsyncCallback callback;

	CallbackTask(AsyncCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		callback.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		callback.onProgressUpdate(values[0]);
	}

	@Override
	protected void onCancelled() {
		callback.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		callback.onPostExecute(result);
	}
}
