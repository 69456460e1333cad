/*
 * Checks how SSDPRequest parses a message, both from a stream and from a string. Header names
 * match whatever their case, and a value keeps every colon after the first. Lines after the blank
 * line are not read as headers. A status line with no HTTP version raises SSDPException with
 * BAD_REQUEST.
 */
package com.torletro.spark.upnp.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSDPRequestTest {
	@Test
	public void headersAreReadCaseInsensitivelyAndKeepTheirColons() throws Exception {
		// The HOST and USN values contain colons of their own, "::" in the USN, so only the first
		// colon of a line may split the name from the value.
		String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nlocation: http://127.0.0.1:9000/desc.xml\r\n"
				+ "Usn: uuid:1::upnp:rootdevice\r\n\r\nIgnored: after the blank line\r\n";
		SSDPRequest req = new SSDPRequest(new ByteArrayInputStream(msg.getBytes(StandardCharsets.US_ASCII)));
		assertEquals("NOTIFY * HTTP/1.1", req.getStatusLine());
		assertEquals("http://127.0.0.1:9000/desc.xml", req.getParam("LOCATION"));
		assertEquals("uuid:1::upnp:rootdevice", req.getParam("usn"));
		assertNull(req.getParam("Ignored"));
	}

	@Test
	public void aStatusLineWithoutVersionIsRejected() {
		try {
			new SSDPRequest("M-SEARCH *\r\nST: ssdp:all\r\n\r\n");
			fail();
		} catch (SSDPException e) {
			assertEquals(SSDPErrorCode.BAD_REQUEST, e.mErrorCode);
		}
	}
}
