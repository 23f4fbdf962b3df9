package com.valranex.download.report.listener;

/**
 * Download events, each with the task's token; they come from the download threads.
 */
public interface DownloadManagerListener {
	void OnDownloadStarted(long taskId);

	void OnDownloadPaused(long taskId);

	void onDownloadProcess(long taskId, double percent, long downloadedLength);

	void OnDownloadFinished(long taskId);

	void OnDownloadRebuildStart(long taskId);

	void OnDownloadRebuildFinished(long taskId);

	void OnDownloadCompleted(long taskId);

	void connectionLost(long taskId);
}
