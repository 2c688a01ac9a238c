/*
 * Brings the game's resource files up to date from a CDN, driven by the settings in a JSON object.
 * run() checks the update flag, then CheckFileList() compares a local list of "name,md5" lines
 * with a freshly downloaded list and queues each changed file. beginDownloadAllFile() fetches each
 * queued file as a .zip, and beginUnZipAllFile() extracts the zips in place. coverVersion() then
 * stores the new version number and makes the downloaded list the local one. The stages pass work
 * through static queues, and a static timer thread posts status text to the callback every 400 ms
 * while work runs.
 */
package proj.unions.resource;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

import proj.unions.general.L;
import proj.unions.general.OnMyCallBack;
import proj.unions.general.SuperTools;
import proj.unions.general.Text;

public class DownloadGameRes implements Runnable, RMConstDefine {
	private final static int DOWNLOAD_STATUS_FAILURE_IO = -1;//down load error.
	private final static int DOWNLOAD_STATUS_FAILURE_NET = -2;
	private final static int DOWNLOAD_STATUS_SUCCESSFUL = 1;//down load onSuccess.
	private final static int DOWNLOAD_STATUS_NONE = 0;//none down load.

	private final static int UNZIP_STATUS_FAILURE_IO = -5;//bad zip
	private final static int UNZIP_STATUS_FAILURE_FILENOTFOUND = -6;
	private final static int UNZIP_STATUS_SUCCESSFUL = -3;
	private final static int UNZIP_STATUS_NONE = -4;

	private static final String Versions = "versions.txt";
	private static final String Versions_tp = "versions_tp.txt";

	/**
	 * Static, so every instance shares these queues. mNetworkFileList holds entries whose md5
	 * differs, and mLocalZIPFileList holds downloaded zips waiting to be extracted.
	 */
	private static ConcurrentLinkedQueue<FileData> mLocalFileList = new ConcurrentLinkedQueue<FileData>();
	private static ConcurrentLinkedQueue<FileData> mNetworkFileList = new ConcurrentLinkedQueue<FileData>();
	private static ConcurrentLinkedQueue<FileData> mLocalZIPFileList = new ConcurrentLinkedQueue<FileData>();
	/**
	 * A single static ticker thread; setTimer creates it again after it has been stopped.
	 */
	private static Thread mTimerThread = null;
	private static String mTimerString = null;

	private Activity mActivity = null;
	private OnMyCallBack mOnMyCallBack = null;

	private String mCDNUrl = null;
	private String mSOUrl = null;
	private String MD5FileUrl = null;

	/**
	 * Values below stay at their defaults if a JSON key is missing, because the constructor only
	 * prints the JSONException.
	 */
	private int mNewestVersion_res = -1;
	private long lastSpeed = 0;// KB单位
	private long trunkSize = 0;// byte单位
	private boolean isChange = false;

	private int mCode = -1;
	private int mNeedDownloadCount = -1;
	private int mCountFile = -1;
	private float mProcessLen = 0.0f;
	private JSONObject mJson = null;

