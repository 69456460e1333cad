/*
 * Base for Content Directory entries: the ID, parent ID and restriction are string attributes in a
 * CLDLAttributes, and the metadata is held separately. pack and xmlpack register the attributes
 * and, when set, the metadata as nested properties, then let the superclass render JSON or XML.
 * Containers and items add their type or wrap the XML output around this.
 */
package com.torletro.spark.directory;

/**
 * The basic Content Directory Object 
 */


public class CLDLObject extends CLDLSkeleton
{
	protected static final String TAG_TYPE = "type";
	private static final String TAG_ID = "id";	
	private static final String TAG_PARENT_ID = "parentID";
	private static final String TAG_RESTRICTED = "restricted";
	private static final String TAG_METADATA = "metadata";
	private static final String TAG_ATTRIBUTES = "attributes";
	
	protected CLDLAttributes mAttributes = new CLDLAttributes();

	private CLDLMetadata mMetadata = null;
	private Object mMetadataLock = new Object();

	protected CLDLObject(String strId, String strParentId, String strRestricted)
	{
		// attributes
		mAttributes.setAttribute(TAG_RESTRICTED, strRestricted);
		mAttributes.setAttribute(TAG_ID, strId);
		mAttributes.setAttribute(TAG_PARENT_ID, strParentId);
	}

	/**
	 * @return the object ID
	 */
	public String getId()
	{ 
		return mAttributes.getAttribute(TAG_ID); 
	}
	/**
	 * @param strId the object ID
	 */
	public void setId(String strId)
	{
		// CLDLBrowseResult.appendObjectIdPrefix rewrites the ID through this setter, so under
		// prefix "dev" an ID "3" becomes "dev_3".
		mAttributes.setAttribute(TAG_ID, strId);
	}
	
	/**
	 * @return the object ID of the parent container
	 */
	public String getParentId()
	{
		return mAttributes.getAttribute(TAG_PARENT_ID); 
	}
	/**
	 * @param strParentId the object ID of the parent container
	 */
	public void setParentId(String strParentId) {
		// appendObjectIdPrefix sets this to the bare prefix when the parent ID is null or empty,
		// giving "dev", and to "dev_0" for a parent "0".
		mAttributes.setAttribute(TAG_PARENT_ID, strParentId);
	}
	
	/**
	 * @return the restriction
	 */
	public String getRestricted()
	{ 
		return mAttributes.getAttribute(TAG_RESTRICTED); 
	}
	/**
	 * @param strRestricted the restriction
	 */
	public void setRestricted(String strRestricted) {
		mAttributes.setAttribute(TAG_RESTRICTED, strRestricted);
	}
	
	/**
	 * @param metadata the metadata
	 */
	protected void setMetadata(CLDLMetadata metadata)
	{
		synchronized(mMetadataLock)
		{
			mMetadata = metadata;
		}
	}
	
	/**
	 * @return the metadata
	 */
	public CLDLMetadata getMetadata()
	{
		return mMetadata;
	}
	
	@Override
    public String pack() throws Exception
	{
		if (mAttributes != null) {
			addPropValue(TAG_ATTRIBUTES, mAttributes);
		}
		
		if (mMetadata != null) {
			addPropValue(TAG_METADATA, mMetadata);
		}
		return super.pack();
	}	
	
	@Override
    public String xmlpack(String nspace) throws Exception
	{
		if (mAttributes != null) {
			addPropValue(TAG_ATTRIBUTES, mAttributes);
		}
		
		if (mMetadata != null) {
			addPropValue(TAG_METADATA, mMetadata);
		}
		return super.xmlpack(nspace);
	}	
	
	/**
	 * Returns null when no metadata has been set, instead of failing on the missing object.
	 */
	public String getTitle() {
		return mMetadata!= null ? mMetadata.getTitle() : null;
	}
}
