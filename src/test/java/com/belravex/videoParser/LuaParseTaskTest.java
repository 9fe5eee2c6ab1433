/*
 * Tests LuaParseTask against scripts written into a fresh temporary folder before each test.
 * conf.json names the entrance and module files; main.lua defines main, getFinalResult and helper
 * functions; site.lua builds a JSON result whose segment URL depends on the page length. Helpers
 * create a task over a new Lua state and start it as a daemon thread. They then feed it one page
 * at a time, waiting for the thread to be WAITING and for exactly one callback event. Events go
 * through a ParseCallbackProxy into a queue as arrays of type, error, info and page.
 */
package com.belravex.videoParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belravex.videoParser.callback.IParseCallback;
import com.belravex.videoParser.callback.IParseCallback.ErrorType;
import com.belravex.videoParser.callback.IParseCallback.ParseType;
import com.belravex.videoParser.result.ParsedResultInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaParseTaskTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private final IParseCallback app = (type, error, info, page) -> events.add(new Object[] { type, error, info, page });

	@Before
	public void writeScripts() throws Exception {
		// Sets the global host that site.lua reads, so conf lists this file as a system module.
		write("sys.lua", "host = 'http://cdn/'");
		write("site.lua", "function site_result(url)\n"
				+ "  return '[{\"page\": \"' .. url .. '\", \"urllist\": [{\"bittype\": \"HD\", \"bitrate\": 800, '\n"
				+ "    .. '\"dullist\": [{\"url\": \"' .. host .. #url .. '.mp4\"}]}]}]'\nend");
		// main raises a Lua error for "luaerror" and stores "[]" for "empty"; for any other page
		// it stores site_result. getFinalResult returns that stored local, which is nil until main
		// has run.
		write("main.lua", "local result\n"
				+ "function main(url)\n"
				+ "  if url:find('luaerror') then error('boom') end\n"
				+ "  if url:find('empty') then result = '[]' else result = site_result(url) end\n"
				+ "end\n"
				+ "function getFinalResult() return result end\n"
				+ "function get_params_for_sohu(url) return 'sohu:' .. url end\n"
				+ "function g_setVersion(v) version = v end\n"
				+ "function g_setDevice(d) device = d end\n"
				+ "function app_info() return version .. '/' .. device end\n"
				+ "function echo(a, b) return a .. b end\n"
				+ "function give_table() return {} end");
		// Not valid Lua, so any test that lists it expects loading to fail.
		write("broken.lua", "this is not lua");
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Names all eight keys; each failing setup below removes or changes exactly one of them.
	 */
	private JSONObject conf() throws Exception {
		return new JSONObject("{\"Entrance\": \"main.lua\", \"SysModule\": {\"Android\": [\"sys.lua\"]}, "
				+ "\"BaseModule\": [], \"SocketModule\": [], \"BigSite\": [\"site.lua\"], \"MiddleSite\": [], "
				+ "\"SmallSite\": [], \"LiveSite\": []}");
	}

	private LuaParseTask task(JSONObject conf) throws Exception {
		// With null, no conf.json is written into this test's empty folder, so Init finds none.
		// The Init result is ignored here, and callers check IsReady instead.
		if (conf != null) {
			write("conf.json", conf.toString());
		}
		LuaState state = LuaStateFactory.newLuaState();
		LuaParseTask task = new LuaParseTask(state.getStateId());
		task.Init(dir.getRoot().getPath());
		return task;
	}

	private Object[] parse(LuaParseTask task, String page, String bittype, ParseCallbackProxy proxy) throws Exception {
		while (task.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		if (bittype == null) {
			task.TaskStart(page, proxy);
		} else {
			task.TaskStart(page, bittype, proxy);
		}
		// Waits at most 10 seconds; with no event, event is null and the next line throws, failing
		// the test.
		Object[] event = events.poll(10, TimeUnit.SECONDS);
		// The page reported back is expected to be the input URL with "&flag=.moretv" appended.
		assertEquals(page + "&flag=.moretv", event[3]);
		return event;
	}

	private LuaParseTask started() throws Exception {
		LuaParseTask task = task(conf());
		// Only a ready task is started, so thread tests never run over a half-loaded state.
		assertTrue(task.IsReady());
		task.setDaemon(true);
		task.start();
		return task;
	}

	@Test
	public void initLoadsModulesThenEntrance() throws Exception {
		assertTrue(task(conf()).IsReady());
		// a failing site module does not stop the rest of its list
		JSONObject conf = conf().put("BigSite", new JSONArray("[\"missing.lua\", \"sys.lua\", \"site.lua\"]"));
		LuaParseTask task = task(conf);
		assertTrue(task.IsReady());
		assertTrue(task.callFunction("site_result", new String[] { "u" }).startsWith("[{"));
	}

	@Test
	public void initRejectsBadSetups() throws Exception {
		assertFalse(task(null).IsReady());
		JSONObject missingKey = conf();
		missingKey.remove("LiveSite");
		assertFalse(task(missingKey).IsReady());
		assertFalse(task(conf().put("BaseModule", new JSONArray("[\"broken.lua\"]"))).IsReady());
		assertFalse(task(conf().put("Entrance", "broken.lua")).IsReady());
		// An "Encrypted" setting of "true" is expected to leave the task not ready.
		assertFalse(task(conf().put("Encrypted", "true")).IsReady());
	}

	@Test
	public void parsesPageAfterPage() throws Exception {
		LuaParseTask task = started();
		ParseCallbackProxy proxy = new ParseCallbackProxy(app);
		for (String page : new String[] { "http://site/a", "http://site/longer" }) {
			Object[] event = parse(task, page, null, proxy);
			assertEquals(ParseType.PARSE_OK, event[0]);
			assertEquals(ErrorType.ERROR_PARSER_NOERROR, event[1]);
			ParsedResultInfo info = (ParsedResultInfo) event[2];
			assertEquals(page, info.getPageUrl());
			assertEquals("http://cdn/" + page.length() + ".mp4", info.getUrllistByBittype("HD").dullist.get(0).url);
		}
	}

	@Test
	public void passesTargetBittypeToMain() throws Exception {
		Object[] event = parse(started(), "http://site/b", "HD", new ParseCallbackProxy(app));
		// site_result echoes its argument into "page", so this shows main received the URL with
		// "#targetBittype=HD" appended.
		assertEquals("http://site/b#targetBittype=HD", ((ParsedResultInfo) event[2]).page);
	}

	@Test
	public void sohuModeReturnsRawParams() throws Exception {
		ParseCallbackProxy proxy = new ParseCallbackProxy(app);
		proxy.isSohuParam = true;
		Object[] event = parse(started(), "http://sohu/c", null, proxy);
		assertEquals(ParseType.PARSE_OK, event[0]);
		// In sohu mode, sohuParam holds the string returned by get_params_for_sohu for the page.
		assertEquals("sohu:http://sohu/c", ((ParsedResultInfo) event[2]).sohuParam);
	}

	@Test
	public void failedParsesAreReported() throws Exception {
		LuaParseTask task = started();
		ParseCallbackProxy proxy = new ParseCallbackProxy(app);
		// The empty result and the Lua error both expect PARSE_FAILED with ERROR_PARSER_LUA. The
		// last page checks that the same task still parses after both failures.
		for (String page : new String[] { "http://site/empty", "http://site/luaerror", "http://site/ok" }) {
			Object[] event = parse(task, page, null, proxy);
			ParseType expected = page.endsWith("ok") ? ParseType.PARSE_OK : ParseType.PARSE_FAILED;
			assertEquals(expected, event[0]);
			assertEquals(page.endsWith("ok") ? ErrorType.ERROR_PARSER_NOERROR : ErrorType.ERROR_PARSER_LUA, event[1]);
		}
	}

	@Test
	public void appInfoAndFunctionCalls() throws Exception {
		LuaState state = LuaStateFactory.newLuaState();
		write("conf.json", conf().toString());
		LuaParseTask task = new LuaParseTask(state.getStateId());
		// A trailing slash on the script folder path is accepted.
		assertTrue(task.Init(dir.getRoot().getPath() + "/"));
		task.SetAppInfo("2.1", "box");
		// Expects SetAppInfo to reach g_setVersion and g_setDevice, which app_info reads back as
		// "2.1/box".
		assertEquals("2.1/box", task.callFunction("app_info", null));
		assertEquals("ab", task.callFunction("echo", new String[] { "a", "b" }));
		// getFinalResult gives nil before any main call, and give_table gives a table. Both are
		// expected to yield a string starting "err#errno:6" instead of a value.
		assertTrue(task.callFunction("getFinalResult", null).startsWith("err#errno:6"));
		assertTrue(task.callFunction("give_table", null).startsWith("err#errno:6"));
		// This task's thread was never started.
		assertFalse(task.IsRunning());
		task.CloseVm();
		// After CloseVm the state's id no longer resolves to a registered state.
		assertNull(LuaStateFactory.getExistingState(state.getStateId()));
	}

	@Test
	public void proxyWithoutCallbackDropsEvent() {
		new ParseCallbackProxy(null).onParseEvent(ParseType.PARSE_OK, ErrorType.ERROR_PARSER_NOERROR, null, "p");
		// With no callback, the event is dropped and only a log line under the proxy's tag
		// remains.
		assertEquals("parse callback not registed!", ShadowLog.getLogsForTag("ParseCallbackProxy").get(0).msg);
	}
}
