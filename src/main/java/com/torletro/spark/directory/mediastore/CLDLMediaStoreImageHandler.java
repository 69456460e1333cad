/*
 * Exposes the device's images from the Android MediaStore as a browsable tree of containers and
 * items, and opens byte streams for the items it lists. The constructor wipes and recreates a
 * private cache folder and, by default, registers two sub-handlers. The "all" sub-handler lists
 * every image, while the "folder" sub-handler first lists buckets and then the images of one
 * bucket. Both list images through resultQuery, which pages the cursor and builds item metadata
 * with a full-image resource and a thumbnail resource, with ids and urls Base64-encoded. A
 * thumbnail-id map, shared under a lock, is rebuilt at most every five minutes.
 * _getItemInputStream decodes an id back into a file, private or content uri and opens it.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLContainer;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.ICLDLBrowseHandler;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.spark.utilities.FileUtils;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * private stream uri protocol:
 * 
 * cldlPrivate://$BASE_CATEGORY/$KEY1/$KEY2
 * 
 * eg: cldlPrivate://MediaStore.Images.Thumbnails/ID/KIND
 * 
 * @see #genPrivateThumbUri(long, int)
 */
public class CLDLMediaStoreImageHandler extends CLDLAbsBrowseHandler {
	private static final String TAG = "CLDLMediaStoreImageHandler";

	/**
	 * Folder under the app cache dir that holds generated thumbnail JPEGs; every construction
	 * deletes and recreates it.
	 */
	protected static final String CACHE_FOLDER = ".cache_image";
	protected static final String CACHE_PREFIX = "cache_image_";

	protected static final String FILE_URI_PREFIX = "file://";
	protected static final String PRIVATE_URI_PREFIX = "cldlPrivate://";
	/**
	 * Sub-handler keys passed to addSubHandler; the inner classes also use them as their root
	 * container ids.
	 */
	protected static final String ID_PREFIX_ALL = "all";
	protected static final String ID_PREFIX_FOLDER = "folder";

	private static final Uri QUERY_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri QUERY_THUMB_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

	/**
	 * Protected so a subclass can target another media table; browseRoot, resultQuery and the item
	 * urls all take the table from here.
	 */
	protected Uri getQueryUri() {
		return QUERY_URI;
	}

	/**
	 * Table queried by updateThumbnailMap and used to build each thumbnail resource url.
	 */
	protected Uri getQueryThumbUri() {
		return QUERY_THUMB_URI;
	}

	private static final int FILE_URI_PREFIX_LEN = FILE_URI_PREFIX.length();
	/**
	 * Length skipped by privateUriToIdKind before it splits the remaining path on "/".
	 */
	protected static final int PRIVATE_URI_PREFIX_LEN = PRIVATE_URI_PREFIX
			.length();

	/**
	 * First path segment written by genPrivateThumbUri; privateUriToIdKind skips it as token 0.
	 */
	private static final String MEDIA_STORE_IMAGE_THUMBNAIL = "MediaStore.Images.Thumbnails";

	protected Context mContext = null;
	/**
	 * Set only when a context is given; every query goes through it.
	 */
	protected ContentResolver mContentResolver = null;

	/**
	 * Maps a media id string to its thumbnail id string; updateThumbnailMap fills it,
	 * getThumbnailIdByMediaId reads it, and both hold mMapThumbnailsLock.
	 */
	private HashMap<String, String> mMapThumbnails = new HashMap<String, String>();
	private Object mMapThumbnailsLock = new Object();
	/**
	 * Unix seconds of the last rebuild; starting at 0 forces a rebuild on the first query.
	 */
	private long mMapThumbnailsLastUpdate = 0;
	/**
	 * Minimum age, 300 seconds, before updateThumbnailMap rebuilds the map.
	 */
	private static final long DEFAULT_THUMBNAIL_MAP_UPDATE_DELAY = 5 * 60; // in
																			// seconds

