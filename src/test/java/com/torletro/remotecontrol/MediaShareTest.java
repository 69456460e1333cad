/*
 * Tests the phone's HTTP media share from end to end. connect() seeds a temporary media folder,
 * registers it, starts a player, taps it in the app, and then reads the share's base address from
 * the player's CONNECT log line into mShare. get sends requests against that address and captures
 * status and body, even for error codes. browse and songUrl build on get to walk the JSON
 * directory service. Every test that uses the share calls connect() first, except the kernel test,
 * which sets mShare itself.
 */
package com.torletro.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torletro.host.MediaStoreProvider;
import com.torletro.host.PcPlayer;
import com.torletro.spark.access.AccessManager;
import com.torletro.spark.directory.CLDLContainer;
import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;
import com.torletro.spark.http.directory.PermissionCheckingProxy;
import com.torletro.spark.mediashare.kernel.DeviceKernel;
import com.torletro.spark.utilities.MiscUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** M1 to M3, L4: the phone's media share, started by connecting to a stand-in player. */
@RunWith(RobolectricTestRunner.class)
public class MediaShareTest extends PlayerHarness {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private PcPlayer mPc;
	private MainActivity mActivity;
	private String mShare; // http://ip:port of the phone's media share
	/**
	 * 3000 bytes, so range tests can address offsets like 2990 and 2995 and the total shows as
	 * "/3000" in each Content-Range.
	 */
	private final byte[] mSong = new byte[3000];

