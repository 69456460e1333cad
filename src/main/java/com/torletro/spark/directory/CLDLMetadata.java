package com.torletro.spark.directory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *The metadata of any Content Directory object.
 */
public class CLDLMetadata extends CLDLSkeleton
{
	/**
	 * Tag names are the keys used both in the value map and in the serialized output.
	 */
	private static final String TAG_CLASS = "upnp:class";
	private static final String TAG_DESCRIPTION = "cl:description";
	private static final String TAG_TITLE = "title";
	private static final String TAG_DATE_ADD = "cl:dateAdd";
	private static final String TAG_DATE_MOD = "cl:dateModified";
	private static final String TAG_ALBUM = "upnp:album";
	private static final String TAG_ARTIST ="upnp:artist";
	private static final String TAG_COMPOSER = "cl:composer";
	private static final String TAG_YEAR = "cl:year";
	private static final String TAG_TRACK = "upnp:originalTrackNumber";
	private static final String TAG_RES = "res";
	
	
    /**
     * Setters only ever store Strings or null, which is why the typed getters can cast.
     */
    private HashMap<String,Object> mMetadata = new HashMap<String,Object>();
	private ArrayList<Res> mRes = new ArrayList<Res>();

	/**
	 * Returns the metadata's title
	 * @return the metadata's title
	 */
	public String getTitle(){
		return (String)getMetadata(TAG_TITLE);
	}
	/**
	 * Specifies the metadata's title
	 * @param strTitle the metadata's title
	 */
	public void setTitle(String strTitle){
		setMetadata(TAG_TITLE, strTitle);
	}
	/**
	 * Returns the metadata's adding date
	 * @return the metadata's adding date
	 */
	public String getDateAdd() {
		return (String)getMetadata(TAG_DATE_ADD);		
	}
	/**
	 * Specifies the metadata's adding date
	 * @param strDateAdd the metadata's adding date
	 */
	public void setDateAdd(String strDateAdd){
		setMetadata(TAG_DATE_ADD, strDateAdd);
	}	
	/**
	 * Returns the metadata's modification date
	 * @return the metadata's modification date
	 */
	public String getDateMod() {
		return (String)getMetadata(TAG_DATE_MOD);		
	}
	/**
	 * Specifies the metadata's modification date
	 * @param strDateMod the metadata's modification date
	 */
	public void setDateMod(String strDateMod){
		setMetadata(TAG_DATE_MOD, strDateMod);
	}
	
	/**
	 * Returns the metadata's UPnP class
	 * @return the metadata's UPnP class
	 */
	public String getClas() {
		return (String)getMetadata(TAG_CLASS);		
	}
	/**
	 * Specifies the metadata's UPnP class
	 * @param strClass the metadata's UPnP class
	 */
	public void setClas(String strClass){
		setMetadata(TAG_CLASS, strClass);
	}
	
	/**
	 * Returns the metadata's artist
	 * @return the metadata's artist
	 */
	public String getArtist() {
		return (String)getMetadata(TAG_ARTIST);		
	}
	/**
	 * Specifies the metadata's artist
	 * @param strArtist the metadata's artist
	 */
	public void setArtist(String strArtist){
		setMetadata(TAG_ARTIST, strArtist);
	}	
	
	
	/**
	 * Returns the metadata's album
	 * @return the metadata's album
	 */
	public String getAlbum() {
		return (String)getMetadata(TAG_ALBUM);		
	}
	/**
	 * Specifies the metadata's album
	 * @param strAlbum the metadata's album
	 */
	public void setAlbum(String strAlbum){
		setMetadata(TAG_ALBUM, strAlbum);
	}

	
	/**
	 * Returns the metadata's track number
	 * @return the metadata's track number
	 */
	public String getTrack() {
		return (String)getMetadata(TAG_TRACK);		
	}
	/**
	 * Specifies the metadata's track number
	 * @param strTrack the metadata's track number
	 */
	public void setTrack(String strTrack){
		setMetadata(TAG_TRACK, strTrack);
	}
	
	/**
	 * Returns the metadata's composer
	 * @return the metadata's composer
	 */
	public String getComposer() {
		return (String)getMetadata(TAG_COMPOSER);		
	}
	/**
	 * Specifies the metadata's composer
	 * @param strComposer the metadata's composer
	 */
	public void setComposer(String strComposer){
		setMetadata(TAG_COMPOSER, strComposer);
	}


	/**
	 * Returns the metadata's year
	 * @return the metadata's year
	 */
	public String getYear() {
		return (String)getMetadata(TAG_YEAR);		
	}
	/**
	 * Specifies the metadata's year
	 * @param strYear the metadata's year
	 */
	public void setYear(String strYear){
		setMetadata(TAG_YEAR, strYear);
	}
	
	/**
	 * Returns the metadata's description
	 * @return the metadata's description
	 */
	public String getDescription() {
		return (String)getMetadata(TAG_DESCRIPTION);		
	}
	/**
	 * Specifies the metadata's description
	 * @param strDescription the metadata's description
	 */
	public void setDescription(String strDescription){
		setMetadata(TAG_DESCRIPTION, strDescription);
	}


	/**
	 * Returns the number of resources 
	 * @return the number of resources
	 */
	public int numRes() {
		return mRes.size();
	}
	
	/**
	 * @return all resources
	 */
	public ArrayList<Res> getAllRes()
	{
		// Returns the live list, not a copy; CLDLBrowseResult rewrites resource URLs through it.
		return mRes;
	}
	
	/**
	 * Returns a resource item
	 * @param nIndex the index of the resource
	 * @return the corresponding resource
	 */
	public Res getRes(int nIndex) {
		return mRes.get(nIndex);
	}
	/**
	 * Appends a resource item
	 * @param res the resource item
	 */
	public void addRes(Res res) {
		mRes.add(res);
	}
	
