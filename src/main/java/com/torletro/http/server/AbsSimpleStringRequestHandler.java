/*
 * Base for request handlers whose reply is a single string: it checks access, reads a POST body as
 * text, asks the subclass for the reply and writes it with a content type chosen from the path or
 * the reply text. Subclasses implement only getRequestResponseString, and a null access control is
 * replaced by one that admits every request.
 */
package com.torletro.http.server;

import java.io.IOException;
import java.io.OutputStream;

import com.torletro.http.server.HttpException.HttpStatusException;

public abstract class AbsSimpleStringRequestHandler implements IHttpRequestHandler {
	private IHttpAccessControl mAccessControl = null;

	public AbsSimpleStringRequestHandler(IHttpAccessControl control)
	{
		this.mAccessControl = control == null ? new DummyAccessControl() : control;
	}
	public boolean handleRequest(HttpRequest request, HttpResponse response) throws HttpStatusException {
		
		if (this.mAccessControl != null)
		{
			// A refused request ends here with a bad-request status, before any body is read.
			if (!this.mAccessControl.onRemoteRequestAccessPrivilege(request))
			{
				throw new HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "BAD REQUEST: ACCESS NOT PERMITTED");
			}
		}
		
		String method = request.getMethod();
		// GET and other methods hand the subclass an empty string; only POST reads the body.
		String inputString = "";
		if (method.equals(HttpRequest.HTTP_POST))
		{
			try {
				inputString = request.getTextInputString();
			} catch (IOException e) {
				// a body that cannot be read is treated as empty
			}
		}
		String resp = this.getRequestResponseString(request, inputString);
		if (resp != null)
		{
			// getBytes uses the platform default charset, so Content-Length counts bytes, not
			// characters; an empty reply sends no length field.
			byte[] buf = resp.getBytes();
			long length = buf.length;
			if (length > 0) {
				response.setContentLength(length);
			}
			// The type is picked in order: a first path segment of get_device_info gets JSON, else
			// a reply containing xml version gets XML, else plain text.
			if (request.getPrefixFromURI().equals("get_device_info")) {
				response.setContentType("application/json");
			}
			else if (resp.indexOf("xml version") >= 0) {
				response.setContentType("text/xml");
			}
			else {
				response.setContentType("text/plain");
			}
			response.add("EXT", "");
			OutputStream out = response.getSendContentStream();
			try {
				out.write(buf);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns true even when resp is null, and then nothing at all, not even a status line, is
		// written.
		return true;
	}
	
	public abstract String getRequestResponseString(HttpRequest request, String requestString) throws HttpStatusException;
	
	private static class DummyAccessControl implements IHttpAccessControl {
		@Override
		public boolean onRemoteRequestAccessPrivilege(HttpRequest request) throws HttpStatusException {
			return true;
		}
	}
}
