package com.torletro.spark.utilities;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File utility class.
 */
public class FileUtils {
	public static final String TAG = "FileUtils";
	/**
	 * Directory slash.
	 */
	public static final String DIR_SLASH = "/";
	private static final String TEMP_POSTFIX = ".tmp";
	
	/**
	 * Create a thread to save a string to a file. runs in a thread
	 * 
	 * @param context The context.
	 * @param filename The filename that this string should be saved to.
	 * @param str The string to save.
	 */
	public static void saveStringToFileUsingThread(final Context context, final String filename, final String str) {
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					saveStringToFile(context, filename, str);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thr.setName("SaveStringToFile Thread");
		// The thread is non-daemon so a pending write is not cut off when only daemon threads
		// remain; failures are only printed.
		thr.setDaemon(false);
		thr.start();
	}
	/**
	 * Save a string to a file, this is a blocking method.
	 * @param context The context.
	 * @param filename The filename that the string should be saved to.
	 * @param str The string that needs to be saved.
	 * @throws IOException
	 */
	public static void saveStringToFile(Context context, String filename, String str) throws IOException {
		Log.d(TAG, "[saveStringToFile] Start: " + filename);
		File f = new File(filename);
		// The data goes to a ".tmp" sibling first, so the target is deleted only once the new text
		// is fully written; if the process dies in between, loadStringFromFile recovers the ".tmp"
		// copy.
		File tmpF = new File(filename + TEMP_POSTFIX);
		if (tmpF.exists()) {
			tmpF.delete();
		}
		OutputStreamWriter sw = null;
		try {
			sw = new OutputStreamWriter(new FileOutputStream(tmpF), "UTF-8");
			sw.write(str);
			sw.flush();
			
			if (f.exists()) {
				f.delete();
			}
			tmpF.renameTo(f);
		} finally {
			if (sw != null) {
				try {
					sw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.d(TAG, "[saveStringToFile] End");
	}
	
	/**
	 * Load a string from a filename.
	 * @param context The context.
	 * @param filename The filename that needs to be loaded to a string.
	 * @return The string of the file specified.
	 */
	public static String loadStringFromFile(Context context, String filename) {
		FileInputStream fileInputStream = null;
		StringBuilder returnedVal = new StringBuilder();
		char[] buf = new char[500];
		File f = new File(filename);
		// A missing file with a leftover ".tmp" sibling means a save stopped after deleting the
		// old file, so the ".tmp" is renamed into place and read.
		if (!f.exists()) {
			// see if it has orphan tmp file; restore
			f = new File(filename + TEMP_POSTFIX);
			if (!f.exists()) {
				// Returns null when neither file exists or reading fails, and an empty string for
				// an empty file.
				return null;
			}
			f.renameTo(new File(filename));
		}
		try {
			fileInputStream = new FileInputStream(filename);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(fileInputStream, "UTF-8"));
			int numRead = 0;
			while((numRead = in.read(buf)) != -1){
				returnedVal.append(buf, 0, numRead);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return returnedVal.toString();
	}
	/**
	 * Append a string to a file.
	 * @param context The context.
	 * @param filename The filename that needs to have this string appended.
	 * @param str The string which is to be appended to the filename.
	 * @throws IOException
	 */
	public static void appendStringToFile(Context context, String filename, String str) throws IOException {
		File f = new File(filename);
		FileWriter writer = new FileWriter(f, true);
		writer.append(str);
		writer.close();
	}
	/**
	 * Create a directory with a directory name
	 * @param dirname The directory name to create.
	 */
	public static void createDirectory(String dirname) {
		File f = new File(dirname);
		if (f.exists() == false) {
			// The name must contain '/' down to an existing ancestor. For "/a/b/c", "/a" is
			// created first, then "/a/b", then "/a/b/c".
			int sep_pos = dirname.lastIndexOf(DIR_SLASH);
			String parent_dir = dirname.substring(0, sep_pos);
			createDirectory(parent_dir);
			f.mkdir();
		}
	}
	/**
	 * Delete a directory
	 * @param dirname The directory name to delete.
	 */
	public static void deleteDirectory(String dirname) {
		File dir = new File(dirname);
		
		if (dir.exists()) {
			deleteDirectory(dir, true);
		}
	}
	/**
	 * Delete all the sub items of a directory name.
	 * @param dirname The directory name.
	 */
	public static void deleteDirectorySubItems(String dirname) {
		File dir = new File(dirname);
		if (dir.exists()) {
			deleteDirectory(dir, false);
		}
	}
	/**
	 * Delete all the sub items of a directory name.
	 * @param dir The directory to delete.
	 * @param deleteRoot If the root directory should be deleted.
	 */
	public static void deleteDirectory(File dir, boolean deleteRoot) {
		// dir must be a directory, since listFiles returns null otherwise. Children are removed
		// first because File.delete fails on a non-empty directory.
		File[] srcFiles = dir.listFiles();
		for (int i = 0; i < srcFiles.length; i++) {
			// Handle the directory.
			if (srcFiles[i].isDirectory()) {
				deleteDirectory(srcFiles[i], true);
			} else if (srcFiles[i].isFile()) {
				srcFiles[i].delete();
			}
		}
		if (deleteRoot) {
			dir.delete();
		}
	}

	/**
	 * Check to see if a filename exists.
	 * @param filename The filename in question.
	 * @return If the filename exists.
	 */
	public static boolean exists(String filename) {
		if (filename == null) {
			return false;
		} else {
			return new File(filename).exists();
		}
	}
	
	/**
	 * Delete a file if it exists.
	 * @param filename The filename in question.
	 */
	public static void delete(String filename) {
		File f = new File(filename);
		if (f.exists()){
			f.delete();
		}
	}
	
	/**
	 * Move a file from one location to another.
	 * @param filenameSrc The source filename.
	 * @param filenameDest The destination filename.
	 */
	public static void move(String filenameSrc, String filenameDest) {
		File fs = new File(filenameSrc);
		File fd = new File(filenameDest);
		try {
			fs.renameTo(fd);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Create a new file
	 * @param filename The new file to be created in an absolute path.
	 * @return True if it is a success.
	 */
	public static boolean createFile(String filename) {
		File f = new File(filename);
		try {
			// createNewFile's result is not checked, so true is also returned when the file
			// already existed.
			f.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Get the size of the file.
	 * @param filename The filename to get the size of.
	 * @return The size of the file. If does not exists, return -1.
	 */
	public static long size(String filename) {
		File f = new File(filename);
		if (!f.exists()) {
			// -1 tells a missing file apart from an existing empty one, whose size is 0.
			return -1;
		}
		return f.length();
	}
	
	/**
	 * Get the sub-items of a directory.
	 * @param context The context.
	 * @param dirname The Directory Name.
	 * @param filenameFilter The filter of filename.
	 * @return The string array of sub-items of a directory.
	 */
	public static String[] getDirectorySubItems(Context context, String dirname,
			String filenameFilter, String notContains, long selrangeStart, long selrangeEnd) {
		File dir = new File(dirname);
		if (!dir.exists()) {
			// Returns null for a missing path or a non-directory, and an empty array when nothing
			// matches.
			return null;
		}
		if (dir.isDirectory() == false) {
			return null;
		}
		File[] srcFiles = dir.listFiles();
		ArrayList<String> als = new ArrayList<String>();
		for (int i = 0; i < srcFiles.length; i++) {
			// An empty or null notContains turns off the name filter. If either bound is zero or
			// negative, the date filter is off; otherwise lastModified must fall within the two
			// bounds, both included, in milliseconds.
			if ((notContains == null || notContains.length() <= 0 || !srcFiles[i].getName().contains(notContains))
					&& (selrangeStart <= 0 || selrangeEnd <= 0 || (srcFiles[i].lastModified() >= selrangeStart && srcFiles[i].lastModified() <= selrangeEnd))
					&& wildCardStringMatcher(srcFiles[i].getName(), filenameFilter)) {
				als.add(srcFiles[i].getName());
			}
		}
		String[] toRet = new String[als.size()];
		for (int i = 0; i < als.size(); i++) {
			toRet[i] = als.get(i);
		}
		return toRet;
	}
	
	// In the pattern, '@' matches any single character and '*' matches any run of characters, none
	// included.
	private static boolean wildCardStringMatcher(String s,String pattern){
		boolean result = true;
		if(s.length() == 0){
			result = (pattern.length() == 0) ? true : (pattern.charAt(0) == '*') && wildCardStringMatcher(s, pattern.substring(1));
		}else if(pattern.length() == 0){
			result = (s.charAt(0) == '*') && wildCardStringMatcher(s.substring(1), pattern);
		}else if(pattern.charAt(0) == '@' || s.charAt(0) == pattern.charAt(0)){
			result = wildCardStringMatcher(s.substring(1), pattern.substring(1));
		}else if(s.charAt(0) == '*'){
			// s.substring(0) is s itself, so this branch keeps the '*' to absorb another character
			// of the pattern.
			result = wildCardStringMatcher(s.substring(1), pattern.substring(1)) || wildCardStringMatcher(s.substring(0), pattern.substring(1));
		}else{
			result = (pattern.charAt(0) == '*') && ( wildCardStringMatcher(s, pattern.substring(1)) || wildCardStringMatcher(s.substring(1), pattern.substring(1)) || wildCardStringMatcher(s.substring(1), pattern.substring(0)));
		}
		return result;
	}
	
	/**
	 * Unzip a zip file into an output directory.
	 * @param context The context.
	 * @param zipFilename The zip filename.
	 * @param outDir The output directory name.
	 * @return The folder of the last extracted entry.
	 */
	public static String unzip(Context context, String zipFilename, String outDir)
			throws IOException {
		ZipInputStream zipInputStream = null;
		// Stays "" when the archive has no entries; otherwise it holds the folder of the last
		// entry processed.
		String returnFirstFolder = "";
		try {
			zipInputStream = new ZipInputStream(new FileInputStream(zipFilename));
			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				String s = entry.getName();
				if (entry.isDirectory()) {
					Log.d(TAG, "[unzip] " + s + " is a directory.");
					File f = resolveZipEntry(outDir, s);
					f.mkdirs();
					returnFirstFolder = f.getAbsolutePath();
					continue;
				}
				Log.d(TAG, "[unzip] " + s + " is a file.");
				File f = resolveZipEntry(outDir, s);
				File fparent = f.getParentFile();
				if (!fparent.exists()) {
					// mkdirs also makes the folders above it that the archive lists no entry for.
					fparent.mkdirs();
				}
				
				// Remember the parent folder as the return value.
				returnFirstFolder = fparent.getAbsolutePath();
				
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				byte[] buffer = new byte[1024];
				int ch;
				while ((ch = zipInputStream.read(buffer)) != -1) {
					fos.write(buffer, 0, ch);
					fos.flush();
				}
				fos.close();
			}
		} finally {
			if (zipInputStream != null)
				try {
					zipInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return returnFirstFolder;
	}
	
	// Resolves a zip entry name against the output directory, keeping it inside that directory.
	private static File resolveZipEntry(String outDir, String name) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so an entry name like "../x" is
		// rejected.
		String basePath = new File(outDir + File.separator).getCanonicalPath();
		File f = new File(outDir + File.separator + name);
		String path = f.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/out/dirX" from passing as inside
		// "/out/dir".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!path.equals(basePath) && !path.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the output directory: " + name);
		}
		return f;
	}
}
