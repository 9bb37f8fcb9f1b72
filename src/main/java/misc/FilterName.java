/*
 * Joins sample names from a report file with values from a two-column, tab-separated sample file
 * and writes the matches to the output file as lines of name, tab, value. getReportSampleNames
 * builds an ordered list of names with no duplicates, and getPatInfo builds a name-to-value map.
 * main walks the list and looks up each name. Each name with no match is printed, and unmatched
 * names beginning with "ID" are counted.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterName {
	
	public static void main(String[] args) throws Exception
	{
		File report = new File(args[0]);
		File sample = new File(args[1]);
		File output = new File(args[2]);
		List<String> names = getReportSampleNames(report);
		Map<String, String> patInfo = getPatInfo(sample);
		StringBuilder summary = new StringBuilder();
		System.out.println(names.size());
		int unknownCount = 0;
		for(String name : names)
		{
			if(patInfo.containsKey(name))
			{
				summary.append(name).append("\t").append(patInfo.get(name));
				summary.append("\n");
			}
			else
			{
				// Only unmatched names of the ID form are counted; other unmatched names are just
				// printed.
				if(name.startsWith("ID"))
				{
					unknownCount++;
				}
				System.out.println(name);
			}
		}
		
		System.out.println(unknownCount);
		FileManager.writeTextFile(output, summary.toString(), true);
		
	}
	
	
	private static Map<String, String> getPatInfo(File sample)
	{
		Map<String, String> patInfo = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(sample).split("\n");
		for(String line : lines)
		{
			String[] items = line.trim().split("\\t");
			// A repeated first column keeps its first value; later lines with that key are only
			// printed.
			if(!patInfo.containsKey(items[0].trim()))
			{
				patInfo.put(items[0].trim(), items[1].trim());
			}
			else
			{
				System.out.println("duplicate " +line.trim());
			}
		}
		
		return patInfo;
		
	}
	
	private static List<String> getReportSampleNames(File report)
	{
		List<String> names = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(report).split("\n");
		for(String line : lines)
		{
			String[] items = line.trim().split("-");
			// For a line such as a-b-c-ID7-d, the fourth dash-separated field ID7 is the name; any
			// other line is used whole and echoed.
			if( items.length > 3 && items[3].startsWith("ID"))
			{
				String name = items[3].trim();
				if(!names.contains(name))
				{
					names.add(name);
				}
			}
			else
			{
				if(!names.contains(line.trim()))
				{
					names.add(line.trim());
				}
				
				System.out.println(line.trim());
			}
		}
		return names;
	}

}
