/*
 * Starts the native uninstall daemon only when the pid stored in the private "process" preferences
 * is not found among this package's processes. start reads that pid, checks it against the parsed
 * output of the ps command, and otherwise calls the native init, saving the returned pid for the
 * next check.
 */
package com.quaviro.mynative;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.UITools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UninstallDaemonJNI
{
	static
	{
		System.loadLibrary("my-uninstall-daemon");
	}

	/**
	 * 判断uninstalldaemon是否运行，未运行则启动
	 */
	public static void start(Context ctx, String serialNum) {
		//判断当前app的进程是否在运行
		SharedPreferences sharedPreferences = ctx.getSharedPreferences("process", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Defaults to "0", the same value start refuses to store after init.
		String mpid = sharedPreferences.getString("pid", "0");
		boolean daemonRunning = checkChildProcess(ctx, mpid);

		if (!daemonRunning)
		{
			Log.i("OnAppUninstall", "UninstallDaemon start");
			final String pid = UninstallDaemonJNI.init(ctx.getPackageName(), serialNum);
			// Only a non-empty, non-"0" pid is stored, so a failed init keeps the old value and
			// the next start retries.
			if (!TextUtils.isEmpty(pid) && !pid.equals("0"))
			{
				Log.i("OnAppUninstall", "UninstallDaemon pid-->" + pid);
				editor.putString("pid", pid);
				// commit writes synchronously, so the pid is on disk before start returns.
				editor.commit();
			}
		}
		else
		{
			Log.i("OnAppUninstall", "UninstallDaemon Running");
		}
	}

	private static String getUserSerial(Context ctx) {
		Object userManager = ctx.getSystemService(Context.USER_SERVICE);
		if (userManager == null)
			return null;

		// Looks up Process.myUserHandle and getSerialNumberForUser reflectively. Any lookup or
		// invoke failure yields null, as does a missing user service.
		try
		{
			Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
			Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
			Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser",
					myUserHandle.getClass());
			long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
			return String.valueOf(userSerial);
		}
		catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
		{
			return null;
		}
	}

	/**
	 * 检查进程是否存在
	 *
	 * @param context
	 * @return true 存在 false 不存在
	 */
	private static boolean checkChildProcess(Context context, String mpid) {
		boolean resflag = false;
		int mypid = android.os.Process.myPid();
		Log.i("OnAppUninstall", "mypid-->" + mypid);
		BufferedReader in = null;
		String line = null;
		long starttime = System.currentTimeMillis();
		long endtime = 0;
		List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
		try
		{
			// 进程的信息
			Process p = Runtime.getRuntime().exec("ps");
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// The first ps line is the column header, not a process.
			boolean headerSkipped = false;
			while ((line = in.readLine()) != null)
			{
				if (!headerSkipped)
				{
					headerSkipped = true;
					continue;
				}
				// Runs of spaces are collapsed so split gives stable columns. The code reads
				// fields[1] as pid, fields[2] as parent pid and fields[8] as name.
				line = line.replaceAll(" +", " ");
				String[] fields = line.split(" ");
				System.out.println(context.getPackageName());
				System.out.println(fields[8]);
				if (fields[8].trim().equals(context.getPackageName().trim()))
				{
					// Accepts children of this process or of pid 1, since Linux reparents an
					// orphaned child, typically to init, after its parent exits.
					if (fields[2].trim().equals("" + mypid) || fields[2].trim().equals("" + 1))
					{
						Log.i("OnAppUninstall", "get it");
						Map<String, String> map = new HashMap<String, String>();
						map.put("pid", fields[1]);
						map.put("pname", fields[8]);
						listdata.add(map);
					}
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			// Runs on both success and IOException, so the ps reader is always released.
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		endtime = System.currentTimeMillis();
		long spendtime = endtime - starttime;
		// The result is true if any matching process has the stored pid. Other matches are only
		// logged as warnings.
		for (int i = 0; i < listdata.size(); i++)
		{
			if (listdata.get(i).get("pid").equals(mpid))
			{
				resflag = true;
			}
			else
			{
				Log.w("OnAppUninstall",
						UITools.getLocaleTextResource(R.string.log_uninstallDaemon)
								+ listdata.get(i).get("pid") + " " + listdata.get(i).get("pname"));
			}
			Log.i("OnAppUninstall", listdata.get(i).get("pid") + " " + listdata.get(i).get("pname"));
		}
		Log.i("OnAppUninstall", "spendtime-->" + spendtime);
		return resflag;

	}

	/**
	 * Native start-up of the daemon for the given package and serial; start treats the returned
	 * string as its pid.
	 */
	public native static String init(String app_package_name, String app_serial_num);
}
