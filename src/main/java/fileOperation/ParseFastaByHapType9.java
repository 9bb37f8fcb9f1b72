/*
 * Aligns paired reads to a directory of reference sequences with the external cross_match tool,
 * then ranks the reference types by how well the reads cover them. startType reads the reads FASTA
 * once, optionally replacing primer bases with N, and then handles each reference ".fa" file in
 * turn. For each file it writes a temporary reference, collapsing ambiguous names and optionally
 * restricting it by the hash filter. It aligns the reads in chunks, keeping only each pair's
 * best-scoring types, and merges the hits into one map from type to pair name to OneMatch,
 * stopping once enough pairs support some type. output then builds per-position coverage
 * statistics, appends ranked summary lines and optional alignments, draws JPEG coverage images,
 * and writes the ordered table. MatchParameters carries the run settings and the reads-used totals
 * from the alignment stage to the reporting stage.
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

/**
 * This file is trying to do typing base on miSeq data by crossmatch with filtering from hash seq
 */
public class ParseFastaByHapType9 {
    
    /**
     * Locus names containing this text are treated as two exons joined by EXON_SEPERATOR; branches
     * test indexOf(EXON23) > 0 or > -1, so the text must not open the file name.
     */
    private static final String EXON23 = "exon23";
    /**
     * Number of leading read bases replaced with N when masking; discrepancies at query positions
     * up to this value are also left out of mismatch counting.
     */
    private static final int PRIMER_SIZE = 18;
    private static final int MIN_HIT = 10;
    /**
     * filterResult and ParseResult treat a cross_match line as a hit only when it contains this
     * text after its first character and has at least 12 whitespace fields.
     */
    static String LABEL = "000000";//label for positive sequences
    /**
     * Joins the two exons in a two-exon reference; its length is subtracted from the exon size and
     * from every target coordinate that lies past it.
     */
    static String EXON_SEPERATOR = "XXXXXXXXXX";
    static String HAP_AMB_TXT = "-hap-amb.txt";
    static String HASH_TXT = "-hash.txt";
	/**
	 * A position with at least this many reads counts as well covered; alignment coverage rows
	 * print count / 10 capped at 9, so 37 reads print 3 and 250 reads print 9.
	 */
	static int COVERAGE_CUTOFF = 10; 
	/**
	 * The image has one band of IMAGE_HEIGHT pixels per drawn type, so it is 10 bands tall;
	 * summaryResult also uses this value to limit how many coverage buckets it takes.
	 */
	static int IMAGE_TO_DRAW = 10;

	private static final int IMAGE_HEIGHT = 1000;
	private static final int IMAGE_SEQUENCE_POSITION = 450;
	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int INDEX_SPACE = 16;
	/**
	 * 450 - 10 - 16 = 424 pixels above a band's base, where position labels and amplicon rows are
	 * drawn.
	 */
	private static final int INDEX_POSITION = IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT - INDEX_SPACE;
	private static final int LETTER_WIDTH = 8;
	private static final int DEEPTH_HEIGHT = 400;
	private static final int LABEL_POSITION = 650;
	private static final int AMPLICON_TO_DRAW = 100;
	private static final int AMPLICON_HEIGHT = DEEPTH_HEIGHT;
	private static String DRB1_07_SPECIFIC = "TTCCTGTGGCAGGG";
	private static String DPB1_DROP_SPECIFIC = "GTG.ACCAGTT";
	/**
	 * A read containing any of the three CASE motifs counts as a DPB1 drop-off read; the GROUP and
	 * SPECIAL motifs sort it into subgroups, and STABLE locates the synthetic forward hit in
	 * populateAmatch.
	 */
	private static String DPB1_DROP_CASE1 = "GTGTACCAGTT";
	private static String DPB1_DROP_CASE2 = "GTGCACCAGTT";
	private static String DPB1_DROP_CASE3 = "GTGGACCAGTT";
	private static String DPB1_DROP_STABLE = "CCAGTT";
	private static String DPB1_DROP_GROUP1 = "CGTGTACCAGTT";
	private static String DPB1_DROP_GROUP2 = "CGTGCACCAGTT";
	private static String DPB1_DROP_SPECIAL1 = "AGTGTACCAGTT";
	private static String DPB1_DROP_SPECIAL2 = "CGTGGACCAGTT";
	/**
	 * A drop-off flag is raised only when more than 25 pair names carry the motif.
	 */
	private static final int COUNT_CUTOFF = 25;
	/**
	 * Length of the synthetic forward hit made for DRB1*07 pairs that only have a reverse hit; 47
	 * is used instead when the read also carries both extension motifs and the type is not in the
	 * exclusion list.
	 */
	private static final int DRB1_07_STABLE_SIZE = 22;
	private static String DRB1_07_SPECIFIC2 = "AAGTATAAGTGTCATTT";
	private static String DRB1_07_SPECIFIC3 = "TTCAACGGG";
	private static final int DRB1_07_STABLE_SIZE_EXTENSION = 47;
	private static final String[] DRB1_07_SPECIFIC23_EXCLUDING = new String[]{"DRB1*07:22", "DRB1*07:01:02", "DRB1*07:21"};
	/**
	 * Row limit for the per-file table; a coverage bucket holding more types than this also ends
	 * the table.
	 */
	private static final int RESULT_NUM_OUTPUT = 20;
	/**
	 * Fast mode keeps only reference types that already have at least this many pair records.
	 */
	private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT = 5;
	private static final boolean INCLUDE_BRIDGE_READS = true;
	/**
	 * Hit midpoints below 270 count as exon 2 and midpoints above it count as exon 3 in two-exon
	 * references.
	 */
	private static final int EXON_BOUNDARY = 270;
	/**
	 * Lines per split chunk; with one header line and one sequence line per read, 10000 lines hold
	 * 5000 reads, which is why reads used is i * PARTITION_SIZE / 2.
	 */
	private static final int PARTITION_SIZE = 10000;
	private static final boolean INGNORE_MISMATCH_AT_PRIMER_SITE = true;
	/**
	 * A type with more than 500 clean pairs, or more than 500 per exon for two-exon loci, ends the
	 * chunk loop early.
	 */
	private static final int SINGLE_EXON_ENOUGH_COUNT = 500;
	private static final int FAST_MODE_COUNT = 50;

	/**
	 * Expects 13 positional arguments: the reads FASTA, the reference directory, the output table,
	 * the image directory, the sample name, the mismatch cutoff, the mismatch penalty, the minimum
	 * score, the read size, then flags for alignment output, primer masking, image drawing and
	 * fast mode; new Boolean yields false for any text other than "true" in any case.
	 */
	public static void main(String[] args)throws Exception {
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
		boolean useFastMode = new Boolean(args[12]);

		MatchParameters mp = new MatchParameters();
		mp.setMismatchAllowed(mismatchAllowed);
		mp.setMatchMinScore(matchMinScore);
		mp.setMisPenalty(misPenalty);
		mp.setReadSize(readSize);
		mp.setAlignType(alignType);
		mp.setPrimerMaskOff(isPrimerMaskOff);
		mp.setDrawImage(drawImage);
		mp.setUseFastMode(useFastMode);
		
		// Collects the summary lines, printed to standard out at the end, while the table text
		// goes to outputFile.
		StringBuilder result = new StringBuilder();
		startType(fastaFile, hapTypeRoot, outputFile, outputImageDir, name, result, mp);
		System.out.println(result.toString());
	
	}


