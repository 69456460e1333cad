/*
 * Collects tagged properties in an ordered list and serializes them either as JSON-style text or
 * as XML fragments. Subclasses call addPropValue with a tag and a value that is a nested skeleton,
 * a string, an integer or a list. pack and xmlpack then walk the list, recursing into nested
 * skeletons, and drop the list afterwards so the next pack starts empty. The XML path works in
 * modes chosen by a string: attribute lists, metadata child elements, resource elements, or
 * handing nested attribute and metadata objects their own packing. Values placed into XML text are
 * escaped by forXML.
 */
package com.torletro.spark.directory;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;

public abstract class CLDLSkeleton {

	private static final String TAG = "CLDLSkeleton";

	/**
	 * Pairs a tag with a value. The constructor admits only the four types packValue can write, so
	 * an unsupported type fails when it is added rather than while packing.
	 */
	public static class PropValue {
		private String mTag;
		private Object mValue;

		public PropValue(String tag, Object value) throws Exception {
			// A null value is stored as an empty string, so it packs as an empty quoted string or
			// an empty attribute.
			if (value == null) {
				value = "";
			} else if (!(value instanceof CLDLSkeleton)
					&& !(value instanceof String) && !(value instanceof Integer)
					&& !(value instanceof ArrayList)) {
				throw new Exception("Invalid Argument");
			}
			mTag = tag;
			mValue = value;
		}
	}

	/**
	 * Null until the first addPropValue and again after each pack; entries keep insertion order,
	 * which is the output order.
	 */
	protected ArrayList<PropValue> mPropValueList;
	protected Object mPropValuesLock = new Object();

	protected void addPropValue(String tag, Object value) throws Exception {
		synchronized (mPropValuesLock) {
			if (mPropValueList == null) {
				mPropValueList = new ArrayList<PropValue>();
			}
			mPropValueList.add(new PropValue(tag, value));
		}
	}

	public CLDLSkeleton() {
	}
	/**
	 * Holds the url taken from a url entry in res mode until the last entry writes it as element
	 * content; the field keeps its value between calls.
	 */
	private String mUrl = "";
	
	/**
	 * The subclasses add their properties on each pack, so the list is dropped once packed and the
	 * next pack starts from none.
	 */
	public String pack() throws Exception {
		String packed = packArray();
		mPropValueList = null;
		return packed;
	}
	public String xmlpack(String pt) throws Exception {
		String packed = xmlpackArray(pt);
		mPropValueList = null;
		return packed;
	}

	/**
	 * The list must have been built since the last pack, because a null list throws in the loop.
	 * Entries are joined by a comma and CRLF, so one String entry with tag a and value x gives
	 * three lines: {, "a" : "x", }.
	 */
	public String packArray() throws Exception {
		StringBuilder sb = new StringBuilder();

		sb.append("{" + "\r\n");
		StringBuilder sb2;
		int i = 0;

		for (PropValue po : mPropValueList) {
			sb2 = new StringBuilder();
			packValue(sb2, po);
			sb.append(sb2.toString());
			if (++i < mPropValueList.size()) {
				sb.append(",\r\n");
			} else
				sb.append("\r\n");
		}
		sb.append("}");
		return sb.toString();
	}

	private void packValue(StringBuilder sb, PropValue po) throws Exception {
		if (po.mValue instanceof CLDLSkeleton) {
			// A nested skeleton is written through its own pack, which also clears that child's
			// list.
			sb.append("\"").append(po.mTag).append("\" : ")
					.append(((CLDLSkeleton) (po.mValue)).pack());
		} else if (po.mValue instanceof String) {
			// backslashes and double quotes are escaped, as a JSON string needs
			sb.append("\"").append(po.mTag).append("\" : \"")
					.append(((String) (po.mValue)).replace("\\", "\\\\").replace("\"", "\\\""))
					.append("\"");
		} else if (po.mValue instanceof Integer) {
			// Integers are written unquoted.
			sb.append("\"").append(po.mTag).append("\" : ")
					.append(po.mValue);
		} else if (po.mValue instanceof ArrayList<?>) {
			sb.append("\"").append(po.mTag).append("\" : [\r\n");
			ArrayList<Object> al = (ArrayList<Object>) (po.mValue);
			int i = 0;
			// Only CLDLSkeleton elements are written, each as an untagged object, so the list
			// packs as an array of objects.
			for (Object o : al) {
				if (o instanceof CLDLSkeleton) {
					sb.append(((CLDLSkeleton) (o)).pack());
					if (++i < al.size()) {
						sb.append(",\r\n");
					} else
						sb.append("\r\n");
				}
			}
			sb.append("]");
		}
	}

