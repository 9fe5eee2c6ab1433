package com.belravex.videoParser;

import android.util.Log;

import com.belravex.videoParser.callback.IParseCallback;
import com.belravex.videoParser.result.ParsedResultInfo;

/**
 * parser callback proxy, appends a flag parameter to the page url before forwarding the event
 */
public class ParseCallbackProxy implements IParseCallback {
	/**
	 * every task will read this to decide which lua entry to call
	 */
	public boolean isSohuParam = false; 
	
	private IParseCallback outerCallback = null;

	private final static String TAG = "ParseCallbackProxy";
	
	/** ctor, save callback instance */
	public ParseCallbackProxy(IParseCallback cb)
	{
		outerCallback = cb;
	}
	/**
	 * all parse event will send here and be forwarded to the outer callback
	 */
	public void onParseEvent(ParseType result, ErrorType errorCode, ParsedResultInfo info, String htmlUrl) 
	{
		// outer callback not set, simply return here
		if(outerCallback == null)
		{
			// Without an outer callback the event is dropped after logging.
			Log.e(TAG, "parse callback not registed!");
			return;
		}
		
		// Every forwarded url gets "&flag=.moretv" appended, failures included. Example: "P?id=1"
		// becomes "P?id=1&flag=.moretv".
		String page = htmlUrl + "&flag=.moretv";
		
		// call outside callback function
		outerCallback.onParseEvent(result, errorCode, info, page);
	}
}
