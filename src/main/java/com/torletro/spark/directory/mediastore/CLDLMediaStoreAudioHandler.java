/*
 * Serves device audio from the media provider as browsable items. resultQuery reads one page of
 * rows and turns each supported row into an item. Each item carries metadata, a resource pointing
 * at the encoded content uri and, when the row has an album, a second album-art resource. The
 * constructor registers an all-audios sub-handler, whose browse runs the query with no filter, and
 * a folder sub-handler. getProtocolInfo decides which rows are kept, and getPrivateStream
 * separately opens a cached jpg named from the id parsed out of a private uri.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLContainer;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.spark.utilities.FileUtils;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.StringTokenizer;

public class CLDLMediaStoreAudioHandler extends CLDLMediaStoreImageHandler{

	//Logger TAG
	private static final String TAG = "CLDLMediaStoreAudioHandler";
	protected static final String CACHE_FOLDER = ".cache_audio";
	protected static final String CACHE_PREFIX = "cache_audio_";

	//Query Uri
	private static final Uri QUERY_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	//Album art Uri
	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Both the query and each item's content uri use this uri, so they refer to audio rows.
	 */
	@Override
	protected Uri getQueryUri() {
		return QUERY_URI;
	}

	/**
	 * A row's album_id is appended to this uri to form the album-art resource.
	 */
	protected Uri getAlbumArtUri() {
		return ALBUM_ART_URI;
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param idPrefix
	 * @param name
	 */
	public CLDLMediaStoreAudioHandler(Context context, String idPrefix, String name) {
		super(context, idPrefix, name, false); 
		addSubHandler("all", new AllAudios());
		addSubHandler("folder", new FolderClass());
	}

	@Override
	protected void resultQuery(String selection, String[] selectionArgs, String sortOrder, CLDLBrowseArgument param, CLDLBrowseResult result) {
		String[] proj = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATE_ADDED,
				MediaStore.Audio.Media.DATE_MODIFIED,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.COMPOSER,
				MediaStore.Audio.Media.TRACK,
				MediaStore.Audio.Media.YEAR,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.MIME_TYPE,
		};
		Cursor c = mContentResolver.query(getQueryUri(), proj, selection, selectionArgs, sortOrder);
		if (c == null) {
			return; // no media provider: an empty result
		}
		final int colId = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		final int colTitle = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		final int colDateAdd = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED);
		final int colDateMod = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
		final int colAlbum = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
		final int colAlbumID = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
		final int colArtist = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
		final int colComposer = c.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER);
		final int colTrack = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
		final int colYear = c.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR);
		final int colDuration = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
		final int colData = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		final int colSize = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
		final int colMIMEType = c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);

		super.updateThumbnailMap("_id", "album_id");

		String id, title, dateAdd, dateMod, album, albumID, artist, composer, track, year, data, size, mime, duration;

		// The page covers rows from start up to but not including end. With 10 rows, startIndex 8
		// and returnCount 5, end is 13 and is cut to 10, giving rows 8 and 9. A negative
		// returnCount reads to the last row, and a start of 10 or more gives nothing.
		int num = c.getCount();
		long start = param.startIndex;
		long end = start + param.returnCount;
		if (end > num || end < 0 || param.returnCount < 0) // overflow, or no count: to the last row
			end = num;

		Logger.debug(TAG, "start:" + start + ", end:" + end);
		// out-of-range start yields no results
		if (start >= 0 && start < num) {
			for (int i = (int)start; i < end ; i++) {
				c.moveToPosition(i);

				title = c.getString(colTitle);
				dateAdd = c.getString(colDateAdd);
				dateMod = c.getString(colDateMod);
				album = c.getString(colAlbum);
				albumID = c.getString(colAlbumID);
				artist = c.getString(colArtist);
				composer = c.getString(colComposer);
				track = c.getString(colTrack);
				year = c.getString(colYear);
				duration = c.getLong(colDuration) + "";
				data = c.getString(colData);
				size = c.getString(colSize);
				mime = c.getString(colMIMEType);
				// The numeric row id is appended to the query uri for the content url and Base64
				// encoded as the item id.
				id = c.getInt(colId) + "";

				String ext = MiscUtils.getExtension(data);

				String protocolInfo = getProtocolInfo(mime, ext);
				// Rows with an unlisted mime type, or with a null extension, are skipped, yet they
				// still count toward the total set below.
				if( protocolInfo == null )
					continue;

				Uri uri = Uri.withAppendedPath(getQueryUri(), id);

				CLDLMetadata meta = new CLDLMetadata();
				meta.setTitle(title);
				meta.setDateAdd(cdsDate(dateAdd));
				meta.setDateMod(cdsDate(dateMod));
				meta.setClas("object.item.audioItem");
				meta.setAlbum(album);
				meta.setArtist(artist);
				meta.setComposer(composer);
				meta.setTrack(track);
				meta.setYear(year);

				CLDLMetadata.Res res = new CLDLMetadata.Res();
				res.setTagValue("size", size);
				res.setTagValue("ext", ext);
				// The duration column is in milliseconds and is turned into an h:m:s string by
				// cdsDuration.
				res.setTagValue("duration", cdsDuration(Long.valueOf(duration)));
				res.setTagValue("protocolInfo", protocolInfo);
				res.setTagValue("sourcePath", data);
				// url holds the Base64 of the content uri string, while the file path goes in
				// sourcePath.
				res.setTagValue("url", MiscUtils.Base64EncodeString(uri.toString()));
				meta.addRes(res);			

				// add album art uri
				if (albumID != null && albumID.length() > 0) {
					Uri artUri = Uri.withAppendedPath(getAlbumArtUri(), albumID);
					res = new CLDLMetadata.Res();
					res.setTagValue("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
					res.setTagValue("url", MiscUtils.Base64EncodeString(artUri.toString()));
					meta.addRes(res);	
				}

				String cdsId = MiscUtils.Base64EncodeString(id);

				// The item's parent is the container id being browsed.
				CLDLItem item = new CLDLItem(cdsId, param.id, meta, "0");
				result.add(item);
			}
		}

		if (c != null && !c.isClosed()) {
			c.close();
		}

		// The total is the cursor's full row count, regardless of the page bounds and of skipped
		// rows.
		result.setTotalMatches(num); 
	}

	/**
	 * Returns null when ext or mime is null or the mime type is not listed.
	 */
	private static String getProtocolInfo (String mime, String ext) {

		Logger.debug(TAG, "[getProtocolInfo] Audio mimetype = " + mime + " -------- ext = " + ext);
		String protocolInfo = null;
		// Matching ignores case and the first listed mime that matches picks the string; ext is
		// only checked for null.
		if( ext != null && mime != null ) {
			if( mime.equalsIgnoreCase("audio/mp4") ) {
				protocolInfo = "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01";
			}
			else if( mime.equalsIgnoreCase("audio/amr") ) {
				protocolInfo = "http-get:*:audio/amr:*";
			}
			else if( mime.equalsIgnoreCase("audio/mpeg") ) {
				protocolInfo = "http-get:*:audio/mpeg";
			}
			else if( mime.equalsIgnoreCase("audio/x-ms-wma") ) {
				protocolInfo = "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01";
			}
			else if( mime.equalsIgnoreCase("audio/x-wav") ) {
				protocolInfo = "http-get:*:audio/x-wav";
			}
			else if(mime.equalsIgnoreCase("audio/aac") ||
					mime.equalsIgnoreCase("audio/aac-adts") ) {
				protocolInfo = "http-get:*:audio/aac:*";
			}
			else if( mime.equalsIgnoreCase("audio/mka") ||
					mime.equalsIgnoreCase("audio/x-matroska")) {
				protocolInfo = "http-get:*:audio/mka:*";
			}
			else if( mime.equalsIgnoreCase("audio/x-wav") ||
					mime.equalsIgnoreCase("audio/x-wav") ) {
				protocolInfo = "http-get:*:audio/x-wav:*";
			}
			else if( mime.equalsIgnoreCase("application/ogg") ) {
				protocolInfo = "http-get:*:audio/ogg:*";
			}
			// Midi format
			else if( mime.equalsIgnoreCase("audio/mid") ) {
				protocolInfo = "http-get:*:audio/mid:*";
			}
			else if( mime.equalsIgnoreCase("audio/midi") ) {
				protocolInfo = "http-get:*:audio/midi:*";
			}
			else if( mime.equalsIgnoreCase("audio/flac") ) {
				protocolInfo = "http-get:*:audio/flac:*";
			}
		}

		if( protocolInfo == null )
			Logger.debug(TAG, "[getProtocolInfo] No support audio mimetype");
		return protocolInfo;
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds without zero padding and drops fractions
	 * of a second, so 3725500 ms gives 3725 s, then 1 hour, 125 s left, 2 minutes and 5 s: 1:2:5.
	 */
	protected String cdsDuration(long millis) {
		long secs = millis/1000;
		long hour = secs/3600;
		secs -= hour*3600;
		long min = secs/60;
		secs = secs%60;
		return hour + ":" + min + ":" + secs;
	}

	/**
	 * Cuts PRIVATE_URI_PREFIX_LEN characters off the front, so the uri must be at least that long,
	 * and splits the rest on slashes. The second token is the id and the third the kind, so a
	 * remainder of x/42/audio gives {42, audio}. With fewer tokens the missing slots stay null,
	 * and a fifth token ends the scan with the slots already filled.
	 */
	private String[] privateUriToIdKind(String uri) {
		StringTokenizer st = new StringTokenizer(uri.substring(PRIVATE_URI_PREFIX_LEN), "/");
		String[] ret = new String[2];
		int i = 0;
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (i == 1)
				ret[0] = s;
			else if (i == 2)
				ret[1] = s;
			else if (i > 3) // fail
				return ret;
			i++;
		}
		return ret;
	}

	/**
	 * The name is CACHE_PREFIX, the id and .jpg, so id 42 gives cache_audio_42.jpg, which the
	 * inherited getCacheFilePath turns into a path.
	 */
	private String getCacheFile(String id) {
		return super.getCacheFilePath(CACHE_PREFIX + id + ".jpg");
	}

	@Override
	public UPnPItemInputStream getPrivateStream(String uri) throws FileNotFoundException {
		Logger.debug(TAG, "[getPRivateStream] uri:" + uri);
		String[] idKind = privateUriToIdKind(uri);
		String id = idKind[0];
		String cacheFile = getCacheFile(id);
		Logger.debug(TAG, "[getPRivateStream] cacheFile:" + cacheFile);
		if (!FileUtils.exists(cacheFile)) {
			Logger.debug(TAG, "[getPRivateStream] cacheFile does not exist, try to gen one.");
		}
		File file = new File(cacheFile);

		UPnPItemInputStream result = null;
		// Returns null when the cache file is absent; otherwise the wrapped stream's size is the
		// file length.
		if (!file.exists()) {
			result = null;
		}
		else {
			FileInputStream inputStream = new FileInputStream(file);
			long size = file.length();
			result = new UPnPItemInputStream(inputStream, size);
		}

		return result; 
	}
	
	/**
	 * Sub-handler that lists every audio row; getRootContainer builds its root from this class's
	 * own mIdPrefix and mName.
	 */
	protected class AllAudios extends AllImages{
		
		protected String mIdPrefix = "all";
		protected String mName = "All Audios";
		protected AllAudios(){
			super();
		}

		/**
		 * Get Root Container
		 */
		@Override
		public CLDLContainer getRootContainer(String parentId){
			return new CLDLContainer(mIdPrefix, parentId, -1, mName, "1");	
		}
		
		/**
		 * Browse all audios
		 */
		@Override
		public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
			// No selection, arguments or sort order are given, so every audio row is paged in the
			// provider's default order.
			CLDLMediaStoreAudioHandler.this.resultQuery(null, null, null, arg, result);
		}

		/**
		 * Audio item can get InputStream 
		 */
		@Override
		public UPnPItemInputStream getItemInputStream(
				CLDLBrowseArgument param) {
			// Stream opening is handed to the enclosing handler's _getItemInputStream.
			return CLDLMediaStoreAudioHandler.this._getItemInputStream(param);
		}
		
	}

}