	/**
	 * pt picks the mode. In attributes mode each entry becomes name="value" and the last one adds
	 * > to end a start tag the caller has opened, so entries id=1 and title=A give id="1" then
	 * title="A">. In metadata mode each entry is a child element. In res mode the url entry is
	 * held back and written as content after the closing > of the last entry. Any other pt lets
	 * nested attribute or metadata objects pack themselves.
	 */
	public String xmlpackArray(String pt) throws Exception {
		
		StringBuilder sb = new StringBuilder();

		StringBuilder sb2;
		int i = 0;

		for (PropValue po : mPropValueList) {
			sb2 = new StringBuilder();
			if(pt.equals("attributes"))
			{
				packAttribute(sb2, po);
				if (++i < mPropValueList.size()) {
					sb.append(sb2.toString()).append("\r\n");
				} else
					sb.append(sb2.toString()).append(">").append("\r\n");
			}
			else if(pt.equals("metadata"))
			{
				packMetadata(sb2, po);
				sb.append(sb2.toString()).append("\r\n");
			}
			else if(pt.equals("res"))
			{
				// the url becomes the element content, not an attribute
				if(po.mTag.equalsIgnoreCase("url"))
				{
					mUrl = po.mValue.toString();
					// When url is the last entry it still closes the start tag and writes itself
					// as the content.
					if (++i >= mPropValueList.size()) {
						sb.append(sb2.toString()).append(">").append(mUrl).append("\r\n");
					}
				}
				else
				{
					packRes(sb2, po);
					if (++i < mPropValueList.size()) {
						sb.append(sb2.toString()).append("\r\n");
					} else
						sb.append(sb2.toString()).append(">").append(mUrl).append("\r\n");
				}
			}
			else
			{
				xmlpackValue(sb2, po);
				sb.append(sb2.toString());
			}
			
		}
		return sb.toString();
	}

	private void xmlpackValue(StringBuilder sb, PropValue po) throws Exception {
		// String values produce nothing in this mode; nested CLDLAttributes and CLDLMetadata pack
		// in the mode named by their own tag.
		if(!(po.mValue instanceof String))
		{
			if(po.mValue instanceof CLDLAttributes)
			{
				sb.append(((CLDLAttributes) (po.mValue)).xmlpack(po.mTag));
			}
			else if(po.mValue instanceof CLDLMetadata)
			{
				sb.append(((CLDLMetadata) (po.mValue)).xmlpack(po.mTag));
			}
		}
	}

	/**
	 * The value must be a String, since it is cast before escaping.
	 */
	private void packAttribute(StringBuilder sb, PropValue po) throws Exception {
		sb.append(" "+po.mTag).append("=\"")
		.append(forXML((String) (po.mValue))).append("\"");
	}
	private void packMetadata(StringBuilder sb, PropValue po) throws Exception {
		if (po.mValue instanceof String) {
			sb.append("<"+po.mTag+">").append(forXML((String) (po.mValue))).append("</"+po.mTag+">");
		} else if (po.mValue instanceof ArrayList<?>) {
			ArrayList<Object> al = (ArrayList<Object>) (po.mValue);
			// Each listed skeleton is wrapped in <res and </res>. The child packs in the mode
			// named by this entry's tag, so it must supply its attributes, the closing > and any
			// content.
			for (Object o : al) {
				if (o instanceof CLDLSkeleton) {
					sb.append("<res");
					sb.append(((CLDLSkeleton) (o)).xmlpack(po.mTag));
					sb.append("</res>");
				}
			}
		}
	}
	private void packRes(StringBuilder sb, PropValue po) throws Exception {
		sb.append(" "+po.mTag).append("=\"")
		.append(forXML((String) (po.mValue))).append("\"");
	}
	/**
	 * Escapes the five XML special characters, so a<b&'c' becomes a&lt;b&amp;&#039;c&#039;. An
	 * empty string yields an empty string because the iterator starts at DONE.
	 */
	private static String forXML(String aText){
		  final StringBuilder result = new StringBuilder();
		  final StringCharacterIterator iterator = new StringCharacterIterator(aText);
		  char character =  iterator.current();
		  while (character != CharacterIterator.DONE ){
		    if (character == '<') {
		      result.append("&lt;");
		    }
		    else if (character == '>') {
		      result.append("&gt;");
		    }
		    else if (character == '\"') {
		      result.append("&quot;");
		    }
		    else if (character == '\'') {
		      result.append("&#039;");
		    }
		    else if (character == '&') {
		       result.append("&amp;");
		    }
		    else {
		      //the char is not a special one
		      //add it to the result as is
		      result.append(character);
		    }
		    character = iterator.next();
		  }
		  return result.toString();
		}

}
