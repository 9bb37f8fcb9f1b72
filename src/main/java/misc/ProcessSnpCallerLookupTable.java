/*
 * Builds a compressed quality lookup table from lines of seven comma-separated integers: five key
 * fields, an observation count and an error count. Thinly observed rows are first folded into a
 * matching well-observed row. The remaining rows are then bucketed by a q score of -10·log10 of
 * their error rate. Within each bucket, a row covered by another row under the field comparisons
 * is merged into it by summing counts and errors. Output lines are "{q, f0, f1, f2, f3, f4}" in
 * ascending bucket order, with q recomputed from the merged totals.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessSnpCallerLookupTable {
	/**
	 * Rows with a count at or above this enter the table directly; rows with a count from 1 to one
	 * below it are folded in by merge, and rows with a count of zero or less are dropped.
	 */
	private static final int VALID_COUNT = 20;
	/**
	 * Cap on the q score of zero-error rows only; rows with errors have no cap.
	 */
	private static final int MAX_Q = 33;
	
	/**
	 * This is the script that builds the lookup table.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// args[0] is the input table and args[1] the output file; both must be given.
		File inputFile = new File(args[0]);
		File outputFile = new File(args[1]);
		String[] lookupData = FileManager.readTextFile(inputFile).split("\n");
		List<int[]> sortedList = null;
		List<String> filterList = new ArrayList<String>();
		List<String> mergeList = new ArrayList<String>();
		Map<Integer, List> sortedMap = new HashMap<Integer, List>();
		int[] row = null;
		String[] data = null;
		Integer q = null;

		//------------
		// 1. filter out data rows that do not have at least VALID_COUNT observations;
		// rows with fewer (but some) observations are merged into the kept rows
		//------------		
		for (int i = 0; i < lookupData.length; i++) {
			// A line with fewer than seven fields throws here or in step 2; trailing empty lines
			// are removed by split.
			data = lookupData[i].split(",");
			if (new Integer(data[5].trim()) >= VALID_COUNT){
				filterList.add(lookupData[i]);
			} else {
				if (new Integer(data[5].trim()) > 0){
					mergeList.add(lookupData[i]);
				}
			}
		}
		// Folding runs before bucketing so that the added counts decide the q bucket of the
		// receiving row.
		mergeListToMain(mergeList, filterList);
		System.out.println("data row with more than " + VALID_COUNT + " count : " + filterList.size());
		//------------
		// 2. specify vector by quality values
		// all entries are sorted by vector based on the quality
		//------------		
		int c = 0;
		for (int i = 0; i < filterList.size(); i++){
			//split data and find q value
			data = filterList.get(i).split(",");
			// Example: count 100 gives -10·log10(1/300) ≈ 24.77, rounded to 25; count 2000 gives
			// about 37.8, capped at 33.
			if (new Integer(data[6].trim()) == 0){
				q = Math.min(MAX_Q, Math.round(new Float(-10 * Math.log10((new Double(data[6].trim()) + 1) / (3 * new Double(data[5].trim())))))); //one error is assumed so that a zero error count still gives a finite q score
			} else {
				// Example: 5 errors in 100 gives -10·log10(0.05) ≈ 13.01, so q is 13; q here is
				// only a bucket key.
				q = Math.round(new Float(-10 * Math.log10(new Double(data[6].trim()) / new Double(data[5].trim()))));
			}
			row = new int[7];
			row[0] = new Integer(data[0].trim()) ;
			row[1] = new Integer(data[1].trim()) ;
			row[2] = new Integer(data[2].trim()) ;
			row[3] = new Integer(data[3].trim()) ;
			row[4] = new Integer(data[4].trim()) ;
			row[5] = new Integer(data[5].trim()) ; //total count
			row[6] = new Integer(data[6].trim()) ; //total error
			if (sortedMap.containsKey(q)){
				sortedList = sortedMap.get(q);
				sortedList.add(row);
			} else {
				sortedList = new ArrayList<int[]>();
				sortedList.add(row);
				sortedMap.put(q, sortedList);
			}
		}
		//------------
		// 3. compress lookup table
		//------------		
		List<int[]> keepList = null;
		int[] thisRow = null;
		boolean okRemove = false;
		Iterator<Integer> it = sortedMap.keySet().iterator();
		while (it.hasNext()){
			q = it.next();
			sortedList = (List<int[]>)sortedMap.get(q);
			keepList = new ArrayList<int[]>();
			// Each row is compared first with later rows of its bucket, then with rows already
			// kept; the first match absorbs its counts and the row is dropped, and an absorbing
			// row can itself be absorbed later, carrying the totals on.
			for (int i = 0; i < sortedList.size(); i++){
				row = sortedList.get(i);
				okRemove = false;
				for (int j = i+1; j < sortedList.size(); j++){
					thisRow =  sortedList.get(j);
					// When field 4 is 0 in both rows, the other row covers this one if it is no
					// greater in fields 0, 2 and 3 and no smaller in field 1; when field 4 is 1 in
					// both, it must be no greater in fields 0 to 3; any other field-4 value never
					// matches.
					if (row[0] >= thisRow[0] &&
						row[1] <= thisRow[1] &&
						row[2] >= thisRow[2] &&
						row[3] >= thisRow[3] &&
						row[4] == thisRow[4] &&
						row[4] == 0){
						okRemove = true;
						updataThisRow(sortedList, j, sortedList.get(i), sortedList.get(j));
						break;
					} else if (row[0] >= thisRow[0] &&
							   row[1] >= thisRow[1] &&
							   row[2] >= thisRow[2] &&
							   row[3] >= thisRow[3] &&
							   row[4] == thisRow[4] &&
							   row[4] == 1){
						okRemove = true;
						updataThisRow(sortedList, j, sortedList.get(i), sortedList.get(j));
						break;
					}
				}
				// Reached only when no later row covered this one.
				if (okRemove == false){
					for (int j = 0; j < keepList.size(); j++){
						thisRow =  keepList.get(j);
						if (row[0] >= thisRow[0] &&
								row[1] <= thisRow[1] &&
								row[2] >= thisRow[2] &&
								row[3] >= thisRow[3] &&
								row[4] == thisRow[4] &&
								row[4] == 0){
							okRemove = true;
							updataThisRow(keepList, j, sortedList.get(i), keepList.get(j));
							break;
						} else if (row[0] >= thisRow[0] &&
								   row[1] >= thisRow[1] &&
								   row[2] >= thisRow[2] &&
								   row[3] >= thisRow[3] &&
								   row[4] == thisRow[4] &&
								   row[4] == 1){
							okRemove = true;
							updataThisRow(keepList, j, sortedList.get(i), keepList.get(j));
							break;
						}
					}
				}
				if (okRemove == false)
					keepList.add(row);
			}
			// The bucket keeps only its survivors; c totals them so it can be checked against
			// count below.
			sortedMap.put(q, keepList);
			c = c + keepList.size();
		}
		
		Object[] qualities = sortedMap.keySet().toArray();
		// HashMap key order is arbitrary, so keys are sorted to emit buckets by ascending q.
		Arrays.sort(qualities);
		//----------------
		// 4. organize all data to a string and print it out
		//----------------
		StringBuilder builder = new StringBuilder();
		int count = 0;
		for (int i = 0; i < qualities.length; i++){
			q = (Integer)qualities[i];
			sortedList = sortedMap.get(q);
			Iterator<int[]> it1 = sortedList.iterator();
			while (it1.hasNext()){
				row = it1.next();
				System.out.println(row[0] + "," +  row[1] + "," + row[2] + "," + row[3] + "," + row[4]);
				// The printed q comes from the merged totals, so it can differ from the bucket key
				// it is listed under.
				builder.append("{").append(calculateQvalue(row[5], row[6])).append(", ");
				builder.append(row[0]).append(", ");
				builder.append(row[1]).append(", ");
				builder.append(row[2]).append(", ");
				builder.append(row[3]).append(", ");
				builder.append(row[4]).append("}\n");
			}
			count += sortedList.size();
		}
		System.out.println("size : " + count + " " + c );
		
		FileManager.writeTextFile(outputFile, builder.toString(), true);	
	}
	
	/**
	 * Uses the same formula as step 2, in float arithmetic: count 40 with no errors gives
	 * -10·log10(1/120) ≈ 20.8, so 21.
	 */
	private static int calculateQvalue(int count, int error){
		int ret = 0;
		if (error == 0){
			ret = Math.min(MAX_Q, Math.round(new Float(-10 * Math.log10((error + 1) * 1f / (count * 3f)))));
		} else {
			ret = Math.round(new Float(-10 * Math.log10(error * 1f / (count * 1f))));
		}
		System.out.println(count + " " + error +  " = " + ret);
		return ret;
	}
	
	/**
	 * The count and error of rowRemove are added to rowKeep in place; the caller is what drops
	 * rowRemove.
	 */
	private static void updataThisRow(List<int[]> list, int keepIndex, int[] rowRemove,  int[] rowKeep){
		rowKeep[5] = rowKeep[5] + rowRemove[5];
		rowKeep[6] = rowKeep[6] + rowRemove[6];
		System.out.println("merge " + rowRemove[0] + "," + rowRemove[1] + "," + rowRemove[2] + "," + rowRemove[3] + "," + rowRemove[4] + "," + rowRemove[5] + "," + rowRemove[6] + "-->" +  
								rowKeep[0] + "," + rowKeep[1] + "," + rowKeep[2] 		+ "," + rowKeep[3] 		+ "," + rowKeep[4] + "," + rowKeep[5] + "," + rowKeep[6] );
		list.set(keepIndex, rowKeep);
	}
	
	/**
	 * Lines are folded one at a time, so an earlier fold changes the totals that later lines are
	 * compared against.
	 */
	private static void mergeListToMain(List mergeList, List<String> mainList){
		String data = null;
		Iterator<String> it = mergeList.iterator();
		while (it.hasNext()){
			data = it.next();
			merge(data, mainList);
		}
	}
	
	/**
	 * Picks the main row that covers line under the same rules as step 3, preferring the lowest
	 * error*10/count, and adds line's count and error to it.
	 */
	private static void merge(String line, List<String> mainList){
		String[] data = line.split(",");
		// Starting at 1 means that a candidate qualifies only when its error rate is under 10%: 1
		// error in 20 scores 0.5, 2 in 20 scores 1.0 and is skipped.
		float lowestError = 1;

		int index = -1;
		int[]  row = null;
		row =  new int[7];
		row[0] = new Integer(data[0].trim()) ;
		row[1] = new Integer(data[1].trim()) ;
		row[2] = new Integer(data[2].trim()) ;
		row[3] = new Integer(data[3].trim()) ;
		row[4] = new Integer(data[4].trim()) ;
		row[5] = new Integer(data[5].trim()) ;
		row[6] = new Integer(data[6].trim()) ;
		int[]  thisRow = null;
		String[] thisData = null;
		// Main rows are parsed again from text on each call, so the folds of earlier calls are
		// seen.
		for (int i = 0; i < mainList.size(); i++){
			thisData = mainList.get(i).split(",");
			thisRow = new int[7];
			thisRow[0] = new Integer(thisData[0].trim()) ;
			thisRow[1] = new Integer(thisData[1].trim()) ;
			thisRow[2] = new Integer(thisData[2].trim()) ;
			thisRow[3] = new Integer(thisData[3].trim()) ;
			thisRow[4] = new Integer(thisData[4].trim()) ;
			thisRow[5] = new Integer(thisData[5].trim()) ;
			thisRow[6] = new Integer(thisData[6].trim()) ;
			
			if (row[0] >= thisRow[0] && 
					row[1] <= thisRow[1] && 
					row[2] >= thisRow[2] && 
					row[3] >= thisRow[3] && 
					row[4] == thisRow[4] &&	
					row[4] == 0){	
				// Main rows hold at least VALID_COUNT observations, so this division has a nonzero
				// divisor.
				if (lowestError > (thisRow[6] * 10f / thisRow[5])  * 1f){
					lowestError = (thisRow[6] * 10f / thisRow[5])  * 1f;
					index = i;
				}
				} else if (row[0] >= thisRow[0] &&
						row[1] >= thisRow[1] &&
						row[2] >= thisRow[2] &&
						row[3] >= thisRow[3] &&
						row[4] == thisRow[4] &&
						row[4] == 1){
					if (lowestError > (thisRow[6] * 10f / thisRow[5])  * 1f){
						lowestError = (thisRow[6] * 10f / thisRow[5])  * 1f;
						index = i;
					}
				}
			}
		// With no qualifying candidate, line is discarded.
		if (index > -1){
			String thisLine = mainList.get(index);
			thisData = thisLine.split(",");
			thisRow = new int[7];
			thisRow[0] = new Integer(thisData[0].trim()) ;
			thisRow[1] = new Integer(thisData[1].trim()) ;
			thisRow[2] = new Integer(thisData[2].trim()) ;
			thisRow[3] = new Integer(thisData[3].trim()) ;
			thisRow[4] = new Integer(thisData[4].trim()) ;
			thisRow[5] = new Integer(thisData[5].trim())  + row[5] ;
			thisRow[6] = new Integer(thisData[6].trim())  + row[6] ;
			
			// The line is rebuilt without spaces, with the key fields unchanged and the summed
			// count and error.
			String newData = thisRow[0] + "," + thisRow[1] + "," +thisRow[2] + "," +thisRow[3] + "," +thisRow[4] + "," +thisRow[5] + "," +thisRow[6] ;
			System.out.println("premerge " + line + "->" + thisLine + " =" + newData);
			mainList.set(index, newData);
		}
	}
}
