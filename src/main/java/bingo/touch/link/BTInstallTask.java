package bingo.touch.link;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Installs a light app in the background (download, unzip, record; see BTInstallTaskCore) and reports
 * begin, progress (0-100) and the result to the listener on the UI thread.
 */
public class BTInstallTask extends AsyncTask<String, Integer, String> {
	private final TaskListener _taskListener;
	private final BTInstallTaskCore core;

	public BTInstallTask(Context context, TaskObject taskObject, TaskListener taskListener) {
		_taskListener = taskListener;
		core = new BTInstallTaskCore(context, taskObject) {
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				publishProgress(values);
			}
		};
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		core.onPreExecute();
		if (_taskListener != null)
			_taskListener.onTaskBegin();
	}

	@Override
	protected String doInBackground(String... params) {
		return core.doInBackground(params);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (_taskListener != null)
			_taskListener.onTaskProgress(values);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		core.onPostExecute(result);
		CallbackObject obj = core._callCallbackObject;
		if (obj == null) {
			obj = new CallbackObject();
			obj.setMode("fail");
			obj.setAppId(core._taskObject.getAppId());
			obj.setAppName(core._taskObject.getAppName());
			obj.setAppVersion(core._taskObject.getAppVersion());
			obj.setAppVersionCode(core._taskObject.getAppVersionCode());
		}
		if (_taskListener != null)
			_taskListener.onTaskFinish(obj);
	}
}
