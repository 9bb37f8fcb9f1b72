package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes only the input lines that have at least VALID_COUNT observations, unchanged and in input
 * order.
 */
public class ProcessLookupTable2 {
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
		// Each line needs at least six fields; a shorter or non-numeric line stops the run with an
		// exception.
		String[] lookupData = FileManager.readTextFile(inputFile).split("\n");
		List<double[]> sortedList = null;
		List<String> filterList = new ArrayList<String>();
		Map<Integer, List> sortedMap = new HashMap<Integer, List>();
		double[] row = null;
		String[] data = null;
		Integer q = null;

		//------------
		// 1. filter out data rows that do not have at least 200 observation
		//------------		
		for (int i = 0; i < lookupData.length; i++) {
			data = lookupData[i].split(",");
			if (new Integer(data[5].trim()) >= VALID_COUNT){
				filterList.add(lookupData[i]);
			}
		}
		System.out.println("data row with more than " + VALID_COUNT + " count : " + filterList.size());

		// sortedMap is never filled here, so qualities is always empty.
		Object[] qualities = sortedMap.keySet().toArray();
		Arrays.sort(qualities);
		//----------------
		// 4. organize all data to a string and print it out
		//----------------
		StringBuilder builder = new StringBuilder();
		int count = 0;
		
		
		// Each kept line is written back with a newline, since the split removed the separators.
		for (int i = 0; i < filterList.size(); i++){
			builder.append(filterList.get(i)).append("\n");
		}
		FileManager.writeTextFile(outputFile, builder.toString(), true);	
	}
}
