/*
 * Loads a set of Lua scripts listed in conf.json into one LuaState, then serves as a worker thread
 * that turns page URLs into parse results. Init must succeed first: it reads and parses the
 * configuration, then loads the base, socket and system modules, then the site modules, then the
 * entrance script. TaskStart stores the page, the callback and the callback's flag, then notifies
 * lock; run wakes, parsePage calls into Lua, and one PARSE_OK or PARSE_FAILED event goes to the
 * callback. Errors travel as strings starting "err#errno:", built by makeErrMsg or callFunction.
 * CloseVm ends the loop and closes the state.
 */
package com.belravex.videoParser;

import android.util.Log;

import com.belravex.videoParser.callback.IParseCallback;
import com.belravex.videoParser.result.ParsedResultInfo;
import com.belravex.videoParser.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;
import org.keplerproject.luajava.exception.LuaException;

/**
 * Worker thread that owns one Lua state. It sleeps on lock until TaskStart hands it a page, runs
 * the Lua parser, reports one event through the callback, then waits again.
 */
public class LuaParseTask extends Thread {
	/**
	 * Error-number strings placed into "err#" messages by makeErrMsg; of these, parsePage uses
	 * only JAVA_EXCEPTION and CHANGED.
	 */
	public class Lua_Error {
		final public static String SUCESS = "0100";
		final public static String FAIL = "0101";
		final public static String TIMEOUT = "0102";
		final public static String CHANGED = "0103";
		final public static String NET_ERR = "0104";
		final public static String UNUSED = "0105";
		final public static String NOT_SUPPORT = "0106";
		final public static String INIT_FAIL = "0107";
		final public static String SYNTAX_ERR = "0108";
		final public static String JAVA_EXCEPTION = "0109";
	}

	/**
	 * One stack shared by Init, SetAppInfo and the worker loop; callFunction pops each result it
	 * reads.
	 */
	private LuaState L;
	/**
	 * After setPath this always ends with "/", because every script path and the conf.json path is
	 * formed by plain concatenation onto it.
	 */
	private String scriptPath = "";
	private final String TAG = "LuaParseTask";
	private String entranceScript = "";
	private final String configure = "conf.json";
	/**
	 * Gates only showLog and showErr; MLog output is printed whatever this holds.
	 */
	private boolean debug = true; // to print lua run log in Android log
	private boolean loop = true;
	/**
	 * Copied from the proxy on each TaskStart; when true the worker calls the alternate Lua entry
	 * instead of main and skips getFinalResult.
	 */
	private boolean isSohuParam = false;

	/**
	 * True from TaskStart until the worker clears it at the top of its next pass, so it covers the
	 * parse of one page.
	 */
	private boolean running = false;
	private boolean ready = false;
	/**
	 * Taken from the conf key "Encrypted" and only true for the exact string "true"; it selects
	 * LdoEncFile over LdoFile for every script.
	 */
	private boolean encrypted = false;

	/**
	 * Guards the handoff of loop and running between TaskStart, CloseVm and the waiting worker.
	 */
	private Object lock = new Object();
	private IParseCallback resultCallback = null;
	private String htmlPageUrl = "";
	/**
	 * Cleared on every pass, so a bittype applies to a single task only.
	 */
	private String targetBittype = "";

	/**
	 * Filled by parseConf from the conf arrays; sysModule comes from the "Android" array inside
	 * "SysModule".
	 */
	private String[] sysModule = null;
	private String[] baseModule = null;
	private String[] socketModule = null;
	private String[] bigSite = null;
	private String[] middleSite = null;
	private String[] smallSite = null;
	private String[] liveSite = null;

	public LuaParseTask(int stateId) {
		MLog.i(TAG, "init LuaParseTask....");
		// Reuses the state registered under stateId and opens the standard libraries on it; Init
		// must still load the scripts before tasks run.
		this.L = LuaStateFactory.getExistingState(stateId);
		L.openLibs();
	}

	public boolean IsReady() {
		synchronized (this) {
			return this.ready;
		}
	}

	public boolean IsRunning() {
		synchronized (this) {
			return this.running;
		}
	}

	/**
	 * Accepts a path with or without a trailing slash; returns false if conf.json is missing or
	 * unparsable, or if a required script fails to load.
	 */
	public boolean Init(String path) {
		setPath(path);
		return init();
	}

	public void CloseVm() {
		// Ends the run loop and wakes the thread if it is waiting for a page.
		synchronized (lock) {
			loop = false;
			lock.notify();
		}
		L.close();
	}

