/*
 * Decides whether a remote HTTP request may proceed: either every request passes, or the request's
 * passKey parameter must equal the stored password, and anything else is refused with an HTTP 401
 * status exception. The setters can change both settings at runtime, and each check reads the
 * current values.
 */
package com.torletro.spark.access;

import com.torletro.http.server.CLHttpStatus;
import com.torletro.http.server.HttpException;
import com.torletro.http.server.HttpRequest;
import com.torletro.http.server.IHttpAccessControl;
import com.torletro.spark.utilities.Logger;

public class AccessManager implements IHttpAccessControl {
	
	private static final String TAG = "AccessManager";
	private static final String AUTH_PARAM_KEYWORD = "passKey";
	
	private boolean mAlwaysAllow = false;
	private String mPassword = "";
	
	public AccessManager(boolean bAlwaysAllow, String strPassword) {
		mAlwaysAllow = bAlwaysAllow;
		mPassword = strPassword;
	}
	
	@Override
	public boolean onRemoteRequestAccessPrivilege(HttpRequest httpRequest) throws HttpException.HttpStatusException {
		Logger.debug(TAG, "onRemoteRequestAccessPrivilege");
		
		if (!mAlwaysAllow) {
			String strPassWord = httpRequest.getParam(AUTH_PARAM_KEYWORD);
			// A missing or empty passKey is refused before the comparison, so an empty stored
			// password never grants access, and a null stored password fails the equals check.
			if (strPassWord == null || strPassWord.length() == 0 || 
				strPassWord.equals(mPassword) == false) {
				throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_UNAUTHORIZED, "UNAUTHORIZED");
			}
		}
		
		return true;
	}
	
	public void setAlwaysAllow(boolean bAlwaysAllow) {
		mAlwaysAllow = bAlwaysAllow;
	}
	
	public void setPassword(String strPassword) {
		mPassword = strPassword;
	}
	
	public boolean isAlwaysAllow() {
		return mAlwaysAllow;
	}
	
	public String getPassword() {
		return mPassword;
	}
}
