/*
 * Holds string keys and single-character codes as static final constants shared across the
 * package; none of them are instance fields.
 */
package misc;

import java.io.Serializable;

public class MatchConstants implements Serializable {

	/**
	 * Each of these is a compile-time constant, so its value is copied into the classes that use
	 * it, and a changed value reaches them only after they are recompiled.
	 */
	public static final String PROGRAM = "program";
	public static final String CROSS_MATCH = "cross_match";
	public static final String VERSION = "version";
	public static final String GAP_PENALTIES = "gap_penalities";
	public static final String QUERY_ID = "queryId";
	public static final String PLUS = "plus";
	public static final String TARGET_STRAND = "targetStrand";
	public static final String UNKNOW = "Unknow";
	public static final String LEFT_P = "(";
	/**
	 * Held as char rather than String, so callers can compare them with == or switch on char
	 * values.
	 */
	public static final char S = 'S';
	public static final char D = 'D';
	public static final char I = 'I';
}
