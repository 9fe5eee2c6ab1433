/*
 * Stand-in for the LuaJava native binding: one Lua state, run on LuaJ (a Lua 5.2 interpreter in
 * Java), with the Lua C API's stack rules. Encrypted scripts are not supported.
 */
package org.keplerproject.luajava;

import java.util.ArrayList;

import org.keplerproject.luajava.exception.LuaException;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

public class LuaState {
	/** Pseudo-index of the table of globals, as in Lua 5.1. */
	public static final int LUA_GLOBALSINDEX = -10002;

	private final int stateId;
	private Globals globals = new Globals();
	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	LuaState(int stateId) {
		this.stateId = stateId;
		LoadState.install(globals);
		LuaC.install(globals);
	}

	public int getStateId() {
		return stateId;
	}

	public void openLibs() {
		LuaValue[] libs = { new JseBaseLib(), new PackageLib(), new Bit32Lib(), new TableLib(),
				new StringLib(), new CoroutineLib(), new JseMathLib(), new JseIoLib(), new JseOsLib() };
		for (LuaValue lib : libs) {
			globals.load(lib);
		}
	}

	/** Frees the state; it can no longer be used or looked up. */
	public void close() {
		LuaStateFactory.removeLuaState(stateId);
		stack.clear();
		globals = null;
	}

	/** Loads and runs a script: 0, or nonzero with the error message left on top. */
	public int LdoFile(String fileName) {
		try {
			globals.loadfile(fileName).call();
			return 0;
		} catch (LuaError e) {
			stack.add(LuaValue.valueOf(e.getMessage()));
			return 1;
		}
	}

	/** Encrypted scripts need a decoder that this stand-in does not have: always fails. */
	public int LdoEncFile(String fileName) {
		stack.add(LuaValue.valueOf("cannot load encrypted script " + fileName + ": no decoder"));
		return 1;
	}

	/** Pushes t[k], where t is the value at idx. */
	public void getField(int idx, String k) {
		stack.add(valueAt(idx).get(k));
	}

	/** t[k] = the value on top, where t is the value at idx; pops that value. */
	public void setField(int idx, String k) {
		LuaValue table = valueAt(idx);
		table.set(k, stack.remove(stack.size() - 1));
	}

	public void pushString(String s) {
		stack.add(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	/**
	 * Calls the function below the nArgs values on top, popping it and them, and leaves exactly
	 * nResults values. A Lua error leaves nothing and throws.
	 */
	public void call(int nArgs, int nResults) throws LuaException {
		int base = stack.size() - nArgs - 1;
		LuaValue func = stack.get(base);
		LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[nArgs]);
		stack.subList(base, stack.size()).clear();
		Varargs results;
		try {
			results = func.invoke(args);
		} catch (LuaError e) {
			throw new LuaException(e.getMessage());
		}
		for (int i = 1; i <= nResults; i++) {
			stack.add(results.arg(i));
		}
	}

	public boolean isString(int idx) {
		return valueAt(idx).isstring();
	}

	public boolean isNil(int idx) {
		return valueAt(idx).isnil();
	}

	/** The value at idx as a string, or null when it is neither a string nor a number. */
	public String toString(int idx) {
		return new LuaObject(valueAt(idx)).getString();
	}

	public void pop(int n) {
		stack.subList(stack.size() - n, stack.size()).clear();
	}

	/** A handle on the global named globalName. */
	public LuaObject getLuaObject(String globalName) {
		return new LuaObject(globals.get(globalName));
	}

	private LuaValue valueAt(int idx) {
		if (idx == LUA_GLOBALSINDEX) {
			return globals;
		}
		return stack.get(idx < 0 ? stack.size() + idx : idx - 1);
	}
}
