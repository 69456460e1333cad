/*
 * Stand-in for the phone's media provider (Android's MediaStore, authority "media"), part of the
 * host that Robolectric lacks. It lists the files of one folder, images, videos and songs by their
 * extension, in SQLite tables held in memory; a query gets its projection, selection, arguments and
 * order applied by SQLite; the files it lists are opened for reading. It holds no thumbnails and no
 * album art, as a phone that has made none.
 */
package com.torletro.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
	private static final Map<String, String> MIME_TYPES = Map.ofEntries(Map.entry("jpg", "image/jpeg"),
			Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"), Map.entry("gif", "image/gif"),
			Map.entry("bmp", "image/bmp"), Map.entry("mp4", "video/mp4"), Map.entry("m4v", "video/mp4"),
			Map.entry("3gp", "video/3gpp"), Map.entry("mkv", "video/x-matroska"), Map.entry("avi", "video/avi"),
			Map.entry("wmv", "video/x-ms-wmv"), Map.entry("mp3", "audio/mpeg"), Map.entry("m4a", "audio/mp4"),
			Map.entry("aac", "audio/aac"), Map.entry("wav", "audio/x-wav"), Map.entry("ogg", "application/ogg"),
			Map.entry("flac", "audio/flac"), Map.entry("wma", "audio/x-ms-wma"));

	private static File sFolder;
	private SQLiteDatabase mDb;

	/** lists the files under this folder (none when null) as the phone's media, for the app's content resolver */
	public static void register(File folder) {
		sFolder = folder;
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		for (String table : new String[] { "images", "video", "audio" }) {
			mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
					+ " title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
					+ " bucket_id INTEGER, bucket_display_name TEXT, description TEXT, orientation INTEGER,"
					+ " duration INTEGER, resolution TEXT, album TEXT, album_id INTEGER, artist TEXT,"
					+ " composer TEXT, track INTEGER, year INTEGER)");
		}
		for (String table : new String[] { "images_thumbnails", "video_thumbnails" }) {
			mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
					+ " image_id INTEGER, video_id INTEGER, kind INTEGER)");
		}
		if (sFolder == null) {
			return true;
		}
		try (Stream<Path> paths = Files.walk(sFolder.toPath())) {
			for (Path path : paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				add(path.toFile());
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot list " + sFolder, e);
		}
		return true;
	}

	private void add(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String mime = dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
		if (mime == null) {
			return;
		}
		File folder = file.getParentFile();
		ContentValues row = new ContentValues();
		row.put("_data", file.getAbsolutePath());
		row.put("_display_name", name);
		row.put("title", name.substring(0, dot));
		row.put("mime_type", mime);
		row.put("_size", file.length());
		// date_added is the file's modification time here, while Android records when the row was
		// added to its store.
		row.put("date_added", file.lastModified() / 1000);
		row.put("date_modified", file.lastModified() / 1000);
		row.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
		row.put("bucket_display_name", folder.getName());
		// Orientation is always 0 here because no EXIF is read; Android takes an image's
		// orientation from its metadata.
		row.put("orientation", 0);
		row.put("duration", 0); // unknown: the stand-in reads no media headers
		row.put("album", folder.getName()); // as Android names an untagged song's album
		row.put("album_id", folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
		// Every song gets the unknown artist, while Android takes the artist from the file's tags.
		row.put("artist", MediaStore.UNKNOWN_STRING);
		String table = mime.startsWith("image/") ? "images" : mime.startsWith("video/") ? "video" : "audio";
		mDb.insert(table, null, row);
	}

	/** the table of content://media/external/{images|video|audio}/{media|thumbnails}[/ID], else null */
	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// The volume segment is not checked, so internal and external name the same rows, unlike
		// Android, where each volume holds its own media.
		if (segments.size() < 3 || !segments.get(1).matches("images|video|audio") || !segments.get(2).matches("media|thumbnails")) {
			return null;
		}
		return segments.get(1) + (segments.get(2).equals("thumbnails") ? "_thumbnails" : "");
	}

	private static String id(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.size() > 3 ? segments.get(3) : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (table == null) {
			return null;
		}
		String id = id(uri);
		if (id != null) {
			selection = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			args[0] = id;
			for (int i = 1; i < args.length; i++) {
				args[i] = selectionArgs[i - 1];
			}
			selectionArgs = args;
		}
		return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** one column of the row that the uri names, or null */
	private String column(Uri uri, String column) {
		String table = table(uri);
		String id = id(uri);
		if (table == null || id == null) {
			return null;
		}
		try (Cursor c = mDb.query(table, new String[] { column }, "_id = ?", new String[] { id }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = column(uri, "_data");
		if (path == null) {
			throw new FileNotFoundException("no file for " + uri);
		}
		// The mode is ignored and files always open read-only, whereas Android's media provider
		// can also open media for writing.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return column(uri, "mime_type");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts, deletes and updates always throw here, while Android's media provider accepts
		// them from an app that has the needed access.
		throw new UnsupportedOperationException("the media share only reads");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media share only reads");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media share only reads");
	}
}
