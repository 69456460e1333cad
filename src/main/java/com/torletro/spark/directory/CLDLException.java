/*
 * Checked directory errors; the nested subclass marks a requested object that does not exist.
 */
package com.torletro.spark.directory;

public class CLDLException extends Exception {
	public CLDLException(String msg) {
		super(msg);
	}

	public static class CLDLNoSuchObjectException extends CLDLException {
		public CLDLNoSuchObjectException(String msg) {
			super(msg);
		}
	}
}
