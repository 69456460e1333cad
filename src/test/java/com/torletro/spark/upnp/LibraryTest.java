/*
 * Tests the SSDP device and the UPnP control point over real loopback sockets under Robolectric,
 * and builds a NativeDialog from its resources. Helpers start each socket, HTTP server and device,
 * and register a closer for it in mOpen so that tearDown can close it. Device tests collect every
 * datagram sent to the SSDP group with listen(), or send M-SEARCH and NOTIFY messages by hand.
 * Control point tests turn each callback into one text line in mReports. Because all of this
 * traffic arrives on other threads, waitFor polls these lists until a matching line shows up or
 * about 10 s pass.
 */
package com.torletro.spark.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.torletro.host.PhoneHost;
import com.torletro.http.server.CLHttpServer;
import com.torletro.remotecontrol.MainActivity;
import com.torletro.remotecontrol.NativeDialog;
import com.torletro.remotecontrol.R;
import com.torletro.spark.upnp.ssdp.SSDPMUSocket;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** L1 to L3: the library's SSDP device and UPnP control point, and NativeDialog. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * SSDP multicast group; the listener, the searcher and the hand-made NOTIFY messages all use
	 * it with port 1900.
	 */
	private static final String GROUP = "239.255.255.250";
	/**
	 * The one service type that every test device offers; search() asks for it, and the alive
	 * NOTIFY's USN ends with it.
	 */
	private static final String SERVICE = "urn:schemas-torletro-com:service:test:1";
	/**
	 * Closers for whatever the current test started. tearDown closes them in the order they were
	 * added, and a device's own stop is not among them.
	 */
	private final List<AutoCloseable> mOpen = new ArrayList<AutoCloseable>();

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
	}

	@After
	public void tearDown() throws Exception {
		// device() registers its HTTP server before ssdpSocket() registers the SSDP socket, so the
		// server closes first.
		for (AutoCloseable open : mOpen) {
			open.close();
		}
	}

	private SSDPMUSocket ssdpSocket() {
		// Each call makes and starts its own socket on the loopback address, so a device and a
		// control point in one test never share one.
		SSDPMUSocket socket = new SSDPMUSocket("127.0.0.1", RuntimeEnvironment.getApplication());
		socket.start();
		mOpen.add(socket::stop);
		return socket;
	}

	/** a device with one service, its description served on a port of its own; SSDP when it announces */
	private UPnPDevice device(String uuid, int maxAge, int port, boolean announce) throws Exception {
		// The port is fixed by the caller (18300, 18310, ...), and a test's expected control URL
		// is built from it.
		CLHttpServer http = new CLHttpServer(port, new UPnPHttpCommander("none"));
		http.start();
		mOpen.add(http::stop);
		// "uuid:" is five characters long, so substring(5, 9) is the first four hex digits:
		// "uuid:22222222-..." gives the name "Phone 2222", which the arrive check expects.
		UPnPDevice device = new UPnPDevice(ssdpSocket(), http, uuid, "Phone " + uuid.substring(5, 9), maxAge, "15", announce, null);
		device.addService(new UPnPService(SERVICE, "urn:torletro-com:serviceId:test", "/test/", null, null));
		// The service is added before start, so it is part of the device once it runs and appears
		// in the alive NOTIFY checked below.
		device.start();
		return device;
	}

	private static void waitFor(String what, List<String> lines, Predicate<String> line) throws Exception {
		// Up to 200 checks 50 ms apart, about 10 s in all; any matching line ends the wait, and
		// the failure message lists every line seen.
		for (int i = 0; i < 200; i++) {
			if (lines.stream().anyMatch(line)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + " in " + lines);
	}

	/** every datagram to the SSDP group, as text */
	private List<String> listen() throws Exception {
		// Binds to the SSDP port itself and joins the group on the loopback interface, so it hears
		// the group traffic that the device sends on loopback.
		MulticastSocket socket = new MulticastSocket(1900);
		socket.joinGroup(new InetSocketAddress(GROUP, 1900), NetworkInterface.getByName("lo"));
		mOpen.add(socket::close);
		// The listener thread appends while the test thread reads through waitFor, so the list
		// must tolerate concurrent access.
		List<String> heard = new CopyOnWriteArrayList<String>();
		Thread listener = new Thread(() -> {
			// The buffer is reused for every packet; each packet is copied into a String before
			// the next receive overwrites it.
			byte[] buf = new byte[2048];
			// tearDown closing the socket makes receive throw; the exception is swallowed and this
			// check then ends the loop.
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					heard.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					// closed
				}
			}
		});
		// A daemon thread, so a listener still blocked in receive cannot keep the JVM alive.
		listener.setDaemon(true);
		listener.start();
		return heard;
	}

	@Test
	public void aDeviceAnnouncesItselfAnswersSearchesAndSaysByebye() throws Exception {
		List<String> heard = listen();
		UPnPDevice device = device("uuid:11111111-2222-3333-4444-555555555555", 1, 18300, true);
		// A maxAge of 1 must appear as "max-age=1", and the USN pairs the device uuid with the
		// service type.
		waitFor("NOTIFY alive", heard, p -> p.startsWith("NOTIFY * HTTP/1.1") && p.contains("ssdp:alive")
				&& p.contains("uuid:11111111-2222-3333-4444-555555555555::" + SERVICE) && p.contains("max-age=1"));

		String text = search();
		// The answer comes back by unicast to the searcher's port and must carry the same location
		// that the device reports.
		assertTrue(text, text != null && text.startsWith("HTTP/1.1 200 OK") && text.contains(device.getLocation()));

		device.stop();
		// Byebye is matched on the root device USN ("...::upnp:rootdevice"), not the service USN.
		waitFor("NOTIFY byebye", heard, p -> p.contains("ssdp:byebye") && p.contains("::upnp:rootdevice"));
		// A null result means 5 s passed with no answer.
		assertNull("a stopped device answers", search());
	}

	/** the answer to an M-SEARCH for the test service, or null after 5 s */
	private static String search() throws Exception {
		// Bound to an ephemeral port on loopback; the device answers to the port the search came
		// from.
		try (DatagramSocket searcher = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
					+ SERVICE + "\r\n\r\n";
			byte[] data = search.getBytes(StandardCharsets.UTF_8);
			searcher.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), 1900));
			// Only a timeout becomes null; any other socket error propagates and fails the test.
			searcher.setSoTimeout(5000);
			DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
			searcher.receive(answer);
			return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** a NOTIFY for a device's root, sent by hand */
	private static void sendNotify(String uuid, String location, String nts, int maxAge) throws Exception {
		// For example, sendNotify(uuid, loc, "ssdp:update", 2) sends NTS ssdp:update, max-age=2
		// and the USN uuid::upnp:rootdevice.
		String notify = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=" + maxAge + "\r\nLOCATION: "
				+ location + "\r\nNT: upnp:rootdevice\r\nNTS: " + nts + "\r\nUSN: " + uuid
				+ "::upnp:rootdevice\r\nSERVER: test\r\n\r\n";
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			byte[] data = notify.getBytes(StandardCharsets.UTF_8);
			sender.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), 1900));
		}
	}

	/** the control point's reports, one line each */
	private final List<String> mReports = new CopyOnWriteArrayList<String>();

	private UPnPControlPoint controlPoint() throws Exception {
		// The control point reports through this callback; each report becomes a line such as
		// "arrive uuid:2222... Phone 2222" or "depart uuid:...".
		return new UPnPControlPoint(ssdpSocket(), "upnp:rootdevice", 1000, new IUPnPDeviceUpdateCallback() {
			@Override
			public void arrive(UPnPDeviceUpdateObject duo) {
				mReports.add("arrive " + duo.getUuid() + " " + duo.getFriendlyName());
				// The service line is added only when a control URL was resolved, so a device
				// whose description lists no service gives an arrive line alone.
				if (duo.getControlUrl() != null) {
					mReports.add("service " + duo.getTarget() + " " + duo.getControlUrl());
				}
			}

			@Override
			public void update(UPnPDeviceUpdateObject duo) {
				mReports.add("update " + duo.getUuid());
			}

			@Override
			public void depart(UPnPDeviceUpdateObject duo) {
				mReports.add("depart " + duo.getUuid());
			}
		});
	}

	@Test
	public void theControlPointReportsArriveUpdateAndDepart() throws Exception {
		UPnPControlPoint controlPoint = controlPoint();
		String uuid = "uuid:22222222-2222-3333-4444-555555555555";
		// A maxAge of 1 and its own port 18310; the control URL expected below is built from that
		// port.
		UPnPDevice device = device(uuid, 1, 18310, true);
		waitFor("arrive", mReports, r -> r.equals("arrive " + uuid + " Phone 2222"));
		// the service's relative "/test/" joins the base location with one slash
		assertEquals("http://127.0.0.1:18310/test/", controlPoint.getDevice(uuid).getUPnPService(SERVICE).getControlUrl());

		// The device itself sends no update, so the test sends one by hand with the device's real
		// location.
		sendNotify(uuid, device.getLocation(), "ssdp:update", 2);
		waitFor("update", mReports, r -> r.equals("update " + uuid));

		device.stop();
		waitFor("depart on byebye", mReports, r -> r.equals("depart " + uuid));
	}

	/** the description of a device that says nothing but its name, at a port of its own (devices share their handlers) */
	private String described(String uuid, int port) throws Exception {
		// A bare HTTP server stands in for a device, so the test controls its announcements
		// entirely through sendNotify.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		byte[] desc = ("<root><device><friendlyName>" + uuid + "</friendlyName><UDN>" + uuid + "</UDN></device></root>")
				.getBytes(StandardCharsets.UTF_8);
		// The context "/" answers every path with the same XML, so the returned "/desc.xml" URL
		// resolves; the friendlyName equals the uuid, so its arrive line reads "arrive uuid uuid".
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, desc.length);
			exchange.getResponseBody().write(desc);
			exchange.close();
		});
		server.start();
		mOpen.add(() -> server.stop(0));
		return "http://127.0.0.1:" + port + "/desc.xml";
	}

	@Test
	public void theControlPointSearchingForRootDevicesReportsAnAnnouncedService() throws Exception {
		// The control point must be running before the device's first alive NOTIFY, or that
		// announcement goes unheard.
		controlPoint();
		String uuid = "uuid:77777777-2222-3333-4444-555555555555";
		device(uuid, 60, 18360, true);
		waitFor("the service", mReports, r -> r.equals("service " + SERVICE + " http://127.0.0.1:18360/test/"));
	}

	@Test
	public void theControlPointRetiresEachDeviceOnItsOwnTime() throws Exception {
		controlPoint();
		String refreshed = "uuid:44444444-2222-3333-4444-555555555555";
		String updated = "uuid:55555555-2222-3333-4444-555555555555";
		String silent = "uuid:33333333-2222-3333-4444-555555555555";
		String refreshedAt = described(refreshed, 18330), updatedAt = described(updated, 18340);
		// Each device is announced with max-age 2 and the test waits for its arrive before the
		// next one, so each arrive is seen in turn.
		sendNotify(refreshed, refreshedAt, "ssdp:alive", 2);
		waitFor("arrive", mReports, r -> r.startsWith("arrive " + refreshed));
		sendNotify(updated, updatedAt, "ssdp:alive", 2);
		waitFor("arrive", mReports, r -> r.startsWith("arrive " + updated));
		sendNotify(silent, described(silent, 18320), "ssdp:alive", 2); // one alive, then silence
		waitFor("arrive", mReports, r -> r.startsWith("arrive " + silent));
		// the first device announces again for a long time; the second sends an update for a long time
		sendNotify(refreshed, refreshedAt, "ssdp:alive", 1800);
		sendNotify(updated, updatedAt, "ssdp:update", 1800);
		waitFor("update", mReports, r -> r.equals("update " + updated));
		// Polls up to 150 times at 100 ms, about 15 s, which leaves room beyond the 10 s ageing.
		for (int i = 0; i < 150 && !mReports.contains("depart " + silent); i++) {
			Thread.sleep(100); // the control point ages a new device out after 10 s
		}
		assertTrue(mReports.toString(), mReports.contains("depart " + silent));
		// The other two devices renewed their lifetime to 1800 s, so neither may depart together
		// with the silent one.
		assertFalse(mReports.toString(), mReports.contains("depart " + refreshed) || mReports.contains("depart " + updated));
	}

	@Test
	public void nativeDialogBuildsFromItsNamedResources() {
		// setup() runs the activity through create, start and resume, so the dialog has a live
		// activity window to show in.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A one-element array, because the listener lambda can only capture an effectively final
		// variable.
		boolean[] pressed = { false };
		NativeDialog dialog = new NativeDialog.Builder(activity).setTitle("Rename").setMessage("Give a name", true)
				.setText("Den").setPositiveButton("OK", (d, which) -> pressed[0] = true).createDialog();
		dialog.show();
		View root = dialog.getWindow().getDecorView();
		assertEquals("Rename", ((TextView) root.findViewById(R.id.title)).getText().toString());
		TextView message = (TextView) root.findViewById(R.id.message);
		assertEquals("Give a name", message.getText().toString());
		// The message was set with true, and the test expects it to be drawn in red.
		assertEquals(Color.RED, message.getCurrentTextColor());
		assertEquals("Den", dialog.getText());
		assertEquals(View.GONE, root.findViewById(R.id.negativeButton).getVisibility());
		root.findViewById(R.id.positiveButton).performClick();
		assertTrue(pressed[0]);
	}
}
