/*
 * Removes an installed app in the background and reports to a TaskListener. The listener gets
 * begin and progress 0 before the work, 100 after it, then finish with a CallbackObject. The
 * directory is apps/userId/appId without a version, so every installed version of the app is
 * deleted. Install records and the app's preference file are cleared whether or not the directory
 * existed.
 */
package bingo.touch.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quaviro.sled.module.ModuleApiManager;

import java.io.File;

public class BTUnistallTask extends AsyncTask<String, Integer, String> {
	 private Context _context;
	 private TaskListener _taskListener;
	 private TaskObject _taskObject;
	 private CallbackObject _callCallbackObject;
	 
	public BTUnistallTask(Context context,TaskObject taskObject, TaskListener taskListener) {
        _context = context;
        _taskListener = taskListener;
        _taskObject=taskObject;
        _taskObject.setAppDir(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + File.separator + taskObject.getAppId());
	}
	 
	 @Override  
    protected void onPreExecute() {  
         super.onPreExecute();  
         // Runs on the UI thread; the 0 reaches the listener through onProgressUpdate.
         publishProgress(0);  
         _taskListener.onTaskBegin();
    }  
   
     @Override  
     protected void onProgressUpdate(Integer... values) {  
             super.onProgressUpdate(values);  
             _taskListener.onTaskProgress(values);
    }  
          
    /**
     * Returns the app directory path, or an empty string when it does not exist.
     */
    private String getInstallAppPath(){
    	String result = "";
        File outputDir = ExternalStorage.getSDCacheDir(_context ,"apps");         
        File app = new File(outputDir.getPath() + File.separator + _taskObject.getAppDir());  
        if(app.exists())
        {
        	result = app.getPath();
        }   
        return result;
    }
   	
	@Override
	protected String doInBackground(String... params) {  
		_callCallbackObject = new CallbackObject();
		String appPath = getInstallAppPath();
    	// An empty path means nothing was on disk, so the mode is fail, but the records below are
    	// still cleared.
    	if(appPath != "")
    	{
    		File file = new File(appPath);
        	RecursionDeleteFile(file);
        	_callCallbackObject.setMode("ok");
    	}
    	else
    	{
    		_callCallbackObject.setMode("fail");
    	}
    	_callCallbackObject.setAppId(_taskObject.getAppId());
    	_callCallbackObject.setAppName(_taskObject.getAppName());
    	_callCallbackObject.setAppVersion(_taskObject.getAppVersion());
    	_callCallbackObject.setAppVersionCode(_taskObject.getAppVersionCode());
    	_callCallbackObject.setAppPath(appPath);
		publishProgress(100);
		
		BTSharedPreferences.uninstalledApp(_context, _taskObject.getAppId(), _taskObject.getAppVersionCode());
		BTSharedPreferences.uninstalledAppIngoreVersionCode(_context, _taskObject.getAppId());
		SharedPreferences sp = BTSharedPreferences.getAppInfoSharedPreferences(_context,_taskObject.getAppId());
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
    	return null;  
	}  
	 
     @Override  
     protected void onPostExecute(String result) {  
    	 super.onPostExecute(result);  
         _taskListener.onTaskFinish(_callCallbackObject);
    }  
 
	/**
	* 递归调用删除文件或者文件夹以及子文件
	* @param file
	*/
 	public static void RecursionDeleteFile(File file) {
 		// Children are deleted before their directory, because File.delete removes only empty
 		// directories; a path that is neither a file nor a directory is left alone.
 		if (file.isFile()) {
 			file.delete();  
 			return;
 		}
 		if (file.isDirectory()) {
 			File[] childFile = file.listFiles();
 			// listFiles returns null when the directory cannot be read; deleting it is still
 			// tried.
 			if (childFile == null || childFile.length == 0) {
			file.delete();
 			return;
 		}
 		for (File f : childFile) {
 		       RecursionDeleteFile(f);
 		}
 		file.delete();  
 	}
 	} 
}
