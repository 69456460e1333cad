/*
 * Gives its root container under a parent id, browses into a result, and opens item streams.
 */
package com.torletro.spark.directory;

public interface ICLDLBrowseHandler {
	public CLDLContainer getRootContainer(String parentId);

	public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException;

	public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg);
}
