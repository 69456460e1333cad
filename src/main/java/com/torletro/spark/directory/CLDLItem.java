package com.torletro.spark.directory;

/**
 * The item object of Content Directory.
 */

public class CLDLItem extends CLDLObject
{
	private static final String VALUE_TYPE_ITEM = "item";
	
	/**
	 * Constructor
	 * @param strId the item's object ID
	 * @param strParentId the parent container's object ID
	 * @param metadata the associated metadata
	 * @param strRestricted the item's restriction
	 */
	public CLDLItem(String strId, String strParentId, CLDLMetadata metadata, String strRestricted)
	{
		// The metadata is held by reference, so later edits to it, such as URL prefixing of its
		// resources, show up in this item.
		super(strId, strParentId, strRestricted);
		setMetadata(metadata);
	}

	@Override
	public String pack() throws Exception
	{
		// The type marker "item" is added before the base class packs.
		addPropValue(TAG_TYPE, VALUE_TYPE_ITEM);
		return super.pack();
	}
	
	@Override
	public String xmlpack(String nspace) throws Exception
	{
		return "<item" + super.xmlpack(nspace) + "</item>";
	}
}
