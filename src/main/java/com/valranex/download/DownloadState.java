package com.valranex.download;

/**
 * The game id and URL of one download task, with the percent received so far.
 */
public class DownloadState {
	public String id;
	public String url;
	public double per;

	public DownloadState(String id, String url) {
		this.id = id;
		this.url = url;
	}
}
