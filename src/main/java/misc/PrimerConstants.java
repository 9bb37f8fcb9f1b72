/*
 * Holds constants for primer work: nearest-neighbor enthalpy and entropy values for the 16
 * dinucleotides, status strings, column names for uploaded tables, and the four valid bases.
 */
package misc;

public class PrimerConstants {
	
	public static final double DELTAH_INIT = 0;
	public static final double DELTAS_INIT = -10.8;
	public static final double R = 1.987;
	
	public static final String[] ATGC_LIST = new String[]{"AA", "TT", "AT", "TA", "CA", "AC", "GT", "TG", "CT", "TC", "GA", "AG", "CG", "GC", "GG", "CC"};
	/**
	 * DELTAH_LIST and DELTAS_LIST are parallel to ATGC_LIST and all three hold 16 entries, so one
	 * index gives a pair's two values, e.g. index 0 is AA with -9.1 and -24.0.
	 */
	public static final double[] DELTAH_LIST = new double[]{-9.1, -9.1, -8.6, -6.0, -5.8, -6.5, -6.5, -5.8, -7.8, -5.6, -5.6, -7.8, -11.9, -11.1, -11.0, -11.0};
	public static final double[] DELTAS_LIST = new double[]{-24.0, -24.0, -23.9, -16.9, -12.9, -17.3, -17.3, -12.9, -20.8, -13.5, -13.5, -20.8, -27.8, -26.7, -26.6, -26.6};
	
	public static final String UPLOAD_STATUS = "UPLOADED";
	public static final String ORDERED_STATUS = "ORDERED";
	public static final String RECEIVED_STATUS = "RECEIVED";
	
	public static final String PRIMER_NAME = "PRIMER_NAME";
	public static final String SEQUENCE = "SEQUENCE";
	public static final String SUB_PROJECT_NAME = "SUB_PROJECT_NAME";
	public static final String DESIGNER_NAME = "LAB_USER";
	public static final String COORDINATE = "COORDINATE";
	public static final String AMOUNT = "AMOUNT(NMOLE)";
	public static final String COST = "COST($)";
	
	/**
	 * Lists the same four bases in the same order as VALID_SEQUENCE_CHAR_STRING, so the two must
	 * change together.
	 */
	public static final char[] VALID_SEQUENCE_CHAR = new char[]{'A', 'G', 'C', 'T'};
	public static final String VALID_SEQUENCE_CHAR_STRING = "AGCT";
	
	public static final String PRIMER_DIRECTION_FORWARD = "F";
	public static final String PRIMER_DIRECTION_REVERSE = "R";

	/**
	 * Each required-header list is built from the name constants above, so renaming a column
	 * updates it; the designer column is named LAB_USER.
	 */
	public static final String[] UPLOAD_DESIGN_REQUIRED_HEADERS = new String[] {PRIMER_NAME, SEQUENCE, SUB_PROJECT_NAME, DESIGNER_NAME};
	public static final String[] UPLOAD_ORDER_REQUIRED_HEADERS = new String[] {PRIMER_NAME, SEQUENCE};
	public static final String[] RECEIVE_PLATE_REQUIRED_HEADERS = new String[] {COORDINATE, PRIMER_NAME, AMOUNT, COST};
}
