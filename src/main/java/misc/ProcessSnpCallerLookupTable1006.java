/*
 * Builds a Q-keyed lookup table from comma-separated rows of eight integers, where field 6 is read
 * as a count and field 7 as an error count. Low-count rows are first folded into a covering
 * high-count row. Each remaining row then gets a Q score from its error ratio, and rows are
 * grouped by Q. Within each group, a row covered by another is merged into it by summing fields 6
 * and 7. The merged rows are regrouped by a recomputed Q, rows covered by a row of higher Q are
 * dropped, and the survivors are written in ascending Q order.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessSnpCallerLookupTable1006 {
	/**
	 * Rows whose field 6 count is at least this go straight into the main list; counts from 1 to
	 * 19 are only merged into those rows.
	 */
	private static final int VALID_COUNT = 20;
	/**
	 * Caps Q for error-free rows only; rows with a nonzero error count are never clamped.
	 */
	private static final int MAX_Q = 40;

	public static void main(String[] args) throws Exception {
		File inputFile = new File(args[0]);
		File outputFile = new File(args[1]);
		// Each line must hold at least eight comma-separated integer fields, or the parsing below
		// throws.
		String[] lookupData = FileManager.readTextFile(inputFile).split("\n");

		List<int[]> sortedList = null;
		// split rows by count
		List<String> filterList = new ArrayList<>();
		List<String> mergeList = new ArrayList<>();
		Map<Integer, List> sortedMap = new HashMap<>();

		int[] row = null;
		String[] data = null;
		Integer q = null;

		for (int i = 0; i < lookupData.length; i++) {
			data = lookupData[i].split(",");
			// Rows with a count of zero or below fall into neither list and are dropped.
			if (new Integer(data[6].trim()).intValue() >= VALID_COUNT) {
				filterList.add(lookupData[i]);
			}else if(new Integer(data[6].trim()).intValue() > 0){
				mergeList.add(lookupData[i]);
			}
		}
		
		// Runs before Q is computed, so absorbed counts and errors change the Q of the receiving
		// rows.
		mergeListToMain(mergeList, filterList);
		System.out.println("data row with more than " + VALID_COUNT + " count : " + filterList.size());
		int c = 0;
		// group by Q value
		for (int i = 0; i < filterList.size(); i++) {
			data = filterList.get(i).split(",");
			// With no errors, one error is assumed over three times the count: count 20 gives
			// -10*log10(1/60) = 17.78, rounded to 18, while count 10000 gives 44.77 and is capped
			// at 40.
			if (new Integer(data[7].trim()).intValue() == 0) {
				q = Math.min(MAX_Q, Math.round(new Float(-10 * Math
						.log10((new Double(data[7].trim()).doubleValue() + 1)
								/ (new Double(data[6].trim()).doubleValue() * 3)))
						.floatValue()));
			} else {
				// Score of the error ratio: count 100 with 5 errors gives -10*log10(0.05) = 13.01,
				// rounded to 13.
				q = Math.round(new Float(-10 * Math
						.log10((new Double(data[7].trim())).doubleValue() / (new Double(data[6].trim())).doubleValue()))
						.floatValue());
			}

			// All eight fields are kept so fields 6 and 7 can be summed during merging; the
			// written table later leaves them out.
			row = new int[8];
			row[0] = new Integer(data[0].trim());
			row[1] = new Integer(data[1].trim());
			row[2] = new Integer(data[2].trim());
			row[3] = new Integer(data[3].trim());
			row[4] = new Integer(data[4].trim());
			row[5] = new Integer(data[5].trim());
			row[6] = new Integer(data[6].trim());
			row[7] = new Integer(data[7].trim());
			if (sortedMap.containsKey(q)) {
				sortedList = sortedMap.get(q);
				sortedList.add(row);
			} else {
				sortedList = new ArrayList<>();
				sortedList.add(row);
				sortedMap.put(q, sortedList);
			}
		}

		List<int[]> keepList = null;
		boolean okRemove = false;
		int[] thisRow = null;
		// Deduplicates each Q group on its own; every row is either absorbed into a covering row
		// or kept.
		for (Iterator<Integer> it = sortedMap.keySet().iterator(); it.hasNext();) {
			q = it.next();
			sortedList = sortedMap.get(q);
			keepList = new ArrayList<>();
			// one Q value
			for (int i = 0; i < sortedList.size(); i++) {
				row = sortedList.get(i);
				okRemove = false;
				// Only later rows are searched here; rows already kept earlier are searched in the
				// loop below.
				for (int j = i + 1; j < sortedList.size(); j++) {
					thisRow = sortedList.get(j);
					// Flag 0 in field 5: the row is absorbed when its fields 0, 3 and 4 are at
					// least, and fields 1 and 2 at most, those of the other row. A field 5 other
					// than 0 or 1 never matches either test.
					if (row[0] >= thisRow[0]
							&& row[1] <= thisRow[1]
							&& row[2] <= thisRow[2]
							&& row[3] >= thisRow[3]
							&& row[4] >= thisRow[4]
							&& row[5] == thisRow[5]
							&& row[5] == 0) {
						okRemove = true;
						// Adds this row's count and errors into the later row in place, so when
						// that row is reached its totals already include this one.
						updataThisRow(sortedList, j, sortedList.get(i), sortedList.get(j));
						break;
					}
					// Flag 1: the row is absorbed when fields 0 to 4 are all at least those of the
					// other row. The first match wins and the search stops.
					if (row[0] >= thisRow[0]
							&& row[1] >= thisRow[1]
							&& row[2] >= thisRow[2]
							&& row[3] >= thisRow[3]
							&& row[4] >= thisRow[4]
							&& row[5] == thisRow[5]
							&& row[5] == 1) {
						okRemove = true;
						updataThisRow(sortedList, j, sortedList.get(i), sortedList.get(j));
						break;
					}
				}
				// Falls back to rows kept earlier in this group, which the forward scan cannot
				// see.
				if (!okRemove) {
					for (int j = 0; j < keepList.size(); j++) {
						thisRow = keepList.get(j);
						if (row[0] >= thisRow[0]
								&& row[1] <= thisRow[1]
								&& row[2] <= thisRow[2]
								&& row[3] >= thisRow[3]
								&& row[4] >= thisRow[4]
								&& row[5] == thisRow[5]
								&& row[5] == 0) {
							okRemove = true;
							updataThisRow(keepList, j, sortedList.get(i), keepList.get(j));
							break;
						}
						if (row[0] >= thisRow[0]
								&& row[1] >= thisRow[1]
								&& row[2] >= thisRow[2]
								&& row[3] >= thisRow[3]
								&& row[4] >= thisRow[4]
								&& row[5] == thisRow[5]
								&& row[5] == 1) {
							okRemove = true;
							updataThisRow(keepList, j, sortedList.get(i), keepList.get(j));
							break;
						}
					}
				}
				if (!okRemove) {
					keepList.add(row);
				}
			}
			// Replacing the value of an existing key does not change the key set, so the iterator
			// stays valid.
			sortedMap.put(q, keepList);
			// Tallies rows left after deduplication, printed at the end beside the final count.
			c += keepList.size();
		}

		// Merged totals may move a row to another Q, so groups are rebuilt from fields 6 and 7
		// before the cross-group pruning.
		Map<Integer, List> newMap = getNewMap(sortedMap);
		Map<Integer, List> updatedMap = updataMap(newMap);

		// Keys are sorted so the output lists Q in ascending order.
		Object[] qualities = updatedMap.keySet().toArray();
		Arrays.sort(qualities);
		StringBuilder builder = new StringBuilder();
		int count = 0;
		for (int i = 0; i < qualities.length; i++) {
			q = (Integer) qualities[i];
			sortedList = updatedMap.get(q);
			for (Iterator<int[]> it = sortedList.iterator(); it.hasNext();) {
				row = it.next();
				System.out.println(row[0] + "," + row[1] + ","+row[2] + ","+row[3] + ","+row[4] + ","+row[5]);
				// Each entry is written as {Q, f0, f1, f2, f3, f4, f5}.
				builder.append("{").append(q).append(", ");
				builder.append(row[0]).append(", ");
				builder.append(row[1]).append(", ");
				builder.append(row[2]).append(", ");
				builder.append(row[3]).append(", ");
				builder.append(row[4]).append(", ");
				builder.append(row[5]).append("}").append("\n");
			}
			count += sortedList.size();
		}

		System.out.println("size : " + count + " " + c);
		FileManager.writeTextFile(outputFile, builder.toString(), true);
	}

	/**
	 * Keeps each row not covered by a row in a higher Q group, using the same covering rules as
	 * the deduplication step; a group whose rows are all removed gets no key.
	 */
	private static Map updataMap(Map newMap) {
		Map<Integer, List> updatedMap = new HashMap<>();
		int q = 0;
		List<int[]> aList = null;
		int[] row = null;
		for (Iterator<Integer> it = newMap.keySet().iterator(); it.hasNext();) {
			q = it.next().intValue();
			aList = (List) newMap.get(q);
			for (Iterator<int[]> ait = aList.iterator(); ait.hasNext();) {
				row = ait.next();
				if (!okRemove(row, q, newMap)) {
					if (!updatedMap.containsKey(new Integer(q))) {
						updatedMap.put(new Integer(q), new ArrayList<>());
					}
					updatedMap.get(new Integer(q)).add(row);
				}
			}
		}
		return updatedMap;
	}

	/**
	 * Scans only groups with a strictly higher Q, so rows in the highest-Q group are never
	 * removed.
	 */
	private static boolean okRemove(int[] checkRow, int checkQ, Map newMap) {
		int q = 0;
		List<int[]> aList = null;
		int[] row = null;
		for (Iterator<Integer> it = newMap.keySet().iterator(); it.hasNext();) {
			q = it.next().intValue();
			if (q > checkQ) {
				aList = (List) newMap.get(q);
				for (Iterator<int[]> ait = aList.iterator(); ait.hasNext();) {
					row = ait.next();
					if (row[5] == checkRow[5] && row[5] == 0) {
						if (row[0] <= checkRow[0] 
								&& row[1] >= checkRow[1] 
								&& row[2] >= checkRow[2] 
								&& row[3] <= checkRow[3] 
								&& row[4] <= checkRow[4] ) {
							System.out.println("remove " 
									+ checkQ + ": " +
									checkRow[0] + "," + checkRow[1] + "," + checkRow[2] + ","+ checkRow[3] + "," + checkRow[4] + "," + checkRow[5] + "," + checkRow[6] + "," + checkRow[7] + 
									"-->" + 
								q + ": " +
									row[0] + "," + row[1] + "," + row[2] + ","+ row[3] + "," + row[4] + "," + row[5] + "," + row[6] + "," + row[7] 
									);
							return true;
						}
					}else if (row[5] == checkRow[5] && row[5] == 1) {
						if (row[0] <= checkRow[0]
								&& row[1] <= checkRow[1]
								&& row[2] <= checkRow[2]
								&& row[3] <= checkRow[3]
								&& row[4] <= checkRow[4]) {
							System.out.println("remove " 
									+ checkQ + ": " +
									checkRow[0] + "," + checkRow[1] + "," + checkRow[2] + ","+ checkRow[3] + "," + checkRow[4] + "," + checkRow[5] + "," + checkRow[6] + "," + checkRow[7] + 
									"-->" + 
								q + ": " +
									row[0] + "," + row[1] + "," + row[2] + ","+ row[3] + "," + row[4] + "," + row[5] + "," + row[6] + "," + row[7] 
									);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Regroups rows by Q recomputed from their merged fields 6 and 7; the same row arrays are
	 * placed in the new lists.
	 */
	private static Map getNewMap(Map sortedMap) {
		int[] row = null;
		Map<Integer, List> newMap = new HashMap<>();
		List<int[]> aList = null;
		Integer qvalue = null;
		for (Iterator<List> it = sortedMap.values().iterator(); it.hasNext();) {
			aList = it.next();
			for (Iterator<int[]> ait = aList.iterator(); ait.hasNext();) {
				row = ait.next();
				qvalue = new Integer(calculateQvalue(row[6], row[7]));
				if (!newMap.containsKey(qvalue)) {
					newMap.put(qvalue, new ArrayList<>());
				}
				newMap.get(qvalue).add(row);
			}
		}
		return newMap;
	}

	/**
	 * Same formula as the inline one in main, in float arithmetic; count must be nonzero, which
	 * holds here because every row comes from the main list with a count of at least 20.
	 */
	private static int calculateQvalue(int count, int error) {
		int ret = 0;
		if (error == 0) {
			ret = Math.min(MAX_Q,
					Math.round(new Float(-10 * Math.log10(((error + 1) * 1.0f) / (count * 3.0f))).floatValue()));
		} else {
			ret = Math.round(new Float(-10 * Math.log10((error * 1.0f) / (count * 1.0f))).floatValue());
		}
		System.out.println(count + " " + error + " = " + ret);
		return ret;
	}

	/**
	 * Mutates rowKeep directly; the list already holds that array at keepIndex, so the set call
	 * stores the same reference again. The caller drops rowRemove by not adding it to its kept
	 * list.
	 */
	private static void updataThisRow(List<int[]> list, int keepIndex, int[] rowRemove, int[] rowKeep) {
		rowKeep[6] += rowRemove[6];
		rowKeep[7] += rowRemove[7];
		System.out.println("merge " + rowRemove[0] + "," + rowRemove[1] + "," + rowRemove[2] + ","+ rowRemove[3] + "," + rowRemove[4] + "," + rowRemove[5] + "," + rowRemove[6] + "," + rowRemove[7] 
				+"-->"+ rowKeep[0] + "," + rowKeep[1] + "," + rowKeep[2] + ","+ rowKeep[3] + "," + rowKeep[4] + "," + rowKeep[5] + "," + rowKeep[6] + "," + rowKeep[7] );
		list.set(keepIndex, rowKeep);
	}
	
	/**
	 * Folds each low-count line into mainList in input order, so a line changed by an earlier
	 * merge is seen with its new totals by later ones.
	 */
	private static void mergeListToMain(List mergeList, List<String> mainList){
		String data = null;
		for (Iterator<String> it = mergeList.iterator(); it.hasNext();) {
			data = it.next();
			merge(data, mainList);
		}
	}
	
	/**
	 * Among main lines that cover this one, picks the one with the smallest error ratio and adds
	 * this line's count and errors to it; with no candidate, the line is discarded.
	 */
	private static void merge(String line, List<String> mainList){
		String[] data = line.split(",");
		// only targets whose error ratio * 10 is below 1 are merged into
		float lowestError = 1;
		int index = -1;
		
		int[] row = null;
		row = new int[8];
		row[0] = new Integer(data[0].trim());
		row[1] = new Integer(data[1].trim());
		row[2] = new Integer(data[2].trim());
		row[3] = new Integer(data[3].trim());
		row[4] = new Integer(data[4].trim());
		row[5] = new Integer(data[5].trim());
		row[6] = new Integer(data[6].trim());
		row[7] = new Integer(data[7].trim());
		
		int[] thisRow = null;
		String[] thisData = null;
		for (int i = 0; i < mainList.size(); i++) {
			thisData = mainList.get(i).split(",");
		
			thisRow = new int[8];
			thisRow[0] = new Integer(thisData[0].trim());
			thisRow[1] = new Integer(thisData[1].trim());
			thisRow[2] = new Integer(thisData[2].trim());
			thisRow[3] = new Integer(thisData[3].trim());
			thisRow[4] = new Integer(thisData[4].trim());
			thisRow[5] = new Integer(thisData[5].trim());
			thisRow[6] = new Integer(thisData[6].trim());
			thisRow[7] = new Integer(thisData[7].trim());
			
			if(row[0] >= thisRow[0] 
					&& row[1] <= thisRow[1]
					&& row[2] <= thisRow[2]
					&& row[3] >= thisRow[3]
					&& row[4] >= thisRow[4]
					&& row[5] == thisRow[5]
					&& row[5] == 0 ){
				// The strict comparison means the first of equally good targets wins.
				if(lowestError > (thisRow[7] * 10.0f / thisRow[6] * 1.0f)){
					lowestError = thisRow[7] * 10.0f / thisRow[6] * 1.0f;
					index = i;
				}
			}else if(row[0] >= thisRow[0] 
					&& row[1] >= thisRow[1]
					&& row[2] >= thisRow[2]
					&& row[3] >= thisRow[3]
					&& row[4] >= thisRow[4]
					&& row[5] == thisRow[5]
					&& row[5] == 1 ){
				if(lowestError > (thisRow[7] * 10.0f / thisRow[6] * 1.0f)){
					lowestError = thisRow[7] * 10.0f / thisRow[6] * 1.0f;
					index = i;
				}
			}
		}
		// The target line is parsed again and rewritten with summed fields 6 and 7; all fields are
		// rejoined from their parsed values, so any surrounding spaces are lost.
		if(index > -1){ 
			String thisLine = mainList.get(index);
			thisData = thisLine.split(",");
			thisRow = new int[8];
			thisRow[0] = new Integer(thisData[0].trim());
			thisRow[1] = new Integer(thisData[1].trim());
			thisRow[2] = new Integer(thisData[2].trim());
			thisRow[3] = new Integer(thisData[3].trim());
			thisRow[4] = new Integer(thisData[4].trim());
			thisRow[5] = new Integer(thisData[5].trim());
			thisRow[6] = new Integer(thisData[6].trim()).intValue() + row[6];
			thisRow[7] = new Integer(thisData[7].trim()).intValue() + row[7];
			
			String newData = thisRow[0] + "," + thisRow[1] + "," + thisRow[2] + ","+ thisRow[3] + "," + thisRow[4] + "," + thisRow[5] + "," + thisRow[6] + "," + thisRow[7];
			System.out.println("premerge " + line + "->" + thisLine + " =" + newData);
			mainList.set(index, newData);
		}
	}
}
