/*
 * Static helpers for SNP calling that average or test whitespace-separated quality values, compare
 * base calls and read cell line names. Each quality helper re-splits the string on every call and
 * treats positions as array indices. Indices outside the array are skipped, but sums are still
 * divided by the full window width with integer division, so windows hanging off either end give
 * lower averages.
 */
package misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnpCommon {

	  /**
	   * Average qualities left and right of a three-base window, and of the window itself.
	   */
	  public static int[] getAveQualAround3(int chrPos, String chrQuals, int offset) {
	    int qualLeft3 = 0;
	    int qualRight3 = 0;
	    int qual3 = 0;

	    String[] quals = chrQuals.trim().split("\\s+");

	    // With chrPos 5 and offset 2, the left window is indices 2 and 3, the centre is 4 to 6 and
	    // the right is 7 and 8; an offset of 0 makes the division below throw ArithmeticException.
	    for (int i = chrPos - offset - 1; i < chrPos - 1; i++) {
	      if (i >= 0 && i < quals.length) {
	        qualLeft3 += new Integer(quals[i]).intValue();
	      }
	    }

	    for (int i = chrPos + 2; i < chrPos + offset + 2; i++) {
	      if (i >= 0 && i < quals.length) {
	        qualRight3 += new Integer(quals[i]).intValue();
	      }
	    }

	    for (int i = chrPos - 1; i < chrPos + 2; i++) {
	      if (i >= 0 && i < quals.length) {
	        qual3 += new Integer(quals[i]).intValue();
	      }
	    }

	    int[] ret = new int[] { qualLeft3 / offset, qualRight3 / offset, qual3 / 3 };
	    return ret;
	  }

	  /**
	   * Average qualities of the offset bases left and right of a position.
	   */
	  public static int[] getAveQualAround(int chrPos, String chrQuals, int offset) {
	    int qualLeft = 0;
	    int qualRight = 0;

	    String[] quals = chrQuals.trim().split("\\s+");

	    // Unlike getAveQualAround3, the position itself is excluded: chrPos 3 with offset 2 sums
	    // indices 1 and 2 on the left and 4 and 5 on the right.
	    for (int i = chrPos - offset; i < chrPos; i++) {
	      if (i >= 0 && i < quals.length) {
	        qualLeft += new Integer(quals[i]).intValue();
	      }
	    }

	    for (int i = chrPos + 1; i < chrPos + offset + 1; i++) {
	      if (i >= 0 && i < quals.length) {
	        qualRight += new Integer(quals[i]).intValue();
	      }
	    }

	    int[] ret = new int[] { qualLeft / offset, qualRight / offset };
	    return ret;
	  }

	  public static List getHomoCellLines(String fn) throws IOException {

	    List homoClList = new ArrayList();
	    FileHandler handler = new FileHandler();
	    List data = handler.readFile(fn);
	    Iterator it = data.iterator();
	    String cl = null;
	    while (it.hasNext()) {
	      cl = (String) it.next();
	      cl = cl.trim();
	      // Lines are trimmed and blank ones dropped, so the list holds only non-empty names.
	      if (cl.length() > 0) {
	        homoClList.add(cl);
	      }
	    }

	    return homoClList;
	  }

	  /**
	   * @param offset
	   *          pickup as many phred values as 2 * offset + 1
	   * @return return true if pass the quality cutoff
	   */
	  public static boolean passContQual(int chrPos, String chrQuals, int offset, int cutoff) {

	    boolean ret = false;
	    String[] quals = chrQuals.trim().split("\\s+");

	    // Passes as soon as any single value in the window is strictly above cutoff: with values 8
	    // 12 9 and cutoff 10 it is true, and a window lying entirely off the array gives false.
	    for (int i = chrPos - offset; i < chrPos + offset + 1; i++) {
	      if (i >= 0 && i < quals.length) {
	        int qual = new Integer(quals[i]).intValue();

	        if (qual > cutoff) {
	          return true;
	        }
	      }
	    }
	    return ret;
	  }

  /**
   * Two calls match when they are equal strings, or when both have two parts with the alleles
   * swapped; only characters 0 and 2 are compared, so "A/T" matches "T/A", and calls with three or
   * more parts match only when equal.
   */
  public static boolean isSameCall(String r1, String r2) {

		if (r1.equals(r2)) {
			return true;
		}

		/* below are diff calls */

		// diff callen
		if (r1.split("/").length != r2.split("/").length) {
			return false;
		}
		// 1 1
		if (r1.split("/").length == 1 && r2.split("/").length == 1) {
			return false;
		}
		// 2 2

		if (r1.split("/").length == 2 && r2.split("/").length == 2) {
			// A/T vs T/A
			if (r1.charAt(0) == r2.charAt(2) && r1.charAt(2) == r2.charAt(0)) {
				return true;
			}
			return false;
		}
		return false;

	}
  
  

	/**
	 * Splits a call into its base part and its quality inside the parentheses.
	 */
	public static String[] formatBaseCall(String call) {

		// "?A/T(35)" becomes {"A/T", "35"}: the text before the first '(' is the call, the text
		// after it loses its last character, and one leading '?' is dropped; a call with no '('
		// throws ArrayIndexOutOfBoundsException.
		String tcall = call.split("\\(")[0];
		String qual = call.split("\\(")[1];
		qual = qual.substring(0, qual.length() - 1);

		if (tcall.charAt(0) == '?') {
			tcall = tcall.substring(1);
		}
		String[] ret = new String[] { tcall, qual };

		return ret;
	}
  

}