	/**
	 * The worker reads these fields after it wakes; the second overload also sets the bittype.
	 */
	public void TaskStart(String page, ParseCallbackProxy callback) {
		htmlPageUrl = page;
		resultCallback = callback;
		isSohuParam = callback.isSohuParam;
		synchronized (lock) {
			this.running = true;
			lock.notify();
		}
	}

	public void TaskStart(String page, String bittype, ParseCallbackProxy callback) {
		htmlPageUrl = page;
		targetBittype = bittype;
		resultCallback = callback;
		isSohuParam = callback.isSohuParam;
		synchronized (lock) {
			this.running = true;
			lock.notify();
		}
	}

	@Override
	public void run() {
		// Each pass clears running and the bittype, blocks until TaskStart notifies, then parses
		// and reports. After CloseVm the loop ends.
		while (loop) {
			try {
				synchronized (lock) {
					this.running = false;
					// htmlPageUrl is kept; only the bittype is reset
					targetBittype = "";
					// Skips the wait when CloseVm has already cleared loop, so the thread does not
					// block forever.
					if (loop)
						lock.wait();
					if (!loop)
						break;
				}

				String page = htmlPageUrl;
				// Example: page "p" with bittype "hd" hands Lua the string "p#targetBittype=hd".
				if (targetBittype != ""){
					page = htmlPageUrl + "#targetBittype=" + targetBittype;
				}
				
				String parseResult = parsePage(page, isSohuParam);
				MLog.e(TAG, "parseResult : " + parseResult);
				ParsedResultInfo vi = new ParsedResultInfo();
				vi.isSohuParam = isSohuParam;

				// Failure is reported with an empty result object and the page URL without the
				// bittype suffix.
				if (parseResult.startsWith("err")) {
					MLog.e(TAG,
							"error's occured in task! Lua parse failed. Maybe page url is invalid : "
									+ vi.toString());
					MLog.e(TAG,
							"error's occured in task! Lua parse failed. Maybe page url is invalid : "
									+ htmlPageUrl);
					resultCallback.onParseEvent(IParseCallback.ParseType.PARSE_FAILED,
							IParseCallback.ErrorType.ERROR_PARSER_LUA, vi, htmlPageUrl);
					// Returns to the top of the loop, which clears running and waits for the next
					// task.
					continue;
				}

				vi.DeSerialize(parseResult);
				resultCallback.onParseEvent(IParseCallback.ParseType.PARSE_OK,
						IParseCallback.ErrorType.ERROR_PARSER_NOERROR, vi, htmlPageUrl);
			} catch (Exception e) {
				// Any exception, including a LuaException or one from DeSerialize, reports failure
				// with null info; the loop then carries on to the next wait.
				resultCallback.onParseEvent(IParseCallback.ParseType.PARSE_FAILED,
						IParseCallback.ErrorType.ERROR_PARSER_LUA, null, htmlPageUrl);
				e.printStackTrace();
				MLog.e(TAG,
						"error's occured in task! Lua parse failed. Maybe page url is invalid exception: "
								+ e.getMessage());
			}
		}
	}

	private String parsePage(String pageUrl) throws LuaException {
		return parsePage(pageUrl, false);
	}

	/**
	 * On the normal path, main(pageUrl) runs first and its string is only checked against null;
	 * getFinalResult() then supplies the returned JSON. On the alternate path, the entry's own
	 * string is returned. An empty result, "[]" or "{}" becomes "err#errno:0103#errmsg:empty json
	 * object".
	 */
	private String parsePage(String pageUrl, boolean isSohuParam)
			throws LuaException {
		String[] args = { pageUrl };
		String result;
		if (isSohuParam == true) {
			result = callFunction("get_params_for_sohu", args);
		} else {
			result = callFunction("main", args);
		}

		if (result == null) {
			return makeErrMsg(Lua_Error.JAVA_EXCEPTION, "null pointer!");
		}

		if (isSohuParam == false) {
			result = callFunction("getFinalResult", null);
		}

		if (result.equals("") || result.equalsIgnoreCase("[]")
				|| result.equals("{}")) {
			result = makeErrMsg(Lua_Error.CHANGED, "empty json object");
		}
		MLog.i(TAG, result);

		return result;
	}

	private void showLog(String tag, String msg) {
		if (debug)
			Log.i(tag, msg);
	}

	private void showErr(String tag, String msg) {
		if (debug)
			Log.e(tag, msg);
	}