	public DownloadGameRes(Activity theActivity, OnMyCallBack theCall,JSONObject json) {
		mActivity = theActivity;
		mOnMyCallBack = theCall;
		mJson = json;
		try {
			mNewestVersion_res = mJson.getInt("newestVersion_res");
			mCDNUrl = mJson.getString("cdnUrl");
			// Every file URL and the list URL are built under this "zip_pkm/" prefix.
			mCDNUrl = mCDNUrl + "zip_pkm/";
			mSOUrl = mJson.getString("soUrl");
			MD5FileUrl = mCDNUrl + Versions;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		lastSpeed = 0;
		trunkSize = 0;
		isChange = false;
		// The share of overall progress already used by earlier work; the download and unzip
		// stages split the remaining share between them.
		mProcessLen = ResManager.mCountPercent;// 前面已处理的进度
		// Clears entries left in the static queues by an earlier instance.
		clearAll();
	}

	private boolean CheckFileList() {
		L.d("------开始处理version-----");

		// 1.获取本地的version
		InputStream is_versions = null;
		String versionsPath = SuperTools.getInstance().getDownloadResPath() + Versions;
		// Uses the previously downloaded list if one exists, otherwise the list bundled in the
		// assets.
		if (!isExistFile(versionsPath)) {
			try {
				is_versions = mActivity.getAssets().open(Versions);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			File versionsFile = new File(versionsPath);
			try {
				is_versions = new FileInputStream(versionsFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// 2.1获取网络的版本
		String Versions_tp_url = SuperTools.getInstance().getDownloadResPath() + Versions_tp;
		// The remote list is saved as versions_tp.txt, not versions.txt, so the local list stays
		// as it is until coverVersion swaps them after a full success.
		if (downloadFile(MD5FileUrl, Versions_tp_url) == DOWNLOAD_STATUS_SUCCESSFUL) {
			File file = new File(Versions_tp_url);
			InputStream is_versions_tp = null;
			try {
				is_versions_tp = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			String localData = null;
			String netData = null;
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len = -1;
				while ((len = is_versions.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				localData = bos.toString();
				bos = new ByteArrayOutputStream();
				buf = new byte[1024];
				while ((len = is_versions_tp.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				netData = bos.toString();
				is_versions.close();
				is_versions_tp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 2.2拿本地和网络数据进入list
			Map<String, String> locMap = new HashMap<String, String>();
			// 2.2.1 把本地数据放入list
			String[] localRow = localData.split("\n");
			for (int i = 0; i < localRow.length; i++) {
				String[] localFile = localRow[i].split(",");
				FileData fData = new FileData();
				fData.name = localFile[0];
				fData.md5 = localFile[1];
				fData.isNeedDownload = false;
				fData.downloadCount = 0;
				fData.unzipCount = 0;
				locMap.put(fData.name, fData.md5);
			}
			mOnMyCallBack.onReceive(Text.getKey("Net_CheckRes"), 2,null);
			// 2.2.2 把网络文件放入list
			mNeedDownloadCount = 0;
			String[] netRow = netData.split("\n");
			for (int i = 0; i < netRow.length; i++) {
				String[] netFile = netRow[i].split(",");
				 Log.e("", "update_data == " + netFile[0]);
				 Log.e("", "update_data == " + netFile[1]);
				FileData fData = new FileData();
				fData.name = netFile[0];
				fData.md5 = netFile[1];
				// Strips a trailing carriage return so lists with CRLF line endings compare equal
				// to local values.
				fData.md5 = fData.md5.replaceAll("\\r", "");
				// 不下载version
				if (fData.name.lastIndexOf(Versions) >= 0) {
					continue;
				}
				String locVal = locMap.get(fData.name);
				if(locVal!=null){
					locVal = locVal.replaceAll("\\r", "");
				}
				// A name missing from the local list gives a null locVal, so the comparison fails
				// and the file is queued. For example, a new file "\a.png" with no local row is
				// counted in mNeedDownloadCount.
				if (fData.md5.equals(locVal)) {
					fData.isNeedDownload = false;
				} else {
					fData.isNeedDownload = true;
					mNeedDownloadCount++;
					mNetworkFileList.add(fData);
				}
			}
		} else {
			L.d("下载异常，请联系管理员! Error:" + mCode);
			SuperTools.getInstance().showErrorDialog(
					Text.getKey("Net"),
					Text.getKey("Net_CallManager_ErrorResD"));
			return false;
		}
		return true;
	}

	/**
	 * Downloads every entry still flagged isNeedDownload. If any download fails, it waits 0.5 s
	 * and calls itself again; entries that succeeded were unflagged and are skipped. It returns
	 * false only once a file fails more than 10 times.
	 */
	private boolean beginDownloadAllFile(boolean isFirst) {
		if (isFirst) {
			L.d("------开始下载-----");
			L.d("===========资源下载总数为(不包括so):" + mNeedDownloadCount);
		} else {
			L.d("======有文件出错,需重新下载");
		}
		boolean success = true;
		setTimer(true, Text.getKey("Net_DownloadRes"));
		mCountFile = 0;
		// Downloads take 4/5 of the remaining share and unzipping takes 1/5. For example, with a
		// total length of 100 and mProcessLen 0.2, len is 80 and percent is 64. With 4 files, each
		// success adds 16/100 = 0.16 to mCountPercent.
		float len = 1.0f * ResManager.mIamgeTotalength * (1.0f - mProcessLen);
		float percent = len / 5.0f * 4.0f;
		boolean isAgain = false;
		String apkPath = SuperTools.getInstance().getAPKPath();
		// Drops the last character of the APK path (e.g. a trailing separator) because each name
		// starts with its own separator.
		String endPath = apkPath.substring(0, apkPath.length() - 1);
		for (FileData fData : mNetworkFileList) {
			// >>类型1需要下载的文件
			if (!fData.isNeedDownload) {
				continue;
			}
			// For example, the name "\res\a.png" becomes the URL cdnUrl + "zip_pkm/res/a.png" and
			// then ".zip". The local fullName becomes endPath + "/res/a.png".
			String url = mCDNUrl + fData.name.substring(1, fData.name.length());
			url = url.replace("\\", "/");
			String fullName = endPath + fData.name;
			fullName = fullName.replace("\\", "/");
			mCountFile++;
			fData.fullName = fullName;
			fData.zipName = fullName + ".zip";
			fData.extensions = "";
			int down = this.downloadFile(url + ".zip", fData.zipName);
			fData.downloadCount++;
			if (down == DOWNLOAD_STATUS_SUCCESSFUL) {
				// >>>下载成功
				L.d("文件 " + mCountFile + " :" + fData.name + "下载成功");
				fData.isNeedDownload = false;
				mLocalZIPFileList.add(fData);
				float inner = percent * (1.0f / mNeedDownloadCount);
				ResManager.mCountPercent += inner / ResManager.mIamgeTotalength;
			} else {
				isAgain = true;
				// >>>下载失败
				if (fData.downloadCount < 2) {
					L.d("文件 " + mCountFile + " :" + fData.name + "下载不成功");
				} else {
					L.d("文件 " + mCountFile + " :" + fData.name + "再次下载不成功");
				}
				// The download limit is reached on the 11th failed attempt; this shows an error
				// dialog and stops the whole update.
				if (fData.downloadCount > 10) {
					L.d("文件 " + mCountFile + " :" + fData.name + "这文件没救了");
					SuperTools.getInstance().showErrorDialog(
							Text.getKey("Net"),
							Text.getKey("Net_CallManager_ErrorResD"));
					return false;
				}
			}
		}
		if (isAgain) {
			try {
				Thread.sleep(500);
				L.d("=====稍等0.5秒=====");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			success = beginDownloadAllFile(false);
		}

		return success;
	}

	/**
	 * Extracts each queued zip into the directory of its target path and then deletes the zip. A
	 * failed entry goes back to the tail of the queue, so the loop only ends when the queue is
	 * empty or a file fails more than 10 times.
	 */
	private boolean beginUnZipAllFile() {
		boolean success = true;
		L.d("------开始解压-----");
		setTimer(true, Text.getKey("Local_UnZipRes"));
		float len = 1.0f * ResManager.mIamgeTotalength * (1.0f - mProcessLen);
		// This is the remaining 1/5 of the share. In the example above, percent is 16, and each of
		// 4 files adds 0.04, so both stages together add 0.8 = 1 - mProcessLen.
		float percent = len / 5.0f;
		int count = 1;
		while (!mLocalZIPFileList.isEmpty()) {
			FileData fData = mLocalZIPFileList.poll();
			if (fData == null) {
				L.d("文件: data == null");
				continue;
			}
			String[] str = fData.fullName.split("/");
			// A path ending in "/" has no file name and is skipped, not retried.
			if (fData.fullName.endsWith("/")) {
				L.d("文件:" + fData.name + "   str.length < 1:" + str.length);
				continue;
			}
			String path = fData.fullName.substring(0,
					fData.fullName.lastIndexOf("/") + 1);
			int can = this.unzipFile(fData.zipName, path);
			fData.unzipCount++;
			if (can == UNZIP_STATUS_SUCCESSFUL) {
				L.d("文件 " + count + " :" + fData.name + "解压成功");
				SuperTools.getInstance().deleteFile(fData.zipName);
				count++;
				// 解压成功
				float inner = percent * (1.0f / mNeedDownloadCount);
				ResManager.mCountPercent += inner / ResManager.mIamgeTotalength;
			} else {
				// 解压失败
				if (fData.unzipCount < 2) {
					L.d("文件:" + fData.name + "解压不成功");
				} else {
					L.d("文件:" + fData.name + "再次解压不成功");
				}
				if (fData.unzipCount > 10) {
					L.d("文件 " + count + " :" + fData.name + "这文件没救了");
					SuperTools.getInstance().showErrorDialog(
							Text.getKey("Net"),
							Text.getKey("Local_CallManager_ErrorResU"));
					success = false;
					break;
				}
				// Re-queued at the tail, so other zips are tried before this one again.
				mLocalZIPFileList.add(fData);
			}
		}
		return success;
	}

	private boolean check() {
		boolean needUpdate = false;
		try {
			// Returns false when the key is missing; run then skips the download stages but still
			// calls coverVersion.
			needUpdate = mJson.getBoolean("needUpdate_res");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return needUpdate;
	}

	private void clearAll() {
		mLocalFileList.clear();
		mNetworkFileList.clear();
		mLocalZIPFileList.clear();
	}

	private void coverVersion() {
		L.d("------重写version-----");
		SuperTools.getInstance().writeLocalFile("clientVersion_res",
				String.valueOf(mNewestVersion_res));

		String Versions_tp_url = SuperTools.getInstance().getDownloadResPath()
				+ Versions_tp;
		String Versions_url = SuperTools.getInstance().getDownloadResPath()
				+ Versions;
		// 删文件
		if (new File(Versions_tp_url).exists()) {// only for a newly downloaded list
			// Replaces versions.txt with the downloaded list so the next run compares against it;
			// nothing changes if no list was downloaded.
			SuperTools.deleteFile(new File(Versions_url));
			new File(Versions_tp_url).renameTo(new File(Versions_url));
		}
	}

	/**
	 * Fetches url into fullFileName, replacing any existing file. The connect timeout is 30 s and
	 * the read timeout 8 s. It returns DOWNLOAD_STATUS_NONE for a status other than 200 (the code
	 * is kept in mCode for the error log). It returns FAILURE_NET on a protocol or read error and
	 * FAILURE_IO on a local I/O error.
	 */
	private int downloadFile(String url, String fullFileName) {
		try {
			byte[] data = new byte[1024 * 2];
			HttpGet request = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			// > 设置连接请求超时的时间
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
			// > 设置读取数据超时的时间
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8 * 1000);
			HttpResponse response = client.execute(request);
			long totalLength = response.getEntity().getContentLength();
			int bytecount = 0;
			int len = 0;
			InputStream is = null;
			int code = response.getStatusLine().getStatusCode();
			if (code == 200) {
				is = response.getEntity().getContent();
			} else {
				mCode = code;
				return DOWNLOAD_STATUS_NONE;
			}
			File file = new File(fullFileName);
			if (file.exists()) {
				file.delete();
			}
			// Creates the missing parent directories so that nested resource paths can be written.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			while (true) {
				try {
					try {
						len = is.read(data);
						bytecount += len;
						trunkSize += len;
						int saveLen = (int) ((float) bytecount / (float) totalLength * 100.0f / 2.0f);
						if (isChange) {
							isChange = false;
							lastSpeed = trunkSize / 1024;// KB/S
							trunkSize = 0;
						}
					} catch (IOException e) {
						// A failed read closes the output and reports a network failure; the
						// partly written file stays on disk and is overwritten on the next
						// attempt.
						new NetworkErrorException(e).printStackTrace();
						// 读取失败时不再写入旧数据
						fileOutputStream.close();
						return DOWNLOAD_STATUS_FAILURE_NET;
					}
					if (len > 0) {
						fileOutputStream.write(data, 0, len);
					}
					fileOutputStream.flush();
					if (len == -1) {
						break;
					}
				} catch (IOException e) {
					fileOutputStream.close();
					throw e;
				}
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}

		} catch (ClientProtocolException e) {
			L.d("download:" + e.getMessage());
			return DOWNLOAD_STATUS_FAILURE_NET;
		} catch (IOException e) {
			L.d("download:" + e.getMessage());
			return DOWNLOAD_STATUS_FAILURE_IO;
		}
		return DOWNLOAD_STATUS_SUCCESSFUL;// over
	}

	private boolean isExistFile(String path) {
		File file = new File(path);
		return file.exists();
	}

	// ~~~~~~~~~~~~~~~~~~~~倒计时~~~~~~~~~~~~~~~~~~~~
	private void setTimer(boolean startTimer, String str) {
		mTimerString = str;
		if (mTimerThread == null) {
			mTimerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!Thread.currentThread().getName().equals("Over")) {
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						String temp = mTimerString;
						// An empty string is posted unchanged; otherwise the getSomeThing(false)
						// suffix is appended.
						if (!mTimerString.equals("")) {
							temp += SuperTools.getInstance()
									.getSomeThing(false);
						}
						mOnMyCallBack.onReceive(temp, 2,null);
					}
					L.d("===== end DownloadGameRes" + " Timer");
				}
			});
		}

		if (startTimer && mTimerThread != null) {
			SuperTools.getInstance().getSomeThing(true);
			if (!mTimerThread.isAlive()) {
				mTimerThread.start();

			}
		}
		if (!startTimer && mTimerThread != null) {
			mTimerThread.setName("Over");
			mTimerThread = null;

		}
	}

	// ~~~~~~~~~~~~~~~~~~~~数据结构~~~~~~~~~~~~~~~~~~~~
	public class FileData {
		String extensions;
		/**
		 * Local target path of the file; zipName is this path plus ".zip".
		 */
		String fullName;
		String name;
		boolean isNeedDownload;// 本地和网络是否不相同
		String md5;
		String zipName;
		int downloadCount;// 下载次数
		int unzipCount;// 解压次数
	}

	// ~~~~~~~~~~~~~~~~~~~~外部接口~~~~~~~~~~~~~~~~~~~~

	@Override
	public void run() {
		// Without an activity or callback, it only reports "error" with code 0. On success it
		// posts the finish text, then reports "yes" with code 1. Status text always uses code 2.
		if (mActivity != null && mOnMyCallBack != null) {

			if (check()) {
				// >>>>>>>>第二步 验证文件 并且 下载。
				if(!CheckFileList() || !beginDownloadAllFile(true)){//下载不成功
					setTimer(false, "");
					clearAll();
					return;
				}
				
				//解压出文件
				if(!beginUnZipAllFile()){
					setTimer(false, "");
					clearAll();
					return;
				}
			}
			// >>>>>>>>第五步 覆盖最新的version
			coverVersion();
			mOnMyCallBack.onReceive(Text.getKey("Net_DownloadFinish"),2, null);
			setTimer(false, "");
			clearAll();
			mOnMyCallBack.onReceive("yes",1, null);

		}else{
			mOnMyCallBack.onReceive("error",0, null);
		}
	}

	////////////////////////////////////////////////////////
	public static int unzipFile(String zipFileFullName, String outPutPath) {
		if (!new File(zipFileFullName).exists()) {
			L.d(" ******* 文件:" + zipFileFullName + " 文件不存在");
			return UNZIP_STATUS_FAILURE_FILENOTFOUND;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(zipFileFullName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			L.d("download:" + e1.getMessage());
			return UNZIP_STATUS_FAILURE_FILENOTFOUND;
		}
		try {
			ZipInputStream zipis = new ZipInputStream(fis);
			ZipEntry zipEntry = null;
			String canonicalOutPutPath = new File(outPutPath).getCanonicalPath() + File.separator;
			while ((zipEntry = zipis.getNextEntry()) != null) {
				String zipFullEntryName = outPutPath + zipEntry.getName();
				// An entry whose canonical path falls outside the output directory stops the
				// extraction with an IOException, which returns UNZIP_STATUS_FAILURE_IO.
				if (!new File(zipFullEntryName).getCanonicalPath().startsWith(canonicalOutPutPath)) {
					zipis.close();
					fis.close();
					throw new IOException("Zip entry is outside of the target dir: " + zipEntry.getName());
				}
				// Each entry is written to a "_tp" file first; the existing file is only deleted
				// and replaced after the entry has been fully read.
				String zipFullEntryName_tp = outPutPath + zipEntry.getName() + "_tp";// 临时文件名
				FileOutputStream fos = null;
				File file_delete = new File(zipFullEntryName_tp);
				if (file_delete.exists()) {
					file_delete.delete();
				}
				byte[] buffer = new byte[1024 * 10];
				int i = 0;
				try {
					fos = new FileOutputStream(zipFullEntryName_tp);
					while ((i = zipis.read(buffer)) != -1) {
						fos.write(buffer, 0, i);
						fos.flush();
					}
					fos.close();
					File file_tp = new File(zipFullEntryName_tp);
					File file_true = new File(zipFullEntryName);
					// 删除老文件
					if (file_true.exists()) {
						file_true.delete();
					}
					// 改名
					file_tp.renameTo(file_true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			zipis.close();
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
			L.d("download:" + e.getMessage());
			return UNZIP_STATUS_FAILURE_IO;
		}
		return UNZIP_STATUS_SUCCESSFUL;
	}

}
