package com.torletro.spark.directory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The browsing result when processing a Content Directory's Browse action
 */
public class CLDLBrowseResult
{
	private static final String TAG_NUMBER_RETURNED = "numberReturned";
	private static final String TAG_TOTAL_MATCHES = "totalMatches";
	private static final String TAG_UPDATE_ID = "updateId";
	
	private ArrayList<CLDLObject> mList = new ArrayList<CLDLObject>();
	private int					   mTotalMatches;
	private long				   mUpdateId;
	
	
	/**
	 * Appends an ContentDirectory Object
	 * @param obj the ContentDirectory Object (container or item)
	 */
	public void add(CLDLObject obj)
	{
		mList.add(obj);
	}
	
	/**
	 * Returns the number of ContentDirectory Objects
	 * @return the number of ContentDirectory Objects
	 */
	public int size()
	{
		return mList.size();
	}
	
	/**
	 * Returns a ContentDirectory Object
	 * @param nIndex the index of the ContentDirectory Object
	 * @return the corresponding ContentDirectory Object
	 */
	public CLDLObject get(int nIndex)
	{
		return mList.get(nIndex);
	}
	
	/**
	 * Returns the number of ContentDirectory Objects that match in this container(or device).
	 * @return the number of ContentDirectory Objects
	 */
	public int getTotalMatches()
	{
		return mTotalMatches;
	}
	
	/**
	 * Specifies the number of ContentDirectory Objects that match in this container(or device)
	 * @param nTotalMatches the number of ContentDirectory Objects
	 */
	public void setTotalMatches(int nTotalMatches)
	{
		mTotalMatches = nTotalMatches;
	}
	
	/**
	 * Returns the ContentDirectory update ID
	 * @return the ContentDirectory update ID
	 */
	public long getUpdateId()
	{
		return mUpdateId;
	}

	/**
	 * Sets the ContentDirectory update ID
	 * @param nUpdateId the ContentDirectory update ID
	 */
	public void setUpdateId(long nUpdateId)
	{
		mUpdateId = nUpdateId;
	}

	/**
	 * Appends a prefix to the object ID of each ContentDirectory Object, and specifies its parent id.
	 * @param strPrefix the prefix to uniquely identify ContentDirectory Objects between different devices
	 */
	public void appendObjectIdPrefix(String strPrefix)
	{
		// E.g. prefix "dev1", ID "12", parent "5" give "dev1_12" and "dev1_5". A null or empty
		// parent becomes "dev1" itself, the ID of that handler's root container. Nested handlers
		// each call this as results return, so the outer prefix ends up first: "a_b_12".
		Iterator<CLDLObject> itr = mList.iterator();
		while(itr.hasNext())
		{
			CLDLObject item = itr.next();
			item.setId(strPrefix + "_" + item.getId());
			String strParentId = item.getParentId();
			strParentId = strPrefix + ((strParentId == null || strParentId.length() == 0) ? "" : "_" + item.getParentId());
			item.setParentId(strParentId);
			
			// for resource
			if (item instanceof CLDLItem)
			{
				CLDLItem itemRes = (CLDLItem)item;
				ArrayList<CLDLMetadata.Res> arrRes = itemRes.getMetadata().getAllRes();
				Iterator<CLDLMetadata.Res> itrRes = arrRes.iterator();
				while(itrRes.hasNext())
				{
					CLDLMetadata.Res res = itrRes.next();
					// Resource URLs get the same prefix so stream requests route through the same
					// handlers as browse requests.
					res.setTagValue(CLDLMetadata.Res.TAG_URL, strPrefix +"_"+res.getTagValue(CLDLMetadata.Res.TAG_URL));
				}
			}
		}
	}
	
	/**
	 * Generates, from its installed ContentDirectory Objects, a JSON object of BrowseResponse.
	 * @return the JSON object of BrowseResponse
	 */
	public String pack() throws Exception
	{
		// Builds the BrowseResponse JSON. numberReturned is the list size and totalMatches the
		// value set by the handler, and updateId the value of setUpdateId, all written as strings.
		StringBuilder sb = new StringBuilder();
		sb.append("{\r\n\t\"browseResponse\" : {\r\n\t\t\"result\" : [");
		
		int nNumber = size();
		for (int i = 0; i < nNumber; ++i)
		{
			CLDLObject obj = get(i);
			// A comma follows every element but the last; an empty list gives an empty array.
			if (i+1 < nNumber)
				sb.append(obj.pack() + ",\r\n");
			else
				sb.append(obj.pack() + "\r\n");
		} 
		
		sb.append("\t\t],\r\n");
		sb.append("\t\t\""+TAG_NUMBER_RETURNED+"\" : \""+nNumber+"\",\r\n");
		sb.append("\t\t\""+TAG_TOTAL_MATCHES+"\" : \""+mTotalMatches+"\",\r\n");
		sb.append("\t\t\""+TAG_UPDATE_ID+"\" : \""+mUpdateId+"\"\r\n");
		sb.append("\t}\r\n");
		sb.append("}\r\n");

		return sb.toString();
	}	
}