	/**
	 * Example: ("0108", "bad") gives "err#errno:0108#errmsg:bad".
	 */
	private String makeErrMsg(String errno, String msg) {
		final String fmt = "err#errno:%s#errmsg:%s";
		return String.format(fmt, errno, msg);
	}

	/**
	 * The detail goes before errmsg in the output even though it is passed last.
	 */
	private String makeErrMsg(String errno, String msg, String detail) {
		final String fmt = "err#errno:%s#detail:%s#errmsg:%s";
		return String.format(fmt, errno, detail, msg);
	}

	/**
	 * Joins the lines with no separators between them and returns "" when the file is missing or a
	 * read fails; the return in finally also ends any other exception here.
	 */
	private String loadConf() {
		InputStream ins;
		String confStr = "";
		try {
			try {
				File conf = new File(scriptPath + configure);

				// only check "conf.json" exist
				if (conf.exists() == false) {
					MLog.e(TAG,
							"error's occured in loadConf()! missed conf.json!    script path is: "
									+ scriptPath);
					return confStr;
				}

				ins = new FileInputStream(conf);
				if (ins != null) {
					InputStreamReader inputreader = new InputStreamReader(ins);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line = null;

					while ((line = buffreader.readLine()) != null) {
						confStr += line;
					}
					ins.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			return confStr;
		}
	}

	/**
	 * An entry that getString rejects is left null in the returned array.
	 */
	private String[] setModule(JSONArray arr) {
		int len = arr.length();
		String[] mod = new String[len];
		for (int i = 0; i < len; i++) {
			try {
				mod[i] = arr.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mod;
	}

	/**
	 * Encrypted changes only when its key is present. Every other key is required: a missing one
	 * throws, the method returns false, and no module list or entrance name is assigned.
	 */
	private boolean parseConf(String confStr) {
		if (confStr.equals("")) {
			return false;
		}

		boolean ret = false;
		try {
			JSONObject conf = new JSONObject(confStr);
			if (conf.has("Encrypted")) {
				if (conf.getString("Encrypted").equals("true")) {
					encrypted = true;
				} else {
					encrypted = false;
				}
			}

			JSONObject sysModuleObj = conf.getJSONObject("SysModule");

			JSONArray sysModuleArr = sysModuleObj.getJSONArray("Android");
			JSONArray baseModuleArr = conf.getJSONArray("BaseModule");
			JSONArray socketModuleArr = conf.getJSONArray("SocketModule");
			JSONArray bigSiteArr = conf.getJSONArray("BigSite");
			JSONArray middleSiteArr = conf.getJSONArray("MiddleSite");
			JSONArray smallSiteArr = conf.getJSONArray("SmallSite");
			JSONArray liveSiteArr = conf.getJSONArray("LiveSite");
			entranceScript = conf.getString("Entrance");

			sysModule = setModule(sysModuleArr);
			baseModule = setModule(baseModuleArr);
			socketModule = setModule(socketModuleArr);
			bigSite = setModule(bigSiteArr);
			middleSite = setModule(middleSiteArr);
			smallSite = setModule(smallSiteArr);
			liveSite = setModule(liveSiteArr);
			
			ret = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Base, socket and system modules load strictly; a nonzero code from any of them stops the
	 * load before the site modules. Site failures are ignored, and the entrance script's code
	 * alone then decides the result.
	 */
	private boolean loadLibs() throws LuaException {
		int ret = 0;

		ret = loadBaseModule();
		ret |= loadSocketModule();
		ret |= loadSysModule();

		if (ret != 0) {
			return false;
		}

		// loadSiteModule always returns 0, and ret is overwritten by the entrance load in any
		// case.
		ret |= loadSiteModule();
		
		if (encrypted) {
			ret = this.L.LdoEncFile(scriptPath + entranceScript);
		} else {
			ret = this.L.LdoFile(scriptPath + entranceScript);
		}

		if (ret != 0) {
			MLog.e(TAG,
					"error's occured when loading lua! script: "
							+ entranceScript);
			// After a failed load the error message is expected at the top of the stack.
			if (L.isString(-1)) {
				showErr(TAG, this.L.toString(-1));
			}
			return false;
		} else {
			MLog.i(TAG, "all lua script loaded successfully!");
			ready = true; // mark as initialized
		}
		return true;
	}

	private int loadSysModule() {
		return loadModule(sysModule, true);
	}

	private int loadBaseModule() {
		return loadModule(baseModule, true);
	}

	private int loadSocketModule() {
		return loadModule(socketModule, true);
	}

	private int loadSiteModule() {
		loadModule(bigSite, false);
		loadModule(middleSite, false);
		loadModule(smallSite, false);
		loadModule(liveSite, false);
		return 0;
	}

	/**
	 * strict stops at the first failure and returns its code, while non-strict goes on. Codes are
	 * ORed, so ret is nonzero once any script of the list has failed. A null list ends in the
	 * catch and returns 0.
	 */
	private int loadModule(String[] mod, boolean strict) {
		int ret = 0;
		try {
			int i, len;
			for (i = 0, len = mod.length; i < len; i++) {
				String name = mod[i];

				int code;
				if (encrypted) {
					code = this.L.LdoEncFile(scriptPath + name);
				} else {
					code = this.L.LdoFile(scriptPath + name);
				}
				ret |= code;

				if (code != 0) {
					MLog.e(TAG,
							"error's occured when loading lua! script: "
									+ name);

					// Moves the stack top into the global "result" and reads it back as a string
					// for the error log.
					L.setField(LuaState.LUA_GLOBALSINDEX, "result");
					LuaObject lobj = L.getLuaObject("result");
					String res = lobj.getString();
					showErr("lua err: ", res);

					if (strict) {
						return ret;
					}
					continue;
				}
				MLog.i(TAG, "load module success, script: " + name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@SuppressWarnings("unused")
	private boolean checkModule(JSONArray jarr) {
		int i, len;
		boolean ret = false;
		for (i = 0, len = jarr.length(); i < len; i++) {
			try {
				String lua = jarr.getString(i);
				ret = checkExist(scriptPath + lua);
				if (!ret) {
					showErr(TAG, "missed lua script: " + lua);
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	private boolean checkExist(String file) {
		File fd = new File(file);
		return fd.exists();
	}

	/**
	 * Example: "scripts" becomes "scripts/", while "scripts/" is kept as it is.
	 */
	private void setPath(String base) {
		if (base.endsWith("/")) {
			scriptPath = base;
		} else {
			scriptPath = base + "/";
		}
	}

	/**
	 * Returns false when no path is set, the conf is empty or unparsable, or loadLibs fails or
	 * throws.
	 */
	private boolean init() {
		if (scriptPath == "") {
			return false;
		}
		String confStr = loadConf();
		if (confStr == "") {
			return false;
		}
		MLog.i(TAG, "analyse lua configuration: " + confStr);
		if (!parseConf(confStr)) {
			MLog.e(TAG, "analyse lua configuration failed! return false.");
			return false;
		}

		boolean ret = false;
		try {
			ret = loadLibs();
			if (ret) {
				synchronized (this) {
					this.ready = true;
				}
			}
		} catch (LuaException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Calls g_setVersion and then g_setDevice with one string each and ignores their results, so
	 * the scripts that define them must already be loaded by Init.
	 */
	public void SetAppInfo(String version, String device) {
		String[] args;
		try {
			args = new String[] { version };
			this.callFunction("g_setVersion", args);
			args = new String[] { device };
			this.callFunction("g_setDevice", args);
		} catch (LuaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the global func, pushes each argument as a string and calls it for one result; null
	 * args mean a call with no arguments. A string result is returned; nil or any other type
	 * yields "err#errno:6#errmsg:" plus a message. The result slot is popped in every branch.
	 * Example: ("main", {"p"}) runs main("p").
	 */
	public String callFunction(String func, String[] args)
			throws LuaException {
		String ret;
		showLog(TAG, "callFunction, func => " + func);
		this.L.getField(LuaState.LUA_GLOBALSINDEX, func);

		if (args != null) {
			int i;
			for (i = 0; i < args.length; i++) {
				this.L.pushString(args[i]);
			}

			this.L.call(args.length, 1);
		} else {
			this.L.call(0, 1);
		}

		ret = "";
		if (this.L.isString(-1)) {
			ret = this.L.toString(-1);
			this.L.pop(1);
		} else if (this.L.isNil(-1)) {
			String errmsg = "Lua call function return nil, func: " + func;
			showErr(TAG, errmsg);
			ret = "err#errno:6#errmsg:" + errmsg;
			this.L.pop(1);
		} else {
			String errmsg = "call lua function err, func: " + func;
			showErr(TAG, errmsg);
			ret = "err#errno:6#errmsg:" + errmsg;
			this.L.pop(1);
		}

		return ret;
	}
}