	public CLDLMediaStoreImageHandler(Context context, String idPrefix,
			String name, boolean needSubAdapter) {
		super(idPrefix, name);

		this.mContext = context;
		if (null != mContext) {
			this.mContentResolver = mContext.getContentResolver();
		}

		// The cache is emptied here so thumbnails written by an earlier instance are not served
		// again.
		String cacheDirPath = getCacheDirPath();
		FileUtils.deleteDirectory(cacheDirPath);
		FileUtils.createDirectory(cacheDirPath);

		// Only when true are the flat list and the folder view added under "all" and "folder".
		if (needSubAdapter) {
			addSubHandler(ID_PREFIX_ALL, new AllImages());
			addSubHandler(ID_PREFIX_FOLDER, new FolderClass());
		}
	}

	public CLDLMediaStoreImageHandler(Context context, String idPrefix,
			String name) {
		// Defaults to registering both sub-handlers.
		this(context, idPrefix, name, true);
	}

	/**
	 * Flat listing of every image in the provider's default order, with no filter.
	 */
	protected class AllImages implements ICLDLBrowseHandler {
		protected String mIdPrefix = ID_PREFIX_ALL;
		protected String mName = "All Images";

		@Override
		public CLDLContainer getRootContainer(String parentId) {
			// Child count -1 because the images are not counted until browse runs.
			return new CLDLContainer(mIdPrefix, parentId, -1, mName, "1");
		}

		@Override
		public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
			resultQuery(null, // selection
					null, // selection args
					null, // order
					arg, result);
		}

