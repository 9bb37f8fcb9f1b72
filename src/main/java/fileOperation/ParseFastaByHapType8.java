/*
 * Types sequencing reads against a directory of reference sequence files by running the external
 * cross_match aligner and ranking the references that read pairs support. startType reads the
 * input FASTA once, optionally replacing the first 18 bases of every read with N. Then, for each
 * reference .fa file, it can narrow the references by counting short sequences from a companion
 * hash file in the reads, and it collapses listed ambiguity groups into group names. Next it
 * splits the reads into chunks and aligns them chunk by chunk until enough pairs support one
 * reference. Hits are cut down to each pair's top-scoring references and gathered into a map from
 * reference name to pair name to OneMatch; synthetic mates are added for pairs that the
 * AlleleDropOffLog motif scan flagged. output turns that map into per-reference coverage
 * statistics, writes ranked rows to the caller's summary and a table to the output file, and can
 * append padded alignments and draw a JPEG of depth and read placement.
 */
package fileOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import misc.FileManager;
import misc.StringUtils;
import misc.SystemCommand;

//prefilter by a hash
//choose a representative subset of sequences to examine

public class ParseFastaByHapType8 {

	/**
	 * A reference file name containing this marks a two-exon locus: it doubles the enough-pairs
	 * target, splits pair counts at EXON_BOUNDARY and changes the ranking keys in summaryResult.
	 */
	private static final String EXON23 = "exon23";
	/**
	 * Number of leading bases replaced by N when masking; it also bounds the query positions whose
	 * discrepancies are ignored and sizes the yellow primer segments and the synthetic DPB1
	 * forward hit.
	 */
	private static final int PRIMER_SIZE = 18;
	private static final int MIN_HIT = 10;
	/**
	 * Hit lines in cross_match output are recognised by containing this substring after column 0
	 * and having at least 12 tokens; lines with exactly 5 tokens after a hit are read as its
	 * discrepancies.
	 */
	static String LABEL = "000000";
	/**
	 * Suffixes added to a reference file's name minus its last three characters, e.g.
	 * DPB1-exon2.fa gives DPB1-exon2-hap-amb.txt and DPB1-exon2-hash.txt.
	 */
	static String HAP_AMB_TXT = "-hap-amb.txt";
	static String HASH_TXT = "-hash.txt";
	/**
	 * Minimum depth for a position to count as well covered, and the divisor for the 0-9 coverage
	 * digits; depth 57 prints 5, depth 8 prints 0.
	 */
	static int COVERAGE_CUTOFF = 10;
	/**
	 * Number of 1000-pixel panels in the image, and in summaryResult the result count after which
	 * tiers with uncovered positions end the list.
	 */
	static int IMAGE_TO_DRAW = 10;
	private static final int IMAGE_HEIGHT = 1000; // default height of 1 exon
	/**
	 * Vertical offsets are measured up from a panel's bottom edge: the bar spans 450 to 440 pixels
	 * up, and tick labels and the first amplicon row sit at 424 (450 - 16 - 10), just under it.
	 */
	private static final int IMAGE_SEQUENCE_POSITION = 450;
	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int INDEX_SPACE = 16;
	private static final int INDEX_POSITION = IMAGE_SEQUENCE_POSITION
			- INDEX_SPACE - IMAGE_SEQUENCE_BAR_HEIGHT;
	private static final int LETTER_WIDTH = 8;
	/**
	 * Height budget of the depth histogram drawn upward from just above the bar.
	 */
	private static final int DEEPTH_HEIGHT = 400;
	private static final int LABEL_POSITION = 650;
	/**
	 * Most pairs drawn per panel; rows are 4 pixels apart, so 100 rows fill 400 pixels below the
	 * bar.
	 */
	private static final int AMPLICON_TO_DRAW = 100;

	private static final int AMPLICON_HEIGHT = 400;
	/**
	 * Presence of this motif in a read flags its pair for the DRB1*07 rescue in populateAmatch;
	 * its index in the mate read anchors the synthetic forward hit.
	 */
	private static String DRB1_07_SPECIFIC = "TTCCTGTGGCAGGG";
	private static String DPB1_DROP_SPECIFIC = "GTG.ACCAGTT";
	/**
	 * Any of these three motifs in a read flags its pair for the DPB1 rescue, and the same test on
	 * reference sequences builds DPBdropTypes; the GROUP motifs split pairs and references so only
	 * matching groups are rescued.
	 */
	private static String DPB1_DROP_CASE1 = "GTGTACCAGTT";
	private static String DPB1_DROP_CASE2 = "GTGCACCAGTT";
	private static String DPB1_DROP_CASE3 = "GTGGACCAGTT";
	/**
	 * Motif located in the mate read to place the synthetic DPB1 forward hit, which starts 12
	 * bases before it.
	 */
	private static String DPB1_DROP_STABLE = "CCAGTT";
	private static String DPB1_DROP_GROUP1 = "CGTGTACCAGTT";
	private static String DPB1_DROP_GROUP2 = "CGTGCACCAGTT";
	private static String DPB1_DROP_SPECIAL1 = "AGTGTACCAGTT";
	private static String DPB1_DROP_SPECIAL2 = "CGTGGACCAGTT";
	/**
	 * A rescue turns on only when more than this many pair names were flagged; drawDeepth also
	 * uses it for its depth scale.
	 */
	private static final int COUNT_CUTOFF = 25;
	/**
	 * Length of the synthetic DRB1*07 forward hit, replaced by 47 when the pair also carries
	 * SPECIFIC2 and SPECIFIC3 and the reference is not in the excluding list.
	 */
	private static final int DRB1_07_STABLE_SIZE = 22;
	private static String DRB1_07_SPECIFIC2 = "AAGTATAAGTGTCATTT";
	private static String DRB1_07_SPECIFIC3 = "TTCAACGGG";
	private static final int DRB1_07_STABLE_SIZE_EXTENSION = 47;
	private static final String[] DRB1_07_SPECIFIC23_EXCLUDING = {
			"DRB1*07:22", "DRB1*07:01:02", "DRB1*07:21" };
	/**
	 * Cap on rows written to the per-file table in output.
	 */
	private static final int RESULT_NUM_OUTPUT = 20;
	private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT = 5;
	private static final boolean INCLUDE_BRIDGE_READS = true;
	/**
	 * Target position splitting the two exons of an exon23 reference; a mate is placed by the
	 * integer midpoint of its target span.
	 */
	private static final int EXON_BOUNDARY = 270;
	/**
	 * Lines per chunk given to split; with two lines per record each chunk holds 5000 reads, which
	 * getCrossMatchRecords assumes when it sets readsUsed.
	 */
	private static final int PARTITION_SIZE = 10000;
	/**
	 * When true, discrepancies at query positions 1..PRIMER_SIZE are not counted against coverage.
	 */
	private static final boolean INGNORE_MISMATCH_AT_PRIMER_SITE = true;
	/**
	 * Pairs needed for one reference before alignment stops early; exon23 loci need twice as many.
	 */
	private static final int SINGLE_EXON_ENOUGH_COUNT = 150;

	/**
	 * Arguments in order: reads FASTA, reference directory, output table, image directory, sample
	 * name, allowed mismatch percentage, mismatch penalty, minimum score, read length, then
	 * booleans for alignment output, primer masking, drawing and hash filtering; anything but
	 * "true" in any case parses as false.
	 */
	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputFile = new File(args[2]);
		File outputImageDir = new File(args[3]);
		String name = new String(args[4]);
		double mismatchAllowed = new Double(args[5]);
		int misPenalty = new Integer(args[6]);
		int matchMinScore = new Integer(args[7]);
		int readSize = new Integer(args[8]);
		boolean alignType = new Boolean(args[9]);
		boolean isPrimerMaskOff = new Boolean(args[10]);
		boolean drawImage = new Boolean(args[11]);
		boolean useHash = new Boolean(args[12]);

		MatchParameters mp = new MatchParameters();
		mp.setMismatchAllowed(mismatchAllowed);
		mp.setMatchMinScore(matchMinScore);
		mp.setMisPenalty(misPenalty);
		mp.setReadSize(readSize);
		mp.setAlignType(alignType);
		mp.setPrimerMaskOff(isPrimerMaskOff);
		mp.setDrawImage(drawImage);
		mp.setUseHash(useHash);
		
