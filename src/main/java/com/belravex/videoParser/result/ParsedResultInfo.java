/*
 * Holds the result of a video parse, decoded from a JSON array: page, headers, hot points, and one
 * UrlElement per quality (bittype). DeSerialize reads only the first array element and passes each
 * stream through saveUrlStruct, which keeps one stream per bittype in eight private slots. It then
 * copies the filled slots into urlList in a fixed order. The lookup, cache-status and
 * addUrlByBittype methods all read or write those same slots, so they see streams only after
 * DeSerialize or addUrlByBittype has run. With isSohuParam set, the input is stored raw instead of
 * parsed, and a useTencentSDK entry stops parsing before any streams are read.
 */
package com.belravex.videoParser.result;

import com.belravex.videoParser.utils.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParsedResultInfo {
	public String curext;
	public HashMap<String, String> HEAD = null;
	public ArrayList<HotPoint> points = null;
	public ArrayList<UrlElement> urlList = null;
	public int duration;
	public String page;
	
	public int isP2P = 0;
	public int http_agent;
	private static final String TAG = "ParsedResultInfo";
	
	/**
	 * One slot per known bittype, null until a stream of that type is saved; streams with any
	 * other bittype never get a slot.
	 */
	private UrlElement ST_UrlStruct = null;
	private UrlElement SD_UrlStruct = null;
	private UrlElement HD_UrlStruct = null;
	private UrlElement XD_UrlStruct = null;
	private UrlElement SDA_UrlStruct = null;
	private UrlElement SDB_UrlStruct = null;
	private UrlElement TDA_UrlStruct = null;
	private UrlElement TDB_UrlStruct = null;
	
	public int isMoguv = 0;
	public int useTencentSDK = 0;
	public String qq_vid;
	public String[] qq_brlist;
	
	/**
	 * The collections start empty rather than null, so DeSerialize can add to them directly.
	 */
	public ParsedResultInfo() {
		HEAD = new HashMap<String, String>();
		points = new ArrayList<HotPoint>();
        urlList = new ArrayList<UrlElement>();
	}
	
	/**
	 * Fills this object from jstr and returns this. A JSONException, such as an empty array or a
	 * required key missing in the Tencent branch, is printed and swallowed, and any fields already
	 * set are kept. Calling it again on the same object adds to HEAD, points and urlList rather
	 * than replacing them.
	 */
	public ParsedResultInfo DeSerialize(String jstr)
	{
		MLog.i(TAG, "DeSerialize : " + jstr);
		JSONArray jarr = null;
		JSONObject jObject = null;
		
		try
		{
			// With isSohuParam set, the string is kept verbatim and none of the JSON is read, so
			// isParsedInfo stays false.
			if (isSohuParam) {
				sohuParam = jstr;
				return this;
			}
			
			jarr = new JSONArray(jstr);
			if (jarr != null)
			{
				// Only the first element is read; an empty array throws here and lands in the
				// catch.
				jObject = jarr.getJSONObject(0);
				
				if (jObject.has("page")) {
					this.page = jObject.getString("page");
				}
				if (jObject.has("curext"))
				{
					this.curext = jObject.getString("curext");
				}
				if (jObject.has("isP2P"))
				{
					this.isP2P = jObject.getInt("isP2P");
				}
				if(jObject.has("http_agent"))
				{
					this.http_agent = jObject.getInt("http_agent");
				}
				if(jObject.has("moguv"))
				{
					this.isMoguv = jObject.getInt("moguv");
				}
				// Once useTencentSDK is present, qq_vid and qq_brlist are required. The early
				// return skips duration, headers, points and streams, and leaves isParsedInfo
				// false.
				if (jObject.has("useTencentSDK")) {
				    setUseTencentSDK(jObject.getInt("useTencentSDK"));
				    qq_vid = jObject.getString("qq_vid");
				    JSONArray list = jObject.getJSONArray("qq_brlist");
				    qq_brlist = new String[list.length()];
				    for (int i = 0; i < list.length(); ++i) {
				        qq_brlist[i] = list.getString(i);
				    }
				    return this;
				}
				
				if (jObject.has("duration"))
				{
					this.duration = jObject.getInt("duration");
				}
				if (jObject.has("HEAD"))
				{
					JSONObject head = jObject.getJSONObject("HEAD");
					Iterator<String> keys = head.keys();
					while (keys.hasNext())
					{
						String key = keys.next();
						String value = head.getString(key);
						HEAD.put(key, value);
					}
				}
				
				if (jObject.has("points"))
				{
					JSONArray pointlist = jObject.getJSONArray("points");
					for(int i = 0; i < pointlist.length(); i++)
					{
						JSONObject pointItem = pointlist.getJSONObject(i);
						HotPoint hpt = new HotPoint();
						if (pointItem.has("type"))
						{
							hpt.type = pointItem.getString("type");
						}
						if(pointItem.has("time"))
						{
							hpt.time = pointItem.getInt("time");
						}
						if(pointItem.has("info"))
						{
							hpt.info = pointItem.getString("info");
						}
						// A point is added even when none of its keys is present, keeping whatever
						// values HotPoint starts with.
						this.points.add(hpt);
					}
				}
				if(jObject.has("urllist"))
				{
					JSONArray urllistItem = jObject.getJSONArray("urllist");
					for (int i = 0; i < urllistItem.length(); i++)
					{
						UrlElement us = new UrlElement();
						JSONObject dulItem = urllistItem.getJSONObject(i);
						if(dulItem.has("dulnum"))
						{
							us.dulnum = dulItem.getInt("dulnum");
						}
						if(dulItem.has("bittype"))
						{
							us.bittype = dulItem.getString("bittype");
						}
						if(dulItem.has("duration"))
						{
							us.duration = dulItem.getInt("duration");
						}
						if(dulItem.has("bitrate"))
						{
							us.bitrate = dulItem.getInt("bitrate");
						}
						if (dulItem.has("timeout")) {
							us.timeout = dulItem.getInt("timeout");
						}
						if(dulItem.has("size"))
						{
							us.size = dulItem.getInt("size");
						}
						if (dulItem.has("isList")) {
							us.isList = dulItem.getBoolean("isList");
						}
						if (dulItem.has("dullist"))
						{
							JSONArray dullistItem = dulItem.getJSONArray("dullist");
							for (int j = 0; j < dullistItem.length(); j++)
							{
								DulElement seg = new DulElement();
								JSONObject segItem = dullistItem.getJSONObject(j);
								if(segItem.has("duration"))
								{
									seg.duration = segItem.getInt("duration");
								}
								if (segItem.has("index"))
								{
									seg.index = segItem.getInt("index");
								}
								if (segItem.has("url"))
								{
									seg.url = segItem.getString("url");
									if (seg.url.startsWith("cache://"))
									{
										us.isCached = true;
									}
								}
								if (segItem.has("size"))
								{
									seg.size = segItem.getInt("size");
								}
								us.Append2Dullist(seg);
							}
						}
						if(dulItem.has("algorithm"))
						{
							us.algorithm = dulItem.getString("algorithm");
						}
						// Streams go into the per-bittype slots first; urlList is built only after
						// the loop, once each slot holds its final choice.
						saveUrlStruct(us);
					}
					
					// keep only the best stream of each bittype, in fixed order
					{
						if (ST_UrlStruct != null)
						{
							urlList.add(ST_UrlStruct);
						}
						if (SD_UrlStruct != null)
						{
							urlList.add(SD_UrlStruct);
						}
						if (HD_UrlStruct != null)
						{
							urlList.add(HD_UrlStruct);
						}
						if (XD_UrlStruct != null)
						{
							urlList.add(XD_UrlStruct);
						}
						if (SDA_UrlStruct != null)
						{
							urlList.add(SDA_UrlStruct);
						}
						if (SDB_UrlStruct != null)
						{
							urlList.add(SDB_UrlStruct);
						}
						if (TDA_UrlStruct != null)
						{
							urlList.add(TDA_UrlStruct);
						}
						if (TDB_UrlStruct != null)
						{
							urlList.add(TDB_UrlStruct);
						}
					}
		        }
				// Reached only when the whole non-Tencent parse finished without an exception.
				isParsedInfo = true;
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	@Override
	public String toString()
	{
		// Rebuilds a JSON-shaped string in the same one-object-array layout that DeSerialize
		// reads, but isP2P, moguv and the Tencent fields are not written.
		String fmt = "[{\"curext\": \"%s\", \"http_agent\": %d, \"duration\": %d, " +
					"\"page\": \"%s\", \"HEAD\": {%s}, \"points\": [%s], \"urllist\": [%s]}]";
		String HEAD_str = "";
		for (Map.Entry<String, String> entry : this.HEAD.entrySet())
		{
			HEAD_str += String.format("\"%s\":\"%s\", ", entry.getKey(), entry.getValue());
		}
		// Drops the separator after the last header: for headers a=1 and b=2 the loop builds
		// "a":"1", "b":"2", and the final comma and space are cut off.
		if (HEAD_str.length() > 2)
		{
			HEAD_str = HEAD_str.substring(0, HEAD_str.length()-2);
		}
		
		String points_str = "";
		if (this.points != null && this.points.size() > 0)
		{
			points_str = this.points.get(0).toString();
			for (int i = 1; i < this.points.size(); i++)
			{
				points_str += "," + this.points.get(i).toString();
			}
			
		}
		String urlList_str = "";
		if (this.urlList != null && this.urlList.size() > 0)
		{
			urlList_str = this.urlList.get(0).toString();
			for (int i = 1; i < this.urlList.size(); i++)
			{
				urlList_str += "," + this.urlList.get(i).toString();
			}
		}
		return String.format(fmt, curext, http_agent, duration, page, HEAD_str, points_str, urlList_str);
	}
	
	
	public ArrayList<HotPoint> getPointlist()
	{
		return points;
	}
	
	public String getPageUrl()
	{
		return page;
	}
	
	public HashMap<String, String> getHeadMap() {
		return HEAD;
	}
	
	public String getCurext()
	{
		return curext;
	}
	
	/**
	 * Any positive http_agent counts as on; zero and negative values do not.
	 */
	public boolean getUseHttpAgent()
	{
		return (http_agent > 0 ? true:false);
	}
	
	public int getUseTencentSDK() {
	    return useTencentSDK;
	}
	
	public void setUseTencentSDK(int useTencentSDK) {
	    this.useTencentSDK = useTencentSDK;
	}
	
	public String[] getQq_brlist() {
	    return qq_brlist;
	}
	
	public void setQq_brlist(String[] qq_brlist) {
	    this.qq_brlist = qq_brlist;
	}
	
	public ArrayList<UrlElement> getUrllist()
	{
		return urlList;
	}
	
	/**
	 * Returns the slot's stream for a known bittype. It returns null when the name is unknown or
	 * no stream of that type was saved. bittype must not be null, since equals is called on it.
	 */
	public UrlElement getUrllistByBittype(String bittype)
	{
		MLog.i(TAG, "getUrllistByBittype : " + bittype);
		UrlElement us = null;
		if (bittype.equals("ST"))
		{
			if (ST_UrlStruct != null)
			{
				us = ST_UrlStruct;
			}
		}
		
		if (bittype.equals("SD"))
		{
			if (SD_UrlStruct != null)
			{
				us = SD_UrlStruct;
			}
		}
		else if (bittype.equals("HD"))
		{
			if (HD_UrlStruct != null)
			{
				us = HD_UrlStruct;
			}
		}
		else if (bittype.equals("XD"))
		{
			if (XD_UrlStruct != null)
			{
				us = XD_UrlStruct;
			}
		}
		else if (bittype.equals("SDA"))
		{
			if (SDA_UrlStruct != null)
			{
				us = SDA_UrlStruct;
			}
		}
		else if (bittype.equals("SDB"))
		{
			if (SDB_UrlStruct != null)
			{
				us = SDB_UrlStruct;
			}
		}
		else if (bittype.equals("TDA"))
		{
			if (TDA_UrlStruct != null)
			{
				us = TDA_UrlStruct;
			}
		}
		else if (bittype.equals("TDB"))
		{
			if (TDB_UrlStruct != null)
			{
				us = TDB_UrlStruct;
			}
		}
		return us;
	}
	
	/**
	 * Reports the slot's isCached flag, or false for an empty slot or an unknown name.
	 */
	public boolean getCacheStatusByBittype(String bittype)
	{
		boolean ret = false;
		if (bittype.equals("ST"))
		{
			if (ST_UrlStruct != null)
			{
				ret = ST_UrlStruct.isCached;
			}
		}
		
		else if (bittype.equals("SD"))
		{
			if (SD_UrlStruct != null)
			{
				ret = SD_UrlStruct.isCached;
			}
		}
		else if (bittype.equals("HD"))
		{
			if (HD_UrlStruct != null)
			{
				ret = HD_UrlStruct.isCached;
			}
		}
		else if (bittype.equals("XD"))
		{
			if (XD_UrlStruct != null)
			{
				ret = XD_UrlStruct.isCached;
			}
		}
		else if (bittype.equals("SDA"))
		{
			if (SDA_UrlStruct != null)
			{
				ret = SDA_UrlStruct.isCached;
			}
		}
		else if (bittype.equals("SDB"))
		{
			if (SDB_UrlStruct != null)
			{
				ret = SDB_UrlStruct.isCached;
			}
		}
		else if (bittype.equals("TDA"))
		{
			if (TDA_UrlStruct != null)
			{
				ret = TDA_UrlStruct.isCached;
			}
		}
		else if (bittype.equals("TDB"))
		{
			if (TDB_UrlStruct != null)
			{
				ret = TDB_UrlStruct.isCached;
			}
		}
		return ret;
	}
	
	/**
	 * Holds an entry for each bittype that has a stream; empty slots are left out.
	 */
	public Map<String, Boolean> getCacheList() {
		// Because the finally block returns, callers always get the map, filled up to wherever an
		// exception stopped it.
		HashMap<String, Boolean> cacheList = null;
		try {
			cacheList = new HashMap<String, Boolean>();
			if (ST_UrlStruct != null)
				cacheList.put("ST", ST_UrlStruct.isCached);
			if (SD_UrlStruct != null)
				cacheList.put("SD", SD_UrlStruct.isCached);
			if (HD_UrlStruct != null)
				cacheList.put("HD", HD_UrlStruct.isCached);
			if (XD_UrlStruct != null)
				cacheList.put("XD", XD_UrlStruct.isCached);
			if (SDA_UrlStruct != null)
				cacheList.put("SDA", SDA_UrlStruct.isCached);
			if (SDB_UrlStruct != null)
				cacheList.put("SDB", SDB_UrlStruct.isCached);
			if (TDA_UrlStruct != null)
				cacheList.put("TDA", TDA_UrlStruct.isCached);
			if (TDB_UrlStruct != null)
				cacheList.put("TDB", TDB_UrlStruct.isCached);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return cacheList;
		}
	}
	
	/**
	 * Puts a single-segment stream for vurl into the slot for bittype, replacing any earlier one
	 * regardless of bitrate, then appends it to urlList and sets curext to flv. An unknown bittype
	 * gets no slot but is still appended, and a replaced slot's old stream stays in urlList.
	 */
	public void addUrlByBittype(String bittype, String vurl)
	{
		MLog.i(TAG, "addUrlByBittype : " + bittype);
		UrlElement us = new UrlElement();
		DulElement dul = new DulElement();
		dul.url = vurl;
		us.bittype = bittype;
		us.Append2Dullist(dul);
		if (bittype.equals("ST"))
		{
			ST_UrlStruct = us;
		}
		else if (bittype.equals("SD"))
		{
			SD_UrlStruct = us;
		}
		else if (bittype.equals("HD"))
		{
			HD_UrlStruct = us;
		}
		else if (bittype.equals("XD"))
		{
			XD_UrlStruct = us;
		}
		else if (bittype.equals("SDA"))
		{
			SDA_UrlStruct = us;
		}
		else if (bittype.equals("SDB"))
		{
			SDB_UrlStruct = us;
		}
		else if (bittype.equals("TDA"))
		{
			TDA_UrlStruct = us;
		}
		else if (bittype.equals("TDB"))
		{
			TDB_UrlStruct = us;
		}
		
		this.urlList.add(us);
		this.curext = "flv";
	}
	
	public boolean isAllParsed()
	{
		boolean parsed = true;
		parsed &= ! getCacheStatusByBittype("ST");
		parsed &= ! getCacheStatusByBittype("SD");
		parsed &= ! getCacheStatusByBittype("HD");
		parsed &= ! getCacheStatusByBittype("XD");
		parsed &= ! getCacheStatusByBittype("SDA");
		parsed &= ! getCacheStatusByBittype("SDB");
		parsed &= ! getCacheStatusByBittype("TDA");
		parsed &= ! getCacheStatusByBittype("TDB");
		return parsed;
	}
	
	public void setPageUrl(String page)
	{
		this.page = page;
	}
	
	/**
	 * Set only by a non-Tencent DeSerialize that completes.
	 */
	public boolean isParsedInfo = false;
	/**
	 * Must be set before DeSerialize; when true, the raw input goes into sohuParam unparsed.
	 */
	public boolean isSohuParam = false;
	public String sohuParam;
	/**
	 * Keeps the highest-bitrate stream for each bittype. A later stream replaces the slot only if
	 * its bitrate is strictly greater, so on a tie the first one stays: SD streams at 400, 800 and
	 * 800 leave the first 800 in the slot. A bittype outside the eight names, including the empty
	 * default, is dropped.
	 */
	private void saveUrlStruct(UrlElement us)
	{
		MLog.e(TAG, "saveUrlStruct : " + us.toString());
		if (us.bittype.equals("ST"))
		{
			if (ST_UrlStruct == null || (ST_UrlStruct.bitrate < us.bitrate))
			{
				ST_UrlStruct = us;
			}
		}
		if (us.bittype.equals("SD"))
		{
			if (SD_UrlStruct == null || (SD_UrlStruct.bitrate < us.bitrate))
			{
				SD_UrlStruct = us;
			}
		}
		else if (us.bittype.equals("HD"))
		{
			if (HD_UrlStruct == null || (HD_UrlStruct.bitrate < us.bitrate))
			{
				HD_UrlStruct = us;
			}
		}
		else if (us.bittype.equals("XD"))
		{
			if (XD_UrlStruct == null || (XD_UrlStruct.bitrate < us.bitrate))
			{
				XD_UrlStruct = us;
			}
		}
		else if (us.bittype.equals("SDA"))
		{
			if (SDA_UrlStruct == null || (SDA_UrlStruct.bitrate < us.bitrate))
			{
				SDA_UrlStruct = us;
			}
		}
		else if (us.bittype.equals("SDB"))
		{
			if (SDB_UrlStruct == null || (SDB_UrlStruct.bitrate < us.bitrate))
			{
				SDB_UrlStruct = us;
			}
		}
		else if (us.bittype.equals("TDA"))
		{
			if (TDA_UrlStruct == null || (TDA_UrlStruct.bitrate < us.bitrate))
			{
				TDA_UrlStruct = us;
			}
		}
		else if (us.bittype.equals("TDB"))
		{
			if (TDB_UrlStruct == null || (TDB_UrlStruct.bitrate < us.bitrate))
			{
				TDB_UrlStruct = us;
			}
		}
	}
}
