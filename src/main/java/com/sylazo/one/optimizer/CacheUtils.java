/*
 * Walks and deletes folders on shared external storage: listSubDirs collects the folders directly
 * under a path, hasCacheDir checks that one path is a folder, and deleteDir removes a folder depth
 * first.
 */
package com.sylazo.one.optimizer;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * File helpers for the cache cleaner in MainActivity.
 */
public class CacheUtils {
	
	public static String getStorageRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Adds the full path of each folder directly under path. A missing folder adds nothing.
	 */
	public static void listSubDirs(String path, ArrayList<String> list) {
		File[] files = new File(path).listFiles();
		// listFiles gives null when the path is missing, is a plain file or can't be read.
		if (files == null) return;
		for (File file : files) {
			if (file.isDirectory()) {
				list.add(file.getAbsolutePath());
			}
		}
	}
	
	public static boolean hasCacheDir(String path) {
		return new File(path).isDirectory();
	}
	
	/**
	 * Deletes the folder and everything under it; a plain file is deleted too.
	 */
	public static void deleteDir(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file.getAbsolutePath());
			}
		}
		// Runs only after the children are gone, since File.delete fails on a non-empty folder;
		// its boolean result is not checked.
		new File(path).delete();
	}
}
