/*
 * Regroups a per-sample, tab-separated variant table by variant. Each row after the header names a
 * sample, and each following cell holds slash-separated fields: the first two form the
 * position/base tag and the next four form the values. Each output row gives the tag, how many
 * entries it gathered, and every sample@values entry.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class VariationSummary {
	public static void main (String[] args) throws Exception {
		File input = new File (args[0]);
		File output = new File (args[1]);

		StringBuilder summary = new StringBuilder();

		Map<String, List<String>> records = new HashMap();

		String[] lines = FileManager.readTextFile(input).split("\n");
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();
			String[] items = line.split("\t");
			String sample = items[0].trim();
			for (int j = 1; j < items.length; j++) {
				String[] element = items[j].split("/");
				String tag = element[0] + "/" + element[1];
				if (!records.containsKey(tag)) {
					records.put(tag, new ArrayList());
				}
				records.get(tag).add(sample + "@" + element[2] + "/" + element [3] + "/" + element [4] + "/" + element [5]);
			}
		}
		summary.append("VariationPosition/Base").append("\t").append("Frenquency").append("\t").append("Sample@MatchCount/MisMatchCount/AverageQ/SignedQ").append("\n");
		// Tags come out in HashMap order, not input order.
		for (String tag: records.keySet()) {
			summary.append(tag);
			summary.append("\t").append(records.get(tag).size());
			for (String item: records.get(tag)) {
				summary.append("\t").append(item);
			}
			summary.append("\n");
		}
		FileManager.writeTextFile(output, summary.toString().trim(), true);
	}
}
