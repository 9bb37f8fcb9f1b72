/*
 * Builds a quality lookup table from comma-separated rows of seven integer fields, where field 5
 * is a count and field 6 an error count. Low-count rows are first folded into a high-count row
 * that covers them. Each remaining row then gets a Phred-style quality from its error rate. Rows
 * covered by another row of the same quality are merged into it. Rows are then regrouped by
 * recomputed quality, rows covered by a higher-quality row are dropped, and the survivors are
 * written as brace-wrapped tuples in ascending quality order.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessSnpCallerLookupTable2 {
	
	/**
	 * Rows with a count at or above this go straight into the main list, rows with a count from 1
	 * to 19 are merged into it, and rows with a count of zero or less are discarded.
	 */
	private static final int VALID_COUNT = 20;
	/**
	 * Cap applied only to the zero-error quality estimate, where the value grows with the count
	 * alone.
	 */
	private static final int MAX_Q = 35;
	
	public static void main(String[] args) throws Exception{
		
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
		
		for(int i=0; i<lookupData.length; i++){
			
			data = lookupData[i].split(",");
			
			if(new Integer(data[5].trim()).intValue() >= VALID_COUNT){
				
				filterList.add(lookupData[i]);
				
			}else if(new Integer(data[5].trim()).intValue() > 0){
				
				mergeList.add(lookupData[i]);
				
			}			
		}
		
		// Must run before qualities are computed, since merging raises the counts and error counts
		// of main-list lines.
		mergeListToMain(mergeList, filterList);
		
		System.out.println("data row with more than "+VALID_COUNT+" count : "+filterList.size());
		
		int c = 0;
		
		for(int i=0; i<filterList.size(); i++){
			
			data = filterList.get(i).split(",");			
			
			if(new Integer(data[6].trim()).intValue() == 0){
				
				// log10 of a zero error rate is negative infinity, so zero errors are treated as
				// one error in three times the count; count 40 gives -10*log10(1/120) ≈ 20.8,
				// rounded to 21, while count 2000 gives about 37.8 and is capped at 35.
				q = Math.min(MAX_Q, Math.round(new Float(-10*Math.log10((new Double(data[6].trim()).doubleValue()+1)/(new Double(data[5].trim()).doubleValue()*3))).floatValue()));
				
			}else{
				
				// Non-zero errors use the plain rate with no cap; count 100 with 1 error gives
				// -10*log10(0.01) = 20.
				q = Math.round(new Float(-10*Math.log10(new Double(data[6].trim()).doubleValue()/new Double(data[5].trim()).doubleValue())).floatValue());
			}
			
			row = new int[7];
			
			row[0] = new Integer(data[0].trim()).intValue();
			row[1] = new Integer(data[1].trim()).intValue();
			row[2] = new Integer(data[2].trim()).intValue();
			row[3] = new Integer(data[3].trim()).intValue();
			row[4] = new Integer(data[4].trim()).intValue();
			row[5] = new Integer(data[5].trim()).intValue();

			row[6] = new Integer(data[6].trim()).intValue();
			
			// Bucketing by quality means the covering check below only compares rows of equal
			// quality.
			if(sortedMap.containsKey(q)){
				
				sortedList = (List)sortedMap.get(q);
				
				sortedList.add(row);
				
			}else{
				
				sortedList = new ArrayList<int[]>();
				
				sortedList.add(row);
				
				sortedMap.put(q, sortedList);
			}
		}
		
		List<int[]> keepList = null;
		
		int[] thisRow = null;
		
		// Within each bucket a row is dropped when another row covers it. Both rows must have the
		// same field 4, and the coverer must have fields 0, 2 and 3 no larger. Its field 1 must be
		// no smaller when field 4 is 0, or no larger when it is 1. Rows whose field 4 is neither 0
		// nor 1 are never merged.
		for (Iterator<Integer> it=sortedMap.keySet().iterator(); it.hasNext(); ) {
			
			q = it.next();
			
			sortedList = sortedMap.get(q);		
			
			keepList = new ArrayList<int[]>();
			
			for(int i=0; i<sortedList.size(); i++){
				
				row = sortedList.get(i);
				
				boolean okRemove = false;
				
				// Later rows are tried first, and the removed row's counts are added into the
				// first covering one. So a chain A covered by B covered by C ends with all three
				// counts in C as the loop advances.
				for(int j=i+1; j<sortedList.size(); j++){
					
					thisRow = (int[])sortedList.get(j);
					
					if(row[0]>=thisRow[0] && row[1]<=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==0){
						
						okRemove = true;
						
						updataThisRow(sortedList, j, sortedList.get(i), sortedList.get(j));
						
						break;
						
					}else if(row[0]>=thisRow[0] && row[1]>=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==1){
						
						okRemove = true;
						
						updataThisRow(sortedList, j, sortedList.get(i), sortedList.get(j));
						
						break;
						
					}
				}
				
				// A row not covered by any later row may still be covered by an earlier kept row,
				// which then absorbs its counts.
				if(!okRemove){
					
					for(int j=0; j<keepList.size(); j++){

						thisRow = (int[])keepList.get(j);
						
						if(row[0]>=thisRow[0] && row[1]<=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==0){
							
							okRemove = true;
							
							updataThisRow(keepList, j, sortedList.get(i), keepList.get(j));
							
							break;
							
						}else if(row[0]>=thisRow[0] && row[1]>=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==1){
							
							okRemove = true;
							
							updataThisRow(keepList, j, sortedList.get(i), keepList.get(j));
							
							break;
							
						}
					}
				}
				
				if(!okRemove){
					keepList.add(row);	
				}
			}

			// Replacing the value of an existing key leaves the key set unchanged, so the iterator
			// stays valid; bucket keys still reflect pre-merge counts until getNewMap recomputes
			// them.
			sortedMap.put(q, keepList);
			
			// c totals the rows surviving the in-bucket step and is printed beside the final count
			// for comparison.
			c = c+keepList.size();
		}
		
		Map<Integer, List> newMap = getNewMap(sortedMap);
		
		Map<Integer, List> updatedMap = updataMap(newMap);
		
		Object[] qualities = updatedMap.keySet().toArray();
		
		// Integer keys sort ascending, so output runs from lowest to highest quality.
		Arrays.sort(qualities);
		
		int count = 0;
		
		StringBuilder builder = new StringBuilder();
		
		for (int i=0; i<qualities.length; i++ ) {
			
			q = (Integer)qualities[i];
			
			sortedList = (List)updatedMap.get(q);
			
			for(Iterator<int[]> it2=sortedList.iterator(); it2.hasNext(); ){
				
				row = it2.next();
								
				System.out.println(row[0]+","+row[1]+","+row[2]+","+row[3]+","+row[4]);
				
				// Each output line is {quality, field 0 … field 4}; count and error are not
				// written.
				builder.append("{").append(q).append(", ");
				builder.append(row[0]).append(", ");
				builder.append(row[1]).append(", ");
				builder.append(row[2]).append(", ");
				builder.append(row[3]).append(", ");
				builder.append(row[4]).append("}\n");
			}
			
			count = count+sortedList.size();
		}
		
		System.out.println("size : "+count+" "+c);		
		
		FileManager.writeTextFile(outputFile, builder.toString(), true);
		
	}
	
	/**
	 * Keeps each row unless okRemove finds a covering row in a higher-quality bucket. Every check
	 * runs against the unmodified newMap, so results do not depend on iteration order, and a row
	 * can be removed by a row that is itself removed. Counts of dropped rows are not added
	 * anywhere.
	 */
	private static Map updataMap(Map newMap){
		
		Map<Integer, List> updatedMap = new HashMap<Integer, List>();
		
		int q = 0;
		
		List<int[]> aList = null;
		
		int[] row = null;
		
		for (Iterator<Integer> it=newMap.keySet().iterator(); it.hasNext(); ) {
			
			q = it.next();
			
			aList = (List)newMap.get(q);
			
			for(Iterator<int[]> ait=aList.iterator(); ait.hasNext(); ){
				
				row = ait.next();
				
				if(!okRemove(row, q, newMap)){
					
					if(!updatedMap.containsKey(new Integer(q))){
						
						updatedMap.put(new Integer(q), new ArrayList<int[]>());
						
					}
					
					((List)updatedMap.get(new Integer(q))).add(row);
				}
			}
		}
		
		return updatedMap;
	}

	/**
	 * Scans only strictly higher buckets, using the same covering test as main with the two rows'
	 * roles swapped; the first match is logged and ends the search.
	 */
	private static boolean okRemove(int[] checkRow, int checkQ, Map newMap){
		
		int q = 0;
		
		List<int[]> aList = null;
		
		int[] row = null;
		
		for (Iterator<Integer> it=newMap.keySet().iterator(); it.hasNext(); ) {
			
			q = it.next();
			
			if(q>checkQ){
			
				aList = (List)newMap.get(q);
				
				for(Iterator<int[]> ait=aList.iterator(); ait.hasNext(); ){
					
					row = ait.next();
					
					if(row[4]==checkRow[4] && row[4]==0){
						
						if(row[0]<=checkRow[0] && row[1]>=checkRow[1] && row[2]<=checkRow[2] && row[3]<=checkRow[3]){
							
							System.out.println("remove "+checkQ+": "+checkRow[0]+","+checkRow[1]+","+checkRow[2]+","+checkRow[3]+","+checkRow[4]+","+checkRow[5]+","+checkRow[6]+"-->"+q+": "+row[0]+","+row[1]+","+row[2]+","+row[3]+","+row[4]+","+row[5]+","+row[6]);
							return true;
						}
						
					}else if(row[4]==checkRow[4] && row[4]==1){
						
						if(row[0]<=checkRow[0] && row[1]<=checkRow[1] && row[2]<=checkRow[2] && row[3]<=checkRow[3]){
							
							System.out.println("remove "+checkQ+": "+checkRow[0]+","+checkRow[1]+","+checkRow[2]+","+checkRow[3]+","+checkRow[4]+","+checkRow[5]+","+checkRow[6]+"-->"+q+": "+row[0]+","+row[1]+","+row[2]+","+row[3]+","+row[4]+","+row[5]+","+row[6]);
							return true;
						}
					}					
				}				
			}			
		}		
		return false;
	}
	
	/**
	 * Regroups every row by a quality recomputed from its merged count and error, so a row may
	 * land in a different bucket than the one main assigned.
	 */
	private static Map getNewMap(Map sortedMap){
		
		int[] row = null;
		
		Map<Integer, List> newMap = new HashMap<Integer, List>();
		
		List<int[]> aList = null;
		
		Integer qvalue = null;
		
		for(Iterator<List> it=sortedMap.values().iterator(); it.hasNext(); ){
			
			aList = it.next();
			
			for(Iterator<int[]> ait=aList.iterator(); ait.hasNext(); ){
				
				row = ait.next();
				
				qvalue = new Integer(calculateQvalue(row[5], row[6]));
				
				if(!newMap.containsKey(qvalue)){
					
					newMap.put(qvalue, new ArrayList<int[]>());
					
				}
				
				((List)newMap.get(qvalue)).add(row);
			}
		}
		
		return newMap;
	}
	
	/**
	 * Same formula as in main but on int inputs: count 20 with 0 errors gives -10*log10(1/60) ≈
	 * 17.8, which rounds to 18.
	 */
	private static int calculateQvalue(int count, int error){
		
		int ret = 0;
		
		if(error == 0){
			
			ret = Math.min(MAX_Q, Math.round(new Float(-10*Math.log10((error+1)*1.0F/(count*3.0F))).floatValue()));
			
		}else{
			
			ret = Math.round(new Float(-10*Math.log10((error*1.0F)/(count*1.0F))).floatValue());
		}
		
		System.out.println(count+" "+error+" = "+ret);
		
		return ret;
	}
	
	/**
	 * Adds the removed row's count and error into rowKeep in place, so every list holding that
	 * array sees the new totals; rowRemove itself is simply not kept by the caller.
	 */
	private static void updataThisRow(List<int[]> list, int keepIndex, int[] rowRemove, int[] rowKeep){
		
		rowKeep[5] = rowKeep[5]+rowRemove[5];
		
		rowKeep[6] = rowKeep[6]+rowRemove[6];
	
		System.out.println("merge "+rowRemove[0]+","+rowRemove[1]+","+rowRemove[2]+","+rowRemove[3]+","+rowRemove[4]+","+rowRemove[5]+","+rowRemove[6]+"-->"+rowKeep[0]+","+rowKeep[1]+","+rowKeep[2]+","+rowKeep[3]+","+rowKeep[4]+","+rowKeep[5]+","+rowKeep[6]);
		list.set(keepIndex, rowKeep);
	
	}
	
	/**
	 * Merges low-count lines in list order, and chosen main lines are rewritten with summed
	 * counts; later merge lines are therefore scored against the updated error rates.
	 */
	private static void mergeListToMain(List mergeList, List<String> mainList){
		
		String data = null;
		
		for(Iterator<String> it=mergeList.iterator(); it.hasNext(); ){
			
			data = it.next();
			
			merge(data, mainList);
		}
		
	}
	
	/**
	 * Finds the covering main line with the lowest error score and adds this line's count and
	 * error into it; if no line qualifies, this line is discarded.
	 */
	private static void merge(String line, List<String> mainList){
		
		String[] data = line.split(",");
		
		// The score is error*10/count, so starting at 1.0 admits only main lines with an error
		// rate under 10%. Error 1 of count 20 scores 0.5 and qualifies, while error 2 of count 20
		// scores exactly 1.0 and does not. Main-line counts are at least VALID_COUNT, so the
		// divisor is never zero.
		float lowestError = 1.0F;
		
		int index = -1;
		
		int[] row = null;
		
		row = new int[7];
		
		row[0] = new Integer(data[0].trim()).intValue();
		row[1] = new Integer(data[1].trim()).intValue();
		row[2] = new Integer(data[2].trim()).intValue();
		row[3] = new Integer(data[3].trim()).intValue();
		row[4] = new Integer(data[4].trim()).intValue();
		row[5] = new Integer(data[5].trim()).intValue();
		row[6] = new Integer(data[6].trim()).intValue();
		
		int[] thisRow = null;
		
		String[] thisData = null;
		
		for(int i=0; i<mainList.size(); i++){
			
			thisData = ((String)mainList.get(i)).split(",");
		
			thisRow = new int[7];
			
			thisRow[0] = new Integer(thisData[0].trim()).intValue();
			
			thisRow[1] = new Integer(thisData[1].trim()).intValue();
			
			thisRow[2] = new Integer(thisData[2].trim()).intValue();
			
			thisRow[3] = new Integer(thisData[3].trim()).intValue();
			
			thisRow[4] = new Integer(thisData[4].trim()).intValue();
			
			thisRow[5] = new Integer(thisData[5].trim()).intValue();
			
			thisRow[6] = new Integer(thisData[6].trim()).intValue();	
			
			if(row[0]>=thisRow[0] && row[1]<=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==0){
				
				// The strict comparison keeps the first line found when scores tie.
				if(lowestError > (thisRow[6]*10.0F/thisRow[5]*1.0F)){
					
					lowestError = (thisRow[6]*10.0F/thisRow[5]*1.0F);
					
					index = i;
				}
				
			}else if(row[0]>=thisRow[0] && row[1]>=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==1){
				
				if(lowestError > (thisRow[6]*10.0F/thisRow[5]*1.0F)){
					
					lowestError = (thisRow[6]*10.0F/thisRow[5]*1.0F);
					
					index = i;
				}
			}
		}	
		
		if(index>-1){
			
			String thisLine = mainList.get(index);
			
			thisData = thisLine.split(",");
		
			thisRow = new int[7];
			
			thisRow[0] = new Integer(thisData[0].trim()).intValue();
			
			thisRow[1] = new Integer(thisData[1].trim()).intValue();
			
			thisRow[2] = new Integer(thisData[2].trim()).intValue();
			
			thisRow[3] = new Integer(thisData[3].trim()).intValue();
			
			thisRow[4] = new Integer(thisData[4].trim()).intValue();
			
			// Only count and error are summed; the first five fields of the main line are kept as
			// they are.
			thisRow[5] = new Integer(thisData[5].trim()).intValue()+row[5];
			
			thisRow[6] = new Integer(thisData[6].trim()).intValue()+row[6];
			
			String newData = thisRow[0]+","+thisRow[1]+","+thisRow[2]+","+thisRow[3]+","+thisRow[4]+","+thisRow[5]+","+thisRow[6];

			System.out.println("premerge "+line+"->"+thisLine+" ="+newData);
			
			mainList.set(index, newData);
		}
		
	}
	
}
