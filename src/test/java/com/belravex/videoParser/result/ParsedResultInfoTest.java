/*
 * Tests ParsedResultInfo.DeSerialize on a JSON array whose first object carries the page, headers,
 * points and six streams with duplicated and unknown bittypes. It checks that one stream per known
 * bittype is kept in a fixed order. It also checks how segments with cache URLs mark their stream,
 * that toString reads back to an equal result, and that a Tencent result stops reading early.
 */
package com.belravex.videoParser.result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsedResultInfoTest {
	private static String stream(String bittype, int bitrate, String url) {
		return "{\"bittype\": \"" + bittype + "\", \"bitrate\": " + bitrate + ", \"dullist\": [{\"url\": \"" + url
				+ "\", \"index\": 1}]}";
	}

	/**
	 * HD appears three times: bitrate 500, then 900 twice, with different first URLs. XX and ST
	 * come later, so the expected choice and order are both exercised.
	 */
	private static final String RESULT = "[{\"page\": \"http://p\", \"curext\": \"mp4\", \"http_agent\": 1, "
			+ "\"duration\": 90, \"HEAD\": {\"Referer\": \"http://r\", \"UA\": \"x\"}, "
			+ "\"points\": [{\"type\": \"ad\", \"time\": 12, \"info\": \"skip\"}], \"urllist\": ["
			+ stream("HD", 500, "http://hd/low") + ", " + stream("SD", 300, "cache://sd") + ", "
			+ stream("HD", 900, "http://hd/first") + ", " + stream("XX", 1000, "http://xx") + ", "
			+ stream("ST", 100, "http://st") + ", " + stream("HD", 900, "http://hd/second") + "]}]";

	private static ArrayList<String> bittypes(ParsedResultInfo info) {
		ArrayList<String> types = new ArrayList<String>();
		for (UrlElement us : info.getUrllist()) {
			types.add(us.bittype);
		}
		return types;
	}

	@Test
	public void keepsBestStreamPerBittypeInOrder() {
		ParsedResultInfo info = new ParsedResultInfo().DeSerialize(RESULT);
		assertTrue(info.isParsedInfo);
		// The input order is HD, SD, HD, XX, ST, but the expected order is ST, SD, HD, with XX
		// dropped entirely.
		assertEquals("[ST, SD, HD]", bittypes(info).toString());
		assertEquals(900, info.getUrllistByBittype("HD").bitrate);
		// Both HD streams have bitrate 900, and the earlier one is expected to win.
		assertEquals("http://hd/first", info.getUrllistByBittype("HD").dullist.get(0).url);
		assertNull(info.getUrllistByBittype("XX"));
		assertEquals("http://r", info.getHeadMap().get("Referer"));
		assertEquals(12, info.getPointlist().get(0).time);
		assertTrue(info.getUseHttpAgent());
	}

	@Test
	public void cacheSegmentsMarkTheirStream() {
		ParsedResultInfo info = new ParsedResultInfo().DeSerialize(RESULT);
		assertTrue(info.getCacheStatusByBittype("SD"));
		assertFalse(info.getCacheStatusByBittype("HD"));
		assertFalse(info.isAllParsed());
		Map<String, Boolean> cacheList = info.getCacheList();
		// only ST, SD and HD have streams; the empty slots after them do not hide TDB
		assertEquals(3, cacheList.size());
		assertTrue(cacheList.get("SD"));
		// A stream added afterwards with a cache URL is expected to show up in the cache list as
		// cached.
		info.addUrlByBittype("TDB", "cache://tdb");
		assertTrue(info.getCacheList().get("TDB"));
		UrlElement us = new UrlElement();
		DulElement seg = new DulElement();
		seg.url = "cache://a";
		us.Append2Dullist(seg);
		us.Append2Dullist(new DulElement());
		// One cache segment plus one empty-URL segment is expected to leave the stream not cached.
		assertFalse(us.isCached);
	}

	@Test
	public void toStringIsReadBack() {
		ParsedResultInfo info = new ParsedResultInfo().DeSerialize(RESULT);
		info.addUrlByBittype("TDA", "http://tda");
		// Expected to be "flv" here even though the input gave "mp4".
		assertEquals("flv", info.getCurext());
		ParsedResultInfo copy = new ParsedResultInfo().DeSerialize(info.toString());
		// The stream added after deserializing keeps its place after HD when the output is read
		// again.
		assertEquals("[ST, SD, HD, TDA]", bittypes(copy).toString());
		assertEquals(info.toString(), copy.toString());
	}

	@Test
	public void tencentBranchStopsEarly() {
		ParsedResultInfo info = new ParsedResultInfo()
				.DeSerialize("[{\"useTencentSDK\": 1, \"qq_vid\": \"v1\", \"qq_brlist\": [\"sd\", \"hd\"], \"duration\": 5}]");
		assertEquals(1, info.getUseTencentSDK());
		assertEquals("v1", info.qq_vid);
		assertArrayEquals(new String[] { "sd", "hd" }, info.getQq_brlist());
		// duration and isParsedInfo keep their defaults, so the fields after the Tencent ones are
		// expected not to be read.
		assertEquals(0, info.duration);
		assertFalse(info.isParsedInfo);
	}
}
