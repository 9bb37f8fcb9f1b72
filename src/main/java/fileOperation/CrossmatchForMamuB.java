/*
 * Types a sample's paired reads against sets of reference sequences. For each reference FASTA in a
 * directory, it aligns the reads with the external cross_match program, keeps each read pair's
 * best-scoring types, and ranks types by per-position coverage. startType masks the reads once,
 * into a temp file and into an in-memory name-to-sequence map that later steps use to fetch mate
 * sequences. Each reference file is then collapsed by its ambiguity groups, and reads carrying
 * certain motifs are logged so that forward hits can be synthesized. getCrossMatchRecords then
 * fills a map from type to read pair to OneMatch. output turns that map into MatchStatistics,
 * writes summary and ranked rows plus optional alignments, and draws one JPEG per reference file.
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

public class CrossmatchForMamuB {
	/**
	 * Number of leading read bases treated as primer: they become N when masking is on,
	 * discrepancies at query positions up to this value are left out of coverage counts, and this
	 * width is drawn yellow on amplicon bars.
	 */
	private static final int PRIMER_SIZE = 18;
	/**
	 * Minimum support count a type needs for a ranked row in output; with roundNum 1 a paired
	 * match adds 2 to that count and a single-strand match adds 1.
	 */
	private static final int MIN_HIT = 10;
	/**
	 * Marker that filterResult and ParseResult use to accept a cross_match line as an alignment
	 * summary; it must occur after the first character and the line must have at least 12
	 * whitespace tokens.
	 */
	static String LABEL = "000000";
	/**
	 * Suffix of the ambiguity-group file looked up beside each reference FASTA, e.g. DPB1-exon2.fa
	 * is paired with DPB1-exon2-hap-amb.txt.
	 */
	static String HAP_AMB_TXT = "-hap-amb.txt";
	/**
	 * Depth at which a position counts as well covered; it is also the divisor for the one-digit
	 * depth rows in outputAlignments, where depth 37 prints 3 and any depth from 90 up prints 9.
	 */
	static int COVERAGE_CUTOFF = 10;

	/**
	 * Number of IMAGE_HEIGHT slots stacked in one image; summaryResult also uses it as the result
	 * count past which groups with less than full coverage may end the listing.
	 */
	static int IMAGE_TO_DRAW = 10;
	private static final int IMAGE_HEIGHT = 1000;
	private static final int IMAGE_SEQUENCE_POSITION = 450;
	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int INDEX_SPACE = 16;
	/**
	 * Distance above a slot's bottom edge for the position labels; amplicon rows start just below
	 * it, at 4 pixels per row index.
	 */
	private static final int INDEX_POSITION = 424;
	private static final int LETTER_WIDTH = 8;
	/**
	 * Pixel height that depth bars are scaled against in drawDeepth.
	 */
	private static final int DEEPTH_HEIGHT = 400;
	private static final int LABEL_POSITION = 650;
	/**
	 * Cap on amplicon rows drawn per slot; each row is 4 pixels high, so 100 rows fill 400 pixels.
	 */
	private static final int AMPLICON_TO_DRAW = 100;
	private static final int AMPLICON_HEIGHT = 400;
	/**
	 * A read containing this motif is logged for the DRB1*07 path, and the motif's index in the
	 * mate read fixes the query start of the synthesized forward hit.
	 */
	private static String DRB1_07_SPECIFIC = "TTCCTGTGGCAGGG";
	private static String DPB1_DROP_SPECIFIC = "GTG.ACCAGTT";
	/**
	 * Any of the three case motifs flags a read or a reference type for the DPB1 path; GROUP1 and
	 * GROUP2 are CASE1 and CASE2 with a leading C, and a read's group must match its type's group
	 * before a forward hit is synthesized.
	 */
	private static String DPB1_DROP_CASE1 = "GTGTACCAGTT";
	private static String DPB1_DROP_CASE2 = "GTGCACCAGTT";
	private static String DPB1_DROP_CASE3 = "GTGGACCAGTT";
	/**
	 * Located in the mate read to place a synthesized DPB1 forward hit: its index minus 12 becomes
	 * the query start.
	 */
	private static String DPB1_DROP_STABLE = "CCAGTT";
	private static String DPB1_DROP_GROUP1 = "CGTGTACCAGTT";
	private static String DPB1_DROP_GROUP2 = "CGTGCACCAGTT";
	private static String DPB1_DROP_SPECIAL1 = "AGTGTACCAGTT";
	private static String DPB1_DROP_SPECIAL2 = "CGTGGACCAGTT";
	
	/**
	 * A drop-off path is switched on for a locus only when more than this many read names were
	 * flagged.
	 */
	private static final int COUNT_CUTOFF = 25;
	
	/**
	 * Target end and score of a synthesized DRB1*07 forward hit; the 47 extension is used instead
	 * when the read also carries SPECIFIC2 and SPECIFIC3 and the type is not in the exclusion
	 * list.
	 */
	private static final int DRB1_07_STABLE_SIZE = 22;
	private static String DRB1_07_SPECIFIC2 =  "AAGTATAAGTGTCATTT";
	private static String DRB1_07_SPECIFIC3 =  "TTCAACGGG";
	private static final int DRB1_07_STABLE_SIZE_EXTENSION = 47;
	/**
	 * Types that never receive the 47-base extension; they are matched by exact string equality.
	 */
	private static final String [] DRB1_07_SPECIFIC23_EXCLUDING =  {"DRB1*07:22", "DRB1*07:01:02", "DRB1*07:21"};
	
	/**
	 * Cap on ranked rows per locus in output; output also stops at the first coverage group that
	 * holds more types than this.
	 */
	private static final int RESULT_NUM_OUTPUT = 20;
	
	private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT = 5;
	
	private static final boolean INCLUDE_BRIDGE_READS = true;

	private static final int EXON_BOUNDARY = 270;
	
	/**
	 * Lines per piece given to split. Because the value is even, each two-line header/sequence
	 * record stays within one piece, so a piece holds up to 5000 reads.
	 */
	private static final int PARTITION_SIZE = 10000;
	
	/**
	 * When true, findMismatches drops overhang mismatches that fall inside the other mate's
	 * aligned target range.
	 */
	private static final boolean INGNORE_MISMATCH_AT_PRIMER_SITE = true;
	
	
	/**
	 * Expects nine arguments in this order: read FASTA, directory of reference FASTAs, output
	 * table, image directory, sample name, cross_match minimum score, read length, align flag and
	 * primer-mask flag. Each boolean is true only for the text true in any letter case.
	 */
	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputFile = new File(args[2]);
		File outputImageRoot =  new File(args[3]);
		String name = new String(args[4]);
		int matchMinScore = new Integer(args[5]);
		int readSize =  new Integer(args[6]);
		boolean alignType = new Boolean(args[7]);
		boolean isPrimerMaskOff = new Boolean(args[8]);
		MatchParameters mp = new MatchParameters();
		mp.setMatchMinScore(matchMinScore);
		mp.setReadSize(readSize);
		mp.setAlignType(alignType);
		mp.setPrimerMaskOff(isPrimerMaskOff);
		// Console text: after startType returns, it holds the summary rows and alignments that
		// output routes into it.
		StringBuilder sb = new StringBuilder();
		
		long startTime = System.currentTimeMillis();
		startType(fastaFile, hapTypeRoot, outputFile, outputImageRoot, name,
				sb, mp);
		
		System.out.println(sb.toString());
	}
	
	
	/**
	 * Masks and indexes the reads once, then runs the full typing pass for each reference FASTA in
	 * hapTypeRoot. Per-locus tables are gathered in sbAll and written to outputFile only after
	 * every reference file is done.
	 */
	public static void startType(File fastaFile, File hapTypeRoot, File outputFile,
			File outputImageRoot, String name, StringBuilder sb, MatchParameters mp) throws Exception {
		// totalMemory is the heap the JVM has reserved, not the part in use; the value is printed
		// in GiB.
		System.out.println("memory usage 000: " + Runtime.getRuntime().totalMemory()/(1024*1024*1024.0));
		Map<String, String> inputSequences = new HashMap<String, String> ();
		File newFasta = getSequenceFromFastaAndMaskPrimer(fastaFile, inputSequences, mp.isPrimerMaskOff());
		
		StringBuilder sbAll = new StringBuilder();
		// The order of listFiles is unspecified, so loci can appear in any order in the table;
		// only names ending in fa are processed.
		for(File hapFile: hapTypeRoot.listFiles()){
			if(!hapFile.getName().endsWith("fa"))
				continue;
			long startTime = System.currentTimeMillis();
			System.out.println("memory usage start haptype: " + Runtime.getRuntime().totalMemory()/(1024*1024*1024.0));
			// A fresh log is made for each reference file and is filled only for DPB1-exon2 and
			// DRB1345-exon2 files, so no other locus gets synthesized forward hits.
			AlleleDropOffLog alleleDropOffLog = new AlleleDropOffLog();
			if(hapFile.getName().startsWith("DPB1-exon2") || hapFile.getName().startsWith("DRB1345-exon2")){
				populateAlleleDropOffLog (inputSequences, alleleDropOffLog, hapFile.getName());
			}
			
			// The three-character .fa suffix is replaced, so DPB1-exon2.fa pairs with
			// DPB1-exon2-hap-amb.txt in the same directory.
			File hapAmbFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length()-3) + HAP_AMB_TXT);
			Map<String, String> hapNames = new HashMap<String, String> ();
			if(hapAmbFile.exists()){
				System.out.println("parse hap amb file " + hapAmbFile.getName());
				populateHapAmbNames(hapNames, hapAmbFile);
			}
			sbAll.append("\n---------" + hapFile.getName());
			sb.append("\n");	
			
			// This collapsed reference is the subject file given to cross_match, so the type names
			// in the alignments are group names where a group exists.
			File tmpFile = organizeFastaByHap(hapNames, hapFile);
			tmpFile.deleteOnExit();
			
			
			//merge hap and amb type
			Map<String, String> sequences = organizeSequenceFromFasta(hapNames, hapFile);
			
			// Reference types that carry the DPB1 motifs; these lists stay empty unless enough
			// reads were flagged.
			List<String> DPBdropTypes = new ArrayList<String> ();
			List<String> DPBdropTypesGroup1 = new ArrayList<String> ();
			List<String> DPBdropTypesGroup2 = new ArrayList<String> ();
			if(alleleDropOffLog.isDPBdropPresent()){
				gatherDPB1DropTypes(sequences, DPBdropTypes, DPBdropTypesGroup1, DPBdropTypesGroup2);
			}
			
			// Exon size is the length of the second line of the collapsed reference, which is the
			// first record's sequence, so the sequence must sit on one line.
			int exonSize = FileManager.readTextFile(tmpFile).split("\n")[1].trim().length();
			sbAll.append(" exon size=" + exonSize + "\n");
			// Columns of the round-1 rows that output writes (see output).
			sbAll.append("Hap Type\t").append("#Positions w >=" + COVERAGE_CUTOFF + "x Coverage\t").
			append( "Average Amplicon Size\t").append("#Positions w >=" + COVERAGE_CUTOFF + "x Coverage\t")
			.append( "Positions w >30% mismatch\t").append("#Pairs Completely Cover Exon\t").append("index\n");
			// For sample S1 and DPB1-exon2.fa, the image is named S1-DPB1-exon2.jpg; only the text
			// before the first dot of the reference name is kept.
			File hapImageFile = new File(outputImageRoot, name + "-" + hapFile.getName().split("\\.")[0] + ".jpg");
			
			System.out.println("memory usage 1 before cross_match: " + Runtime.getRuntime().totalMemory()/(1024*1024*1024.0));
			
			Map<String, Map<String, OneMatch>> result = getCrossMatchRecords(newFasta,
					tmpFile, mp, alleleDropOffLog, DPBdropTypes, DPBdropTypesGroup1, DPBdropTypesGroup2, inputSequences, hapFile.getName());
			System.out.println("memory usage 2 after cross_match: " + Runtime.getRuntime().totalMemory()/(1024*1024*1024.0));
			
			// roundNum 1 is passed, so single-strand matches count as well as pairs. The builders
			// cross here: sbAll arrives as output's sb and receives the ranked rows, while sb
			// arrives as its sbAll and receives the summary rows and alignments.
			boolean needMoreTyping = output(result, hapFile, 1, sbAll, exonSize, hapImageFile, 
					sb, hapFile.getName(), name, inputSequences, sequences, mp);
			if(needMoreTyping){
				sbAll.append("******* further typing based on single direction match \n");
				output(result, hapFile, 1, sbAll, exonSize, hapImageFile, 
				sb, hapFile.getName(), name, inputSequences, sequences, mp);
			}
			logMethodTime("Done this type ...", 
					System.currentTimeMillis() -startTime);
			System.out.println("memory usage end haptype: " + Runtime.getRuntime().totalMemory()/(1024*1024*1024.0));

		}
		FileManager.writeTextFile(outputFile, sbAll.toString(), true);
	}


	/**
	 * Builds a type-name-to-sequence map in file order, using the same grouping as
	 * organizeFastaByHap so the keys equal the subject names cross_match reports. The first member
	 * of an ambiguity group supplies the sequence under the group name. outputAlignments uses the
	 * first entry as its anchor, so insertion order matters.
	 */
	public static Map<String, String> organizeSequenceFromFasta(Map<String, String> hapAmbNames,
			File fastaFile) throws Exception {
		Map<String, String> sequences = new LinkedHashMap<String, String> ();
		List<String> existAmbTypes = new ArrayList<String> ();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0; i<lines.length; i++){
			if(lines[i].trim().length() == 0 || !lines[i].trim().startsWith(">"))
				continue;
			// Only the first whitespace token of the header is used here, as in organizeFastaByHap,
			// so headers with extra text map to groups the same way in both.
			String name = lines[i].trim().substring(1).split("\\s+")[0].trim();
			// The sequence must be the single line after its header; a header on the last line
			// throws ArrayIndexOutOfBoundsException.
			String sequence = lines[i+1].trim();
			if(!hapAmbNames.containsKey(name)){
				sequences.put(name, sequence);
			}
			else{
				String gname = hapAmbNames.get(name);
				// If A1 and A2 both map to group G, G gets A1's sequence and A2 is skipped.
				if(!existAmbTypes.contains(gname)){
					sequences.put(gname, sequence);
					existAmbTypes.add(gname);
				}
			}
		}
		return sequences;
	}

	/**
	 * Scans every masked read for the locus motifs and records the read-pair names in the log. A
	 * path is switched on only when enough names were seen, and populateAmatch then reads these
	 * names and flags.
	 */
	private static void populateAlleleDropOffLog(Map<String, String> sequences,
			AlleleDropOffLog alleleDropOffLog, String hapName) {
		String sequence = null;
		for(String read: sequences.keySet()){
			sequence = sequences.get(read);
			if(hapName.startsWith("DPB1-exon2")){
				if(sequence.indexOf(DPB1_DROP_CASE1) > -1 || sequence.indexOf(DPB1_DROP_CASE2) > -1 
						|| sequence.indexOf(DPB1_DROP_CASE3) > -1){
					// The log key is the generateName result minus its last two characters, the
					// same key populateAmatch builds, so both mates of a pair share one name.
					String thisRead = ConvertFastaQdataMiSeq.generateName(read);
					String name = thisRead.substring(0, thisRead.length()-2);
					alleleDropOffLog.addNamesDPBdrop(name);
					if(sequence.indexOf(DPB1_DROP_GROUP1) > -1) 
						alleleDropOffLog.addNamesDPBdropGroup1(name);
					if(sequence.indexOf(DPB1_DROP_GROUP2) > -1)
						alleleDropOffLog.addNamesDPBdropGroup2(name);
					if(sequence.indexOf(DPB1_DROP_SPECIAL1) > -1)
						alleleDropOffLog.addNamesDPBdropSpecial1(name);
					if(sequence.indexOf(DPB1_DROP_SPECIAL2) > -1)
						alleleDropOffLog.addNamesDPBdropSpecial2(name);
					
				}
			}
			else if(hapName.startsWith("DRB1345-exon2")){
				if(sequence.indexOf(DRB1_07_SPECIFIC) > -1){
					String thisRead = ConvertFastaQdataMiSeq.generateName(read);
					String name = thisRead.substring(0, thisRead.length()-2);
					alleleDropOffLog.addNamesDRB07(name);
					
					// Both extra motifs must be present in the same read for the longer 47-base
					// forward hit.
					if(sequence.indexOf(DRB1_07_SPECIFIC2) > -1 && sequence.indexOf(DRB1_07_SPECIFIC3) > -1){

						alleleDropOffLog.addNameDRB07MoreCoverage(name);
					}
				}
			}
		}
		
		// The check is strict, so 26 or more names are needed at the cutoff of 25.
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
    * Writes the reads, optionally with primer masking, to a temp FASTA for cross_match and fills
    * inputSequences with the same masked text. Records must be two lines: a header, then the whole
    * sequence on one line.
    */
   private static File getSequenceFromFastaAndMaskPrimer(File fastaFile, Map<String, String> inputSequences,  boolean isPrimerMaskOff) throws Exception{
	   File tmpFile = File.createTempFile("seq", "fa");
	   tmpFile.deleteOnExit();
	   StringBuilder sb = new StringBuilder();
	   String[] lines = FileManager.readTextFile(fastaFile).split("\n");
	   // Stopping one line early keeps lines[i+1] in range; a header on the final line is dropped.
	   for(int i=0; i<lines.length-1; i++){
		   String line = lines[i].trim();
		   // The header test uses the untrimmed line, so a header with leading spaces is skipped.
		   if(lines[i].startsWith(">")){
			  
			   sb.append(line);
			   sb.append("\n");
			   sb.append(isPrimerMaskOff ? maskOffPrimerSite(PRIMER_SIZE, lines[i+1].trim()): lines[i + 1].trim());
			   sb.append("\n");
			   // The key is the whole header without >, so mate lookups by a cross_match query
			   // name succeed only when the header is that single name.
			   inputSequences.put(lines[i].trim().substring(1), isPrimerMaskOff ? maskOffPrimerSite(PRIMER_SIZE, lines[i+1].trim()): lines[i + 1].trim());
		   }
		   
	   }
	   System.out.println("input size=" + inputSequences.size());
	   FileManager.writeTextFile(tmpFile, sb.toString(), true);
	   return tmpFile;
   }
	
	/**
	 * Splits the masked reads, runs cross_match on each piece, and merges every piece into one map
	 * from type to pair name to OneMatch. The split pieces are deleted afterwards.
	 */
	private static Map<String, Map<String, OneMatch>> 
	    getCrossMatchRecords(File fastaFile, File hapFile, MatchParameters mp, AlleleDropOffLog alleleDropOffLog, 
			List<String> DPBdropTypes, List<String> DPBdropTypesGroup1, List<String> DPBdropTypesGroup2
			, Map<String, String> inputSequences, String name) throws Exception {
		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
		List<File> splitedFiles = splitFile(fastaFile);
		System.out.println("split into " + splitedFiles.size());
		long startTime = System.currentTimeMillis();
		// All pieces feed the same result map, so mates that land in two pieces still meet in one
		// OneMatch; best types, however, are chosen within each piece.
		for(File smallFile : splitedFiles){
			File matchResult = runCrossMatch(smallFile, hapFile, mp);
		
			Map<String, List<String>> filteredResult = filterResult(matchResult, mp, name);
			
			System.out.println("done filteredResult... " + filteredResult.size());
			ParseResult(result, matchResult, filteredResult, alleleDropOffLog, DPBdropTypes, DPBdropTypesGroup1, DPBdropTypesGroup2, smallFile, inputSequences);
			System.out.println("done ParseResult...");
			
		}
		for(File smallFile : splitedFiles){
			smallFile.delete();
		}
		logMethodTime("Done crossmatch and parsing ...", 
				System.currentTimeMillis() -startTime);
		return result;
	}


	/**
	 * Runs split in the input's directory and collects every file there whose name starts with the
	 * prefix. For a temp file named seq123fa, the pieces look like seq123faspaa and seq123faspab.
	 */
	private static List<File> splitFile(File fastaFile) {
		List<File> splitedFiles = new ArrayList<File>();
		String namePrefix = fastaFile.getName() + "sp";
		String cmd = "split -l " + PARTITION_SIZE + " " + fastaFile.getAbsolutePath() + " " + namePrefix;

		String[] commandArray2 = new String[]{"bash","-c", cmd };
		SystemCommand command = new SystemCommand(commandArray2, fastaFile.getParentFile(), true);
		command.makeItSo();
		// Prints the command and its exit value; the pieces are still listed whatever that value
		// is.
		System.out.println(cmd + " " + command.getExitValue());
		for(File file : fastaFile.getParentFile().listFiles()){
			// Pieces are found by the prefix given to split; any other file in the directory
			// with that prefix would be picked up too.
			if(file.getName().startsWith(namePrefix))
				splitedFiles.add(file);
		}
		
		return splitedFiles;
	}


	/**
	 * Replaces the first primerSize bases with N: with 3, ACGTAC becomes NNNTAC. A sequence
	 * shorter than primerSize throws StringIndexOutOfBoundsException.
	 */
	private static String maskOffPrimerSite(int primerSize, String originalSeq) {
		String nString = "";
		for(int i=0; i<primerSize; i++){
			nString += "N";
		}
		return nString + originalSeq.substring(primerSize);
	}

	/**
	 * Loads the elapsed milliseconds as an instant, moves it back four hours, and prints the
	 * 12-hour HOUR, MINUTE and SECOND fields in the default time zone.
	 */
	protected static void logMethodTime(String message, long time) {
		Calendar deltaCalendar = Calendar.getInstance();
		deltaCalendar.setTimeInMillis(time);
		deltaCalendar.add(Calendar.HOUR, -4);
		System.out.println(message + deltaCalendar.get(Calendar.HOUR) + ":" +
			deltaCalendar.get(Calendar.MINUTE) + ":" + deltaCalendar.get(Calendar.SECOND));
 	}

	/**
	 * Classifies reference types with the same motifs used on reads. A type joins group 2 only
	 * when it lacks the group 1 motif, whereas populateAlleleDropOffLog can place a read in both
	 * groups.
	 */
	private static void gatherDPB1DropTypes(Map<String, String> sequences,
			List<String> DPBdropTypes, List<String> DPBdropTypesGroup1, List<String> DPBdropTypesGroup2) {
		for(String name: sequences.keySet()){
			String seq = sequences.get(name);
			if(seq.indexOf(DPB1_DROP_CASE1) > -1 || seq.indexOf(DPB1_DROP_CASE2) > -1 
					|| seq.indexOf(DPB1_DROP_CASE3) > -1){
				DPBdropTypes.add(name);
			}
			if(seq.indexOf(DPB1_DROP_GROUP1) > -1){
				DPBdropTypesGroup1.add(name);
			}
			else  if(seq.indexOf(DPB1_DROP_GROUP2) > -1){
				DPBdropTypesGroup2.add(name);
			}
		}
			
	}

	/**
	 * Reads one cross_match output and returns, for each read pair, the types with the highest
	 * summed alignment score; ParseResult keeps only alignments to those types.
	 */
	private static Map<String, List<String>> filterResult(File matchResult, MatchParameters mp, String name) throws Exception {
		Map<String, Map<String, Integer> > readsMap = new HashMap<String, Map<String, Integer> > ();
		
		 BufferedReader indexReader =
				new BufferedReader(new FileReader(matchResult));
		 String line;
		 int i=0;
		try {
		
			
			while ((line = indexReader.readLine()) != null)
			{
				i++;
				
				// Discrepancy lines, which have five tokens, and other output lines fail this
				// test.
				if(line.indexOf(LABEL) <=0 || line.trim().split("\\s+").length < 12)
					continue;
				
				String[] items = line.trim().split("\\s+");
				updateReadMap(readsMap,  items);
				
			}
		}
		finally {
			indexReader.close();
		}
		
		Map<String, List<String>> readsMatches = new HashMap<String, List<String>> ();
		
		for(String readName: readsMap.keySet()){
			
			readsMatches.put(readName, getBestMatchingTypes(readsMap.get(readName)));
		}
		
		return readsMatches;
	}

	

	
	/**
	 * Returns every type that ties for the top summed score; with A=78, B=78 and C=60 it returns A
	 * and B. The map is never empty here, since updateReadMap makes an entry only when it adds a
	 * score.
	 */
	private static List<String> getBestMatchingTypes(
			Map<String, Integer> allMap) {
		Map<Integer, List<String>> mapByScore = new HashMap<Integer, List<String>> ();
		for(String type: allMap.keySet()){
			if(!mapByScore.containsKey(allMap.get(type))){
				mapByScore.put(allMap.get(type), new ArrayList<String> ());
					
			}
			mapByScore.get(allMap.get(type)).add(type);
		}
		
		List<String> results = new ArrayList<String> ();
		Object[] sortedKeys = mapByScore.keySet().toArray();
		// Integer keys sort in ascending natural order, so the last key is the highest total.
		Arrays.sort(sortedKeys);
		results.addAll(mapByScore.get(sortedKeys[sortedKeys.length-1]));
		return results;
	}

	/**
	 * Adds one alignment's score to its pair-and-type total: mates scoring 120 and 115 against T
	 * give T a total of 235. Column 0 holds the score and column 4 the query name; the subject
	 * name is in column 8, or in column 9 when column 8 is C.
	 */
	private static void updateReadMap(
			Map<String, Map<String, Integer>> readsMap, String[] items) {
		// Dropping the last two characters of the query name makes both mates share one key.
		String name = items[4].trim().substring(0, items[4].trim().length()-2);
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim() : items[8].trim();
		Integer score = Integer.valueOf(items[0].trim());
		
		if(!readsMap.containsKey(name)){
			readsMap.put(name, new HashMap<String, Integer> ());
			
		}
		if(!readsMap.get(name).containsKey(type)){
			readsMap.get(name).put(type, 0);
		}
		int newScore = readsMap.get(name).get(type) + score;
		readsMap.get(name).put(type, newScore);
	}

	

	

	private static boolean diffOnlyByBoundary(List<String> first,
			List<String> second) {
		String[] items1 = first.get(0).trim().split("\\s+");
		String[] items2 = second.get(0).trim().split("\\s+");
		
		int start1 = 0;
		int end1 = 0;
		int start2 = 0;
		int end2 = 0;
		boolean isRevComp = items1[8].trim().equals("C");
		
		double dis1 = Double.valueOf(items1[1]) +  Double.valueOf(items1[2]) +  Double.valueOf(items1[3]);
		double dis2 = Double.valueOf(items2[1]) +  Double.valueOf(items2[2]) +  Double.valueOf(items2[3]);
		if(dis2 > dis1)
			return false;
		
		
		if(isRevComp){
			start1 = Integer.valueOf(items1[12].trim());
			end1 = Integer.valueOf(items1[11].trim());
			start2 = Integer.valueOf(items2[12].trim());
			end2 = Integer.valueOf(items2[11].trim());
		}
		else{
			start1 = Integer.valueOf(items1[9].trim());
			end1 = Integer.valueOf(items1[10].trim());
			start2 = Integer.valueOf(items2[9].trim());
			end2 = Integer.valueOf(items2[10].trim());
		}
		
			return true;
		
		
	}

	private static boolean isMatchWithinBoundary(List<String> list) {
		for(String line: list){
			String[] items = line.trim().split("\\s+");
			boolean isRevComp = items[8].trim().equals("C");
			
			int start = 0;
			int end = 0;
			if(isRevComp){
				start = Integer.valueOf(items[12].trim());
				end = Integer.valueOf(items[11].trim());
			}
			else{
				start = Integer.valueOf(items[9].trim());
				end = Integer.valueOf(items[10].trim());
			}
			if((start > EXON_BOUNDARY && end > EXON_BOUNDARY) ||
					(start <= EXON_BOUNDARY && end <= EXON_BOUNDARY))
				return true;
		}
		
		return false;
	}


	public static File organizeFastaByHap( Map<String, String> hapAmbNames,
			File fastaFile ) throws Exception {
		File tmpFn = File.createTempFile("seq", "fasta");
		tmpFn.deleteOnExit();
		StringBuilder sb = new StringBuilder();
		List<String> existAmbTypes = new ArrayList<String> ();
		
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0; i<lines.length; i++){
			if(lines[i].trim().length() == 0 || !lines[i].trim().startsWith(">"))
				continue;
			String name = lines[i].trim().substring(1).split("\\s+")[0].trim();
			String sequence = lines[i+1].trim();
			if(!hapAmbNames.containsKey(name)){
				sb.append(lines[i].trim()).append("\n");
				sb.append(sequence).append("\n");
			}
			else{
				String gname = hapAmbNames.get(name);
				if(!existAmbTypes.contains(gname)){
					sb.append(">").append(gname).append("\n");
					sb.append(sequence).append("\n");
					existAmbTypes.add(gname);
				}
			}
		}
		FileManager.writeTextFile(tmpFn, sb.toString(), true);
		return tmpFn;
	}


	public static void populateHapAmbNames(Map<String, String> hapNames,
			File hapAmbFile ) {
		String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
		for(String line:lines){
			if(line.trim().length() == 0 )
				continue;
			String[] items = line.trim().split("\\s+");
			String gname = items[0].trim();
			for(int i=1; i<items.length; i++){
				hapNames.put(items[i].trim(), gname);
			}
		}
			
	}


	/**
	 * Builds MatchStatistics for each type with at least one effective match, writes summary rows
	 * and ranked rows, optionally appends alignments, and draws images for the summary's types in
	 * rank order. The image is written to hapImageFile on every call.
	 */
	private static boolean output(
			Map<String, Map<String, OneMatch>> result, File hapFile, int roundNum, 
			StringBuilder sb, int exonSize, File hapImageFile, StringBuilder sbAll, 
			String locus, String sample, Map<String, String> inputSequences, Map<String, String> sequences, MatchParameters mp) {
		
		Map<Integer, List<String>> orgnizedTypes = new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>> ();
		Map<String, MatchStatistics> matchStatisticsList = new HashMap<String, MatchStatistics>();
		
		for(String type: result.keySet()){
			
			Map<String, OneMatch> matches = result.get(type);
			List<OneMatch> effectiveMatches = new ArrayList<OneMatch> (); 
			int count = 0;
			int perfectCount = 0;
			int bridgeCount = 0;
			for(OneMatch match : matches.values()){
				// In round 0 only full pairs count, and perfect and bridging pairs are tallied as
				// well.
				if(roundNum == 0 && match.isForwardExist() && match.isReverseExist()){
					effectiveMatches.add(match);
					count++;
					if(match.getForDiscrepencies().size() ==0 && match.getRevDiscrepencies().size() == 0)
						perfectCount++;
					if(match.getForwardTargetStart() > 100 && match.getForwardTargetStart() < 150 &&
							match.getReverseTargetEnd() > 400 && match.getReverseTargetEnd() < 450)
						bridgeCount++;
				}
				else if(roundNum > 0 && (match.isForwardExist() || match.isReverseExist())){
					effectiveMatches.add(match);
					count++;
					if(match.isForwardExist() && match.isReverseExist())
						count++;
				}
			}
			
			if(count > 0){
				effectiveMatchesByType.put(type, effectiveMatches);
				System.out.println(":::::: " + type + " " + sequences.get(type) );
				// The type's reference length is the exon size for its statistics; every reported
				// type has a key in sequences because both maps come from the same grouping.
				matchStatisticsList.put(type, fillMatchStatistics(effectiveMatches, sequences.get(type).length(), roundNum ));
				matchStatisticsList.get(type).setNumPairsSupport(count);
				matchStatisticsList.get(type).setNumPairsPerfect(perfectCount);
				matchStatisticsList.get(type).setBridgeCount(bridgeCount);
				// Types are also grouped by their count of well-covered positions for the ranked
				// rows below.
				int firmPosCount = matchStatisticsList.get(type).getNumPosGoodCoverage();
				if(!orgnizedTypes.containsKey(firmPosCount)){
					orgnizedTypes.put(firmPosCount, new ArrayList<String> ());	
				}
				orgnizedTypes.get(firmPosCount).add(type);
			}
		}
		
		List<String> outputTypes = summaryResult(sbAll, matchStatisticsList, exonSize, locus, sample);
		
		if(mp.isAlignType() && outputTypes.size() > 0){
			outputAlignments(outputTypes, sequences, matchStatisticsList, locus, sbAll);
		}
		// Each drawn type uses the slot numbered imageCount, counted from the top of the image.
		int imageCount = 0;
		BufferedImage bufferedImage = initializeBufferedImage(exonSize);
		
		Graphics2D graphics2D = initializeGraphics2D(bufferedImage);
		
		for(String t: outputTypes){
			if(imageCount > IMAGE_TO_DRAW)
				break;
			drawImage(t, matchStatisticsList.get(t), effectiveMatchesByType.get(t), 0, sequences.get(t).length(), bufferedImage, 
					graphics2D, imageCount, inputSequences, sequences, mp);
			imageCount++;
		}
		
		
		Object[] sortedKeys = orgnizedTypes.keySet().toArray();
		Arrays.sort(sortedKeys);
		
		
		
		int outputCount = 0;
		// Groups are walked from the highest well-covered count down; the loop stops at 20 rows or
		// at the first group holding more than 20 types, even when no row has been written yet.
		for(int i = sortedKeys.length-1; i >=0; i--){
			
			int c = (Integer)sortedKeys[i];
			if(outputCount >= RESULT_NUM_OUTPUT || orgnizedTypes.get(c).size() > RESULT_NUM_OUTPUT)
				break;
			for(String t: orgnizedTypes.get(c)){
				
				// A type below MIN_HIT is skipped but still belongs to its group.
				if(matchStatisticsList.get(t).getNumPairsSupport() < MIN_HIT)
					continue;
				if(roundNum == 0){
					String info =  t + "\t" + matchStatisticsList.get(t).getNumPairsSupport() + "\t" + matchStatisticsList.get(t).getNumPairsPerfect();
					
					sb.append(info);
					sb.append(getStatistics(matchStatisticsList.get(t)));
					sb.append("\t").append(outputCount + 1);
					sb.append("\n");
					outputCount++;
				}
				else{
					// In later rounds the second column is the group's well-covered position
					// count.
					String info =  t + "\t" + c;
					
					sb.append(info);
					sb.append(getStatistics(matchStatisticsList.get(t)));
					sb.append("\t").append(outputCount + 1);
					sb.append("\n");
					outputCount++;
				}
				
			}
		}
		

		
		writeImageToFile(bufferedImage, hapImageFile);
		return false;
	}



	private static boolean isBridgingReads(OneMatch match) {
		if(match.isForwardExist() && match.isReverseExist()){
			if(match.getForwardTargetStart() > 100 && match.getForwardTargetStart() < 200
					&& match.getReverseTargetEnd() > 400 && match.getReverseTargetEnd() < 500)
				if(match.getReverseTargetStart() > match.getForwardTargetEnd())
					return true;
		}
		return false;
	}


	/**
	 * Draws one slot: the reference bar with ticks, the depth histogram with labels, and up to 100
	 * amplicon rows with mismatch ticks.
	 */
	private static void drawImage(String hap, MatchStatistics matchStatistics,
			List<OneMatch> list, int rountNum, int exonSize, BufferedImage bufferedImage, 
			Graphics2D graphics2D, int imageCount, Map<String, String> inputSequences, Map<String, String> sequences, MatchParameters mp) {
		String label = " Support Reads Pairs =" + matchStatistics.getNumPairsSupport();
				
		drawSequence(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, 
				graphics2D, hap);
		drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, 
				graphics2D, label);
		drawAmplicons(list, exonSize, imageCount, bufferedImage, 
				graphics2D, inputSequences, sequences.get(hap), mp);
		
		
	}


	/**
	 * Appends a dot alignment of each output type against the anchor, the first entry of
	 * sequences, with - where bases agree and the type's base elsewhere. A second block gives each
	 * type one coverage digit per position.
	 */
	private static void outputAlignments(List<String> outputTypes,
			Map<String, String> sequences,
			Map<String, MatchStatistics> matchStatisticsList, String locus, 
			StringBuilder sbAll) {
		sbAll.append("\n");
	    String anchorName = null;
	    String anchor = null;
	    // sequences is a LinkedHashMap, so the anchor is the first record of the collapsed
	    // reference file.
	    Iterator<String> iterator = sequences.keySet().iterator();
	    if(iterator.hasNext()){
	    	String name = iterator.next();
	    	anchorName = name;
	    	anchor = sequences.get(name);
	    }
		sbAll.append(anchorName).append("\t").append(anchor).append("\n");
		
		for(String type: outputTypes){
			String seq = sequences.get(type);
			sbAll.append(type).append("\t");
			for(int i=0; i<anchor.length(); i++){
				// For DQA1-exon2 types containing neither DQA1*01 nor DQA1*03, columns 152 to 154
				// print dots, and from column 155 on the type's base at i-3 is compared with
				// anchor column i.
				if(locus.indexOf("DQA1-exon2") >= 0 && isSpecialDQA1exon2Type(type)){
					if(i < 152){
						if(seq.charAt(i) == anchor.charAt(i))
							sbAll.append("-");
						else
							sbAll.append(seq.charAt(i));
					}
					else if( i >=152 && i <= 154){
						sbAll.append(".");
					}
					else if( i > 154){
						
						// The loop stops once the shifted index i-3 would pass the end of the
						// type.
						if(i >= seq.length() + 3)
							break;
						if(seq.charAt(i-3) == anchor.charAt(i))
							sbAll.append("-");
						else
							sbAll.append(seq.charAt(i-3));
					}
				}
				else{
					// Columns past the end of a type are left blank.
					if(i >= seq.length())
						break;
					if(seq.charAt(i) == anchor.charAt(i))
						sbAll.append("-");
					else
						sbAll.append(seq.charAt(i));
				}
			}
			sbAll.append("\n");
		}
		
		for(String type: outputTypes){
			MatchStatistics stats = matchStatisticsList.get(type);
			sbAll.append(type).append("\t");
			for(int i=0; i<anchor.length(); i++){
				if(locus.indexOf("DQA1-exon2") >= 0 && isSpecialDQA1exon2Type(type)){
					if(i < 152){
						// posCount keys are 1-based, so column i reads position i+1; depth 25
						// prints 2 and depth 5 prints 0.
						if(stats.getPosCount().get(i+1) >= COVERAGE_CUTOFF){
							int coverage = stats.getPosCount().get(i+1) / COVERAGE_CUTOFF;
							sbAll.append( Math.min(coverage, 9));
						}
						else
							sbAll.append("0");
					}
					else if( i >=152 && i <= 154){
						sbAll.append(".");
					}
					else if( i > 154){
						// The same three-column shift as above applies to the depth row.
						if(i >= stats.getPosCount().size() + 3)
							break;
						if(stats.getPosCount().get(i+1-3) >= COVERAGE_CUTOFF){
							int coverage = stats.getPosCount().get(i+1-3) / COVERAGE_CUTOFF;
							sbAll.append(Math.min(coverage, 9));
						}
						else
							sbAll.append("0");
					}
				}
				else{
					if(i >= stats.getPosCount().size())
						break;
					if(stats.getPosCount().get(i+1) >= COVERAGE_CUTOFF){
						int coverage = stats.getPosCount().get(i+1) / COVERAGE_CUTOFF;
						sbAll.append( Math.min(coverage, 9));
					}
					else
						sbAll.append("0");
				}
			}
			sbAll.append("\n");
		}
		
	}

	/**
	 * Returns true when the type contains neither DQA1*01 nor DQA1*03.
	 */
	public static boolean isSpecialDQA1exon2Type(String type){
		if(type.indexOf("DQA1*01") < 0 && type.indexOf("DQA1*03") < 0)
			return true;
		return false;
	}

	private static boolean misMatchBelowThreshHold(double sub, double ins,
			double del, double missMatchPercent, String name) {
		double threshold = missMatchPercent;
		if(name.indexOf("DRB1345-exon3") > -1){
			threshold *= 2;
		}
		if(sub + ins +  del > threshold)
			return false;
		return true;
	}

	/**
	 * Chooses the types to report: coverage groups are taken best first, and perfect-pair counts
	 * rank types within a group. Each chosen type gets a row with sample, locus, type, formatted
	 * statistics and rank. The returned order decides which types get images.
	 */
	private static List<String> summaryResult(
			StringBuilder sb,
			Map<String, MatchStatistics> matchStatisticsList, int exonSize, String locus, String sample) {
		List<String> result = new ArrayList<String> ();
		Map<Integer, List<String>> orgnizedByExonCoverageTypes = new HashMap<Integer, List<String>>();
		for(String type: matchStatisticsList.keySet()){
			
			MatchStatistics matchStatistics = matchStatisticsList.get(type);
			if(!orgnizedByExonCoverageTypes.containsKey(matchStatistics.getNumPosGoodCoverage())){
				orgnizedByExonCoverageTypes.put(matchStatistics.getNumPosGoodCoverage(), new ArrayList<String> ());
			}
			orgnizedByExonCoverageTypes.get(matchStatistics.getNumPosGoodCoverage()).add(type);
		}
		
		
		int count = 0;
		Object[] sortedKeys = orgnizedByExonCoverageTypes.keySet().toArray();
		Arrays.sort(sortedKeys);
	
		
		for(int i = sortedKeys.length-1; i >=0; i--){
			int c = (Integer)sortedKeys[i];
			// Types with no well-covered position are never listed.
			if(c == 0)
				break;
			
			// && binds before ||, so the stop check runs when at least 10 types are listed and
			// this group is below full coverage, or when c is under 85% of the exon. For exon size
			// 270, a group at 229 triggers the check and one at 230 does not.
			if( result.size() >= IMAGE_TO_DRAW && c != exonSize || c < 0.85 * exonSize){
				// The listing ends only if a type outside DRB3, DRB4 and DRB5 is already listed;
				// otherwise lower groups are still added.
				if(result.size() > 0 && resultContainsLocus(result))
					break;
			}
				
			// Sub-groups are keyed by perfect-pair count, highest first. output leaves that count
			// at 0 outside round 0, so in round 1 each coverage group forms a single sub-group.
			Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
			for(String t: orgnizedByExonCoverageTypes.get(c)){
				if(!orgnizedByAmpliconSizeTypes.containsKey(matchStatisticsList.get(t).getNumPairsPerfect()))
					orgnizedByAmpliconSizeTypes.put(matchStatisticsList.get(t).getNumPairsPerfect(), new ArrayList<String> ());
				orgnizedByAmpliconSizeTypes.get(matchStatisticsList.get(t).getNumPairsPerfect()).add(t);
			}
			Object[] sortedAmpliconKeys = orgnizedByAmpliconSizeTypes.keySet().toArray();
			Arrays.sort(sortedAmpliconKeys);
			
			for(int j = sortedAmpliconKeys.length-1; j >=0; j--){
				int z = (Integer)sortedAmpliconKeys[j];
				for(String tt: orgnizedByAmpliconSizeTypes.get(z)){
					sb.append(sample).append("\t").append(locus).append("\t").
					append(tt).append("\t").append(matchStatisticsList.get(tt).format()).
					append("\t").append(count + 1).append("\n");
				
					result.add(tt);
				
					count++;
				}
			}
			
				
		}
		// A locus with no listed type still gets one row, marked No Result.
		if(count == 0){
			sb.append(sample).append("\t").append(locus).append("\t").
			append("No Result").append("\n");
		}
		
		return result;
	}


	/**
	 * True when any listed type starts with something other than DRB3, DRB4 or DRB5: DRB3*01 with
	 * DRB1*03 gives true, and DRB4*01 alone gives false.
	 */
	private static boolean resultContainsLocus(List<String> result) {
		for(String t: result){
			if(t.startsWith("DRB3") || t.startsWith("DRB4") || t.startsWith("DRB5"))
				continue;
			return true;
		}
		return false;
	}


	/**
	 * Accumulates per-position depth over 1..exonSize from each match's target ranges, then moves
	 * reads with a discrepancy at a position from the depth tally to a mismatch tally. From these
	 * it derives well-covered positions, questioned positions, complete-coverage pairs and the
	 * average amplicon size. Single-strand matches add depth only outside round 0.
	 */
	private static MatchStatistics fillMatchStatistics(List<OneMatch> list, int exonSize, int rountNum) {
		
		MatchStatistics matchStatistics = new MatchStatistics();
		int totalSize = 0;
		int totalCount = 0;
		int pairsWithCompleteCoverage = 0;
		Map<Integer, Integer> posCount = initMap(exonSize);	
		Map<Integer, Integer> misMatchPosCount = new HashMap<Integer, Integer> ();
		for(OneMatch match : list){
			int fstart = match.getForwardTargetStart();
			int fend =  match.getForwardTargetEnd();
			int rstart = match.getReverseTargetStart();
			int rend = match.getReverseTargetEnd();
			
			// Swapping puts the leftmost mate in the f variables, so the overlap test below works
			// for either read order.
			if(match.isForwardExist() && match.isReverseExist() && fstart > match.getReverseTargetStart()){
				fstart = match.getReverseTargetStart();
				fend = match.getReverseTargetEnd();
				rstart = match.getForwardTargetStart();
				rend = match.getForwardTargetEnd();
			}
		
			int size = 0;
			// A single-strand match adds depth and discrepancies but not amplicon size; its
			// coverage size is end minus start, without the +1 used for pairs.
			if(rountNum != 0 && (!match.isForwardExist() || !match.isReverseExist())){

				if(rountNum > 0 ){
					if(match.isForwardExist()) {
						addToPosCount(posCount, fstart, fend);
						addInDiscrepenies(match.getForDiscrepencies(), posCount, misMatchPosCount);
						match.setCoverageSize(fend - fstart);
					}
					if(match.isReverseExist()) {
						addToPosCount(posCount, rstart, rend);
						addInDiscrepenies(match.getRevDiscrepencies(), posCount, misMatchPosCount);
						match.setCoverageSize(rend - rstart);
					}
				}
				
				continue;
			}
			
			// Overlapping mates count as one span: forward 1..150 with reverse 120..270 gives size
			// 270, covers 1..270, and counts as complete when the exon size is 270.
			if (fend >= rstart) {
				size = Math.max(rend, fend) - fstart +1;
				
				addToPosCount(posCount, fstart, Math.max(rend, fend));
				if(fstart == 1 && rend == exonSize)
					pairsWithCompleteCoverage++;
			}
			else{
				// Disjoint mates add both lengths: 1..100 and 171..270 give 100 + 100 = 200, and
				// the gap gets no depth.
				size = fend - fstart + 1 + (rend - rstart + 1);
				addToPosCount(posCount, fstart, fend);
				addToPosCount(posCount, rstart, rend);
			}
			addInDiscrepenies(match.getForDiscrepencies(), posCount, misMatchPosCount);
			addInDiscrepenies(match.getRevDiscrepencies(), posCount, misMatchPosCount);
				
			// orgnizeMatches orders the drawn amplicons by this size.
			match.setCoverageSize(size);
			totalSize += size;
			totalCount++;
				
		}
		// only paired matches count towards the average amplicon size
		matchStatistics.setAverageAmpliconSize(totalCount == 0 ? 0 : totalSize/totalCount);
		
		// Positions whose depth after discrepancy subtraction is still at least COVERAGE_CUTOFF.
		List<Integer> firmPos = new ArrayList<Integer>();
		for(int pos: posCount.keySet()){
			if(posCount.get(pos) >= COVERAGE_CUTOFF)
				firmPos.add(pos);
		}
		// A position is questioned when mismatching reads outnumber the remaining matching reads:
		// covered by 8 with 5 mismatches leaves 3, so 5 > 3 flags it.
		List<Integer> questionPos = new ArrayList<Integer>();
		for(int pos: misMatchPosCount.keySet()){
			if(misMatchPosCount.get(pos) > posCount.get(pos))
				questionPos.add(pos);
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
	 * Moves one read from the depth tally to the mismatch tally for each discrepancy whose target
	 * position lies in 1..exonSize. Other positions are ignored.
	 */
	public static void addInDiscrepenies(List<Discrepancy> discrepencies,
			Map<Integer, Integer> posCount, Map<Integer, Integer> misMatchPosCount) {
		for(Discrepancy d:discrepencies){
			if(posCount.containsKey(d.getTargetPosition())){
				// Discrepancies within the first PRIMER_SIZE query bases are not counted.
				if(d.getQueryPosition() <= PRIMER_SIZE){
					continue;
				}
				int count = posCount.get(d.getTargetPosition()) - 1;
				posCount.put(d.getTargetPosition(), count);
				if(!misMatchPosCount.containsKey(d.getTargetPosition()))
					misMatchPosCount.put(d.getTargetPosition(), 0);
				count = misMatchPosCount.get(d.getTargetPosition()) + 1 ;
				misMatchPosCount.put(d.getTargetPosition(), count );
			}
		}
	}


	/**
	 * Tab-prefixed fields that fill the ranked-row columns after the second: average amplicon
	 * size, well-covered positions, questioned positions, and pairs covering the whole exon.
	 */
	private static String getStatistics(MatchStatistics matchStatistics) {
		String output = "\t" + matchStatistics.getAverageAmpliconSize();
		output += "\t" + matchStatistics.getNumPosGoodCoverage();
		output += "\t" + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos());
		output += "\t" + matchStatistics.getNumPairsCompletelyCoverExon();
		
		return output;
	}

	/**
	 * Looks up a read by its full name in the masked input map; the result is null for a name not
	 * present.
	 */
	public static String getSeqFromFile(String hap, Map<String, String> inputSequences) {
		return inputSequences.get(hap);
	}

	/**
	 * Draws each pair as one row of lines at the full read extent, not just the aligned part,
	 * largest coverage size first, in alternating grays. A yellow primer segment is added when
	 * masking is on, and mismatch ticks are added for full pairs.
	 */
	private static void drawAmplicons(List<OneMatch> alllist, int exonSize, int count,
			BufferedImage bufferedImage, Graphics2D graphics2D, Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {
		
		int length = exonSize;
		Color[]  colors = new Color[] { Color.DARK_GRAY, Color.LIGHT_GRAY};
		List<OneMatch> list = orgnizeMatches(alllist, exonSize);
		// Slot count has its bottom edge at yBase: with 10 slots of 1000 pixels, slot 0 ends at
		// 1000 and slot 9 at 10000.
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count -1) * IMAGE_HEIGHT;
		int index = 1;
		for(OneMatch match: list){
			// Odd rows are light gray and even rows dark gray.
			Color c = colors[index%2];
			graphics2D.setColor(c);
			if(match.isForwardExist()){
				// The forward line runs from where read base 1 lands to where the last read base
				// lands: target start 10 at query start 5 begins at 6, and target end 150 at query
				// end 145 with read size 150 ends at 155.
				int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / 
						new Double(length).doubleValue() * (match.getForwardTargetStart() - match.getForwardStart() +1)).floatValue());
				int y1 = yBase - INDEX_POSITION + index * 4; 
				
				int x2 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / 
						new Double(length).doubleValue() * 
						(match.getForwardTargetEnd() + mp.getReadSize()  -  match.getForwardEnd())).floatValue());
				// The first PRIMER_SIZE bases, at the left of the forward read, are drawn yellow.
				if(mp.isPrimerMaskOff()){
					int x0 = x1 + Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / 
							new Double(length).doubleValue() * PRIMER_SIZE).floatValue());
					graphics2D.setColor(Color.YELLOW);
					graphics2D.drawLine(x1, y1, x0, y1);
					graphics2D.setColor(c);
					graphics2D.drawLine(x0, y1, x2, y1);
				}
				else
					graphics2D.drawLine(x1, y1, x2, y1);
			}
			
			if(match.isReverseExist()){
				// The reverse read is mirrored: it starts readSize minus query end before the
				// target start and ends queryStart minus 1 past the target end, with its primer at
				// the right end.
				int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / 
						new Double(length).doubleValue() * 
						(match.getReverseTargetStart() - mp.getReadSize() + match.getReverseEnd())).floatValue());
				int y1 = yBase - INDEX_POSITION + index * 4; 
				
				int x2 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / 
						new Double(length).doubleValue() * 
						(match.getReverseTargetEnd() + match.getReverseStart() - 1)).floatValue());
				if(mp.isPrimerMaskOff()){
					int x0 = x2 - Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / 
							new Double(length).doubleValue() * PRIMER_SIZE).floatValue());
					graphics2D.setColor(c);
					graphics2D.drawLine(x1, y1, x0, y1);
					graphics2D.setColor(Color.YELLOW);
					graphics2D.drawLine(x0, y1, x2, y1);
				}
				else
					graphics2D.drawLine(x1, y1, x2, y1);
			}
				
			drawMismatchPos(yBase, exonSize, bufferedImage, match, graphics2D, index, inputSequences, hapSeq, mp);
			index++;
			// Rows stop after index 100, which is 400 pixels below the first row.
			if(index > AMPLICON_TO_DRAW)
				break;
		}
		
		
		
	}

	/**
	 * For full pairs only, collects mismatches in the unaligned overhangs of both reads, overlays
	 * cross_match's own discrepancies, and draws a 3-pixel tick in the base's color at each
	 * position.
	 */
	private static void drawMismatchPos(int yBase, int exonSize,
			BufferedImage bufferedImage, OneMatch match, Graphics2D graphics2D, int index,
			Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {
		int y1 = yBase - INDEX_POSITION + index * 4; 
	
		
		if(match.isForwardExist() && match.isReverseExist()){
			
			
			int x1 = match.getForwardStart();
			int x2 = match.getForwardEnd();
			int x3 = match.getReverseStart();
			int x4 = match.getReverseEnd();
			
			// A mate whose query start equals its query end is treated as having no usable
			// alignment, and nothing is drawn.
			if(x1== x2 || x3 == x4)
				return;
			
			String forwardSeq = getSeqFromFile(match.getForwardFullName(), inputSequences);
			String reverseSeq = getSeqFromFile(match.getReverseFullName(), inputSequences);
			
			int t1 = match.getForwardTargetStart();
			int t2 = match.getForwardTargetEnd();
			
			int t3 = match.getReverseTargetStart();
			int t4 = match.getReverseTargetEnd();
			
			Map<Integer, String> misMatches = new LinkedHashMap<Integer, String>();
			
			findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2, false, mp, t3, t4);
			findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4, true, mp, t1, t2);
			
			// Discrepancies are added last, so at a shared position they replace the overhang
			// base.
			addMismatches(misMatches, match.getForDiscrepencies(), false);
			addMismatches(misMatches, match.getRevDiscrepencies(), true);
			
			for(Integer pos:misMatches.keySet()){
				int y = yBase - INDEX_POSITION + index * 4;
				// pos is 1-based and scaled by image width over exon size, like every other x in
				// the slot.
				int x = Math.round( new Float( new Double(bufferedImage.getWidth()).doubleValue() /  new Double(exonSize).doubleValue() * pos)
					.floatValue());
				graphics2D.setColor(getBaseColor(misMatches.get(pos)));
				graphics2D.drawLine(x, y-1  , x, y + 1);
			}
			
			
		}
		
	}

	/**
	 * Keys each discrepancy's query base by target position, reverse-complementing it for the
	 * reverse mate so every base reads on the reference strand.
	 */
	private static void addMismatches(Map<Integer, String> misMatches,
			List<Discrepancy> forDiscrepencies, boolean isRevComp) {
		for(Discrepancy d: forDiscrepencies){
			if(isRevComp)
				misMatches.put(d.getTargetPosition(), StringUtils.revCompSeq(d.getQueryBase()));
			else
				misMatches.put(d.getTargetPosition(), d.getQueryBase());
		}
		
	}

	private static boolean isInMatchRegion(Integer pos, OneMatch match) {
		int t1 = match.getForwardTargetStart();
		int t2 = match.getForwardTargetEnd();
		
		int t3 = match.getReverseTargetStart();
		int t4 = match.getReverseTargetEnd();
		
		if(pos > t1 && pos < t2)
			return true;
		if(pos > t3 && pos < t4)
			return true;
		
		return false;
	}

	/**
	 * A is green, T red, C blue and G orange; anything else, such as N or a multi-base string, is
	 * light gray.
	 */
	private static Color getBaseColor(String base) {
		if(base.equals("A"))
			return Color.GREEN;
		if(base.equals("T"))
			return Color.RED;
		if(base.equals("C"))
			return Color.BLUE;
		if(base.equals("G")){
			return Color.ORANGE;
		}
		return Color.LIGHT_GRAY;
	}

	/**
	 * Compares read bases outside the aligned query range x1..x2 with the reference bases they
	 * would cover if the alignment continued. Results are keyed by 1-based target position. Reads
	 * must be at least readSize long, since indexes run to readSize-1.
	 */
	private static void findMismatches(Map<Integer, String> misMatches,
			String seq, String hapSeq, int x1, int x2, int t1,
			int t2, boolean isReverseComp, MatchParameters mp, int t3, int t4) {
		
			if(!isReverseComp){
				// Forward prefix: 0-based read base i maps to 0-based target index t1-x1+i. With
				// t1=10 and x1=5, bases 0..3 land on positions 6..9; negative indexes are skipped.
				for(int i=0; i<x1-1; i++){
					char s = seq.charAt(i);
					int targetIndex = t1 -x1 + i;
					if(targetIndex < 0){
						continue;
					}
					char h = hapSeq.charAt(targetIndex);
					if(s!=h && s!='N' && h!='N'&& (!INGNORE_MISMATCH_AT_PRIMER_SITE || 
							(outsideOtherStrandsMatchRegion(targetIndex, t3, t4))))
						misMatches.put(targetIndex + 1, String.valueOf(s));
				}
				// Forward suffix: with t2=150, x2=145 and read size 150, bases 145..149 land on
				// 0-based 150..154, which are positions 151..155.
				for(int i=x2; i<mp.getReadSize(); i++){
					char s = seq.charAt(i);
					int targetIndex = t2 + (i - x2 );
					if(targetIndex > hapSeq.length()-1)
						continue;
					char h = hapSeq.charAt(targetIndex);
					if(s!=h&& s!='N' && h!='N' && (!INGNORE_MISMATCH_AT_PRIMER_SITE || 
							(outsideOtherStrandsMatchRegion(targetIndex, t3, t4))))
						misMatches.put(targetIndex + 1, String.valueOf(s));
				}
			}
			else{
				// Reverse prefix bases lie past the target end: with target end 270 and x1=3, base
				// 0 maps to 0-based 271 (position 272) and base 1 to 270; indexes past the
				// reference are skipped.
				for(int i=0; i<x1-1; i++){
					char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
					
					int targetIndex = t2 +  (x1 - i) - 2;
					if(targetIndex > hapSeq.length()-1)
						continue;
					char h = hapSeq.charAt(targetIndex);
					if(s!=h && s!='N' && h !='N' && (!INGNORE_MISMATCH_AT_PRIMER_SITE || (outsideOtherStrandsMatchRegion(targetIndex, t3, t4))))
						misMatches.put(targetIndex + 1, String.valueOf(s));
				}
				// Reverse suffix bases lie before the target start: base x2 maps to 0-based t1-2,
				// which is position t1-1, and each later base moves one further left.
				for(int i=x2; i<mp.getReadSize(); i++){
					char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
					
					int targetIndex = t1 -  (i - x2) - 2;
					if(targetIndex < 0)
						continue;
					char h = hapSeq.charAt(targetIndex);
					if(s!=h && s!='N'&& h!='N' && (!INGNORE_MISMATCH_AT_PRIMER_SITE || 
							(outsideOtherStrandsMatchRegion(targetIndex, t3, t4))))
						misMatches.put(targetIndex + 1, String.valueOf(s));
				}
			}
		
	}

	/**
	 * False when the 0-based index, as a 1-based position, falls within t3..t4, the other mate's
	 * aligned range.
	 */
	private static boolean outsideOtherStrandsMatchRegion(int targetIndex,
			int t3, int t4) {
		if(targetIndex >= t3 -1&& 
				targetIndex <= t4-1)
			return false;
		return true;
	}

	/**
	 * Buckets at most the first 101 matches, in list order, by coverage size and returns them
	 * largest size first; drawAmplicons then draws at most 100.
	 */
	private static List<OneMatch> orgnizeMatches(List<OneMatch> list, int exonSize) {
		Map<Integer, List<OneMatch>> sortedMatches = new HashMap<Integer, List<OneMatch>>();
		List<OneMatch> sortedList = new ArrayList<OneMatch>();
		int count = 0;
		for(OneMatch match: list){
			int size = match.getCoverageSize();
			if(!sortedMatches.containsKey(size)){
				sortedMatches.put(size, new ArrayList<OneMatch> ());
			}
			sortedMatches.get(size).add(match);
			
			count++;
			if(count > AMPLICON_TO_DRAW)
				break;
		}
		
		Object[] sortedKeys = sortedMatches.keySet().toArray();
		Arrays.sort(sortedKeys);
		
		for(int i = sortedKeys.length-1; i >=0; i--){
			sortedList.addAll(sortedMatches.get((Integer)sortedKeys[i]));
		}
		return sortedList;
	}

	/**
	 * Draws one vertical depth bar per position above the reference bar, then writes the maximum
	 * depth and the support label near the top of the slot.
	 */
	public static void drawDeepth(Map<Integer, Integer> posCount,
			int exonSize, int count, BufferedImage bufferedImage, Graphics2D graphics2D, String output) {
		
		int length = exonSize;
		
		int countMax = getCountMax(posCount);
		double depthUnit = 0;
		// Above depth 50 the tallest bar is DEEPTH_HEIGHT/1.5, about 267 pixels: maximum 100 gives
		// about 2.67 pixels per read. Otherwise a fixed 400/75 pixels per read is used.
		if(countMax > 50){
			depthUnit = new Double(DEEPTH_HEIGHT)/new Double(countMax * 1.5);
		}
		else
			depthUnit = new Double(DEEPTH_HEIGHT)/new Double(75);
		graphics2D.setColor(Color.LIGHT_GRAY);
		// The same slot formula as drawSequence and drawAmplicons places the histogram in slot
		// count.
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count -1) * IMAGE_HEIGHT;
		for(int pos:posCount.keySet()){
			
			int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() /
					new Double(length).doubleValue() * pos).floatValue());
			// Bars rise from the top edge of the reference bar.
			int y1 = yBase - IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT; 
			int y2 = Math.round(new Float(depthUnit * posCount.get(pos)).floatValue());
				
			graphics2D.drawLine(x1, y1-y2, x1, y1);
		}
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString(" coverage max=" + countMax, 1, yBase - LABEL_POSITION);
		graphics2D.drawString(output, 1, yBase - LABEL_POSITION + 10);
	}


	/**
	 * Returns 0 for an empty map or one where every depth is 0.
	 */
	public static int getCountMax(Map<Integer, Integer> posCount) {
		int max = 0;
		for(int count: posCount.values()){
			if(count > max)
				max = count;
		}
		return max;
	}


	/**
	 * Adds one read to each position from start to end inclusive; positions not in the map, such
	 * as 0 or beyond the exon, are skipped, so adding 268..272 on a 270-base exon touches
	 * 268..270.
	 */
	public static void addToPosCount(Map<Integer, Integer> posCount, int start, int end) {
		for(int i=start; i<end+1; i++){
			if(posCount.get(i) != null){
				int count = posCount.get(i) + 1;
				posCount.put(i, count);
			}
		}
	}
	/**
	 * Keys 1..exonSize, all at 0, kept in ascending insertion order, which drawDeepth and
	 * outputAlignments rely on.
	 */
	public static Map<Integer, Integer> initMap(int exonSize){
		Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
		for(int i=1; i<exonSize+1; i++){
			posCount.put(i, 0);
		}
		return posCount;
	}

	private static Object getName(String t, Map<String, String> types) {
		for(String name: types.keySet()){
			if(types.get(name).equals(t))
				return name;
		}
		return null;
	}

	private static Map<String, String> getAllTypes(File hapFile) {
		Map<String, String> types = new HashMap<String, String> ();
		
		String[] lines = FileManager.readTextFile(hapFile).split("\n");
		for(String line: lines){
			if(line.startsWith(">")){
				String[] items = line.substring(1).trim().split("\\s+");
				if(items.length == 1)
					types.put(items[0], items[0]);
				else
					types.put(items[0], items[1]);
			}
		}
		return types;
	}

	/**
	 * Walks one cross_match output in line order. A summary line for a pair and type kept by
	 * filterResult starts a record and creates or updates that pair's OneMatch. Following
	 * five-token lines attach discrepancies to the mate named in the summary line. The state
	 * carried between lines is startRecord, aMatch and fullName.
	 */
	private static void ParseResult(Map<String, Map<String, OneMatch>> result,
			File matchResult, Map<String, List<String>> filteredResult,
			AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes, List<String> DPBdropTypesGroup1,
			List<String> DPBdropTypesGroup2, File fastaFile, Map<String, String> inputSequences) throws Exception {
		List<String> names07 = null;
		List<String> name07MoreCoverage = null;
		List<String> namesDPBdrop = null;
		List<String> namesDPBdropGroup1 = new ArrayList<String> ();
		List<String> namesDPBdropGroup2 = new ArrayList<String> ();
		
		List<String> namesDPBdropSpecial1 = new ArrayList<String> ();
		List<String> namesDPBdropSpecial2 = new ArrayList<String> ();
		
		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		int i=0;
		boolean startRecord = false;
		OneMatch aMatch = null;
		String fullName = null;
		for(String line:lines){
			i++;
			
			// The same summary-line test as filterResult.
			if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12){
				String[] items = line.trim().split("\\s+");
				
				// Alignments to types other than the pair's best are skipped together with their
				// discrepancy lines.
				if(isInFilteredResult(filteredResult, items)){
					startRecord = true;
					fullName = items[4].trim();
					aMatch = populateAmatch(fastaFile, result, 
							alleleDropOffLog, DPBdropTypes, DPBdropTypesGroup1, DPBdropTypesGroup2, line, inputSequences);
				}
				else{
					// Clearing the state keeps a rejected alignment's discrepancies off the
					// previous match.
					startRecord = false;
					aMatch = null;
					fullName = null;
				}
			}
			// discrepancy lines following an accepted match record
			else if(startRecord && line.trim().split("\\s+").length == 5){
				// fullName is the query name of the summary line above, so populateDiscrepency
				// knows which mate the discrepancy belongs to.
				populateDiscrepency(aMatch, line, fullName);
			}
			
		}
		
		
	}

	/**
	 * Uses the same pair key and type column as updateReadMap, so it agrees with the map
	 * filterResult built.
	 */
	private static boolean isInFilteredResult(
			Map<String, List<String>> filteredResult, String[] items) {
		String name = items[4].trim().substring(0, items[4].trim().length()-2);
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim() : items[8].trim();
		if(!filteredResult.containsKey(name)){
			return false;
		}
		if(!filteredResult.get(name).contains(type))
			return false;
		return true;
	}


	/**
	 * Parses one discrepancy line. The first token is the kind letter, with a count taken from the
	 * third character on when longer (D-3 gives 3). The third token is a base with its quality in
	 * brackets, so A(30) gives A and 30. The second, fourth and fifth tokens go straight to the
	 * constructor.
	 */
	private static Discrepancy generateDiscrepancy(String[] item) {
		int count = 1;
		if(item[0].trim().length() > 1)
			count = new Integer(item[0].trim().substring(2));
		String base = item[2].trim().substring(0, item[2].indexOf("("));
		int qual =  new Integer(item[2].trim().substring(
					item[2].indexOf("(") + 1, item[2].indexOf(")")));
		Discrepancy dis = new Discrepancy(item[0].charAt(0), count,  new Integer(item[1]),
				 base, qual, new Integer(item[3]), item[4].trim());
		return dis;
	}


	/**
	 * Only substitution, insertion and deletion lines are kept; each is attached to the forward or
	 * reverse half by comparing fullName with the names recorded on the match.
	 */
	private static void populateDiscrepency(OneMatch match, String line, String fullName) {
		String[] items = line.trim().split("\\s+");
		if(items[0].charAt(0) != 'S' && items[0].charAt(0) != 'I' && items[0].charAt(0) != 'D')
			return;
		Discrepancy dis = generateDiscrepancy(items);
		if(match.getForwardFullName() != null && match.getForwardFullName().equals(fullName))
			match.addForDiscrepencies(dis);
		else if(match.getReverseFullName() != null && match.getReverseFullName().equals(fullName))
			match.addRevDiscrepencies(dis);
		else
			System.out.println("error in parsing discrep !!!!!!!!!!!!" );
	}


	/**
	 * Records one alignment in the OneMatch for its pair and type. A complement line fills the
	 * reverse half and may synthesize a forward half for flagged DPB1 or DRB1*07 reads; any other
	 * line fills the forward half. A later line for the same half overwrites the earlier one.
	 */
	private static OneMatch populateAmatch(File fastaFile, Map<String, Map<String, OneMatch>> result, 
			AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes,
			List<String> DPBdropTypesGroup1, List<String> DPBdropTypesGroup2, String line,
			Map<String, String> inputSequences) {
		String[] items = line.trim().split("\\s+");
		
		// The pair key matches the one in populateAlleleDropOffLog, so log lookups by name
		// succeed.
		String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
		String name = thisRead.substring(0, thisRead.length()-2);
		String fullName = items[4].trim();
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim() : items[8].trim();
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
		// For complement lines, target start is read from column 12 and target end from column 11.
		if(isRevComp){
			aMatch.setReverseExist(true);
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
			// All of these must hold: the path is on, the read and the type are both flagged, no
			// forward hit exists yet, and the read's group 1 or group 2 matches the type's group.
			if(alleleDropOffLog.isDPBdropPresent() && alleleDropOffLog.getNamesDPBdrop().contains(name) && DPBdropTypes.contains(type) && !aMatch.isForwardExist() && 
					(alleleDropOffLog.getNamesDPBdropGroup1().contains(name) && DPBdropTypesGroup1.contains(type) ||
				 alleleDropOffLog.getNamesDPBdropGroup2().contains(name) && DPBdropTypesGroup2.contains(type))			 ){
				// The synthesized forward half covers target 1..30 with score 30.
				aMatch.setForwardScore(30);
				aMatch.setForwardTargetStart(1);
				aMatch.setForwardTargetEnd(30);
				aMatch.setForwardExist(true);
				// The mate's name is the reverse read's name with a final 1 changed to 2; any
				// other final character becomes 1, so read/2 gives read/1.
				aMatch.setForwardFullName(fullName.substring(
						0, fullName.length()-1) + (fullName.charAt(fullName.length()-1) == '1' ? 2 : 1));
				String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), inputSequences);
				// Query start is 12 before the stable motif in the mate, and the end is 29 past
				// the start, giving 30 bases.
				aMatch.setForwardStart(
						forwardSeq.indexOf(DPB1_DROP_STABLE) - 12);
				aMatch.setForwardEnd(aMatch.getForwardStart() + 29);
			}
			// A DRB1*07 read gets a forward half covering 1..22, or 1..47 when both extra motifs
			// were seen and the type is not in the exclusion list. As in the DPB1 case, this runs
			// only when no real forward hit exists yet.
			if(alleleDropOffLog.isDRB107Present() && alleleDropOffLog.getNamesDRB07().contains(name) && 
					type.indexOf("DRB1*07") > -1 && !aMatch.isForwardExist()){
				aMatch.setForwardExist(true);
				aMatch.setForwardScore(alleleDropOffLog.getNameDRB07MoreCoverage().contains(name) && !inExcludingList(type) ?
						DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
				aMatch.setForwardTargetStart(1);
				aMatch.setForwardTargetEnd(alleleDropOffLog.getNameDRB07MoreCoverage().contains(name) && !inExcludingList(type) ? 
						DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
				// The mate name is derived by the same last-character swap as in the DPB1 branch.
				aMatch.setForwardFullName(fullName.substring(
						0, fullName.length()-1) + (fullName.charAt(fullName.length()-1) == '1' ? 2 : 1));
				String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), inputSequences);
				// Query start is the motif's index minus 4: a motif at index 20 gives start 16,
				// with end 62 for the 47 extension or 37 otherwise.
				aMatch.setForwardStart(
						forwardSeq.indexOf(DRB1_07_SPECIFIC) -5 + 1);
				if(aMatch.getForwardScore() == DRB1_07_STABLE_SIZE_EXTENSION)
					aMatch.setForwardEnd(aMatch.getForwardStart() + DRB1_07_STABLE_SIZE_EXTENSION -1);
				else
					aMatch.setForwardEnd(aMatch.getForwardStart() + DRB1_07_STABLE_SIZE -1);
			}
		}
		else{
			// Forward lines read the subject range from columns 9 and 10 and the query range from
			// columns 5 and 6.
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
	 * Exact-match test against DRB1_07_SPECIFIC23_EXCLUDING.
	 */
	private static boolean inExcludingList(String type) {
		for(int i=0; i<DRB1_07_SPECIFIC23_EXCLUDING.length; i++){
			if(type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i]))
				return true;
		}
		return false;
	}


	private static List<String> addDRB107SpecificReads(String[] log) {
		List<String> names = new ArrayList<String> ();
		
		for(String line: log){
			if(line.trim().startsWith(">")){
				String thisRead = ConvertFastaQdataMiSeq.generateName(line.trim().substring(1));
				String name = thisRead.substring(0, thisRead.length()-2);
				names.add(name);
			}
		}
			
		return names;
	}


	private static List<String> addDPBdropTypes(String[] log) {
		List<String> names = new ArrayList<String> ();

		for(String line: log){
			if(line.trim().startsWith(">")){
				String name = line.trim().substring(1);
				names.add(name);
			}
		}
			
		return names;
	}


	/**
	 * Runs cross_match through bash, redirecting its output to a temp file. The -discrep_lists
	 * flag makes it print the per-discrepancy lines that ParseResult reads, and -minscore takes
	 * the value from the arguments.
	 */
	private static File runCrossMatch(File fastaFile, File hapFile,
			MatchParameters mp) throws Exception {
		
		File tmpFile = File.createTempFile("out", "txt");
		tmpFile.deleteOnExit();
		String cmd = "/genome/bin/cross_match -minscore " + mp.getMatchMinScore() + " -discrep_lists " + fastaFile.getAbsolutePath() + " " + 
				hapFile.getAbsolutePath() + " > " + tmpFile.getAbsolutePath();
		String[] commandArray = new String[]{"bash","-c", cmd };
		SystemCommand command = new SystemCommand(commandArray, null, false);
		System.out.println("running cross_match...");
		command.makeItSo();
		System.out.println("done cross_match...");
		return tmpFile;
	}

	/**
	 * Runs the given command and waits for it to finish; an IOException or an interrupt ends the
	 * JVM with status 1.
	 */
	public static void excuteCommand(String args[]) {
		String data = null;

		try {
			Process proc = Runtime.getRuntime().exec(args);
			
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
	 * Width IMAGE_WIDTH and height IMAGE_HEIGHT times IMAGE_TO_DRAW, giving 1000 by 10000 pixels,
	 * stored as 15-bit RGB.
	 */
	public static BufferedImage initializeBufferedImage(int exonSize) {
		BufferedImage bufferedImage = new BufferedImage(
						IMAGE_WIDTH, IMAGE_HEIGHT*IMAGE_TO_DRAW,	BufferedImage.TYPE_USHORT_555_RGB);
		return bufferedImage;
	}



	/**
	 * Picks a tick spacing for a sequence of the given length. With 270, num becomes 2.7 at i=2;
	 * 2.7*2 is not below 5, so j stays 1 and the result is 100/2 = 50. With 546, num is 5.46,
	 * above 5, so the result is 100. With 120, j reaches 3 and the result is 100/6, about 16.7.
	 * Lengths up to 10 give 1.
	 */
	public static double getUnit(int length) {
		double num = length;
		int i=0;
		if(length <= 5)
			return 1;
		while(num > 10){
			i++;
			num =new Double( length/Math.pow(10, i));
		}
		
		if(num > 5)
			return Math.pow(10, i);
		int j=1;
		while(num*j*2 < 5){
			j++;
		}
		return Math.pow(10, i) / new Double(j * 2);
	}



	/**
	 * Clears the whole image to white, clips drawing to it and turns on antialiasing; all later
	 * drawing goes through this one context.
	 */
	public static Graphics2D initializeGraphics2D(BufferedImage bufferedImage) {
		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			                         RenderingHints.VALUE_ANTIALIAS_ON);
		
		return graphics2D;
	}



	
	/**
	 * Draws slot count's reference bar with end markers, the labels 1 plus the type name at the
	 * left and the length at the right, and tick marks at getUnit spacing.
	 */
	public static void drawSequence(Map<Integer, Integer> posCount,int exonSize, 
			int count, BufferedImage bufferedImage, Graphics2D graphics2D, String hap) {
	
		int length = exonSize;
		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count -1) * IMAGE_HEIGHT;
		graphics2D.draw3DRect(0, yBase - IMAGE_SEQUENCE_POSITION,    IMAGE_WIDTH     , IMAGE_SEQUENCE_BAR_HEIGHT , true);
			graphics2D.fill3DRect(0, yBase - IMAGE_SEQUENCE_POSITION,      IMAGE_WIDTH - 0     , IMAGE_SEQUENCE_BAR_HEIGHT  , true);
			graphics2D.setColor(Color.BLACK);
			graphics2D.drawLine(1, yBase - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight()  
					- (IMAGE_TO_DRAW - count -1) * IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
			graphics2D.drawString("1 " + hap, 1, yBase-INDEX_POSITION);
	
			graphics2D.drawLine(bufferedImage.getWidth()-1, yBase - IMAGE_SEQUENCE_POSITION, 
						bufferedImage.getWidth()-1,					bufferedImage.getHeight() 
								- (IMAGE_TO_DRAW - count -1) * IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
				graphics2D.drawString(new Integer(length).toString(), 
						bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH, yBase-INDEX_POSITION);
		
			
		// For exon size 270 the unit is 50, so num is 5 and ticks fall at 50, 100, 150, 200 and
		// 250.
		double unit = getUnit(exonSize);
		
		int num=new Double((exonSize)/unit).intValue();
			
	
		int x = 0;
				
		String index = null;
				
		for(int i =1; i<=num ;i++){
					
			x=Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()/ 
							new Double(length).doubleValue() * (unit*i)).floatValue());
			index = new Double(unit * i).intValue() + "";
					graphics2D.drawLine(x, yBase - IMAGE_SEQUENCE_POSITION,
							x, yBase - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
						
			// The last tick's label is drawn only if at least half a unit remains after it; for
			// 270, 270-250 = 20 is under 25, so the 250 label is left off and does not crowd the
			// 270 label.
			if(i<num  || (i==num && length - unit*num >= unit/2))
					graphics2D.drawString( index,
					x, yBase - INDEX_POSITION);
		
		}
	}
	

	/**
	 * Encodes the image with the first JPEG writer ImageIO provides; an IOException is printed,
	 * not thrown. The stream is closed and the writer disposed in the finally block either way.
	 */
	public static void writeImageToFile(BufferedImage bufferedImage, File imageFile) {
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
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	      }
	      if (imageWriter != null) {
	        imageWriter.dispose();
	      }
	    }
	}
}
