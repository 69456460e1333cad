/*
 * Serves one request into its response, or fails with an HTTP status.
 */
package com.torletro.http.server;

import com.torletro.http.server.HttpException.HttpStatusException;

public interface IHttpRequestHandler {
	public boolean handleRequest(HttpRequest request, HttpResponse response) throws HttpStatusException;
}
