/*
 * Holds an object's string attributes by key and, on pack, passes each entry to the inherited
 * addPropValue before the superclass renders them; entry order follows the HashMap and is not
 * fixed.
 */
package com.torletro.spark.directory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The attributes of a Content Directory object
 */

public class CLDLAttributes extends CLDLSkeleton
{
	private HashMap<String, String> mAttributes = new HashMap<String, String>();

	public String getAttribute(String strKey){
		return mAttributes.get(strKey);
	}
	public void setAttribute(String strKey, String strValue){
		mAttributes.put(strKey, strValue);
	}

	@Override
	public String pack() throws Exception
	{
		Iterator<Map.Entry<String, String>> itr = mAttributes.entrySet().iterator();
		while (itr.hasNext())
		{
			Map.Entry<String, String> entry = itr.next();
			addPropValue(entry.getKey(), entry.getValue());
		}
		
		return super.pack();
	}	
}
