/*
 * HTTP statuses the server answers with. Each pairs a numeric code with its reason phrase, and
 * toString joins them into status-line text such as "404 Not Found".
 */
package com.torletro.http.server;

public enum CLHttpStatus {
	HTTP_OK(200, "OK"),
	HTTP_PARTIAL_CONTENT(206, "Partial Content"),
	HTTP_BAD_REQUEST(400, "Bad Request"),
	HTTP_UNAUTHORIZED(401, "Unauthorized"),
	HTTP_NOT_FOUND(404, "Not Found"),
	HTTP_REQUESTED_RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
	HTTP_INTERNAL_SERVER_ERROR(500, "Internal Server Error");

	private final int mCode;
	private final String mReason;

	CLHttpStatus(int code, String reason) {
		this.mCode = code;
		this.mReason = reason;
	}

	public int getCode() {
		return mCode;
	}

	// the text of a status line: "200 OK"
	@Override
	public String toString() {
		return mCode + " " + mReason;
	}
}
