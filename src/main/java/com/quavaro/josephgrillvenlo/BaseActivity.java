/*
 * Checks whether the network is reachable by requesting a fixed web address on a background
 * thread. A result of true, meaning the server answered HTTP 200, goes to the subclass through its
 * AsyncTaskCompleteListener callback. The single task field keeps checks from overlapping: a new
 * check starts only while no task is pending, and onPostExecute clears the field after the
 * callback has run.
 */
package com.quavaro.josephgrillvenlo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.quavaro.utils.AsyncTaskCompleteListener;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseActivity extends Activity implements AsyncTaskCompleteListener<Boolean> {
	protected void ValidateConnection(boolean async) {
		if (async) {
			if (task == null) {
				task = new URLExistAsyncTask(this);
				String url = "http://www.google.com";
				// From Honeycomb on, execute() runs tasks one after another, so the thread-pool
				// executor keeps this check from waiting behind other queued AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				else
					task.execute(url);
			}
		}
	}

	private class URLExistAsyncTask extends AsyncTask<String, Void, Boolean> {
		AsyncTaskCompleteListener<Boolean> callback;

		public URLExistAsyncTask(AsyncTaskCompleteListener<Boolean> callback) {
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(String... url) {
			Boolean success;
			try {
				URL externalURL = new URL(url[0]);
				HttpURLConnection httpReq = (HttpURLConnection) externalURL.openConnection();
				httpReq.setRequestProperty("User-Agent", "google");
				httpReq.setRequestProperty("Connection", "close");
				httpReq.setConnectTimeout(5000); // timeout in milliseconds
				httpReq.setReadTimeout(5000);
				httpReq.setDefaultUseCaches(false);
				httpReq.setUseCaches(false);

				httpReq.connect();
				// Any status other than 200, redirects included, is reported as unreachable.
				success = httpReq.getResponseCode() == HttpURLConnection.HTTP_OK;
				httpReq.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				// Timeouts, a malformed URL and I/O errors all give false instead of reaching the
				// caller.
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			callback.onTaskComplete(result);
			task = null;
		}

	}

	private URLExistAsyncTask task;

}
