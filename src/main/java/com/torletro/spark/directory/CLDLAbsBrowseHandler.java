package com.torletro.spark.directory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles the DLNA browse traversal
 */

public abstract class CLDLAbsBrowseHandler implements ICLDLBrowseHandler
{
	/**
	 * Static, so the flag is shared by every handler; setting it through any instance changes it
	 * for all of them.
	 */
	protected static boolean		mbAPIVersion20 = false;
	
	
	private String						mIdPrefix = "";
	private String						mName = "";
	private Object						mLockHandlers = new Object();
	private HashMap<String, ICLDLBrowseHandler> mHandlers = null;
	
	
	/**
	 * 
	 * @param strPrefix the prefix of this container(or device)
	 * @param strName the name of this container(or device)
	 */
	public CLDLAbsBrowseHandler(String strPrefix, String strName)
	{
		mIdPrefix = strPrefix;		
		mName = strName;
	}
	
	@Override
	public CLDLContainer getRootContainer(String strParentId)
	{
		// The root container's ID is this handler's prefix, its child count is -1, and restricted
		// is "1".
		return new CLDLContainer(mIdPrefix, strParentId, -1, mName, "1");
	}
	
	
	@Override
    public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException
    {
		// A null, empty, "0" or own-prefix ID lists the registered sub handlers instead of routing
		// to one.
		if (arg.id == null || arg.id.length() == 0 ||
			arg.id.equals("0") || arg.id.equals(getPrefix())) {
			browseRoot(arg, result);
		} else {
			Map.Entry<String, ICLDLBrowseHandler> entry = getHandlerEntry(arg);
			if (entry == null) {
				throw new CLDLException.CLDLNoSuchObjectException("No Such Object: " + arg.fullId);
			}
			
			if (arg != null)
			{
				// strip the namespace from the path (arg.getId())
				String strPath = entry.getKey();
				if (strPath != null && strPath.length() > 0)
				{
					try {
						// Strips "prefix_" from the ID; e.g. prefix "dev1" and ID "dev1_12" give
						// "12". If the ID equals the prefix, substring(5) on a 4-character string
						// throws, and the ID becomes "".
						arg.setId(arg.getId().substring(strPath.length() + "_".length()));
					} catch(IndexOutOfBoundsException e) {
						// Id is exactly the same as get path
						arg.setId("");
					}
				}
				
				// The sub handler sees relative IDs, so its results are re-prefixed to route back
				// here. The caller's arg keeps the stripped ID afterwards.
				entry.getValue().browse(arg, result);

				// append namespace to the result list from each sub handler
				if (strPath != null && strPath.length() > 0)
					result.appendObjectIdPrefix(strPath);
			}
		}
    }
	
	/**
	 * sets DLNA API version 2.0 is enable
	 * @param bAPI20
	 */
	public void setAPIVersion20(boolean bAPI20)
	{
		mbAPIVersion20 = bAPI20;
	}
	
	/**
	 * returns DLNA API version 2.0 is enable
	 * @return true/false
	 */
	public boolean isAPIVersion20()
	{
		return mbAPIVersion20;
	}
    
    /**
     * According to the request, returns an inputstream for the media file.
     * 
     * @param arg
     * @return
     */
    @Override
    public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg)
    {
        UPnPItemInputStream its = null;
        if (arg != null)
        {
            // strip the namespace from the path (arg.getId())
            Map.Entry<String, ICLDLBrowseHandler> entry = getHandlerEntry(arg);
            if(entry!=null){
                String strPath = entry.getKey();
                if (strPath != null && strPath.length() > 0)
                {
                    try {
                        arg.setId(arg.getId().substring(strPath.length() + "_".length()));
                    } catch(IndexOutOfBoundsException e) {
                        // Id is exactly the same as get path
                        arg.setId("");
                    }
                }
                its = entry.getValue().getItemInputStream(arg);
            }           
        }
        return its;        
    }
	
    /**
     * Returns the registered prefix that the ID equals or begins with, followed by "_", so one
     * prefix that begins another does not take its IDs. Requires a prior addSubHandler, which
     * creates mHandlers.
     */
    private Map.Entry<String, ICLDLBrowseHandler> getHandlerEntry(CLDLBrowseArgument arg){
        Iterator<Map.Entry<String, ICLDLBrowseHandler>> itr = mHandlers.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String, ICLDLBrowseHandler> e = itr.next();
            if (arg.id.equals(e.getKey()) || arg.id.startsWith(e.getKey() + "_")) {
                return e;
            }
        }
        return null;
    }
    
    
    
	/**
	 * Pages over the sub handlers in map order: skips startIndex entries and stops at returnCount
	 * when it is positive. E.g. 5 handlers, startIndex 2, returnCount 2 add the 3rd and 4th, with
	 * totalMatches 5.
	 */
	private void browseRoot(CLDLBrowseArgument arg, CLDLBrowseResult result) {
	    int i = 0;
		int currentNum = 0;
		Iterator<Map.Entry<String, ICLDLBrowseHandler>> itr = mHandlers.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, ICLDLBrowseHandler> e = itr.next();
			if (i++ < arg.startIndex)
				continue;
			
			if (arg.returnCount > 0 && currentNum >= arg.returnCount)
				break;
			
			// Each root container's parent ID is the requested ID.
			result.add(e.getValue().getRootContainer(arg.getId()));
			++currentNum;
		}
			
		result.setTotalMatches(mHandlers.size());	
	}
	
	/**
	 * Returns the prefix to indicate different containers(or servers) in the object ID
	 * @return the prefix
	 */
	public String getPrefix() {
		return mIdPrefix;
	}
	
	/**
	 * Registers a sub handler under its own prefix
	 * @param handler the sub handler
	 */
	public void addSubHandler(CLDLAbsBrowseHandler handler) {
		addSubHandler(handler.getPrefix(), handler);
	}
	
	/**
	 * Registers a sub handler under the given prefix
	 * @param strPathSegment the prefix
	 * @param handler the sub handler
	 */
	public void addSubHandler(String strPathSegment, ICLDLBrowseHandler handler) {
		// The map is created on first registration. Registering an existing prefix replaces its
		// handler.
		synchronized (mLockHandlers)
		{
			if (mHandlers == null)
				mHandlers = new HashMap<String, ICLDLBrowseHandler>();
		}
		mHandlers.put(strPathSegment, handler);		
	}
	
	/**
	 * Removes the sub handler registered under the given prefix
	 * @param strPathSegment the prefix
	 */
	public void removeSubHandler(String strPathSegment) {
		// Removing an unknown prefix, or removing before any registration, does nothing.
		if (mHandlers != null)
			mHandlers.remove(strPathSegment);
	}
}
