/*
 * Stand-in for the LuaJava native binding: a Java handle on one Lua value.
 */
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

public class LuaObject {
	private final LuaValue value;

	LuaObject(LuaValue value) {
		this.value = value;
	}

	/** The value as a string, or null when Lua cannot convert it (as lua_tostring). */
	public String getString() {
		return value.isstring() ? value.tojstring() : null;
	}
}
