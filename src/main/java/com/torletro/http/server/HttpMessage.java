/*
 * Header model shared by requests and responses: fields live in the inherited property map, read
 * parses header lines from a stream into it, and writeHeader prints them back as Name: value
 * lines. read stops at the blank line that ends the header and leaves the character it stopped on
 * in lastRead, which HttpRequest uses to finish consuming that line.
 */
package com.torletro.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import com.torletro.http.server.HttpException.HttpMessageException;

public class HttpMessage extends HttpProperties {
	public static final String CONTENT_LENGTH = "Content-Length";

	public static final String TRANSFER_ENCODING = "Transfer-Encoding";
	public static final String CHUNKED_TRANSFER_ENCODING = "chunked";
	public static final String IDENTITY_TRANSFER_ENCODING = "identity";

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String UNKNOWN_CONTENT_TYPE = "";

	public static final String CONNECTION = "Connection";
	public static final String CONNECTION_CLOSE = "Close";
	public static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";

	public static final String RANGE = "Range";
	public static final String RANGE_BYTES = "bytes";
	public static final String CONTENT_RANGE = "Content-range";
	public static final String CONTENT_TYPE_MULTIPART_BYTERANGES = "multipart/byteranges;";
	public static final String MULTIPART_BOUNDARY = "boundary=";

	public static final int UNKNOWN_CONTENT_LENGTH = -1;

	protected static final int EOF = -1;
	protected static final int READ_BUFFER_LEN = 2048;
	protected static final String NEW_LINE = "\r\n";

	public static final String HTTP_1_0 = "HTTP/1.0";
	public static final String HTTP_1_1 = "HTTP/1.1";

	/**
	 * After read this holds -1 for end of stream, or the CR or LF that began the blank line.
	 */
	public int lastRead = -1;

	public String version;

	public void setContentLength(long length) {
		set(CONTENT_LENGTH, "" + length);
	}

	public long GetContentLength() {
		// Parses the stored text as a long, so a non-numeric value throws NumberFormatException.
		return Long.parseLong(get(CONTENT_LENGTH));
	}

	public void setContentType(String type) {
		set(CONTENT_TYPE, type);
	}

	public String GetContentType() {
		return get(CONTENT_TYPE);
	}

	public void read(InputStream istr) throws HttpMessageException, IOException {
		int c = istr.read();
		// Read header fields until an empty line or end of stream
		while (c != EOF && c != '\r' && c != '\n') {
			String name = "";
			String value = "";
			// Get the name
			while (c != EOF && c != ':' && c != '\n') {
				name += (char) c;
				c = istr.read();
			}

			// A line with no colon is dropped; its LF ends it and reading resumes at the next
			// line.
			if (c == '\n') {
				c = istr.read();
				continue; // Skip lines without a colon
			} else if (c != ':') {
				throw new HttpMessageException("Field name too long/no colon found");
			}

			if (c != EOF) {
				c = istr.read(); // Skip :
			}
			// Get the first part of the value, skipping white space
			while (c == ' ') {
				c = istr.read();
			}

			while (c != EOF && c != '\r' && c != '\n') {
				value += (char) c;
				c = istr.read();
			}

			// Expect a \n next
			if (c == '\r') {
				c = istr.read();
			}
			if (c == '\n') {
				c = istr.read();
			} else if (c != EOF) {
				throw new HttpMessageException("Field value too long/no CRLF found");
			}

			// swallow up any \r\n<whiteSpace> sections.
			while (c == ' ' || c == '\t') {
				// Continuation lines are appended with their leading whitespace kept, e.g. X: a,
				// then CRLF, space, b gives a value of a space b.
				while (c != EOF && c != '\r' && c != '\n') {
					value += (char) c;
					c = istr.read();
				}
				if (c == '\r') {
					c = istr.read();
				}
				if (c == '\n') {
					c = istr.read();
				} else if (c != EOF) {
					throw new HttpMessageException("Folded field value too long/no CRLF found");
				}
			}
			this.add(name, value);
		}
		lastRead = c;
	}

	public void writeHeader(OutputStream out) {
		PrintWriter writer = new PrintWriter(out);
		Iterator<Map.Entry<String, String>> itr = mMap.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> entry = itr.next();
			// Fields come out in the map's own order, each ended by CRLF; the blank line that ends
			// the header is left to the caller.
			writer.write(entry.getKey() + ": " + entry.getValue() + NEW_LINE);
		}
		writer.flush();
	}
}
