/*
 * Condenses a comma-separated lookup table of seven integer columns into brace-wrapped rows
 * grouped by a Phred-style quality, -10*log10 of an error rate. Rows whose column 5 is below
 * VALID_COUNT but above zero are first folded into a matching full row. The remaining rows are
 * bucketed by quality, and rows covered by another row in the same bucket are merged away. Buckets
 * are then rebuilt from the merged totals, and rows covered by a row in any higher bucket are
 * dropped. Survivors are written in ascending quality order.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * process SnpCallerLookupTable to prepare for hashmap object
 * - remove duplicate
 * - find minQ of each refcount, coveragecount
 * 
 */
 public class ProcessSnpCallerLookupTable2{
 	
 	/**
 	 * Minimum column 5 value for a row to stand on its own; rows from 1 to 19 are merged into
 	 * another row, and rows at 0 or below are discarded.
 	 */
 	private static final int VALID_COUNT = 20;
 	/**
 	 * Cap applied only to qualities of zero-error rows; rows with errors are not capped.
 	 */
 	private final static int MAX_Q = 35;
 	 	
 	public static void main(String[] args) throws Exception{
 		File inputFile = new File(args[0]);
 		File outputFile = new File(args[1]);
 		// Every line must hold at least seven comma-separated integers, otherwise parsing throws
 		// and ends the run.
 		String[] lookupData =  FileManager.readTextFile(inputFile).split("\n");
 		List<int[]> sortedList = null;
 		List<String> filterList = new ArrayList<String>();
 		List<String> mergeList = new ArrayList<String>();
 		Map<Integer, List> sortedMap = new HashMap<Integer, List>();
 		int[] row = null;
 		String[] data = null;
 		Integer q = null;
 		
 		for(int a=0; a<lookupData.length; a++){
 			data = lookupData[a].split(",");
 			if(new Integer(data[5].trim()).intValue()>=VALID_COUNT){
 				filterList.add(lookupData[a]);
 			}else if(new Integer(data[5].trim()).intValue()>0){
 			    mergeList.add(lookupData[a]);
 			}
 		}
 		
 		// Must run before quality grouping so low-count totals and errors are already added into
 		// the full rows when their quality is computed.
 		mergeListToMain(mergeList, filterList);
 		
 		System.out.println("data row with more than 20 count : "+filterList.size());
 		int c = 0;
 		
 		for(int b=0; b<filterList.size(); b++){
 		    data = filterList.get(b).split(",");
 		    if(new Integer(data[6].trim()).intValue()==0){
 		    	// Zero-error quality treats the error as one in three times the total, capped at
 		    	// MAX_Q: a total of 20 gives -10*log10(1/60) = 17.78, rounded to 18; a total of
 		    	// 5000 gives 41.8, capped to 35.
 		    	q = java.lang.Math.min(MAX_Q, java.lang.Math.round(new Float(-10f*java.lang.Math.log10((new Double(data[6].trim()).doubleValue()+1)/(new Double(data[5].trim()).doubleValue()*3))).floatValue()));
 		    }else{
 		    	// With errors, quality is -10*log10(error/total) and uncapped: 2 errors in 200
 		    	// gives 20.
 		    	q = java.lang.Math.round(new Float(-10f*java.lang.Math.log10(new Double(data[6].trim()).doubleValue()/new Double(data[5].trim()).doubleValue())).floatValue());
 		    }
 			row = new int[7];
 			row[0] = new Integer(data[0].trim()).intValue();
 			row[1] = new Integer(data[1].trim()).intValue();
 			row[2] = new Integer(data[2].trim()).intValue();
 			row[3] = new Integer(data[3].trim()).intValue();
 			row[4] = new Integer(data[4].trim()).intValue();
 			row[5] = new Integer(data[5].trim()).intValue();
 			row[6] = new Integer(data[6].trim()).intValue();
 			
 			
 			// Rows are bucketed by this first-pass quality; only rows in the same bucket are
 			// compared in the loop below.
 			if(sortedMap.containsKey(q)){
 				sortedList = sortedMap.get(q);
 			    sortedList.add(row);
 			}else{
 				sortedList = new ArrayList<int[]>();
 				sortedList.add(row);
 				sortedMap.put(q, sortedList);
 			}
 		}
 		
 		List<int[]> keepList = null;
 		int[] thisRow = null;
 		
 		// Within each bucket a row is folded into another row of the same type that it covers. For
 		// type 0, its columns 0, 2 and 3 must be at least, and column 1 at most, the other row's.
 		// For type 1, columns 0 to 3 must all be at least the other row's. Rows of any other type
 		// are never merged and are always kept.
 		for(Iterator<Integer> it=sortedMap.keySet().iterator(); it.hasNext();){
 			q = it.next();
 			sortedList = sortedMap.get(q);
 			keepList = new ArrayList<int[]>();
 			for(int i=0; i<sortedList.size(); i++){
 				row = sortedList.get(i);
 				boolean okRemove = false;
 				// Later rows are tried first, so a row's counts can be carried forward again when
 				// the row that absorbed them is merged on its own turn.
 				for(int e=i+1; e<sortedList.size(); e++){
 					thisRow = sortedList.get(e);
 				    if(row[0] >= thisRow[0] && row[1] <= thisRow[1] && row[2] >= thisRow[2]
 				     && row[3] >= thisRow[3] && row[4] == thisRow[4] && row[4] == 0){
 					      okRemove=true;
 					      updataThisRow(sortedList, e, sortedList.get(i), sortedList.get(e));
 					      break;
 				    }else if(row[0] >= thisRow[0] && row[1] >= thisRow[1] && row[2] >= thisRow[2]
 				     && row[3] >= thisRow[3] && row[4] == thisRow[4] && row[4] == 1){
 					      okRemove=true;
 					      updataThisRow(sortedList, e, sortedList.get(i), sortedList.get(e));
 					      break;
 				    }
 				}
 				if(!okRemove){
 					// If no later row covers it, already-kept rows are tried before the row is
 					// kept itself.
 					for(int e=0; e<keepList.size(); e++){
 					    thisRow = keepList.get(e);
 				        if(row[0] >= thisRow[0] && row[1] <= thisRow[1] && row[2] >= thisRow[2]
 				         && row[3] >= thisRow[3] && row[4] == thisRow[4] && row[4] == 0){
 					          okRemove=true;
 					          updataThisRow(keepList, e, sortedList.get(i), keepList.get(e));
 					          break;
 					    }else if(row[0] >= thisRow[0] && row[1] >= thisRow[1] && row[2] >= thisRow[2]
 				         && row[3] >= thisRow[3] && row[4] == thisRow[4] && row[4] == 1){
 					          okRemove=true;
 					          updataThisRow(keepList, e, sortedList.get(i), keepList.get(e));
 					          break;
 					    }
 					} 
 				}
 				
 				if(!okRemove){
 					keepList.add(row);
 				}
 			}
 			// The bucket is replaced by its survivors; c counts them before regrouping and
 			// cross-bucket pruning, so c is never less than the final printed count.
 			sortedMap.put(q, keepList);
 			c+=keepList.size();
 		}
 		
 		// Merged rows carry new totals, so qualities are recomputed and rows regrouped before
 		// pruning across buckets.
 		Map<Integer, List> newMap = getNewMap(sortedMap);
 		
 		Map<Integer, List> updatedMap = updataMap(newMap);
 		
 		// All keys are Integer, so the natural-order sort puts buckets in ascending quality.
 		Object[] qualities = updatedMap.keySet().toArray();
            
        Arrays.sort(qualities);

 		StringBuilder builder = new StringBuilder();
 		
 		int count = 0;
 		
 		for(int a=0; a<qualities.length; a++){
 			q = (Integer)qualities[a];
 			sortedList = updatedMap.get(q);
 			for(Iterator<int[]> it=sortedList.iterator(); it.hasNext();){
 				row = it.next();
 				// Only the first five columns are written; totals and errors serve solely to
 				// choose the bucket.
 				System.out.println(row[0]+","+row[1]+","+row[2]+","+row[3]+","+row[4]);
 			    builder.append("{").append(q).append(", ");
 			    builder.append(row[0]).append(", "); //rcount
 			    builder.append(row[1]).append(", "); //nrcount
 			    builder.append(row[2]).append(", "); //ccount
 			    builder.append(row[3]).append(", "); //nccount
 			    builder.append(row[4]);      //type
 			    builder.append("}\n");
 			}
 			count+=sortedList.size();
 		}
        System.out.println("size : "+count+" "+ c);
 		FileManager.writeTextFile(outputFile, builder.toString(), true);
 		
 	}
 	
 	/**
 	 * Keeps each row that okRemove does not reject, under the same quality; a bucket whose rows
 	 * are all removed gets no key. Every check is made against the unpruned input map, so the
 	 * result does not depend on the order in which buckets or rows are visited.
 	 */
 	private static Map updataMap(Map newMap){
 		Map<Integer, List> updatedMap = new HashMap<Integer, List>();
 		int q = 0;
 		List<int[]> aList = null;
 		int[] row = null;
 		for(Iterator<Integer> it=newMap.keySet().iterator(); it.hasNext();){
 			q = it.next().intValue();
 			aList = (List<int[]>)newMap.get(q);
 			for(Iterator<int[]> ait=aList.iterator(); ait.hasNext();){
 				row = ait.next();
 				if(!okRemove(row, q, newMap)){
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
 	 * Returns true when some row in a strictly higher quality bucket has the same type and is
 	 * covered by checkRow under the same type 0 and type 1 rules used when merging. Rows in the
 	 * same or lower buckets, and rows of other types, never cause removal.
 	 */
 	private static boolean okRemove(int[] checkRow, int checkQ, Map newMap){
 		int q = 0;
 		List<int[]> aList = null;
 		int[] row = null;
 		for(Iterator<Integer> it=newMap.keySet().iterator(); it.hasNext();){
 			q = it.next().intValue();
 			if(q>checkQ){
 				aList = (List<int[]>)newMap.get(q);
 				for(Iterator<int[]> ait=aList.iterator(); ait.hasNext();){
 					row = ait.next();
 					if(row[4] == checkRow[4] && row[4]==0 && row[0] <= checkRow[0] && row[1] >= checkRow[1] && row[2] <= checkRow[2] && row[3] <= checkRow[3]){
 						System.out.println("remove "+checkQ+": "+checkRow[0]+","+checkRow[1]+","+checkRow[2]+","+checkRow[3]+","+checkRow[4]+","+checkRow[5]+","+checkRow[6]+"-->"+q+": "+row[0]+","+row[1]+","+row[2]+","+row[3]+","+row[4]+","+row[5]+","+row[6]);
 						return true;
 					}else if( row[4] == checkRow[4] && row[4]==1 && row[0] <= checkRow[0] && row[1] <= checkRow[1] && row[2] <= checkRow[2] && row[3] <= checkRow[3]){
 						System.out.println("remove "+checkQ+": "+checkRow[0]+","+checkRow[1]+","+checkRow[2]+","+checkRow[3]+","+checkRow[4]+","+checkRow[5]+","+checkRow[6]+"-->"+q+": "+row[0]+","+row[1]+","+row[2]+","+row[3]+","+row[4]+","+row[5]+","+row[6]);
 						return true;
 					}
 				}
 			}
 		}
 		
 		return false;
 	}
 	
 	/**
 	 * Regroups every row from all buckets under the quality of its current total and error, so
 	 * rows whose counts grew during merging can move bucket; no row is dropped.
 	 */
 	private static Map getNewMap(Map sortedMap){
 		int[] row = null;
 		Map<Integer, List> newMap = new HashMap<Integer, List>();
 		List<int[]> aList = null;
 		Integer qvalue = null;
 		for(Iterator<List> it=sortedMap.values().iterator(); it.hasNext();){
 			aList = it.next();
 			for(Iterator<int[]> ait=aList.iterator(); ait.hasNext();){
 				row = ait.next();
 				qvalue = new Integer(calculateQvalue(row[5], row[6]));
 				if(!newMap.containsKey(qvalue)){
 					newMap.put(qvalue, new ArrayList<int[]>());
 				}
 				newMap.get(qvalue).add(row);
 			}
 		}
 		return newMap;
 	}
 	
 	/**
 	 * Same formula as the first pass in main, computed in float: a total of 60 with no errors
 	 * gives -10*log10(1/180) = 22.55, rounded to 23. Only filtered rows reach here, so count is at
 	 * least VALID_COUNT and never zero.
 	 */
 	private static int calculateQvalue(int count, int error){
 		int ret = 0;
 		if(error==0){
 			ret = java.lang.Math.min(MAX_Q, java.lang.Math.round(new Float(-10f*java.lang.Math.log10(((error+1)*1.0f)/(count*3.0f))).floatValue()));
 		}else{
 			ret = java.lang.Math.round(new Float(-10f*java.lang.Math.log10((error*1.0f)/(count*1.0f))).floatValue());
 		}
 		System.out.println(count+" "+error+" = "+ret);
 		return ret;
 	}
 	
 	/**
 	 * Adds the removed row's total and error into rowKeep in place; callers then skip rowRemove,
 	 * so its counts survive only through rowKeep. The set call stores the same array back at
 	 * keepIndex.
 	 */
 	private static void updataThisRow(List<int[]> list, int keepIndex, int[] rowRemove, int[] rowKeep){
 		rowKeep[5]+=rowRemove[5];
 		rowKeep[6]+=rowRemove[6];
 		System.out.println("merge "+rowRemove[0]+","+rowRemove[1]+","+rowRemove[2]+","+rowRemove[3]+","+rowRemove[4]+","+rowRemove[5]+","+rowRemove[6]+"-->"+
 		    rowKeep[0]+","+rowKeep[1]+","+rowKeep[2]+","+rowKeep[3]+","+rowKeep[4]+","+rowKeep[5]+","+rowKeep[6]);
 		
 		list.set(keepIndex, rowKeep);
 		
 	}
 	
 	/**
 	 * Handles low-count lines one at a time, so a full row may absorb several of them, and each
 	 * later match sees the totals already added.
 	 */
 	private static void mergeListToMain(List mergeList, List<String> mainList){
 		String data = null;
 		for(Iterator<String> it=mergeList.iterator(); it.hasNext();){
 			data = it.next();
 			merge(data, mainList);
 		}
 	}
 	
 	/**
 	 * Folds one low-count line into the covering full row with the lowest error rate and rewrites
 	 * that row's text with the summed total and error. If no covering row has a rate below the
 	 * threshold, the line is discarded.
 	 */
 	private static void merge(String line, List<String> mainList){
 		String[] data = line.split(",");
 		// Rates are error*10/total, so starting at 1 admits only rows with fewer than one error
 		// per ten counts: 3 errors in 40 gives 0.75 and qualifies, 5 in 40 gives 1.25 and does
 		// not. Ties keep the earliest row.
 		float lowestError = 1f;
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
 			thisData = mainList.get(i).split(",");
 			thisRow = new int[7];
 		    thisRow[0] = new Integer(thisData[0].trim()).intValue();
 		    thisRow[1] = new Integer(thisData[1].trim()).intValue();
 		    thisRow[2] = new Integer(thisData[2].trim()).intValue();
 		    thisRow[3] = new Integer(thisData[3].trim()).intValue();
 		    thisRow[4] = new Integer(thisData[4].trim()).intValue();
 		    thisRow[5] = new Integer(thisData[5].trim()).intValue();
 		    thisRow[6] = new Integer(thisData[6].trim()).intValue();
 		    if(row[0] >= thisRow[0] && row[1] <= thisRow[1] && row[2] >= thisRow[2]
 				     && row[3] >= thisRow[3] && row[4] == thisRow[4] && row[4] == 0){
 					  if(lowestError>(((thisRow[6]*10f)/thisRow[5])*1.0f)){
 					  	  lowestError = ((thisRow[6]*10f)/thisRow[5])*1.0f;
 					  	  index = i;
 					  }
 				}else if(row[0] >= thisRow[0] && row[1] >= thisRow[1] && row[2] >= thisRow[2]
 				     && row[3] >= thisRow[3] && row[4] == thisRow[4] && row[4] == 1){
 					  if(lowestError>(((thisRow[6]*10f)/thisRow[5])*1.0f)){
 					      lowestError = ((thisRow[6]*10f)/thisRow[5])*1.0f;
 					      index = i;
 					  }
 				}
 		}
 		// The chosen line is reparsed because thisRow by now holds the last row scanned, not the
 		// chosen one.
 		if(index>-1){
 			String thisLine = mainList.get(index);
 			thisData = thisLine.split(",");
 			thisRow = new int[7];
 		    thisRow[0] = new Integer(thisData[0].trim()).intValue();
 		    thisRow[1] = new Integer(thisData[1].trim()).intValue();
 		    thisRow[2] = new Integer(thisData[2].trim()).intValue();
 		    thisRow[3] = new Integer(thisData[3].trim()).intValue();
 		    thisRow[4] = new Integer(thisData[4].trim()).intValue();
 		    thisRow[5] = new Integer(thisData[5].trim()).intValue()+row[5];
 		    thisRow[6] = new Integer(thisData[6].trim()).intValue()+row[6];
 		    
 		    String newData = thisRow[0]+","+thisRow[1]+","+thisRow[2]+","+thisRow[3]+","+thisRow[4]+","+
 		                          thisRow[5]+","+thisRow[6];
 		    System.out.println("premerge "+line+"->"+thisLine+" ="+newData);
 		    
 		    mainList.set(index, newData);
 		}
 	}
 }
