/*
 * Stand-in for the LuaJava native binding's exception, thrown when a Lua call fails.
 */
package org.keplerproject.luajava.exception;

public class LuaException extends Exception {
	public LuaException(String message) {
		super(message);
	}
}
