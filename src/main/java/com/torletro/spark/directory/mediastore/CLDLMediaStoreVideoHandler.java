/*
 * Publishes the device's external video collection as a browsable media directory, turning each
 * MediaStore video row into a CLDLItem that carries a video resource and, when one can be made, a
 * JPEG thumbnail resource. The constructor registers two sub-handlers; AllVideos.browse calls
 * resultQuery with no filter, which pages the cursor, maps each row's MIME type and file extension
 * to a protocolInfo string, and adds the items to the result. The protocolInfo table is picked per
 * row by the inherited mbAPIVersion20 flag. Videos that have no MediaStore thumbnail get a private
 * URI instead, which getPrivateStream later parses to build a cached JPEG on first request and
 * then stream it.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;
import android.provider.MediaStore.Video.Thumbnails;

import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLContainer;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.CLDLMetadata.Res;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.spark.utilities.FileUtils;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class CLDLMediaStoreVideoHandler extends CLDLMediaStoreImageHandler
{
	private static final String TAG = "CLDLMediaStoreVideoHandler";

	/**
	 * Both URIs point at external storage, and getQueryUri/getQueryThumbUri return them so that
	 * inherited code queries videos rather than images.
	 */
	private static final Uri QUERY_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private static final Uri QUERY_THUMB_URI = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

	protected static final String CACHE_FOLDER = ".cache_video";
	/**
	 * Prefix for per-video cache file names; getCacheFile appends the media id and ".jpg".
	 */
	protected static final String CACHE_PREFIX = "cache_video_";

	@Override
	protected Uri getQueryUri()
	{
		return QUERY_URI;
	}

	@Override
	protected Uri getQueryThumbUri()
	{
		return QUERY_THUMB_URI;
	}

	/**
	 * The final false is passed through to the image handler constructor unchanged. FolderClass is
	 * not declared here and comes from the image handler.
	 */
	public CLDLMediaStoreVideoHandler(Context context, String prefix, String name)
	{
		super(context, prefix, name, false);

		addSubHandler("all", new AllVideos());
		addSubHandler("folder", new FolderClass());
	}

	/**
	 * Sub-handler listing every video in one flat container, registered under the key "all".
	 */
	protected class AllVideos extends AllImages
	{
		protected String mIdPrefix = "all";
		protected String mName = "All Videos";

		@Override
		public CLDLContainer getRootContainer(String parentId)
		{
			// -1: the child count is not known
			return new CLDLContainer(mIdPrefix, parentId, -1, mName, "1");
		}

		@Override
		public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result)
		{
			// Null selection, arguments and sort make the query match every row of the video
			// table, in the provider's default order.
			CLDLMediaStoreVideoHandler.this.resultQuery(null, null, null, arg, result);
		}

		@Override
		public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg)
		{
			// Streaming of an item is delegated to the outer handler's inherited
			// _getItemInputStream.
			return CLDLMediaStoreVideoHandler.this._getItemInputStream(arg);
		}
	}

	/**
	 * Runs the query and builds one item for each row in the paging window whose MIME type maps to
	 * a protocolInfo. Rows with no mapping are skipped, but they still count toward the total
	 * reported at the end.
	 */
	@Override
	protected void resultQuery(String where, String[] args, String sort, CLDLBrowseArgument arg, CLDLBrowseResult result)
	{
		// Thumbnails._ID and Media._ID both name the _id column, so the first column is the
		// video's own id.
		String[] projection = new String[] { Thumbnails._ID, Media.TITLE, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.DATA, Media.DESCRIPTION, Media.DURATION, Media.RESOLUTION, Media.SIZE, Media.MIME_TYPE, Media.BUCKET_DISPLAY_NAME };

		// begin to search
		int dataCount = 0;
		Cursor cur = mContentResolver.query(getQueryUri(), projection, where, args, sort);
		if (cur == null) {
			// In this case setTotalMatches is never called, so the result keeps whatever total it
			// already had.
			return; // no media provider: an empty result
		}

		// getColumnIndexOrThrow throws if a projected column is missing, so every column is
		// resolved once here before any row is read.
		int idIndex = cur.getColumnIndexOrThrow(Thumbnails._ID);
		int titleIndex = cur.getColumnIndexOrThrow(Media.TITLE);
		int dateAddIndex = cur.getColumnIndexOrThrow(Media.DATE_ADDED);
		int dateModIndex = cur.getColumnIndexOrThrow(Media.DATE_MODIFIED);
		int descIndex = cur.getColumnIndexOrThrow(Media.DESCRIPTION);
		int durIndex = cur.getColumnIndexOrThrow(Media.DURATION);
		int reslIndex = cur.getColumnIndexOrThrow(Media.RESOLUTION);
		int dataIndex = cur.getColumnIndexOrThrow(Media.DATA);
		int sizeIndex = cur.getColumnIndexOrThrow(Media.SIZE);
		int mimeTypeIndex = cur.getColumnIndexOrThrow(Media.MIME_TYPE);
		int displayNameIndex = cur.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);

		// Called before the row loop, because the loop looks up thumbnails by media id through
		// getThumbnailIdByMediaId.
		updateThumbnailMap(Media._ID, Thumbnails.VIDEO_ID);
		dataCount = cur.getCount();
		// Paging window over the cursor. A negative returnCount (none asked), a negative end from
		// long overflow, or an end past the row count is clamped to the row count. For example, with 25
		// rows, startIndex 20 and returnCount 10, the end becomes 25 and rows 20 to 24 are
		// returned. A returnCount of 0 returns no items.
		long bDataIndex = arg.startIndex;
		long eDataIndex = arg.startIndex + arg.returnCount;
		if (eDataIndex > dataCount || eDataIndex < 0 || arg.returnCount < 0)
			eDataIndex = dataCount;
		
		Logger.debug(TAG, "start:" + bDataIndex + ", end:" + eDataIndex);
		if (bDataIndex < 0 || bDataIndex >= dataCount) {
			// empty result
		}
		else {

			// Rows are read by absolute position. The start is cast to int, and the end has
			// already been clamped to the row count, so the loop never moves past the cursor.
			for (int i = (int) bDataIndex; i < eDataIndex; i++) {
				cur.moveToPosition(i);
				String title = cur.getString(titleIndex);
				String dateAdd = cur.getString(dateAddIndex);
				String dateMod = cur.getString(dateModIndex);
				String desc = cur.getString(descIndex);
				long dur = cur.getLong(durIndex);
				String resl = cur.getString(reslIndex);
				String data = cur.getString(dataIndex);
				String size = cur.getString(sizeIndex);
				String mimeType = cur.getString(mimeTypeIndex);
				int id = cur.getInt(idIndex);
				String itemId = String.valueOf(id);
				String displayName = cur.getString(displayNameIndex);
				// The extension is needed because several MIME types map to different protocolInfo
				// strings, or to none, depending on it.
				String ext = MiscUtils.getExtension(data);
				String protocolInfo = getProtocolInfo(mimeType, ext);

				if (protocolInfo != null) {
					// The content URI of this video, e.g. the external video URI with "/42"
					// appended for _id 42. It is Base64-encoded into the url tag below.
					Uri dataUri = Uri.withAppendedPath(getQueryUri(), itemId);

					CLDLMetadata meta = new CLDLMetadata();
					meta.setDateAdd(cdsDate(dateAdd));
					meta.setDateMod(cdsDate(dateMod));
					meta.setTitle(title);
					meta.setDescription(desc + "url: " + data);
					meta.setAlbum(displayName);
					meta.setClas("object.item.videoItem");

					// setting ProtocolInfo & url param
					Res res = new Res();
					res.setTagValue("size", size);
					// The flags suffix is appended to whichever protocolInfo string the table
					// returned.
					res.setTagValue("protocolInfo", protocolInfo + ";DLNA.ORG_FLAGS=01100000000000000000000000000000");
					res.setTagValue("ext", ext);
					res.setTagValue("resolution", resl);
					res.setTagValue("sourcePath", data);
					res.setTagValue("url", MiscUtils.Base64EncodeString(dataUri.toString()));
					res.setTagValue("duration", cdsDuration(dur));
					meta.addRes(res);

					// check if there is any thumbnail
					String idStr = getThumbnailIdByMediaId(itemId);
					if (idStr != null && idStr.length() > 0) {
						// standard MediaStore Thumbnails
						Uri thumbDataUri = Uri.withAppendedPath(getQueryThumbUri(), idStr);
						// setting ProtocolInfo & url param
						Res resThumb = new Res();
						resThumb.setTagValue("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
						resThumb.setTagValue("url", MiscUtils.Base64EncodeString(thumbDataUri.toString()));
						meta.addRes(resThumb);
					}
					// we do not have MediaStore Thumbnails, so generate our
					// private thumbnail
					else {
						// Produces a URI that getPrivateStream can parse back into this id and
						// MINI_KIND.
						String thumbDataUri = genPrivateThumbUri(id, Thumbnails.MINI_KIND);
						Logger.debug(TAG, "[resultQuery] generated thumbUriString: " + thumbDataUri);
						if (thumbDataUri != null) {
							Res resThumb = new Res();
							resThumb.setTagValue("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
							resThumb.setTagValue("url", MiscUtils.Base64EncodeString(thumbDataUri));
							meta.addRes(resThumb);
						}
					}

					// The item id is the Base64 form of the _id, while the url tags above encode
					// full URIs.
					itemId = MiscUtils.Base64EncodeString(itemId);
					CLDLItem item = new CLDLItem(itemId, arg.id, meta, "0");
					result.add(item);
				}
			}
		}

		if (cur != null && !cur.isClosed()) {
			cur.close();
		}
		// dataCount is the cursor's whole row count, not the number of items added, so a client
		// can page through further windows.
		result.setTotalMatches(dataCount);
	}

	/**
	 * Returns null for a null MIME type or an unsupported type or extension, and resultQuery then
	 * skips the row. The mbAPIVersion20 flag picks one of two tables.
	 */
	private String getProtocolInfo(String mimetype, String ext)
	{
		Logger.debug(TAG, "[getProtocolInfo] Video mimetype = " + mimetype + " ------ Video ext = " + ext);

		String protocolInfo = null;
		if (mimetype == null) {
			// a row without a MIME type is unsupported
		}
		else if (mbAPIVersion20) {
			protocolInfo = getProtocolInfo20(mimetype, ext);
		}
		else {
			protocolInfo = getProtocolInfo10(mimetype, ext);
		}
		return protocolInfo;
	}

	/**
	 * Table used when mbAPIVersion20 is false. Most entries include a DLNA profile name. For
	 * video/mpeg, video/mpeg2 and video/quicktime, the extension picks the profile, and any
	 * extension not listed yields null. Example: video/mpeg with "mpg" gives profile MPG, while
	 * "m2v" gives null.
	 */
	private String getProtocolInfo10(String mimetype, String ext)
	{
		String protocolInfo = null;
		if (mimetype.equalsIgnoreCase("video/x-divx")) {
			protocolInfo = "http-get:*:video/x-divx:DLNA.ORG_OP=01;DLNA.ORG_CI=0";
		}
		else if (mimetype.equalsIgnoreCase("video/3gpp")) {
			protocolInfo = "http-get:*:video/3gpp:DLNA.ORG_PN=3GPP;DLNA.ORG_OP=01";
		}
		else if (mimetype.equalsIgnoreCase("video/3gpp2")) {
			protocolInfo = "http-get:*:video/3gpp2:DLNA.ORG_PN=3GPP2;DLNA.ORG_OP=01";
		}
		else if (mimetype.equalsIgnoreCase("video/x-flv")) {
			protocolInfo = "http-get:*:video/x-flv:DLNA.ORG_PN=FLV;DLNA.ORG_OP=01";
		}
		else if (mimetype.equalsIgnoreCase("video/x-mkv")) {
			protocolInfo = "http-get:*:video/x-mkv:DLNA.ORG_PN=MKV;DLNA.ORG_OP=01";
		}
		else if (mimetype.equalsIgnoreCase("video/mpeg")) {
			// ext is dereferenced without a null check, so the extension helper must return a
			// string for these MIME types.
			if (ext.equalsIgnoreCase("mpeg")) {
				protocolInfo = "http-get:*:video/MP1S:DLNA.ORG_PN=MPEG;DLNA.ORG_OP=01";
			}
			else if (ext.equalsIgnoreCase("mpg")) {
				protocolInfo = "http-get:*:video/MP1S:DLNA.ORG_PN=MPG;DLNA.ORG_OP=01";
			}
			else if (ext.equalsIgnoreCase("mpe")) {
				protocolInfo = "http-get:*:video/MP1S:DLNA.ORG_PN=MPE;DLNA.ORG_OP=01";
			}
			else if (ext.equalsIgnoreCase("m1v")) {
				protocolInfo = "http-get:*:video/MP1S:DLNA.ORG_PN=M1V;DLNA.ORG_OP=01";
			}
			else {
				Logger.debug(TAG, "[getProtocolInfo] No support this video extension");
			}
		}
		else if (mimetype.equalsIgnoreCase("video/mpeg2")) {
			if (ext.equalsIgnoreCase("mpg2")) {
				protocolInfo = "http-get:*:video/mpeg2:DLNA.ORG_PN=MPG2;DLNA.ORG_OP=01";
			}
			else if (ext.equalsIgnoreCase("mpeg2")) {
				protocolInfo = "http-get:*:video/mpeg2:DLNA.ORG_PN=MPEG2;DLNA.ORG_OP=01";
			}
			else {
				Logger.debug(TAG, "[getProtocolInfo] No support this video extension");
			}
		}
		else if (mimetype.equalsIgnoreCase("video/quicktime")) {
			if (ext.equalsIgnoreCase("mov")) {
				protocolInfo = "http-get:*:video/quicktime:DLNA.ORG_PN=MOV;DLNA.ORG_OP=01";
			}
			else if (ext.equalsIgnoreCase("qt")) {
				protocolInfo = "http-get:*:video/quicktime:DLNA.ORG_PN=QT;DLNA.ORG_OP=01";
			}
			else {
				Logger.debug(TAG, "[getProtocolInfo] No support this video extension");
			}
		}
		else if (mimetype.equalsIgnoreCase("video/x-msvideo")) {
			// video/x-msvideo is announced with the MIME type video/avi.
			protocolInfo = "http-get:*:video/avi:DLNA.ORG_OP=01;DLNA.ORG_CI=0";
		}
		else if (mimetype.equalsIgnoreCase("video/x-ms-wmv")) {
			protocolInfo = "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMV;DLNA.ORG_OP=01";
		}
		else if (mimetype.equalsIgnoreCase("video/x-ms-asf")) {
			protocolInfo = "http-get:*:video/x-ms-asf:DLNA.ORG_PN=ASF;DLNA.ORG_OP=01";
		}
		else if (mimetype.equalsIgnoreCase("video/mp4")) {
			protocolInfo = "http-get:*:video/mp4:DLNA.ORG_PN=MP4;DLNA.ORG_OP=01";
		}
		else if (mimetype.equalsIgnoreCase("video/x-matroska")) {
			protocolInfo = "http-get:*:video/x-matroska:DLNA.ORG_PN=MKV;DLNA.ORG_OP=01";
		}
		else {
			Logger.debug(TAG, "[getProtocolInfo] No support this video mimetype");
		}

		return protocolInfo;
	}

	/**
	 * Table used when mbAPIVersion20 is true. Most entries are a bare "http-get:*:<mime>" with no
	 * DLNA parameters. The extension lists for mpeg, mpeg2 and quicktime still gate support, even
	 * though each listed extension gives the same string. This table also accepts video/avi,
	 * video/ts and video/mp2ts aliases that the other table rejects.
	 */
	private String getProtocolInfo20(String mimetype, String ext)
	{
		String protocolInfo = null;
		if (mimetype.equalsIgnoreCase("video/x-divx")) {
			protocolInfo = "http-get:*:video/x-divx";
		}
		else if (mimetype.equalsIgnoreCase("video/3gpp")) {
			protocolInfo = "http-get:*:video/3gpp";
		}
		else if (mimetype.equalsIgnoreCase("video/3gpp2")) {
			protocolInfo = "http-get:*:video/3gpp2";
		}
		else if (mimetype.equalsIgnoreCase("video/x-flv")) {
			protocolInfo = "http-get:*:video/x-flv";
		}
		else if (mimetype.equalsIgnoreCase("video/x-mkv") || mimetype.equalsIgnoreCase("video/x-matroska")) {
			protocolInfo = "http-get:*:video/x-mkv";
		}
		else if (mimetype.equalsIgnoreCase("video/mpeg")) {
			if (ext.equalsIgnoreCase("mpeg")) {
				protocolInfo = "http-get:*:video/mpeg";
			}
			else if (ext.equalsIgnoreCase("mpg")) {
				protocolInfo = "http-get:*:video/mpeg";
			}
			else if (ext.equalsIgnoreCase("mpe")) {
				protocolInfo = "http-get:*:video/mpeg";
			}
			else if (ext.equalsIgnoreCase("m1v")) {
				protocolInfo = "http-get:*:video/mpeg";
			}
			else {
				Logger.debug(TAG, "[getProtocolInfo] No support this file extension");
			}
		}
		else if (mimetype.equalsIgnoreCase("video/mpeg2")) {
			if (ext.equalsIgnoreCase("mpg2")) {
				protocolInfo = "http-get:*:video/mpeg2";
			}
			else if (ext.equalsIgnoreCase("mpeg2")) {
				protocolInfo = "http-get:*:video/mpeg2";
			}
			else {
				Logger.debug(TAG, "[getProtocolInfo] No support this file extension");
			}
		}
		else if (mimetype.equalsIgnoreCase("video/quicktime")) {
			if (ext.equalsIgnoreCase("mov")) {
				protocolInfo = "http-get:*:video/quicktime";
			}
			else if (ext.equalsIgnoreCase("qt")) {
				protocolInfo = "http-get:*:video/quicktime";
			}
			else {
				Logger.debug(TAG, "[getProtocolInfo] No support this video extension");
			}
		}
		else if (mimetype.equalsIgnoreCase("video/x-msvideo") || mimetype.equalsIgnoreCase("video/avi")) {
			protocolInfo = "http-get:*:video/avi";
		}
		else if (mimetype.equalsIgnoreCase("video/x-ms-wmv")) {
			protocolInfo = "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01";
		}
		else if (mimetype.equalsIgnoreCase("video/x-ms-asf")) {
			protocolInfo = "http-get:*:video/x-ms-asf:DLNA.ORG_PN=ASF;DLNA.ORG_OP=01";
		}
		else if (mimetype.equalsIgnoreCase("video/mp4")) {
			// An mp4-typed row whose extension names an MPEG stream container is announced as
			// video/mpeg instead. Example: a "clip.mts" file tagged video/mp4 gives
			// http-get:*:video/mpeg:DLNA.ORG_OP=01.
			if (ext.equalsIgnoreCase("mod") || ext.equalsIgnoreCase("tod") || ext.equalsIgnoreCase("vob")
			        || ext.equalsIgnoreCase("mts") || ext.equalsIgnoreCase("m2ts") || ext.equalsIgnoreCase("m2t")
			        || ext.equalsIgnoreCase("ts") || ext.equalsIgnoreCase("m1v") || ext.equalsIgnoreCase("m2v")) {
				protocolInfo = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
			}
			else {
				protocolInfo = "http-get:*:video/mp4:DLNA.ORG_OP=01";
			}
		}
		else if (mimetype.equalsIgnoreCase("video/ts") || mimetype.equalsIgnoreCase("video/mp2ts")) {
			protocolInfo = "http-get:*:video/ts";
		}
		else {
			Logger.debug(TAG, "[getProtocolInfo] No support this video mimetype");
		}

		return protocolInfo;
	}

	/**
	 * Converts milliseconds into H:M:S with no zero padding. Example: 3725000 ms gives 3725 s,
	 * hour 1, 125 s left, minute 2, second 5, so the result is "1:2:5". Sub-second parts are
	 * dropped by integer division.
	 */
	protected String cdsDuration(long duration)
	{
		long second = duration / 1000;
		long hour = second / 3600;
		second -= hour * 3600;
		long minute = second / 60;
		second %= 60;

		return hour + ":" + minute + ":" + second;
	}

	/**
	 * Asks MediaStore for a thumbnail bitmap of the given kind and writes it to filePath as a JPEG
	 * at quality 80. Returns true only when the stream was written and closed without an
	 * exception. A null bitmap writes nothing and returns false.
	 */
	private boolean generateVideoThumbnail(long id, int kind, String filePath)
	{
		boolean success = false;
		Bitmap bmThumb = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, id, kind, null);
		if (bmThumb != null) {
			Logger.debug(TAG, "generating thumbnail to: " + filePath);
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(filePath);
				bmThumb.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.close();
				success = true;
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// The bitmap is recycled whether or not the write worked, so it must not be used
				// after this method.
				if (bmThumb != null)
					bmThumb.recycle();
			}
		}
		return success;
	}

	/**
	 * Path segment that marks private video thumbnail URIs; privateUriToIdKind treats it as the
	 * first token and skips it.
	 */
	private static final String MEDIA_STORE_THUMBNAIL_NAME = "MediaStore.Video.Thumbnails";

	/**
	 * Builds PRIVATE_URI_PREFIX + "MediaStore.Video.Thumbnails/" + id + "/" + kind. Example: id 42
	 * with kind 1 gives the prefix followed by MediaStore.Video.Thumbnails/42/1.
	 */
	@Override
	protected String genPrivateThumbUri(long mediaId, int kind)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(PRIVATE_URI_PREFIX).append(MEDIA_STORE_THUMBNAIL_NAME).append("/").append(mediaId).append("/").append(kind);
		return sb.toString();
	}

	/**
	 * Inverse of genPrivateThumbUri. The first PRIVATE_URI_PREFIX_LEN characters are dropped and
	 * the rest is split on "/". Token 1 becomes the id and token 2 the kind. Example:
	 * MediaStore.Video.Thumbnails/42/1 gives {"42", "1"}. A missing token leaves its slot null.
	 */
	private String[] privateUriToIdKind(String url)
	{
		String privatePart = url.substring(PRIVATE_URI_PREFIX_LEN);
		StringTokenizer tokenizer = new StringTokenizer(privatePart, "/");
		int index = 0;
		String[] tokens = new String[2];//0: id, 1:kind
		while (tokenizer.hasMoreTokens()) {
			String thisToken = tokenizer.nextToken();
			if (index == 1) {
				tokens[0] = thisToken;
			}
			else if (index == 2) {
				tokens[1] = thisToken;
			}
			else if (index > 3) {
				return tokens;
			}
			index++;
		}
		return tokens;
	}

	/**
	 * The cache name depends only on the id, so a file cached for one kind is served for any kind
	 * requested later.
	 */
	private String getCacheFile(String idStr)
	{
		return super.getCacheFilePath(CACHE_PREFIX + idStr + ".jpg");
	}

	/**
	 * Serves a private thumbnail URI. The cached JPEG is created on first request, and later
	 * requests reuse it. Returns null when the thumbnail could not be generated.
	 */
	@Override
	public UPnPItemInputStream getPrivateStream(String url) throws FileNotFoundException
	{
		UPnPItemInputStream is = null;
		Logger.debug(TAG, "[getPRivateStream] uri:" + url);
		String[] ids = privateUriToIdKind(url);

		String cache = getCacheFile(ids[0]);
		
		
		Logger.debug(TAG, "[getPRivateStream] cacheFile:" + cache);
		if (!FileUtils.exists(cache)) {
			// cache file does not exist, generate one
			Logger.debug(TAG, "[getPRivateStream] cacheFile does not exist, try to gen one.");
			// The success flag is ignored; the existence check below decides the outcome instead.
			generateVideoThumbnail(Long.valueOf(ids[0]), Integer.valueOf(ids[1]), cache);
		}

		File f = new File(cache);
		if (!f.exists())
			is = null;
		else {
			// The stream is opened on the file and handed to the caller inside the returned
			// object, together with the file length.
			FileInputStream fileIs = new FileInputStream(f);

			long length = f.length();
			is = new UPnPItemInputStream(fileIs, length);
		}

		return is;
	}
}
