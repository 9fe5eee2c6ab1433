/*
 * One playable segment of a stream, holding its duration, index, URL and size, defaulting to zeros
 * and an empty URL, and rendered by toString as a JSON object.
 */
package com.belravex.videoParser.result;

/**
 * One playable segment of a stream.
 */
public class DulElement {
	public int duration;
	public int index;
	public String url;
	public int size;

	public DulElement()
	{
		duration = 0;
		index = 0;
		url = "";
		size = 0;
	}

	@Override
	public String toString()
	{
		String fmt = "{\"duration\": %d, \"index\": %d, \"url\": \"%s\", \"size\": %d}";
		return String.format(fmt, duration, index, url, size);
	}
}