		// Receives the ranked rows and alignments for every reference file and is printed once all
		// files are done.
		StringBuilder result = new StringBuilder();
		long t1 = System.currentTimeMillis();
		startType(fastaFile, hapTypeRoot, outputFile, outputImageDir, name,
				result, mp);
		System.out.println(result.toString());
	}

	/**
	 * The masked read file and read map made here are shared by every reference file; per file a
	 * reduced reference file and a match map are built and discarded, while builder collects the
	 * tables written to outputFile after the last file.
	 */
	public static void startType(File fastaFile, File hapTypeRoot,
			File outputFile, File outputImageDir, String name,
			StringBuilder resultSummary, MatchParameters mp) throws Exception {

		System.out.println("memory usage 000: "
				+ Runtime.getRuntime().totalMemory() / (1024.0 * 1024 * 1024));
		Map<String, String> inputSequences = new HashMap<String, String>();
		// Masked reads go both to a temp FASTA for cross_match and to inputSequences, which later
		// feeds the motif scan and the mate lookups by full read name.
		File newFasta = getSequenceFromFastaAndMaskPrimer(fastaFile,
				inputSequences, mp.isPrimerMaskOff());
		// Counts records, so each mate counts once; readsUsed in getCrossMatchRecords uses the
		// same unit.
		mp.setTotalReads(inputSequences.size());
		StringBuilder builder = new StringBuilder();
		for (File hapFile : hapTypeRoot.listFiles()) {

			// Only names ending in "fa" are processed; the companion names below then cut the last
			// three characters, which assumes a ".fa" ending.
			if (hapFile.getName().endsWith("fa")) {
				long t = System.currentTimeMillis();
				System.out.println("memory usage start haptype: "
						+ Runtime.getRuntime().totalMemory()
						/ (1024.0 * 1024 * 1024));
				AlleleDropOffLog alleleDropOffLog = new AlleleDropOffLog();
				// The motif scan runs only for these two reference sets, so elsewhere the log
				// stays empty and no rescue happens; it scans masked reads, so motifs inside the
				// first 18 bases are not seen.
				if (hapFile.getName().startsWith("DPB1-exon2")
						|| hapFile.getName().startsWith("DRB1345-exon2")) {
					populateAlleleDropOffLog(inputSequences, alleleDropOffLog,
							hapFile.getName());
				}

				File hapAmbFile = new File(hapTypeRoot,
						hapFile.getName().substring(0,
								hapFile.getName().length() - 3)
								+ HAP_AMB_TXT);
				File hashFile = new File(hapTypeRoot, hapFile.getName()
						.substring(0, hapFile.getName().length() - 3)
						+ HASH_TXT);

				List<String> filteredRulesSet = new ArrayList<String>();
				// Hash filtering needs both the flag and an existing hash file; otherwise the list
				// stays empty, which organizeFastaByHap treats as keeping every reference.
				if (mp.isUseHash() && hashFile != null && hashFile.exists()) {
					filterRuleSet(filteredRulesSet, hashFile, newFasta);
				}
				Map<String, String> hapNames = new HashMap<String, String>();
				if (hapAmbFile.exists()) {
					System.out.println("parse hap amb file "
							+ hapAmbFile.getName());
					populateHapAmbNames(hapNames, hapAmbFile);
				}
				builder.append("\n---------" + hapFile.getName());
				resultSummary.append("\n");
				// cross_match aligns against this reduced file, while sequences maps reference and
				// group names to their sequences for lengths, motif checks and alignments.
				File tmpFile = organizeFastaByHap(hapNames, hapFile,
						filteredRulesSet);
				Map<String, String> sequences = SummarizeTypingResult
						.organizeSequenceFromFasta(hapNames, hapFile);
				List<String> DPBdropTypes = new ArrayList<String>();
				List<String> DPBdropGroup1Types = new ArrayList<String>();
				List<String> DPBdropGroup2Types = new ArrayList<String>();
				// Reference-side DPB1 lists are built only when enough reads carried the motif,
				// and populateAmatch checks the same flag before using them.
				if (alleleDropOffLog.isDPBdropPresent()) {
					gatherDPB1DropTypes(sequences, DPBdropTypes,
							DPBdropGroup1Types, DPBdropGroup2Types);
				}
				// Exon size is the length of the reduced file's second line, the first kept
				// reference's sequence, so an empty reduced file fails here.
				int exonSize = FileManager.readTextFile(tmpFile).split("\n")[1]
						.trim().length();
				builder.append(" exon size=" + exonSize + "\n");
				builder.append("Hap Type" + "\t" + "#Pairs Support Match" + "\t"
						+ "#Pairs Perfect Match" + "\t"
						+ "Average Amplicon Size" + "\t"
						+ "#Positions w >=8x Coverage"
						+ "\t" + "Positions w >30% mismatch" + "\t"
						+ "#Pairs Completely Cover Exon" + "\t" + "index" + "\n");
				// E.g. sample S1 and DPB1-exon2.fa give S1-DPB1-exon2.jpg.
				File outputImage = new File(outputImageDir, name
						+ "-" + hapFile.getName().split("\\.")[0] + ".jpg");
				System.out
						.println("memory usage 1 before cross_match: "
								+ Runtime.getRuntime().totalMemory()
								/ (1024.0 * 1024 * 1024));
				Map<String, Map<String, OneMatch>> result = getCrossMatchRecords(
						newFasta, tmpFile, mp, alleleDropOffLog, DPBdropTypes,
						DPBdropGroup1Types, DPBdropGroup2Types, inputSequences,
						hapFile.getName());
				System.out.println("memory usage 2 after cross_match: "
						+ Runtime.getRuntime().totalMemory()
						/ (1024.0 * 1024 * 1024));
				// Round 0 counts only pairs with both mates aligned; round 1 counts pairs with
				// either mate.
				boolean needMoreTyping = output(result, hapFile, 0, builder,
						exonSize, outputImage, resultSummary, hapFile.getName(),
						name, inputSequences, sequences, mp, alleleDropOffLog);
				if (needMoreTyping) {
					builder.append("******* further typing based on single direction match \n");
					output(result, hapFile, 1, builder,
							exonSize, outputImage, resultSummary,
							hapFile.getName(), name, inputSequences, sequences,
							mp, alleleDropOffLog);
				}
				logMethodTime("Done this type ...",
						System.currentTimeMillis() - t);
				System.out.println("memory usage end haptype: "
						+ Runtime.getRuntime().totalMemory()
						/ (1024.0 * 1024 * 1024));
				// Removes the reduced reference file and its .log sibling; the masked read file
				// stays until all reference files are done.
				cleanup(tmpFile);
			}
		}
		FileManager.writeTextFile(outputFile, builder.toString(), true);
		cleanup(newFasta);
	}

	/**
	 * Deletes the file and, if it is a regular file, a sibling named by appending ".log" to its
	 * absolute path; failed deletions are ignored.
	 */
	private static void cleanup(File fn) {
		fn.delete();
		File log = new File(fn.getAbsolutePath() + ".log");
		if (log.exists() && log.isFile()) {
			log.delete();
		}
	}

	/**
	 * Number of hash levels checked (levels 1..4 in the hash file), and the count a hash sequence
	 * must exceed in the reads to count as present.
	 */
	static int FILTER_LEVEL = 4;
	static int CUT_OFF = 50;

	/**
	 * The whole masked read file is searched as one string. At each level a reference passes only
	 * if it is listed under some present sequence in each of forward exon 2, reverse exon 2,
	 * forward exon 3 and reverse exon 3. Level 0 seeds the list and later levels only remove, so
	 * the result is the intersection across levels; if level 0 passes nothing the list stays
	 * empty.
	 */
	private static void filterRuleSet(List<String> filteredRulesSet,
			File hashFile, File newFasta) {
		String data = FileManager.readTextFile(newFasta);
		for (int i = 0; i < FILTER_LEVEL; i++) {
			Map<String, List<String>> fhashSeq2 = new HashMap<String, List<String>>();
			Map<String, List<String>> rhashSeq2 = new HashMap<String, List<String>>();
			Map<String, List<String>> fhashSeq3 = new HashMap<String, List<String>>();
			Map<String, List<String>> rhashSeq3 = new HashMap<String, List<String>>();
			List<String> ftypesExon2 = new ArrayList<String>();
			List<String> rtypesExon2 = new ArrayList<String>();
			List<String> ftypesExon3 = new ArrayList<String>();
			List<String> rtypesExon3 = new ArrayList<String>();

			// The hash file is parsed again for each level and exon, eight reads in all.
			getHashSeq(hashFile, fhashSeq2, rhashSeq2, i, 2);
			getHashSeq(hashFile, fhashSeq3, rhashSeq3, i, 3);

			testAndFilter(data, fhashSeq2, ftypesExon2);
			testAndFilter(data, rhashSeq2, rtypesExon2);
			testAndFilter(data, fhashSeq3, ftypesExon3);
			testAndFilter(data, rhashSeq3, rtypesExon3);

			List<String> passTypes = new ArrayList<String>();
			for (String type : ftypesExon2) {
				if (rtypesExon2.contains(type) && ftypesExon3.contains(type)
						&& rtypesExon3.contains(type)) {
					passTypes.add(type);
				}
			}
			if (i != 0) {
				for (Iterator<String> it = filteredRulesSet.iterator(); it
						.hasNext();) {
					String t = it.next();
					if (!passTypes.contains(t)) {
						it.remove();
					}
				}
			} else {
				filteredRulesSet.addAll(passTypes);
			}
			System.out.println("round " + i + " " + filteredRulesSet.size());
		}
		System.out.println("after hash filtering, ruleset size="
				+ filteredRulesSet.size());
	}

	/**
	 * Adds every reference listed under a hash sequence found more than CUT_OFF times; a reference
	 * can be added more than once, which only membership tests later see.
	 */
	private static void testAndFilter(String data,
			Map<String, List<String>> hashSeq, List<String> ftypesExon2) {
		for (String seq : hashSeq.keySet()) {
			int c = count(data, seq);
			if (c > CUT_OFF) {
				ftypesExon2.addAll(hashSeq.get(seq));
			}
		}
	}

	/**
	 * Counts overlapping occurrences because the search resumes one character after each hit, and
	 * stops once the count passes CUT_OFF, so it returns at most CUT_OFF + 1; "AA" in "AAAA"
	 * counts 3.
	 */
	public static int count(String string, String substring) {
		int count = 0;
		int idx = 0;

		while ((idx = string.indexOf(substring, idx)) != -1) {
			idx++;
			count++;
			if (count > CUT_OFF) {
				break;
			}
		}
		return count;
	}

	/**
	 * Each line holds, whitespace-separated, a sequence, a comma-separated reference list, a
	 * 1-based level, an exon number and a reverse-complement flag; only lines for level i + 1 and
	 * the requested exon are kept, filed by the flag. Every line, blank ones included, needs at
	 * least five tokens.
	 */
	private static void getHashSeq(File hashFile,
			Map<String, List<String>> fhashSeq,
			Map<String, List<String>> rhashSeq, int i, int exon) {
		String[] lines = FileManager.readTextFile(hashFile).split("\n");
		for (String line : lines) {
			String[] items = line.split("\\s+");
			int index = Integer.valueOf(items[2].trim());
			int ex = Integer.valueOf(items[3].trim());
			if (index == i + 1 && exon == ex) {
				boolean isRevComp = Boolean.valueOf(items[4].trim());
				if (isRevComp) {
					// A repeated sequence replaces the list from its earlier line.
					rhashSeq.put(items[0].trim(), toList(items[1].trim()));
				} else {
					fhashSeq.put(items[0].trim(), toList(items[1].trim()));
				}
			}
		}

	}

	/**
	 * Empty names from doubled or trailing commas are dropped; kept names are not trimmed.
	 */
	private static List<String> toList(String info) {
		List<String> names = new ArrayList<String>();
		for (String name : info.split(",")) {
			if (name.trim().length() > 0) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Records the pair name of every input read carrying the drop-off motifs of the given
	 * reference set, then turns a rescue on only when more than COUNT_CUTOFF names were recorded.
	 */
	private static void populateAlleleDropOffLog(
			Map<String, String> sequences, AlleleDropOffLog alleleDropOffLog,
			String hapName) {

		String sequence = null;
		for (String read : sequences.keySet()) {
			sequence = sequences.get(read);
			if (hapName.startsWith("DPB1-exon2")) { 
				if (sequence.indexOf(DPB1_DROP_CASE1) > -1
						|| sequence.indexOf(DPB1_DROP_CASE2) > -1
						|| sequence.indexOf(DPB1_DROP_CASE3) > -1) {
					// Dropping the last two characters of the generated name gives one name for
					// both mates, the same name populateAmatch builds.
					String thisRead = ConvertFastaQdataMiSeq.generateName(read);
					String name = thisRead.substring(0, thisRead.length() - 2);
					alleleDropOffLog.addNamesDPBdrop(name);
					// Group and special checks run only for reads that already carry a case motif,
					// and a read can land in several of these lists.
					if (sequence.indexOf(DPB1_DROP_GROUP1) > -1) {
						alleleDropOffLog.addNamesDPBdropGroup1(name);
					}
					if (sequence.indexOf(DPB1_DROP_GROUP2) > -1) {
						alleleDropOffLog.addNamesDPBdropGroup2(name);
					}
					if (sequence.indexOf(DPB1_DROP_SPECIAL1) > -1) {
						alleleDropOffLog.addNamesDPBdropSpecial1(name);
					}
					if (sequence.indexOf(DPB1_DROP_SPECIAL2) > -1) {
						alleleDropOffLog.addNamesDPBdropSpecial2(name);
					}
				}
				
			} else if (hapName.startsWith("DRB1345-exon2")) {
				if (sequence.indexOf(DRB1_07_SPECIFIC) > -1) {
					String thisRead = ConvertFastaQdataMiSeq.generateName(read);
					String name = thisRead.substring(0, thisRead.length() - 2);
					alleleDropOffLog.addNamesDRB07(name);
					// Reads with both extra motifs get the longer synthetic hit unless the
					// reference is in the excluding list.
					if (sequence.indexOf(DRB1_07_SPECIFIC2) > -1
							&& sequence.indexOf(DRB1_07_SPECIFIC3) > -1) {
						alleleDropOffLog.addNameDRB07MoreCoverage(name);
					}
				}
			}
		}
		if (alleleDropOffLog.getNamesDPBdrop().size() > COUNT_CUTOFF) {
			alleleDropOffLog.setDPBdropPresent(true);
			System.out.println("find DPB1 DROP off "
					+ alleleDropOffLog.getNamesDPBdrop().size());
			System.out.println("DPB short reads group 1="
					+ alleleDropOffLog.getNamesDPBdropGroup1().size());
			System.out.println("DPB short reads group 2="
					+ alleleDropOffLog.getNamesDPBdropGroup2().size());
			System.out.println("DPB short reads special 1="
					+ alleleDropOffLog.getNamesDPBdropSpecial1().size());
			System.out.println("DPB short reads special 2="
					+ alleleDropOffLog.getNamesDPBdropSpecial2().size());
		}
		if (alleleDropOffLog.getNamesDRB07().size() > COUNT_CUTOFF) {
			alleleDropOffLog.setDRB107Present(true);
			System.out.println("find DRB1 07 DROP off "
					+ alleleDropOffLog.getNamesDRB07().size());
		}
	}

	/**
	 * Expects each record as one header line followed by one sequence line, and a header on the
	 * last line is ignored. With masking on every sequence must be at least PRIMER_SIZE long. Map
	 * keys are headers without '>', and the temp file has exactly two lines per record, which
	 * splitFile relies on.
	 */
	private static File getSequenceFromFastaAndMaskPrimer(File fastaFile,
			Map<String, String> inputSequences, boolean isPrimerMaskOff)
			throws Exception {
		// The suffix has no dot; the file is also removed at JVM exit if cleanup does not run.
		File tmpFile = File.createTempFile("seq", "fa");
		tmpFile.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length - 1; i++) {
			String line = lines[i].trim();
			if (lines[i].startsWith(">")) {
				builder.append(line);
				builder.append("\n");
				builder.append(isPrimerMaskOff ? maskOffPrimerSite(
						PRIMER_SIZE, lines[i + 1].trim()) : lines[i + 1]
						.trim());
				builder.append("\n");
				inputSequences.put(
						lines[i].trim().substring(1),
						isPrimerMaskOff ? maskOffPrimerSite(PRIMER_SIZE,
								lines[i + 1].trim()) : lines[i + 1].trim());
			}
		}
		System.out.println("input size=" + inputSequences.size());
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		return tmpFile;
	}

	/**
	 * Aligns the chunks one at a time and merges each chunk's hits into result, stopping after the
	 * first chunk at which enoughRecord holds; readsUsed is then i * 10000 / 2, e.g. 15000 after
	 * three chunks. If it never holds, every read counts as used, and all chunk files are removed
	 * either way.
	 */
	private static Map<String, Map<String, OneMatch>> getCrossMatchRecords(
			File fastaFile, File hapFile, MatchParameters mp,
			AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes,
			List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types,
			Map<String, String> inputSequences, String name) throws Exception {
		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
		List<File> splitedFiles = splitFile(fastaFile);

		System.out.println("split into " + splitedFiles.size());
		long t = System.currentTimeMillis();
		int i = 0;
		for (File smallFile : splitedFiles) {
			i++;
			File matchResult = runCrossMatch(smallFile, hapFile, mp);
			// filterResult and ParseResult read the same report: the first picks each pair's best
			// references, the second builds matches only for those hits.
			Map<String, List<String>> filteredResult = filterResult(matchResult, mp, name);
			System.out.println("done filteredResult... " + filteredResult.size());
			ParseResult(result, matchResult, filteredResult, alleleDropOffLog,
					DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types,
					smallFile, inputSequences);
			matchResult.delete();
			System.out.println("done ParseResult...");
			if (enoughRecord(result, name)) {
				mp.setReadsUsed((i * 10000) / 2);
				System.out.println("*********enough reads " + mp.getReadsUsed() + "/"
						+ mp.getTotalReads());
				break;
			}
		}
		if (!enoughRecord(result, name)) {
			mp.setReadsUsed(mp.getTotalReads());
		}
		for (File smallFile : splitedFiles) {
			cleanup(smallFile);
		}
		logMethodTime("Done crossmatch and parsing ...",
				System.currentTimeMillis() - t);
		return result;
	}

	/**
	 * True as soon as any reference without "sudo" in its name has more than the required number
	 * of pairs with both mates aligned that do not bridge the boundary; 151 such pairs suffice for
	 * a single-exon locus, 301 for an exon23 one.
	 */
	private static boolean enoughRecord(
			Map<String, Map<String, OneMatch>> result, String name) {
		for (String type : result.keySet()) {
			Map<String, OneMatch> matches = result.get(type);
			if (isByProduct(type)) {
				continue;
			}
			int count = 0;
			for (OneMatch match : matches.values()) {
				if (match.isForwardExist()
						&& match.isReverseExist()
						&& !isBridgingReads(match)) {
					count++;
				}
			}
			if (count > getGoodReadsRequired(name)) {
				return true;
			}
		}
		return false;
	}

	private static int getGoodReadsRequired(String name) {
		if (name.indexOf(EXON23) > -1) {
			return SINGLE_EXON_ENOUGH_COUNT * 2;
		}
		return SINGLE_EXON_ENOUGH_COUNT;
	}

	/**
	 * Such references never trigger the early stop but are still typed and reported.
	 */
	private static boolean isByProduct(String type) {
		if (type.indexOf("sudo") > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the shell split command in the read file's directory with prefix "<name>sp" and
	 * collects every file there starting with that prefix, sorted by name so chunks follow split's
	 * suffix order; the exit value is only printed.
	 */
	private static List<File> splitFile(File fastaFile) {
		List<File> splitedFiles = new ArrayList<File>();
		String namePrefix = fastaFile.getName() + "sp";
		String cmd = "split -l " + PARTITION_SIZE + " "
				+ fastaFile.getAbsolutePath() + " " + namePrefix;
		SystemCommand command = new SystemCommand(new String[] { "bash", "-c",
				cmd }, fastaFile.getParentFile(), true);
		command.makeItSo();
		System.out.println(cmd + " " + command.getExitValue());
		File[] files = fastaFile.getParentFile().listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.getName().startsWith(namePrefix)) {
				splitedFiles.add(file);
			}
		}
		return splitedFiles;
	}

	/**
	 * Keeps the length; e.g. size 3 on ACGTAC gives NNNTAC.
	 */
	private static String maskOffPrimerSite(int primerSize, String originalSeq) {
		String nString = "";
		for (int i = 0; i < primerSize; i++) {
			nString += "N";
		}
		return nString + originalSeq.substring(primerSize);
	}

	/**
	 * Prints the elapsed time as hour:minute:second taken from Calendar fields of the elapsed
	 * milliseconds shifted by -4 hours; HOUR is the 12-hour field and no zero padding is added.
	 */
	protected static void logMethodTime(String message, long time) {
		Calendar deltaCalendar = Calendar.getInstance();
		deltaCalendar.setTimeInMillis(time);
		deltaCalendar.add(Calendar.HOUR, -4);
		System.out.println(message + deltaCalendar.get(Calendar.HOUR) + ":"
				+ deltaCalendar.get(Calendar.MINUTE) + ":"
				+ deltaCalendar.get(Calendar.SECOND));
	}

	/**
	 * Lists references whose sequence has any case motif, and separately those with the group 1
	 * motif or, failing that, the group 2 motif; the group lists do not require a case motif.
	 */
	private static void gatherDPB1DropTypes(Map<String, String> sequences,
			List<String> DPBdropTypes, List<String> DPBdropGroup1Types,
			List<String> DPBdropGroup2Types) {
		for (String name : sequences.keySet()) {
			String seq = sequences.get(name);
			if (seq.indexOf(DPB1_DROP_CASE1) > -1
					|| seq.indexOf(DPB1_DROP_CASE2) > -1
					|| seq.indexOf(DPB1_DROP_CASE3) > -1) {
				DPBdropTypes.add(name);
			}
			if (seq.indexOf(DPB1_DROP_GROUP1) > -1) {
				DPBdropGroup1Types.add(name);
			} else if (seq.indexOf(DPB1_DROP_GROUP2) > -1) {
				DPBdropGroup2Types.add(name);
			}
		}
	}

	/**
	 * Sums, per pair name (query name minus its last two characters) and reference, the scores of
	 * every hit whose three percentage columns pass misMatchBelowThreshHold, then keeps each
	 * pair's top-scoring references; both mates and repeated hits add to the sum.
	 */
	private static Map<String, List<String>> filterResult(File matchResult,
			MatchParameters mp, String name) throws Exception {
		Map<String, Map<String, Integer>> readsMap = new HashMap<String, Map<String, Integer>>();
		BufferedReader indexReader = new BufferedReader(new FileReader(
				matchResult));
		try {
			String line;
			int lineCount = 0;
			while ((line = indexReader.readLine()) != null) {
				lineCount++;
				if (line.indexOf(LABEL) > 0
						&& line.trim().split("\\s+").length >= 12) {
					String[] items = line.trim().split("\\s+");
					if (misMatchBelowThreshHold(new Double(items[1]),
							new Double(items[2]), new Double(items[3]),
							mp.getMismatchAllowed(), name)) {
						updateReadMap(readsMap, items);
					}
				}
			}
		} finally {
			indexReader.close();
		}
		Map<String, List<String>> readsMatches = new HashMap<String, List<String>>();
		for (String readName : readsMap.keySet()) {
			readsMatches.put(readName,
					getBestMatchingTypes(readsMap.get(readName)));
		}
		return readsMatches;
	}

	/**
	 * Returns every reference tied at the highest summed score; A=230, B=230, C=200 gives [A, B].
	 * The map is never empty because a pair enters readsMap only with a hit.
	 */
	private static List<String> getBestMatchingTypes(
			Map<String, Integer> allMap) {
		Map<Integer, List<String>> mapByScore = new HashMap<Integer, List<String>>();
		for (String type : allMap.keySet()) {
			if (!mapByScore.containsKey(allMap.get(type))) {
				mapByScore.put(allMap.get(type), new ArrayList<String>());
			}
			mapByScore.get(allMap.get(type)).add(type);
		}
		List<String> results = new ArrayList<String>();
		Object[] num = mapByScore.keySet().toArray();
		Arrays.sort(num);
		results.addAll(mapByScore.get(num[num.length - 1]));
		return results;
	}

	/**
	 * Column 8 holds "C" for a reverse-complement hit, which moves the reference name to column 9.
	 */
	private static void updateReadMap(
			Map<String, Map<String, Integer>> readsMap, String[] items) {
		String name = items[4].trim().substring(0,
				items[4].trim().length() - 2);
		boolean isRevComp = items[8].trim().equals("C") ? true : false;
		String type = isRevComp ? items[9].trim() : items[8].trim();
		Integer score = Integer.valueOf(items[0].trim());
		if (!readsMap.containsKey(name)) {
			readsMap.put(name, new HashMap<String, Integer>());
		}
		if (!readsMap.get(name).containsKey(type)) {
			readsMap.get(name).put(type, 0);
		}
		int newScore = readsMap.get(name).get(type) + score;
		readsMap.get(name).put(type, newScore);
	}

	/**
	 * Returns false when the second hit's summed percentages exceed the first's, and true
	 * otherwise.
	 */
	private static boolean diffOnlyByBoundary(List<String> list,
			List<String> list2) {
		String[] items1 = list.get(0).trim().split("\\s+");
		String[] items2 = list2.get(0).trim().split("\\s+");
		int start1 = 0, end1 = 0, start2 = 0, end2 = 0;
		boolean isRevComp = items1[8].trim().equals("C") ? true : false;
		double dis1 = new Double(items1[1]) + new Double(items1[2])
				+ new Double(items1[3]);
		double dis2 = new Double(items2[1]) + new Double(items2[2])
				+ new Double(items2[3]);
		if (dis2 > dis1) {
			return false;
		}
		if (isRevComp) {
			start1 = Integer.valueOf(items1[12].trim());
			end1 = Integer.valueOf(items1[11].trim());
			start2 = Integer.valueOf(items2[12].trim());
			end2 = Integer.valueOf(items2[11].trim());
		} else {
			start1 = Integer.valueOf(items1[9].trim());
			end1 = Integer.valueOf(items1[10].trim());
			start2 = Integer.valueOf(items2[9].trim());
			end2 = Integer.valueOf(items2[10].trim());
		}
		return true;
	}

	/**
	 * True when any hit lies wholly on one side of EXON_BOUNDARY, both ends at or below 270 or
	 * both above; reverse hits take their ends from columns 12 and 11.
	 */
	private static boolean isMatchWithinBoundary(List<String> list) {
		for (String line : list) {
			String[] items = line.trim().split("\\s+");
			boolean isRevComp = items[8].trim().equals("C") ? true : false;
			int start = 0, end = 0;
			if (isRevComp) {
				start = Integer.valueOf(items[12].trim());
				end = Integer.valueOf(items[11].trim());
			} else {
				start = Integer.valueOf(items[9].trim());
				end = Integer.valueOf(items[10].trim());
			}
			if ((start > EXON_BOUNDARY && end > EXON_BOUNDARY)
					|| (start <= EXON_BOUNDARY && end <= EXON_BOUNDARY)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Plain references are kept if the filter list is empty or holds them; members of an ambiguity
	 * group are replaced by the group name with the first member's sequence in file order, written
	 * once per group, and the filter is checked against the group name. Expects one sequence line
	 * after each header.
	 */
	public static File organizeFastaByHap(Map<String, String> hapAmbNames,
			File fastaFile, List<String> filteredRulesSet) throws Exception {
		File tmpFn = File.createTempFile("seq", "fasta");
		tmpFn.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		List<String> existAmbTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() != 0
					&& lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1);
				String sequence = lines[i + 1].trim();
				if (!hapAmbNames.containsKey(name)) {
					if (filteredRulesSet.size() <= 0
							|| filteredRulesSet.contains(name)) {
						builder.append(lines[i].trim() + "\n");
						builder.append(sequence + "\n");
					}
				} else {
					String gname = hapAmbNames.get(name);
					if ((filteredRulesSet.size() <= 0 || filteredRulesSet
							.contains(gname)) && !existAmbTypes.contains(gname)) {
						builder.append(">" + gname + "\n");
						builder.append(sequence + "\n");
						existAmbTypes.add(gname);
					}
				}
			}
		}
		FileManager.writeTextFile(tmpFn, builder.toString(), true);
		return tmpFn;
	}

	/**
	 * Each non-blank line is a group name followed by its members; a member listed on two lines
	 * maps to the later group.
	 */
	public static void populateHapAmbNames(Map<String, String> hapNames,
			File hapAmbFile) {
		String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
		for (String line : lines) {
			if (line.trim().length() != 0) {
				String[] items = line.trim().split("\\s+");
				String gname = items[0].trim();
				for (int i = 1; i < items.length; i++) {
					hapNames.put(items[i].trim(), gname);
				}
			}
		}
	}

	/**
	 * Builds statistics for each reference from its qualifying pairs, ranks them through
	 * summaryResult into resultSummary, optionally appends alignments and draws the image, and
	 * finally writes up to RESULT_NUM_OUTPUT rows to builder ordered by well-covered position
	 * count.
	 */
	private static boolean output(
			Map<String, Map<String, OneMatch>> result,
			File hapFile,
			int roundNum,
			StringBuilder builder,
			int exonSize,
			File outputImage,
			StringBuilder resultSummary,
			String locus,
			String sample,
			Map<String, String> inputSequences,
			Map<String, String> sequences, MatchParameters mp,
			AlleleDropOffLog alleleDropOffLog) throws Exception {
		// Keyed by well-covered position count, for the builder table.
		Map<Integer, List<String>> orgnizedTypes = new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();
		Map<String, MatchStatistics> matchStatisticsList = new HashMap<String, MatchStatistics>();
		for (String type : result.keySet()) {
			Map<String, OneMatch> matches = result.get(type);
			List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();
			int count = 0, count2 = 0, count3 = 0, perfectCount = 0, bridgeCount = 0;
			for (OneMatch match : matches.values()) {
				if (roundNum == 0 && match.isForwardExist()
						&& match.isReverseExist()) {
					effectiveMatches.add(match);
					count++;
					if (match.getForDiscrepencies().size() == 0
							&& match.getRevDiscrepencies().size() == 0) {
						perfectCount++;
					}
					// For exon23 loci each pair counts once as bridging, as exon 2 (both midpoints
					// below 270), or otherwise as exon 3.
					if (locus.indexOf(EXON23) > 0) {
						if (isBridgingReads(match)) {
							bridgeCount++;
						} else if (isExon2Reads(match)) {
							count2++;
						} else {
							count3++;
						}
					}
				} else if (roundNum > 0
						&& (match.isForwardExist() || match.isReverseExist())) {
					effectiveMatches.add(match);
					count++;
				}
			}
			// References with no qualifying pair get no statistics and appear nowhere in the
			// output; the size passed is the reference's own length, which can differ from
			// exonSize.
			if (count > 0) {
				effectiveMatchesByType.put(type, effectiveMatches);
				matchStatisticsList.put(
						type,
						fillMatchStatistics(effectiveMatches,
								sequences.get(type).length(), roundNum));
				matchStatisticsList.get(type).setNumPairsSupport(count);
				matchStatisticsList.get(type).setNumPairsPerfect(perfectCount);
				if (locus.indexOf(EXON23) > 0) {
					matchStatisticsList.get(type).setBridgeCount(bridgeCount);
					matchStatisticsList.get(type)
							.setNumPairsSupportExonA(count2);
					matchStatisticsList.get(type)
							.setNumPairsSupportExonB(count3);
				}
				int firmPosCount = matchStatisticsList.get(type)
						.getNumPosGoodCoverage();
				if (!orgnizedTypes.containsKey(firmPosCount)) {
					orgnizedTypes.put(firmPosCount, new ArrayList<String>());
				}
				orgnizedTypes.get(firmPosCount).add(type);
			}
		}
		List<String> outputTypes = summaryResult(resultSummary,
				matchStatisticsList, exonSize, locus, sample, alleleDropOffLog, mp);
		// The percentage uses integer division, e.g. 15000 of 60000 reads gives 25%.
		resultSummary.append("usedTotaldata:" + Math.min(mp.getReadsUsed(), mp.getTotalReads())+ "/" + mp.getTotalReads() + "=" + mp.getReadsUsed() * 100 / mp.getTotalReads()  + "%");
		if (mp.isAlignType() && outputTypes.size() > 0) {
			outputAlignments(outputTypes, sequences, matchStatisticsList,
					locus, resultSummary);
		}
		if (mp.isDrawImage()) {
			int imageCount = 0;
			// One tall image holds a panel per drawn reference; panel k is drawn by passing
			// imageCount k.
			BufferedImage bufferedImage = initializeBufferedImage(exonSize);
			Graphics2D graphics2D = initializeGraphics2D(bufferedImage);
			graphics2D.setColor(Color.BLACK);
			graphics2D.drawString("Sample : " + sample, 5, 15);
			for (String t : outputTypes) {
				if (imageCount > IMAGE_TO_DRAW) {
					break;
				}
				drawImage(t, matchStatisticsList.get(t),
						effectiveMatchesByType.get(t), 0, sequences.get(t)
								.length(), bufferedImage, graphics2D,
						imageCount, inputSequences, sequences, mp);
				imageCount++;
			}
			writeImageToFile(bufferedImage, outputImage);
		}
		// Tiers are visited from most well-covered positions down; the loop ends once 20 rows are
		// written or a tier holds more than 20 references, and references with fewer than 10
		// supporting pairs are skipped without using a row.
		Object[] num = orgnizedTypes.keySet().toArray();
		Arrays.sort(num);
		int outputCount = 0;
		for (int i = num.length - 1; i >= 0; i--) {
			int c = (Integer) num[i];
			if (outputCount >= RESULT_NUM_OUTPUT
					|| orgnizedTypes.get(c).size() > RESULT_NUM_OUTPUT) {
				break;
			}
			for (String t : orgnizedTypes.get(c)) {
				if (matchStatisticsList.get(t).getNumPairsSupport() < 10) {
					continue;
				}
				if (roundNum == 0) {
					String info = t
							+ "\t"
							+ matchStatisticsList.get(t).getNumPairsSupport()
							+ "\t"
							+ matchStatisticsList.get(t).getNumPairsPerfect();
					builder.append(info);
					builder.append(getStatistics(matchStatisticsList.get(t)));
					builder.append("\t" + (outputCount + 1));
					builder.append("\n");
					outputCount++;
				} else {
					String info = t + "\t" + c;
					builder.append(info);
					builder.append(getStatistics(matchStatisticsList.get(t)));
					builder.append("\t" + (outputCount + 1));
					builder.append("\n");
					outputCount++;
				}
			}
		}
		return false;
	}

	/**
	 * Forward midpoint below 270 and reverse midpoint above it; forward 200..300 (midpoint 250)
	 * with reverse 280..380 (330) bridges, and a midpoint of exactly 270 is on neither side.
	 */
	private static boolean isBridgingReads(OneMatch match) {
		if (match.isForwardExist() && match.isReverseExist()
				&& (match.getForwardTargetStart() + match.getForwardTargetEnd()) / 2 < EXON_BOUNDARY
				&& (match.getReverseTargetStart() + match.getReverseTargetEnd()) / 2 > EXON_BOUNDARY) {
			return true;
		}
		return false;
	}

	/**
	 * Both midpoints below EXON_BOUNDARY, using integer division as in isBridgingReads.
	 */
	private static boolean isExon2Reads(OneMatch match) {
		if (match.isForwardExist() && match.isReverseExist()
				&& (match.getForwardTargetStart() + match.getForwardTargetEnd()) / 2 < EXON_BOUNDARY
				&& (match.getReverseTargetStart() + match.getReverseTargetEnd()) / 2 < EXON_BOUNDARY) {
			return true;
		}
		return false;
	}

	/**
	 * Draws one panel: reference bar with ticks, depth histogram with a statistics label, then the
	 * pair rows; all three derive the panel's vertical base from imageCount.
	 */
	private static void drawImage(String hap, MatchStatistics matchStatistics,
			List<OneMatch> list, int rountNum, int exonSize,
			BufferedImage bufferedImage, Graphics2D graphics2D, int imageCount,
			Map<String, String> inputSequences, Map<String, String> sequences,
			MatchParameters mp) {

		String label = " Support Reads Pairs ="
				+ matchStatistics.getNumPairsSupport();
		label += ", #pos with >= 8x coverage ="
				+ matchStatistics.getNumPosGoodCoverage() + " ";
		label += ", pos with >30% mismatch ="
				+ matchStatistics.formatQuestionPostion(matchStatistics
						.getQuestionPos()) + " ";
		label += ", number of pairs complete covered exon ="
				+ matchStatistics.getNumPairsCompletelyCoverExon();
		drawSequence(matchStatistics.getPosCount(), exonSize, imageCount,
				bufferedImage, graphics2D, hap);
		drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount,
				bufferedImage, graphics2D, label);
		drawAmplicons(list, exonSize, imageCount, bufferedImage, graphics2D,
				inputSequences, sequences.get(hap), mp);
	}

	/**
	 * The anchor is the first entry in the sequences map's iteration order; equal-length
	 * references are compared column by column, otherwise cross_match alignments decide where gaps
	 * go.
	 */
	private static void outputAlignments(List<String> outputTypes,
			Map<String, String> sequences,
			Map<String, MatchStatistics> matchStatisticsList, String locus,
			StringBuilder resultSummary) throws Exception {
		resultSummary.append("\n");
		String anchorName = null;
		String anchor = null;
		for (String name : sequences.keySet()) {
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}
		if (isAllSameSize(anchor, sequences, outputTypes)) {
			outputForSameLength(outputTypes, sequences, matchStatisticsList,
					locus, resultSummary);
		} else {
			outputForDiffLength(outputTypes, sequences, matchStatisticsList,
					locus, resultSummary);
		}
	}

	/**
	 * Records every insertion position and length against the anchor, pads the anchor with dots
	 * there, and pads each reference to the same columns; when two references insert at one
	 * position, the later length replaces the earlier.
	 */
	private static void outputForDiffLength(List<String> outputTypes,
			Map<String, String> sequences,
			Map<String, MatchStatistics> matchStatisticsList, String locus,
			StringBuilder resultSummary) throws Exception {
		String matchRecord = getCrossMatchResult(outputTypes, sequences);
		System.out.println(matchRecord);
		String anchorName = null;
		String anchor = null;
		for (String name : sequences.keySet()) {
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}
		Map<String, OneMatch> matches = parseMatchRecord(anchorName, matchRecord);
		Map<Integer, Integer> insertionMap = new LinkedHashMap<Integer, Integer>();
		for (String type : matches.keySet()) {
			List<Discrepancy> discrepancis = matches.get(type)
					.getForDiscrepencies();
			for (Discrepancy dis : discrepancis) {
				if (dis.getType() == 'I') {
					insertionMap.put(dis.getTargetPosition(), dis.getCount());
				}
			}
			// A reference whose aligned part starts further in than the anchor's has extra leading
			// bases; e.g. reference from 6 and anchor from 1 records 5 inserted columns before
			// anchor position 1.
			if (matches.get(type).getForwardTargetStart() < matches.get(type)
					.getForwardStart()) {
				insertionMap.put(
						matches.get(type).getForwardTargetStart(),
						matches.get(type).getForwardStart()
								- matches.get(type).getForwardTargetStart());
			}
		}
		String paddedAnchor = padAnchorSeq(anchor, insertionMap);
		resultSummary.append(anchorName + "\t" + paddedAnchor + "\n");

		Map<String, String> padSeqMap = new LinkedHashMap<String, String>();
		for (String type : outputTypes) {
			String seq = sequences.get(type);
			System.out.println("----------- "+type);
			String alignedSeq = padTypeSeq(anchor, seq, insertionMap,
					matches.get(type));
			resultSummary.append(type + "\t");
			resultSummary.append(alignedSeq);
			resultSummary.append("\n");
			padSeqMap.put(type, alignedSeq);
		}
		
		// Each '.' advances padCount, so column i reads the depth of reference position i + 1 -
		// padCount; the walk stops once all reference positions are used.
		for (String type : outputTypes) {
			int padCount = 0;
			MatchStatistics stats = matchStatisticsList.get(type);
			resultSummary.append(type + "\t");
			for (int i = 0; i < padSeqMap.get(type).length() && (i - padCount) < stats.getPosCount().size(); i++) {
				if (padSeqMap.get(type).charAt(i) == '.') {
					resultSummary.append(".");
					padCount++;
				} else {
					if (stats.getPosCount().get(i + 1 - padCount) >= COVERAGE_CUTOFF) {
						int coverage = stats.getPosCount().get(
								i + 1 - padCount) / COVERAGE_CUTOFF;
						resultSummary.append(Math.min(coverage, 9));
					} else {
						resultSummary.append("0");
					}
				}
			}
			resultSummary.append("\n");
		}
	}

	/**
	 * Walks anchor positions, keeping the reference's offset as i - deletionCount +
	 * insertionCount. At an insertion column the reference supplies its own inserted bases when it
	 * has the insertion, else dots; a deletion prints dots for its length and skips that many
	 * anchor positions. Matches print '-', past the reference's end '.'; anchor ACGTAC with ACGAC
	 * and a one-base deletion at 4 gives ---.--.
	 */
	private static String padTypeSeq(String anchor, String typeSeq,
			Map<Integer, Integer> insertionMap, OneMatch match) {
		List<Discrepancy> discrepancis = match.getForDiscrepencies();
		StringBuilder seq = new StringBuilder();
		int deletionCount = 0, insertionCount = 0;
		for (int i = 0; i < anchor.length(); i++) {

			if (insertionMap.containsKey(i + 1)) {
				if (isInDiscrepancyList(discrepancis, i + 1, match)) {
					for (int j = 0; j < insertionMap.get(i + 1); j++) {
						seq.append(typeSeq.charAt(i + j - deletionCount
								+ insertionCount));
					}
					insertionCount += insertionMap.get(i + 1);
					if (typeSeq.charAt(i - deletionCount + insertionCount) == anchor
							.charAt(i)) {
						seq.append("-");
					} else {
						seq.append(typeSeq.charAt(i - deletionCount
								+ insertionCount));
					}
				} else {
					Discrepancy dis = getThisDeletion(discrepancis, i + 1);
					for (int j = 0; j < insertionMap.get(i + 1); j++) {
						seq.append(".");
					}
					if (dis != null) {
						for (int j = 0; j < dis.getCount(); j++) {
							seq.append(".");
						}
						i += dis.getCount() - 1;
						deletionCount += dis.getCount();
					} else {
						if (typeSeq.charAt(i - deletionCount + insertionCount) == anchor
								.charAt(i)) {
							seq.append("-");
						} else {
							seq.append(typeSeq.charAt(i - deletionCount
									+ insertionCount));
						}
					}
				}
				System.out.println("???? + " + deletionCount + " "
						+ insertionCount + " " + i);
			} else {
				Discrepancy dis = getThisDeletion(discrepancis, i + 1);
				if (dis != null) {
					for (int j = 0; j < dis.getCount(); j++) {
						seq.append(".");
					}
					i += dis.getCount() - 1;
					deletionCount += dis.getCount();
				} else {
					if (i - deletionCount + insertionCount >= typeSeq.length()) {
						seq.append(".");
					} else {
						if (typeSeq.charAt(i - deletionCount + insertionCount) == anchor
								.charAt(i)) {
							seq.append("-");
						} else {
							seq.append(typeSeq.charAt(i - deletionCount
									+ insertionCount));
						}
					}
				}

			}
		}
		return seq.toString();
	}

	/**
	 * True when a 'D' discrepancy sits at anchor position i.
	 */
	private static boolean isDeletion(List<Discrepancy> discrepancis, int i) {
		for (Discrepancy discrepancy : discrepancis) {
			if (discrepancy.getTargetPosition() == i
					&& discrepancy.getType() == 'D') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first 'D' discrepancy at anchor position i, or null.
	 */
	private static Discrepancy getThisDeletion(
			List<Discrepancy> discrepancis, int i) {
		for (Discrepancy discrepancy : discrepancis) {
			if (discrepancy.getTargetPosition() == i
					&& discrepancy.getType() == 'D') {
				return discrepancy;
			}
		}
		return null;
	}

	/**
	 * True when the reference has an insertion at i, either as an 'I' discrepancy or as the
	 * leading overhang recorded at its hit's target start.
	 */
	private static boolean isInDiscrepancyList(
			List<Discrepancy> discrepancis, int i, OneMatch match) {
		if (match.getForwardTargetStart() < match.getForwardStart()
				&& match.getForwardTargetStart() == i) {
			return true;
		}
		for (Discrepancy discrepancy : discrepancis) {
			if (discrepancy.getTargetPosition() == i
					&& discrepancy.getType() == 'I') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the recorded number of dots before each mapped anchor position; ACGT with {3=2} gives
	 * AC..GT.
	 */
	private static String padAnchorSeq(String anchor,
			Map<Integer, Integer> insertionMap) {
		StringBuilder seq = new StringBuilder();
		for (int i = 0; i < anchor.length(); i++) {
			if (insertionMap.containsKey(i + 1)) {
				for (int j = 0; j < insertionMap.get(i + 1); j++) {
					seq.append(".");
				}
			}
			seq.append(anchor.charAt(i));
		}
		return seq.toString();
	}

	/**
	 * Writes the anchor as the target and all output references as queries to temp files, runs
	 * cross_match and returns its printed report.
	 */
	private static String getCrossMatchResult(List<String> outputTypes,
			Map<String, String> sequences) throws Exception {
		String anchorName = null;
		String anchor = null;
		for (String name : sequences.keySet()) {
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}
		StringBuilder seqBuilder = new StringBuilder();
		seqBuilder.append(">" + anchorName + "\n");
		seqBuilder.append(anchor);
		File targetSeq = File.createTempFile("seq", "txt");
		FileManager.writeTextFile(targetSeq, seqBuilder.toString(), true);
		StringBuilder queryBuilder = new StringBuilder();
		for (String type : outputTypes) {
			queryBuilder.append(">" + type + "\n");
			queryBuilder.append(sequences.get(type) + "\n");
		}
		File querySeq = File.createTempFile("seq", "txt");
		querySeq.deleteOnExit();
		FileManager.writeTextFile(querySeq, queryBuilder.toString(), true);
		String matchRecord = runCrossMatchForBackbones(querySeq, targetSeq);
		targetSeq.delete();
		querySeq.delete();
		return matchRecord;
	}

	/**
	 * Hit lines naming the anchor with at least 12 tokens become forward hits keyed by query name,
	 * and later 5-token lines become their discrepancies. When the reference part starts before
	 * the anchor part, a deletion of the difference is added at the reference start; reference
	 * from 1 and anchor from 6 gives a 5-base deletion at position 1, printed as five dots by
	 * padTypeSeq.
	 */
	private static Map<String, OneMatch> parseMatchRecord(String anchorName,
			String matchRecord) {
		Map<String, OneMatch> matches = new LinkedHashMap<String, OneMatch>();
		String[] lines = matchRecord.split("\n");
		String line;
		int lineCount = 0;
		boolean startRecord = false;
		OneMatch aMatch = null;
		String fullName = null;
		for (String str : lines) {
			line = str;
			lineCount++;
			if (line.indexOf(anchorName) > 0
					&& line.trim().split("\\s+").length >= 12) {
				String[] items = line.trim().split("\\s+");
				startRecord = true;
				fullName = items[4].trim();
				aMatch = new OneMatch();
				aMatch.setForwardExist(true);
				aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
				aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
				aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
				aMatch.setForwardFullName(fullName);
				aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
				aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
				if (aMatch.getForwardStart() < aMatch.getForwardTargetStart()) {
					Discrepancy dis = new Discrepancy('D',
							aMatch.getForwardTargetStart()
									- aMatch.getForwardStart(),
							aMatch.getForwardStart(), " ", 20,
							aMatch.getForwardTargetStart()
									- (aMatch.getForwardTargetStart() - aMatch
											.getForwardStart()), " ");
					aMatch.addForDiscrepencies(dis);
				}
				matches.put(fullName, aMatch);
			} else if (startRecord && line.trim().split("\\s+").length == 5) {
				populateDiscrepency(matches.get(fullName), line, fullName);
			}
		}
		return matches;
	}

	/**
	 * The discrep_lists option makes each hit line carry its discrepancy lines; the report comes
	 * back as standard output instead of a file.
	 */
	private static String runCrossMatchForBackbones(File queryFile,
			File anchorFile) throws Exception {
		String cmd = "/genome/bin/cross_match -discrep_lists "
				+ queryFile.getAbsolutePath() + " "
				+ anchorFile.getAbsolutePath();
		SystemCommand command = new SystemCommand(new String[] { "bash", "-c",
				cmd }, null, true);
		System.out.println("running cross_match...");
		command.makeItSo();
		System.out.println("done cross_match...");
		return command.getStandardOut();
	}

	/**
	 * True when every output reference has the anchor's length, and for an empty list.
	 */
	private static boolean isAllSameSize(String anchor,
			Map<String, String> sequences, List<String> outputTypes) {
		for (String type : outputTypes) {
			String seq = sequences.get(type);
			if (seq.length() != anchor.length()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Prints the anchor, then each reference with '-' where its base equals the anchor's, then a
	 * coverage digit per position: depth divided by COVERAGE_CUTOFF capped at 9, or 0 below 10.
	 * Each row stops at the shorter sequence.
	 */
	private static void outputForSameLength(List<String> outputTypes,
			Map<String, String> sequences,
			Map<String, MatchStatistics> matchStatisticsList, String locus,
			StringBuilder resultSummary) {

		resultSummary.append("\n");
		String anchorName = null;
		String anchor = null;
		for (String name : sequences.keySet()) {
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}

		resultSummary.append(anchorName + "\t" + anchor + "\n");

		for (String type : outputTypes) {
			String seq = sequences.get(type);
			resultSummary.append(type + "\t");
			for (int i = 0; i < anchor.length() && i < seq.length(); i++) {
				if (seq.charAt(i) == anchor.charAt(i)) {
					resultSummary.append("-");
				} else {
					resultSummary.append(seq.charAt(i));
				}
			}
			resultSummary.append("\n");
		}

		for (String type : outputTypes) {
			StringBuilder builder2 = new StringBuilder();
			MatchStatistics stats = matchStatisticsList.get(type);
			resultSummary.append(type + "\t");
			for (int i = 0; i < anchor.length()
					&& i < stats.getPosCount().size(); i++) {
				if (stats.getPosCount().get(i + 1) >= COVERAGE_CUTOFF) {
					int coverage = stats.getPosCount().get(i + 1)
							/ COVERAGE_CUTOFF;
					resultSummary.append(Math.min(coverage, 9));
				} else {
					resultSummary.append("0");
				}
				builder2.append(stats.getPosCount().get(i + 1) + ",");
			}
			resultSummary.append("\n");
		}
	}

	/**
	 * True for names containing neither "DQA1*01" nor "DQA1*03".
	 */
	public static boolean isSpecialDQA1exon2Type(String type) {
		if (type.indexOf("DQA1*01") < 0 && type.indexOf("DQA1*03") < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Passes when the three percentages sum to at most the allowed value, doubled for files named
	 * with "DRB1345-exon3"; with 2.0 allowed, 1.2 + 0.5 + 0.0 passes everywhere and 3.5 passes
	 * only there.
	 */
	private static boolean misMatchBelowThreshHold(double sub, double ins,
			double del, double cutoff, String name) {
		double threshold = cutoff;
		if (name.indexOf("DRB1345-exon3") > -1) {
			threshold = cutoff * 2;
		}
		if ((sub + ins + del) > threshold) {
			return false;
		}
		return true;
	}

	/**
	 * Ranks references by uncovered positions (exon size minus well-covered positions), fewest
	 * first; within a tier by supporting pairs, descending, then by fewest questionable positions,
	 * each getting one row with a running rank. Exon23 loci rank by the smaller of the exon 2 and
	 * exon 3 pair counts, then by their sum.
	 */
	private static List<String> summaryResult(StringBuilder resultSummary,
			Map<String, MatchStatistics> matchStatisticsList, int exonSize,
			String locus, String sample, AlleleDropOffLog alleleDropOffLog,
			MatchParameters mp) {
		List<String> result = new ArrayList<String>();
		Map<Integer, List<String>> orgnizedByExonCoverageTypes = new HashMap<Integer, List<String>>();
		for (String type : matchStatisticsList.keySet()) {
			MatchStatistics matchStatistics = matchStatisticsList.get(type);
			if (!orgnizedByExonCoverageTypes.containsKey(matchStatistics
					.getExonSize() - matchStatistics.getNumPosGoodCoverage())) {
				orgnizedByExonCoverageTypes.put(matchStatistics.getExonSize()
						- matchStatistics.getNumPosGoodCoverage(),
						new ArrayList<String>());
			}
			orgnizedByExonCoverageTypes.get(
					matchStatistics.getExonSize()
							- matchStatistics.getNumPosGoodCoverage()).add(
					type);
		}
		int count = 0;
		Object[] num = orgnizedByExonCoverageTypes.keySet().toArray();
		Arrays.sort(num);
		for (int i = 0; i < num.length; i++) {
			int c = (Integer) num[i];
			// Ends at a tier with nothing covered, or, once some result is not DRB3/4/5, at a tier
			// that has uncovered positions and follows 10 or more results or leaves more than 15%
			// of the exon uncovered; with exon size 270 any tier above 40 uncovered positions ends
			// the list.
			if (c == exonSize
					|| ((result.size() >= IMAGE_TO_DRAW && c != 0) || c > exonSize * 0.15)
					&& result.size() > 0
					&& resultContainsLocus(result)) {
				break;
			}
			Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
			for (String t : orgnizedByExonCoverageTypes.get(c)) {
				int keyNumber = matchStatisticsList.get(t).getNumPairsSupport();
				if (locus.indexOf(EXON23) > -1) {
					keyNumber = Math.min(matchStatisticsList.get(t)
							.getNumPairsSupportExonA(), matchStatisticsList
							.get(t).getNumPairsSupportExonB());
				}

				if (!orgnizedByAmpliconSizeTypes.containsKey(keyNumber)) {
					orgnizedByAmpliconSizeTypes.put(keyNumber,
							new ArrayList<String>());
				}

				orgnizedByAmpliconSizeTypes.get(keyNumber).add(t);
			}
			Object[] num3 = orgnizedByAmpliconSizeTypes.keySet().toArray();
			Arrays.sort(num3);
			for (int j = num3.length - 1; j >= 0; j--) {
				int z = (Integer) num3[j];
				Map<Integer, List<String>> detailedOrderedTypes = new HashMap<Integer, List<String>>();
				for (String tt : orgnizedByAmpliconSizeTypes.get(z)) {
					// Negating the count lets the descending walk below list references with fewer
					// questionable positions first.
					int numOrder = matchStatisticsList.get(tt)
							.getQuestionPos().size()
							* (-1);
					if (locus.indexOf(EXON23) > -1) {
						numOrder = matchStatisticsList.get(tt)
								.getNumPairsSupportExonA()
								+ matchStatisticsList.get(tt)
										.getNumPairsSupportExonB();
					}
					if (!detailedOrderedTypes.containsKey(numOrder)) {
						detailedOrderedTypes.put(numOrder,
								new ArrayList<String>());
					}
					detailedOrderedTypes.get(numOrder).add(tt);
				}

				Object[] num4 = detailedOrderedTypes.keySet().toArray();
				Arrays.sort(num4);
				for (int x = num4.length - 1; x >= 0; x--) {
					int y = (Integer) num4[x];
					for (String ttt : detailedOrderedTypes.get(y)) {
						resultSummary.append(sample + "\t" + locus + "\t"
								+ ttt + "\t"
								+ matchStatisticsList.get(ttt).format() + "\t"
								+ (count + 1) + "\n");
						result.add(ttt);
						count++;
					}
				}
			}
		}
		// When the reads carried the DRB1*07 motif but no DRB1*07 reference made the list, tiers
		// are searched from most uncovered down, stopping before the fully covered tier, and every
		// DRB1*07 reference in the first support sub-tier holding one is appended.
		if (alleleDropOffLog.isDRB107Present()) {
			boolean findDropOffType = false;
			for (String type : result) {
				if (type.indexOf("DRB1*07") > -1) {
					findDropOffType = true;
					break;
				}
			}
			if (!findDropOffType) {
				for (int i = num.length - 1; i >= 0; i--) {
					int c = (Integer) num[i];
					if (c == 0) {
						break;
					}
					boolean isFind = false;
					Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
					for (String t : orgnizedByExonCoverageTypes.get(c)) {
						if (!orgnizedByAmpliconSizeTypes
								.containsKey(matchStatisticsList.get(t)
										.getNumPairsSupport())) {
							orgnizedByAmpliconSizeTypes.put(
									matchStatisticsList.get(t)
											.getNumPairsSupport(),
									new ArrayList<String>());
						}
						orgnizedByAmpliconSizeTypes.get(
								matchStatisticsList.get(t).getNumPairsSupport())
								.add(t);
					}
					Object[] num3 = orgnizedByAmpliconSizeTypes.keySet()
							.toArray();
					Arrays.sort(num3);
					for (int j = num3.length - 1; j >= 0; j--) {
						int z = (Integer) num3[j];
						for (String tt : orgnizedByAmpliconSizeTypes.get(z)) {
							if (tt.indexOf("DRB1*07") > -1) {
								System.out.println("force " + tt
										+ " into result!!!"
										+ alleleDropOffLog.getNamesDRB07().size());
								// dropOff scales the flagged pair count by the percent of reads
								// used, in integer steps: 80 names at 25% give 80 * 25 / 100 = 20.
								resultSummary.append(sample + "\t" + locus
										+ "\t" + tt + "\t"
										+ matchStatisticsList.get(tt).format()
										+ "\t" + (count + 1) + "\t"+"dropOff="+ (alleleDropOffLog.getNamesDRB07().size() * (mp.getReadsUsed() * 100 / mp.getTotalReads())/100 )+"\n");
								result.add(tt);
								isFind = true;
							}
						}
						if (isFind) {
							break;
						}
					}
					if (isFind) {
						break;
					}
				}
			}
		}

		if (result.size() == 0) {
			resultSummary.append(sample + "\t" + locus + "\t" + "No Result"
					+ "\n");
		}
		return result;
	}

	/**
	 * True when any name does not start with DRB3, DRB4 or DRB5; false for an empty list.
	 */
	private static boolean resultContainsLocus(List<String> result) {
		for (String t : result) {
			if (!(t.startsWith("DRB3") || t.startsWith("DRB4")
					|| t.startsWith("DRB5"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mates are swapped so the first starts leftmost. In round 0 overlapping mates cover one span
	 * and separate mates two: 1..150 with 120..270 adds 1..270 once (size 270, a complete pair for
	 * a 270-long exon), while 1..100 with 170..270 has size 201. Each counted discrepancy then
	 * moves one count from depth to mismatch. Later rounds add each existing mate alone.
	 */
	private static MatchStatistics fillMatchStatistics(List<OneMatch> list,
			int exonSize, int rountNum) {
		MatchStatistics matchStatistics = new MatchStatistics();
		int totalSize = 0, totalCount = 0, pairsWithCompleteCoverage = 0;
		Map<Integer, Integer> posCount = initMap(exonSize);
		Map<Integer, Integer> misMatchPosCount = new HashMap<Integer, Integer>();
		for (OneMatch match : list) {
			int fstart = match.getForwardTargetStart();
			int fend = match.getForwardTargetEnd();
			int rstart = match.getReverseTargetStart();
			int rend = match.getReverseTargetEnd();
			if (fstart > match.getReverseTargetStart()) {
				fstart = match.getReverseTargetStart();
				fend = match.getReverseTargetEnd();
				rstart = match.getForwardTargetStart();
				rend = match.getForwardTargetEnd();
			}
			int size = 0;
			if (rountNum == 0) {
				if (fend >= rstart) {
					size = (Math.max(rend, fend) - fstart) + 1;
					addToPosCount(posCount, fstart, Math.max(rend, fend));
					if (fstart == 1 && rend == exonSize) {
						pairsWithCompleteCoverage++;
					}
				} else {
					size = fend - fstart + 1 + (rend - rstart + 1);
					addToPosCount(posCount, fstart, fend);
					addToPosCount(posCount, rstart, rend);
				}
				addInDiscrepenies(match.getForDiscrepencies(), posCount,
						misMatchPosCount);
				addInDiscrepenies(match.getRevDiscrepencies(), posCount,
						misMatchPosCount);
				match.setCoverageSize(size);
				totalSize += size;
				totalCount++;
			} else {
				int thisSize = 0;
				if (match.isForwardExist()) {
					size = fend - fstart + 1;
					addToPosCount(posCount, fstart, fend);
					totalSize += size;
					thisSize += size;
					totalCount++;
				}
				if (match.isReverseExist()) {
					size = rend - rstart + 1;
					addToPosCount(posCount, rstart, rend);
					totalSize += size;
					thisSize += size;
					totalCount++;
				}
				match.setCoverageSize(thisSize);
			}
		}
		// Integer average over pairs in round 0 and over mates later; totalCount is above zero
		// because output only calls this for references with matches.
		matchStatistics.setAverageAmpliconSize(totalSize / totalCount);
		List<Integer> firmPos = new ArrayList<Integer>();
		for (int pos : posCount.keySet()) {
			if (posCount.get(pos) >= COVERAGE_CUTOFF) {
				firmPos.add(pos);
			}
		}
		// Questionable means at least 10 reads still match and more reads mismatch than match; 25
		// covering pairs with 13 mismatches leave depth 12, and 13 > 12 marks it.
		List<Integer> questionPos = new ArrayList<Integer>();
		for (int pos : misMatchPosCount.keySet()) {
			if (misMatchPosCount.get(pos) > posCount.get(pos)
					&& posCount.get(pos) >= COVERAGE_CUTOFF) {
				questionPos.add(pos);
			}
		}
		matchStatistics.setMisMatchPosCount(misMatchPosCount);
		matchStatistics.setPosCount(posCount);
		matchStatistics.setQuestionPos(questionPos);
		matchStatistics.setNumPosGoodCoverage(firmPos.size());
		matchStatistics.setNumPairsCompletelyCoverExon(pairsWithCompleteCoverage);
		matchStatistics.setExonSize(exonSize);
		return matchStatistics;
	}

	/**
	 * Only target positions inside the exon map count, and with primer ignoring on, query
	 * positions 1..18 are skipped; each counted one lowers that position's depth by one and raises
	 * its mismatch count by one.
	 */
	public static void addInDiscrepenies(List<Discrepancy> discrepencies,
			Map<Integer, Integer> posCount,
			Map<Integer, Integer> misMatchPosCount) {
		for (Discrepancy d : discrepencies) {
			if (posCount.containsKey(d.getTargetPosition())) {
				if (INGNORE_MISMATCH_AT_PRIMER_SITE
						&& d.getQueryPosition() <= PRIMER_SIZE) {
					continue;
				}
				int count = posCount.get(d.getTargetPosition()) - 1;
				posCount.put(d.getTargetPosition(), count);

				if (!misMatchPosCount.containsKey(d.getTargetPosition())) {
					misMatchPosCount.put(d.getTargetPosition(), 0);
				}
				count = misMatchPosCount.get(d.getTargetPosition()) + 1;
				misMatchPosCount.put(d.getTargetPosition(), count);
			}
		}
	}

	/**
	 * Tab-led columns for the builder table: average amplicon size, well-covered positions,
	 * questionable positions, pairs covering the whole exon.
	 */
	private static String getStatistics(MatchStatistics matchStatistics) {
		String output = "\t" + matchStatistics.getAverageAmpliconSize();
		output += "\t" + matchStatistics.getNumPosGoodCoverage();
		output += "\t"
				+ matchStatistics.formatQuestionPostion(matchStatistics
						.getQuestionPos());
		output += "\t" + matchStatistics.getNumPairsCompletelyCoverExon();
		return output;
	}

	/**
	 * Looks up a read by full name in the in-memory read map; no file is read.
	 */
	public static String getSeqFromFile(String hap,
			Map<String, String> inputSequences) {
		return inputSequences.get(hap);
	}

	/**
	 * Draws pairs longest coverage first, one 4-pixel row each, alternating grays. Each mate's
	 * line is extended from its aligned part to the whole read: forward spans target start - query
	 * start + 1 to target end + read length - query end, so target 5..120, query 3..118, length
	 * 150 gives 3..152. With masking on, the primer end is yellow for PRIMER_SIZE positions.
	 */
	private static void drawAmplicons(List<OneMatch> alllist, int exonSize,
			int count, BufferedImage bufferedImage, Graphics2D graphics2D,
			Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {

		int length = exonSize;
		Color[] colors = { Color.DARK_GRAY, Color.LIGHT_GRAY };

		List<OneMatch> list = orgnizeMatches(alllist, exonSize);
		// The panel base is its bottom edge, (count + 1) * 1000 pixels in a 10-panel image, e.g.
		// 1000 for panel 0.
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1)
				* IMAGE_HEIGHT;

		int index = 1;
		for (OneMatch match : list) {
			Color c = colors[(index) % 2];
			graphics2D.setColor(c);
			if (match.isForwardExist()) {
				int x1 = Math.round(new Float(new Double(bufferedImage
						.getWidth()).doubleValue()
						/ new Double(length).doubleValue()
						* (match.getForwardTargetStart()
								- match.getForwardStart() + 1)).floatValue());
				int y1 = yBase - INDEX_POSITION + index * 4;
				int x2 = Math.round(new Float(new Double(bufferedImage
						.getWidth()).doubleValue()
						/ new Double(length).doubleValue()
						* (match.getForwardTargetEnd() + mp.getReadSize() - match
								.getForwardEnd())).floatValue());
				if(mp.isPrimerMaskOff()){
					int x0 = x1 + Math.round(new Float(new Double(bufferedImage
							.getWidth()).doubleValue()
							/ new Double(length).doubleValue()
							* PRIMER_SIZE).floatValue());
					graphics2D.setColor(Color.YELLOW);
					graphics2D.drawLine(x1, y1, x0, y1);
					graphics2D.setColor(c);
					graphics2D.drawLine(x0, y1, x2, y1);
				}else{
					graphics2D.drawLine(x1, y1, x2, y1);
				}
			}
			if (match.isReverseExist()) {
				int x1 = Math.round(new Float(new Double(bufferedImage
						.getWidth()).doubleValue()
						/ new Double(length).doubleValue()
						* (match.getReverseTargetStart() - mp.getReadSize()
								+ match.getReverseEnd())).floatValue());
				int y1 = yBase - INDEX_POSITION + index * 4;
				int x2 = Math.round(new Float(new Double(bufferedImage
						.getWidth()).doubleValue()
						/ new Double(length).doubleValue()
						* (match.getReverseTargetEnd()
								+ match.getReverseStart() - 1)).floatValue());
				if(mp.isPrimerMaskOff()){
					int x0 = x2 - Math.round(new Float(new Double(bufferedImage
                            .getWidth()).doubleValue()
                            / new Double(length).doubleValue()
                            * PRIMER_SIZE).floatValue());
					graphics2D.setColor(c);
					graphics2D.drawLine(x1, y1, x0, y1);
					graphics2D.setColor(Color.YELLOW);
					graphics2D.drawLine(x0, y1, x2, y1);
				}else{
					graphics2D.drawLine(x1, y1, x2, y1);
				}
				
			}
			drawMismatchPos(yBase, exonSize, bufferedImage, match, graphics2D,
					index, inputSequences, hapSeq, mp);
			index++;
			if (index > AMPLICON_TO_DRAW) {
				break;
			}
		}

	}

	/**
	 * Only for pairs with both mates and non-empty query spans. Mismatches in unaligned read ends
	 * are collected first, then cross_match discrepancies (reverse bases complemented) overwrite
	 * any at the same position; each is drawn as a 3-pixel tick colored by base.
	 */
	private static void drawMismatchPos(int yBase, int exonSize,
			BufferedImage bufferedImage, OneMatch match, Graphics2D graphics2D,
			int index, Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {
		int y1 = yBase - INDEX_POSITION + index * 4;
		if (match.isForwardExist() && match.isReverseExist()) {
			int x1 = match.getForwardStart();
			int x2 = match.getForwardEnd();
			int x3 = match.getReverseStart();
			int x4 = match.getReverseEnd();
			if (x1 != x2 && x3 != x4) {
				String forwardSeq = getSeqFromFile(match.getForwardFullName(),
						inputSequences);
				String reverseSeq = getSeqFromFile(match.getReverseFullName(),
						inputSequences);
				int t1 = match.getForwardTargetStart();
				int t2 = match.getForwardTargetEnd();
				int t3 = match.getReverseTargetStart();
				int t4 = match.getReverseTargetEnd();
				Map<Integer, String> misMatches = new LinkedHashMap<Integer, String>();
				findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2,
						false, mp, t3, t4);
				findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4,
						true, mp, t1, t2);
				addMismatches(misMatches, match.getForDiscrepencies(), false);
				addMismatches(misMatches, match.getRevDiscrepencies(), true);
				for (Integer pos : misMatches.keySet()) {
					int y = yBase - INDEX_POSITION + index * 4;
					int x = Math.round(new Float(new Double(
							bufferedImage.getWidth()).doubleValue()
							/ new Double(exonSize).doubleValue()
							* pos.intValue()).floatValue());
					graphics2D.setColor(getBaseColor(misMatches.get(pos)));
					graphics2D.drawLine(x, y - 1, x, y + 1);
				}
			}
		}
	}

	/**
	 * Keyed by target position, so a later discrepancy at the same position replaces the earlier
	 * base.
	 */
	private static void addMismatches(Map<Integer, String> misMatches,
			List<Discrepancy> forDiscrepencies, boolean isRevComp) {
		for (Discrepancy d : forDiscrepencies) {
			if (isRevComp) {
				misMatches.put(d.getTargetPosition(),
						StringUtils.revCompSeq(d.getQueryBase()));
			} else {
				misMatches.put(d.getTargetPosition(), d.getQueryBase());
			}
		}
	}

	/**
	 * True when pos lies strictly inside either mate's target span; the end positions themselves
	 * are excluded.
	 */
	private static boolean isInMatchRegion(Integer pos, OneMatch match) {
		int t1 = match.getForwardTargetStart();
		int t2 = match.getForwardTargetEnd();
		int t3 = match.getReverseTargetStart();
		int t4 = match.getReverseTargetEnd();

		if (pos > t1 && pos < t2) {
			return true;
		}

		if (pos > t3 && pos < t4) {
			return true;
		}
		return false;
	}

	/**
	 * Any other value, including N or multi-base strings, is light gray.
	 */
	private static Color getBaseColor(String base) {
		if (base.equals("A")) {
			return Color.GREEN;
		} else if (base.equals("T")) {
			return Color.RED;
		} else if (base.equals("C")) {
			return Color.BLUE;
		} else if (base.equals("G")) {
			return Color.ORANGE;
		}
		return Color.LIGHT_GRAY;
	}

	// checks the unaligned read ends (before x1 and after x2) against the hap sequence
	private static void findMismatches(Map<Integer, String> misMatches,
			String seq, String hapSeq, int x1, int x2, int t1, int t2,
			boolean isReverseComp, MatchParameters mp, int t3, int t4) {
		// Read index i and target index are 0-based, stored as 1-based positions, and the read
		// must be at least readSize long. The forward prefix before query start x1 maps to t1 - x1
		// + i, so x1=5, t1=10 puts read bases 0..3 at positions 6..9. Bases are skipped when N on
		// either side or inside the other mate's target span.
		if (!isReverseComp) {
			for (int i = 0; i < x1 - 1; i++) {
				char s = seq.charAt(i);
				int targetIndex = t1 - x1 + i;
				if (targetIndex >= 0) {
					char h = hapSeq.charAt(targetIndex);
					if (s != h
							&& s != 'N'
							&& h != 'N'
							&& outsideOtherStrandsMatchRegion(targetIndex, t3,
									t4)) {
						misMatches.put(targetIndex + 1, String.valueOf(s));
					}
				}
			}
		} else {
			// Reverse reads are complemented base by base and their prefix runs backward from the
			// target end at t2 + x1 - i - 2; x1=4, t2=200 puts read bases 0..2 at positions 203,
			// 202, 201.
			for (int i = 0; i < x1 - 1; i++) {
				char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i)))
						.charAt(0);
				int targetIndex = t2 + (x1 - i) - 2;
				if (targetIndex <= hapSeq.length() - 1) {
					char h = hapSeq.charAt(targetIndex);
					if (s != h
							&& s != 'N'
							&& h != 'N'
							&& outsideOtherStrandsMatchRegion(targetIndex, t3,
									t4)) {
						misMatches.put(targetIndex + 1, String.valueOf(s));
					}
				}
			}
		}
		// The suffix after query end x2 up to the read length: forward continues from t2 (first
		// base at position t2 + 1), reverse runs back from t1 - 2 (first base at position t1 - 1).
		if (!isReverseComp) {
			for (int i = x2; i < mp.getReadSize(); i++) {
				char s = seq.charAt(i);
				int targetIndex = t2 + (i - x2);
				if (targetIndex <= hapSeq.length() - 1) {
					char h = hapSeq.charAt(targetIndex);
					if (s != h
							&& s != 'N'
							&& h != 'N'
							&& outsideOtherStrandsMatchRegion(targetIndex, t3,
									t4)) {
						misMatches.put(targetIndex + 1, String.valueOf(s));
					}
				}
			}
		} else {
			for (int i = x2; i < mp.getReadSize(); i++) {
				char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
				int targetIndex = t1 - (i - x2) - 2;
				if (targetIndex >= 0) {
					char h = hapSeq.charAt(targetIndex);
					if (s != h
							&& s != 'N'
							&& h != 'N'
							&& outsideOtherStrandsMatchRegion(targetIndex, t3,
									t4)) {
						misMatches.put(targetIndex + 1, String.valueOf(s));
					}
				}
			}
		}
	}

	/**
	 * False for 0-based indexes inside the 1-based span t3..t4.
	 */
	private static boolean outsideOtherStrandsMatchRegion(int targetIndex,
			int t3, int t4) {
		if (targetIndex >= (t3 - 1) && targetIndex <= (t4 - 1)) {
			return false;
		}
		return true;
	}

	/**
	 * Takes the first AMPLICON_TO_DRAW + 1 matches in list order and orders them by coverage size,
	 * largest first; equal sizes keep list order.
	 */
	private static List<OneMatch> orgnizeMatches(List<OneMatch> list,
			int exonSize) {
		Map<Integer, List<OneMatch>> sortedMatches = new HashMap<Integer, List<OneMatch>>();
		List<OneMatch> sortedList = new ArrayList<OneMatch>();
		int count = 0;
		for (OneMatch match : list) {
			int size = match.getCoverageSize();
			if (!sortedMatches.containsKey(size)) {
				sortedMatches.put(size, new ArrayList<OneMatch>());
			}
			sortedMatches.get(size).add(match);
			count++;
			if (count > AMPLICON_TO_DRAW) {
				break;
			}
		}
		Object[] num = sortedMatches.keySet().toArray();
		Arrays.sort(num);
		for (int i = num.length - 1; i >= 0; i--) {
			sortedList.addAll(sortedMatches.get(num[i]));
		}
		return sortedList;
	}

	/**
	 * One vertical line per position rising from just above the bar; when the maximum exceeds 50
	 * the deepest reaches two thirds of DEEPTH_HEIGHT (max 200 gives 1.33 pixels per read),
	 * otherwise a fixed 400/75 pixels per read.
	 */
	public static void drawDeepth(Map<Integer, Integer> posCount, int exonSize,
			int count, BufferedImage bufferedImage, Graphics2D graphics2D,
			String output) {
		int length = exonSize;
		int countMax = getCountMax(posCount);
		double depthUnit = 0;
		if (countMax > COUNT_CUTOFF * 2) {
			depthUnit = new Double(DEEPTH_HEIGHT) / new Double(countMax * 1.5);
		} else {
			depthUnit = new Double(DEEPTH_HEIGHT) / new Double(COUNT_CUTOFF * 3);
		}
		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1)
				* IMAGE_HEIGHT;
		for (int pos : posCount.keySet()) {
			int x1 = Math.round(new Float(new Double(bufferedImage.getWidth())
					.doubleValue()
					/ new Double(length).doubleValue() * pos).floatValue());
			int y1 = yBase - IMAGE_SEQUENCE_POSITION
					- IMAGE_SEQUENCE_BAR_HEIGHT;
			int y2 = Math.round(new Float(depthUnit * posCount.get(pos))
					.floatValue());
			graphics2D.drawLine(x1, y1 - y2, x1, y1);
		}
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString(" coverage max=" + countMax, 1, yBase
				- LABEL_POSITION);
		graphics2D.drawString(output, 1,
				yBase - LABEL_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
	}

	/**
	 * 0 for an empty map or all-zero depths.
	 */
	public static int getCountMax(Map<Integer, Integer> posCount) {
		int max = 0;
		for (Integer count : posCount.values()) {
			if (count > max) {
				max = count;
			}
		}
		return max;
	}

	/**
	 * Adds one to each position from start to end inclusive that exists in the map, so positions
	 * outside 1..exonSize are ignored.
	 */
	public static void addToPosCount(Map<Integer, Integer> posCount,
			int start, int end) {
		for (int i = start; i < end + 1; i++) {
			if (posCount.get(i) != null) {
				int count = posCount.get(i) + 1;
				posCount.put(i, count);
			}
		}
	}

	/**
	 * Positions 1..exonSize at zero, kept in order so iteration runs left to right.
	 */
	public static Map<Integer, Integer> initMap(int exonSize) {
		Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
		for (int i = 1; i < exonSize + 1; i++) {
			posCount.put(i, 0);
		}
		return posCount;
	}

	/**
	 * Returns the first key whose value equals t, or null.
	 */
	private static Object getName(String t, Map<String, String> types) {
		for (String name : types.keySet()) {
			if (types.get(name).equals(t)) {
				return name;
			}
		}
		return null;
	}

	/**
	 * Maps each header's first token to its second token, or to itself when there is only one.
	 */
	private static Map<String, String> getAllTypes(File hapFile) {
		Map<String, String> types = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(hapFile).split("\n");
		for (String line : lines) {
			if (line.startsWith(">")) {
				String[] items = line.substring(1).trim().split("\\s+");
				if (items.length == 1) {
					types.put(items[0], items[0]);
				} else {
					types.put(items[0], items[1]);
				}
			}
		}
		return types;
	}

	/**
	 * Walks the chunk's report once: a kept hit line starts a record and becomes or updates the
	 * pair's OneMatch under its reference, and 5-token lines after it attach to that match. A hit
	 * rejected by filterResult clears the record so its discrepancy lines are skipped.
	 */
	private static void ParseResult(Map<String, Map<String, OneMatch>> result,
			File matchResult, Map<String, List<String>> filteredResult,
			AlleleDropOffLog alleleDropOffLog,
			List<String> DPBdropTypes,
			List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types,
			File fastaFile, Map<String, String> inputSequences)
			throws Exception {
		List<String> names07 = null;
		List<String> name07MoreCoverage = null;
		List<String> namesDPBdrop = null;
		List<String> namesDPBdropGroup1 = new ArrayList<String>();
		List<String> namesDPBdropGroup2 = new ArrayList<String>();
		List<String> namesDPBdropSpecial1 = new ArrayList<String>();
		List<String> namesDPBdropSpecial2 = new ArrayList<String>();

		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		String line;
		int lineCount = 0;
		boolean startRecord = false;
		OneMatch aMatch = null;
		String fullName=null;
		for (String str : lines) {
			line = str;
			lineCount++;
			if (line.indexOf(LABEL) > 0
					&& line.trim().split("\\s+").length >= 12) {
				String[] items = line.trim().split("\\s+");
				if (isInFilteredResult(filteredResult, items)) {
					startRecord = true;
					fullName = items[4].trim();
					aMatch = populateAmatch(fastaFile, result, alleleDropOffLog,
							DPBdropTypes, DPBdropGroup1Types,
							DPBdropGroup2Types, line, inputSequences);
				} else {
					startRecord = false;
					aMatch = null;
					fullName = null;
				}
			} else if (startRecord && line.trim().split("\\s+").length == 5) {
				populateDiscrepency(aMatch, line, fullName);
			}
		}
	}

	/**
	 * Uses the same pair name and reference columns as updateReadMap, so only hits to a pair's
	 * top-scoring references pass.
	 */
	private static boolean isInFilteredResult(
			Map<String, List<String>> filteredResult, String[] items) {
		String name = items[4].trim().substring(0,
				items[4].trim().length() - 2);
		boolean isRevComp = items[8].trim().equals("C") ? true : false;
		String type = isRevComp ? items[9].trim() : items[8].trim();
		if (filteredResult.containsKey(name)
				&& filteredResult.get(name).contains(type)) {
			return true;
		}
		return false;
	}

	/**
	 * The first token's letter is the type, and a longer token such as I-3 carries the count after
	 * its first two characters; the third token splits A(30) into base A and quality 30.
	 */
	private static Discrepancy generateDiscrepancy(String[] item) {
		int count = 1;
		if (item[0].trim().length() > 1) {
			count = new Integer(item[0].trim().substring(2));
		}
		String base = item[2].trim().substring(0, item[2].indexOf("("));
		int qual = new Integer(item[2].trim().substring(
				item[2].indexOf("(") + 1, item[2].indexOf(")")));
		Discrepancy dis = new Discrepancy(item[0].charAt(0), count, new Integer(
				item[1]), base, qual, new Integer(item[3]), item[4].trim());
		return dis;
	}

	/**
	 * The discrepancy goes to the forward or reverse list by matching the current hit's full read
	 * name against the mate names stored on the match.
	 */
	private static void populateDiscrepency(OneMatch match, String line, String fullName) {
		String[] items = line.trim().split("\\s+");
		if (items[0].charAt(0) != 'S' && items[0].charAt(0) != 'I'
				&& items[0].charAt(0) != 'D') {
			return; // upper case decides the type
		}
		Discrepancy dis = generateDiscrepancy(items);
		if (match.getForwardFullName() != null && match.getForwardFullName().equals(fullName)) {
			match.addForDiscrepencies(dis);
		} else if (match.getReverseFullName() != null && match.getReverseFullName().equals(fullName)) {
			match.addRevDiscrepencies(dis);
		} else {
			System.out.println("error in parsing discrep !!!!!!!!!!!!");
		}
	}

	/**
	 * Creates or reuses the OneMatch for this pair under this reference and fills one side from
	 * the hit columns. A reverse hit arriving while the forward side is empty can get a synthetic
	 * forward side for flagged pairs; a later real forward hit for the pair overwrites those
	 * fields.
	 */
	private static OneMatch populateAmatch(File fastaFile,
			Map<String, Map<String, OneMatch>> result,
			AlleleDropOffLog alleleDropOffLog,
			List<String> DPBdropTypes,
			List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types,
			String line, Map<String, String> inputSequences) {
		String[] items = line.trim().split("\\s+");
		String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
		String name = thisRead.substring(0, thisRead.length() - 2);
		String fullName = items[4].trim();
		boolean isRevComp = items[8].trim().equals("C") ? true : false;
		String type = isRevComp ? items[9].trim() : items[8].trim();
		if (!result.containsKey(type)) {
			result.put(type, new HashMap<String, OneMatch>());
		}
		Map<String, OneMatch> matches = result.get(type);
		if (!matches.containsKey(name)) {
			OneMatch aMatch = new OneMatch();
			aMatch.setName(name);
			matches.put(name, aMatch);
		}
		OneMatch aMatch = matches.get(name);

		if (isRevComp) {
			aMatch.setReverseExist(true);
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
			// Needs the flag, pair and reference both flagged, and matching groups; it places a
			// 30-base forward hit (PRIMER_SIZE + 12) at target 1..30, names the mate by swapping
			// the trailing 1 and 2, and starts it 12 bases before the stable motif in the mate
			// read.
			if (alleleDropOffLog.isDPBdropPresent()
					&& alleleDropOffLog.getNamesDPBdrop().contains(name)
					&& DPBdropTypes.contains(type)
					&& !aMatch.isForwardExist()
					&& ((alleleDropOffLog.getNamesDPBdropGroup1().contains(name) && DPBdropGroup1Types
							.contains(type)) || (alleleDropOffLog
							.getNamesDPBdropGroup2().contains(name) && DPBdropGroup2Types
							.contains(type)))) {
				aMatch.setForwardScore(PRIMER_SIZE + 12);
				aMatch.setForwardTargetStart(1);
				aMatch.setForwardTargetEnd(PRIMER_SIZE + 12);
				aMatch.setForwardExist(true);
				aMatch.setForwardFullName(fullName.substring(0,
						fullName.length() - 1)
						+ (fullName.charAt(fullName.length() - 1) == '1' ? 2
								: 1));
				String forwardSeq = getSeqFromFile(
						aMatch.getForwardFullName(), inputSequences);
				aMatch.setForwardStart(forwardSeq.indexOf(DPB1_DROP_STABLE)
						- 12);
				aMatch.setForwardEnd(aMatch.getForwardStart()
						+ (PRIMER_SIZE + 12) - 1);
			}

			// Places a 22- or 47-base hit at target 1, starting 4 bases before the motif in the
			// mate read; the motif at index 40 gives start 36 and, for the short length, end 57.
			if (alleleDropOffLog.isDRB107Present()
					&& alleleDropOffLog.getNamesDRB07().contains(name)
					&& type.indexOf("DRB1*07") > -1 && !aMatch.isForwardExist()) {
				aMatch.setForwardExist(true);
				aMatch.setForwardScore(alleleDropOffLog
						.getNameDRB07MoreCoverage().contains(name)
						&& !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION
						: DRB1_07_STABLE_SIZE);
				aMatch.setForwardTargetStart(1);
				aMatch.setForwardTargetEnd(alleleDropOffLog
						.getNameDRB07MoreCoverage().contains(name)
						&& !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION
						: DRB1_07_STABLE_SIZE);
				aMatch.setForwardFullName(fullName.substring(0,
						fullName.length() - 1)
						+ (fullName.charAt(fullName.length() - 1) == '1' ? 2
								: 1));
				String forwardSeq = getSeqFromFile(
						aMatch.getForwardFullName(), inputSequences);
				aMatch.setForwardStart(forwardSeq.indexOf(DRB1_07_SPECIFIC)
						- 5 + 1);
				if (aMatch.getForwardScore() == DRB1_07_STABLE_SIZE_EXTENSION) {
					aMatch.setForwardEnd(aMatch.getForwardStart()
							+ DRB1_07_STABLE_SIZE_EXTENSION - 1);
				} else {
					aMatch.setForwardEnd(aMatch.getForwardStart()
							+ DRB1_07_STABLE_SIZE - 1);
				}
			}
		} else {
			aMatch.setForwardExist(true);
			aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
			aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
			aMatch.setForwardFullName(fullName);
			aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
			aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
		}
		return aMatch;
	}

	/**
	 * Exact name match against DRB1_07_SPECIFIC23_EXCLUDING.
	 */
	private static boolean inExcludingList(String type) {
		for (int i = 0; i < DRB1_07_SPECIFIC23_EXCLUDING.length; i++) {
			if (type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pair names from header lines, built as in populateAlleleDropOffLog.
	 */
	private static List<String> addDRB107SpecificReads(String[] log) {
		List<String> names = new ArrayList<String>();
		for (String line : log) {
			if (line.trim().startsWith(">")) {
				String thisRead = ConvertFastaQdataMiSeq.generateName(line.trim().substring(1));
				String name = thisRead.substring(0, thisRead.length() - 2);
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Header names without '>', as they stand.
	 */
	private static List<String> addDPBdropTypes(String[] log) {
		List<String> names = new ArrayList<String>();
		for (String line : log) {
			if (line.trim().startsWith(">")) {
				String name = line.trim().substring(1);
				names.add(name);
			}
		}
		return names;
	}


	/**
	 * Runs cross_match through bash with the caller's minimum score and penalty, redirecting its
	 * report into a temp file that the caller deletes after parsing.
	 */
	private static File runCrossMatch(File fastaFile, File hapFile, MatchParameters mp)
			throws Exception {
		File tmpFile = File.createTempFile("out", "txt");
		tmpFile.deleteOnExit();
		String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 60"
				+ " -minscore " + mp.getMatchMinScore() + " -discrep_lists " + " -penalty " + mp.getMisPenalty()
				+ " " + fastaFile.getAbsolutePath() + " "
				+ hapFile.getAbsolutePath() + " > "
				+ tmpFile.getAbsolutePath();

		SystemCommand command = new SystemCommand(new String[] { "bash", "-c",
				cmd }, null, false);
		System.out.println("running cross_match...");
		command.makeItSo();
		System.out.println("done cross_match...");
		return tmpFile;
	}

	/**
	 * Waits for the command to finish and ends the JVM with status 1 on an I/O error or interrupt.
	 */
	public static void excuteCommand(String[] cmd) {
		String data = null;
		try {
			Process proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			proc = null;
		} catch (IOException ioe) {
			System.err.println("an I/O error occurs" + ioe.toString());
			System.exit(1);
		} catch (InterruptedException e) {
			System.err.println("Interrupted waiting for process!");
			System.exit(1);
		}
	}

	/**
	 * 1000 pixels wide with IMAGE_TO_DRAW panels of 1000 pixels stacked vertically.
	 */
	public static BufferedImage initializeBufferedImage(int exonSize) {
		BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH,
				IMAGE_HEIGHT * IMAGE_TO_DRAW, BufferedImage.TYPE_USHORT_555_RGB);
		return bufferedImage;
	}

	/**
	 * Divides the length by powers of ten until the leading value is at most 10; above 5 that
	 * power is the unit, else the power is divided by the smallest 2j with leading × 2j ≥ 5. So 80
	 * gives 10, 270 gives 50, 30 gives 5, and lengths up to 5 give 1.
	 */
	public static double getUnit(int length) {
		double num = length;
		int i = 0, j = 1;
		if (length <= 5) {
			return 1.0;
		}
		while (num > 10) {
			i++;
			num = new Double((length / Math.pow(10, i)));
		}

		if (num > 5) {
			return Math.pow(10, i);
		}
		while ((num * j * 2) < 5)
			j++;
		return Math.pow(10, i) / new Double((j * 2));
	}

	/**
	 * Clears to white, clips to the image and turns on antialiasing.
	 */
	public static Graphics2D initializeGraphics2D(BufferedImage bufferedImage) {
		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(),
				bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(),
				bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		return graphics2D;
	}

	/**
	 * Draws the gray bar, end marks at both edges with "1" plus the name on the left and the
	 * length on the right, then ticks every getUnit positions; the last tick is labelled only if
	 * at least half a unit remains, so 270 with unit 50 labels 50..200 and leaves 250 unlabelled.
	 */
	public static void drawSequence(Map<Integer, Integer> posCount,
			int exonSize, int count, BufferedImage bufferedImage,
			Graphics2D graphics2D, String hap) {
		int length = exonSize;
		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1)
				* IMAGE_HEIGHT;
		graphics2D.draw3DRect(0, yBase - IMAGE_SEQUENCE_POSITION,
				IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, yBase - IMAGE_SEQUENCE_POSITION,
				IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(
				1,
				yBase - IMAGE_SEQUENCE_POSITION,
				1,
				bufferedImage.getHeight()
						- (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT
						- IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1 " + hap, 1, yBase - INDEX_POSITION);
		graphics2D
				.drawLine(
						bufferedImage.getWidth() - 1,
						yBase - IMAGE_SEQUENCE_POSITION,
						bufferedImage.getWidth() - 1,
						bufferedImage.getHeight()
								- (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT
								- IMAGE_SEQUENCE_POSITION
								+ IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString(new Integer(length).toString(),
				bufferedImage.getWidth()
						- new Integer(length).toString().length()
						* LETTER_WIDTH, yBase - INDEX_POSITION);
		String index = null;
		int x = 0;
		double unit = getUnit(exonSize);
		int num = new Double(exonSize / unit).intValue();
		for (int i = 1; i <= num; i++) {
			x = Math.round(new Float(new Double(bufferedImage.getWidth())
					.doubleValue()
					/ new Double(length).doubleValue()
					* unit * i).floatValue());
			index = new Double(unit * i).intValue() + "";
			graphics2D.drawLine(x, yBase - IMAGE_SEQUENCE_POSITION, x, yBase
					- IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
			if (i < num || (i == num && (length - unit * num) >= (unit / 2.0))) {
				graphics2D.drawString(index, x, yBase - INDEX_POSITION);
			}
		}
	}

	/**
	 * Uses the first registered JPEG writer; I/O errors are printed, not thrown, and the stream is
	 * closed and the writer disposed in finally.
	 */
	public static void writeImageToFile(BufferedImage bufferedImage,
			File imageFile) {

		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try {
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			imageWriter = ImageIO.getImageWritersByFormatName(
					"jpg").next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileImageOutputStream != null) {
				try {
					fileImageOutputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (imageWriter != null) {
				imageWriter.dispose();
			}
		}

	}

}
