package com.torletro.spark.directory;

/**
 * The container object of Content Directory
 */


public class CLDLContainer extends CLDLObject
{
	private static final String VALUE_TYPE_CONTAINER = "container";
	private static final String TAG_CHILD_COUNT = "childCount";
	
	/**
	 * Constructor
	 * @param strId the container's object ID
	 * @param strParentId the parent container's object ID
	 * @param nChildCount the container's child object count
	 * @param strTitle the container's title
	 * @param strRestricted the container's restriction
	 */
	public CLDLContainer(String strId, String strParentId, int nChildCount, String strTitle, String strRestricted)
	{
		super(strId, strParentId, strRestricted);
		setChildCount(nChildCount);
		
		CLDLMetadata metadata = new CLDLMetadata();
		metadata.setTitle(strTitle);
		metadata.setClas("object.container");
		
		setMetadata(metadata);
	}
	
	/**
	 * Set the container's child count.
	 * @param nChildCount the container's child count
	 */
	public void setChildCount(int nChildCount)
	{
		mAttributes.setAttribute(TAG_CHILD_COUNT, String.valueOf(nChildCount));
	}

	/**
	 * Get the container's child count.
	 * @return the container's child count
	 */
	public int getChildCount()
	{
		return Integer.valueOf(mAttributes.getAttribute(TAG_CHILD_COUNT));
	}

	@Override
	public String pack() throws Exception
	{
		// The type marker is added before the base class packs, so it appears alongside the
		// attributes and metadata.
		addPropValue(TAG_TYPE, VALUE_TYPE_CONTAINER);
		return super.pack();
	}	
	
	@Override
	public String xmlpack(String nspace) throws Exception
	{
		return "<container" + super.xmlpack(nspace) + "</container>";
	}
}
