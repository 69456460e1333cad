package com.torletro.spark.directory.mediastore;

import android.content.Context;

import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.utilities.Logger;

/**
 * MediaStore Handler that handles Media Storage.
 */
public class CLDLMediaStoreHandler extends CLDLAbsBrowseHandler {

	/**
	 * The TAG for Logger
	 */
	private static final String TAG = "CLDLMediaStoreHandler";

	/**
	 * The Constants for HandlerID ImageHandler
	 */
	private static final String MEDIA_IMAGE_ID = "image";

	/**
	 * The Constants for imageHandler name
	 */
	private static final String MEDIA_IMAGE_NAME = "Image";

	/**
	 * The Constants for HandlerID VideoHandler
	 */
	private static final String MEDIA_VIDEO_ID = "video";

	/**
	 * The Constants for VideoHandler name
	 */
	private static final String MEDIA_VIDEO_NAME = "Video";

	/**
	 * The Constants for HandlerID AudioHandler
	 */
	private static final String MEDIA_AUDIO_ID = "audio";

	/**
	 * The Constants for AudioHandler name
	 */
	private static final String MEDIA_AUDIO_NAME = "Audio";

	/**
	 * The context.
	 */
	private Context mContext = null;

	/**
	 * Flag to indicates CLDLMediaStoreHandler load ImageHandler or not.
	 */
	private boolean mLoadImage = false;

	/**
	 * Flag to indicates CLDLMediaStoreHandler load VideoHandler or not.
	 */
	private boolean mLoadVideo = false;

	/**
	 * Flag to indicates CLDLMediaStoreHandler load AudioHandler or not.
	 */
	private boolean mLoadAudio = false;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context to work with
	 * @param idPrefix
	 *            The prefix of the root container
	 * @param name
	 *            The name of the root container
	 */
	public CLDLMediaStoreHandler(Context context, String idPrefix, String name,
			boolean loadImage, boolean loadVideo, boolean loadAudio) {
		// Sub handlers are added in image, video, audio order.
		super(idPrefix, name);
		mContext = context;
		if (loadImage)
			enableImageHandler();
		if (loadVideo)
			enableVideoHandler();
		if (loadAudio)
			enableAudioHandler();
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context to work with
	 * @param idPrefix
	 *            The prefix of the root container
	 * @param name
	 *            The name of the root container
	 */
	public CLDLMediaStoreHandler(Context context, String idPrefix, String name) {
		// Loads all three media type handlers.
		this(context, idPrefix, name, true, true, true);
	}

	/**
	 * Is the Image Handler Loaded or not
	 * 
	 * @return True if CLDLMediaStoreImageHandler is loaded. False vice versa.
	 */
	public boolean isImageHandlerLoaded() {
		return mLoadImage;
	}

	/**
	 * Is the Video Handler Loaded or not
	 * 
	 * @return True if CLDLMediaStoreVideoHandler is loaded. False vice versa.
	 */
	public boolean isVideoHandlerLoaded() {
		return mLoadVideo;
	}

	/**
	 * Is the Audio Handler Loaded or not
	 * 
	 * @return True if CLDLMediaStoreAudioHandler is loaded. False vice versa.
	 */
	public boolean isAudioHandlerLoaded() {
		return mLoadAudio;
	}

	/**
	 * Enable CLDLMediaStoreImageHandler.
	 */
	public void enableImageHandler() {
		Logger.debug(TAG, "[enableImageHandler]");
		CLDLAbsBrowseHandler imageHandler = new CLDLMediaStoreImageHandler(
				mContext, MEDIA_IMAGE_ID, MEDIA_IMAGE_NAME);
		// Registered under MEDIA_IMAGE_ID, the id disableImageHandler removes by.
		addSubHandler(imageHandler);
		mLoadImage = true;
	}

	/**
	 * Disable CLDLMediaStoreImageHandler.
	 */
	public void disableImageHandler() {
		Logger.debug(TAG, "[disableImageHandler]");
		// The flag is cleared even if no handler with this id was registered.
		removeSubHandler(MEDIA_IMAGE_ID);
		mLoadImage = false;
	}

	/**
	 * Enable CLDLMediaStoreVideoHandler.
	 */
	public void enableVideoHandler() {
		Logger.debug(TAG, "[enableVideoHandler]");
		CLDLAbsBrowseHandler videoHandler = new CLDLMediaStoreVideoHandler(
				mContext, MEDIA_VIDEO_ID, MEDIA_VIDEO_NAME);
		// Registered under MEDIA_VIDEO_ID, the id disableVideoHandler removes by.
		addSubHandler(videoHandler);
		mLoadVideo = true;
	}

	/**
	 * Disable CLDLMediaStoreVideoHandler.
	 */
	public void disableVideoHandler() {
		Logger.debug(TAG, "[disableVideoHandler]");
		removeSubHandler(MEDIA_VIDEO_ID);
		mLoadVideo = false;
	}

	/**
	 * Enable CLDLMediaStoreAudioHandler.
	 */
	public void enableAudioHandler() {
		Logger.debug(TAG, "[enableAudioHandler]");
		CLDLAbsBrowseHandler audioHandler = new CLDLMediaStoreAudioHandler(
				mContext, MEDIA_AUDIO_ID, MEDIA_AUDIO_NAME);
		// Registered under MEDIA_AUDIO_ID, the id disableAudioHandler removes by.
		addSubHandler(audioHandler);
		mLoadAudio = true;
	}

	/**
	 * Disable CLDLMediaStoreAudioHandler.
	 */
	public void disableAudioHandler() {
		Logger.debug(TAG, "[disableAudioHandler]");
		// The flag is cleared even if no handler with this id was registered.
		removeSubHandler(MEDIA_AUDIO_ID);
		mLoadAudio = false;
	}
}
