package com.welnetra.mobile.util;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	
	/**
	 * Expands a zip archive into a target directory. The constructor creates that directory.
	 */
	public static class ZipExpander {
		
		// Private vars
		private String _zipFile;
		private String _location;
		private String _canonicalLocation;
		private boolean _replaceFiles;
		
		// Constructor
		public ZipExpander(String file, String location, boolean replaceFiles) throws IOException {
			_zipFile = file;
			_location = location;
			if (!_location.endsWith("/")) {
				_location += "/";
			}
			// The canonical form is used only for the containment check in unzip. _location keeps
			// its trailing slash because entry paths are built from it by plain concatenation.
			_canonicalLocation = new File(_location).getCanonicalPath();
			_replaceFiles = replaceFiles;
			_dirChecker("");
		}
		
		/**
		 * Any exception ends the expansion silently, including a rejected entry. Entries written
		 * before it stay on disk.
		 */
		public void unzip() {
			FileInputStream fin = null;
			ZipInputStream zin = null;
			FileOutputStream fout = null;
			try {
				fin = new FileInputStream(_zipFile);
				zin = new ZipInputStream(fin);
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					
					// Reject entries that would end up outside the target directory
					File desiredFile = new File(_canonicalLocation, ze.getName());
					String desiredPath = desiredFile.getCanonicalPath();
					// The resolved path must equal the root or sit under root plus a separator.
					// The separator stops a sibling such as "/data/app2" from passing as inside
					// "/data/app". getCanonicalPath has already resolved ".." and links.
					if (!desiredPath.equals(_canonicalLocation) && !desiredPath.startsWith(_canonicalLocation + File.separator)) {
				        throw new SecurityException();
				    }
					
					// Check if it is a directory entry
					if (ze.isDirectory()) {

						// Write a dir entry
						_dirChecker(ze.getName());
						
					} else {
						
						// No parent directory is created for a file entry. Its directory must
						// already exist, or come from an earlier directory entry.
						String name = _location + ze.getName();
						
						// If file exists, only overwrite if _replaceFiles is set
						File f = new File(name);
						// An existing file is skipped unless _replaceFiles is set. When replacing,
						// the file is made writable and removed before the new stream opens.
						if (!f.exists() || _replaceFiles) {
							
							// Create the file
							if (f.exists()) {
								f.setWritable(true);
								f.delete();
							}
							fout = new FileOutputStream(name);
							
							// Copy the data
							byte[] data = new byte[4096];
							int length;
							// At the end of the current entry, read returns -1, so this loop
							// copies one entry only.
							while ((length = zin.read(data)) != -1) {
								fout.write(data, 0, length);
							}
							fout.flush();
							fout.close();
						}
					}
					
					zin.closeEntry();
				}
				zin.close();
			} catch(Exception e) {
			} finally {
				try {
					if (fout != null) fout.close();
				} catch (Exception e) {}
				try {
					if (zin != null) zin.close();
					if (fin != null) fin.close();
				} catch (Exception e) {}
			}
		}
		
		// Private methods
		private void _dirChecker(String name) {
			File f = new File(_location + name);
			if (!f.isDirectory()) {
				f.mkdirs();
			}
		}
	}
	
	// Constants
	public static final int BUFFER_SIZE = 65536;
	
	// Public methods
	public static boolean copyFileFromURL(String fromURL, String toPath) {
		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection urlConnection = null;
		try {
			// Open the connection
			URL url = new URL(fromURL);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setUseCaches(false);
			
			// Check for errors
			int responseCode = urlConnection.getResponseCode();
			// Any status outside 200–299 is a failure and makes the method return false.
			if (responseCode < HttpURLConnection.HTTP_OK || responseCode > 299) {
				throw new IOException();
			}
			
			// Open the input stream
			is = urlConnection.getInputStream();
			
			// If file exists, delete it
			File f = new File(toPath);
			if (f.exists()) {
				f.setWritable(true);
				f.delete();
			}
			
			// Check for parent dir and make it if necessary
			String dir = toPath.substring(0, toPath.lastIndexOf("/"));
			File dirFile = new File(dir);
			dirFile.mkdirs();
			
			// Create the file
			fos = new FileOutputStream(toPath);
			
			// Copy the data
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
			fos.close();
			is.close();
			
			return true;
			
		} catch (Exception e) { // All exceptions
		
		} finally { // Ensuring stream close
			try {
				if (is != null) is.close();
				if (fos != null) fos.close();
			} catch (Exception e) {}
			try {
				if (urlConnection != null) urlConnection.disconnect();
			} catch (Exception e) {}
		}
		return false;
	}
	
	/**
	 * The timeout in secs goes to slurpURL. Any failure in the fetch or the write returns false.
	 */
	public static boolean copyFileFromURL(String fromURL, String toPath, int secs) {
		try {
			String data = NetUtils.slurpURL(fromURL, secs);
			FileUtils.writeToDisk(data, toPath);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public static boolean fileExistsAtPath(String name) {
		File file = new File(name);
		return file.exists();
	}
	
	public static void deleteFileAtPath(String name) {
		File file = new File(name);
		file.delete();
	}
	
	public static boolean writeToDisk(String data, String toPath) throws IOException  {
		// Check for parent dir and make it if necessary
		String dir = toPath.substring(0, toPath.lastIndexOf("/"));
		File dirFile = new File(dir);
		dirFile.mkdirs();
		
		// Delete if exists
		File file = new File(toPath);
		if (file.exists()) {
			file.delete();
		}
		
		// Create the file and write the data
		FileOutputStream fop = new FileOutputStream(file);
		PrintStream ps = new PrintStream(fop);
		ps.print(data);
		ps.close();
		fop.close();
		
		// Return whether the file was created successfully
		return file.exists();
	}
	
	/**
	 * A missing file throws IOException. The content is read line by line through slurp.
	 */
	public static String slurpFile(String fromPath) throws IOException {
		File f = new File(fromPath);
		if (!f.exists()) {
			throw new IOException();
		}
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(f);
			String str = slurp(inputStream);
			inputStream.close();
			return str;
		} finally {
			if (inputStream != null) inputStream.close();
		}
	}
	
	public static String slurp(InputStream in) throws IOException {
		return slurp(in, 0);
	}
	
	public static String slurp(InputStream in, long maxSecs) throws IOException {
		long timeStart = System.currentTimeMillis();
		String ret = "";
		InputStreamReader reader = null;
		BufferedReader buffered = null;
		try {
			// Bytes are decoded with the platform default charset.
			reader = new InputStreamReader(in);
			buffered = new BufferedReader(reader);
			StringBuffer outputBuilder = new StringBuffer();
			String string;
			while ( (string = buffered.readLine()) != null) {
				// The separator goes only between lines, so "a\nb\n" becomes "a" + separator +
				// "b". The trailing newline is lost, and "\r\n" becomes the platform separator.
				if (outputBuilder.length() > 0) {
					String newLineToken = System.getProperty("line.separator");
					outputBuilder.append(newLineToken);
				}
				// Each "&eacute;" becomes an apostrophe, not an é.
				while (string.contains("&eacute;")) {
					string = string.replace("&eacute;", "'");
				}
				outputBuilder.append(string);
				
				// Give up if reading takes longer than maxSecs
				if (maxSecs > 0 && System.currentTimeMillis() > timeStart + (maxSecs * 1000)) {
					LogUtils.log("FileUtils.splurp time out.");
					throw new IOException();
				}
			}
			ret = outputBuilder.toString();
		} finally {
			try {
				if (buffered != null) buffered.close();
			} catch (Exception e) {}
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {}
		}
		return ret;
	}
	
	public static boolean deleteDirectory(String path) throws IOException {
		File path2 = new File(path);
		if (path2.exists()) {
			File[] files = path2.listFiles();
			// path must name a directory. For a plain file, listFiles returns null and this throws
			// NullPointerException.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					if (!deleteDirectory(files[i].getAbsolutePath())) {
						throw new IOException();
					}
					continue;
				}
				files[i].setWritable(true);
				if (!files[i].delete()) {
					throw new IOException();
				}
			}
			path2.setWritable(true);
			if (!path2.delete()) {
				throw new IOException();
			}
		}
		// A path that does not exist also returns true. Failures throw rather than return false.
		return true;
	}
	
	/**
	 * Copy file from sourcePath to destPath
	 * @param sourcePath full pathname to file to copy
	 * @param destPath full pathname for destination file
	 */
	public static void copyLocalFile(String sourcePath, String destPath) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buf = new byte[4096];
			is = new FileInputStream(sourcePath);
			os = new FileOutputStream(destPath);
			int len;
			while((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			is.close();
			os.flush();
			os.close();
		} finally {
			if (is != null) is.close();
			if (os != null) {
				os.flush();
				os.close();
			}
		}
	}
	
	/**
	 * Copies a zip file from the assets and expands it into dirName under the documents directory
	 * @param manager asset manager to read the zip file from
	 * @param zipFileName asset path of the zip file
	 * @param dirName directory name, relative to the documents directory
	 * @param replaceFiles whether existing files get overwritten
	 */
	public static void expandIntoDirectory(AssetManager manager, String zipFileName, String dirName, boolean replaceFiles) throws IOException {
		// Copy zip file to package files dir
		String fileName = NetUtils.PLATFORM_DOCUMENTS + "temp_zip_file.zip";
		File zipFile = new File(fileName);
		if (zipFile.exists()) {
			zipFile.setWritable(true);
			zipFile.delete();
		}
		// copyFromAssets writes under PLATFORM_DOCUMENTS, so this name must match fileName above.
		copyFromAssets(manager, zipFileName, "temp_zip_file.zip");
		
		// Unzip it
		dirName = NetUtils.PLATFORM_DOCUMENTS + dirName;
		new ZipExpander(fileName, dirName, replaceFiles).unzip();
		
		// Delete zip file
		zipFile.setWritable(true);
		zipFile.delete();
	}
	
	public static void copyXmlFilesFromAssets(AssetManager manager, String dirName) throws IOException {
		String[] fileNames = manager.list(dirName);
		for (int i = 0; i < fileNames.length; i++) {
			String s = fileNames[i];
			if (s.endsWith(".xml")) {
				// Each file is copied to the documents root under its bare name, without the
				// dirName part.
				FileUtils.copyFileFromAssets(manager, dirName + "/" + fileNames[i], s);
			}
		}
	}
	
	public static void copyFromAssets(AssetManager manager, String fromName, String toName) throws IOException {
		String[] fileNames = manager.list(fromName);
		// An empty listing is taken to mean fromName is a single file, not a directory.
		if (fileNames.length == 0) {
			copyFileFromAssets(manager, fromName, toName);
		} else {
			// Ensure dir exists			
			String dirName = NetUtils.PLATFORM_DOCUMENTS + toName;
			File dir = new File(dirName);
			if (!dir.exists()) {
				// mkdir creates one level only. The recursion creates each parent before its
				// children.
				dir.mkdir();
			}
			for (int i = 0; i < fileNames.length; i++) {
				String fromName2 = fileNames[i];
				// An empty fromName or toName stands for the root, so no leading "/" is added.
				if (fromName.length() > 0) {
					fromName2 = fromName + "/" + fileNames[i];
				}
				String toName2 = fileNames[i];
				if (toName.length() > 0) {
					toName2 = toName + "/" + fileNames[i];
				}
				copyFromAssets(manager, fromName2, toName2);
			}
		}
	}
	
	/**
	 * zipFileName is only the destination name under PLATFORM_DOCUMENTS. Any asset is copied byte
	 * for byte.
	 */
	public static void copyFileFromAssets(AssetManager manager, String fileName, String zipFileName) throws IOException {
		InputStream fis = null;
		OutputStream fos = null;
		try {
			fis = manager.open(fileName);
			fos = new FileOutputStream( NetUtils.PLATFORM_DOCUMENTS + zipFileName);
			byte[] buf = new byte[4096];
			int len;
			while ((len = fis.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fis.close();
			fos.flush();
			fos.close();
		} finally {
			if (fis != null) fis.close();
			if (fos != null) {
				fos.flush();
				fos.close();
			}
		}
	}
	
	public static boolean moveFile(String fromPath, String toPath) {
		File fileFrom = new File(fromPath);
		if (!fileFrom.exists()) {
			return false;
		}
		
		File fileTo = new File(toPath);
		if (fileTo.exists()) {
			// Fail if delete returns false
			if (!fileTo.delete()) {
				return false;
			}
		}
		
		// The old destination is already gone if renameTo then fails.
		return fileFrom.renameTo(fileTo);
	}
	
	/**
	 * Any exception counts as not equal.
	 */
	public static boolean areBinaryFilesEqual(String file1Path, String file2Path) {
		try {
			File file1 = new File(file1Path);
			File file2 = new File(file2Path);
			
			if (!file1.exists() || !file2.exists() || !file1.isFile() || !file2.isFile()) {
				return false;
			}
			
			// Handle if the files are actually the same file
			if (file1.getCanonicalPath().equals(file2.getCanonicalPath())) {
				return true;
			}
			
			// Short-circuit if files are different sizes
			if (file1.length() != file2.length()) {
				return false;
			}
			
			// Do byte per byte check
			BufferedInputStream is1 = null, is2 = null;
			try {
				is1 = new BufferedInputStream(
					new FileInputStream(file1), BUFFER_SIZE);
				is2 = new BufferedInputStream(
					new FileInputStream(file2), BUFFER_SIZE);
				
				int byte1, byte2;
				do {
					byte1 = is1.read();
					byte2 = is2.read();
					if (byte1 != byte2) {
						return false;
					}
				} while (byte1 >= 0 || byte2 >= 0);
			} finally {
				if (is1 != null) is1.close();
				if (is2 != null) is2.close();
			}
			
			// If it got this far, files are binary equal
			return true;
			
		} catch (Exception e) {
			return false;
		}
	}
}
