/*
 * Every 30 seconds, scans DataLog under the base log path and zips each file named
 * DataLog.<date>.….log into a one-entry archive under DataLog/Bak. It then passes the archive to
 * the inherited upLoad with a remote path built from the date, cluster and id. The source log is
 * deleted only after that call returns true. init on the parent must run first, because it sets
 * the transfer and the base path that run depends on.
 */
package com.briverex.csmp.service.logtransfer;

import com.ws.cedf.config.ConfigUtils;
import com.ws.log.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 
 * 数据日志上传.
 */
public class DataLogUploader extends Uploader implements Runnable{
	
	@Override
	public void run() {
		// Thread.interrupted clears the flag, but the catch around sleep sets it again, so an
		// interrupt during the pause still ends the loop at this check.
		while(!Thread.interrupted()){
			try {
				File file = new File(getBaselogPath()+"/DataLog/");
				File [] files = file.listFiles();
				if(files != null && files.length > 0){
					for(File f : files){
						String re_path = getRemotePath(f);
						if(re_path != null){
							// Only the extension changes locally, so "DataLog.2016-08-29_14.0.log"
							// becomes Bak/"DataLog.2016-08-29_14.0.zip", while the remote name
							// drops the ".0" part.
							File zip = new File(getBaselogPath()+"/DataLog/Bak/"+f.getName().replace(".log", ".zip"));
							if(zip.exists()){
								zip.delete();
							}
							zipFile(f,zip);
							// A transfer exception jumps to the outer catch and ends this pass.
							// Files not yet handled wait for the next pass, and the zip stays in
							// Bak either way.
							if(upLoad(zip.getAbsolutePath(), re_path)){
								f.delete();
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtils.warn("DataLogUploader\tUpload\tfaild\t{}", e);
			}finally{
				try {Thread.sleep(30 * 1000);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
			}
		}
	}
	
	
	
	/**
	 * <p>Title:<B>getRemotePath</B></p>
	 * <p>Description:<B>"DataLog.2016-08-29_14.0.log" -> "20160829/{cluster}/{id}/DataLog/DataLog.2016-08-29_14.zip"</B></p>
	 * @param file
	 * @return path
	 */
	private static String getRemotePath(File  file){
		String [] srts = file.getName().split("\\.");
		// A name needs at least three dot-separated parts. "DataLog.log" gives two and returns
		// null, so that file is never uploaded. The top remote folder is srts[1] cut at the first
		// underscore with dashes removed.
		if(srts.length > 2 && srts[0].equalsIgnoreCase("DataLog") && srts[srts.length-1].equalsIgnoreCase("log")){
			return String.format("%s/%s/%s/%s/%s.%s.%s", 
					srts[1].split("\\_")[0].replaceAll("\\-", ""),
					ConfigUtils.getCluster(),
					ConfigUtils.getId(),
					"DataLog",
					srts[0],srts[1],"zip"
					);
		}
		return null;
	}
	
	private static void zipFile(File src, File dst) throws IOException {
		if(src.isDirectory()){
			return;
		}
		File temp = new File(dst.getPath().replace(dst.getName(), ""));
		temp.mkdirs();
		ZipOutputStream zos = null;

		InputStream is = null;
		try {
			OutputStream os = new FileOutputStream(dst);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			zos = new ZipOutputStream(bos);
			byte[] buf = new byte[4096];
			int length = 0;

				is = new FileInputStream(src);
				zos.putNextEntry(new ZipEntry(src.getName()));
				
				while ((length = is.read(buf)) > 0) {
					zos.write(buf, 0, length);
				}
			zos.flush();
		} finally {
			if (is != null) {
				is.close();
			}
			if (zos != null) {
				zos.close();
			}
		}

	}
}