	/** the phone holds three pictures and a song; connecting starts its media share */
	private void connect() throws Exception {
		// Seed 7 gives the same bytes on every run; random content makes a byte-for-byte compare
		// of streamed data meaningful.
		new Random(7).nextBytes(mSong);
		Files.write(new File(mFolder.newFolder("Music"), "song.mp3").toPath(), mSong);
		File camera = mFolder.newFolder("Camera");
		for (String name : new String[] { "a.jpg", "b.jpg", "c.png" }) {
			Files.write(new File(camera, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
		}
		// The registered root holds Music with one song and Camera with three images; browse,
		// paging and range tests count on exactly these.
		MediaStoreProvider.register(mFolder.getRoot());
		mPc = player("Den", 2, "16", "ULTRA", null);
		mActivity = launch();
		tapPlayer(mActivity, "Den");
		// The connect can only be seen in the player's log; its CONNECT line carries the share's
		// description URL.
		waitFor("the connect", () -> got(mPc, "CONNECT location="));
		String location = mPc.mLog.stream().filter(l -> l.startsWith("CONNECT location=")).findFirst().get();
		mShare = location.substring("CONNECT location=".length(), location.indexOf("/upnp/"));
	}

	/**
	 * Holds one response; the connection is kept so tests can read headers such as Content-Range
	 * after the body is drained.
	 */
	private static class Reply {
		int status;
		HttpURLConnection connection;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Absolute URLs, such as the song url returned by browse, are used as given; relative paths
	 * are appended to mShare.
	 */
	private Reply get(String path, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : mShare + path).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		Reply reply = new Reply();
		reply.connection = c;
		reply.status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream on error statuses, so those bodies come
		// from getErrorStream; that can be null when the server sent no body, which leaves an
		// empty byte array.
		try (InputStream in = reply.status < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(out);
			}
			reply.body = out.toByteArray();
		}
		return reply;
	}

	/**
	 * The id also labels the status assertion, so a failure names the container. paging is
	 * appended as is, so it must be empty or start with "&".
	 */
	private JSONObject browse(String id, String paging) throws Exception {
		Reply reply = get("/directoryService?action=browse&id=" + id + paging, null);
		assertEquals(id, 200, reply.status);
		return new JSONObject(reply.text()).getJSONObject("browseResponse");
	}

	/**
	 * Asserts that exactly one audio item exists, then takes the url of its first resource.
	 */
	private String songUrl() throws Exception {
		JSONArray items = browse("id_medialibrary_audio_all", "").getJSONArray("result");
		assertEquals(1, items.length());
		return items.getJSONObject(0).getJSONObject("metadata").getJSONArray("res").getJSONObject(0).getString("url");
	}

	@Test
	public void theShareDescribesThePhoneAndAnInvokedDisconnectReachesThePlayer() throws Exception {
		connect();
		// The description must name the media-share service type before the player is expected to
		// read it.
		assertTrue(get("/upnp/desc.xml", null).text().contains("<serviceType>urn:schemas-torletro-com:service:mediashare:1"));
		waitFor("the player reading the description", () -> got(mPc, "PHONE "));
		assertTrue(get("/upnp/get_device_info", null).text().contains("\"os\": \"Android\""));
		assertEquals(200, get("/upnp/heart_beat", null).status);

		// The disconnect is started from the phone's share; the test passes only once the player
		// logs DISCONNECT.
		assertEquals(200, get("/upnp/invoke_disconnect", null).status);
		waitFor("the disconnect", () -> got(mPc, "DISCONNECT"));
		assertTrue(mPc.mLog.contains("DISCONNECT")); // at /agent/disconnect, with the token
	}

	@Test
	public void browseWalksTheLibraryToItemsThatStream() throws Exception {
		connect();
		// The root "0" lists the media library container first.
		assertEquals("id_medialibrary", browse("0", "").getJSONArray("result").getJSONObject(0)
				.getJSONObject("attributes").getString("id"));
		assertEquals(3, browse("id_medialibrary", "").getJSONArray("result").length());
		JSONObject folders = browse("id_medialibrary_audio_folder", "");
		assertEquals("Music", folders.getJSONArray("result").getJSONObject(0).getJSONObject("metadata").getString("title"));

		Reply song = get(songUrl(), null);
		assertEquals(200, song.status);
		assertArrayEquals(mSong, song.body);

		// A request without an id or without an action gets 400; an unknown id gets 404.
		assertEquals(400, get("/directoryService?action=browse", null).status);
		assertEquals(400, get("/directoryService?id=0", null).status);
		assertEquals(404, get("/directoryService?action=browse&id=id_nothing", null).status);
	}

	@Test
	public void browsePagesWithStartIndexAndRequestCount() throws Exception {
		connect();
		// startIndex is zero-based: with images a, b and c, startIndex 1 and requestCount 1 return
		// only "b". totalMatches still counts all three and comes back as a string.
		JSONObject page = browse("id_medialibrary_image_all", "&startIndex=1&requestCount=1");
		assertEquals(1, page.getJSONArray("result").length());
		assertEquals("b", page.getJSONArray("result").getJSONObject(0).getJSONObject("metadata").getString("title"));
		assertEquals("3", page.getString("totalMatches"));
		// Without requestCount the page runs to the end, which is 3 − 1 = 2 items. A startIndex
		// equal to the count gives an empty page, not an error.
		assertEquals(2, browse("id_medialibrary_image_all", "&startIndex=1").getJSONArray("result").length());
		assertEquals(0, browse("id_medialibrary_image_all", "&startIndex=3&requestCount=5").getJSONArray("result").length());
	}

	@Test
	public void aRangeGetsPartialContentAndSeveralRangesAMultipartBody() throws Exception {
		connect();
		String url = songUrl();
		Reply part = get(url, "bytes=100-199");
		assertEquals(206, part.status);
		// Range ends are inclusive: "100-199" is 100 bytes, which are offsets 100 up to 200
		// exclusive in the copy.
		assertEquals("bytes 100-199/3000", part.connection.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(mSong, 100, 200), part.body);

		Reply multi = get(url, "bytes=0-9,20-29");
		assertEquals(206, multi.status);
		assertTrue(multi.connection.getContentType().startsWith("multipart/byteranges"));
		// The declared Content-Length has to equal the multipart body actually received.
		assertEquals(multi.body.length, multi.connection.getContentLength());
		// ISO-8859-1 maps each byte to one char, so random song bytes survive as text and the
		// second part can be found with contains.
		String body = new String(multi.body, StandardCharsets.ISO_8859_1);
		assertTrue(body.contains("Content-range: bytes 20-29/3000\r\n\r\n"
				+ new String(Arrays.copyOfRange(mSong, 20, 30), StandardCharsets.ISO_8859_1)));

		// A start equal to the length (3000, one past the last byte) cannot be satisfied.
		assertEquals(416, get(url, "bytes=3000-").status);
	}

	@Test
	public void rangeHeadersAreReadAsTheRulesSay() throws Exception {
		connect();
		String url = songUrl();
		// A suffix range "-10" gives the last 10 bytes, 2990 to 2999; "2995-" runs to the end;
		// "0-0" is a single byte.
		assertArrayEquals(Arrays.copyOfRange(mSong, 2990, 3000), get(url, "bytes=-10").body);
		assertArrayEquals(Arrays.copyOfRange(mSong, 2995, 3000), get(url, "bytes=2995-").body);
		assertEquals("bytes 0-0/3000", get(url, "bytes=0-0").connection.getHeaderField("Content-Range"));
		// A reversed range, an end past the last byte, non-numeric bounds and a unit other than
		// bytes are each refused with 416.
		for (String refused : new String[] { "bytes=20-10", "bytes=0-3000", "bytes=x-y", "items=0-9" }) {
			assertEquals(refused, 416, get(url, refused).status);
		}
	}

	@Test
	public void aVideoPastTwoGigabytesWithAQuotedNameBrowsesAndSeeks() throws Exception {
		// The name holds quotes and a backslash, so the title must survive JSON escaping and come
		// back exactly, without its extension.
		try (RandomAccessFile video = new RandomAccessFile(new File(mFolder.newFolder("Movies"), "Say \"hi\" \\o.mp4"), "rw")) {
			video.setLength(3000000000L); // sparse: takes no room
			// 2500000000 is above Integer.MAX_VALUE (2147483647), so the range, the Content-Range
			// and the seek must all use long offsets.
			video.seek(2500000000L);
			video.write(new byte[] { 1, 2, 3 });
		}
		connect();
		JSONObject item = browse("id_medialibrary_video_all", "").getJSONArray("result").getJSONObject(0);
		assertEquals("Say \"hi\" \\o", item.getJSONObject("metadata").getString("title"));
		String url = item.getJSONObject("metadata").getJSONArray("res").getJSONObject(0).getString("url");
		Reply part = get(url, "bytes=2500000000-2500000002");
		assertEquals(206, part.status);
		assertEquals("bytes 2500000000-2500000002/3000000000", part.connection.getHeaderField("Content-Range"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, part.body);
	}

	@Test
	public void aContainerPacksItsChildCountTheSameEachTime() throws Exception {
		// Packing twice must give identical text while getChildCount stays 4; the count appears in
		// the JSON as the string "4".
		CLDLContainer container = new CLDLContainer("id", "parent", 4, "Camera", "1");
		String packed = container.pack();
		assertEquals(4, container.getChildCount());
		assertEquals(packed, container.pack());
		assertEquals("4", new JSONObject(packed).getJSONObject("attributes").getString("childCount"));
	}

	/** the library call that builds a kernel without a context: the app itself passes one */
	@Test
	public void aKernelWithoutAContextAsksItsPermissionProxy() throws Exception {
		// The proxy grants every permission asked, so the handler can read media without the app's
		// own context.
		DeviceKernel kernel = new DeviceKernel(new CLDLMediaStoreHandler(RuntimeEnvironment.getApplication(),
				"id_medialibrary", "Media Library"), new AccessManager(true, ""), new PermissionCheckingProxy() {
					@Override
					public boolean checkPermission(String permission) {
						return true;
					}
				});
		kernel.startUpnpService("uuid:kernel", "Kernel");
		try {
			// Points mShare at this kernel so browse can be reused without connect().
			mShare = kernel.getLocation().substring(0, kernel.getLocation().indexOf("/upnp/"));
			assertEquals(3, browse("0", "").getJSONArray("result").length());
		} finally {
			// Stopping in finally keeps the server from outliving a failed assertion.
			kernel.stopUpnpService();
		}
	}

	@Test
	public void idsCarryNoSlashAndDecodeBack() {
		String uri = "content://media/external/audio/media/1?>?";
		String id = MiscUtils.Base64EncodeString(uri);
		// Ids are Base64 text placed in URL paths, so they must hold no "/" or line break and must
		// decode to the exact input.
		assertFalse(id.contains("/") || id.contains("\n"));
		assertEquals(uri, MiscUtils.Base64DecodeString(id));
	}

	@Test
	public void accessControlRefusesARequestWithoutThePassKey() throws Exception {
		connect();
		// Access control is turned on after connecting. No passKey and a wrong passKey both get
		// 401, and only the configured key gets 200.
		mActivity.getDeviceKernelPlugin().enableAccessControl();
		mActivity.getDeviceKernelPlugin().setAccessControlKey("s3cret");
		assertEquals(401, get("/directoryService?action=browse&id=0", null).status);
		assertEquals(401, get("/directoryService?action=browse&id=0&passKey=wrong", null).status);
		assertEquals(200, get("/directoryService?action=browse&id=0&passKey=s3cret", null).status);
	}
}
