package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds a quality lookup table from comma-separated rows of qual, A/C/G/T error, count and error.
 * Rows are grouped by a phred-style quality from error/count, and within each quality any row
 * dominated by another is dropped.
 */
public class ProcessLookupTable {
	private static final int VALID_COUNT = 200;
	private static final int MAX_Q = 68;

	/**
	 * This is the script that builds the lookup table.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		File inputFile = new File(args[0]);
		File outputFile = new File(args[1]);
		// Each line needs at least seven fields; a shorter or non-numeric line stops the run with
		// an exception.
		String[] lookupData = FileManager.readTextFile(inputFile).split("\n");
		List<double[]> sortedList = null;
		List<String> filterList = new ArrayList<String>();
		Map<Integer, List> sortedMap = new HashMap<Integer, List>();
		double[] row = null;
		String[] data = null;
		Integer q = null;

		//------------
		// 1. filter out data rows that do not have at least 200 observations,
		// unless they have at least 50 observations and at least one error
		//------------		
		for (int i = 0; i < lookupData.length; i++) {
			data = lookupData[i].split(",");
			if (new Integer(data[5].trim()) >= VALID_COUNT){
				filterList.add(lookupData[i]);
			} else if (new Integer(data[5].trim()) >= VALID_COUNT / 4 && new Integer(data[6].trim()) >= 1){
				filterList.add(lookupData[i]);
			}
		}
		System.out.println("data row with more than " + VALID_COUNT + " count : " + filterList.size());
		//------------
		// 2. specify vector by quality values
		// all entries are sorted by vector based on the quality
		//------------		
		int c = 0;
		
		for (int i = 0; i < filterList.size(); i++){
			//split data and find q value
			data = filterList.get(i).split(",");
			// A zero error count would make log10(0) infinite, so such rows are given MAX_Q
			// instead.
			if (new Integer(data[6].trim()) == 0){
				q = MAX_Q;
			} else {
				// Quality is -10*log10(error/count), rounded; for example 5 errors in 500 gives
				// -10*log10(0.01) = 20.
				q = Math.round(new Float(-10 * Math.log10(new Double(data[6].trim()) / new Double(data[5].trim()))));
			}
			//qual,Aerror,Cerror,Gerror,Terror,Count,Error
			row = new double[5];
			row[0] = new Double(data[0].trim()) ;
			row[1] = new Double(data[1].trim()) ;
			row[2] = new Double(data[2].trim()) ;
			row[3] = new Double(data[3].trim()) ;
			row[4] = new Double(data[4].trim()) ;
			if (sortedMap.containsKey(q)){
				sortedList = sortedMap.get(q);
				sortedList.add(row);
			} else {
				sortedList = new ArrayList<double[]>();
				sortedList.add(row);
				sortedMap.put(q, sortedList);
			}
		}
		
		//------------
		// 3. drop rows that are dominated by another row of the same quality
		//------------		
		
		List<double[]> keepList = null;
		double[] thisRow = null;
		boolean okRemove = false;
		Iterator<Integer> it = sortedMap.keySet().iterator();
		while (it.hasNext()){
			q = it.next();
			sortedList = (List<double[]>)sortedMap.get(q);
			keepList = new ArrayList<double[]>();
			for (int i = 0; i < sortedList.size(); i++){
				row = sortedList.get(i);
				okRemove = false;
				// A row is dropped if any later row in the same quality is at least as large in
				// all five fields, so of two equal rows only the last survives.
				for (int j = i+1; j < sortedList.size(); j++){
					thisRow =  sortedList.get(j);
					if (row[0] <= thisRow[0] &&  //score
						row[1] <= thisRow[1] &&  //a error
						row[2] <= thisRow[2] &&  //c error
						row[3] <= thisRow[3] &&  //g error
						row[4] <= thisRow[4]){	 //t error
						okRemove = true;
						break;
					}
				}
				if (okRemove == false){
					// A row is also checked against rows already kept, since those come before it
					// in the list.
					for (int j = 0; j < keepList.size(); j++){
						thisRow =  keepList.get(j);
						if (row[0] <= thisRow[0] &&  //score
							row[1] <= thisRow[1] &&  //a error
							row[2] <= thisRow[2] &&  //c error
							row[3] <= thisRow[3] &&  //g error
							row[4] <= thisRow[4]){	 //t error
							okRemove = true;
							break;
						}
					}
				}
				if (okRemove == false)
					keepList.add(row);
			}
			sortedMap.put(q, keepList);
			c = c + keepList.size();
		}
		
		// HashMap keys come out in no set order, so qualities are sorted so the output is grouped
		// by ascending q.
		Object[] qualities = sortedMap.keySet().toArray();
		Arrays.sort(qualities);
		//----------------
		// 4. organize all data to a string and print it out
		//----------------
		StringBuilder builder = new StringBuilder();
		int count = 0;
		for (int i = 0; i < qualities.length; i++){
			q = (Integer)qualities[i];
			sortedList = sortedMap.get(q);
			Iterator<double[]> it1 = sortedList.iterator();
			while (it1.hasNext()){
				builder.append("{").append(q).append(", ");
				row = it1.next();
				builder.append(row[0]).append(", ");
				builder.append(row[1]).append(", ");
				builder.append(row[2]).append(", ");
				builder.append(row[3]).append(", ");
				builder.append(row[4]).append("}\n");
			}
			count += sortedList.size();
		}
		// count and c should match; both are the number of rows written.
		System.out.println("size : " + count + " " + c );
		FileManager.writeTextFile(outputFile, builder.toString(), true);	
	}
}
