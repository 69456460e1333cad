/*
 * Builds the reply on the session's socket: status and fields are set first, then
 * getSendContentStream writes the status line and header and hands back the raw socket stream for
 * the body. Fields added after that call are never sent.
 */
package com.torletro.http.server;

import java.io.OutputStream;
import java.io.PrintWriter;

import com.torletro.http.server.HttpException.HttpStatusException;

public class HttpResponse extends HttpMessage {
	
	public CLHttpStatus status;
	private CLHttpServer.HttpServerSession mSession;
	
	public HttpResponse(CLHttpServer.HttpServerSession session) {
		this.mSession = session;
		this.status = CLHttpStatus.HTTP_OK;
	}
	public OutputStream getSendContentStream() throws HttpStatusException {
		try {
			OutputStream out = this.mSession.GetOutputStream();
			this.writeHeader(out);
			return out;
		}
		catch (Exception ex) {
			throw new HttpStatusException(CLHttpStatus.HTTP_INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}
	@Override
	public void writeHeader(OutputStream out) {
		PrintWriter writer = new PrintWriter(out);
		// Written and flushed before the fields, since the superclass writes through its own
		// writer on the same stream.
		writer.write(version + ' ' + status + NEW_LINE);
		writer.flush();
		super.writeHeader(out);
		// The blank line that ends the header goes after the fields, so body bytes written next
		// start the body.
		writer.write(NEW_LINE);
		writer.flush();
	}
	
	public String getLocalRootUrl() {
		return this.mSession.getLocalRootUrl();
	}
}
