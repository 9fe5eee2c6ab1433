/*
 * Describes one stream variant of a video: its bittype, bitrate, size and duration, plus the
 * ordered segments that make it up. toString renders it as JSON-shaped text.
 */
package com.belravex.videoParser.result;

import java.util.ArrayList;

public class UrlElement {
	public int dulnum;
	public ArrayList<DulElement> dullist = null;
	public String bittype;
	public int duration;
	public int bitrate;
	public int size;
	public int timeout;
	public boolean isCached = true;
	public boolean isList = false;
	public String algorithm;
	
	public UrlElement()
	{
		size = 0;
		duration = 0;
		bitrate = 0;
		dulnum = 0;
		bittype = "";
		dullist = new ArrayList<DulElement>();
	}
	
	public void Append2Dullist(DulElement seg)
	{
		isCached = isCached && seg.url.startsWith("cache://");
		dullist.add(seg);
	}
	
	
	@Override
	public String toString()
	{
		String fmt = "{\"size\": %d, \"duration\": %d, \"bitrate\": %d, \"dulnum\": %d, \"bittype\": \"%s\", \"dullist\": %s}";
		String dullist_str = "[";
		if (dullist.size() > 0)
		{
			dullist_str += dullist.get(0).toString();
			for (int i = 1; i < dullist.size(); i++)
			{
				dullist_str += ", " + dullist.get(i).toString();
			}
		}
		dullist_str +="]";
		return String.format(fmt, size, duration, bitrate, dulnum, bittype, dullist_str);
	}
}
