/*
 * Reads each file in a directory whose name ends in fastq, aligns its reads to a backbone, keeps
 * one best hit per read, cuts each read down to the hit's span, and writes all trimmed reads to
 * one FASTQ output. For each file, main converts the FASTQ to a temporary FASTA while filling a
 * name-to-quality map. collectConsensus then aligns the FASTA and picks the best hit,
 * filleInSequence attaches bases and qualities to the chosen hits, and loadExtractedSequence cuts
 * them. That order matters: the trim step reads sequence and quality that only filleInSequence
 * sets, and it relies on getBestTarget having cleared the flag of the strand that was not kept.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class CollectSquenceMamuE {
	static String LABEL = "Barcode";

	/**
	 * Backbone span in bases, target end minus target start, that a hit must exceed to be scored
	 * in getBestTarget; a span of exactly 3000 is skipped.
	 */
	static int SIZE = 3000;
	/**
	 * Arguments in order: FASTQ directory, backbone file, output FASTQ, a summary path, and the
	 * sample name written into every output header.
	 */
	public static void main(String args[]) throws Exception {

		File fastqDir = new File(args[0]);
		File backBone = new File(args[1]);
		File outputFastqFile = new File(args[2]);
		File summaryFile = new File(args[3]);
		String SampleName = new String(args[4]);

		File[] files = fastqDir.listFiles();
		StringBuilder allMatchResult = new StringBuilder();
		Map<String, List<fileOperation.OneMatch>> allConsensus = new LinkedHashMap<String, List<fileOperation.OneMatch>>();
		for (File file : files) {
			// The file name also keys allConsensus, whose insertion order sets the order of
			// records in the output.
			if (file.getName().endsWith("fastq")) {
				allConsensus.put(file.getName(), new ArrayList<>());
				System.out.println(file.getName());
				File summaryFileOne = new File(fastqDir, file.getName()
						.replace(".fastq", "-summary.csv"));
				System.out.println(summaryFileOne.getName());
				// The FASTA copy is only used by the aligner and by filleInSequence, and it is
				// removed when the JVM exits.
				File fastaFile = File.createTempFile("seq", "fasta");
				Map<String, String> qualityMap = new LinkedHashMap<>();
				fastaFile.deleteOnExit();
				// Fills qualityMap with each read's quality string by read name; getBestTarget and
				// filleInSequence both look qualities up there.
				convertFastqFile(file, fastaFile, qualityMap);
				Map<String, fileOperation.OneMatch> sampleResult = collectConsensus(fastaFile,
						qualityMap, backBone, allMatchResult);
				// Logs the query coordinates of the kept strand; exactly one strand flag is still
				// set here because getBestTarget cleared the other.
				for (String seqName : sampleResult.keySet()) {

					System.out.println(seqName);
					if (sampleResult.get(seqName).isForwardExist()) {
						System.out.println("forward: "
								+ sampleResult.get(seqName).getForwardStart()
								+ " "
								+ sampleResult.get(seqName).getForwardEnd());
					}
					if (sampleResult.get(seqName).isReverseExist()) {
						System.out.println("Reverse: "
								+ sampleResult.get(seqName).getReverseStart()
								+ " "
								+ sampleResult.get(seqName).getReverseEnd());
					}

				}
				// Must run before loadExtractedSequence, which takes substrings of the sequence
				// and quality set here.
				filleInSequence(sampleResult, fastaFile, qualityMap);
				loadExtractedSequence(sampleResult);
				allConsensus.get(file.getName()).addAll(sampleResult.values());

			}
		}
		writeFastaQFile(outputFastqFile, allConsensus,SampleName);

	}

	private static void writeFastaQFile(File outputFastqFile,
			Map<String, List<fileOperation.OneMatch>> allConsensus,String SampleName) {
		StringBuilder bulider = new StringBuilder();
		for (String fileName : allConsensus.keySet()) {
			String preFix = findPreFix(fileName);
			List<fileOperation.OneMatch> matches = allConsensus.get(fileName);
			for (fileOperation.OneMatch match : matches) {
				bulider.append("@").append(generateName(preFix,match.getName(),SampleName))
						.append("\n");
				bulider.append(match.getTrimedSequence()).append("\n");
				bulider.append("+").append("\n");
				bulider.append(match.getTrimedQuality()).append("\n");

			}
		}
		FileManager.writeFile(outputFastqFile, bulider.toString(), true);
	}

	/**
	 * Replaces the first underscore field of the read name, wherever that text occurs in the name,
	 * with prefix_sample; for example a_c0_p1 with prefix 3100 and sample S1 becomes
	 * 3100_S1_c0_p1.
	 */
	private static String generateName(String preFix, String name,String SampleName) {
		String[] items=name.split("_");
		String ret=name.replace(items[0], preFix+"_"+SampleName);
		return ret;
	}

	/**
	 * Returns the first dash-separated token of the name, with .fastq removed, that either starts
	 * with l (the l is dropped) or equals one of six fixed values; laa is skipped and null is
	 * returned when nothing matches. For example s1-laa-l3100.fastq gives 3100 and s1-3200.fastq
	 * gives 3200.
	 */
	private static String findPreFix(String fileName) {
		String[] items = fileName.replace(".fastq", "").split("-");
		for (String item : items) {
			if (item.equals("laa")) {
				continue;
			} else if (item.startsWith("l")) {
				return item.substring(1);
			} else if (item.equals("3000") || item.equals("3100") || item.equals("3200") || item.equals("3300") || item.equals("3400") || item.equals("3500")) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Hit coordinates are 1-based and inclusive, so substring(start-1, end) takes them; start 5
	 * and end 10 yield the six characters at indexes 4 to 9.
	 */
	private static void loadExtractedSequence(Map<String, fileOperation.OneMatch> sampleResult) {
		for (String name : sampleResult.keySet()) {
			fileOperation.OneMatch match = sampleResult.get(name);
			String trimedAndCorrectedSequence = null;
			String trimedAndCorrectedQuality = null;
			if (match.isForwardExist()) {
				trimedAndCorrectedSequence = match
						.getSequence()
						.substring(match.getForwardStart() - 1,
								match.getForwardEnd());
				trimedAndCorrectedQuality = match
						.getQuality()
						.substring(match.getForwardStart() - 1,
								match.getForwardEnd());

			} else {
				// reverse-strand hits are turned to the backbone's direction
				trimedAndCorrectedSequence = FileManager.revCompSeq(match
						.getSequence()
						.substring(match.getReverseStart() - 1,
								match.getReverseEnd()));
				// Qualities are only reversed, not complemented, so each score stays with its base
				// after the reverse complement.
				trimedAndCorrectedQuality = new StringBuilder(match
						.getQuality()
						.substring(match.getReverseStart() - 1,
								match.getReverseEnd())).reverse().toString();
			}
			match.setTrimedSequence(trimedAndCorrectedSequence);
			match.setTrimedQuality(trimedAndCorrectedQuality);
		}

	}

	/**
	 * Expects a FASTA where each record is a header line followed by a single sequence line, so
	 * even-indexed lines are headers and the next line is the whole sequence. A chosen read that
	 * is missing from either map gets null.
	 */
	private static void filleInSequence(Map<String, fileOperation.OneMatch> sampleResult,
			File fastaFile, Map<String, String> qualityMap) {
		Map<String, String> seqMap = new HashMap<>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (i % 2 == 0) {
				// name
				String name = line.substring(1);
				seqMap.put(name, lines[i + 1].trim());
			}
		}

		for (fileOperation.OneMatch match : sampleResult.values()) {
			match.setSequence(seqMap.get(match.getName()));
			match.setQuality(qualityMap.get(match.getName()));
		}

	}

	private static void convertFastqFile(File consensusFile, File fastaFile,
			Map<String, String> qualityMap) throws Exception {
		Map<String, String> seqMap = new LinkedHashMap<>();
		FastqToFasta.getSeqMap(consensusFile, seqMap, qualityMap);
		FastqToFasta.writeFastaFile(seqMap, fastaFile);

	}

	/**
	 * Aligns the FASTA against the backbone, parses the result into a list of hits per read, and
	 * reduces each list to its best hit.
	 */
	private static Map<String, fileOperation.OneMatch> collectConsensus(File consensusFile,
			Map<String, String> qualityMap, File backBone,
			StringBuilder allMatchResult) throws Exception {
		String matchResult = CollectSeqences.alignByCrossmatch(consensusFile,
				backBone);
		Map<String, List<fileOperation.OneMatch>> sampleResult = CollectSeqences
				.parseMatchResult(matchResult, allMatchResult);
		Map<String, fileOperation.OneMatch> SampleResultByLocus = AnalyzeTypingResult(
				sampleResult, qualityMap);
		return SampleResultByLocus;
	}

	/**
	 * Reads with no qualifying hit are dropped, so the returned map, keyed by read name, can be
	 * smaller than the parsed one.
	 */
	private static Map<String, fileOperation.OneMatch> AnalyzeTypingResult(
			Map<String, List<fileOperation.OneMatch>> sampleResult,
			Map<String, String> qualityMap) {
		Map<String, fileOperation.OneMatch> SampleResultByName = new HashMap<String, fileOperation.OneMatch>();
		for (String seqName : sampleResult.keySet()) {

			List<fileOperation.OneMatch> matches = sampleResult.get(seqName);
			fileOperation.OneMatch bestTargetMatch = getBestTarget(matches,
					qualityMap.get(seqName));
			if (bestTargetMatch != null) {
				SampleResultByName.put(seqName, bestTargetMatch);
			}
		}
		return SampleResultByName;
	}

	/**
	 * Picks the hit and strand with the highest integer average quality over its query span,
	 * across both strands of all hits. Ties keep the earlier hit, and an average of 0 never wins.
	 * The other strand's flag is then cleared by comparing scores with the recorded one; if the
	 * forward score equals the winning score, forward is kept even when reverse won.
	 */
	private static fileOperation.OneMatch getBestTarget(List<fileOperation.OneMatch> matches,
			String quality) {
		fileOperation.OneMatch bestTarget = null;
		int averageQ = 0;
		int score = 0;

		for (fileOperation.OneMatch match : matches) {

			if (match.isForwardExist()
					&& (match.getForwardTargetEnd() - match
							.getForwardTargetStart()) > SIZE) {
				int thisQ = getAverageQ(match.getForwardStart(),
						match.getForwardEnd(), quality);
				System.out.println(match.getName() + " forward average Q="
						+ thisQ);
				if (thisQ > averageQ) {
					averageQ = thisQ;
					score = match.getForwardScore();
					bestTarget = match;
				}
			}
			if (match.isReverseExist()
					&& (match.getReverseTargetEnd() - match
							.getReverseTargetStart()) > SIZE) {
				int thisQ = getAverageQ(match.getReverseStart(),
						match.getReverseEnd(), quality);
				System.out.println(match.getName() + " reverse average Q="
						+ thisQ);
				if (thisQ > averageQ) {
					averageQ = thisQ;
					score = match.getReverseScore();
					bestTarget = match;
				}
			}

		}

		if (bestTarget == null)
			return null;

		if (bestTarget.isForwardExist()
				&& bestTarget.getForwardScore() == score) {
			bestTarget.setReverseExist(false);
		} else if (bestTarget.isReverseExist()
				&& bestTarget.getReverseScore() == score) {
			bestTarget.setForwardExist(false);
		}

		return bestTarget;
	}

	/**
	 * Mean Phred score over 1-based inclusive positions, decoding each character as its code minus
	 * 33 and rounding down; for example II5 gives (40+40+20)/3 = 33.
	 */
	private static int getAverageQ(int start, int end, String quality) {
		int sum = 0;
		for (int i = start - 1; i < end; i++) {
			sum = sum + (int) quality.charAt(i) - 33;
		}

		return sum / (end - start + 1);

	}

}
