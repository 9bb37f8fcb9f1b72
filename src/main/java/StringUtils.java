/*
 * Static text helpers: a timestamp, comma-separated renderings of arrays, lists and maps with
 * nested lists in brackets, and the reverse complement of a nucleotide string. Each method builds
 * its result by repeated string concatenation and keeps no state.
 */
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringUtils {
	public static String timeStamp() {

		// Pattern hh is the 12-hour clock field, so the hour runs from 01 to 12 with no AM/PM
		// marker.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.hh.mm.ss");
		Date currentTime = new Date();

		String dateString = formatter.format(currentTime);

		return dateString;
	}

	public static String ArrayToString(Object[] array) {
		String ret = "";

		for (int i = 0; i < array.length; i++) {
			Object o = array[i];
			// A null element throws NullPointerException, and an empty array yields an empty
			// string.
			ret += o.toString();
			if (i < array.length - 1) {
				ret += ", ";
			}
		}

		return ret;
	}

	public static String listToString(List list) {
		String ret = "";

		for (Iterator ir = list.iterator(); ir.hasNext();) {
			Object o = ir.next();
			// Matching is on the exact class name, so subclasses and other List types add nothing
			// while the separator is still appended; for example, ["a", [1, 2]] gives "a, (1, 2)".
			if (o.getClass().getName().equals("java.lang.String") || o.getClass().getName().equals("java.lang.Integer")) {
				ret += o.toString();
			} else if (o.getClass().getName().equals("java.util.ArrayList")) {
				ret += "(" + listToString((List)o) + ")";
			}
			if (ir.hasNext()) {
				ret += ", ";
			}
		}
			
		return ret;
	}

	public static String MapToString(Map m) {
		String ret = "";

		for (Iterator ir = m.keySet().iterator(); ir.hasNext();) {
			Object key = ir.next();
			Object value = m.get(key);
			ret += key.toString() + ": ";
			if (value.getClass().getName().equals("java.lang.String") || value.getClass().getName().equals("java.lang.Integer")) {
				ret += value.toString();
			} else if (value.getClass().getName().equals("java.util.ArrayList")) {
				ret += "[" + listToString((List)value) + "]";
			} else {
				// Values of any other type print their class name to standard output and add
				// nothing after "key: ".
				System.out.println(value.getClass().getName());
			}
			if (ir.hasNext()) {
				ret += ", ";
			}
		}
			
		return ret;
	}

	public static String revCompSeq(String sequence) {
		// @method: revCompSeq
		// @purpose: rev and comp the passed sequence
		// @return: revseq
		
		String revSeq = "";
		String letter = "";
		// Walking backwards lets reversal and complement happen in one pass; for example, "acgN"
		// gives "NCGT", and the listed letters come out uppercase.
		for (int i = sequence.length()-1; i >= 0; i--) {
			letter = String.valueOf(sequence.charAt(i));
			if ("Aa".indexOf(sequence.charAt(i)) > -1) {
				letter = "T";
			}
			else if ("Tt".indexOf(sequence.charAt(i)) > -1) {
				letter = "A";
			}
			else if ("Cc".indexOf(sequence.charAt(i)) > -1) {
				letter = "G";
			}
			else if ("Gg".indexOf(sequence.charAt(i)) > -1) {
				letter = "C";
			}
			else if ("Nn".indexOf(sequence.charAt(i)) > -1) {
				letter = "N";
			}
			else if ("Ww".indexOf(sequence.charAt(i)) > -1) {
				letter = "W";
			}
			else if (".".indexOf(sequence.charAt(i)) > -1) {
				letter = ".";
			}
			// A character outside the listed set is copied unchanged.
			revSeq += letter;
		}
		return revSeq;
	}

}
