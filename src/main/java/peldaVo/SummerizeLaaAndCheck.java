/*
 * Builds a CSV report of LAA consensus results per amplicon and gathers selected consensus
 * sequences into one FASTA file per gene region. Amplicon names come from the master index FASTA
 * and are walked in sorted order, and each amplicon's read count comes from the count file.
 * Amplicons under 10 reads, or without both a demultiplexed FASTA and an LAA fastq, are skipped.
 * For the rest, parseSummaryFile picks consensus rows from the LAA summary CSV and logs them into
 * the shared report buffer, and collectSequences files their sequences under the matching region
 * in the map built by initMap. The region FASTA files are written beside the report file, and then
 * the report itself.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class SummerizeLaaAndCheck {

	public static void main (String[] args) throws Exception {
		File demultiplexFastaDir = new File (args[0]);
		File laaOutputDir   = new File (args[1]);
		File countFile      = new File (args[2]);
		File outputFile     = new File (args[3]);
		File masterIndexFile = new File (args[4]);
		String prefix       = args[5];
		
		Map<String, String> masterMap = getMasterList (masterIndexFile);
		Map<String, Integer> countMap = getCountMap (countFile);
		Map<String, Map<String, String>> fastaOutputMap = initMap ();

		StringBuilder info = new StringBuilder ();
		// Each amplicon gets one row filling only the first two columns; each chosen consensus row
		// below it starts with two empty fields so its values line up under Consensus through
		// IsChimera.
		info.append("Amplicon,").append("ZMWcount,").append("Consensus,").append("SubreadsCount,").append("Size,").append("PredictedAccuracy,").append("IsDuplicate,").append("IsChimera").append("\n");
		
		Object[] amplicons = masterMap.keySet().toArray();
		// Sorting the names fixes the report order alphabetically, whatever order the master FASTA
		// has.
		Arrays.sort(amplicons);
		for (Object ampliconName: amplicons) {
			int count = 0;
			// Amplicons missing from the count file count as zero, so they always fall under the
			// threshold below.
			if (countMap.containsKey(ampliconName)) {
				count = countMap.get(ampliconName);
			}
			info.append(ampliconName).append(",").append(count).append(",").append("\n");
			// Skipped amplicons still get their row plus a blank separator line.
			if (count < 10) {
				info.append("\n");
				System.out.println("Skip low count amplicon " + ampliconName + " " + count);
				continue;
			}

			//look at demultiplexFastaDir and find the one whose name matches ampliconName
			File fastaFile  = getFastaFile (demultiplexFastaDir, (String)ampliconName);

			//look at laaOutputDir and find the one whose name matches ampliconName
			File laaOutputFile = getLaaFile (laaOutputDir, (String)ampliconName);

			// The demultiplexed FASTA is only checked for existence here; its contents are never
			// read.
			if (fastaFile == null || laaOutputFile == null) {
				System.out.println("Missing file " + ampliconName + " " + count);
				continue;
			}

			File laaSummaryFile = new File(laaOutputDir, ampliconName + "-amplicon_analysis_summary.csv");
			List<String> collectedFastaNames = parseSummaryFile (laaSummaryFile, info, (String)ampliconName);
			collectSequences ((String)ampliconName, collectedFastaNames, laaOutputFile, fastaOutputMap);
			info.append("\n");
		}
		// This runs after the loop, so each region file holds the sequences of every amplicon.
		writeFinalFastaFilesByGene (fastaOutputMap, prefix, outputFile);

		FileManager.writeTextFile(outputFile, info.toString(), true);
	}

	/**
	 * Regions with no collected sequences get no file; the others go to prefix-gene.fasta in the
	 * report file's directory, so prefix P and gene ACE2 give P-ACE2.fasta.
	 */
	private static void writeFinalFastaFilesByGene(Map<String, Map<String, String>> fastaOutputMap, String prefix, File outputFile) {
		File outputDir = outputFile.getParentFile();
		for (String gene: fastaOutputMap.keySet()) {
			Map<String, String> sequences = fastaOutputMap.get(gene);
			if (sequences.size() == 0) continue;
			File outputFasta = new File (outputDir, prefix + "-" + gene + ".fasta");
			System.out.println (gene + " " + outputFasta.getAbsolutePath());
			FileManager.writeFastaFile (outputFasta, sequences);
		}
		
	}

	/**
	 * The region is the first key, in initMap's insertion order, that occurs anywhere in the
	 * amplicon name, so that order decides the region when several match. Each chosen consensus is
	 * looked up in the LAA fastq and stored as amplicon--consensusName, which keeps names from
	 * different amplicons apart within one region file.
	 */
	private static void collectSequences(String ampliconName, List<String> collectedFastaNames, File laaOutputFile, Map<String, Map<String, String>> fastaOutputMap) {
		String thisRegion = null;
		for (String regionName: fastaOutputMap.keySet()) {
			if (ampliconName.contains(regionName)) {
				thisRegion = regionName;
				break;
			}
		}
		Map<String, String> regionSequences = fastaOutputMap.get(thisRegion);
		Map<String, String> allSequences = FileManager.getSequencesFromFastq (laaOutputFile);
		for (String name: collectedFastaNames) {
			String newName = ampliconName + "--" + name;
			regionSequences.put(newName, allSequences.get(name));
		}
	}

	/**
	 * Insertion order here sets both the region match order in collectSequences and the order in
	 * which region files are written.
	 */
	private static Map<String, Map<String, String>> initMap() {
		Map<String, Map<String, String>> outputMap = new LinkedHashMap<String, Map<String, String>>();
		outputMap.put("RH", new LinkedHashMap<String, String>());
		outputMap.put("FCGR2A", new LinkedHashMap<String, String>());
		outputMap.put("FCGR2BC", new LinkedHashMap<String, String>());
		outputMap.put("IGHG_A", new LinkedHashMap<String, String>());
		outputMap.put("FCGR1AB", new LinkedHashMap<String, String>());
		outputMap.put("FCGR3AB", new LinkedHashMap<String, String>());
		outputMap.put("ACE2", new LinkedHashMap<String, String>());
		return outputMap;
	}

	/**
	 * Each non-blank line holds a name and a count separated by whitespace; a repeated name keeps
	 * its last count.
	 */
	private static Map<String, Integer> getCountMap(File countFile) {
		Map<String, Integer> countMap = new LinkedHashMap<String, Integer>();
		String[] lines = FileManager.readTextFile(countFile).split("\n");
		for (String line: lines) {
			if (line.trim().length() == 0) continue;
			String[] items = line.split("\\s+");
			String ampliconName = items[0].trim();
			int count = Integer.valueOf(items[1].trim());
			countMap.put(ampliconName, count);
		}
		return countMap;
	}

	private static Map<String, String> getMasterList(File masterIndexFile) {
		Map<String, String> sequencesMap = FileManager.getSequencesFromFasta (masterIndexFile);
		return sequencesMap;
	}

	/**
	 * Row 0 is a header. The first two data rows are always taken, and the larger of their read
	 * counts (column 4) becomes the reference. Later rows also need at least 50 reads, at least a
	 * fifth of the reference, and zero in columns 9 and 11 (logged as IsDuplicate and IsChimera).
	 * With a reference of 400, a 79-read row fails because 79*5=395 < 400, while an 80-read row
	 * passes.
	 */
	private static List<String> parseSummaryFile (File laaSummaryFile, StringBuilder info, String ampliconName) {
		List<String> collectedFastaNames = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(laaSummaryFile).split("\n");
		if (lines.length < 2){
			info.append("\n");
			return collectedFastaNames;
		}

		int geneMax = getMax (ampliconName);
		int count = 0;
		int max = 0;
		for (int i = 1; i < lines.length; i++) {
			String[] items = lines[i].split(",");
			int numReads = new Integer(items[4]);
			if (count < 2) {
				if (numReads > max) {
					max = numReads;
				}
				count++;
				logToInfo(items, info);
				collectedFastaNames.add(items[1]);
			} else {
				//-------------selection criteria---------
				if (numReads < 50 || count > geneMax || numReads * 5 < max || new Integer(items[9]) > 0 || new Integer(items[11]) > 0) {
					continue;
				}
				count++;
				logToInfo(items, info);
				collectedFastaNames.add(items[1]);
			}
		}
		
		return collectedFastaNames;
	}

	/**
	 * ACE2 is tested before IGHG_A, so a name containing both gets 20.
	 */
	private static int getMax(String ampliconName) {
		if (ampliconName.contains("ACE2")) return 20;
		if (ampliconName.contains("IGHG_A")) return 10;
		return 8;
	}

	private static void logToInfo(String[] items, StringBuilder info) {
		info.append(",")
		.append(",")
		.append(items[1])
		.append(",")
		.append(items[4])
		.append(",")
		.append(items[5])
		.append(",")
		.append(items[6])
		.append(",")
		.append(items[9])
		.append(",")
		.append(items[11])
		.append("\n");	
	}

	private static File getLaaFile(File laaOutputDir, String ampliconName) {
		for (File laaFile: laaOutputDir.listFiles()) {
			// LAA's own spelling and the older "analyisis" one are both taken; other files in the
			// directory are ignored.
			if (laaFile.getName().equals(ampliconName + "-amplicon_analysis.fastq")
					|| laaFile.getName().equals(ampliconName + "-amplicon_analyisis.fastq")) {
				return laaFile;
			}
		}
		
		return null;
	}

	/**
	 * Takes the text between the first and second dot of each file name and compares its part
	 * before "--" with the amplicon, so x.AMP1--a.fasta matches AMP1.
	 */
	private static File getFastaFile(File demultiplexFastaDir, String ampliconName) {
		for (File demultiplexFasta: demultiplexFastaDir.listFiles()) {
			String[] names = demultiplexFasta.getName().split("\\.");
			String[] names2 = names[1].split ("--");
			if (names2[0].equals(ampliconName)) {
				return demultiplexFasta;
			}
		}
		return null;
	}

}
