package com.torletro.http.server;

import com.torletro.http.server.HttpException.HttpStatusException;

public interface IHttpCommander {
	/** @return the handler of the request, or null when the request is not this commander's */
	public IHttpRequestHandler createRequestHandler(HttpRequest request) throws HttpStatusException;
}
