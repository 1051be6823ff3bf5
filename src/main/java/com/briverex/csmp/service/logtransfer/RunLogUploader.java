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
 * 运行日志上传.
 */
public class RunLogUploader extends Uploader implements Runnable{
	
	@Override
	public void run() {
		// The interrupt flag cleared here is restored by the catch around sleep, so an interrupt
		// during the pause still stops the loop.
		while(!Thread.interrupted()){
			try {
				File file = new File(getBaselogPath()+"/RunLog/");
				File [] files = file.listFiles();
				if(files != null && files.length > 0){
					for(File f : files){
						String re_path = getRemotePath(f);
						if(re_path != null){
							// The archive keeps every part of the log name. For example,
							// "RunLog.2016-08-29_14.0.log" yields
							// Bak/"RunLog.2016-08-29_14.0.zip", though the remote name omits ".0".
							File zip = new File(getBaselogPath()+"/RunLog/Bak/"+f.getName().replace(".log", ".zip"));
							if(zip.exists()){
								zip.delete();
							}
							zipFile(f,zip);
							// If the transfer throws, control leaves the for loop for the outer
							// catch, so the remaining files wait for the next pass.
							if(upLoad(zip.getAbsolutePath(), re_path)){
								f.delete();
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtils.warn("RunLogUploader\tUpload\tfaild\t{}", e);
			}finally{
				try {Thread.sleep(30 * 1000);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
			}
		}
	}
	
	
	
	/**
	 * <p>Title:<B>getRemotePath</B></p>
	 * <p>Description:<B>"RunLog.2016-08-29_14.0.log" -> "20160829/{cluster}/{id}/RunLog/RunLog.2016-08-29_14.zip"</B></p>
	 * @param file
	 * @return path
	 */
	private static String getRemotePath(File  file){
		String [] srts = file.getName().split("\\.");
		// Names with fewer than three dot parts, a different prefix or a different extension
		// return null and are skipped. The date folder is srts[1] up to its first underscore with
		// dashes stripped.
		if(srts.length > 2 && srts[0].equalsIgnoreCase("RunLog") && srts[srts.length-1].equalsIgnoreCase("log")){
			return String.format("%s/%s/%s/%s/%s.%s.%s", 
					srts[1].split("\\_")[0].replaceAll("\\-", ""),
					ConfigUtils.getCluster(),
					ConfigUtils.getId(),
					"RunLog",
					srts[0],srts[1],"zip"
					);
		}
		return null;
	}
	
	/**
	 * A directory yields no archive. Otherwise the folder from dst's path is created, and the
	 * whole source is streamed in 4096-byte chunks into one entry named after the source.
	 */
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
