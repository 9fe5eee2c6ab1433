package com.belravex.videoParser.result;

/**
 * One marked moment of a video; toString gives the JSON object that DeSerialize reads back.
 */
public class HotPoint {
	public String type;
	public int time;
	public String info;

	@Override
	public String toString()
	{
		String fmt = "{\"type\": \"%s\", \"time\": %d, \"info\": \"%s\"}";
		return String.format(fmt, type, time, info);
	}
}