	/**
	 * Return the additional metadata determined by the tag name
	 * @param strTag the metadata's tag name
	 * @return the metadata's value
	 */
	public Object getMetadata(String strTag)
	{
		return mMetadata.get(strTag);
	}

	/**
	 * Set the additional metadata's tag name and value
	 * @param strTag the metadata's tag name
	 * @param strValue the metadata's value
	 */
	public void setMetadata(String strTag, String strValue)
	{
		// Stored as given: pack escapes it for JSON, xmlpack for XML.
		// A null value is stored as null, and pack then omits the tag as if it had never been set.
		mMetadata.put(strTag, strValue);
	}
	
	
	@Override
    public String pack() throws Exception
	{
		// Null fields are left out. Fields are added in this fixed order, and res is added only
		// when at least one resource exists.
		if (getTitle() != null)
			addPropValue(TAG_TITLE, getTitle());
        if (getDateAdd() != null)
        	addPropValue(TAG_DATE_ADD, getDateAdd());
        if (getDateMod() != null)
        	addPropValue(TAG_DATE_MOD, getDateMod());
		if (getClas() != null)
			addPropValue(TAG_CLASS, getClas());
		if (getAlbum() != null)
			addPropValue(TAG_ALBUM, getAlbum());
		if (getArtist() != null)
			addPropValue(TAG_ARTIST, getArtist());
		if (getComposer() != null)
			addPropValue(TAG_COMPOSER, getComposer());
		if (getYear() != null)
			addPropValue(TAG_YEAR, getYear());
		if (getTrack() != null)
			addPropValue(TAG_TRACK, getTrack());
		if (getDescription() != null)
			addPropValue(TAG_DESCRIPTION, getDescription());
		// The whole resource list is passed as one property; each Res packs itself.
		if (mRes.size() != 0)
			addPropValue(TAG_RES, getAllRes());

        return super.pack();
    }
	
	/**
	 * Writes the same fields as pack, in the same order, for XML output.
	 */
	@Override
    public String xmlpack(String nspace) throws Exception
	{
		if (getTitle() != null)
			addPropValue(TAG_TITLE, getTitle());
        if (getDateAdd() != null)
        	addPropValue(TAG_DATE_ADD, getDateAdd());
        if (getDateMod() != null)
        	addPropValue(TAG_DATE_MOD, getDateMod());
		if (getClas() != null)
			addPropValue(TAG_CLASS, getClas());
		if (getAlbum() != null)
			addPropValue(TAG_ALBUM, getAlbum());
		if (getArtist() != null)
			addPropValue(TAG_ARTIST, getArtist());
		if (getComposer() != null)
			addPropValue(TAG_COMPOSER, getComposer());
		if (getYear() != null)
			addPropValue(TAG_YEAR, getYear());
		if (getTrack() != null)
			addPropValue(TAG_TRACK, getTrack());
		if (getDescription() != null)
			addPropValue(TAG_DESCRIPTION, getDescription());
		if (mRes.size() != 0)
			addPropValue(TAG_RES, getAllRes());

        return super.xmlpack(nspace);
    }


	/**
	 * The resource class of an item object
	 *
	 */
	public static class Res extends CLDLSkeleton
	{
		/**
		 * One resource of an item, such as a media URL with its properties. Hidden tags are never
		 * read by pack or xmlpack, so they stay out of every response.
		 */
		public static final String TAG_URL = "url";
		public static final String TAG_ORIENTATION = "orientation";
		public static final String TAG_SIZE = "size";
		public static final String TAG_DURATION = "duration";
		public static final String TAG_PROTOCOL_INFO = "protocolInfo";
		public static final String TAG_RESOLUTION = "resolution";
		public static final String TAG_EXTENSION = "ext";
		public static final String TAG_SOURCE_PATH = "sourcePath";
		
		
		private HashMap<String,String> mResTags = new HashMap<String,String>();
		private HashMap<String,String> mHiddenTags = new HashMap<String,String>();

		/**
		 * Returns the tag's value
		 * @param strTag the tag
		 * @return the tag's value
		 */
		public String getTagValue(String strTag)
		{
			return mResTags.get(strTag);
		}

		/**
		 * Specifies the tag's value
		 * @param strTag the tag
		 * @param strValue the tag's value
		 */
		public void setTagValue(String strTag, String strValue)
		{
			mResTags.put(strTag, strValue);
		}
		
		/**
		 * Returns the tag's hidden value
		 * @param strTag the tag
		 * @return the tag's hidden value
		 */
		public String getHiddenTagValue(String strTag)
		{
			return mHiddenTags.get(strTag);
		}

		/**
		 * Specifies the tag's hidden value
		 * @param strTag the tag
		 * @param strValue the tag's hidden value
		 */
		public void setHiddenTagValue(String strTag, String strValue)
		{
			mHiddenTags.put(strTag, strValue);
		}


		@Override
	    public String pack() throws Exception
		{
			// Tags are emitted in HashMap iteration order, which is unspecified.
			Iterator<Map.Entry<String, String>> itr = mResTags.entrySet().iterator();
			while (itr.hasNext())
			{
				Map.Entry<String, String> entry = itr.next();
				addPropValue(entry.getKey(), entry.getValue());
			}
	        return super.pack();
	    }
		
		@Override
	    public String xmlpack(String nspace) throws Exception
		{
			Iterator<Map.Entry<String, String>> itr = mResTags.entrySet().iterator();
			while (itr.hasNext())
			{
				Map.Entry<String, String> entry = itr.next();
				addPropValue(entry.getKey(), entry.getValue());
			}
	        return super.xmlpack(nspace);
	    }
    }
}
