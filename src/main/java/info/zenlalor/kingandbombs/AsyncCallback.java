/*
 * Receives the start, progress, cancel and result stages of background work.
 */
package info.zenlalor.kingandbombs;

// 非同期処理の各段階を受け取るコールバック
public interface AsyncCallback {
	void onPreExecute();

	void onProgressUpdate(int percent);

	void onCancelled();

	void onPostExecute(String result);
}
