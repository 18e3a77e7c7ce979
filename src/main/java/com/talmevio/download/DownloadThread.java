/*
 * Downloads an APK from a URL into the app's files directory and then hands it to the system
 * installer, showing progress in a notification. `GetInstance` keeps one live thread at a time.
 * `run` calls `RunDownload`, which prepares the folder, reads the size with `GetTotalbyte`, and
 * resumes from the file's current length using a Range request from `GetRequestRange` and
 * `ExcuteDownload`. Connect and socket timeouts are retried up to five times in a row. Errors
 * become toasts posted to the main looper by `ErrorNotify`. On success `InstallApk` launches the
 * installer; on failure the notification is removed.
 */
package com.talmevio.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.talmevio.common.LogUtil;
import com.talmevio.dmv.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadThread extends Thread {
	/**
	 * Replaced only once the previous thread is no longer alive.
	 */
	private static DownloadThread m_instance = null;
	private final int MAX_RETRY_TIMES = 5;
	private static final String EXCHANGE_PACKAGE_FOLDER = "/download/";
	private Context mContext;
	private NotificationManager m_notification_manager = null;
	private Notification m_notification = null;
	private PendingIntent m_pending_intent = null;
	private final int NOTIFICATION_ID = 1;
	private final int ERROR_NORMAL = -1;
	private final int INFO_DUPLICATE = 1;
	private final int INFO_QUEUE = 2;
	/**
	 * Counts consecutive timeouts. It is reset to 0 whenever a chunk is received and is forced to
	 * `MAX_RETRY_TIMES` by any other exception, which ends the loop.
	 */
	private int m_retry_times;
	private DownloadItem m_download_item = new DownloadItem();

	private int m_total_bytes;
	private int m_current_bytes;
	private float m_init_percent;
	private int m_error_code;

	private DownloadThread(Context context, String Url) {
		mContext = context;
		m_retry_times = 0;
		m_download_item.SetDownloadUrl(Url);
	}
	
	//单例类：上一次下载结束后才换新实例
	public static DownloadThread GetInstance(Context context, String Url) {
		// While a download runs, the `context` and `Url` arguments are ignored and the running
		// instance is returned.
		if (m_instance == null || !m_instance.isAlive()) {
			m_instance = new DownloadThread(context, Url);
		}
		return m_instance;
	}

	public void run() {
		boolean ret = RunDownload();
		if (!ret){
			DestroyApkNotification();
		}
		if (ret) {
			InstallApk(m_download_item.GetDownloadPath());
		}
	}

	/**
	 * Returns true only when fewer than `MAX_RETRY_TIMES` retries are pending and at least
	 * `m_total_bytes` bytes have been written. A new client is created on each pass of the retry
	 * loop.
	 */
	private synchronized boolean RunDownload() {
		// 重置重连次数
		m_retry_times = 0;
		// 初始化Apk下载的Notification
		CreateApkNotification();
		// 创建下载目录
		String download_path = CreateDownloadFolder();
		if (download_path == null) {
			return false;
		}
		// The folder path ends in "/", so this yields `.../download/<package name>.apk`.
		m_download_item.SetDownloadPath(download_path + mContext.getPackageName() + ".apk");
		// 重连机制
		while (m_retry_times < MAX_RETRY_TIMES) {
			DefaultHttpClient http_client = new HttpClientFactory();
			RandomAccessFile pkg_file = null;
			InputStream input_stream = null;
			try {
				// 获取总字节
				m_total_bytes = GetTotalbyte(http_client, m_download_item.GetDownloadUrl());
				http_client.getConnectionManager().closeExpiredConnections();
				// 初始化当前获取到的总字节
				if (m_retry_times == 0) {
					File tmp_file = new File(m_download_item.GetDownloadPath());
					if (tmp_file.exists()) {
						tmp_file.delete();
					}
				}
				// 打开文件
				pkg_file = new RandomAccessFile(m_download_item.GetDownloadPath(), "rw");
				// Progress counting starts from what is already on disk.
				m_current_bytes = (int) pkg_file.length();

				// 根据文件长度设置Range
				String range = GetRequestRange(pkg_file);
				if (range == null) {
					ErrorNotify(ERROR_NORMAL);
					if (pkg_file != null){
						pkg_file.close();
					}
					return false;
				}
				// Get下载输入流
				input_stream = ExcuteDownload(http_client, m_download_item.GetDownloadUrl(), range);
				// This uses integer percent: 3000 of 12000 bytes gives 25. A total of zero makes
				// this long division throw, which lands in the generic catch below.
				m_init_percent = pkg_file.length() * 100L
						/ m_total_bytes;
				UpdateApkNotification(m_init_percent);
				int len = 0;
				// Reads in chunks of up to 20480 bytes.
				byte[] buffer = new byte[0x5000];
				while ((len = input_stream.read(buffer)) != -1) {
					m_current_bytes += len;
					pkg_file.write(buffer, 0, len);
					// Receiving data clears the count, so only timeouts with no data in between
					// add up to five.
					m_retry_times = 0;
					// This uses float percent: 6144 of 12288 bytes gives 50.00.
					float percent = pkg_file.length() * 100.0f	/ m_total_bytes;
					UpdateApkNotification(percent);
					// Pauses 50 ms per chunk, which also limits how often the notification is
					// updated.
					sleep(50);
				}
				// The stream ended early. With retries below the maximum, the loop runs another
				// pass.
				if (m_current_bytes < m_total_bytes) {
					LogUtil.i("length smaller than total bytes");
					ErrorNotify(ERROR_NORMAL);
				}
			} catch (ConnectTimeoutException e) {
				// The error toast is shown only on the fifth timeout in a row; earlier ones just
				// retry.
				m_retry_times++;
				if (m_retry_times >= MAX_RETRY_TIMES){
					LogUtil.i("connect timeout");
					ErrorNotify(ERROR_NORMAL);
				}
			} catch (SocketTimeoutException e) {
				m_retry_times++;
				if (m_retry_times >= MAX_RETRY_TIMES){
					LogUtil.i("socket timeout");
					ErrorNotify(ERROR_NORMAL);
				}
			} catch (Exception e) {
				// Any other failure shows the error once and sets the count to the maximum, so the
				// `while` condition ends the loop.
				if (m_init_percent < 100) {
					e.printStackTrace();
					LogUtil.i("network failed");
					ErrorNotify(ERROR_NORMAL);
					m_retry_times = MAX_RETRY_TIMES;
				}
			}
			try {
				if (pkg_file != null){
					pkg_file.close();
				}
				if (input_stream != null){
					input_stream.close();
				}
			} catch (IOException e) {
				LogUtil.i("clean failed");
			}
			if (http_client != null){
				http_client.getConnectionManager().closeExpiredConnections();
			}
			// Removes the notification and leaves the loop once the file is complete.
			if (m_retry_times > MAX_RETRY_TIMES || m_current_bytes >= m_total_bytes) {
				DestroyApkNotification();
				break;
			}
		}
		return m_retry_times < MAX_RETRY_TIMES && m_current_bytes >= m_total_bytes;
	}

	// Function: 获取待下载文件的大小
	private int GetTotalbyte(DefaultHttpClient defaulthttpclient, String uri) throws Exception {
		HttpResponse httpresponse;
		// 用GET请求
		String encodedUri = uri.replaceAll(" ", "%20");
		HttpGet httpget = new HttpGet(encodedUri);
		defaulthttpclient.setRedirectHandler(new AppooleRedirectHandler());
		httpresponse = defaulthttpclient.execute(httpget);
		Header header = httpresponse.getLastHeader("Location");
		if (header != null) {
			String redirect = header.getValue();
			redirect = redirect.replaceAll(" ", "%20");
			String redirectUri = "http://" + redirect;
			HttpGet redirectGet = new HttpGet(redirectUri);
			httpget.abort();
			httpresponse = defaulthttpclient.execute(redirectGet);
			httpget = redirectGet;
		}
		header = httpresponse.getLastHeader("Content-Length");
		// 只要大小：中止请求，释放连接，不收文件内容
		httpget.abort();
		// A missing `Content-Length` gives 0. A value outside the int range makes `parseInt` throw
		// `NumberFormatException`.
		return header != null ? Integer.parseInt(header.getValue()) : 0;
	}

	/**
	 * Returns the body stream only for status 200 or 206 with an entity, and null in every other
	 * case. The caller reads that null stream inside the try block of `RunDownload`.
	 */
	private InputStream ExcuteDownload(DefaultHttpClient defaulthttpclient, String uri, String range)
			throws Exception {
		HttpResponse httpresponse;
		InputStream input_stream = null;
		String encodedUri = uri.replaceAll(" ", "%20");
		HttpGet httpget = new HttpGet(encodedUri);
		httpget.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=GBK");
		httpget.addHeader("Range", range);
		defaulthttpclient.getParams().setParameter("http.protocol.content-charset", "GBK");
		defaulthttpclient.setRedirectHandler(new AppooleRedirectHandler());
		httpresponse = defaulthttpclient.execute(httpget);
		Header header = httpresponse.getLastHeader("Location");
		if (header != null) {
			String redirect = header.getValue();
			redirect = redirect.replaceAll(" ", "%20");
			String redirectUri = "http://" + redirect;
			HttpGet redirectGet = new HttpGet(redirectUri);
			httpget.abort();
			httpresponse = defaulthttpclient.execute(redirectGet);
		}
		int code = httpresponse.getStatusLine().getStatusCode();
		if (code == 200 || code == 206) {
			HttpEntity httpentity = httpresponse.getEntity();
			if (httpentity != null) {
				input_stream = httpentity.getContent();
			}
		}
		return input_stream;
	}

	// 设置HTTP Range头
	private String GetRequestRange(RandomAccessFile ApkFile) {
		// For a file of 4096 bytes this returns "bytes=4096-". It also moves the file pointer to
		// the end so later writes append, and returns null if the file cannot be read.
		StringBuilder sb = new StringBuilder("bytes=");
		try {
			sb.append(ApkFile.length()).append("-");
			ApkFile.seek(ApkFile.length());
		} catch (Exception e) {
			LogUtil.i("Get Apk File Length failed");
			return null;
		}
		return sb.toString();
	}

	/**
	 * Like any `Thread`, this throws `IllegalThreadStateException` if the thread was already
	 * started.
	 */
	public void StartDownload() {
		LogUtil.i("积分兑换：开始下载");
		this.start();
	}

	/**
	 * Creates `<files dir>/download/` and runs `chmod 755` on it. A non-zero exit or an exception
	 * shows the error toast and returns null, which makes `RunDownload` fail.
	 */
	private String CreateDownloadFolder() {
		File app_dir = mContext.getFilesDir();
		String download_path = app_dir.getAbsolutePath()+EXCHANGE_PACKAGE_FOLDER;
		File download_dir = new File(download_path);
		if (!download_dir.exists())
			download_dir.mkdirs();
		try {
			Process process = Runtime.getRuntime().exec("chmod 755 "+ download_path);
			if (process.waitFor() != 0) {
				LogUtil.i("chmod " + download_path + " failed");
				ErrorNotify(ERROR_NORMAL);
				download_path = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("chmod " + download_path + " exception");
			ErrorNotify(ERROR_NORMAL);
			download_path = null;
		}
		return download_path;
	}

	// 安装下载完成的Apk
	public void InstallApk(String ApkPath) {
		try {
			// Makes the APK world-readable. A failure here is only logged, and the install is
			// attempted anyway.
			Process process = Runtime.getRuntime().exec("chmod 644 "+ ApkPath);
			if (process.waitFor() != 0) {
				LogUtil.i("chmod " + ApkPath + " failed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("chmod " + ApkPath + " exception");
		}
		// 调用系统程序装载
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// `mContext` need not be an activity, and starting an activity from a non-activity context
		// requires `FLAG_ACTIVITY_NEW_TASK`.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.parse("file://" + ApkPath);
		intent.setDataAndType(uri,"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * Builds the manager, notification and pending intent only when they are null, then shows
	 * 0.00%. It must run before `UpdateApkNotification`, which uses these fields without checks.
	 */
	private synchronized void CreateApkNotification() {
		float Percent = 0.0f;
		if (m_notification_manager == null) {
			m_notification_manager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (m_notification == null) {
			m_notification = new Notification();
			m_notification.icon = R.drawable.ic_launcher;
			m_notification.when = System.currentTimeMillis();
			// Clearing `FLAG_AUTO_CANCEL` means a tap does not remove the progress entry.
			m_notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
		}
		if (m_pending_intent == null) {
			Intent intent = new Intent();
			m_pending_intent = PendingIntent.getBroadcast(mContext.getApplicationContext(), (int) m_notification.when, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		String download_prestring = mContext.getResources().getString(R.string.download_prestring);
		// `" %.02f%%"` turns 0 into " 0.00%".
		m_notification.setLatestEventInfo(mContext, mContext.getString(R.string.app_name), download_prestring + (String.format(" %.02f%%", Percent)), m_pending_intent);
		m_notification_manager.notify(NOTIFICATION_ID, m_notification);
	}

	private synchronized void UpdateApkNotification(float Percent) {
		String download_prestring = mContext.getResources().getString(R.string.download_prestring);
		m_notification.setLatestEventInfo(mContext,
				mContext.getString(R.string.app_name), download_prestring + (String.format(" %.02f%%", Percent)), m_pending_intent);
		try {
			m_notification_manager.notify(NOTIFICATION_ID, m_notification);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("UpdateApkNotification wait exception");
		}
	}

	// Function : 销毁Apk下载Notification
	public synchronized void DestroyApkNotification() {
		if (m_notification_manager != null) {
			m_notification_manager.cancel(NOTIFICATION_ID);
			m_notification_manager = null;
		}
		m_notification = null;
		m_pending_intent = null;
	}

	/**
	 * A toast needs a looper, so it is posted to the main looper from this worker thread. The
	 * runnable reads `m_error_code` only when it runs on the main thread, not when it is posted.
	 */
	private void ErrorNotify(int ErrorId) {
		m_error_code = ErrorId;
		Handler err_handle = new Handler(mContext.getMainLooper());
		Runnable err_runnable = new Runnable() {
			@Override
			public void run() {
				if (m_error_code == ERROR_NORMAL) {
					Toast.makeText(mContext.getApplicationContext(), R.string.download_error, Toast.LENGTH_LONG).show();
				}else if(m_error_code == INFO_DUPLICATE){
					Toast.makeText(mContext.getApplicationContext(), R.string.download_info_duplicate, Toast.LENGTH_LONG).show();
				}else if(m_error_code == INFO_QUEUE){
					Toast.makeText(mContext.getApplicationContext(), R.string.download_info_queue, Toast.LENGTH_LONG).show();
				}
			}
		};
		err_handle.post(err_runnable);
	}
}
