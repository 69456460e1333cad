/*
 * Parses one request from a session's input: the constructor reads the request line and header
 * fields, then splits the query string after ? into percent-decoded parameters. The body is left
 * on the socket stream until getTextInputString reads it, so it must be called after construction
 * and consumes what it reads. The two prefix methods return the first path segment, and the second
 * also cuts it off the URI, so repeated calls walk down the path.
 */
package com.torletro.http.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import com.torletro.http.server.HttpException.HttpMessageException;
import com.torletro.http.server.HttpException.HttpNoMessageException;
import com.torletro.http.server.HttpException.HttpStatusException;

public class HttpRequest extends HttpMessage {
	public static final String HTTP_GET = "GET";
	public static final String HTTP_HEAD = "HEAD";
	public static final String HTTP_PUT = "PUT";
	public static final String HTTP_POST = "POST";
	public static final String HTTP_OPTIONS = "OPTIONS";
	public static final String HTTP_DELETE = "DELETE";
	public static final String HTTP_TRACE = "TRACE";
	public static final String HTTP_CONNECT = "CONNECT";

	public static final String HOST = "Host";
	public static final String COOKIE = "Cookie";
	public static final String AUTHORIZATION = "Authorization";

	private String mMethod;
	private String mUri;
	/**
	 * Query parameters only; header fields are in the inherited map.
	 */
	private HttpProperties mProperties;
	private InputStream mInputStream;
	public String localRootUrl = null;

	public HttpRequest(CLHttpServer.HttpServerSession session) throws IOException, HttpMessageException {
		mInputStream = session.getInputStream();
		this.readHeader(mInputStream);
		this.localRootUrl = session.getLocalRootUrl();
		// parse param
		mProperties = new HttpProperties();
		// Parameters come from the raw URI, which keeps its query; e.g. /a?x=1&y gives x mapped to
		// 1 and y to an empty string.
		int nPos = mUri.indexOf('?');
		if (nPos >= 0) {
			decodeParams(mUri.substring(nPos + 1));
		}
	}

	public String getParam(String key) {
		// Null for a missing key, and an empty string for a key given without =.
		return mProperties.has(key) ? mProperties.get(key) : null;
	}

	public String getUri() {
		return this.mUri;
	}

	public void setUri(String uri) {
		this.mUri = uri;
	}

	public String getMethod() {
		return this.mMethod;
	}

	public InputStream getInputStream() {
		return this.mInputStream;
	}

	public void readHeader(InputStream istr) throws HttpMessageException, IOException {
		String method = "";
		String uri = "";
		String ver = "";
		// Get the method name
		int c = istr.read();
		// An empty connection gets its own exception type, separate from a malformed request line.
		if (c == EOF) {
			throw new HttpNoMessageException();
		}
		while (c == ' ') {
			c = istr.read(); // Skip any leading white space
		}
		if (c == EOF) {
			throw new HttpMessageException("No HTTP request header");
		}
		while (c != ' ' && c != EOF) {
			method += (char) c;
			c = istr.read();
		}
		// Only end of stream reaches here, so a request line holding nothing but a method is
		// rejected; the URI likewise needs a space after it.
		if (c != ' ') {
			throw new HttpMessageException("HTTP request method invalid");
		}
		// Get the URI
		while (c == ' ') {
			c = istr.read(); // Skip any leading white space
		}
		while (c != ' ' && c != EOF) {
			uri += (char) c;
			c = istr.read();
		}
		if (c != ' ') {
			throw new HttpMessageException("HTTP request URI invalid");
		}
		// Get the version
		while (c == ' ') {
			c = istr.read(); // Skip any leading white space
		}
		// The version ends at a space or line end and is not checked, so it may be empty.
		while (c != ' ' && c != EOF && c != '\r' && c != '\n') {
			ver += (char) c;
			c = istr.read();
		}

		// Skips the rest of the request line through its LF, so header reading starts on the next
		// line.
		while (c != '\n' && c != EOF) {
			c = istr.read();
		}

		super.read(istr); // read the message headers.
		// read stopped on the CR, LF or end of the blank line; this loop consumes through its LF
		// so the stream is left at the first body byte.
		c = lastRead;
		while (c != '\n' && c != EOF) {
			c = istr.read();
		}
		this.mMethod = method;
		this.mUri = uri;
		this.version = ver;
	}

	private void decodeParams(String strParams) throws HttpStatusException {
		if (strParams != null) {
			StringTokenizer st = new StringTokenizer(strParams, "&");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				int nPos = s.indexOf('=');

				if (nPos >= 0) {
					// Name and value are both decoded; a token without = is kept undecoded as a
					// key with an empty value.
					mProperties.add(decodePercent(s.substring(0, nPos)), decodePercent(s.substring(nPos + 1)));
				} else {
					mProperties.add(s, "");
				}
			}
		}
	}

	private String decodePercent(String str) throws HttpStatusException {
		try {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				switch (c) {
				case '%':
					// Each %XY becomes one char from the two hex digits, e.g. %41 gives A; a %
					// without two valid hex digits after it throws and becomes a bad request.
					sb.append((char) Integer.parseInt(str.substring(i + 1, i + 3), 16));
					i += 2;
					break;
				default:
					sb.append(c);
					break;
				}
			}
			return new String(sb.toString().getBytes());
		} catch (Exception e) {
			throw new HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "BAD REQUEST: Bad percent-encoding.\r\n"
					+ e.getMessage());
		}
	}

	/**
	 * The body: the Content-Length bytes that follow the header, or all up to the end of the stream
	 * when no length is given, however many reads they take.
	 */
	public String getTextInputString() throws IOException {
		InputStream in = mInputStream;
		long length = has(CONTENT_LENGTH) ? GetContentLength() : -1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[READ_BUFFER_LEN];
		int nRead;
		do {
			// Each read asks for at most what remains, so no bytes past the body are taken; e.g.
			// with Content-Length 3000 the reads ask for 2048, then 952.
			nRead = in.read(buf, 0, (int) (length < 0 ? buf.length : Math.min(buf.length, length - bytes.size())));
			if (nRead > 0) {
				bytes.write(buf, 0, nRead);
			}
		} while (nRead >= 0 && (length < 0 || bytes.size() < length));
		// Decoded with the platform default charset.
		return bytes.toString();
	}

	public String getPrefixFromURI() {
		// The search starts at index 1 to pass the leading slash; e.g. /get_device_info?x=1 has no
		// second slash, so the ? ends it and gives get_device_info, /a/b gives a, and an empty URI
		// gives an empty string.
		int nPos = mUri.indexOf('/', 1);
		if (nPos < 0) {
			nPos = mUri.indexOf('?');
		}
		if (nPos < 0) {
			nPos = mUri.length();
		}
		return nPos < 1 ? "" : mUri.substring(1, nPos);
	}

	public String getPrefixFromUriAndRemove() {
		int nPos = mUri.indexOf('/', 1);
		if (nPos < 0) {
			nPos = mUri.indexOf('?');
		}
		if (nPos < 0) {
			nPos = mUri.length();
		}
		String ret;
		if (nPos < 1) {
			ret = "";
		} else {
			ret = mUri.substring(1, nPos);
			// The remaining URI keeps the slash or ? that ended the prefix, e.g. /a/b becomes /b,
			// ready for the next call.
			mUri = mUri.substring(nPos);
		}
		return ret;
	}
}
