package com.belravex.videoParser.callback;

import com.belravex.videoParser.result.ParsedResultInfo;

/**
 * Implemented by the app to receive the outcome of each parse.
 */
public interface IParseCallback {
	public enum ParseType {
		PARSE_OK, PARSE_FAILED
	}

	public enum ErrorType {
		ERROR_PARSER_NOERROR, ERROR_PARSER_LUA
	}

	public void onParseEvent(ParseType result, ErrorType errorCode, ParsedResultInfo info, String htmlUrl);
}
