// Stand-in for the DVT data model's expression error (com.ti.dvt.datamodel.expressionParser.ParseException).
package com.ti.dvt.datamodel.expressionParser;

/** An expression that cannot be parsed. */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String msg) {
		super(msg);
	}
}
