/*
 * Runs a CLHttpServer on loopback with one commander that answers only the echo prefix, then
 * speaks raw HTTP over sockets. The tests check request parsing, body reading, error status lines
 * and port selection. setUp starts a fresh server at 18100 before each test and tearDown stops it.
 * Any extra servers or sockets a test opens are released in that test. The echo handler replies
 * with the method, the decoded text parameter, the X-Tag header and the body, space separated, so
 * each assertion reads back what the server parsed.
 */
package com.torletro.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torletro.http.server.HttpException.HttpStatusException;

@RunWith(RobolectricTestRunner.class)
public class CLHttpServerTest {
	private CLHttpServer mServer;

	/** answers /echo?..., with the decoded "text" parameter and the method */
	private static class EchoCommander implements IHttpCommander {
		@Override
		public IHttpRequestHandler createRequestHandler(HttpRequest request) {
			// Returning null declines the request; errorsBecomeTheirStatusLines expects the server
			// to answer 400 then.
			if (!request.getPrefixFromURI().equals("echo")) {
				return null;
			}
			return new AbsSimpleStringRequestHandler(null) {
				@Override
				public String getRequestResponseString(HttpRequest req, String body) throws HttpStatusException {
					if (req.getParam("text") == null) {
						// The thrown status becomes the response's status line, here 404.
						throw new HttpStatusException(CLHttpStatus.HTTP_NOT_FOUND, "no text");
					}
					// A missing header concatenates as "null", which
					// aBodySentInPartsIsReadToItsLength expects.
					return req.getMethod() + " " + req.getParam("text") + " " + req.get("X-Tag") + " " + body;
				}
			};
		}
	}

	@Before
	public void setUp() throws Exception {
		// 18100 is where the port search starts; busyPortMovesToTheNextOne relies on this server
		// already holding it.
		mServer = new CLHttpServer(18100, new EchoCommander());
		mServer.start();
	}

	@After
	public void tearDown() throws Exception {
		mServer.stop();
	}

	private String request(String text) throws Exception {
		try (Socket s = new Socket("127.0.0.1", mServer.getPort())) {
			OutputStream out = s.getOutputStream();
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
			// The half-close gives the server end of input, and the read below runs until the
			// server closes its side.
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return buf.toString("UTF-8");
		}
	}

	@Test
	public void requestReachesItsHandlerWithDecodedParametersAndHeaders() throws Exception {
		// Worked: text=a%20b decodes to "a b" and the valueless x goes unused, so the body is
		// "POST a b t1 body", 16 bytes, hence Content-Length 16.
		String resp = request("POST /echo?text=a%20b&x HTTP/1.1\r\nX-Tag: t1\r\nContent-Length: 4\r\n\r\nbody");
		assertTrue(resp, resp.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(resp, resp.contains("Content-Length: 16\r\n"));
		assertTrue(resp, resp.endsWith("\r\n\r\nPOST a b t1 body"));
	}

	@Test
	public void aBodySentInPartsIsReadToItsLength() throws Exception {
		try (Socket s = new Socket("127.0.0.1", mServer.getPort())) {
			// Bounds the read, so a server still waiting for bytes fails the test instead of
			// hanging it.
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write("POST /echo?text=t HTTP/1.1\r\nContent-Length: 2048\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			out.write("a".repeat(1000).getBytes(StandardCharsets.UTF_8));
			out.flush();
			// The pause splits the 2048 body bytes into 1000 and 1048 across separate writes, so
			// the body has to be assembled from more than one read.
			Thread.sleep(300);
			out.write("b".repeat(1048).getBytes(StandardCharsets.UTF_8));
			out.flush();
			// No half-close here: the server must stop at Content-Length, not at end of input.
			String resp = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(resp, resp.endsWith("\r\n\r\nPOST t null " + "a".repeat(1000) + "b".repeat(1048)));
		}
	}

	@Test
	public void errorsBecomeTheirStatusLines() throws Exception {
		// No commander claims "other", so 400; echo without a text parameter throws 404.
		assertTrue(request("GET /other HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request\r\n"));
		assertTrue(request("GET /echo?y=1 HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found\r\n"));
	}

	@Test
	public void noFreePortFailsTheStartAndTheStopAfterIt() throws Exception {
		// With setUp's server on 18100 and these on 18101 to 18104, all five ports that start
		// tries are taken.
		ServerSocket[] busy = new ServerSocket[4];
		for (int i = 0; i < busy.length; i++) {
			busy[i] = new ServerSocket(18101 + i);
		}
		CLHttpServer server = new CLHttpServer(18100, new EchoCommander());
		try {
			server.start();
			fail("started with its five ports taken");
		} catch (IOException expected) {
			// stop must not throw after a failed start, or the test fails.
			server.stop();
		} finally {
			// Closed in finally, so later tests can bind these ports.
			for (ServerSocket socket : busy) {
				socket.close();
			}
		}
	}

	@Test
	public void busyPortMovesToTheNextOne() throws Exception {
		CLHttpServer second = new CLHttpServer(18100, new EchoCommander());
		second.start();
		try {
			// setUp's server holds 18100, so this one settles on the next port.
			assertEquals(18101, second.getPort());
		} finally {
			second.stop();
		}
	}
}