	/**
	 * Runs the whole typing pass for one sample: it prepares the reads once, then for each
	 * reference file builds drop-off flags, the filtered reference, alignment records and the
	 * report, and finally appends all tables to outputFile and deletes the masked reads file.
	 */
	public static void startType(File fastaFile, File hapTypeRoot, File outputFile, File outputImageDir, String name,
			StringBuilder resultSummary, MatchParameters mp) throws Exception {
		System.out.println("memory usage 000: " + (double)Runtime.getRuntime().totalMemory()/ (1024 * 1024 * 1024));
		Map<String, String> inputSequences = new HashMap<String, String>();
		// inputSequences maps each read header without ">" to its possibly masked sequence; its
		// size becomes the total read count, and later steps look up mate sequences in it.
		File newFasta = getSequenceFromFastaAndMaskPrimer(fastaFile, inputSequences, mp.isPrimerMaskOff());
		mp.setTotalReads(inputSequences.size());
		StringBuilder builder = new StringBuilder();
		
		// The suffix test accepts any name ending in "fa"; the companion file names below strip
		// the last three characters, which assumes a ".fa" suffix.
		for(File hapFile: hapTypeRoot.listFiles()){
			if(!hapFile.getName().endsWith("fa")){
				continue;
			}
			long startTime = System.currentTimeMillis();
			System.out.println("memory usage start haptype: " + (double)Runtime.getRuntime().totalMemory() / (1024 * 1024 * 1024));
			
			// A fresh log per reference file keeps the drop-off flags of one locus from leaking
			// into the next.
			AlleleDropOffLog alleleDropOffLog = new AlleleDropOffLog();
			if(hapFile.getName().startsWith("DPB1-exon2") || hapFile.getName().startsWith("DRB1345-exon2")){
				populateAlleleDropOffLog(inputSequences, alleleDropOffLog, hapFile.getName());
			}
			
			// For example "DPB1-exon2.fa" looks for "DPB1-exon2-hap-amb.txt" and
			// "DPB1-exon2-hash.txt" in the same directory.
			File hapAmbFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length() - 3) + HAP_AMB_TXT);
			File hashFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length() - 3) + HASH_TXT);
			List<String> filteredRulesSet = new ArrayList<String>();
			//filter rule seq by using hash
			if(mp.isUseHash() && hashFile != null && hashFile.exists()){
				filterRuleSet(filteredRulesSet, hashFile, newFasta);
			}
			Map<String, String> hapNames = new HashMap<String, String>();
			//if not, use the haplotype seq from the target file,
			if(hapAmbFile.exists()){
				System.out.println("parse hap amb file " + hapAmbFile.getName());
				populateHapAmbNames(hapNames, hapAmbFile);
			}
			
			builder.append("\n---------" + hapFile.getName());
			resultSummary.append("\n");
			File tmpFile = organizeFastaByHap(hapNames, hapFile, filteredRulesSet);
			Map<String, String> sequences = SummarizeTypingResult.organizeSequenceFromFasta(hapNames, hapFile);
			List<String> DPBdropTypes = new ArrayList<String>();
			List<String> DPBdropGroup1Types = new ArrayList<String>();
			List<String> DPBdropGroup2Types = new ArrayList<String>();
			if(alleleDropOffLog.isDPBdropPresent()){
				gatherDPB1DropTypes(sequences, DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types);
			}
			// The exon size comes from the second line of the temporary reference, the sequence of
			// its first entry; split throws if that file has fewer than two lines. For two-exon
			// files a 290-base joined sequence gives 290 - 10 = 280.
			int exonSize = FileManager.readTextFile(tmpFile).split("\n")[1].trim().length();
			if(hapFile.getName().indexOf(EXON23) > 0){
				exonSize = exonSize - EXON_SEPERATOR.length();
			}
			builder.append(" exon size=" + exonSize + "\n");
			builder.append("Hap Type	" + "#Pairs Support Match	" + "#Pairs Perfect Match	" + "Average Amplicon Size"
					+ "	" + "#Positions w >=8x " + "Coverage	" + "Positions w >30% " + "mismatch	"
					+ "#Pairs Unique for this " + "Type	" + "index\n");
			// The image is named sample, a dash, the part of the reference name before its first
			// dot, then ".jpg".
			File outputImage = new File(outputImageDir, name + "-" +hapFile.getName().split("\\.")[0] + ".jpg");
			System.out.println("memory usage 1 before cross_match: " + (double)Runtime.getRuntime().totalMemory() / (1024 * 1024 * 1024));
			Map<String, Map<String, OneMatch>> result = getCrossMatchRecords(newFasta, tmpFile, mp, alleleDropOffLog, 
					DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types, inputSequences, hapFile.getName(), mp.isUseFastMode(), sequences);
			// This must come after the cross_match step, because parsing locates the separator
			// inside these same sequences to shift target positions.
			if(hapFile.getName().indexOf(EXON23) > 0){
				//get rid of the EXON_SEPERATOR letter from sequence seq
				cleanSequences(sequences);
			}
			System.out.println("memory usage 2 after cross_match: " + (double)Runtime.getRuntime().totalMemory() / (1024 * 1024 * 1024));
			boolean needMoreTyping = 
					output(result, hapFile, 0, builder, exonSize, outputImage, resultSummary, hapFile.getName(), name, 
							inputSequences, sequences, mp, alleleDropOffLog);
			if(needMoreTyping){
				builder.append("******* further typing based on single direction match \n");
				output(result, hapFile, 1, builder, exonSize, outputImage, resultSummary, hapFile.getName(), name,
						inputSequences, sequences, mp, alleleDropOffLog);
			}
			logMethodTime("Done this type ...", System.currentTimeMillis() - startTime);
			System.out.println("memory usage end haptype: " + (double)Runtime.getRuntime().totalMemory() / (1024 * 1024 * 1024));
			// Deletes the temporary reference and any ".log" file beside it; fast mode may have
			// made another trimmed copy, which is left to deleteOnExit.
			cleanup(tmpFile);
		}
		FileManager.writeTextFile(outputFile, builder.toString(), true);
		cleanup(newFasta);
	}


	/*
	 * get rid of the EXON_SEPERATOR letter from sequence seq
	 */
	private static void cleanSequences(Map<String, String> sequences) {
		// Every "X" in each sequence is removed, not only the separator run; replacing values of
		// existing keys during keySet iteration is not a structural change, so the loop does not
		// fail.
		for(String type: sequences.keySet()){
			String seq = sequences.get(type);
			seq = seq.replaceAll("X", "");
			sequences.put(type, seq);
		}
	}


	/**
	 * Deletes the file and a sibling named the same plus ".log" if one exists.
	 */
	private static void cleanup(File fn) {
		fn.delete();
		File log = new File(fn.getAbsolutePath() + ".log");
		if(log.exists() && log.isFile()){
			log.delete();
		}
		
	}


	/**
	 * FILTER_LEVEL is the number of hash rounds, numbered 1 to 4 in the hash file; CUT_OFF is the
	 * occurrence count a hash sequence must exceed.
	 */
	static int FILTER_LEVEL = 4;
	static int CUT_OFF = 50;
	/**
	 * A type passes one round only when all four groups of that round (exon 2 and exon 3, forward
	 * and reverse) have a hash sequence listing it that occurs more than 50 times in the masked
	 * reads file. The text searched includes header lines. Round one seeds the set and each later
	 * round keeps only types that pass again, so the result is the intersection of all rounds.
	 */
	private static void filterRuleSet(List<String> filteredRulesSet, File hashFile, File newFasta) {
		String data = FileManager.readTextFile(newFasta);
		for(int i = 0; i < FILTER_LEVEL; i++){
			
			Map<String, List<String>> fhashSeq2 = new HashMap<String, List<String>>();
			Map<String, List<String>> rhashSeq2 = new HashMap<String, List<String>>();
			Map<String, List<String>> fhashSeq3 = new HashMap<String, List<String>>();
			Map<String, List<String>> rhashSeq3 = new HashMap<String, List<String>>();
			
			List<String> ftypesExon2 = new ArrayList<String>();
			List<String> rtypesExon2 = new ArrayList<String>();
			List<String> ftypesExon3 = new ArrayList<String>();
			List<String> rtypesExon3 = new ArrayList<String>();
			
			getHashSeq(hashFile, fhashSeq2, rhashSeq2, i, 2);
			getHashSeq(hashFile, fhashSeq3, rhashSeq3, i, 3);
			
			testAndFilter(data, fhashSeq2, ftypesExon2);
			testAndFilter(data, rhashSeq2, rtypesExon2);
			testAndFilter(data, fhashSeq3, ftypesExon3);
			testAndFilter(data, rhashSeq3, rtypesExon3);
			
			List<String> passTypes = new ArrayList<String>();
			for(String type: ftypesExon2){
				if(rtypesExon2.contains(type) && ftypesExon3.contains(type) && rtypesExon3.contains(type)){
					passTypes.add(type);
				}
			}
			//intersect with previous filter results
			if(i != 0){
				Iterator<String> it = filteredRulesSet.iterator();
				while(it.hasNext()){
					String t = it.next();
					if(!passTypes.contains(t)){
						it.remove();
					}
				}
			}else{
				//first run
				filteredRulesSet.addAll(passTypes);
			}
			System.out.println("round " + i + " " + filteredRulesSet.size());
		}
		System.out.println("after hash filtering, ruleset size=" + filteredRulesSet.size());
		
	}


	/**
	 * Appends every type listed under each hash sequence that occurs more than CUT_OFF times; a
	 * type can be appended more than once, which only matters for contains checks.
	 */
	private static void testAndFilter(String data, Map<String, List<String>> hashSeq, List<String> ftypesExon2) {
		for(String seq: hashSeq.keySet()){
			int c = count(data, seq);
			if(c > CUT_OFF){
				ftypesExon2.addAll(hashSeq.get(seq));
			}
		}
		
	}


	/**
	 * Counts overlapping occurrences, because the search resumes one character after each hit;
	 * "AAAA" contains "AA" three times. Counting stops at CUT_OFF + 1 = 51, which is enough for
	 * the "more than 50" test.
	 */
	public static int count(String string, String substring) {
        int count = 0;
        int idx = 0;
        while ((idx = string.indexOf(substring, idx)) != -1) {
            idx++;
            count++;
            if(count > CUT_OFF){
            	break;
            }
        }
        return count;
    }


	/**
	 * Each hash line needs at least five whitespace fields: sequence, comma-separated type list,
	 * 1-based round number, exon number and a reverse-strand flag. Lines for other rounds or exons
	 * are skipped, and a repeated sequence overwrites the earlier entry.
	 */
	private static void getHashSeq(File hashFile, Map<String, List<String>> fhashSeq, Map<String, List<String>> rhashSeq, int i, int exon) {
		for(String line: FileManager.readTextFile(hashFile).split("\n")){
			String[] items = line.split("\\s+");
			int index = Integer.valueOf(items[2].trim());
			int ex = Integer.valueOf(items[3].trim());
			if(index == i+1 && exon == ex){
				boolean isRevComp = Boolean.valueOf(items[4].trim());
				if(isRevComp){
					rhashSeq.put(items[0].trim(), toList(items[1].trim()));
				}else{
					fhashSeq.put(items[0].trim(), toList(items[1].trim()));
				}
			}
		}
	}


	/**
	 * Empty entries, such as those produced by a trailing comma, are dropped; kept names are not
	 * trimmed.
	 */
	private static List<String> toList(String info) {
		List<String> names = new ArrayList<String>();
		String[] items = info.split(",");
		for(String name: items){
			if(name.trim().length() > 0){
				names.add(name);
			}
		}
		return names;
	}


	/**
	 * Marks read pairs whose sequence carries a drop-off motif for the current locus. Pair names
	 * come from the generated read name with its last two characters removed, matching how
	 * populateAmatch names pairs. A flag is set only when more than COUNT_CUTOFF names were
	 * recorded for it.
	 */
	private static void populateAlleleDropOffLog(Map<String, String> sequences, AlleleDropOffLog alleleDropOffLog, String hapName) {
		String sequence = null;
		String thisRead = null;
		for(String read: sequences.keySet()){
			sequence = sequences.get(read);
			if(hapName.startsWith("DPB1-exon2")){
				if(sequence.indexOf(DPB1_DROP_CASE1) > -1 || sequence.indexOf(DPB1_DROP_CASE2) > -1 || sequence.indexOf(DPB1_DROP_CASE3) > -1){
					thisRead = ConvertFastaQdataMiSeq.generateName(read);
					String name = thisRead.substring(0, thisRead.length() - 2);
					alleleDropOffLog.addNamesDPBdrop(name);
					if(sequence.indexOf(DPB1_DROP_GROUP1) > -1){
						alleleDropOffLog.addNamesDPBdropGroup1(name);
					}
					if(sequence.indexOf(DPB1_DROP_GROUP2) > -1){
						alleleDropOffLog.addNamesDPBdropGroup2(name);
					}
					if(sequence.indexOf(DPB1_DROP_SPECIAL1) > -1){
						alleleDropOffLog.addNamesDPBdropSpecial1(name);
					}
					if(sequence.indexOf(DPB1_DROP_SPECIAL2) > -1){
						alleleDropOffLog.addNamesDPBdropSpecial2(name);
					}
				}
				// DPB1 files never reach the DRB1 checks, whether or not the read matched.
				continue;
			}
			if(hapName.startsWith("DRB1345-exon2")){
				if(sequence.indexOf(DRB1_07_SPECIFIC) > -1){
					thisRead = ConvertFastaQdataMiSeq.generateName(read);
					String name = thisRead.substring(0, thisRead.length() - 2);
					alleleDropOffLog.addNamesDRB07(name);
					if(sequence.indexOf(DRB1_07_SPECIFIC2) > -1 && sequence.indexOf(DRB1_07_SPECIFIC3) > -1){
						alleleDropOffLog.addNameDRB07MoreCoverage(name);
					}
				}
			}
		}
		if(alleleDropOffLog.getNamesDPBdrop().size() > COUNT_CUTOFF){
			alleleDropOffLog.setDPBdropPresent(true);
			System.out.println("find DPB1 DROP off " + alleleDropOffLog.getNamesDPBdrop().size());
			System.out.println("DPB short reads group 1=" + alleleDropOffLog.getNamesDPBdropGroup1().size());
			System.out.println("DPB short reads group 2=" + alleleDropOffLog.getNamesDPBdropGroup2().size());
			System.out.println("DPB short reads special 1=" + alleleDropOffLog.getNamesDPBdropSpecial1().size());
			System.out.println("DPB short reads special 2=" + alleleDropOffLog.getNamesDPBdropSpecial2().size());
		}
		if(alleleDropOffLog.getNamesDRB07().size() > COUNT_CUTOFF){
			alleleDropOffLog.setDRB107Present(true);
			System.out.println("find DRB1 07 DROP off " + alleleDropOffLog.getNamesDRB07().size());
		}
	}


	
	/**
	 * Assumes each header is followed by exactly one sequence line; the loop stops one line early
	 * so that lines[i+1] exists. The same headers are written to a temporary file for cross_match,
	 * and a later duplicate header overwrites the earlier one in the map.
	 */
	private static File getSequenceFromFastaAndMaskPrimer(File fastaFile, Map<String, String> inputSequences, boolean isPrimerMaskOff) throws Exception{
		File tmpFile = File.createTempFile("seq", "fa");
		tmpFile.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i = 0; i < lines.length-1; i++){
			String line = lines[i].trim();
			if(lines[i].startsWith(">")){
				builder.append(line);
				builder.append("\n");
				builder.append(isPrimerMaskOff?maskOffPrimerSite(PRIMER_SIZE, lines[i+1].trim()):lines[i+1].trim());
				builder.append("\n");
				inputSequences.put(lines[i].trim().substring(1), isPrimerMaskOff?maskOffPrimerSite(PRIMER_SIZE, lines[i+1].trim()):lines[i+1].trim());
			}
		}
		System.out.println("input size=" + inputSequences.size());
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		return tmpFile;
	}


	/**
	 * Splits the reads into 5000-read chunks, aligns each chunk, keeps each pair's best types and
	 * merges the hits into one shared result map. It stops once enoughRecord holds and records how
	 * many reads were used in mp.
	 */
	private static Map<String, Map<String, OneMatch>> getCrossMatchRecords(File fastaFile, File hapFile, 
			MatchParameters mp, AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes, List<String> DPBdropGroup1Types,
			List<String> DPBdropGroup2Types, Map<String, String> inputSequences, String name, boolean isUseFastMode, 
			Map<String, String> hapSequences) throws Exception {

		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
		List<File> splitedFiles = splitFile(fastaFile);
		System.out.println("split into " + splitedFiles.size());
		long startTime = System.currentTimeMillis();
		int i = 0;
		boolean fastModeReached = false;
		for(File smallFile: splitedFiles){
			i++;
			// Uses the current hapFile, which fast mode below may have swapped for a trimmed copy.
			File matchResult = runCrossMatch(smallFile, hapFile, mp);
			Map<String, List<String>> filteredResult = filterResult(matchResult, mp, name, alleleDropOffLog, DPBdropTypes);
			System.out.println("done filteredResult... " + filteredResult.size());
			ParseResult(result, matchResult, filteredResult, alleleDropOffLog, DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types, 
					smallFile, inputSequences, name, hapSequences);
			matchResult.delete();
			System.out.println("done ParseResult...");
			// Fast mode trims the reference once; every later chunk is aligned only to types that
			// already had at least MIN_PAIRS_COMPLETE_COVERAGE_COUNT pair records.
			if(isUseFastMode && !fastModeReached && enoughRecordForFastMode(result, name)){
				fastModeReached = true;
				//create a new hapFile
				hapFile = createNewHapFile(result, hapFile);
			}
			if(enoughRecord(result, name)){
				// For example, stopping after the third chunk records 3 * 10000 / 2 = 15000 reads
				// used.
				mp.setReadsUsed(i * PARTITION_SIZE/2);
				System.out.println("*********enough reads " + mp.getReadsUsed() + "/" + mp.getTotalReads());
				break;
			}
		}
		// When no early stop happened, every read counts as used.
		if(!enoughRecord(result, name)){
			mp.setReadsUsed(mp.getTotalReads());
		}
		// All chunks are deleted, including those never aligned after an early stop.
		for(File smallFile: splitedFiles){
			cleanup(smallFile);
		}
		
		logMethodTime("Done crossmatch and parsing ...", System.currentTimeMillis() - startTime);
		return result;
	}


	/**
	 * Writes a reference copy holding only the types with at least
	 * MIN_PAIRS_COMPLETE_COVERAGE_COUNT pair records; it reads each sequence from the single line
	 * after its header.
	 */
	private static File createNewHapFile(Map<String, Map<String, OneMatch>> result, File hapFile) throws Exception {
		File tmpFn = File.createTempFile("seq", "fasta");
		tmpFn.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		String[] lines = FileManager.readTextFile(hapFile).split("\n");
		String name = null;
		String sequence = null;
		int count = 0;
		int orgCount = 0;
		for(int i = 0; i < lines.length; i++){
			if(lines[i].trim().length() == 0 || !lines[i].trim().startsWith(">")){
				continue;
			}
			orgCount++;
			name = lines[i].trim().substring(1);
			sequence = lines[i+1].trim();
			if(!result.containsKey(name) || result.get(name).size() < MIN_PAIRS_COMPLETE_COVERAGE_COUNT){
				continue;
			}
			builder.append(lines[i].trim()).append("\n");
			builder.append(sequence).append("\n");
			count++;
		}
		System.out.println("trim file from " + orgCount + " to " + count);
		FileManager.writeTextFile(tmpFn, builder.toString(), true);
		return tmpFn;
	}


	/**
	 * True as soon as one type that is not a by-product has more than FAST_MODE_COUNT pairs with
	 * both ends hit and not bridging the exons.
	 */
	private static boolean enoughRecordForFastMode(Map<String, Map<String, OneMatch>> result, String name) {
		Map<String, OneMatch> matches;
		for(String type: result.keySet()){
			matches = result.get(type);
			if(isByProduct(type)){
				continue;
			}
			int count = 0;
			for(OneMatch match : matches.values()){
				if(!match.isForwardExist() || !match.isReverseExist() || isBridgingReads(match)){
					continue;
				}
				count++;
			}
			if(count > getFastaModeReadsRequired(name)){
				return true;
			}
		}
		return false;
	}


	private static int getFastaModeReadsRequired(String name) {
		return FAST_MODE_COUNT;
	}


	/**
	 * For two-exon loci the two flags accumulate across types, so one type may supply the exon 2
	 * pairs and another the exon 3 pairs; non-bridging pairs that are not exon 2 are counted as
	 * exon 3. Other loci need a single type with more than getGoodReadsRequired pairs.
	 */
	private static boolean enoughRecord(Map<String, Map<String, OneMatch>> result, String name) {
		Map<String, OneMatch> matches;
		if(name.indexOf(EXON23) > -1){
			boolean exon2Enough = false;
			boolean exon3Enough = false;
			for(String type: result.keySet()){
				matches = result.get(type);
				if(isByProduct(type)){
					continue;
				}
				int count2 = 0;
				int count3 = 0;
				for(OneMatch match : matches.values()){
					if(!match.isForwardExist() || !match.isReverseExist() || isBridgingReads(match)){
						continue;
					}
					if(isExon2Reads(match)){
						count2++;
					}else{
						count3++;
					}
				}
				if(count2 > SINGLE_EXON_ENOUGH_COUNT){
					exon2Enough = true;
				}
				if(count3 > SINGLE_EXON_ENOUGH_COUNT){
					exon3Enough = true;
				}
				if(exon2Enough && exon3Enough){
					return true;
				}
			}
			return false;
		}
		for(String type: result.keySet()){
			matches = result.get(type);
			if(isByProduct(type)){
				continue;
			}
			int count = 0;
			for(OneMatch match : matches.values()){
				if(!match.isForwardExist() || !match.isReverseExist() || isBridgingReads(match)){
					continue;
				}
				count++;
			}
			if(count > getGoodReadsRequired(name)){
				return true;
			}
		}
		return false;
	}


	private static int getGoodReadsRequired(String name) {
		if(name.indexOf(EXON23) > -1){
			return 1000;
		}
		return SINGLE_EXON_ENOUGH_COUNT;
	}


	/**
	 * Types whose name contains "sudo" or starts with "H" are left out of the early-stop counts
	 * and out of fast-mode trimming decisions.
	 */
	private static boolean isByProduct(String type) {
		if(type.indexOf("sudo") > -1){
			return true;
		}
		if(type.startsWith("H")){
			return true;
		}
		return false;
	}


	/**
	 * Shells out to split. Output pieces are named prefix + "aa", "ab", and so on next to the
	 * input, and the name sort keeps them in file order. Any other file in that directory starting
	 * with the prefix would also be picked up.
	 */
	private static List<File> splitFile(File fastaFile) {
		List<File> splitedFiles = new ArrayList<File>();
		String namePrefix = fastaFile.getName() + "sp";
		// split -l counts lines, and an even count keeps each header with its sequence; the chunks
		// land in the reads file's directory under the given prefix.
		String cmd = "split -l "+ PARTITION_SIZE + " " + fastaFile.getAbsolutePath() + " " + namePrefix;
		String[] commandArray2 = { "bash", "-c", cmd };
		SystemCommand command = new SystemCommand(commandArray2, fastaFile.getParentFile(), true);
		command.makeItSo();
		File[] files = fastaFile.getParentFile().listFiles();
		Arrays.sort(files);
		for(File file: files){
			if(file.getName().startsWith(namePrefix)){
				splitedFiles.add(file);
			}
		}
		return splitedFiles;
	}


	/**
	 * Keeps the length unchanged: a 100-base read becomes 18 N followed by its last 82 bases. A
	 * read shorter than the primer size makes substring throw.
	 */
	private static String maskOffPrimerSite(int primerSize, String originalSeq) {
		String nString = "";
		for(int i = 0; i < primerSize; i++){
			nString += "N";
		}
		return nString + originalSeq.substring(primerSize);
	}


	/**
	 * Treats the elapsed milliseconds as a calendar instant, shifts it back four hours and prints
	 * its 12-hour hour, minute and second fields, which depend on the JVM default time zone.
	 */
	protected static void logMethodTime(String message, long time) {
        Calendar deltaCalendar = Calendar.getInstance();
        deltaCalendar.setTimeInMillis(time);
        // go back in time 4 hours
        deltaCalendar.add(Calendar.HOUR, -4);

        System.out.println(message + deltaCalendar.get(Calendar.HOUR) + ":" + deltaCalendar.get(Calendar.MINUTE) + ":"
                + deltaCalendar.get(Calendar.SECOND));
	}

    /**
     * Collects reference types carrying any CASE motif, and sorts types into group 1 or group 2 on
     * their own; group 1 wins when a sequence has both motifs.
     */
    private static void gatherDPB1DropTypes(Map<String, String> sequences, List<String> DPBdropTypes, 
    		List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types) {
    	String seq = null;
		for(String name: sequences.keySet()){
			seq = sequences.get(name);
			if(seq.indexOf(DPB1_DROP_CASE1) > -1 || seq.indexOf(DPB1_DROP_CASE2) > -1 || seq.indexOf(DPB1_DROP_CASE3) > -1){
				DPBdropTypes.add(name);
			}
			if(seq.indexOf(DPB1_DROP_GROUP1) > -1){
				DPBdropGroup1Types.add(name);
			}else if(seq.indexOf(DPB1_DROP_GROUP2) > -1){
				DPBdropGroup2Types.add(name);
			}
		}
	}


	/**
	 * Scans a chunk's cross_match output and keeps hits whose three percentage fields sum to no
	 * more than the mismatch cutoff. Their scores are accumulated per pair and type in
	 * updateReadMap, then each pair is reduced to its best types.
	 */
	private static Map<String, List<String>> filterResult(File matchResult, MatchParameters mp, String name, 
			AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes) throws Exception {
    	Map<String, Map<String, Integer>> readsMap = new HashMap<String, Map<String, Integer>> ();
    	Map<String, Map<String, String>> readsStrandMap = new HashMap<String, Map<String, String>> ();
    	BufferedReader indexReader = new BufferedReader(new FileReader(matchResult));
		try{
			String line;
			int lineCount = 0;
		    while((line = indexReader.readLine()) != null)
		    {
		    	lineCount++;
		    	if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12){
		    		String[] items = line.trim().split("\\s+");
		    		if(misMatchBelowThreshHold(Double.valueOf(items[1]), Double.valueOf(items[2]), Double.valueOf(items[3]), mp.getMismatchAllowed(), name)){
		    			updateReadMap(readsMap, items, readsStrandMap, name);
		    		}
		    	}
		    }
		}finally{
			indexReader.close();
		}
		
		Map<String, List<String>> readsMatches = new HashMap<String, List<String>>();
	    for(String readName: readsMap.keySet()){
	    	readsMatches.put(readName, getBestMatchingTypes(readName, readsMap.get(readName), readsStrandMap.get(readName), alleleDropOffLog, DPBdropTypes));
	    }
	    return readsMatches;
	}


	/**
	 * Groups types by accumulated score and keeps only the top group, then only types hit on both
	 * strands, apart from drop-off types allowed on one strand. With A at 300 on both strands, B
	 * at 300 forward only and C at 150, the result is [A], or [A, B] when B is a flagged drop-off
	 * type.
	 */
	private static List<String> getBestMatchingTypes(String name, Map<String, Integer> allMap,
			Map<String, String> strandMap, AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes) {
		Map<Integer, List<String>> mapByScore = new HashMap<Integer, List<String>>();
		for(String type: allMap.keySet()){
			if(!mapByScore.containsKey(allMap.get(type))){
				mapByScore.put(allMap.get(type), new ArrayList<String>());
			}
			mapByScore.get(allMap.get(type)).add(type);
		}
		List<String> results = new ArrayList<String>();
		Object[] num = mapByScore.keySet().toArray();
		Arrays.sort(num);
		List<String> types = mapByScore.get(num[num.length-1]);
		for(String type: types){
			if(strandMap.get(type).equals("A")){
				results.add(type);
			}else{
				//drop-off types are kept even when matched on a single strand only
				if(alleleDropOffLog.isDPBdropPresent() && DPBdropTypes.contains(type)){
					results.add(type);
				}else if(alleleDropOffLog.isDRB107Present() && type.indexOf("DRB1*07") > -1){
					results.add(type);
				}
			}
		}
		return results;
	}


	/**
	 * Joins the first and last two colon-separated fields with dashes: "M1:55:x:1:2101:150:200"
	 * becomes "M1-150-200".
	 */
	public static String generateName(String line){
		String[] items1 = line.split(":");
		String name = items1[0] + "-" + items1[items1.length - 2] + "-" + items1[items1.length - 1];
		return name;
	}
	
	/**
	 * A pair is named by its query name minus the last two characters; a "C" in field 8 marks a
	 * reverse-complement hit whose type is in field 9. The strand state goes F or R, then A once
	 * both strands are hit, and the two strand scores are added. A repeat hit on a strand already
	 * seen keeps the larger score: F 200 then R 180 gives A 380, and a further F 250 leaves 380.
	 */
	private static void updateReadMap(Map<String, Map<String, Integer>> readsMap, String[] items,
			Map<String, Map<String, String>> readsStrandMap, String locus) {
		String name = items[4].trim().substring(0, items[4].trim().length() - 2);
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim():items[8].trim();
		Integer score = Integer.valueOf(items[0].trim()); 
		if(!readsMap.containsKey(name)){
			readsMap.put(name, new HashMap<String, Integer>());
			readsStrandMap.put(name, new HashMap<String, String>());
		}
    	if(!readsMap.get(name).containsKey(type)){
    		readsMap.get(name).put(type, 0);
    	}
    	int newScore = readsMap.get(name).get(type) + score;
    	String newStrandCount = null;
    	if(readsStrandMap.get(name).get(type) == null){
    		newStrandCount = isRevComp?"R":"F";
    	}else if(readsStrandMap.get(name).get(type).equals("F") && isRevComp){
    		newStrandCount = "A";
    	}else if(readsStrandMap.get(name).get(type).equals("R") && !isRevComp){
    		newStrandCount = "A";
    	}else{
    		newStrandCount = readsStrandMap.get(name).get(type);
    		newScore = readsMap.get(name).get(type);
    		//if it's the same direction as before
    		if(score > readsMap.get(name).get(type)){
    			newScore = score;
    		}
    	}

    	readsMap.get(name).put(type, newScore);
    	readsStrandMap.get(name).put(type, newStrandCount);
	}
	
	/**
	 * Copies each header and the single sequence line after it to a temporary reference. Names in
	 * hapAmbNames are written under their group name, once per group, using the first member's
	 * sequence. When filteredRulesSet is non-empty, plain names must be in it, and ambiguous
	 * members are tested by group name.
	 */
	public static File organizeFastaByHap(Map<String, String> hapAmbNames, File fastaFile, List<String> filteredRulesSet) throws Exception {
		File tmpFn = File.createTempFile("seq", "fasta");
		tmpFn.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		String name = null;
		String sequence = null;
		String gname = null;
		List<String> existAmbTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i = 0; i < lines.length; i++){
			if(lines[i].trim().length() == 0 || !lines[i].trim().startsWith(">")){
				continue;
			}
			name = lines[i].trim().substring(1);
			sequence = lines[i+1].trim();
			if(!hapAmbNames.containsKey(name)){
				if(filteredRulesSet.size() > 0 && !filteredRulesSet.contains(name)){
					continue;
				}
				builder.append(lines[i].trim()).append("\n");
				builder.append(sequence).append("\n");
			}else{
				gname = hapAmbNames.get(name);
				if(filteredRulesSet.size() > 0 && !filteredRulesSet.contains(gname)){
					continue;
				}
				if(existAmbTypes.contains(gname)){
					continue;
				}
				builder.append(">").append(gname).append("\n");
				builder.append(sequence).append("\n");
				existAmbTypes.add(gname);
			}
		}
		FileManager.writeTextFile(tmpFn, builder.toString(), true);
		return tmpFn;
	}
	
	/**
	 * Each non-blank line holds a group name followed by its member names; a member listed again
	 * on a later line takes the later group.
	 */
	public static void populateHapAmbNames(Map<String, String> hapNames, File hapAmbFile) {
		for(String line: FileManager.readTextFile(hapAmbFile).split("\n")){
			if(line.trim().length() == 0){
				continue;
			}
			String[] items = line.trim().split("\\s+");
			String gname = items[0].trim();
			for(int i = 1; i < items.length; i++){
				hapNames.put(items[i].trim(), gname);
			}
		}
	}


	/**
	 * Round 0 counts only pairs with both ends hit, and other rounds count any pair with one end.
	 * Types with at least one counted pair get statistics and are bucketed by well-covered
	 * position count. It then writes the ranked summary, optional alignments and image, and the
	 * table, ordered by good coverage from high to low.
	 */
	private static boolean output(Map<String, Map<String, OneMatch>> result, File hapFile, int roundNum, 
			StringBuilder builder, int exonSize, File outputImage, StringBuilder resultSummary, String locus, String sample, 
			Map<String, String> inputSequences, Map<String, String> sequences, MatchParameters mp, AlleleDropOffLog alleleDropOffLog) throws Exception {
		Map<Integer, List<String>> orgnizedTypes = new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();
		Map<String, MatchStatistics> matchStatisticsList = new HashMap<String, MatchStatistics>();
		Map<String, OneMatch> matches;
		for(String type: result.keySet()){
			System.out.println("------Type=" + type);
			matches = result.get(type);
			List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();
			int count = 0;
			int count2 = 0; //exon2 size
			int count3 = 0; //exon3 size
			int perfectCount = 0;
			int bridgeCount = 0;
			int uniqueCount = 0;
			int uniqueCount2 = 0;
			int uniqueCount3 = 0;
			for(OneMatch match : matches.values()){
				// For two-exon loci, bridging pairs are counted separately and left out of both
				// per-exon counts.
				if(roundNum == 0 && match.isForwardExist() && match.isReverseExist()){
					effectiveMatches.add(match);
					count++;
					if(!match.isSharedMatch()){
						uniqueCount++;
					}
					if(match.getForDiscrepencies().size() == 0 && match.getRevDiscrepencies().size() == 0){
						perfectCount++;
					}
					if(locus.indexOf(EXON23) > 0){
						if(isBridgingReads(match)){
							System.out.println("          " + match.getForwardFullName() + " " + match.getForwardTargetStart() 
									+ " " + match.getForwardTargetEnd() + " " + match.getReverseTargetStart() + " " + match.getReverseTargetEnd());
							bridgeCount++;
						}else if(isExon2Reads(match)){
							count2++;
							if(!match.isSharedMatch()){
								uniqueCount2++;
							}
						}else{
							count3++;
							if(!match.isSharedMatch()){
								uniqueCount3++;
							}
						}
					}
				}else if(roundNum > 0 && (match.isForwardExist() || match.isReverseExist())){
					effectiveMatches.add(match);
					count++;
				}
			}
			if(count > 0){
				effectiveMatchesByType.put(type, effectiveMatches);
				matchStatisticsList.put(type, fillMatchStatistics(effectiveMatches, sequences.get(type).length(), roundNum, type, locus));
				matchStatisticsList.get(type).setNumPairsSupport(count);
				matchStatisticsList.get(type).setNumPairsPerfect(perfectCount);
				matchStatisticsList.get(type).setNumPairsUnique(uniqueCount);
				if(locus.indexOf(EXON23) > 0){
					matchStatisticsList.get(type).setBridgeCount(bridgeCount);
					matchStatisticsList.get(type).setNumPairsSupportExonA(count2);
					matchStatisticsList.get(type).setNumPairsSupportExonB(count3);
					matchStatisticsList.get(type).setNumPairsUniqueExonA(uniqueCount2);
					matchStatisticsList.get(type).setNumPairsUniqueExonB(uniqueCount3);
				}
				int firmPosCount = matchStatisticsList.get(type).getNumPosGoodCoverage();
				if(!orgnizedTypes.containsKey(firmPosCount)){
					orgnizedTypes.put(firmPosCount, new ArrayList<String>());
				}
				orgnizedTypes.get(firmPosCount).add(type);
			}
		}
		List<String> outputTypes = summaryResult(resultSummary, matchStatisticsList, exonSize, locus, sample, alleleDropOffLog, mp);
		// The percentage uses integer division, so 15000 of 40000 prints 37%; a zero total read
		// count throws ArithmeticException.
		resultSummary.append("usedTotaldata:" + Math.min(mp.getReadsUsed(), mp.getTotalReads()) + "/" + mp.getTotalReads() +
				"=" + mp.getReadsUsed()*100 /mp.getTotalReads() + "%").append("\n");
		if(mp.isAlignType() && outputTypes.size() > 0){
			outputAlignments(outputTypes, sequences, matchStatisticsList, locus, resultSummary);
		}
		
		// Draws the ranked types in summary order, each into the band given by imageCount.
		if(mp.isDrawImage()){
			int imageCount = 0;
			BufferedImage bufferedImage = initializeBufferedImage(exonSize);
			Graphics2D graphics2D = initializeGraphics2D(bufferedImage);
			graphics2D.setColor(Color.BLACK);
			graphics2D.drawString("Sample : " + sample, 5, 15);
			for(String t: outputTypes){
				if(imageCount > IMAGE_TO_DRAW){
					break;
				}
				drawImage(t, matchStatisticsList.get(t), effectiveMatchesByType.get(t), 0, sequences.get(t).length(), bufferedImage, graphics2D, imageCount, 
						inputSequences, sequences, mp);
				imageCount++;
			}
			writeImageToFile(bufferedImage, outputImage);
		}
		//display in the order of good coverage
		Object[] num = orgnizedTypes.keySet().toArray();
		Arrays.sort(num);
		int outputCount = 0;
		for(int i = num.length-1; i >= 0; i--){
			int c = (Integer)num[i];
			// A tie bucket larger than RESULT_NUM_OUTPUT ends the table rather than flooding it.
			if(outputCount >= RESULT_NUM_OUTPUT || orgnizedTypes.get(c).size() > RESULT_NUM_OUTPUT){
				break;
			}
			for(String t: orgnizedTypes.get(c)){
				if(matchStatisticsList.get(t).getNumPairsSupport() < 10){
					continue;
				}
				if(roundNum == 0){
					String info = t + "\t" + matchStatisticsList.get(t).getNumPairsSupport() 
							+ "\t" + matchStatisticsList.get(t).getNumPairsPerfect();
					builder.append(info);
					builder.append(getStatistics(matchStatisticsList.get(t)));
					builder.append("\t").append(outputCount+1);
					builder.append("\n");
					outputCount++;
				}else{
					String info = t + "\t" + c;
					builder.append(info);
					builder.append(getStatistics(matchStatisticsList.get(t)));
					builder.append("\t").append(outputCount+1);
					builder.append("\n");
					outputCount++;
				}
			}
		}
		
		return false;
	}


	/**
	 * Compares the integer midpoints of the two hits with EXON_BOUNDARY: a forward hit at 200-260
	 * (midpoint 230) and a reverse hit at 280-340 (midpoint 310) bridge the two exons.
	 */
	private static boolean isBridgingReads(OneMatch match) {
		if(match.isForwardExist() && match.isReverseExist() && (match.getForwardTargetStart() + match.getForwardTargetEnd())/2 < EXON_BOUNDARY
				&& (match.getReverseTargetStart() + match.getReverseTargetEnd())/2 > EXON_BOUNDARY) {
			return true;
		}else{
			return false;
		}
	}


	/**
	 * Both midpoints below EXON_BOUNDARY; a hit centred exactly on 270 is neither exon 2 nor
	 * bridging.
	 */
	private static boolean isExon2Reads(OneMatch match) {
		if(match.isForwardExist() && match.isReverseExist() && (match.getForwardTargetStart() + match.getForwardTargetEnd())/2 < EXON_BOUNDARY
				&& (match.getReverseTargetStart() + match.getReverseTargetEnd())/2 < EXON_BOUNDARY) {
			return true;
		}else{
			return false;
		}
	}


	/**
	 * Builds the caption from the statistics, then draws the position bar, the depth profile and
	 * up to AMPLICON_TO_DRAW pair rows into band imageCount.
	 */
	private static void drawImage(String hap, MatchStatistics matchStatistics,
			List<OneMatch> list, int rountNum, int exonSize, BufferedImage bufferedImage, Graphics2D graphics2D, int imageCount,
			Map<String, String> inputSequences, Map<String, String> sequences, MatchParameters mp) {
		String label = " Support Reads Pairs =" + matchStatistics.getNumPairsSupport();
		label += ", #pos with >= " + 8 + "x coverage ="  + matchStatistics.getNumPosGoodCoverage() + " ";
		label += ", pos with >50% mismatch ="  + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()) + " ";
		label += ", number of pairs unique for this type =" + matchStatistics.getNumPairsUnique();
		drawSequence(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D, hap);
		drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D, label);
		drawAmplicons(list, exonSize, imageCount, bufferedImage, graphics2D, inputSequences, sequences.get(hap), mp);
	}


	/**
	 * The anchor is the first key the sequences map yields; the cross_match path runs only when
	 * some output type differs from it in length.
	 */
	private static void outputAlignments(List<String> outputTypes,
			Map<String, String> sequences, Map<String, MatchStatistics> matchStatisticsList, String locus, StringBuilder resultSummary) throws Exception {
		resultSummary.append("\n");
		String anchorName = null;
		String anchor = null;
		for(String name: sequences.keySet()){
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}
		if(isAllSameSize(anchor, sequences, outputTypes)){
			outputForSameLength(outputTypes, sequences, matchStatisticsList, locus, resultSummary);
		}else{
			outputForDiffLength(outputTypes, sequences, matchStatisticsList, locus, resultSummary);
		}
		
	}


	/**
	 * Aligns every output type to the anchor and collects the insertion columns from their
	 * discrepancies. It pads the anchor and each type to the same columns, then prints coverage
	 * digit rows whose '.' columns take no coverage position. A later type's insertion at the same
	 * anchor position overwrites the earlier count.
	 */
	private static void outputForDiffLength(List<String> outputTypes, Map<String, String> sequences, Map<String,
			MatchStatistics> matchStatisticsList, String locus, StringBuilder resultSummary) throws Exception {
		String matchRecord = getCrossMatchResult(outputTypes, sequences);
		String anchorName = null;
		String anchor = null;
		for(String name: sequences.keySet()){
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}
		Map<String, OneMatch> matches = parseMatchRecord(anchorName, matchRecord);
		Map<Integer, Integer> insertionMap = new LinkedHashMap<Integer, Integer>();
		for(String type: matches.keySet()){
			List<Discrepancy> discrepancis = matches.get(type).getForDiscrepencies();
			for(Discrepancy dis: discrepancis){
				if(dis.getType() == 'I'){
					insertionMap.put(dis.getTargetPosition(), dis.getCount());
				}
			}
			//query starts before target
			if(matches.get(type).getForwardTargetStart() < matches.get(type).getForwardStart()){
				// For example, a query aligned from its base 4 against anchor base 1 adds an
				// insertion of 3 columns before anchor position 1.
				insertionMap.put(matches.get(type).getForwardTargetStart(), matches.get(type).getForwardStart() - matches.get(type).getForwardTargetStart());
			}
		}

		//padding anchor
		String paddedAnchor = padAnchorSeq(anchor, insertionMap);
		resultSummary.append(anchorName).append("\t").append(paddedAnchor).append("\n");
		Map<String, String> padSeqMap = new LinkedHashMap<String, String>();
		//padding other seq same as anchor
		for(String type: outputTypes){
			String seq = sequences.get(type);
			String alignedSeq = padTypeSeq(anchor, seq, insertionMap, matches.get(type));
			resultSummary.append(type).append("\t");
			resultSummary.append(alignedSeq);
			resultSummary.append("\n");
			padSeqMap.put(type, alignedSeq);
		}

		for(String type: outputTypes){
			int padCount = 0;
			MatchStatistics stats = matchStatisticsList.get(type);
			resultSummary.append(type).append("\t");
			for(int i = 0; i < padSeqMap.get(type).length() && i - padCount < stats.getPosCount().size(); i++){
				if(padSeqMap.get(type).charAt(i) == '.'){
					resultSummary.append(".");
					padCount++;
				}else{
					// Padded column i maps back to unpadded position i + 1 - padCount; after two
					// dots, column 10 reads coverage position 9.
					if(stats.getPosCount().get(i+1-padCount) >= COVERAGE_CUTOFF){
						int coverage = stats.getPosCount().get(i+1-padCount) / COVERAGE_CUTOFF;
						resultSummary.append(Math.min(coverage, 9));
					}else{
						resultSummary.append("0");
					}
				}
			}
			resultSummary.append("\n");
		}
	}


	/**
	 * Walks anchor positions while reading the type at index i - deletionCount + insertionCount.
	 * Columns where this type has a real insertion emit its extra bases, and columns where only
	 * other types insert emit dots. Deletions emit one dot per deleted base and skip those anchor
	 * positions. Bases equal to the anchor print as '-', and past the end of the type dots are
	 * printed.
	 */
	private static String padTypeSeq(String anchor, String typeSeq, Map<Integer, Integer> insertionMap, OneMatch match) {
		List<Discrepancy> discrepancis = match.getForDiscrepencies();
		StringBuilder seq = new StringBuilder();
		int deletionCount = 0;
		int insertionCount = 0;
		for(int i = 0; i < anchor.length(); i++){
			if(insertionMap.containsKey(i+1)){
				//if this run of insertion matches a real insertion
				if(isInDiscrepancyList(discrepancis, i+1, match)){
					for(int j = 0; j < insertionMap.get(i+1); j++){
						if(i+j-deletionCount+insertionCount < typeSeq.length()){
							seq.append(typeSeq.charAt(i+j-deletionCount+insertionCount));
						}
					}
					insertionCount += insertionMap.get(i+1);
					if(i-deletionCount+insertionCount < typeSeq.length()){
						if(typeSeq.charAt(i-deletionCount+insertionCount) == anchor.charAt(i)){
							seq.append("-");
						}else{
							seq.append(typeSeq.charAt(i-deletionCount+insertionCount));
						}
					}
				}else{
					Discrepancy dis = getThisDeletion(discrepancis, i+1);
					for(int j = 0; j < insertionMap.get(i+1); j++){
						seq.append(".");
					}
					if(dis != null){
						for(int j = 0; j < dis.getCount(); j++){
							seq.append(".");
						}
						i += dis.getCount()-1;
						deletionCount += dis.getCount();
					}else{
						if(i-deletionCount+insertionCount < typeSeq.length()){
							if(typeSeq.charAt(i-deletionCount+insertionCount) == anchor.charAt(i)){
								seq.append("-");
							}else{
								seq.append(typeSeq.charAt(i-deletionCount+insertionCount));
							}
						}
					}
				}
			}else{
				Discrepancy dis = getThisDeletion(discrepancis, i+1);
				if(dis != null){
					for(int j = 0; j < dis.getCount(); j++){
						seq.append(".");
					}
					i += dis.getCount()-1;
					deletionCount += dis.getCount();
				}else{
					if(i-deletionCount+insertionCount >= typeSeq.length()){
						seq.append(".");
					}else if(typeSeq.charAt(i-deletionCount+insertionCount) == anchor.charAt(i)){
						seq.append("-");
					}else{
						seq.append(typeSeq.charAt(i-deletionCount+insertionCount));
					}
				}
			}
		}
		return seq.toString();
	}


	/**
	 * Same test as getThisDeletion, reduced to a yes or no.
	 */
	private static boolean isDeletion(List<Discrepancy> discrepancis, int i) {
		for(Discrepancy discrepancy: discrepancis){
			if(discrepancy.getTargetPosition() == i && discrepancy.getType() == 'D'){
				return true;
			}
		}
		return false;
	}


	private static Discrepancy getThisDeletion(List<Discrepancy> discrepancis, int i) {
		for(Discrepancy discrepancy: discrepancis){
			if(discrepancy.getTargetPosition() == i && discrepancy.getType() == 'D'){
				return discrepancy;
			}
		}
		return null;
	}


	/**
	 * A leading overhang, where the query starts after its base 1 while the target start is this
	 * position, also counts as an insertion here, matching how outputForDiffLength recorded it.
	 */
	private static boolean isInDiscrepancyList(List<Discrepancy> discrepancis, int i, OneMatch match) {
		if(match.getForwardTargetStart() < match.getForwardStart() && match.getForwardTargetStart() == i){
			return true;
		}
		for(Discrepancy discrepancy: discrepancis){
			if(discrepancy.getTargetPosition() == i && discrepancy.getType() == 'I'){
				return true;
			}
		}
		return false;
	}


	/**
	 * Puts the recorded number of dots before each anchor base with an insertion: "ACGT" with {3
	 * -> 2} becomes "AC..GT".
	 */
	private static String padAnchorSeq(String anchor, Map<Integer, Integer> insertionMap) {
		StringBuilder seq = new StringBuilder();
		for(int i = 0; i < anchor.length(); i++){
			if(insertionMap.containsKey(i+1)){
				for(int j = 0; j < insertionMap.get(i+1); j++){
					seq.append(".");
				}
			}
			seq.append(anchor.charAt(i));
		}
		return seq.toString();
	}


	/**
	 * Writes the anchor as the single target and the output types as queries, runs cross_match and
	 * returns its standard output; both temporary files are deleted afterwards.
	 */
	private static String getCrossMatchResult(List<String> outputTypes, Map<String, String> sequences) throws Exception {
		String anchorName = null;
		String anchor = null;
		for(String name: sequences.keySet()){
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}
		StringBuilder seqBuilder = new StringBuilder();
		seqBuilder.append(">").append(anchorName).append("\n");
		seqBuilder.append(anchor);
		File targetSeq = File.createTempFile("seq", "txt");
		FileManager.writeTextFile(targetSeq, seqBuilder.toString(), true);
		StringBuilder queryBuilder = new StringBuilder();
		for(String type: outputTypes){
			queryBuilder.append(">").append(type).append("\n");
			queryBuilder.append(sequences.get(type)).append("\n");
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
	 * Hit lines are those containing anchorName after their first character and having at least 12
	 * fields; each is keyed by query name, and later five-field lines attach discrepancies to the
	 * latest hit. When the target starts after the query, a deletion is recorded: query start 1
	 * with target start 6 gives a 5-base 'D' at target position 1.
	 */
	private static Map<String, OneMatch> parseMatchRecord(String anchorName, String matchRecord) {
		Map<String, OneMatch> matches = new LinkedHashMap<String, OneMatch>();
		String[] lines = matchRecord.split("\n");
		int lineCount = 0;
		boolean startRecord = false;
		OneMatch aMatch = null;
		String fullName = null;
		for(String line: lines){
			lineCount++;
			if(line.indexOf(anchorName) > 0 && line.trim().split("\\s+").length >= 12){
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
				if(aMatch.getForwardStart() < aMatch.getForwardTargetStart()){
					Discrepancy dis = new Discrepancy('D', aMatch.getForwardTargetStart() 
							- aMatch.getForwardStart(), aMatch.getForwardStart(), " ", 20, 
							aMatch.getForwardTargetStart() - (aMatch.getForwardTargetStart() - aMatch.getForwardStart()), " ");
					aMatch.addForDiscrepencies(dis);
				}
				matches.put(fullName, aMatch);
			}else if(startRecord && line.trim().split("\\s+").length == 5){
				populateDiscrepency(matches.get(fullName), line, fullName);
			}
		}
		return matches;
	}


	/**
	 * Returns cross_match's standard output, which parseMatchRecord reads.
	 */
	private static String runCrossMatchForBackbones(File queryFile, File anchorFile) throws Exception {
		String cmd = "/genome/bin/cross_match -discrep_lists " + queryFile.getAbsolutePath() + " " + anchorFile.getAbsolutePath();
		String[] commandArray = { "bash", "-c", cmd };
		SystemCommand command = new SystemCommand(commandArray, null, true);
		System.out.println("running cross_match...");
		command.makeItSo();
		System.out.println("done cross_match...");
		return command.getStandardOut();
	}


	/**
	 * Only the output types are compared with the anchor length.
	 */
	private static boolean isAllSameSize(String anchor, Map<String, String> sequences, List<String> outputTypes) {
		String seq;
		for(String type: outputTypes){
			seq = sequences.get(type);
			if(seq.length() != anchor.length()){
				return false;
			}
		}
		return true;
	}


	/**
	 * Prints the anchor, then each type base by base with '-' where it equals the anchor, then
	 * coverage digits per position, with rows cut at the shorter of the two lengths.
	 */
	private static void outputForSameLength(List<String> outputTypes,
			Map<String, String> sequences, Map<String, MatchStatistics> matchStatisticsList, String locus, StringBuilder resultSummary) {
		resultSummary.append("\n");
		String anchorName = null;
		String anchor = null;
		for(String name: sequences.keySet()){
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}
		resultSummary.append(anchorName).append("\t").append(anchor).append("\n");
		String seq;
		for(String type: outputTypes){
			seq = sequences.get(type);
			resultSummary.append(type).append("\t");
			for(int i = 0; i < anchor.length() && i < seq.length(); i++){
				if(seq.charAt(i) == anchor.charAt(i)){
					resultSummary.append("-");
				}else{
					resultSummary.append(seq.charAt(i));
				}
			}
			resultSummary.append("\n");
		}
		//add coverage information
		for(String type: outputTypes){
			StringBuilder builder2 = new StringBuilder();
			MatchStatistics stats = matchStatisticsList.get(type);
			resultSummary.append(type).append("\t");
			for(int i = 0; i < anchor.length() && i < stats.getPosCount().size(); i++){
				if(stats.getPosCount().get(i+1) >= COVERAGE_CUTOFF){
					int coverage = stats.getPosCount().get(i+1) / COVERAGE_CUTOFF;
					resultSummary.append(Math.min(coverage, 9));
				}else{
					resultSummary.append("0");
				}
				builder2.append(stats.getPosCount().get(i+1)).append(",");
			}
			resultSummary.append("\n");
		}
	}


	/**
	 * True when the name contains neither "DQA1*01" nor "DQA1*03".
	 */
	public static boolean isSpecialDQA1exon2Type(String type){
		if(type.indexOf("DQA1*01") < 0 && type.indexOf("DQA1*03") < 0){
			return true;
		}
		return false;
	}

	
	
	/**
	 * Passes when the three percentages add up to no more than the cutoff: 1.2 + 0 + 0.5 = 1.7
	 * passes a cutoff of 2; name does not affect the result.
	 */
	private static boolean misMatchBelowThreshHold(double sub, double ins,
			double del, double cutoff, String name) {
		double threshold = cutoff;
		
		if(sub + ins + del > threshold){
			return false;
		}
		return true;
	}

	
	/**
	 * Buckets types by uncovered positions (exon size minus well-covered count) and walks the
	 * buckets from fewest uncovered upward. Inside a bucket, types are ordered by supporting pairs
	 * from high to low, then by fewest questionable positions. For two-exon loci the keys are the
	 * smaller exon's pair count, then the sum of both. Each type appended becomes a numbered
	 * summary line and is returned for alignment and drawing.
	 */
	private static List<String> summaryResult(StringBuilder resultSummary, Map<String, MatchStatistics> matchStatisticsList, 
			int exonSize, String locus, String sample, AlleleDropOffLog alleleDropOffLog, MatchParameters mp) {
		List<String> result = new ArrayList<String>();
		Map<Integer, List<String>> orgnizedByExonCoverageTypes = new HashMap<Integer, List<String>>();
		for(String type: matchStatisticsList.keySet()){
			MatchStatistics matchStatistics = matchStatisticsList.get(type);
			if(!orgnizedByExonCoverageTypes.containsKey(matchStatistics.getExonSize() - matchStatistics.getNumPosGoodCoverage())){
				orgnizedByExonCoverageTypes.put(matchStatistics.getExonSize() - matchStatistics.getNumPosGoodCoverage(), 
						new ArrayList<String>());
			}
			orgnizedByExonCoverageTypes.get(matchStatistics.getExonSize() - matchStatistics.getNumPosGoodCoverage()).add(type);
		}
		int count = 0;
		Object[] num = orgnizedByExonCoverageTypes.keySet().toArray();
		Arrays.sort(num);
		for(int i = 0; i < num.length; i++){
			int c = (Integer) num[i];
			// A bucket with every position uncovered has no coverage at all, and it and all later
			// buckets are skipped.
			if(c == exonSize){
				break;
			}
			// A bucket is taken while fewer than 10 types are listed, or it has nothing uncovered,
			// and it has at most 15% uncovered (40.5 positions for 270). It is also taken whenever
			// no result yet has a name outside DRB3, DRB4 and DRB5.
			if(((result.size() < IMAGE_TO_DRAW || c == 0) && c <= 0.15 * exonSize) || !(result.size() > 0 && resultContainsLocus(result))) {
				Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
				for(String t: orgnizedByExonCoverageTypes.get(c)){
					int keyNumber = matchStatisticsList.get(t).getNumPairsSupport();
					if(locus.indexOf(EXON23) > -1){
						keyNumber = Math.min(matchStatisticsList.get(t).getNumPairsSupportExonA(), matchStatisticsList.get(t).getNumPairsSupportExonB());
					}
					if(!orgnizedByAmpliconSizeTypes.containsKey(keyNumber)){
						orgnizedByAmpliconSizeTypes.put(keyNumber, new ArrayList<String>());
					}
					orgnizedByAmpliconSizeTypes.get(keyNumber).add(t);
				}
				Object[] num3 = orgnizedByAmpliconSizeTypes.keySet().toArray();
				Arrays.sort(num3);
				for(int j = num3.length-1; j >= 0; j--){
					int z =  (Integer) num3[j];
					Map<Integer, List<String>> detailedOrderedTypes = new HashMap<Integer, List<String>>();
					for(String tt: orgnizedByAmpliconSizeTypes.get(z)){
						int numOrder = matchStatisticsList.get(tt).getQuestionPos().size() * -1;
						if(locus.indexOf(EXON23) > -1){
							numOrder = matchStatisticsList.get(tt).getNumPairsSupportExonA() + matchStatisticsList.get(tt).getNumPairsSupportExonB();
						}
						if(!detailedOrderedTypes.containsKey(numOrder)){
							detailedOrderedTypes.put(numOrder, new ArrayList<String>());
						}
						detailedOrderedTypes.get(numOrder).add(tt);
					}
					Object[] num4 = detailedOrderedTypes.keySet().toArray();
					Arrays.sort(num4);
					for(int x = num4.length-1; x >= 0; x--){
						int y =  (Integer) num4[x];
						for(String ttt: detailedOrderedTypes.get(y)){
							//only add dropOff information when reads from the same allele is dropped off
							if(alleleDropOffLog.isDRB107Present() && (ttt.indexOf("DRB1*07") > -1)){
								// The drop-off figure scales the pair count by the integer percent
								// of reads used: 60 pairs at 25% used give 60 * 25 / 100 = 15.
								resultSummary.append(sample).append("\t").append(locus).append("\t").append(ttt).append("\t").append(matchStatisticsList.get(ttt).format())
								.append("\t").append(count+1).append("\t").append("dropOff=").append(alleleDropOffLog.getNamesDRB07().size() * (mp.getReadsUsed() * 100/mp.getTotalReads())/100).append("\n");
							}else{
								resultSummary.append(sample).append("\t").append(locus).append("\t").append(ttt).append("\t").append(matchStatisticsList.get(ttt).format()).append("\t").append(count+1).append("\n");
							}
							result.add(ttt);
							count++;
						}
					}
				}
			}else{
				break;
			}
		}
		// When DRB1*07 drop-off is flagged but no DRB1*07 type made the list, the first bucket
		// holding one adds every DRB1*07 type from its highest-support group that contains one.
		if(alleleDropOffLog.isDRB107Present()){
			boolean findDropOffType = false;
			for(String type: result){
				if(type.indexOf("DRB1*07") > -1){
					findDropOffType = true;
					break;
				}
			}
			if(!findDropOffType){//may not be in the ouput, so need to input from original result
				for(int u = 0; u < num.length; u++){
					int c = (Integer) num[u];
					if(c == exonSize){
						break;
					}
					boolean isFind = false;
					Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
					for(String t: orgnizedByExonCoverageTypes.get(c)){
						if(!orgnizedByAmpliconSizeTypes.containsKey(matchStatisticsList.get(t).getNumPairsSupport())){
							orgnizedByAmpliconSizeTypes.put(matchStatisticsList.get(t).getNumPairsSupport(), new ArrayList<String>());
						}
						orgnizedByAmpliconSizeTypes.get(matchStatisticsList.get(t).getNumPairsSupport()).add(t);
					}
					Object[] num3 = orgnizedByAmpliconSizeTypes.keySet().toArray();
					Arrays.sort(num3);
					for(int j = num3.length-1; j >= 0; j--){
						int z =  (Integer) num3[j];
						for(String tt: orgnizedByAmpliconSizeTypes.get(z)){
							if(tt.indexOf("DRB1*07") > -1){
								System.out.println("force " + tt + " into result!!!" + alleleDropOffLog.getNamesDRB07().size());
								resultSummary.append(sample).append("\t").append(locus).append("\t").append(tt).append("\t").append(matchStatisticsList.get(tt).format())
								.append("\t").append(count+1).append("\t").append("dropOff=").append(alleleDropOffLog.getNamesDRB07().size() * (mp.getReadsUsed() * 100/mp.getTotalReads())/100).append("\n");
								result.add(tt);
								isFind = true;
							}
						}
						if(isFind){
							break;
						}
					}
					if(isFind){
						break;
					}
				}
			}
		}
		// Keeps one summary line per locus even when nothing qualified.
		if(result.size() == 0){
			resultSummary.append(sample).append("\t").append(locus).append("\t").append("No Result").append("\n");
		}
		return result;
	}


	/**
	 * True once any result name does not start with DRB3, DRB4 or DRB5.
	 */
	private static boolean resultContainsLocus(List<String> result) {
		for(String t: result){
			if(t.startsWith("DRB3") || t.startsWith("DRB4") || t.startsWith("DRB5")){
				continue;
			}
			return true;
		}
		return false;
	}


	/**
	 * Counts, for every position 1..exonSize, how many pairs cover it, then moves one count per
	 * discrepancy from coverage to mismatch. From these it derives the average covered length, the
	 * well-covered positions and the questionable ones. Round 0 counts overlapping mates once over
	 * their union, and other rounds count each present end separately.
	 */
	private static MatchStatistics fillMatchStatistics(List<OneMatch> list, int exonSize, int rountNum, String type, String locus) {
		MatchStatistics matchStatistics = new MatchStatistics();
		int totalSize = 0;
		int totalCount = 0;
		int pairsWithCompleteCoverage = 0;
		Map<Integer, Integer> posCount = initMap(exonSize);
		Map<Integer, Integer> misMatchPosCount = new HashMap<Integer, Integer>();
		int size = 0;
		int fstart = 0;
		int fend = 0;
		int rstart = 0;
		int rend = 0;
		int thisSize = 0;
		for(OneMatch match: list){
			fstart = match.getForwardTargetStart();
			fend = match.getForwardTargetEnd();
			rstart = match.getReverseTargetStart();
			rend = match.getReverseTargetEnd();
			if(locus.indexOf(EXON23) > 0 && !specialType(type, locus)){
				// For example, a forward hit at 200-300 is cut to end at 270, and a reverse hit at
				// 260-330 is moved to start at 271.
				if(fstart < 250 && fend > EXON_BOUNDARY){
					fend = EXON_BOUNDARY;
				}else if(rend > 290 && rstart <= EXON_BOUNDARY){
					rstart = EXON_BOUNDARY + 1;
				}
			}
			//change to only use in a forward direction
			if(fstart > match.getReverseTargetStart()){
				fstart = match.getReverseTargetStart();
				fend = match.getReverseTargetEnd();
				rstart = match.getForwardTargetStart();
				rend = match.getForwardTargetEnd();
			}
			size = 0;
			if(rountNum == 0){
				// Overlapping mates: forward 1-150 with reverse 120-270 covers 1-270 once, size
				// 270, and counts as complete coverage when the exon is 270 long.
				if(fend >= rstart){
					size = Math.max(rend, fend) - fstart + 1;
					addToPosCount(posCount, fstart, Math.max(rend, fend));
					if(fstart == 1 && rend == exonSize){
						pairsWithCompleteCoverage++;
					}
				}else{
					// Separate mates: 1-100 and 171-270 add 100 + 100 = 200 and leave 101-170
					// uncounted.
					size = fend - fstart + 1 + (rend - rstart + 1);
					addToPosCount(posCount, fstart, fend);
					addToPosCount(posCount, rstart, rend);
				}
				addInDiscrepenies(match.getForDiscrepencies(), posCount, misMatchPosCount);
				addInDiscrepenies(match.getRevDiscrepencies(), posCount, misMatchPosCount);
				match.setCoverageSize(size);
				totalSize += size;
				totalCount++;
			}else{//one direction
				thisSize = 0;
				if(match.isForwardExist()){
					size = fend - fstart + 1;
					addToPosCount(posCount, fstart, fend);
					totalSize += size;
					thisSize += size;
					totalCount++;
				}
				if(match.isReverseExist()){
					size = rend - rstart + 1;
					addToPosCount(posCount, rstart, rend);
					totalSize += size;
					thisSize += size;
					totalCount++;
				}
				match.setCoverageSize(thisSize);
			}
		}
		// Integer average; the list is non-empty because output calls this only when it counted
		// matches.
		matchStatistics.setAverageAmpliconSize(totalSize/totalCount);
		List<Integer> firmPos = new ArrayList<Integer>();
		for(int pos: posCount.keySet()){
			if(posCount.get(pos) >= COVERAGE_CUTOFF){
				firmPos.add(pos);
			}
		}
		List<Integer> questionPos = new ArrayList<Integer>();
		for(int pos: misMatchPosCount.keySet()){
			// Questionable means the mismatches outnumber the coverage left after subtraction and
			// that coverage is still at least 10: 15 mismatches against 12 qualifies.
			if((misMatchPosCount.get(pos) > posCount.get(pos)) && posCount.get(pos) >= COVERAGE_CUTOFF){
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
	 * These exact names skip the exon-boundary clamping in fillMatchStatistics.
	 */
	private static boolean specialType(String type, String locus) {
		if(type.equals("A*24:232N") || type.equals("A*23:11N") || type.equals("A*68:18N") || type.equals("A*26:25N") || 
				type.equals("B*15:79N") || type.equals("C*08:36N") || type.equals("C*12:84N") || type.equals("C*08:89N")){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * Each substitution, insertion or deletion inside 1..exonSize moves one count from coverage to
	 * the mismatch map; those at query positions up to PRIMER_SIZE are ignored, since masked
	 * primer bases are N.
	 */
	public static void addInDiscrepenies(List<Discrepancy> discrepencies,
			Map<Integer, Integer> posCount, Map<Integer, Integer> misMatchPosCount) {
		for(Discrepancy d: discrepencies){
			if(!posCount.containsKey(d.getTargetPosition())){
				continue;
			}
			int count;
			if(d.getQueryPosition() <= (INGNORE_MISMATCH_AT_PRIMER_SITE ? PRIMER_SIZE : 0)){
				continue;
			}
			count = posCount.get(d.getTargetPosition()) - 1;
			posCount.put(d.getTargetPosition(), count);
			if(!misMatchPosCount.containsKey(d.getTargetPosition())){
				misMatchPosCount.put(d.getTargetPosition(), 0);
			}
			count = misMatchPosCount.get(d.getTargetPosition()) + 1;
			misMatchPosCount.put(d.getTargetPosition(), count);
		}
	}


	/**
	 * Four tab-led columns that follow the support and perfect counts in the table row.
	 */
	private static String getStatistics(MatchStatistics matchStatistics) {
		String output = "\t" + matchStatistics.getAverageAmpliconSize();
		output += "\t" + matchStatistics.getNumPosGoodCoverage();
		output += "\t" + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos());
		output += "\t" + matchStatistics.getNumPairsUnique();
		return output;
	}


	public static String getSeqFromFile(String hap, Map<String, String> inputSequences){
		return inputSequences.get(hap);
	}
	
	
	
	/**
	 * Draws up to AMPLICON_TO_DRAW pairs, longest covered first, as one 4-pixel-spaced row each.
	 * Every hit is widened to the full read by adding its unaligned ends, scaled by width /
	 * exonSize. With width 1000, exonSize 270, target start 50 and query start 3, x1 = round(1000
	 * / 270 * 48) = 178. The masked primer part is drawn in yellow.
	 */
	private static void drawAmplicons(List<OneMatch> alllist, int exonSize, int count, BufferedImage bufferedImage,
			Graphics2D graphics2D, Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {

		int length = exonSize;
		Color[] colors = new Color[]{Color.DARK_GRAY, Color.LIGHT_GRAY};
		Color c;
		
		List<OneMatch> list = orgnizeMatches(alllist, exonSize);
		
		int x1;
		int y1;
		int x2;
		int x0;
		
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count-1) * IMAGE_HEIGHT;
		int index = 1;
		for(OneMatch match: list){
			c = colors[index % 2];
			graphics2D.setColor(c);
			if(match.isForwardExist()){
				x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(length).doubleValue() * (match.getForwardTargetStart() - match.getForwardStart() + 1)).floatValue());
				y1 = yBase - INDEX_POSITION + index * 4;
				x2 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(length).doubleValue() * (match.getForwardTargetEnd() + mp.getReadSize() - match.getForwardEnd())).floatValue());
				if(mp.isPrimerMaskOff()){
					x0 = x1 + Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(length).doubleValue() * PRIMER_SIZE).floatValue());
					graphics2D.setColor(Color.YELLOW);
					graphics2D.drawLine(x1, y1, x0, y1);
					graphics2D.setColor(c);
					graphics2D.drawLine(x0, y1, x2, y1);
				}else{
					graphics2D.drawLine(x1, y1, x2, y1);
				}
			}
			if(match.isReverseExist()){
				x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(length).doubleValue() * (match.getReverseTargetStart() - mp.getReadSize() + match.getReverseEnd())).floatValue());
				y1 = yBase - INDEX_POSITION + index * 4;
				x2 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(length).doubleValue() * (match.getReverseTargetEnd() + match.getReverseStart() - 1)).floatValue());
				if(mp.isPrimerMaskOff()){
					x0 = x2 -Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(length).doubleValue() * PRIMER_SIZE).floatValue());
					graphics2D.setColor(c);
					graphics2D.drawLine(x1, y1, x0, y1);
					graphics2D.setColor(Color.YELLOW);
					graphics2D.drawLine(x0, y1, x2, y1);
				}else{
					graphics2D.drawLine(x1, y1, x2, y1);
				}
			}
			drawMismatchPos(yBase, exonSize, bufferedImage, match, graphics2D, index, inputSequences, hapSeq, mp);
			index++;
			if(index > AMPLICON_TO_DRAW){
				break;
			}
		}
	}


	/**
	 * Only pairs with both ends are marked, and pairs with a one-base query span on either end are
	 * skipped. Ticks come from unaligned read overhangs and from cross_match discrepancies, each
	 * coloured by base; later entries at the same position replace earlier ones.
	 */
	private static void drawMismatchPos(int yBase, int exonSize, BufferedImage bufferedImage, OneMatch match,
			Graphics2D graphics2D, int index, Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {
		int y1 = yBase - INDEX_POSITION + index * 4;
		if(!match.isForwardExist() || !match.isReverseExist()){
			return;
		}
		int x1 = match.getForwardStart();
		int x2 = match.getForwardEnd();
		int x3 = match.getReverseStart();
		int x4 = match.getReverseEnd();

		if(x1==x2 || x3==x4){
			return;
		}
		String forwardSeq = getSeqFromFile(match.getForwardFullName(), inputSequences);
		String reverseSeq = getSeqFromFile(match.getReverseFullName(), inputSequences);
		
		//find mismatch and then draw
		int t1 = match.getForwardTargetStart();
		int t2 = match.getForwardTargetEnd();
		int t3 = match.getReverseTargetStart();
		int t4 = match.getReverseTargetEnd();
		Map<Integer, String> misMatches=new LinkedHashMap<Integer, String>();
		findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2, false, mp, t3, t4);
		findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4, true, mp, t1, t2);
		addMismatches(misMatches, match.getForDiscrepencies(), false);
		addMismatches(misMatches, match.getRevDiscrepencies(), true);
		int x;
		int y;
		for(Integer pos: misMatches.keySet()){
			y = yBase - INDEX_POSITION + index * 4;
			x = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(exonSize).doubleValue() * pos).floatValue());
			graphics2D.setColor(getBaseColor(misMatches.get(pos)));
			graphics2D.drawLine(x, y-1, x, y+1);
		}
		
	}


	/**
	 * Reverse-hit bases are reverse-complemented so that the tick colour matches the reference
	 * strand.
	 */
	private static void addMismatches(Map<Integer, String> misMatches, List<Discrepancy> forDiscrepencies, boolean isRevComp) {
		for(Discrepancy d: forDiscrepencies){
			if(isRevComp){
				misMatches.put(d.getTargetPosition(), StringUtils.revCompSeq(d.getQueryBase()));
			}else{
				misMatches.put(d.getTargetPosition(), d.getQueryBase());
			}
		}
	}


	/**
	 * Endpoints of either hit are excluded by the strict comparisons.
	 */
	private static boolean isInMatchRegion(Integer pos, OneMatch match) {
		int t1 = match.getForwardTargetStart();
		int t2 = match.getForwardTargetEnd();
		int t3 = match.getReverseTargetStart();
		int t4 = match.getReverseTargetEnd();
		if(pos>t1 && pos <t2){
			return true;
		}else if(pos > t3 && pos < t4){
			return true;
		}else{
			return false;
		}
		
	}


	/**
	 * A, T, C and G get their own colours, and anything else is light gray.
	 */
	private static Color getBaseColor(String base) {
		if(base.equals("A")){
			return Color.GREEN;
		}
		if(base.equals("T")){
			return Color.RED;
		}
		if(base.equals("C")){
			return Color.BLUE;
		}
		if(base.equals("G")){
			return Color.ORANGE;
		}
		return Color.LIGHT_GRAY;
	}


	/**
	 * Compares the read bases outside the aligned query span with the reference, skipping N on
	 * either side and positions the mate's hit already covers. Found mismatches are stored at
	 * 1-based reference positions. Forward read index i maps to reference index t1 - x1 + i, so
	 * with x1 = 4 and t1 = 10, i = 0 lands on index 6, that is position 7. The read must be at
	 * least readSize long or charAt throws.
	 */
	private static void findMismatches(Map<Integer, String> misMatches, String seq, String hapSeq, int x1, int x2, int t1, int t2, 
			boolean isReverseComp, MatchParameters mp, int t3, int t4) {
		if(!isReverseComp){
			//left side
			for(int i = 0; i < x1-1; i++){
				char s = seq.charAt(i);
				int targetIndex = t1-x1+i;
				if(targetIndex < 0){
					continue;
				}
				char h = hapSeq.charAt(targetIndex);
				if(s!=h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4)){
					misMatches.put(targetIndex+1, String.valueOf(s));
				}
			}
			//right side
			for(int i = x2; i < mp.getReadSize(); i++){
				char s = seq.charAt(i);
				int targetIndex = t2+(i-x2);
				if(targetIndex > hapSeq.length() - 1){
					continue;
				}
				char h = hapSeq.charAt(targetIndex);
				if(s!=h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4)){
					misMatches.put(targetIndex+1, String.valueOf(s));
				}
			}
		}else{
			//left side
			for(int i = 0; i < x1-1; i++){
				// Reverse reads are complemented base by base, and their left overhang maps upward
				// from the hit end.
				char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
				int targetIndex = t2+(x1-i)-2;
				if(targetIndex > hapSeq.length() - 1){
					continue;
				}
				char h = hapSeq.charAt(targetIndex);
				if(s!=h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4)){
					misMatches.put(targetIndex+1, String.valueOf(s));
				}
			}
			//right side
			for(int i = x2; i < mp.getReadSize(); i++){
				char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
				int targetIndex = t1-(i-x2)-2;
				if(targetIndex < 0){
					continue;
				}
				char h = hapSeq.charAt(targetIndex);
				if(s!=h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4)){
					misMatches.put(targetIndex+1, String.valueOf(s));
				}
			}
		}
		
	}


	/**
	 * t3 and t4 are 1-based inclusive hit bounds, compared here against a 0-based index.
	 */
	private static boolean outsideOtherStrandsMatchRegion(int targetIndex, int t3, int t4) {
		if(targetIndex >= t3 -1 && targetIndex <= t4-1){
			return false;
		}
		return true;
	}


	/**
	 * Takes the first 101 matches of the list and orders them by coverage size from longest down;
	 * ties keep list order.
	 */
	private static List<OneMatch> orgnizeMatches(List<OneMatch> list, int exonSize) {
		Map<Integer, List<OneMatch>> sortedMatches = new HashMap<Integer, List<OneMatch>>();
		List<OneMatch> sortedList = new ArrayList<OneMatch>();
		
		int size;
		
		int count = 0;
		for(OneMatch match: list){
			size = match.getCoverageSize();
			if(!sortedMatches.containsKey(size)){
				sortedMatches.put(size, new ArrayList<OneMatch>());
			}
			sortedMatches.get(size).add(match);
			count++;
			if(count > AMPLICON_TO_DRAW){
				break;
			}
		}
		Object[] num = sortedMatches.keySet().toArray();
		Arrays.sort(num);
		for(int i = num.length-1; i >= 0; i--){
			sortedList.addAll(sortedMatches.get(num[i]));
		}
		return sortedList;
	}


	/**
	 * Scales bar heights so the tallest bar is two thirds of 400 pixels once the maximum exceeds
	 * 50 (max 200 gives 1.33 pixels per read); otherwise 75 reads fill the height. Bars rise from
	 * just above the sequence bar.
	 */
	public static void drawDeepth(Map<Integer, Integer> posCount, int exonSize, int count, BufferedImage bufferedImage, Graphics2D graphics2D, String output) {
		int length = exonSize;
		int countMax = getCountMax(posCount);
		double depthUnit = 0;
		if(countMax > 50){
			depthUnit = new Double(DEEPTH_HEIGHT)/new Double(countMax*1.5);
		}else{
			depthUnit = new Double(DEEPTH_HEIGHT)/new Double(75);
		}
		graphics2D.setColor(Color.LIGHT_GRAY);
		int x1;
		int y1;
		int y2;
	
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count-1) * IMAGE_HEIGHT;
		for(Integer pos: posCount.keySet()){
			x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(length).doubleValue() * pos).floatValue());
			y1 = yBase - IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT;
			y2 = Math.round(new Float(depthUnit * posCount.get(pos)).floatValue());
			graphics2D.drawLine(x1, y1-y2, x1, y1);
		}
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString(" coverage max=" + countMax, 1, yBase - LABEL_POSITION);
		graphics2D.drawString(output, 1, yBase - LABEL_POSITION + 10);
		
	}


	/**
	 * Returns 0 for an empty map.
	 */
	public static int getCountMax(Map<Integer, Integer> posCount) {
		int max = 0;
		for(Integer count: posCount.values()){
			if(count > max){
				max = count;
			}
		}
		return max;
	}


	/**
	 * Covers start..end inclusive; positions missing from the map, outside 1..exonSize, are
	 * ignored, which clips hits that run past the reference.
	 */
	public static void addToPosCount(Map<Integer, Integer> posCount, int start, int end) {
		int count;
		for(int i = start; i < end + 1; i++){
			if(posCount.get(i) != null){
				count = posCount.get(i) + 1;
				posCount.put(i, count);
			}
		}
	}


	/**
	 * A LinkedHashMap, so iteration runs from position 1 upward in order.
	 */
	public static Map<Integer, Integer> initMap(int exonSize) {
		Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
		for(int i = 1; i < exonSize + 1; i++){
			posCount.put(i, 0);
		}
		return posCount;
	}

	

	/**
	 * Returns the first key, in HashMap order, whose value equals t, or null.
	 */
	private static Object getName(String t, Map<String, String> types) {
		for(String name: types.keySet()){
			if(types.get(name).equals(t)){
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
		for(String line: FileManager.readTextFile(hapFile).split("\n")){
			if(line.startsWith(">")){
				String[] items = line.substring(1).trim().split("\\s+");
				if(items.length == 1){
					types.put(items[0], items[0]);
				}else{
					types.put(items[0], items[1]);
				}
			}
		}
		return types;
	}


	/**
	 * each read at most has only one forward match and one reverse match
	 */
	private static void ParseResult(Map<String, Map<String, OneMatch>> result, 
			File matchResult, Map<String, List<String>> filteredResult, AlleleDropOffLog alleleDropOffLog,
			List<String> DPBdropTypes, List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types, File fastaFile,
			Map<String, String> inputSequences, String locus, Map<String, String> hapSequences) throws Exception {
		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		int lineCount = 0;
		boolean startRecord = false;
		OneMatch aMatch = null;
		String fullName = null;
		boolean isRevComp = false;
		String type = null;
		boolean isUnique;
		for(String line: lines){
			lineCount++;
			// Only hits for a type that filterResult kept for that pair start a record; any other
			// hit clears the state, so its discrepancy lines are dropped.
			if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12){
				String[] items = line.trim().split("\\s+");
				if(isInFilteredResult(filteredResult, items)){
					startRecord = true;
					fullName = items[4].trim();
					isRevComp = items[8].trim().equals("C");//if reverse exist, target name will be on "+", right side column	
					type = isRevComp ? items[9].trim():items[8].trim();
					isUnique = isUniqueMatch(filteredResult, items);
					aMatch = populateAmatch(fastaFile, result, alleleDropOffLog, DPBdropTypes, DPBdropGroup1Types, 
							DPBdropGroup2Types, line, inputSequences, isUnique, locus, hapSequences);
				}else{
					startRecord = false;
					aMatch = null;
					fullName = null;
					type = null;
					isRevComp = false;
				}
			}else if(startRecord && line.trim().split("\\s+").length == 5){
				populateDiscrepency(aMatch, line, fullName, locus, hapSequences.get(type));
			}
		}
	}


	/**
	 * Unique when the pair's best-type list has exactly one type; isInFilteredResult has already
	 * confirmed the key exists.
	 */
	private static boolean isUniqueMatch(Map<String, List<String>> filteredResult, String[] items) {
		String name = items[4].trim().substring(0, items[4].trim().length() - 2);
		if(filteredResult.get(name).size() == 1){
			return true;
		}
		return false;
	}


	private static boolean isInFilteredResult(Map<String, List<String>> filteredResult, String[] items) {
		String name = items[4].trim().substring(0, items[4].trim().length() - 2);
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim():items[8].trim();
		if(filteredResult.containsKey(name)){
			if(filteredResult.get(name).contains(type)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A first field longer than one character carries a count from its third character on, so
	 * "D-3" gives 3. The third field looks like "A(25)", giving base "A" and quality 25, and the
	 * second and fourth fields are the query and target positions.
	 */
	private static Discrepancy generateDiscrepancy(String[] item) {
		int count = 1;
		if(item[0].trim().length() > 1){
			count = new Integer(item[0].trim().substring(2));
		}
		String base = item[2].trim().substring(0, item[2].indexOf("("));
		int qual = new Integer(item[2].trim().substring(item[2].indexOf("(")+1, item[2].indexOf(")")));
		Discrepancy dis = new Discrepancy(item[0].charAt(0), count, new Integer(item[1]), base, 
				qual, new Integer(item[3]), item[4].trim());
		return dis;
	}
	
	private static void populateDiscrepency(OneMatch match, String line,
			String fullName, String locus, String hapSequence) {
		String[] items = line.trim().split("\\s+");
		if(items[0].charAt(0) != 'S' && items[0].charAt(0) != 'I'
				&& items[0].charAt(0) != 'D'){
			return;
		}
		Discrepancy dis = generateDiscrepancy(items);
		if(locus.indexOf(EXON23)>0){
			resetDisTargetIndex(dis, hapSequence);
		}
		if(match.getForwardFullName() != null && match.getForwardFullName().equals(fullName)){
			match.addForDiscrepencies(dis);
		}else if(match.getReverseFullName() != null && match.getReverseFullName().equals(fullName)){
			match.addRevDiscrepencies(dis);
		}else{
			System.out.println("error in parsing discrep !!!!!!!!!!!!");
		}
	}
	
	/**
	 * With the separator at 0-based index 270, a target position of 290 becomes 280.
	 */
	private static void resetDisTargetIndex(Discrepancy dis, String hapSeq) {
		int index = hapSeq.indexOf(EXON_SEPERATOR);
		if(index < 0){
			return;
		}
		if(dis.getTargetPosition() > index){
			dis.setTargetPosition(dis.getTargetPosition() - EXON_SEPERATOR.length());
		}
	}


	/**
	 * Variant used for anchor alignments, where no separator shift applies.
	 */
	private static void populateDiscrepency(OneMatch match, String line,
			String fullName) {
		String[] items = line.trim().split("\\s+");
		if(items[0].charAt(0) != 'S' && items[0].charAt(0) != 'I'
				&& items[0].charAt(0) != 'D'){
			return;
		}

		Discrepancy dis = generateDiscrepancy(items);
		
		if(match.getForwardFullName() != null && match.getForwardFullName().equals(fullName)){
			match.addForDiscrepencies(dis);
		}else if(match.getReverseFullName() != null && match.getReverseFullName().equals(fullName)){
			match.addRevDiscrepencies(dis);
		}else{
			System.out.println("error in parsing discrep !!!!!!!!!!!!");
		}
	}

	/**
	 * Gets or creates the OneMatch for this type and pair and fills the end this hit belongs to;
	 * the shared flag follows the latest hit. Reverse hits take their target start and end from
	 * fields 12 and 11. A one-sided DPB1 or DRB1*07 drop-off pair receives a synthetic forward hit
	 * on the mate read, whose name differs in its last character, 1 or 2. A real forward hit seen
	 * later overwrites the synthetic values.
	 */
	private static OneMatch populateAmatch(File fastaFile, Map<String, Map<String, OneMatch>> result, AlleleDropOffLog alleleDropOffLog, 
			List<String> DPBdropTypes, List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types, String line,
			Map<String, String> inputSequences, boolean isUnique, String locus, Map<String, String> hapSequences) {
		String[] items = line.trim().split("\\s+");
		String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
		String name = thisRead.substring(0, thisRead.length() - 2);
		String fullName = items[4].trim();
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim():items[8].trim();
		if(!result.containsKey(type)){
			result.put(type, new HashMap<String, OneMatch>());
		}
		Map<String, OneMatch> matches = result.get(type); 
		if(!matches.containsKey(name)){
			OneMatch aMatch = new OneMatch();
			aMatch.setName(name);
			matches.put(name, aMatch);
		}
		OneMatch aMatch = matches.get(name);
		if(isUnique){
			aMatch.setSharedMatch(false);
		}else{
			aMatch.setSharedMatch(true);
		}
		
		if(isRevComp){
			aMatch.setReverseExist(true);
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			if(locus.indexOf(EXON23) > 0){
				resetTargetIndex(hapSequences.get(type), aMatch, true);
			}
			
			if(alleleDropOffLog.isDPBdropPresent() && alleleDropOffLog.getNamesDPBdrop().contains(name)
					&& DPBdropTypes.contains(type) && !aMatch.isForwardExist()
					&& ((alleleDropOffLog.getNamesDPBdropGroup1().contains(name)	&& DPBdropGroup1Types.contains(type)) 
							|| (alleleDropOffLog.getNamesDPBdropGroup2().contains(name) && DPBdropGroup2Types.contains(type)))){
				aMatch.setForwardScore(30);
				aMatch.setForwardTargetStart(1);
				aMatch.setForwardTargetEnd(30);
				aMatch.setForwardExist(true);
				aMatch.setForwardFullName(fullName.substring(0, fullName.length()-1) + ((fullName.charAt(fullName.length()-1) == '1')?2:1));
				//the 30bp forward match starts 12 bases before the stable motif of the mate read
				String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), inputSequences);
				// The motif's index minus 12 gives the start, and the end is 29 bases later,
				// making the synthetic hit 30 bases long.
				aMatch.setForwardStart(forwardSeq.indexOf(DPB1_DROP_STABLE)-12);
				aMatch.setForwardEnd(aMatch.getForwardStart() + 29);
			}
			if(alleleDropOffLog.isDRB107Present() && alleleDropOffLog.getNamesDRB07().contains(name) && type.indexOf("DRB1*07") > -1
					&& !aMatch.isForwardExist()){
				aMatch.setForwardExist(true);
				aMatch.setForwardScore(alleleDropOffLog.getNameDRB07MoreCoverage().contains(name)&&!inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION:DRB1_07_STABLE_SIZE);
				aMatch.setForwardTargetStart(1);
				aMatch.setForwardTargetEnd(alleleDropOffLog.getNameDRB07MoreCoverage().contains(name)&&!inExcludingList(type)?DRB1_07_STABLE_SIZE_EXTENSION:DRB1_07_STABLE_SIZE);
				aMatch.setForwardFullName(fullName.substring(0, fullName.length()-1) + ((fullName.charAt(fullName.length()-1) == '1')?2:1));
				String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), inputSequences);
				// With the motif at read index 30 the start is 30 - 5 + 1 = 26, and the end
				// becomes 47 for the 22-base size or 72 for the 47-base size.
				aMatch.setForwardStart(forwardSeq.indexOf(DRB1_07_SPECIFIC)-DRB1_07_STABLE_SIZE/4+1);//DRB1_07_STABLE_SIZE/4=5
				if(aMatch.getForwardScore() == DRB1_07_STABLE_SIZE_EXTENSION){
					aMatch.setForwardEnd(aMatch.getForwardStart() + DRB1_07_STABLE_SIZE_EXTENSION - 1);
				}else{
					aMatch.setForwardEnd(aMatch.getForwardStart() + DRB1_07_STABLE_SIZE - 1);
				}
			}
		}else{
			aMatch.setForwardExist(true);
			aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			aMatch.setForwardFullName(fullName);
			aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
			aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
			aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
			aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
			if(locus.indexOf(EXON23) > 0){
				resetTargetIndex(hapSequences.get(type), aMatch, false);
			}
		}
		return aMatch;
	}
	
	/**
	 * Moves hits that start past the separator left by its length so their coordinates fit the
	 * separator-free sequence: with the separator at index 270, a reverse hit at 300-350 becomes
	 * 290-340.
	 */
	private static void resetTargetIndex(String hapSeq, OneMatch match, boolean isRevComp) {
		int index = hapSeq.indexOf(EXON_SEPERATOR);
		if(index < 0){
			return;
		}
		if(isRevComp && match.getReverseTargetStart() > index){
			match.setReverseTargetStart(match.getReverseTargetStart()-EXON_SEPERATOR.length());
			match.setReverseTargetEnd(match.getReverseTargetEnd()-EXON_SEPERATOR.length());
		}
		if((!isRevComp) && match.getForwardTargetStart() > index){
			match.setForwardTargetStart(match.getForwardTargetStart()-EXON_SEPERATOR.length());
			match.setForwardTargetEnd(match.getForwardTargetEnd()-EXON_SEPERATOR.length());
		}
	}


	/**
	 * Exact name match against the three excluded types.
	 */
	private static boolean inExcludingList(String type) {
		for(int i = 0; i < DRB1_07_SPECIFIC23_EXCLUDING.length; i++){
			if(type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i])){
				return true;
			}
		}
		return false;
	}


	/**
	 * Turns each header line into a pair name, generated name minus its last two characters.
	 */
	private static List<String> addDRB107SpecificReads(String[] log) {
		List<String> names = new ArrayList<String>();
		String name;
		String thisRead;
		for(String line: log){
			if(!line.trim().startsWith(">")){
				continue;
			}
			thisRead = ConvertFastaQdataMiSeq.generateName(line.trim().substring(1));
			name = thisRead.substring(0, thisRead.length() - 2);
			names.add(name);
		}
		return names;
	}


	/**
	 * Collects header names without ">".
	 */
	private static List<String> addDPBdropTypes(String[] log) {
		List<String> names = new ArrayList<String>();
		String name;
		for(String line: log){
			if(!line.trim().startsWith(">")){
				continue;
			}
			name = line.trim().substring(1);
			names.add(name);
		}
		return names;
	}


	/**
	 * Aligns the reads chunk to the reference with fixed masklevel and minmatch settings and the
	 * configured minimum score and penalty, sending output to a temporary file that the caller
	 * parses and deletes.
	 */
	private static File runCrossMatch(File fastaFile, File hapFile, MatchParameters mp) throws Exception{
		File tmpFile = File.createTempFile("out", "txt");
        tmpFile.deleteOnExit();
        String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 60 -minscore " + mp.getMatchMinScore() + 
        		" -discrep_lists " + " -penalty " + mp.misPenalty + " " + 
        		fastaFile.getAbsolutePath() + " " + hapFile.getAbsolutePath() + " > " + tmpFile.getAbsolutePath();
        String[] commandArray = { "bash", "-c", cmd };
        SystemCommand command = new SystemCommand(commandArray, null, false);
        System.out.println("running cross_match...");
        command.makeItSo();
        System.out.println("done cross_match...");
        return tmpFile;
	}

	/**
	 * Runs the command and waits; an I/O error or interruption ends the JVM with status 1.
	 */
	public static void excuteCommand(String[] cmd){
		String data = null;
		Process proc = null;
	    try {
	             proc = Runtime.getRuntime().exec(cmd);
	             proc.waitFor();
	             proc = null;
	    } catch (IOException ioe) {
	             System.err.println("an I/O error occurs"+ioe.toString());
	             System.exit(1);
	        } catch (InterruptedException e) {
	             System.err.println("Interrupted waiting for process!");
	             System.exit(1);
	    }
	}
	
	/**
	 * 1000 pixels wide and ten 1000-pixel bands tall, in 15-bit RGB.
	 */
	public static BufferedImage initializeBufferedImage(int exonSize) {

		BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT*IMAGE_TO_DRAW, BufferedImage.TYPE_USHORT_555_RGB);
		return bufferedImage;
	}

	
	/**
	 * Chooses the tick spacing: 270 reduces to 2.7 after two divisions by ten, which is at most 5,
	 * so it returns 100 / 2 = 50; 80 gives 8, so 10; 30 gives 3 and 10 / 2 = 5; lengths up to 5
	 * give 1.
	 */
	public static double getUnit(int length) {
		double num = (double)length;
		if(length <= 5){
			return 1;
		}
		int i = 0;
		while(num > 10){
			i++;
			num = new Double(length/Math.pow(10, i));
		}
		if(num > 5){
			return Math.pow(10, i);
		}
		int j = 1;
		while(num*j*2 < 5){
			j++;
		}
		return Math.pow(10, i)/new Double(j*2);
	}
	

	/**
	 * Clears the whole image to white before anything is drawn.
	 */
	public static Graphics2D initializeGraphics2D(BufferedImage bufferedImage) {

		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return graphics2D;
	}


	/**
	 * yBase is the bottom of band count (count 0 gives 1000). Draws the bar, end marks and labels,
	 * then a tick every getUnit positions. The last tick keeps its label only when at least half a
	 * unit remains: for 270 with unit 50 the "250" label is left out, because 20 < 25, and "270"
	 * is drawn right-aligned.
	 */
	public static void drawSequence(Map<Integer, Integer> posCount, int exonSize, int count, BufferedImage bufferedImage,
			Graphics2D graphics2D, String hap) {
		
		int length = exonSize;
		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) *IMAGE_HEIGHT;
		graphics2D.draw3DRect(0, yBase-IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, yBase-IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, yBase-IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) *IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1 " + hap, 1, yBase-INDEX_POSITION);
		graphics2D.drawLine(bufferedImage.getWidth()-1, yBase-IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth()-1, bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) *IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth()-new Integer(length).toString().length()*LETTER_WIDTH, yBase-INDEX_POSITION);

		double unit = getUnit(exonSize);
		int num = new Double(exonSize/unit).intValue();
		int x = 0;
		String index = null;
		for(int i = 1; i <= num; i++){
			x = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(length).doubleValue() * unit * i).floatValue());
			index = new Double(unit * i).intValue() + "";
			graphics2D.drawLine(x, yBase-IMAGE_SEQUENCE_POSITION, x, yBase-IMAGE_SEQUENCE_POSITION+IMAGE_SEQUENCE_BAR_HEIGHT);
			if((i < num) || (i == num && (length - unit*num) >= unit/2)){
				graphics2D.drawString(index, x, yBase-INDEX_POSITION);
			}
		}
	}

	/**
	 * Uses the first registered JPEG writer; I/O errors are printed rather than thrown, and the
	 * stream and writer are released either way.
	 */
	public static void writeImageToFile(BufferedImage bufferedImage, File imageFile) {
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try {
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fileImageOutputStream != null){
				try {
					fileImageOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(imageWriter != null){
				imageWriter.dispose();
			}
		}
	}
}
