package com.torletro.spark.directory;

import android.content.Context;

import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;

/**
 * Exported MediaStore CLDirectoryLibrary
 */
public class CLDirectoryLibrary extends CLDLAbsBrowseHandler {

	/**
	 * The TAG for Logger
	 */
	private static final String TAG = "CLDirectoryLibrary";

	/**
	 * Instance
	 */
	private static CLDirectoryLibrary sGlobalDirLib = null;

	/**
	 * Lock for sGlobalDirLib
	 */
	private static Object sGlobalDirLibLock = new Object();

	/**
	 * The Media Store Prefix
	 */
	public static final String MEDIA_STORE_PREFIX = "id_medialibrary";
	public static final String MEDIA_STORE_NAME = "Media Library";

	private Context mContext = null;

	/**
	 * Constructor.
	 */
	private CLDirectoryLibrary(Context context, boolean loadMediaStore) {
		// The root handler has an empty prefix and name; the media store is attached below it
		// under MEDIA_STORE_PREFIX.
		super("", ""); // Root Handler Prefix and Name
		mContext = context;
		// When true, one media store handler is attached, and that handler loads the image, video
		// and audio sub handlers.
		if (loadMediaStore) {
			// Initial Media Store Handler
			CLDLMediaStoreHandler mediaStore = new CLDLMediaStoreHandler(
					context, MEDIA_STORE_PREFIX, MEDIA_STORE_NAME);
			this.addSubHandler(mediaStore);
		}
	}

	/**
	 * Instantiate Global CLDirectoryLibrary to interact with Media Store.
	 * 
	 * @param context
	 *            For storing context
	 * @param loadMediaStore
	 *            True loading Media Store, False not loading Media Store
	 */
	public static void initGlobalCLDirectoryLibrary(Context context,
			boolean loadMediaStore) {
		// Only the first call creates the instance. Later calls, even with another context or
		// flag, leave it unchanged.
		synchronized (sGlobalDirLibLock) {
			if (sGlobalDirLib == null) {
				sGlobalDirLib = new CLDirectoryLibrary(context, loadMediaStore);
			}
		}
	}

	/**
	 * Retrieve Global CLDirectoryLibrary to interact with Media Store.
	 * 
	 * @throws CLDLException
	 *             Failed if you don't initial Global CLDirectoryLibrary by Init
	 *             method first.
	 * @return Instance of <code>CLDirectoryLibrary</code>
	 */
	public static CLDirectoryLibrary getGlobalCLDirectoryLibrary()
			throws CLDLException {
		// Throws until initGlobalCLDirectoryLibrary has run at least once.
		synchronized (sGlobalDirLibLock) {
			if (sGlobalDirLib == null) {
				throw new CLDLException("No Global CL Directory Library has been initiated.");
			}
		}
		return sGlobalDirLib;
	}
	
	public static boolean isGlobalCLDirectoryLibraryInitiated() {
		// Lets callers check before getGlobalCLDirectoryLibrary instead of catching CLDLException.
		return (sGlobalDirLib != null);
	}
	
}
