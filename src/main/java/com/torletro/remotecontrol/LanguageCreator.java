/*
 * Copies a bundled web app from the "Source/" asset folder into a target directory and loads a
 * key=value table from "Localization/<name>.txt". It then rewrites selected copied files,
 * replacing each L("key") or L('key') marker with the key's value. parseFile works on the files
 * that copyFile wrote under the same root, and the table it uses comes from loadFile. Separately,
 * a single asset can be copied out and unzipped, after which the zip is deleted.
 */
package com.torletro.remotecontrol;

import android.content.res.AssetManager;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LanguageCreator {
	
	// Source Files
	private String[] folderlist = {
			"controllers",
			"css",
			"src",
			"syslayer",
			"util",
			"views",			
	} ;
	
	/**
	 * Each path is used both under "Source/" in the assets and under the target root. Its parent
	 * folder must appear in folderlist, because copyFile creates only those folders.
	 */
	private String[] filelist = {
			"controllers/MediaControl-assistant.js",
			"controllers/FirstLaunch-assistant.js",			
			"controllers/ModuleSelection-assistant.js",
			"controllers/PasswordChange.js",
			"controllers/RetryPage-assistant.js",
			"controllers/Scanning-assistant.js",
			"css/remotecontrol.css",
			"css/ModuleSelection.css",	
			"default.css",
			"hufandroid.js",
			"index.html",
			"main.js",
			"prototype.js",
			"src/builder.js",	
			"src/controls.js",	
			"src/dragdrop.js",	
			"src/effects.js",	
			"src/scriptaculous.js",
			"src/slider.js",	
			"src/sound.js",	
			"src/unittest.js",	
			"syslayer/sysSpark.js",	
			"util/viewUtil.js",	
			"views/FirstLaunch-scene.html",
			"views/MediaControl-scene.html",
			"views/ModuleSelection-scene.html",
			"views/PasswordChange-scene.html",
			"views/RetryPage-scene.html",
			"views/Scanning-scene.html",	
	} ;
	
	/**
	 * The subset of filelist that parseFile rewrites in place; each file must already exist under
	 * the root.
	 */
	private String[] translatelist = {
			"controllers/MediaControl-assistant.js",
			"controllers/FirstLaunch-assistant.js",			
			"controllers/ModuleSelection-assistant.js",
			"controllers/PasswordChange.js",
			"controllers/RetryPage-assistant.js",
			"controllers/Scanning-assistant.js",
			"views/FirstLaunch-scene.html",
			"views/MediaControl-scene.html",
			"views/ModuleSelection-scene.html",
			"views/PasswordChange-scene.html",
			"views/RetryPage-scene.html",
			"views/Scanning-scene.html",	
	} ;
	
	private AssetManager mgr = null;
	/**
	 * Never cleared, so keys from an earlier loadFile call stay unless a later file overwrites
	 * them.
	 */
	private Hashtable<String, String> localization = new Hashtable<String, String>();	

	public boolean copyAssets(WebView webview, String assetPath, String targetPath) throws IOException {
		boolean result = false;
		
		// The skip check uses the asset name up to its first dot, while the copy keeps the full
		// name. For example, "web.zip" checks for targetPath/web but writes targetPath/web.zip.
		// Once that folder exists, nothing is copied and false is returned.
		String[] temp = assetPath.split("\\.");
		String tempPath = targetPath;
		tempPath = tempPath+"/"+temp[0];
		File targetFile = new File(tempPath);
		if (!targetFile.exists()){
			String sourcePath = assetPath;				
			String outputPath = targetPath+"/"+assetPath;

			byte[] buffer = new byte[10240];			
			mgr = webview.getContext().getAssets();
       		InputStream in = mgr.open(sourcePath);
       		FileOutputStream out = new FileOutputStream(outputPath);
        
        	int byteread;
        	while ((byteread = in.read(buffer)) > -1) {
            	out.write(buffer, 0, byteread);
        	}
        
        	in.close();
        	out.close();
        	
        	result = true;
		}
		
		return result;
    }
    
    public void uncompressAssets(String filePath, String targetPath) {
		try {
			ZipFile zipFile = new ZipFile(filePath);
			
           	Enumeration<? extends ZipEntry> entries = zipFile.entries();
           
           	while(entries.hasMoreElements()) {
              	ZipEntry entry = entries.nextElement();

              	// Directory entries only create folders; file entries are written to targetPath
              	// plus the entry name.
              	if (entry.isDirectory()) {
                 	System.err.println("Extracting directory: " + entry.getName());
                 	File file = new File(targetPath+"/"+entry.getName());
                 	file.mkdirs();
                 	continue;
              	}

              	System.err.println("Extracting file: " + entry.getName());
              	copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(targetPath+"/"+entry.getName())));
           	}
           
           	zipFile.close();
           	File source = new File(filePath);
           	// Reached only if every entry was extracted; an IOException skips this, so the zip
           	// file stays on disk.
           	source.delete();
    	}
    	catch (IOException ioe) {
        	System.err.println("Unhandled exception:");
        	ioe.printStackTrace();
    	}
	}
    
	public static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		// The loop stops when read returns -1; a read of 0 bytes just loops again. Both streams
		// are closed afterwards.
		while((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);

		in.close();
		out.close();
	}

    public Hashtable<String, String> loadFile(WebView webview, String targetPath) throws IOException {
   		mgr = webview.getContext().getAssets();

   		String sourcePath = "Localization/"+targetPath+".txt";
    	    		
    	InputStream in = mgr.open(sourcePath);
   		BufferedReader bis = new BufferedReader(new InputStreamReader(in, "UTF8"));

   		String line = bis.readLine();
   		while (line != null) {
   			// Lines holding a backslash, and empty lines, are skipped without being parsed.
   			if ( (line.indexOf("\\") >= 0) || (line.equalsIgnoreCase("")) ) {
				line = bis.readLine();
				continue;
			}
			int index = line.indexOf("=");			
	
			// The character just before '=' is dropped, so "title = Hello" gives key "title" and
			// value "Hello". A line with no '=' gives index -1, and the substring call throws.
			String key = line.substring(0, index-1).trim();
			String value = line.substring(index+1).trim();
			
			// If a key appears twice, the later line's value wins.
			localization.put(key, value);
			line = bis.readLine();
   		}
   		bis.close();
   		
   		return localization;
    }

    public boolean copyFile(WebView webview, String targetPath) throws IOException {		
		boolean result = false;
		boolean flag = false;
		
		File targetFolder = new File(targetPath);
		flag = targetFolder.exists();
		// An existing target folder is left as it is and false is returned, so the copy runs only
		// the first time.
		if (flag) return result;

		byte[] buffer = new byte[10240];
    		
    	mgr = webview.getContext().getAssets();

    	File root = new File(targetPath);
		root.mkdirs();
	
		// Folders are made before any file is written, because FileOutputStream does not create
		// parent directories.
		for (int index=0; index<folderlist.length; index++) {
			String sFolderPath = targetPath+"/"+folderlist[index];
			File f = new File(sFolderPath);
			f.mkdirs();
		}

		for (int index=0; index<filelist.length; index++) {
			String sourcePath = "Source/"+filelist[index];
    		String outputPath = targetPath+"/"+filelist[index];
    		    		
    		InputStream in = mgr.open(sourcePath);
       		FileOutputStream out = new FileOutputStream(outputPath);
        
        	int byteread;
        	while ((byteread = in.read(buffer)) > -1) {
            	out.write(buffer, 0, byteread);
        	}
        
        	in.close();
        	out.close();
		}
		
		result = true;
		return result;
    }

    public void parseFile(Hashtable<String, String> languageTab, String rootPath) throws IOException {

    	for (int index=0; index<translatelist.length; index++) {

			String targetPath2 = rootPath+"/"+translatelist[index];
			
			System.out.println(targetPath2);

			// Each file is written to a ".tmp" sibling; the original is then deleted and the temp
			// file renamed into its place. Line breaks are rewritten with the platform separator.
			BufferedWriter bos = new BufferedWriter(new FileWriter(targetPath2+".tmp"));
			
			// Read Source File
			File file = new File(targetPath2);			
    		FileInputStream fis = new FileInputStream(file);
   			BufferedReader bis = new BufferedReader(new InputStreamReader(fis, "UTF8"));

   			String line = bis.readLine();
   			while (line != null) {
   				// Check string and Process translate
		   		line = translateLine(languageTab, line);
			   	bos.write(line);
			   	bos.newLine();
 			
			   	line = bis.readLine();
			}
			bos.close();			
			bis.close();

			// delete source file	
			file.delete(); 			
	
			// Rename file (or directory)
			File file_tmp = new File(targetPath2+".tmp");
			File file2 = new File(targetPath2);
			file_tmp.renameTo(file2);	       		
       	}        
    }
    
    /**
     * Finds the first marker and splits the line into header, token and footer. It puts the table
     * value in the token's place and then recurses until no marker is left. For example, x =
     * L("Hi"); gives start 4 and a remainder L("Hi"); with the end at 5. The token is
     * substring(3,5) "Hi" and the footer from index 7 is ";". A key missing from the table is
     * inserted as the text "null".
     */
    private String translateLine(Hashtable<String, String> languageTab, String line) {
    	
    	int tIndex = getNextStartToken(line);
		if (tIndex != -1) {
			String header = line.substring(0, tIndex);
			line = line.substring(tIndex);									
			int tIndexC = getNextEndToken(line);
			
			// The offset of 3 skips the marker's opening L(" or L(' characters.
			String token = line.substring(3, tIndexC);
			String temp = languageTab.get(token);
				
			// Skips the two-character closer, either ") or ').
			String footer = line.substring(tIndexC+2);						
			
			line = header+temp+footer;	       								
			line = translateLine(languageTab, line);
		}

		return line;
    } 
    
    private int getNextStartToken(String text)
	{
		// The single-quote form is looked for only when the line has no double-quote marker at
		// all.
		int i = text.indexOf("L(\"");
		if (i == -1)
			i = text.indexOf("L('");
		
		return i;
	} 

    private int getNextEndToken(String text)
	{
		// Searched from the start of the remainder, so the first closer after the marker is taken.
		int i = text.indexOf("\")");
		if (i == -1)
			i = text.indexOf("')");

		return i;		
	}
 
}
