package com.torletro.spark.directory;

/**
 * The arguments of one browse: the id as the handler at hand sees it (sub handlers strip their
 * prefix from it), the id as requested, and the paging window.
 */
public class CLDLBrowseArgument {
	public String id = null;
	public String fullId = null;
	public long startIndex = 0;
	public long returnCount = -1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