		@Override
		public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg) {
			return _getItemInputStream(arg);
		}

	}

	/**
	 * One MediaStore bucket (folder) gathered by browseRoot, with the number of image rows seen
	 * for it.
	 */
	private static class Bucket {
		public int id;
		public String name;
		public int childCount = 0;
	}

	/**
	 * Two-level view: an empty id lists the buckets; any other id is a Base64 bucket id whose
	 * images are listed.
	 */
	protected class FolderClass implements ICLDLBrowseHandler {
		protected String mIdPrefix = ID_PREFIX_FOLDER;
		protected String mName = "Folders";

		@Override
		public CLDLContainer getRootContainer(String parentId) {
			return new CLDLContainer(mIdPrefix, parentId, -1, mName, "1");
		}

		@Override
		public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
			// Empty:
			if (null == arg.id || arg.id.length() == 0) {
				browseRoot(arg, result);
			} else {
				browseFolder(arg, result);
			}
		}

		/**
		 * Sorts by bucket id so rows of one bucket are adjacent, then groups them in a single
		 * pass; bucket ids 5, 5, 9 give two buckets with counts 2 and 1.
		 */
		private void browseRoot(CLDLBrowseArgument arg, CLDLBrowseResult result) {
			String[] projection = new String[] {
					MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.BUCKET_ID,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
			Cursor c = mContentResolver.query(getQueryUri(), projection, null, // selection
					null, // selectionArgs
					MediaStore.Images.ImageColumns.BUCKET_ID + " ASC"); // sort
			if (null == c) {
				return; // no media provider: an empty result
			}

			int colBucketId = c
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
			int colBucketName = c
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

			int num;

			// prepare bucket list
			ArrayList<Bucket> al = new ArrayList<Bucket>();
			num = c.getCount();
			Bucket lastBucket = null;
			// The grouping compares each row only with the previous bucket, so without the ASC
			// sort one bucket would appear several times.
			for (int i = 0; i < num; i++) {
				c.moveToPosition(i);

				int bid = c.getInt(colBucketId);
				if (lastBucket != null && bid == lastBucket.id) {
					lastBucket.childCount++;
				} else {
					Bucket b = new Bucket();
					b.id = bid;
					b.name = c.getString(colBucketName);
					b.childCount++;
					al.add(b);
					lastBucket = b;
				}
			}
			c.close();
			// From here num counts buckets, not images, for both paging and the total.
			num = al.size();

			int currentNum = 0;
			// A start index outside the bucket list adds nothing, but the total is still reported.
			if (arg.startIndex >= 0 && arg.startIndex < num) {
				int s = (int) arg.startIndex;
				for (int i = s; i < num; i++) {
					// A negative returnCount means no limit.
					if (arg.returnCount >= 0
							&& currentNum >= arg.returnCount)
						break;

					Bucket b = al.get(i);

					// The container id is the Base64 of the bucket id, which browseFolder decodes
					// back into the query argument.
					CLDLContainer container = new CLDLContainer(MiscUtils
							.Base64EncodeString(String.valueOf(b.id)), "",
							b.childCount, b.name, "1");
					result.add(container);
					container.setChildCount(b.childCount);
					currentNum++;
				}
			}

			// Total matches is the number of buckets.
			result.setTotalMatches(num);
		}

		/**
		 * Decodes the container id back into a bucket id and binds it as the "?" argument.
		 */
		public void browseFolder(CLDLBrowseArgument arg, CLDLBrowseResult result) {
			String selection = MediaStore.Images.ImageColumns.BUCKET_ID
					+ " = ?";
			String[] selectionArgs = new String[] { MiscUtils
					.Base64DecodeString(arg.id) };
			resultQuery(selection, // selection
					selectionArgs, // selection args
					null, // order
					arg, result);
		}

		@Override
		public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg) {
			return _getItemInputStream(arg);
		}

	}

	/**
	 * Shared image listing for both sub-handlers: queries the rows, pages them and adds one item
	 * per row with a supported mime type.
	 */
	protected void resultQuery(String selection, String[] selectionArgs,
			String order, CLDLBrowseArgument arg, CLDLBrowseResult result) {
		String[] projection = new String[] {
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.TITLE,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Images.ImageColumns.DATE_ADDED,
				MediaStore.Images.ImageColumns.DATE_MODIFIED,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.DESCRIPTION,
				MediaStore.Images.ImageColumns.SIZE,
				MediaStore.Images.ImageColumns.MIME_TYPE,
				MediaStore.Images.ImageColumns.ORIENTATION };
		Cursor cursorImages = mContentResolver.query(getQueryUri(), projection,
				selection, selectionArgs, order);
		if (null == cursorImages) {
			return; // no media provider: an empty result
		}

		int colId = cursorImages
				.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
		int colTitle = cursorImages
				.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
		int colDateAdd = cursorImages
				.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED);
		int colDateMod = cursorImages
				.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);
		int colDescription = cursorImages
				.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DESCRIPTION);
		int colData = cursorImages
				.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
		int colSize = cursorImages
				.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE);
		int colMimeType = cursorImages
				.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE);
		int colOrientation = cursorImages
				.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
		int colBucketName = cursorImages
				.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

		// Refreshed before the loop so each row's thumbnail lookup uses a map at most five minutes
		// old.
		updateThumbnailMap(MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.IMAGE_ID);

		int num = cursorImages.getCount();
		long start = arg.startIndex;
		// With num=10, start=8 and returnCount=5, end is 13 and is clamped to 10, so rows 8 and 9
		// are emitted; a negative count, or an end that overflows below zero, means all rows.
		long end = arg.startIndex + arg.returnCount;
		if (end > num || end < 0 || arg.returnCount < 0)
			end = num;
		Logger.debug(TAG, "start:" + start + ", end:" + end);
		if (start >= 0 && start < num) {
			for (int i = (int) start; i < end; i++) {
				cursorImages.moveToPosition(i);

				int originId = cursorImages.getInt(colId);
				String title = cursorImages.getString(colTitle);
				String dateAdd = cursorImages.getString(colDateAdd);
				String dateMod = cursorImages.getString(colDateMod);
				String desc = cursorImages.getString(colDescription);
				String data = cursorImages.getString(colData);
				String size = cursorImages.getString(colSize);
				String mimeType = cursorImages.getString(colMimeType);
				String orientation = cursorImages.getString(colOrientation);
				String sId = String.valueOf(originId);

				String bucketName = cursorImages.getString(colBucketName);
				String ext = MiscUtils.getExtension(data);
				// A null protocolInfo (unsupported or missing mime type) skips the row, though it
				// still counts in the total.
				String protocolInfo = getProtocolInfo(mimeType, ext);
				if (protocolInfo != null) {
					// The content uri of this row; its Base64 string becomes the resource url that
					// _getItemInputStream later decodes.
					Uri uri = Uri.withAppendedPath(getQueryUri(), sId);
					CLDLMetadata metadata = new CLDLMetadata();
					metadata.setDateAdd(cdsDate(dateAdd));
					metadata.setDateMod(cdsDate(dateMod));
					metadata.setTitle(title);
					metadata.setDescription(desc + " content uri: "
							+ uri.toString());
					metadata.setAlbum(bucketName);
					metadata.setClas("object.item.imageItem");

					CLDLMetadata.Res res = new CLDLMetadata.Res();
					res.setTagValue("orientation", orientation);
					res.setTagValue("size", size);
					res.setTagValue("protocolInfo", protocolInfo);
					res.setTagValue("ext", ext);
					res.setTagValue("sourcePath", data);
					res.setTagValue("url",
							MiscUtils.Base64EncodeString(uri.toString()));
					metadata.addRes(res);

					// The second resource is the thumbnail, a JPEG_TN url to the thumbnail row
					// when the map knows one, else the image itself.
					String tid = getThumbnailIdByMediaId(sId);
					CLDLMetadata.Res res2 = new CLDLMetadata.Res();
					res2.setTagValue("protocolInfo",
							"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
					if (tid != null && tid.length() > 0) {
						res2.setTagValue("url", MiscUtils.Base64EncodeString(
								Uri.withAppendedPath(getQueryThumbUri(), tid)
										.toString()));
					} else {
						// no thumbnail known: fall back to the image itself
						res2.setTagValue("url",
								MiscUtils.Base64EncodeString(uri.toString()));
					}
					metadata.addRes(res2);

					// The item id is the Base64 of the media id, with the browsed container as its
					// parent.
					String id = MiscUtils.Base64EncodeString(sId);
					CLDLItem item = new CLDLItem(id, arg.id, metadata, "0");
					result.add(item);
				}
			}
		}
		if (null != cursorImages && !cursorImages.isClosed()) {
			cursorImages.close();
		}
		// Total matches is the full cursor count, including skipped rows and rows outside the
		// page.
		result.setTotalMatches(num);
	}

	/**
	 * Maps the mime type, ignoring case, to a DLNA protocolInfo string; ext is only logged, and
	 * null or unknown types return null.
	 */
	private String getProtocolInfo(String mimeType, String ext) {
		Logger.debug(TAG, "[getProtocolInfo] Image mimetype = " + mimeType
				+ " ------ Image ext = " + ext);
		if (null == mimeType) {
			return null;
		} else if (mimeType.equalsIgnoreCase("image/png")) {
			return "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG";
		} else if (mimeType.equalsIgnoreCase("image/bmp")
				|| mimeType.equalsIgnoreCase("image/x-ms-bmp")) {
			return "http-get:*:image/bmp:DLNA.ORG_PN=BMP_LRG";
		} else if (mimeType.equalsIgnoreCase("image/jpeg")) {
			return "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG";
		} else if (mimeType.equalsIgnoreCase("image/gif")) {
			return "http-get:*:image/gif:*";
		} else {
			Logger.debug(TAG,
					"[getProtocolInfo] No support this image mimetype");
			return null;
		}
	}

	/**
	 * The id, stripped of any extension and Base64-decoded, is a uri string that selects one of
	 * three sources; any IOException yields null.
	 */
	protected UPnPItemInputStream _getItemInputStream(CLDLBrowseArgument arg) {
		try {
			String sUri = MiscUtils.Base64DecodeString(MiscUtils
					.eliminateExtension(arg.id));
			Logger.debug(TAG, "[getItemInputStream] uri: " + sUri);

			InputStream is;
			long size;

			if (sUri.startsWith(FILE_URI_PREFIX)) {
				File f = new File(sUri.substring(FILE_URI_PREFIX_LEN));
				// a file uri names only a file inside this handler's cache folder
				String cacheDir = getCacheDirPath();
				// The canonical-path prefix check includes the separator, so a sibling such as
				// ".cache_image2/x" does not pass as inside ".cache_image".
				if (null == cacheDir || !f.getCanonicalPath().startsWith(
						new File(cacheDir).getCanonicalPath() + File.separator)) {
					return null;
				}

				is = new FileInputStream(f);
				size = f.length();
			} else if (isPrivateUri(sUri)) {
				// Private uris name generated thumbnails, served from the cache.
				return getPrivateStream(sUri);
			} else {
				Uri uri = Uri.parse(sUri);

				ParcelFileDescriptor fileDesc = mContentResolver
						.openFileDescriptor(uri, "r");

				// The size comes from the descriptor's stat before it is closed; the stream is
				// then opened separately from the same uri.
				size = fileDesc.getStatSize();
				fileDesc.close();
				is = mContentResolver.openInputStream(uri);
			}

			return new UPnPItemInputStream(is, size);
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Rebuilds the media-to-thumbnail map only when the last rebuild is older than the delay, so
	 * frequent browses reuse it.
	 */
	protected void updateThumbnailMap(String id, String image_id) {
		synchronized (mMapThumbnailsLock) {
			if (MiscUtils.getCurrentUnixtime() - mMapThumbnailsLastUpdate > DEFAULT_THUMBNAIL_MAP_UPDATE_DELAY) {
				// update map
				mMapThumbnails.clear();

				// The check compares references, so only the MediaStore constants themselves
				// select a query; any other string leaves the map empty until the next rebuild.
				if (image_id == MediaStore.Video.Thumbnails.VIDEO_ID
						|| image_id == MediaStore.Images.Thumbnails.IMAGE_ID) {
					// key = media id, value = thumbnail id
					String[] projection = new String[] { id, image_id };
					// The KIND column is read through the Video constant for both tables; images
					// use MINI_KIND and videos MICRO_KIND.
					String selection = MediaStore.Video.Thumbnails.KIND
							+ " = "
							+ (((image_id == MediaStore.Video.Thumbnails.VIDEO_ID) ? MediaStore.Video.Thumbnails.MICRO_KIND
									: MediaStore.Images.Thumbnails.MINI_KIND));
					Cursor cursorThumbnails = mContentResolver.query(
							getQueryThumbUri(), projection, selection, // selection
							null, // selectionArgs
							null); // sort
					if (null == cursorThumbnails) {
						// Returns before the timestamp is stamped, so the next call retries, and
						// the map stays cleared until then.
						return; // no thumbnails to map
					}

					int colId = cursorThumbnails.getColumnIndexOrThrow(id);
					int colImageId = cursorThumbnails
							.getColumnIndexOrThrow(image_id);

					int num = cursorThumbnails.getCount();
					Log.d(TAG, "Thumbnail count: " + num);
					for (int i = 0; i < num; ++i) {
						cursorThumbnails.moveToPosition(i);
						int tid = cursorThumbnails.getInt(colId);
						int iid = cursorThumbnails.getInt(colImageId);

						Log.d(TAG, "Thumbnail:" + tid + " for id:" + iid);

						// If a media id has several thumbnail rows, the last one read wins.
						mMapThumbnails.put(String.valueOf(iid), String.valueOf(tid));
					}
					if (null != cursorThumbnails && !cursorThumbnails.isClosed()) {
						cursorThumbnails.close();
					}
				}
				// Stamped even when no query ran, which postpones the next rebuild by the full
				// delay.
				mMapThumbnailsLastUpdate = MiscUtils.getCurrentUnixtime();
			}
		}
	}

	protected String getThumbnailIdByMediaId(String mediaId) {
		synchronized (mMapThumbnailsLock) {
			// Null when no thumbnail is known; resultQuery then falls back to the image uri.
			return mMapThumbnails.get(mediaId);
		}
	}

	protected String getCacheDirPath() {
		// Null without a context, and getCacheFilePath passes that null on.
		return (null != mContext) ? (mContext.getCacheDir().getAbsolutePath() + "/" + CACHE_FOLDER)
				: null;
	}

	protected String getCacheFilePath(String fileName) {
		String cacheDir = getCacheDirPath();
		return (null == cacheDir) ? null : (cacheDir + "/" + fileName);
	}

	/**
	 * Formats a unix timestamp given in seconds in the form of
	 * YYYY-M-D h:m:s
	 */
	protected String cdsDate(String timestamp_in_seconds) {
		String cdsDate = "";
		if (timestamp_in_seconds == null) {
			cdsDate = "";
		} else {
			// Seconds are scaled to milliseconds and read in the default time zone with no zero
			// padding, so "0" gives "1970-1-1 0:0:0" in UTC; a non-numeric value throws
			// NumberFormatException.
			long milliseconds = Long.parseLong(timestamp_in_seconds.trim()) * 1000;
			Date timestamp = new Date(milliseconds);
			int year = (timestamp.getYear() + 1900);
			int mon = timestamp.getMonth() + 1;
			int day = timestamp.getDate();
			int hour = timestamp.getHours();
			int min = timestamp.getMinutes();
			int sec = timestamp.getSeconds();
			Log.d(TAG, "@@@@@@@@@@@@ cdsDate = " + year + "-" + mon + "-" + day
					+ " " + hour + ":" + min + ":" + sec + " @@@@@@@@@@@@@@");
			cdsDate = year + "-" + mon + "-" + day + " " + hour + ":" + min
					+ ":" + sec;
		}
		return cdsDate;
	}

	private boolean isPrivateUri(String uri) {
		// A case-sensitive prefix match on the private scheme.
		return uri.startsWith(PRIVATE_URI_PREFIX);
	}

	/**
	 * @return boolean indicates thumbnail generated or not
	 */
	private boolean generateImageThumbnail(long id, int kind,
			String thumbnailCachePath) {
		boolean generated = false;
		// Asks MediaStore for a bitmap of the given kind and writes it as JPEG at quality 80; it
		// returns false if there is no bitmap or the write fails, and the bitmap is recycled in
		// every case.
		Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(
				mContentResolver, id, kind, null);
		if (null != bmp) {
			Logger.debug(TAG, "generating thumbnail to: " + thumbnailCachePath);
			try {
				FileOutputStream fos = new FileOutputStream(thumbnailCachePath);
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.close();
				generated = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != bmp) {
					bmp.recycle();
				}
			}
		}
		return generated;
	}

	protected String genPrivateThumbUri(long id, int kind) {
		StringBuilder sb = new StringBuilder(PRIVATE_URI_PREFIX);
		sb.append(MEDIA_STORE_IMAGE_THUMBNAIL).append("/").append(id)
				.append("/").append(kind);
		return sb.toString();
	}

	/**
	 * @return { id , kind }
	 */
	private String[] privateUriToIdKind(String uri) {
		// Token 0 is the category and tokens 1 and 2 are the id and kind; a uri with fewer tokens
		// leaves nulls in the result, and later tokens are ignored.
		StringTokenizer st = new StringTokenizer(uri
				.substring(PRIVATE_URI_PREFIX_LEN), "/");
		int i = 0;
		String[] ss = new String[2];
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (i == 1) {
				ss[0] = s;
			} else if (i == 2) {
				ss[1] = s;
			} else if (i > 3) {
				break;
			}
			++i;
		}
		return ss;
	}

	private String getCacheFile(String key) {
		// The file is keyed by id only, so id 42 maps to "cache_image_42.jpg" whatever the kind.
		return getCacheFilePath(CACHE_PREFIX + key + ".jpg");
	}

	/**
	 * Serves a thumbnail from the cache, generating it on first use; null if generation left no
	 * file, and a non-numeric id or kind throws NumberFormatException.
	 */
	public UPnPItemInputStream getPrivateStream(String uri)
			throws FileNotFoundException {
		Logger.debug(TAG, "[getPRivateStream] uri:" + uri);

		/*
		 * Stream types: Media Store - Thumbnails (supported)
		 */
		String[] ss = privateUriToIdKind(uri);

		InputStream is;
		long size;

		String cacheFilePath = getCacheFile(ss[0]);
		Logger.debug(TAG, "[getPRivateStream] cacheFile:" + cacheFilePath);

		if (!FileUtils.exists(cacheFilePath)) {
			Logger.debug(TAG,
					"[getPRivateStream] cacheFile does not exist, try to gen one.");
			generateImageThumbnail(Long.valueOf(ss[0]), Integer.valueOf(ss[1]),
					cacheFilePath);
		}

		File f = new File(cacheFilePath);
		// Existence is rechecked instead of trusting generateImageThumbnail's return value.
		if (!f.exists()) {
			return null;
		}

		is = new FileInputStream(f);
		size = f.length();

		return new UPnPItemInputStream(is, size);
	}

}
