/*
 * Asks whether a remote request may proceed, or refuses it with a status.
 */
package com.torletro.http.server;

import com.torletro.http.server.HttpException.HttpStatusException;

public interface IHttpAccessControl {
	public boolean onRemoteRequestAccessPrivilege(HttpRequest request) throws HttpStatusException;
}
