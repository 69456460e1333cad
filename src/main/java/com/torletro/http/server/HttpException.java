/*
 * Groups the server's exception types: HttpMessageException for malformed messages,
 * HttpNoMessageException for a connection that ends before any request byte, and
 * HttpStatusException, which carries the status the error response is sent with.
 */
package com.torletro.http.server;

public class HttpException {

	public static class HttpNoMessageException extends HttpMessageException {
		public HttpNoMessageException() {
			super("Http No Message Exception");
		}
	}

	public static class HttpMessageException extends Exception {
		protected Exception _subException = null;

		public HttpMessageException(String msg) {
			super(msg);
		}

		public Exception GetSubException() {
			return this._subException;
		}
	}

	public static class HttpStatusException extends HttpMessageException {
		public CLHttpStatus status;

		public HttpStatusException(CLHttpStatus status, String msg) {
			super(msg);
			this.status = status;
		}

		public HttpStatusException(CLHttpStatus status, Exception subException) {
			super(subException.getMessage());
			this.status = status;
			this._subException = subException;
		}
	}

}
