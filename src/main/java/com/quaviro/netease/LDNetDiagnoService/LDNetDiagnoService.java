/*
 * Collects a plain-text network report for one domain. execute starts a single worker thread that
 * runs diagnose, which appends to the shared log through line; when it returns, the whole text is
 * posted to the listener on the main thread. stopNetDialogsis sets the volatile stopped flag and
 * interrupts the thread. diagnose checks that flag between steps and ends early, but the partial
 * report is still delivered. Each instance runs at most once, because worker is never cleared.
 */
package com.quaviro.netease.LDNetDiagnoService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Network diagnosis of the connection to the app's server: app and device facts, network type, local
 * address, DNS lookup of the domain, TCP connects to the domain (ports 80 and 443) and a reachability
 * check per address. Runs on its own thread; the whole report goes to the listener on the main thread.
 */
public class LDNetDiagnoService {
	private static final int[] PORTS = {80, 443};
	/**
	 * Applies to each connect and each reachability check; with two addresses and two ports, the
	 * connects alone can take up to 4 × 6 s = 24 s.
	 */
	private static final int TIMEOUT_MS = 6000;

	private final Context context;
	private final String appCode;
	private final String appVersion;
	private final String uid;
	private final String domain;
	private final LDNetDiagnoListener listener;
	/**
	 * Written only by the worker, and read on that same thread after diagnose returns.
	 */
	private final StringBuilder log = new StringBuilder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because it is set from the caller's thread and read by the worker.
	 */
	private volatile boolean stopped;
	private boolean useJNICTrace;
	private Thread worker;

	public LDNetDiagnoService(Context context, String appCode, String appVersion, String uid, String domain,
							  LDNetDiagnoListener listener) {
		this.context = context;
		this.appCode = appCode;
		this.appVersion = appVersion;
		this.uid = uid;
		this.domain = domain;
		this.listener = listener;
	}

	/** The native traceroute is not part of this build; the flag is kept for callers. */
	public void setIfUseJNICTrace(boolean use) {
		this.useJNICTrace = use;
	}

	public synchronized void execute() {
		// Later calls do nothing, even after the first run has ended.
		if (worker != null)
			return;
		stopped = false;
		worker = new Thread("LDNetDiagno") {
			@Override
			public void run() {
				diagnose();
				// Read on the worker, so the posted runnable only receives the finished string.
				final String result = log.toString();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.OnNetDiagnoFinished(result);
					}
				});
			}
		};
		worker.start();
	}

	public void stopNetDialogsis() {
		stopped = true;
		// The interrupt can cut a blocking step short, and the flag makes diagnose skip the steps
		// that remain.
		if (worker != null)
			worker.interrupt();
	}

	private void line(String s) {
		log.append(s).append('\n');
	}

	private void diagnose() {
		line("开始诊断... " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
		line("应用code:\t" + appCode);
		line("应用版本:\t" + appVersion);
		line("用户id:\t" + uid);
		line("机器类型:\t" + Build.MANUFACTURER + ":" + Build.BRAND + ":" + Build.MODEL);
		line("系统版本:\t" + Build.VERSION.RELEASE);
		line("诊断域名:\t" + domain);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		line("当前是否联网:\t" + (connected ? "已联网" : "未联网"));
		line("当前联网类型:\t" + (info == null ? "" : info.getTypeName()));
		line("本地IP:\t" + localIp());
		// With no connection, the DNS and connect steps are skipped.
		if (!connected || stopped) {
			line("\n诊断结束");
			return;
		}

		InetAddress[] addresses = null;
		long start = System.currentTimeMillis();
		try {
			// A failed lookup throws and leaves addresses null, which ends the report just below.
			addresses = InetAddress.getAllByName(domain);
			StringBuilder sb = new StringBuilder();
			for (InetAddress a : addresses) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(a.getHostAddress());
			}
			line("DNS解析结果:\t" + sb + " (" + (System.currentTimeMillis() - start) + "ms)");
		} catch (Exception e) {
			line("DNS解析结果:\t解析失败 " + e.getMessage());
		}
		if (addresses == null || stopped) {
			line("\n诊断结束");
			return;
		}

		line("\n开始TCP连接测试...");
		for (InetAddress a : addresses) {
			for (int port : PORTS) {
				// This leaves only the port loop; the address loop keeps going, but each pass
				// breaks at once.
				if (stopped)
					break;
				Socket socket = new Socket();
				long t = System.currentTimeMillis();
				try {
					socket.connect(new InetSocketAddress(a, port), TIMEOUT_MS);
					line("connect to " + a.getHostAddress() + ":" + port + " ... " + (System.currentTimeMillis() - t) + "ms");
				} catch (Exception e) {
					line("connect to " + a.getHostAddress() + ":" + port + " ... failed (" + e.getMessage() + ")");
				} finally {
					try {
						// Closed in finally so a failed or timed-out connect does not leak the
						// socket.
						socket.close();
					} catch (Exception ignored) {
					}
				}
			}
		}

		line("\n开始可达性测试...");
		for (InetAddress a : addresses) {
			if (stopped)
				break;
			long t = System.currentTimeMillis();
			try {
				boolean ok = a.isReachable(TIMEOUT_MS);
				line(a.getHostAddress() + " " + (ok ? "可达 " + (System.currentTimeMillis() - t) + "ms" : "不可达"));
			} catch (Exception e) {
				line(a.getHostAddress() + " 不可达 " + e.getMessage());
			}
		}
		line("\n诊断结束");
	}

	private static String localIp() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> addrs = intf.getInetAddresses(); addrs.hasMoreElements(); ) {
					InetAddress a = addrs.nextElement();
					// Returns the first non-loopback IPv4 address in interface order and skips
					// IPv6; an empty string means none was found or enumeration failed.
					if (!a.isLoopbackAddress() && a instanceof Inet4Address)
						return a.getHostAddress();
				}
			}
		} catch (Exception ignored) {
		}
		return "";
	}
}
