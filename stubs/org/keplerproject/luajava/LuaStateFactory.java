/*
 * Stand-in for the LuaJava native binding: keeps the registered states by id.
 */
package org.keplerproject.luajava;

import java.util.HashMap;

public class LuaStateFactory {
	private static final HashMap<Integer, LuaState> states = new HashMap<Integer, LuaState>();
	private static int nextId = 0;

	public static synchronized LuaState newLuaState() {
		LuaState state = new LuaState(nextId++);
		states.put(state.getStateId(), state);
		return state;
	}

	public static synchronized LuaState getExistingState(int id) {
		return states.get(id);
	}

	static synchronized void removeLuaState(int id) {
		states.remove(id);
	}
}
