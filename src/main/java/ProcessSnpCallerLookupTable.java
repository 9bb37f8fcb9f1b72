/*
 * Reads a comma-separated table whose rows have seven integer columns, treating the sixth as a
 * count and the seventh as an error count. Rows with a count of at least 20 are kept. Rows with a
 * smaller positive count are folded into a matching kept row, and rows with a count of zero are
 * discarded. Kept rows are then grouped by a rounded quality value. Within each group, a row
 * covered by another row is added into it and dropped, and the survivors are printed in ascending
 * quality order as brace-wrapped tuples.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessSnpCallerLookupTable {
	private static final int VALID_COUNT=20;
	private static final int MAX_Q=33;
	
	public static void main(String[] args) throws Exception{
		File inputFile=new File(args[0]);
		File outputFile=new File(args[1]);
		String[] lookupData=FileManager.readTextFile(inputFile).split("\n");
		List<int[]> sortedList=null;
		List<String> filterList=new ArrayList<String>();
		List<String> mergeList=new ArrayList<String>();
		Map<Integer,List> sortedMap=new HashMap<Integer,List>();
		int[] row=null;
		String[] data=null;
		Integer q=null;
		for(int i=0;i<lookupData.length;i++){
			data=lookupData[i].split(",");
			// Rows with a count of zero fall through both branches and never reach the output;
			// counts from 1 to 19 are set aside for merging.
			if(new Integer(data[5].trim())>=VALID_COUNT){
				filterList.add(lookupData[i]);
			}else{
				if(new Integer(data[5].trim())>0){
					mergeList.add(lookupData[i]);
				}
			}
		}
		
		// This runs before quality grouping because merging raises the counts and error counts of
		// main rows, and those totals decide each row's quality.
		mergeListToMain(mergeList,filterList);
		
		
		System.out.println("data row with more than 20 count : "+filterList.size());
		int c=0;
		for(int i=0;i<filterList.size();i++){
			data=filterList.get(i).split(",");
			// With no errors the error is taken as one in three times the count, capped at MAX_Q.
			// For example, count 100 gives -10*log10(1/300), about 24.8, which rounds to 25. A
			// count of 10000 would give 44 and is capped to 33.
			if(new Integer(data[6].trim())==0){
				q=Math.min(MAX_Q,Math.round(new Float(-10*Math.log10((new Double(data[6].trim())+1.0)/(new Double(data[5].trim())*3))).floatValue()));
			}else{
				q=Math.round(new Float(-10*Math.log10(new Double(data[6].trim())/new Double(data[5].trim()))).floatValue());
			}
			
			row=new int[7];
			row[0]=new Integer(data[0].trim());row[1]=new Integer(data[1].trim());
			row[2]=new Integer(data[2].trim());row[3]=new Integer(data[3].trim());
			row[4]=new Integer(data[4].trim());row[5]=new Integer(data[5].trim());
			row[6]=new Integer(data[6].trim());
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
		// Each row is first compared with later rows in its group, then with rows already kept.
		// When a matching row is found, the current row's counts are added into that row and the
		// current row is not kept.
		for(Iterator<Integer> it=sortedMap.keySet().iterator();it.hasNext();){
			q=it.next();
			sortedList=sortedMap.get(q);
			keepList=new ArrayList<int[]>();
			for(int i=0;i<sortedList.size();i++){
				row=sortedList.get(i);
				boolean okRemove=false;
				for(int j=i+1;j<sortedList.size();j++){
					thisRow=sortedList.get(j);
					// Both rows must have the same fifth column, equal to 0 or 1. When it is 0,
					// the second column must not be above the other row's; when it is 1, it must
					// not be below. Any other value never matches.
					if (row[0]>=thisRow[0] && row[1]<=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==0){
						okRemove=true;
						updataThisRow(sortedList,j,sortedList.get(i),sortedList.get(j));
						break;
					}else{
						if (row[0]>=thisRow[0] && row[1]>=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==1){
							okRemove=true;
							updataThisRow(sortedList,j,sortedList.get(i),sortedList.get(j));
							break;
						}
					}
				}
				if(!okRemove){
					for(int j=0;j<keepList.size();j++){
						thisRow=keepList.get(j);
						if (row[0]>=thisRow[0] && row[1]<=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==0){
							okRemove=true;
							updataThisRow(keepList,j,sortedList.get(i),keepList.get(j));
							break;
						}else{
							if (row[0]>=thisRow[0] && row[1]>=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==1){
								okRemove=true;
								updataThisRow(keepList,j,sortedList.get(i),keepList.get(j));
								break;
							}
						}
					}
				}
				if(!okRemove){
					keepList.add(row);
				}
			}
			// Putting a value under an existing key is not a structural change to the HashMap, so
			// the key iterator stays valid.
			sortedMap.put(q, keepList);
			c+=keepList.size();
		}
		
		Object[] qualities=sortedMap.keySet().toArray();
		Arrays.sort(qualities);
		StringBuilder builder=new StringBuilder();
		int count=0;
		for(int i=0;i<qualities.length;i++){
			q=(Integer)qualities[i];
			sortedList=sortedMap.get(q);
			for(Iterator<int[]> it=sortedList.iterator();it.hasNext();){
				row=it.next();
				System.out.println(row[0]+","+row[1]+","+row[2]+","+row[3]+","+row[4]);
				// The leading value is recomputed from the merged totals, so it can differ from
				// the group key computed before deduplication.
				builder.append("{").append(calculateQvalue(row[5],row[6])).append(", ");
				builder.append(row[0]).append(", ");
				builder.append(row[1]).append(", ");
				builder.append(row[2]).append(", ");
				builder.append(row[3]).append(", ");
				builder.append(row[4]).append("}\n");
			}
			count+=sortedList.size();
		}
		System.out.println("size : "+count+" "+c);
		FileManager.writeTextFile(outputFile,builder.toString(),true);
	}
	
	/**
	 * Uses the same formula as the grouping quality, but in float arithmetic. For example, count
	 * 20 with error 0 gives -10*log10(1/60), about 17.8, which rounds to 18.
	 */
	private static int calculateQvalue(int count, int error){
		int ret=0;
		if (error==0){
			ret=Math.min(MAX_Q,Math.round(new Float(-10*Math.log10((error+1)*1.0f/(count*3.0f))).floatValue()));
		}else{
			ret=Math.round(new Float(-10*Math.log10(error*1.0f/(count*1.0f))).floatValue());
		}
		System.out.println(count+" "+error+" = "+ret);
		return ret;
	}
	
	/**
	 * Changes rowKeep in place. The set call stores that same array back at keepIndex.
	 */
	private static void updataThisRow(List<int[]> list, int keepIndex, int[] rowRemove, int[] rowKeep){
		rowKeep[5]+=rowRemove[5];
		rowKeep[6]+=rowRemove[6];
		System.out.println("merge "+rowRemove[0]+","+rowRemove[1]+","+rowRemove[2]+","+rowRemove[3]+","+rowRemove[4]+","+rowRemove[5]+","+rowRemove[6]+"-->"+
				rowKeep[0]+","+rowKeep[1]+","+rowKeep[2]+","+rowKeep[3]+","+rowKeep[4]+","+rowKeep[5]+","+rowKeep[6]);
		list.set(keepIndex,rowKeep);
	}
	
	/**
	 * Lines are merged one at a time into the current main list, so earlier merges change the
	 * error ratios that later lines compare against.
	 */
	private static void mergeListToMain(List mergeList, List<String> mainList){
		String data=null;
		for(Iterator<String> it=mergeList.iterator();it.hasNext();){
			data=it.next();
			merge(data,mainList);
		}
	}
	
	// Adds a low-count row's counts to the matching main row with the lowest error rate.
	private static void merge(String line,List<String> mainList){
		String[] data=line.split(",");
		// A starting value of 1.0 accepts a candidate only when error*10/count is below 1. For
		// example, count 40 with error 3 gives 0.75 and is accepted, while error 4 gives 1.0 and
		// is not.
		float lowestError=1.0f;
		int index=-1;
		int[] row=null;
		row=new int[7];
		row[0]=new Integer(data[0].trim());row[1]=new Integer(data[1].trim());
		row[2]=new Integer(data[2].trim());row[3]=new Integer(data[3].trim());
		row[4]=new Integer(data[4].trim());row[5]=new Integer(data[5].trim());
		row[6]=new Integer(data[6].trim());
		int[] thisRow=null;
		String[] thisData=null;
		for(int i=0;i<mainList.size();i++){
			thisData=mainList.get(i).split(",");
			thisRow=new int[7];
			thisRow[0]=new Integer(thisData[0].trim());thisRow[1]=new Integer(thisData[1].trim());
			thisRow[2]=new Integer(thisData[2].trim());thisRow[3]=new Integer(thisData[3].trim());
			thisRow[4]=new Integer(thisData[4].trim());thisRow[5]=new Integer(thisData[5].trim());
			thisRow[6]=new Integer(thisData[6].trim());
			if (row[0]>=thisRow[0] && row[1]<=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==0){
				if(lowestError>thisRow[6]*10.0f/thisRow[5]*1.0f){
					lowestError=thisRow[6]*10.0f/thisRow[5]*1.0f;
					index=i;
				}
			}else
			if (row[0]>=thisRow[0] && row[1]>=thisRow[1] && row[2]>=thisRow[2] && row[3]>=thisRow[3] && row[4]==thisRow[4] && row[4]==1){
				if(lowestError>thisRow[6]*10.0f/thisRow[5]*1.0f){
					lowestError=thisRow[6]*10.0f/thisRow[5]*1.0f;
					index=i;
				}
			}
		}
		// When no main row matches, the low-count line is left out of the output.
		if(index>-1){
			String thisLine=mainList.get(index);
			thisData=thisLine.split(",");
			thisRow=new int[7];
			thisRow[0]=new Integer(thisData[0].trim());thisRow[1]=new Integer(thisData[1].trim());
			thisRow[2]=new Integer(thisData[2].trim());thisRow[3]=new Integer(thisData[3].trim());
			// The main row's line is rebuilt with the summed count and error count, so its later
			// quality reflects the merged totals.
			thisRow[4]=new Integer(thisData[4].trim());thisRow[5]=new Integer(thisData[5].trim())+row[5];
			thisRow[6]=new Integer(thisData[6].trim())+row[6];
			String newData=thisRow[0]+","+thisRow[1]+","+thisRow[2]+","+thisRow[3]+","+thisRow[4]+","+thisRow[5]+","+thisRow[6];
			System.out.println("premerge "+line+"->"+thisLine+" ="+newData);
			mainList.set(index,newData);
		}
	}
}
