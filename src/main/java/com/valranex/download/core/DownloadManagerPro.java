package com.valranex.download.core;

import android.content.Context;

import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP(S) into one folder, at most maxParallel at a time. A task's file is
 * the folder, its save name, a dot and the URL file's extension.
 */
public class DownloadManagerPro {
	private String folder;
	private DownloadManagerListener listener;
	private ExecutorService pool;
	private int lastToken = 0;
	private final Map<Integer, Task> tasks = new ConcurrentHashMap<Integer, Task>();

	private static class Task {
		final String url;
		final File file;
		final boolean overwrite;

		Task(String url, File file, boolean overwrite) {
			this.url = url;
			this.file = file;
			this.overwrite = overwrite;
		}
	}

	public DownloadManagerPro(Context context) {
	}

	/**
	 * The folder path is used as a prefix, so it ends with a separator.
	 */
	public void init(String folder, int maxParallel, DownloadManagerListener listener) {
		this.folder = folder;
		this.listener = listener;
		new File(folder).mkdirs();
		pool = Executors.newFixedThreadPool(maxParallel);
	}

	/**
	 * Returns the task's token. Priority is accepted for the callers' sake; tasks run in order.
	 */
	public synchronized int addTask(String saveName, String url, boolean overwrite, boolean priority) {
		String name = url.replaceAll("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
		tasks.put(++lastToken, new Task(url, new File(folder + saveName + ext), overwrite));
		return lastToken;
	}

	/**
	 * Connects on the calling thread, so a download that cannot start throws here; the body then
	 * streams on the pool.
	 */
	public void startDownload(final int token) throws IOException {
		final Task task = tasks.get(token);
		if (task == null)
			throw new IOException("Unknown download task " + token);
		if (task.file.exists() && !task.overwrite)
			throw new IOException("File exists: " + task.file);
		final HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + task.url);
		}
		pool.execute(new Runnable() {
			public void run() {
				transfer(token, connection, task.file);
			}
		});
	}

	private void transfer(long token, HttpURLConnection connection, File file) {
		listener.OnDownloadStarted(token);
		long length = connection.getContentLengthLong();
		long done = 0;
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					listener.onDownloadProcess(token, length > 0 ? done * 100.0 / length : 0, done);
				}
			} finally {
				out.close();
				in.close();
			}
			if (length > 0 && done < length)
				throw new IOException("Connection closed after " + done + " of " + length + " bytes");
		} catch (IOException e) {
			file.delete();
			listener.connectionLost(token);
			return;
		} finally {
			connection.disconnect();
			tasks.remove((int) token);
		}
		if (length <= 0)
			listener.onDownloadProcess(token, 100, done);
		listener.OnDownloadFinished(token);
		listener.OnDownloadCompleted(token);
	}
}
