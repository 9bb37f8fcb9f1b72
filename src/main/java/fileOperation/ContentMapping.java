/*
 * Turns a tab-separated mapping result into one csv per group, where the group is the well name up
 * to "-plate". Rows are parsed into ContentMapMatchStat objects and then grouped twice: by group
 * and probe, and by group and well. generateOutput takes sorted column headers from the probe
 * grouping and sorted rows from the well grouping. Each cell summarises the first stat for that
 * well and probe.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class ContentMapping {
	/**
	 * For "G1-plate3" the group is "G1", and a name without "-plate" is its own group. EMPTY is
	 * the probe key for stats parsed without a probe, which are left out of the columns.
	 */
	static String LABEL = "-plate", EMPTY = "empty";
	
	public static void main(String args[]) throws Exception {
		File mapResultFn = new File (args[0]);		// tab-separated mapping result, first line is a header
		File outputDir = new File (args[1]);

		List<ContentMapMatchStat> matches = parseContentMap (mapResultFn);
		
		Map<String, Map<String, List<ContentMapMatchStat>>> matchesByNameProbe = organizeMatchesByProbe (matches);

		Map<String, Map<String, List<ContentMapMatchStat>>> matchesByNameWell = organizeMatchesByWell (matches);
		
		// Both groupings come from the same list, so every group here also has an entry in the
		// well map.
		for (String gName : matchesByNameProbe.keySet()) {
			File fn = new File(outputDir, gName + ".csv");
			generateOutput (fn, matchesByNameProbe.get(gName), matchesByNameWell.get(gName)); 
		}
	}

	/**
	 * Each well's line is built in a map first, gaining one cell per probe column, and then header
	 * and lines are emitted in sorted order; every line ends with a trailing comma.
	 */
	private static void generateOutput(File fn, Map<String, List<ContentMapMatchStat>> probeMap, Map<String, List<ContentMapMatchStat>> wellMap) {
		StringBuilder outputBuilder = new StringBuilder();
		Map<String, StringBuilder> lines = new HashMap <String, StringBuilder>();
		
		for (String well : wellMap.keySet()) {
			StringBuilder lineBuilder = new StringBuilder();
			lineBuilder.append(well).append(",");
			lines.put(well, lineBuilder);
		}
		
		outputBuilder.append("Sample").append(",");
		
		Object[] names = probeMap.keySet().toArray();
		Arrays.sort(names);
		for (Object name : names) {
			// A real probe named "empty" shares this key and is also left out.
			if (name.equals(EMPTY)) continue;
			outputBuilder.append(name).append(",");
			
			for (String well : wellMap.keySet()) {
				lines.get(well).append(getEntry (wellMap.get(well), (String) name)).append(",");
			}
		}
		outputBuilder.append("\n");
		
		names = wellMap.keySet().toArray();
		Arrays.sort(names);
		for (Object name : names) {
			outputBuilder.append(lines.get(name)).append("\n");
		}
		
		FileManager.writeTextFile(fn, outputBuilder.toString(), true);
	}

	/**
	 * Returns a single space when the well has no stat for the probe, keeping every row at the
	 * same column count.
	 */
	private static String getEntry (List<ContentMapMatchStat> stats, String probe) {
		for (ContentMapMatchStat stat : stats) {
			if (stat.getProbe() != null && stat.getProbe().equals(probe)) {
				return formatStat (stat);
			}
		}
		return " ";
	}
	
	private static String formatStat (ContentMapMatchStat stat) {
		// A mismatch of 0.5, count of 12 and shared count of 3 give "(0.5)12(3)".
		return "(" + stat.getMismatch() + ")" + stat.getCount() + "(" + stat.getSharedCount() + ")";
	}
	
	/**
	 * Probe-less stats are included here too, so their wells still get rows, with a blank cell
	 * under every probe.
	 */
	private static Map<String, Map<String, List<ContentMapMatchStat>>> organizeMatchesByWell(List<ContentMapMatchStat> matches) {
		Map<String, Map<String, List<ContentMapMatchStat>>> matchesByNameProbe = new HashMap<String, Map<String, List<ContentMapMatchStat>>>();
		
		for (ContentMapMatchStat stat : matches) {
			if (!matchesByNameProbe.containsKey(stat.getGName())) {
				matchesByNameProbe.put(stat.getGName(), new HashMap <String, List<ContentMapMatchStat>>());
			}
			
			if (!matchesByNameProbe.get(stat.getGName()).containsKey(stat.getWell())) {
				matchesByNameProbe.get(stat.getGName()).put(stat.getWell(), new ArrayList <ContentMapMatchStat>());
			}
			
			matchesByNameProbe.get(stat.getGName()).get(stat.getWell()).add(stat);
		}
		
		return matchesByNameProbe;
	}

	private static Map<String, Map<String, List<ContentMapMatchStat>>> organizeMatchesByProbe(List<ContentMapMatchStat> matches) {
		Map<String, Map<String, List<ContentMapMatchStat>>> matchesByNameProbe = new HashMap<String, Map<String, List<ContentMapMatchStat>>>();
		
		for (ContentMapMatchStat stat : matches) {
			if (!matchesByNameProbe.containsKey(stat.getGName())) {
				matchesByNameProbe.put(stat.getGName(), new HashMap <String, List<ContentMapMatchStat>>());
				matchesByNameProbe.get(stat.getGName()).put(EMPTY, new ArrayList <ContentMapMatchStat>());
			}
			
			if (stat.getProbe() != null) {
				if (!matchesByNameProbe.get(stat.getGName()).containsKey(stat.getProbe())) {
					matchesByNameProbe.get(stat.getGName()).put(stat.getProbe(), new ArrayList <ContentMapMatchStat>());
				}
				
				matchesByNameProbe.get(stat.getGName()).get(stat.getProbe()).add(stat);
			} else {
				matchesByNameProbe.get(stat.getGName()).get(EMPTY).add(stat);
			}
		}
		
		return matchesByNameProbe;
	}

	private static List<ContentMapMatchStat> parseContentMap(File mapResultFn) {
		List<ContentMapMatchStat> matches = new ArrayList <ContentMapMatchStat>();
		
		String[] data = FileManager.readTextFile(mapResultFn).split("\n");
		
		ContentMapMatchStat stat = null;
		
		// Starts at 1 to skip the header line.
		for (int i = 1; i < data.length; i++) {
			String line = data[i];
			String[] items = line.trim().split("\t");
			
			String gName = items[0].split(LABEL)[0];
			
			// A line with only a well name, including a blank line read as one empty field,
			// becomes a stat with a null probe and zero values.
			if (items.length == 1) {
				stat = new ContentMapMatchStat (items[0], gName, null, 0, 0, 0, 0); 
			} else {
				// Columns are well, probe, count, mismatch, score and shared count; a line with
				// two to five fields or a non-numeric value throws and stops parsing.
				stat = new ContentMapMatchStat (items[0], gName, items[1], Integer.valueOf(items[2]), Integer.valueOf(items[5]), Float.valueOf(items[3]), Integer.valueOf(items[4])); 
			}

			matches.add(stat);
		}
		return matches;
	}
	
}
