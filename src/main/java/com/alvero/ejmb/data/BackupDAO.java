/*
 * Runs the scheduled backup tasks stored in the database. For each task due at the given run time,
 * it zips the input file or directory tree into the output file, writes the run time to the task
 * row, and mails the administrator when the task's SENDMAIL column is Y. Task paths may be
 * absolute or relative to the application directory.
 */
package com.alvero.ejmb.data;

import com.alvero.ejmb.common.AppContext;
import com.alvero.ejmb.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 备份任务：将文件或目录压缩为 zip 文件
 */
public class BackupDAO extends EntityDAO {
	private static BackupDAO instance = null;
	
	protected BackupDAO() {
	}
	public static BackupDAO getInstance() {
		if (instance == null) instance = new BackupDAO();
		return instance;
	}
	
	/**
	 * 执行指定时刻的所有备份任务，记录执行时间，需要时通知管理员
	 * @param runAt 执行时刻：D-每日 W-每周
	 * @throws Exception
	 */
	public void execBackupTasks(String runAt) throws Exception {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(runAt);
		ArrayList<HashMap> tasks = execSelectSql(sqlAdapter.BackupTask_GetListByRunAt, params);
		for (int i = 0; i < tasks.size(); i++) {
			HashMap task = tasks.get(i);
			File input = getFile((String) task.get("INPUTFILE"));
			File output = getFile((String) task.get("OUTPUTFILE"));
			// getAbsoluteFile keeps getParentFile from returning null for a bare file name, and
			// mkdirs creates any missing output directories.
			output.getAbsoluteFile().getParentFile().mkdirs();
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(output));
			try {
				// The root entry is named after the input, so a zipped directory keeps its top
				// folder.
				zipFile(input, input.getName(), zos);
			} finally {
				zos.close();
			}
			
			// The stamp is written only after the zip has closed without error. An exception ends
			// the loop, so later tasks do not run.
			String runStamp = AppUtils.getCurrentTimeStr();
			ArrayList<Object> stampParams = new ArrayList<Object>();
			stampParams.add(runStamp);
			stampParams.add(task.get("TASKID"));
			execUpdateSql(sqlAdapter.BackupTask_ModStamp, stampParams);
			
			if ("Y".equals(task.get("SENDMAIL"))) {
				AppUtils.sendMail2Admin("Backup task",
					runStamp + " 备份完成：" + input.getPath() + " -> " + output.getPath());
			}
		}
	}
	
	/** 相对路径以应用程序目录为基准 */
	private static File getFile(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(AppContext.getInstance().getRealPath(), path);
	}
	
	private static void zipFile(File file, String entryName, ZipOutputStream zos) throws IOException {
		if (file.isDirectory()) {
			// Example: a directory data holding a/b.txt produces the entry data/a/b.txt.
			// Directories get no entries of their own, so empty directories are not recorded.
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				zipFile(files[i], entryName + "/" + files[i].getName(), zos);
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(entryName));
		// Files.copy writes the file's bytes into the current entry and leaves the zip stream open
		// for the next entry.
		Files.copy(file.toPath(), zos);
		zos.closeEntry();
	}
}
