/*
 * Builds a quality lookup table from a comma-separated file whose rows hold five integer keys, a
 * kind flag (0 or 1), a count and an error count. Rows are split by count, and mergeListToMain and
 * merge fold the low-count rows into a matching high-count row. Each row's error rate then becomes
 * a -10·log10 Q value, and rows are bucketed by it. Within a bucket, rows covered by another row
 * of the same kind are folded into it through updataThisRow. getNewMap regroups rows by the Q of
 * their summed counts, updataMap drops rows covered from a higher bucket, and the rest are written
 * in ascending Q order.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessSnpCallerLookupTable1006 {
	
	/**
	 * Rows with at least this count (column 6) stand on their own; rows with a smaller positive
	 * count are folded into one of them, and rows with zero or negative count are dropped.
	 */
	private static final int VALID_COUNT = 20;	
	/**
	 * Caps Q only for error-free rows; rows with errors are not capped, so 1 error in 100000 gives
	 * 50.
	 */
	private static final int MAX_Q = 40;	
	
	public static void main(String[] args) throws Exception {
		File inputFile = new File(args[0]);
		File outputFile = new File(args[1]);
		// Each line needs at least eight comma-separated integer fields: columns 0 to 4 are keys,
		// 5 the kind, 6 the count and 7 the error count.
		String[] lookupData = FileManager.readTextFile(inputFile).split("\n");
		List<int[]> sortedList = null;
		List<String> filterList = new ArrayList<String>();
		List<String> mergeList = new ArrayList<String>();
		Map<Integer, List> sortedMap = new HashMap<Integer, List>();
		int[] row=null;
		String[] data=null;
		Integer q=null;
		for(int i=0;i<lookupData.length;i++){
			data=lookupData[i].split(",");
			if(new Integer(data[6].trim()).intValue()>=VALID_COUNT){
				filterList.add(lookupData[i]);
			}else if(new Integer(data[6].trim()).intValue()>0){
				mergeList.add(lookupData[i]);
			}			
		}
		// Runs before Q values are computed, so the folded counts and errors count toward each
		// main row's rate.
		ProcessSnpCallerLookupTable1006.mergeListToMain(mergeList, filterList);
		System.out.println("data row with more than "+VALID_COUNT+" count : "+filterList.size());
		//sort by Q value to map
		int c=0;
		for(int i=0;i<filterList.size();i++){
			data=filterList.get(i).split(",");
			//change to Q value
			if(new Integer(data[7].trim()).intValue()==0){
				q=Math.min(MAX_Q,Math.round(new Float(-10*Math.log10(((new Double(data[7].trim()).doubleValue()+1)/((new Double(data[6].trim()).doubleValue())*3)))).floatValue()));
			}else{
				// With errors the rate is error/count, so 10 errors in 100 gives exactly 10.
				q=Math.round(new Float(-10*Math.log10(((new Double(data[7].trim()).doubleValue())/((new Double(data[6].trim()).doubleValue()))))).floatValue());
			}			
			row=new int[8];
			row[0]=new Integer(data[0].trim());
			row[1]=new Integer(data[1].trim());
			row[2]=new Integer(data[2].trim());
			row[3]=new Integer(data[3].trim());
			row[4]=new Integer(data[4].trim());
			row[5]=new Integer(data[5].trim());
			row[6]=new Integer(data[6].trim());
			row[7]=new Integer(data[7].trim());
			// Rows are appended, so each bucket keeps input order; the pass below compares each
			// row only with later rows and with rows already kept.
			if(sortedMap.containsKey(q)){
				sortedList=sortedMap.get(q);
				sortedList.add(row);
			}else{
				sortedList=new ArrayList<int[]>();
				sortedList.add(row);
				sortedMap.put(q, sortedList);
			}
		}
		List<int[]> keepList=null;
		int[] thisRow=null;
		// Replacing the value of an existing key inside this loop is not a structural change to
		// the HashMap, so the key iteration continues.
		for(Iterator<Integer> it=sortedMap.keySet().iterator();it.hasNext();){
			q=(Integer)it.next();
			sortedList=sortedMap.get(q);
			// remove alternative
			keepList=new ArrayList<int[]>();
			for(int i=0;i<sortedList.size();i++){
				row=(int[])sortedList.get(i);
				boolean okRemove=false;
				//check append right
				for(int j=i+1;j<sortedList.size();j++){
					thisRow=(int[])sortedList.get(j);
					// Row j covers row i when both have kind 0, i's keys 0, 3 and 4 are at least
					// j's, and keys 1 and 2 are at most j's. It also covers i when both have kind
					// 1 and all five of i's keys are at least j's. A covered row's count and
					// errors go to the first later row that covers it, and the covered row stays
					// out of keepList.
					if(row[0]>=thisRow[0] && row[1]<=thisRow[1] && row[2]<=thisRow[2] && row[3]>=thisRow[3] && row[4]>=thisRow[4] && row[5]==thisRow[5] && row[5]==0){
						okRemove=true;					
						ProcessSnpCallerLookupTable1006.updataThisRow(sortedList,j, sortedList.get(i), sortedList.get(j));		
						break;
					}else if(row[0]>=thisRow[0] && row[1]>=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]>=thisRow[4] && row[5]==thisRow[5] && row[5]==1){
						okRemove=true;
						ProcessSnpCallerLookupTable1006.updataThisRow(sortedList,j, sortedList.get(i), sortedList.get(j));		
						break;
					}
				}
				//check if can merge with any keep row
				if(!okRemove){										
					// A row with no later coverer can still be covered by an earlier kept row;
					// keepList holds the same arrays as sortedList, so the added counts show in
					// both.
					for(int j=0;j<keepList.size();j++){
						thisRow=(int[])keepList.get(j);
						if(row[0]>=thisRow[0] && row[1]<=thisRow[1] && row[2]<=thisRow[2] && row[3]>=thisRow[3] && row[4]>=thisRow[4] && row[5]==thisRow[5] && row[5]==0){
							okRemove=true;					
							ProcessSnpCallerLookupTable1006.updataThisRow(keepList,j, sortedList.get(i), keepList.get(j));		
							break;
						}else if(row[0]>=thisRow[0] && row[1]>=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]>=thisRow[4] && row[5]==thisRow[5] && row[5]==1){
							okRemove=true;		
							ProcessSnpCallerLookupTable1006.updataThisRow(keepList,j, sortedList.get(i), keepList.get(j));	
							break;
						}
					}
				}
				// Kept rows may carry enlarged counts, so their rate can differ from their
				// bucket's key; getNewMap regroups them by the recomputed Q.
				if(!okRemove){
					keepList.add(row);
				}
			}
			sortedMap.put(q, keepList);				
			// c counts the rows left after this within-bucket pass and is printed beside the final
			// count.
			c+=keepList.size();
		}
		//write to file
		Map<Integer, List> newMap=ProcessSnpCallerLookupTable1006.getNewMap(sortedMap);
		// Rows covered by a row in a higher Q bucket are dropped here, and their counts are not
		// passed on.
		Map<Integer, List> updatedMap=ProcessSnpCallerLookupTable1006.updataMap(newMap);
		Object[] qualities=updatedMap.keySet().toArray();
		// Integer keys sort ascending, so buckets are written from lowest to highest Q.
		Arrays.sort(qualities);		
		StringBuilder builder=new StringBuilder();
		int count=0;
		for(int i=0;i<qualities.length;i++){
			q=(Integer)qualities[i];
			sortedList=updatedMap.get(q);
			for(Iterator<int[]> it=sortedList.iterator();it.hasNext();){
				row=(int[])it.next();
				System.out.println(row[0]+","+row[1]+","+row[2]+","+row[3]+","+row[4]+","+row[5]);
				// Each output line is "{q, key0, key1, key2, key3, key4, kind}"; count and error
				// are not written.
				builder.append("{").append(q).append(", ");
				builder.append(row[0]).append(", ");
				builder.append(row[1]).append(", ");
				builder.append(row[2]).append(", ");
				builder.append(row[3]).append(", ");
				builder.append(row[4]).append(", ");
				builder.append(row[5]).append("}\n");
			}
			count+=sortedList.size();
		}
		System.out.println("size : "+count+" "+c);
		FileManager.writeTextFile(outputFile, builder.toString(), true);
	}
	
	/**
	 * Keeps each row that okRemove does not reject, under its own Q key; a bucket whose rows are
	 * all removed gets no key. Every test runs against the full newMap, so a row can be dropped
	 * because of a higher row that is itself dropped.
	 */
	private static Map updataMap(Map newMap) {
		Map<Integer, List> updatedMap=new HashMap<Integer, List>();
		int q=0;
		List<int[]> aList=null;
		int[] row=null;
		for(Iterator<Integer> it=newMap.keySet().iterator();it.hasNext();){
			q=((Integer)it.next()).intValue();
			aList=(List<int[]>)newMap.get(q);
			for(Iterator<int[]> ait=aList.iterator();ait.hasNext();){
				row=(int[])ait.next();
				if(!ProcessSnpCallerLookupTable1006.okRemove(row,q,newMap)){
					if(!updatedMap.containsKey(new Integer(q))){
						updatedMap.put(new Integer(q), new ArrayList<int[]>());
					}
					updatedMap.get(new Integer(q)).add(row);
				}
			}			
		}
		return updatedMap;
	}

	/**
	 * Returns true as soon as a row in a bucket with Q strictly above checkQ covers checkRow under
	 * the kind rules from main, written here with the roles swapped. Buckets at or below checkQ
	 * are never consulted.
	 */
	private static boolean okRemove(int[] checkRow, int checkQ, Map newMap) {
		int q=0;
		List<int[]> aList=null;
		int[] row=null;
		for(Iterator<Integer> it=newMap.keySet().iterator();it.hasNext();){
			q=((Integer)it.next()).intValue();
			if(q>checkQ){
				aList=(List<int[]>)newMap.get(q);
				for(Iterator<int[]> ait=aList.iterator();ait.hasNext();){
					row=(int[])ait.next();
					if(row[5]==checkRow[5] && row[5]==0 && row[0]<=checkRow[0] && row[1]>=checkRow[1] && row[2]>=checkRow[2] && row[3]<=checkRow[3] && row[4]<=checkRow[4]){
						System.out.println("remove "+checkQ+": "+checkRow[0]+","+checkRow[1]+","+checkRow[2]+","+checkRow[3]+","+checkRow[4]+","+checkRow[5]+","+checkRow[6]+","+checkRow[7]+"-->"+q+": "+row[0]+","+row[1]+","+row[2]+","+row[3]+","+row[4]+","+row[5]+","+row[6]+","+row[7]);
						return true;
					}else if(row[5]==checkRow[5] && row[5]==1 && row[0]<=checkRow[0] && row[1]<=checkRow[1] && row[2]<=checkRow[2] && row[3]<=checkRow[3] && row[4]<=checkRow[4]){
						System.out.println("remove "+checkQ+": "+checkRow[0]+","+checkRow[1]+","+checkRow[2]+","+checkRow[3]+","+checkRow[4]+","+checkRow[5]+","+checkRow[6]+","+checkRow[7]+"-->"+q+": "+row[0]+","+row[1]+","+row[2]+","+row[3]+","+row[4]+","+row[5]+","+row[6]+","+row[7]);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Flattens every bucket and regroups the rows by the Q of their current, merged count and
	 * error columns; the incoming keys are ignored.
	 */
	private static Map getNewMap(Map sortedMap) {
		int[] row=null;
		Map<Integer, List> newMap=new HashMap<Integer, List>();
		List<int[]> aList=null;
		Integer qvalue=null;
		for(Iterator<List> it=sortedMap.values().iterator();it.hasNext();){
			aList=(List<int[]>)it.next();
			for(Iterator<int[]> ait=aList.iterator();ait.hasNext();){
				row=(int[])ait.next();
				qvalue=new Integer(ProcessSnpCallerLookupTable1006.calculateQvalue(row[6],row[7]));
				if(!newMap.containsKey(qvalue)){
					newMap.put(qvalue, new ArrayList<int[]>());
				}
				newMap.get(qvalue).add(row);
			}
		}
		return newMap;
	}

	/**
	 * Uses main's Q formula in float arithmetic. count is nonzero here because every row passed
	 * the VALID_COUNT filter and could only grow by positive counts.
	 */
	private static int calculateQvalue(int count, int error) {
		int ret=0;
		if(error==0){
			ret=Math.min(MAX_Q,Math.round(new Float(-10*Math.log10(((error+1)*1.f)/((count)*3.f))).floatValue()));
		}else{
			ret=Math.round(new Float(-10*Math.log10(((error)*1.f)/((count)*1.f))).floatValue());
		}
		System.out.println(count+" "+error+" = "+ret);
		return ret;
	}

	/**
	 * Adds thisRow's count and error into rowKeep in place and logs the merge. In each call from
	 * main, rowKeep is already the element at keepIndex, so the set stores the same array back.
	 * thisRow is left unchanged.
	 */
	private static void updataThisRow(List<int[]> list, int keepIndex, 	int[] thisRow, int[] rowKeep) {
		rowKeep[6]=rowKeep[6]+ thisRow[6];
		rowKeep[7]=rowKeep[7]+ thisRow[7];
		System.out.println("merge "+thisRow[0]+","+thisRow[1]+","+thisRow[2]+","+thisRow[3]+","+thisRow[4]+","+thisRow[5]+","+thisRow[6]+","+thisRow[7]+"-->"+rowKeep[0]+","+rowKeep[1]+","+rowKeep[2]+","+rowKeep[3]+","+rowKeep[4]+","+rowKeep[5]+","+rowKeep[6]+","+rowKeep[7]);
		list.set(keepIndex, rowKeep);
	}
	
	/**
	 * Folds the low-count lines in one at a time, so one main row can absorb several lines, and
	 * later lines are compared against the already-summed rows.
	 */
	private static void mergeListToMain(List mergeList, List<String> mainList) {
		String data=null;
		for(Iterator<String> it=mergeList.iterator();it.hasNext();){
			data=(String)it.next();
			ProcessSnpCallerLookupTable1006.merge(data,mainList);			
		}
	}
		
	/**
	 * Adds the line's count and error to the main row that covers it under main's kind rules and
	 * has the lowest error rate.
	 */
	private static void merge(String line, List<String> mainList) {
		String[] data=line.split(",");
		// The rate is stored as error·10/count against a start of 1, so only main rows with
		// error/count below 0.1 qualify. For example, 2 in 50 scores 0.4 and qualifies, while 5 in
		// 50 scores 1.0 and does not. Ties keep the earlier row, and a line with no qualifying row
		// is dropped.
		float lowestError=1;
		int index=-1;
		int[] row=null;
		row=new int[8];
		row[0]=new Integer(data[0].trim());
		row[1]=new Integer(data[1].trim());
		row[2]=new Integer(data[2].trim());
		row[3]=new Integer(data[3].trim());
		row[4]=new Integer(data[4].trim());
		row[5]=new Integer(data[5].trim());
		row[6]=new Integer(data[6].trim());
		row[7]=new Integer(data[7].trim());			
		int[] thisRow=null;
		String[] thisData=null;
		// Main lines are reparsed on each call, so this scan sees counts changed by earlier
		// merges.
		for(int i=0;i<mainList.size();i++){
			thisData=mainList.get(i).split(",");
			thisRow=new int[8];
			thisRow[0]=new Integer(thisData[0].trim());
			thisRow[1]=new Integer(thisData[1].trim());
			thisRow[2]=new Integer(thisData[2].trim());
			thisRow[3]=new Integer(thisData[3].trim());
			thisRow[4]=new Integer(thisData[4].trim());
			thisRow[5]=new Integer(thisData[5].trim());
			thisRow[6]=new Integer(thisData[6].trim());
			thisRow[7]=new Integer(thisData[7].trim());
			//check if can be merge
			if(row[0]>=thisRow[0] && row[1]<=thisRow[1] && row[2]<=thisRow[2] && row[3]>=thisRow[3] && row[4]>=thisRow[4] && row[5]==thisRow[5] && row[5]==0){
				//keep the row with the lowest error rate
				if(lowestError>thisRow[7]*10.f/thisRow[6]*1.f){
					lowestError=thisRow[7]*10.f/thisRow[6]*1.f;
					index=i;
				}				
			}else if(row[0]>=thisRow[0] && row[1]>=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]>=thisRow[4] && row[5]==thisRow[5] && row[5]==1){
				if(lowestError>thisRow[7]*10.f/thisRow[6]*1.f){
					lowestError=thisRow[7]*10.f/thisRow[6]*1.f;
					index=i;
				}	
			}
		}
		//merge
		if(index>-1){
			// The chosen line is rewritten with the added count and error, while its keys and kind
			// stay the same.
			String thisLine=mainList.get(index);
			thisData=thisLine.split(",");
			thisRow=new int[8];
			thisRow[0]=new Integer(thisData[0].trim());
			thisRow[1]=new Integer(thisData[1].trim());
			thisRow[2]=new Integer(thisData[2].trim());
			thisRow[3]=new Integer(thisData[3].trim());
			thisRow[4]=new Integer(thisData[4].trim());
			thisRow[5]=new Integer(thisData[5].trim());
			thisRow[6]=new Integer(thisData[6].trim()).intValue()+row[6];
			thisRow[7]=new Integer(thisData[7].trim()).intValue()+row[7];
			String newData=thisRow[0]+","+thisRow[1]+","+thisRow[2]+","+thisRow[3]+","+thisRow[4]+","+thisRow[5]+","+thisRow[6]+","+thisRow[7];
			System.out.println("premerge "+line+"->"+thisLine+" ="+newData);
			mainList.set(index, newData);
		}		
		
	}
}
