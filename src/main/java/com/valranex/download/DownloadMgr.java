/*
 * Gets game files into a storage folder on external storage and reports progress to JavaScript
 * callbacks whose names setCallback stores. openGame first checks that the id resolves inside that
 * folder, then opens an existing file, downloads from the url when it contains "http", or
 * otherwise copies the url's file from the app assets. Downloads go through DownloadManagerPro,
 * whose listener events arrive here by task id and are matched to DownloadState entries in the
 * downloads map. init must run first, since it sets the folder path and creates the download
 * manager.
 */
package com.valranex.download;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.valranex.download.core.DownloadManagerPro;
import com.valranex.download.report.listener.DownloadManagerListener;

import gbc.emulator.GBC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DownloadMgr implements DownloadManagerListener{
	private DownloadManagerPro dm = null;
	private static DownloadMgr _inst;

	public static final String DOWNLOAD_FOLDER = "/StorageGBC/";
	public static final String DOWNLOAD_TAG="StorageGBC";
	private static final int MAX_FILE_DOWNLOAD = 10;
	
	private String folderStorage = "";
	/**
	 * Names of JavaScript callbacks passed to callJS; they stay empty until setCallback is called.
	 */
	private String startCB = "";
	private String progressCB = "";
	private String successCB = "";
	private String failCB = "";
	/**
	 * Keyed by the download manager's task id, holding the game id and url needed when later
	 * events arrive.
	 */
	private Map<Long, DownloadState> downloads = new HashMap<Long, DownloadState>();
	
	public static DownloadMgr instance() {
		if (_inst == null) {
			_inst = new DownloadMgr();
		}
		return _inst;
	}
	
	@SuppressLint("UseSparseArrays")
	public DownloadMgr() {
	}
	
	public void init() {
		Log.i(DOWNLOAD_TAG, "init Downloader");
		// The trailing slash in DOWNLOAD_FOLDER lets file names be appended directly to this path.
		folderStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + DOWNLOAD_FOLDER;
		dm = new DownloadManagerPro(GBC.instance.getApplicationContext());
		dm.init(folderStorage, MAX_FILE_DOWNLOAD, this);
	}
	
	public void setCallback(String sCB, String pCB, String cCB, String fCB) {
		startCB = sCB;
		progressCB = pCB;
		successCB = cCB;
		failCB = fCB;
	}
	
	public void openGame(String id, String url) {
		try {
			// Called only to validate the id; an id whose path would leave the storage folder
			// throws and is reported as a failed download.
			getGamePath(id);
		} catch (IllegalArgumentException e) {
			failDownloadCB(id);
			return;
		}
		if (isGameExists(id)) {
			GBC.instance.openGame(getGamePath(id));
		} else if (isGameDownload(url)) {
			downloadFile(id, url);
		} else {
			moveFile(id, url);
		}
	}
	
	public void downloadFile(String id, String url) {
		Log.i(DOWNLOAD_TAG, "DownloadFile " + id + " : " + url);
		try {
			getGamePath(id);
		} catch (IllegalArgumentException e) {
			failDownloadCB(id);
			return;
		}
		int token = dm.addTask(id, url, true, true);
		DownloadState nState = new DownloadState(id, url);
		// The int token is widened to long because the listener reports task ids as long; an
		// Integer key would never equal the Long key those lookups use.
		downloads.put((long) token, nState);
		try {
			dm.startDownload(token);
			Log.i(DOWNLOAD_TAG, "StartDownload " + token + " | " + nState.toString());
		} catch (IOException e) {
			e.printStackTrace();
			// The entry is dropped on failure so no listener event is mapped to a download that
			// never started.
			downloads.remove((long) token);
			failDownloadCB(id);
		}
	}
	
	public void moveFile(String id, String url) {
		Log.i(DOWNLOAD_TAG, "MoveFile " + id + " : " + url);
		try {
			AssetManager aMgr = GBC.instance.getAssets();
			boolean res =  copyAsset(aMgr, url, this.getGamePath(id));
			if (res)
				GBC.instance.openGame(this.getGamePath(id));
			else
				failDownloadCB(id);
		} catch (Exception e) { failDownloadCB(id); }
	}
	
	public String getFolderStorage() {
		return folderStorage;
	}
	
	public String getGamePath(String id) {
		return resolveInStorage(id + ".gbc");
	}
	
	public String getGameSlotPath(String id, String slot) {
		return resolveInStorage(id + "_" + slot + ".bin");
	}
	
	public String getGameImageSlotPath(String id, String slot) {
		return resolveInStorage(id + "_" + slot + ".png");
	}
	
	/**
	 * Returns folderStorage plus name, but only after checking that the canonical target lies
	 * under the canonical folder. With folder "/storage/StorageGBC/" and name "../x.gbc" the
	 * target becomes "/storage/x.gbc", which fails the prefix test and throws
	 * IllegalArgumentException.
	 */
	private String resolveInStorage(String name) {
		String fPath = this.folderStorage + name;
		// An empty folder, as before init, resolves against the current directory instead.
		File base = new File(this.folderStorage.isEmpty() ? "." : this.folderStorage);
		try {
			String basePath = base.getCanonicalPath();
			// The separator is appended so a sibling folder such as "/storage/StorageGBCx/" does
			// not pass the prefix check.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			String targetPath = new File(fPath).getCanonicalPath();
			if (!targetPath.startsWith(basePath)) {
				throw new IllegalArgumentException("Path outside storage folder: " + name);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid path: " + name, e);
		}
		return fPath;
	}
	
	private boolean isGameExists(String id) {
		File file = new File(this.getGamePath(id));
		return file.exists();
	}
	
	private boolean isGameDownload(String url) {
		return (url.indexOf("http") > -1);
	}
	
	public void startDownloadCB(String id) {
		GBC.instance.callJS(this.startCB, id);
	}
	
	public void progressDownloadCB(String id, double percent) {
    	try {
    		// Sends a JSON string such as {"id":"g1","per":42.5}; any failure is ignored, so no
    		// progress is reported for that step.
    		JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("per", percent);
			GBC.instance.callJS(progressCB, obj.toString());
		} catch (Exception e) { }
	}
	
	public void successDownloadCB(String id, String url) {
		GBC.instance.callJS(successCB, id);
	}
	
	public void failDownloadCB(String id) {
		GBC.instance.callJS(failCB, id);
	}
	
	/**
	 * Returns true only after the whole asset is written and closed; any exception returns false,
	 * and the finally block closes whatever streams were opened.
	 */
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
		Log.i(DOWNLOAD_TAG, "Copy assest " + fromAssetPath + " -> " + toPath);
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	        in = assetManager.open(fromAssetPath);
	        new File(toPath).createNewFile();
	        out = new FileOutputStream(toPath);
	        copyFile(in, out);
	        in.close();
	        out.flush();
	        out.close();
	        return true;
	    } catch(Exception e) {
	        e.printStackTrace();
	        return false;
	    } finally {
	        try { if (in != null) in.close(); } catch (IOException e) { }
	        try { if (out != null) out.close(); } catch (IOException e) { }
	    }
	}
	
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1) {
	      out.write(buffer, 0, read);
	    }
	}

	@Override
	public void OnDownloadStarted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadStarted " + taskId + " vs " + downloads.toString());
		DownloadState nState = downloads.get(taskId);
		this.startDownloadCB(nState.id);
	}

	@Override
	public void OnDownloadPaused(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadPaused " + taskId);
	}

	@Override
	public void onDownloadProcess(long taskId, double percent, long downloadedLength) {
		Log.i(DOWNLOAD_TAG, "onDownloadProcess " + taskId + " : " + percent + " : " + downloadedLength);
		DownloadState nState = downloads.get(taskId);
		// The latest percentage is kept on the state entry as well as sent to JavaScript.
		nState.per = percent;
		this.progressDownloadCB(nState.id, percent);
	}

	@Override
	public void OnDownloadFinished(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadFinished " + taskId);
	}

	@Override
	public void OnDownloadRebuildStart(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildStart " + taskId);
	}

	@Override
	public void OnDownloadRebuildFinished(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildFinished " + taskId);
	}

	@Override
	public void OnDownloadCompleted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadCompleted " + taskId);
		DownloadState nState = downloads.get(taskId);
		// The success callback is sent before the entry is removed, because it needs the stored
		// id.
		this.successDownloadCB(nState.id, nState.url);
		downloads.remove(taskId);
	}

	@Override
	public void connectionLost(long taskId) {
		Log.i(DOWNLOAD_TAG, "connectionLost " + taskId);
		// Lost connections end the task: the entry is removed and the fail callback is sent with
		// its id.
		DownloadState nState = downloads.remove(taskId);
		this.failDownloadCB(nState.id);
	}
}
