/*
 * Assigns haplotype types to paired reads by aligning them against reference sequences with the
 * external cross_match program. Reads from a FASTA file are loaded once, optionally with their
 * first PRIMER_SIZE bases replaced by N. Then each ".fa" reference file in a directory is reduced
 * by its ambiguity and hash files and aligned against the reads in fixed-size chunks. Alignment
 * lines are cut down per read to its best-scoring types and merged into per-type, per-pair
 * OneMatch records, with a forward half synthesized for some drop-off reads. The AlleleDropOffLog
 * must be filled before alignment parsing, since filtering and merging consult it. The records are
 * turned into coverage statistics, ranked and written as summary text, an optional alignment view
 * and an optional JPEG.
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

public class ParseFastaByHapType11 
{
	/**
	 * Loci whose reference file name contains this substring are handled as two exons joined at
	 * EXON_BOUNDARY. enoughRecord and summaryResult test indexOf > -1, while output,
	 * organizeMatches and fillMatchStatistics test indexOf > 0.
	 */
	private static final String EXON23 = "exon23";
	/**
	 * Number of leading read bases replaced by N when masking is on. addInDiscrepenies also skips
	 * any discrepancy whose query position is at or below this value.
	 */
	private static final int PRIMER_SIZE = 18;
	/**
	 * writeIndividualResult leaves out types with fewer supporting pairs than this.
	 */
	private static final int MIN_HIT = 10;
	
	/**
	 * filterResult and ParseResult treat a cross_match line as an alignment header only when this
	 * substring occurs at an index above 0 and the line has at least 12 whitespace fields.
	 */
	static String LABEL="000000";

	/**
	 * Both suffixes replace the last three characters of a reference file name, so "X.fa" looks
	 * for "X-hap-amb.txt" and "X-hash.txt" in the same directory.
	 */
	static String HAP_AMB_TXT = "-hap-amb.txt";
	static String HASH_TXT = "-hash.txt";

	/**
	 * A position counts as well covered at this many matched reads. The alignment text divides
	 * coverage by it to print one digit per base.
	 */
	static int COVERAGE_CUTOFF = 10;
	/**
	 * Sets the image height (IMAGE_HEIGHT per panel) and caps the drawing and alignment loops.
	 * summaryResult also uses it as the result count after which partly covered buckets stop being
	 * added.
	 */
	static int IMAGE_TO_DRAW = 10;

	/**
	 * Pixel layout for one panel: width, panel height, the y offset of the sequence bar above the
	 * panel bottom, the bar thickness, the tick label row, the depth plot height and the text
	 * label row.
	 */
	private static final int IMAGE_HEIGHT = 1000;
	private static final int IMAGE_SEQUENCE_POSITION = 450;
	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int INDEX_SPACE = 16;
	private static final int INDEX_POSITION = (IMAGE_SEQUENCE_POSITION - 26);
	private static final int LETTER_WIDTH = 8;
    private static final int DEEPTH_HEIGHT = 400;
    private static final int LABEL_POSITION = 650;
    /**
     * At most this many read pairs are listed per type in the amplicon drawing and in the
     * collected alignment matches.
     */
    private static final int AMPLICON_TO_DRAW = 100;
    private static final int AMPLICON_HEIGHT = 400;

    /**
     * Read-level marker substrings searched with indexOf by populateAlleleDropOffLog and
     * gatherDPB1DropTypes. The three CASE strings are DPB1_DROP_SPECIFIC with its '.' spelled out
     * as T, C or G.
     */
    private static String DRB1_07_SPECIFIC="TTCCTGTGGCAGGG";
    private static String DPB1_DROP_SPECIFIC = "GTG.ACCAGTT";
    private static String DPB1_DROP_CASE1 = "GTGTACCAGTT";
    private static String DPB1_DROP_CASE2 = "GTGCACCAGTT";
    private static String DPB1_DROP_CASE3 = "GTGGACCAGTT";
    
    /**
     * populateAmatch places the synthetic forward read at 12 bases before the first occurrence of
     * this substring in the mate read.
     */
    private static String DPB1_DROP_STABLE = "CCAGTT";
    private static String DPB1_DROP_GROUP1 = "CGTGTACCAGTT";
    private static String DPB1_DROP_GROUP2 = "CGTGCACCAGTT";
    private static String DPB1_DROP_SPECIAL1 = "AGTGTACCAGTT";
    private static String DPB1_DROP_SPECIAL2 = "CGTGGACCAGTT";
    
    /**
     * A drop-off flag is set only when strictly more than this many read pairs carry the marker.
     */
    private static final int COUNT_CUTOFF = 25;

    /**
     * Length given to the synthetic forward match for DRB1*07 reads. The extension length is used
     * when the read also holds SPECIFIC2 and SPECIFIC3 and the type is not in
     * DRB1_07_SPECIFIC23_EXCLUDING.
     */
    private static final int DRB1_07_STABLE_SIZE = 22;
    private static String DRB1_07_SPECIFIC2="AAGTATAAGTGTCATTT";
    private static String DRB1_07_SPECIFIC3="TTCAACGGG";
    private static final int DRB1_07_STABLE_SIZE_EXTENSION = 47;
    
    private static final String DRB1_07_SPECIFIC23_EXCLUDING[]={"DRB1*07:22","DRB1*07:01:02","DRB1*07:21"};
    
    /**
     * writeIndividualResult stops after this many lines, or earlier if one coverage bucket holds
     * more than this many types.
     */
    private static final int RESULT_NUM_OUTPUT = 20;
    
    /**
     * In fast mode, createNewHapFile keeps a reference only if result holds at least this many
     * read-pair entries for it.
     */
    private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT = 5;
    
    private static final boolean INCLUDE_BRIDGE_READS = true;
    /**
     * Last reference position treated as exon 2 on two-exon loci. Positions above it belong to
     * exon 3, which is why createMatchExon3 subtracts it from target coordinates.
     */
    private static final int EXON_BOUNDARY = 270;
	/**
	 * Line count handed to split -l. With two-line FASTA records, each chunk holds 5000 reads and
	 * no record is cut, which is why readsUsed is computed as chunks times PARTITION_SIZE/2.
	 */
	private static final int PARTITION_SIZE = 10000;
	private static final boolean INGNORE_MISMATCH_AT_PRIMER_SITE = true;
	/**
	 * Pairs a type must exceed in each exon (two-exon loci) or overall (single-exon loci) before
	 * chunk alignment may stop early.
	 */
	private static final int SINGLE_EXON_ENOUGH_COUNT = 500;
	private static final int FAST_MODE_COUNT = 50;

	/**
	 * Reads 13 positional arguments in order: read FASTA, reference directory, text output file,
	 * image directory, sample name, mismatch allowance, penalty, minimum score, read size, then
	 * four flags. The flags are true only for the text "true" in any case, as Boolean parsing
	 * gives.
	 */
	public static void main(String[] args) throws Exception
	{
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
		
		
		StringBuilder result = new StringBuilder("");
		// The summary is gathered in a StringBuilder and printed only after every reference file
		// has been processed.
		startType(fastaFile, hapTypeRoot, outputFile, outputImageDir, name, result,mp);
		System.out.println(result.toString());
	}

	/**
	 * Drives one sample through every ".fa" reference file under hapTypeRoot: per file it builds a
	 * reduced reference, aligns the chunked reads, ranks the types into resultSummary and appends
	 * a per-type table to the output file. The masked read file is shared by all references and
	 * deleted at the end. The drop-off log and reduced reference are rebuilt for each reference
	 * file.
	 */
	public static void startType(File fastaFile, File hapTypeRoot, File outputFile,
			File outputImageDir, String name, StringBuilder resultSummary,MatchParameters mp) throws Exception
	{
		System.out.println("memory usage 000: "+Runtime.getRuntime().totalMemory()/1073741824d);
		
		Map<String,String> inputSequences = new HashMap<String,String>();
		// inputSequences is keyed by the header without its '>' and holds the possibly masked
		// sequence. Later code looks up both reads of a pair in it by full name.
		File newFasta = getSequenceFromFastaAndMaskPrimer(fastaFile, inputSequences,mp.isPrimerMaskOff());
		// Total reads is the number of distinct headers, which is the denominator of every
		// "usedTotaldata" percentage.
		mp.setTotalReads(inputSequences.size());
		
		
		StringBuilder builder = new StringBuilder();
		for (File hapFile : hapTypeRoot.listFiles())
		{
			// find all fasta files in directory and process
			if (hapFile.getName().endsWith("fa"))
			{
				long startTime = System.currentTimeMillis();
				System.out.println("memory usage start haptype: "+Runtime.getRuntime().totalMemory()/1073741824d);
				AlleleDropOffLog alleleDropOffLog = new AlleleDropOffLog();
				// Drop-off markers are scanned only for references whose names start with these
				// prefixes; for any other reference the fresh log keeps its flags unset, so no
				// synthetic matches are made.
				if(hapFile.getName().startsWith("DPB1-exon2")||hapFile.getName().startsWith("DRB1345-exon2")){
					populateAlleleDropOffLog(inputSequences,alleleDropOffLog,hapFile.getName());
				}
				
				File hapAmbFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length() - 3)
						+ HAP_AMB_TXT);
				File hashFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length() - 3)
						+ HASH_TXT);
				List<String> filteredRulesSet = new ArrayList<String>();
				// An empty filteredRulesSet means no hash filtering: organizeFastaByHap then keeps
				// every reference type.
				if(mp.isUseHash() && hashFile!=null && hashFile.exists()){
					filterRuleSet(filteredRulesSet,hashFile,newFasta);
				}

				Map<String, String> hapNames = new HashMap<String, String>();
				if (hapAmbFile.exists())
				{	
					System.out.println("parse hap amb file "+hapAmbFile.getName());
					populateHapAmbNames(hapNames, hapAmbFile);
				}

				builder.append("\n---------").append(hapFile.getName());
				resultSummary.append("\n");

				// tmpFile holds the reduced reference that cross_match aligns to, while sequences
				// is looked up later by the type names that appear in the alignment output.
				File tmpFile = organizeFastaByHap(hapNames, hapFile,filteredRulesSet);
				Map<String, String> sequences = SummarizeTypingResult.organizeSequenceFromFasta(hapNames, hapFile);
				
				List<String> DPBdropTypes = new ArrayList<String>();
				List<String> DPBdropGroup1Types = new ArrayList<String>();
				List<String> DPBdropGroup2Types = new ArrayList<String>();
				// The DPB1 type lists are filled only when enough drop-off reads were seen;
				// otherwise they stay empty and none of the drop-off exceptions apply.
				if(alleleDropOffLog.isDPBdropPresent()){
					gatherDPB1DropTypes(sequences,DPBdropTypes,DPBdropGroup1Types,DPBdropGroup2Types);
				}
				
				String[] log = FileManager.readTextFile(tmpFile).split("\n");
				// Exon size is the length of the second line of the reduced reference, so this
				// relies on that file starting with a header line followed by a one-line sequence.
				int exonSize = log[1].trim().length();

				builder.append(" exon size=").append(exonSize).append("\n");
				
				builder.append("Hap Type\t").append("#Pairs Support Match\t").append("#Pairs Perfect Match\t")
						.append("Average Amplicon Size\t").append("#Positions w >=8x Coverage\t")
						.append("Positions w >30% mismatch\t").append("#Pairs Unique for this Type\t").append("index\n");
				
				File outputImage = new File(outputImageDir,
						name + "-" + hapFile.getName().split("\\.")[0] + ".jpg");

				System.out.println("memory usage 1 before cross_match: "+Runtime.getRuntime().totalMemory()/1073741824d);
	
				
				
				Map<String, Map<String, OneMatch>> result = getCrossMatchRecords(newFasta,
						 tmpFile, mp,alleleDropOffLog,DPBdropTypes,DPBdropGroup1Types,DPBdropGroup2Types,inputSequences,hapFile.getName(),mp.isUseFastMode());

				System.out.println("memory usage 2 after cross_match: "+Runtime.getRuntime().totalMemory()/1073741824d);

				// Round 0 counts only pairs where both reads aligned to the type. A round number
				// above 0 would also accept pairs with a single aligned read.
				boolean needMoreTyping = output(result, hapFile, 0, builder, exonSize, outputImage, resultSummary,
						hapFile.getName(), name, inputSequences, sequences, mp,alleleDropOffLog,hapTypeRoot);

				if (needMoreTyping)
				{
					builder.append("******* further typing based on single direction match \n");
					output(result, hapFile, 1, builder, exonSize, outputImage, resultSummary, hapFile.getName(),
							name, inputSequences, sequences,mp,alleleDropOffLog,hapTypeRoot);
				}
				logMethodTime("Done this type ...", System.currentTimeMillis()-startTime);
				System.out.println("memory usage end haptype: "+Runtime.getRuntime().totalMemory()/1073741824d);
				// The reduced reference is deleted per reference file; the chunk files are removed
				// inside getCrossMatchRecords.
				cleanup(tmpFile);
			}
		}
		FileManager.writeTextFile(outputFile, builder.toString(), true);
		cleanup(newFasta);
	}

	/**
	 * Deletes the file and, if one exists, a regular file with the same path plus ".log".
	 */
	private static void cleanup(File fn)
	{
		fn.delete();
		File log = new File(fn.getAbsolutePath()+".log");
		if(log.exists() && log.isFile())
			log.delete();
	}

	/**
	 * FILTER_LEVEL is the number of hash rounds, matched against the hash-file index column as 1
	 * to 4. CUT_OFF is the hit count a hash sequence must exceed to count.
	 */
	static int FILTER_LEVEL=4;
	static int CUT_OFF = 50;
	private static final String UTF_8 = "UTF-8";
	/**
	 * Narrows the reference types to those whose hash sequences occur often enough in the read
	 * file. In each round, the hash entries with index i+1 are split into exon 2 and exon 3,
	 * forward and reverse, and a type passes only if it appears among the hits of all four groups.
	 * Round 0 seeds the list and each later round removes types that fail. For example, a type
	 * passing rounds 0, 1 and 3 but not 2 is gone after round 2.
	 */
	private static void filterRuleSet(List<String> filteredRulesSet, File hashFile, File newFasta)
	{
		// The whole masked read file, headers included, is searched as one string.
		String data = FileManager.readTextFile(newFasta);
		for(int i=0;i<FILTER_LEVEL;i++){
			Map<String,List<String>> fhashSeq2 = new HashMap<String,List<String>>();
			Map<String,List<String>> rhashSeq2 = new HashMap<String,List<String>>();
			Map<String,List<String>> fhashSeq3 = new HashMap<String,List<String>>();
			Map<String,List<String>> rhashSeq3 = new HashMap<String,List<String>>();
			List<String> ftypesExon2 = new ArrayList<String>();
			List<String> rtypesExon2 = new ArrayList<String>();
			List<String> ftypesExon3 = new ArrayList<String>();
			List<String> rtypesExon3 = new ArrayList<String>();
			getHashSeq(hashFile,fhashSeq2,rhashSeq2,i,2);
			getHashSeq(hashFile,fhashSeq3,rhashSeq3,i,3);
			testAndFilter(data,fhashSeq2,ftypesExon2);
			testAndFilter(data,rhashSeq2,rtypesExon2);
			testAndFilter(data,fhashSeq3,ftypesExon3);
			testAndFilter(data,rhashSeq3,rtypesExon3);
						
			List<String> passTypes = new ArrayList<String>();
			for(String type:ftypesExon2){
				if(rtypesExon2.contains(type) && ftypesExon3.contains(type) && rtypesExon3.contains(type))
					passTypes.add(type);
			}
			if(i!=0){
				Iterator<String> it = filteredRulesSet.iterator();
				while(it.hasNext()){
					String t = it.next();
					if(!passTypes.contains(t))
						it.remove();
				}
			}
			else{
				filteredRulesSet.addAll(passTypes);
			}
			System.out.println("round "+i+" "+filteredRulesSet.size());
		}
		System.out.println("after hash filtering, ruleset size="+filteredRulesSet.size());
	}

	/**
	 * Adds every type listed under each hash sequence that occurs more than CUT_OFF times, so a
	 * type may be added more than once; callers only test membership.
	 */
	private static void testAndFilter(String data, Map<String, List<String>> hashSeq, List<String> ftypesExon2)
	{
		for(String seq: hashSeq.keySet()){
			int c = count(data,seq);
			if(c>CUT_OFF){
				ftypesExon2.addAll(hashSeq.get(seq));
			}
		}
	}
	/**
	 * Counts overlapping occurrences because the search resumes one character after each hit:
	 * count("AAAA", "AA") is 3. It stops as soon as the count passes CUT_OFF, so it returns at
	 * most CUT_OFF + 1.
	 */
	public static int count(String string, String substring) {
		int count = 0,idx=0;
		while ((idx = string.indexOf(substring, idx)) != -1)
		{
		   idx++;
		   count++;
		   if(count>CUT_OFF)
			   break;
		}
		return count;
	}
	/**
	 * Each hash-file line is read as whitespace fields: sequence, comma-separated type names,
	 * index, exon number and a reverse flag. Lines with another index or exon are skipped. A
	 * reverse flag of anything but "true" puts the sequence in the forward map, and a repeated
	 * sequence keeps the last line's types.
	 */
	private static void getHashSeq(File hashFile, Map<String, List<String>> fhashSeq,
			Map<String, List<String>> rhashSeq, int hapIndex, int exon)
	{
		String[] lines = FileManager.readTextFile(hashFile).split("\n");
		for(String line:lines){
			String[] items = line.split("\\s+");
			int index = Integer.valueOf(items[2].trim());
			int ex = Integer.valueOf(items[3].trim());
			if(index!= hapIndex+1 || exon!=ex)
				continue;
			boolean isRevComp = Boolean.valueOf(items[4].trim());
			if(isRevComp){
				rhashSeq.put(items[0].trim(), toList(items[1].trim()));
			}
			else{
				fhashSeq.put(items[0].trim(), toList(items[1].trim()));
			}
		}
	}

	/**
	 * Splits on commas and drops empty or blank entries; kept entries are not trimmed.
	 */
	private static List<String> toList(String info)
	{
		List<String> names = new ArrayList<String>();
		String[] items = info.split(",");
		for(String name:items){
			if(name.trim().length()>0)
				names.add(name);
		}
		return names;
	}

	/**
	 * Marks read pairs that carry locus-specific marker substrings so that later alignment steps
	 * can treat their types specially. Each pair key is the generated read name minus its last two
	 * characters, the same key populateAmatch uses, so both reads of a pair collapse to one entry.
	 */
	private static void populateAlleleDropOffLog(Map<String, String> sequences, AlleleDropOffLog alleleDropOffLog, String hapName)
	{
		String sequence=null;
		for(String read:sequences.keySet()){
			sequence = sequences.get(read);
			if(hapName.startsWith("DPB1-exon2")){
				if(sequence.indexOf(DPB1_DROP_CASE1)>-1||sequence.indexOf(DPB1_DROP_CASE2)>-1||sequence.indexOf(DPB1_DROP_CASE3)>-1){
					String thisRead = ConvertFastaQdataMiSeq.generateName(read);
					String name = thisRead.substring(0, thisRead.length() - 2);
					alleleDropOffLog.addNamesDPBdrop(name);
					if(sequence.indexOf(DPB1_DROP_GROUP1)>-1)
						alleleDropOffLog.addNamesDPBdropGroup1(name);
					if(sequence.indexOf(DPB1_DROP_GROUP2)>-1)
						alleleDropOffLog.addNamesDPBdropGroup2(name);
					if(sequence.indexOf(DPB1_DROP_SPECIAL1)>-1)
						alleleDropOffLog.addNamesDPBdropSpecial1(name);
					if(sequence.indexOf(DPB1_DROP_SPECIAL2)>-1)
						alleleDropOffLog.addNamesDPBdropSpecial2(name);
				}
			}
			else if (hapName.startsWith("DRB1345-exon2")){
				// A DRB1*07 read gets the extended-coverage mark only if it also contains both
				// further marker substrings.
				if(sequence.indexOf(DRB1_07_SPECIFIC)>-1){
					String thisRead = ConvertFastaQdataMiSeq.generateName(read);
					String name = thisRead.substring(0, thisRead.length() - 2);
					alleleDropOffLog.addNamesDRB07(name);
					if(sequence.indexOf(DRB1_07_SPECIFIC2)>-1 && sequence.indexOf(DRB1_07_SPECIFIC3)>-1)
						alleleDropOffLog.addNameDRB07MoreCoverage(name);
				}
			}
		}
		// The present flags are set only here, after all reads are scanned, and only when the
		// marked-pair count exceeds COUNT_CUTOFF.
		if(alleleDropOffLog.getNamesDPBdrop().size()>COUNT_CUTOFF){
			alleleDropOffLog.setDPBdropPresent(true);
			System.out.println("find DPB1 DROP off "+alleleDropOffLog.getNamesDPBdrop().size());
			System.out.println("DPB short reads group 1="+alleleDropOffLog.getNamesDPBdropGroup1().size());
			System.out.println("DPB short reads group 2="+alleleDropOffLog.getNamesDPBdropGroup2().size());
			System.out.println("DPB short reads special 1="+alleleDropOffLog.getNamesDPBdropSpecial1().size());
			System.out.println("DPB short reads special 2="+alleleDropOffLog.getNamesDPBdropSpecial2().size());
		}
		if(alleleDropOffLog.getNamesDRB07().size()>COUNT_CUTOFF){
			alleleDropOffLog.setDRB107Present(true);
			System.out.println("find DRB1 07 DROP off "+alleleDropOffLog.getNamesDRB07().size());
		}
	}

	/**
	 * Writes a copy of the read FASTA, masked or not, into a temp file for cross_match, and fills
	 * inputSequences at the same time. Each header must be followed by exactly one sequence line.
	 * The loop stops before the last line, so a header on the final line is dropped. A repeated
	 * header appears twice in the file but only once, with the later sequence, in the map.
	 */
	private static File getSequenceFromFastaAndMaskPrimer(File fastaFile, Map<String, String> inputSequences, boolean isPrimerMaskOff) throws Exception
	{
		File tmpFile = File.createTempFile("seq", "fa");
		tmpFile.deleteOnExit();
		
		StringBuilder builder = new StringBuilder();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0;i<lines.length-1;i++){
			String line = lines[i].trim();
			if(lines[i].startsWith(">")){
				builder.append(line).append("\n");
				builder.append(isPrimerMaskOff?maskOffPrimerSite (PRIMER_SIZE,lines[i+1].trim()):lines[i+1].trim()).append("\n");
				
				inputSequences.put(lines[i].trim().substring(1), isPrimerMaskOff?maskOffPrimerSite (PRIMER_SIZE,lines[i+1].trim()):lines[i+1].trim());
			}
		}
		
		System.out.println("input size="+inputSequences.size());
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		return tmpFile;
	}

	/**
	 * Aligns the reads chunk by chunk and merges each chunk's filtered hits into one result map of
	 * type, then pair key, then OneMatch. Each chunk is aligned, filtered, parsed into result and
	 * its alignment output deleted before the next. Fast mode switches the reference to a trimmed
	 * copy once, so later chunks align only to the kept types. The loop stops early when
	 * enoughRecord holds; after three chunks, for example, readsUsed is 3 × 10000 / 2 = 15000.
	 */
	private static Map<String, Map<String, OneMatch>> getCrossMatchRecords(File fastaFile, 
			File hapFile, MatchParameters mp, AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes, 
			List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types, Map<String, String> inputSequences, String name, boolean isUseFastMode) 
					throws Exception
	{
		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();

		List<File> splitedFiles = splitFile(fastaFile);
		System.out.println("split into "+splitedFiles.size());
		long startTime = System.currentTimeMillis();
		int i=0;
		boolean fastModeReached=false;
		for(File smallFile:splitedFiles){
			i++;
			File matchResult = runCrossMatch(smallFile, hapFile, mp);
			Map<String, List<String>> filteredResult = filterResult(matchResult, mp, name, alleleDropOffLog, DPBdropTypes);
			System.out.println("done filteredResult... "+filteredResult.size());
			ParseResult(result, matchResult, filteredResult, alleleDropOffLog, 
					DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types, smallFile, inputSequences);
			matchResult.delete();
			System.out.println("done ParseResult...");
			if(isUseFastMode && !fastModeReached && enoughRecordForFastMode(result, name)){
				fastModeReached=true;
				hapFile = createNewHapFile(result, hapFile);
			}
			if(enoughRecord(result, name)){
				// The last chunk may be partial, so this estimate can exceed the total; output
				// caps the shown count with Math.min.
				mp.setReadsUsed(i*PARTITION_SIZE/2);
				System.out.println("*********enough reads "+mp.getReadsUsed()+"/"+mp.getTotalReads());
				break;
			}
		}
		// If no early stop happened, every read is counted as used.
		if(!enoughRecord(result, name))
			mp.setReadsUsed(mp.getTotalReads());
		for(File smallFile:splitedFiles)
			cleanup(smallFile);
		
		logMethodTime("Done crossmatch and parsing ...", System.currentTimeMillis()-startTime);
		return result;
	}


	/**
	 * Writes a temp reference FASTA holding only the types with at least
	 * MIN_PAIRS_COMPLETE_COVERAGE_COUNT pair entries in result, copying each kept header and its
	 * next line. Types absent from result are dropped, and blank lines are skipped.
	 */
	private static File createNewHapFile(Map<String, Map<String, OneMatch>> result, File hapFile) throws Exception
	{
		File tmpFn = File.createTempFile("seq", "fasta");
		tmpFn.deleteOnExit();
		
		StringBuilder builder = new StringBuilder();
		String[] lines = FileManager.readTextFile(hapFile).split("\n");
		int count=0;
		int orgCount=0;
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].trim().length() == 0)
				continue;
			if (lines[i].trim().startsWith(">"))
			{
				orgCount++;
				String name = lines[i].trim().substring(1);
				String sequence = lines[i + 1].trim();
				if(!result.containsKey(name) || result.get(name).size()<MIN_PAIRS_COMPLETE_COVERAGE_COUNT)
					continue;
				
				builder.append(lines[i].trim()).append("\n");
				builder.append(sequence).append("\n");
				count++;
			}
		}
		System.out.println("trim file from "+orgCount+" to "+count);
		FileManager.writeTextFile(tmpFn, builder.toString(), true);
		return tmpFn;
	}

	/**
	 * True as soon as one type that is not a by-product has more than FAST_MODE_COUNT pairs with
	 * both reads aligned that do not bridge the exon boundary.
	 */
	private static boolean enoughRecordForFastMode(Map<String, Map<String, OneMatch>> result, String name)
	{
		for(String type:result.keySet()){
			Map<String, OneMatch> matches = result.get(type);
			if(isByProduct(type))
				continue;
			
			int count=0;
			for(OneMatch match:matches.values()){
				if(!match.isForwardExist()||!match.isReverseExist())
					continue;
				if(!isBridgingReads(match)){
					count++;
				}
			}
			if(count>getFastaModeReadsRequired(name)){
				return true;
			}
		}
		return false;
	}

	private static int getFastaModeReadsRequired(String name)
	{
		return FAST_MODE_COUNT;
	}

	/**
	 * Decides whether enough pairs have been gathered to stop aligning more chunks. Only pairs
	 * with both reads aligned that do not bridge the boundary are counted, and by-product types
	 * are skipped.
	 */
	private static boolean enoughRecord(Map<String, Map<String, OneMatch>> result, String name)
	{
		if(name.indexOf(EXON23)>-1){
			// The two flags persist across types, so the exon 2 and exon 3 thresholds may be met
			// by different types.
			boolean exon2Enough=false;
			boolean exon3Enough=false;
			for(String type:result.keySet()){
				Map<String, OneMatch> matches = result.get(type);
				if(isByProduct(type))
					continue;
				
				int count2=0;
				int count3=0;
				for(OneMatch match:matches.values()){
					if(!match.isForwardExist()||!match.isReverseExist())
						continue;
					if(isBridgingReads(match)){
						continue;
					}
					else{
						if(isExon2Reads(match)){
							count2++;
							continue;
						}
						// Every non-bridging pair that is not classed as exon 2 is counted toward
						// exon 3.
						count3++;
					}
				}
				if(count2>SINGLE_EXON_ENOUGH_COUNT)
					exon2Enough=true;
				if(count3>SINGLE_EXON_ENOUGH_COUNT)
					exon3Enough=true;
				if(exon2Enough&&exon3Enough){
					return true;
				}
			}
			return false;
		}
		else{
			for(String type:result.keySet()){
				Map<String, OneMatch> matches = result.get(type);
				if(isByProduct(type))
					continue;
				
				int count=0;
				for(OneMatch match:matches.values()){
					if(!match.isForwardExist()||!match.isReverseExist())
						continue;
					if(isBridgingReads(match)){
						continue;
					}
					else{
						count++;
					}
				}
				// In this branch the locus has no EXON23 in its name, so getGoodReadsRequired
				// returns SINGLE_EXON_ENOUGH_COUNT.
				if(count>getGoodReadsRequired(name)){
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns 1000 for two-exon loci and SINGLE_EXON_ENOUGH_COUNT for the rest.
	 */
	private static int getGoodReadsRequired(String name)
	{
		if(name.indexOf(EXON23)>-1)
			return 1000;
		else
			return SINGLE_EXON_ENOUGH_COUNT;
	}

	/**
	 * Type names containing "sudo" or starting with "H" are left out of both sufficiency checks.
	 */
	private static boolean isByProduct(String type)
	{
		if(type.indexOf("sudo")>-1)
			return true;
		if(type.startsWith("H"))
			return true;
		return false;
	}

	/**
	 * Splits the read file with the shell split command into PARTITION_SIZE-line chunks named with
	 * the file name plus "sp", in the same directory. The directory listing is sorted so chunks
	 * come back in split order. Any file there starting with that prefix is picked up.
	 */
	private static List<File> splitFile(File fastaFile)
	{
		List<File> splitedFiles = new ArrayList<File>();
		String namePrefix = fastaFile.getName()+"sp";
		String cmd = "split -l "+ PARTITION_SIZE+" "+fastaFile.getAbsolutePath()+" "+namePrefix;
		String[] commandArray2 = { "bash", "-c", cmd };
		SystemCommand command = new SystemCommand(commandArray2, fastaFile.getParentFile(), true);
		command.makeItSo();
		System.out.println(cmd+" "+command.getExitValue());
		File[] files = fastaFile.getParentFile().listFiles();
		Arrays.sort(files);
		for(File file:files){
			if(file.getName().startsWith(namePrefix))
				splitedFiles.add(file);
		}
		return splitedFiles;
	}

	/**
	 * Returns primerSize N characters followed by the sequence from index primerSize on, keeping
	 * the length: with size 3, "ACGTTG" becomes "NNNTTG". A sequence shorter than primerSize makes
	 * substring throw.
	 */
	private static String maskOffPrimerSite(int primerSize, String originalSeq)
	{
		String nString = "";
		for(int i=0;i<primerSize;i++){
			nString+="N";
		}
		nString+=originalSeq.substring(primerSize);
		return nString;
	}

	/**
	 * Prints an elapsed time by loading the milliseconds into a Calendar, moving it back four
	 * hours and reading the 12-hour HOUR, MINUTE and SECOND fields.
	 */
	protected static void logMethodTime(String message, long time)
	{
		Calendar deltaCalendar = Calendar.getInstance();
		deltaCalendar.setTimeInMillis(time);
		deltaCalendar.add(Calendar.HOUR, -4);
		System.out.println(message + deltaCalendar.get(Calendar.HOUR) + ":" + deltaCalendar.get(Calendar.MINUTE) + ":"
				+ deltaCalendar.get(Calendar.SECOND));
	}

	/**
	 * Classifies reference types by the DPB1 marker substrings in their sequences. Membership in
	 * DPBdropTypes is tested apart from the groups, while the two groups exclude each other, group
	 * 1 winning when both match.
	 */
	private static void gatherDPB1DropTypes(Map<String, String> sequences, List<String> DPBdropTypes,
			List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types)
	{
		for(String name:sequences.keySet()){
			String seq = sequences.get(name);
			if(seq.indexOf(DPB1_DROP_CASE1)>-1||seq.indexOf(DPB1_DROP_CASE2)>-1||seq.indexOf(DPB1_DROP_CASE3)>-1)
				DPBdropTypes.add(name);
			if(seq.indexOf(DPB1_DROP_GROUP1)>-1)
				DPBdropGroup1Types.add(name);
			else if (seq.indexOf(DPB1_DROP_GROUP2)>-1)
				DPBdropGroup2Types.add(name);
		}
	}
	

	/**
	 * First pass over one chunk's cross_match output: for each read pair key it sums scores per
	 * type, keeping only hits whose three mismatch figures add up to no more than the allowance.
	 * It then maps each pair key to its best-scoring accepted types. ParseResult later reads the
	 * same file again and keeps only these pairs and types.
	 */
	private static Map<String, List<String>> filterResult(File matchResult, MatchParameters mp, String name, 
			AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes) throws Exception
	{
		Map<String, Map<String,Integer>> readsMap = new HashMap<String, Map<String,Integer>>();
		Map<String, Map<String,String>> readsStrandMap = new HashMap<String, Map<String,String>>();
		String line;
		BufferedReader indexReader = new BufferedReader(new FileReader(matchResult));
		try
		{
			int lineCount = 0;
			while ((line = indexReader.readLine()) != null)
			{
				lineCount++;
	
				if (line.indexOf(LABEL) <= 0)
					continue;
				if (line.trim().split("\\s+").length < 12)
					continue;
	
				String[] items = line.trim().split("\\s+");
				if (misMatchBelowThreshHold(Double.valueOf(items[1]), Double.valueOf(items[2]),
						Double.valueOf(items[3]), mp.getMismatchAllowed(),name))
				{
					// Only header lines that pass the mismatch test reach the score and strand
					// maps, so a pair with no accepted hit never becomes a key in the result.
					updateReadMap(readsMap,items,readsStrandMap);
				}
			}
		}
		finally
		{
			indexReader.close();
		}

		Map<String, List<String>> readsMatches = new HashMap<String, List<String>>();
		for(String readName:readsMap.keySet()){
			readsMatches.put(readName, getBestMatchingTypes(readName, readsMap.get(readName), 
					readsStrandMap.get(readName), alleleDropOffLog, DPBdropTypes));
		}
		return readsMatches;
	}

	/**
	 * Groups types by summed score and looks only at the highest score. A type at that score is
	 * kept if both reads of the pair aligned to it ("A"). A one-strand type is kept only under an
	 * active drop-off exception: a DPB1 drop type or a DRB1*07 type. For example {T1: 250 A, T2:
	 * 250 F, T3: 200 A} gives [T1], plus T2 if such an exception covers it.
	 */
	private static List<String> getBestMatchingTypes(String name, Map<String, Integer> allMap,
			Map<String, String> strandMap, AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes)
	{
		Map<Integer,List<String>> mapByScore = new HashMap<Integer, List<String>>();
		for(String type:allMap.keySet()){
			if(!mapByScore.containsKey(allMap.get(type)))
				mapByScore.put(allMap.get(type), new ArrayList<String>());
			mapByScore.get(allMap.get(type)).add(type);
		}
		
		List<String> results = new ArrayList<String>();
		
		Object[] num = mapByScore.keySet().toArray();
		Arrays.sort(num);
		List<String> types = mapByScore.get(num[num.length-1]);
		for(String type:types){
			if(strandMap.get(type).equals("A")){
				results.add(type);
			}
			else{
				if(alleleDropOffLog.isDPBdropPresent() && DPBdropTypes.contains(type)){
						results.add(type);
				}
				else if(alleleDropOffLog.isDRB107Present() && type.indexOf("DRB1*07")>-1){
					results.add(type);
				}
			}
		}
		return results;
	}

	/**
	 * Joins the first field with the last two fields of a colon-separated name using hyphens:
	 * "a:b:c:d" becomes "a-c-d".
	 */
	public static String generateName(String line)
	{
		String[] items1 = line.split(":");
		String name = items1[0] +"-"+ items1[items1.length - 2]+"-"+items1[items1.length - 1];
		return name;
	}

	/**
	 * Adds one accepted header line to a pair's score and strand state for its type. Field 0 is
	 * the score and field 4 the read name. Field 8 is the type unless it is "C", in which case
	 * field 9 is the type and the hit is reverse. The strand moves from none to F or R, and to A
	 * once the other strand is seen.
	 */
	private static void updateReadMap(Map<String, Map<String, Integer>> readsMap, String[] items,
			Map<String, Map<String, String>> readsStrandMap)
	{
		String name = items[4].trim().substring(0, items[4].trim().length() - 2);
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim() : items[8].trim();
		Integer score = Integer.valueOf(items[0].trim());
		if(!readsMap.containsKey(name)){
			readsMap.put(name, new HashMap<String, Integer>());
			readsStrandMap.put(name, new HashMap<String,String>());
		}
		if (!readsMap.get(name).containsKey(type)){
			readsMap.get(name).put(type, 0);
		}
		int newScore = readsMap.get(name).get(type) + score;
		String newStrandCount = null;
		if(readsStrandMap.get(name).get(type)==null)
			newStrandCount=isRevComp?"R":"F";
		else if(readsStrandMap.get(name).get(type).equals("F")&&isRevComp)
			newStrandCount="A";
		else if(readsStrandMap.get(name).get(type).equals("R")&&!isRevComp)
			newStrandCount="A";
		else{
			// A second hit on the same strand does not add: the type keeps the larger single
			// score. For example F 120 then F 130 leaves F and 130, while F 120 then R 110 gives A
			// and 230.
			newStrandCount=readsStrandMap.get(name).get(type);
			newScore = Math.max(score, readsMap.get(name).get(type));
		}
		
		readsMap.get(name).put(type, newScore);
		readsStrandMap.get(name).put(type, newStrandCount);
	}

	/**
	 * Returns false when the second list's first line has a larger summed substitution, insertion
	 * and deletion figure than the first's, and true otherwise. The coordinates it reads do not
	 * enter the result.
	 */
	private static boolean diffOnlyByBoundary(List<String> list1, List<String> list2)
	{
		String[] items1 = list1.get(0).trim().split("\\s+");
		String[] items2 = list2.get(0).trim().split("\\s+");
		int start1 = 0;
		int end1 = 0;
		int start2 = 0;
		int end2 = 0;
		boolean isRevComp = items1[8].trim().equals("C");
		double dis1 = Double.valueOf(items1[1]) + Double.valueOf(items1[2]) + Double.valueOf(items1[3]);
		double dis2 = Double.valueOf(items2[1]) + Double.valueOf(items2[2]) + Double.valueOf(items2[3]);
		if (dis2 > dis1)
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

	/**
	 * True if any alignment line in the list lies wholly on one side of EXON_BOUNDARY. For
	 * reverse-complement lines, the start is taken from field 12 and the end from field 11.
	 */
	private static boolean isMatchWithinBoundary(List<String> list)
	{
		for (String line : list)
		{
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
			
			// a match lying entirely on one side of the exon boundary
			if (start > EXON_BOUNDARY && end > EXON_BOUNDARY || start <= EXON_BOUNDARY && end <= EXON_BOUNDARY)
				return true;
		}
		return false;
	}

	/**
	 * Writes the reference FASTA that cross_match aligns to. Types not in the ambiguity map are
	 * copied unless a non-empty filter list leaves them out. Ambiguous types are written under
	 * their group name, only once, using the sequence of the first member met in file order. For
	 * example members a and b of group G give one record ">G" with a's sequence. The filter is
	 * tested against the group name, not the member name.
	 */
	public static File organizeFastaByHap(Map<String, String> hapAmbNames, File fastaFile,List<String> filteredRulesSet)
			throws Exception
	{
		File tmpFn = File.createTempFile("seq", "fasta");
		tmpFn.deleteOnExit();
		
		StringBuilder builder = new StringBuilder();
		List<String> existAmbTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].trim().length() == 0)
				continue;
			if (lines[i].trim().startsWith(">"))
			{
				String name = lines[i].trim().substring(1);
				String sequence = lines[i + 1].trim();
				
				if (!hapAmbNames.containsKey(name))
				{
					
					if (filteredRulesSet.size()>0&&!filteredRulesSet.contains(name))
					{
						continue;
					}
					builder.append(lines[i].trim()).append("\n");
					builder.append(sequence).append("\n");
				}
				else
				{
					String gname = hapAmbNames.get(name);
					if (filteredRulesSet.size()>0&&!filteredRulesSet.contains(gname) || existAmbTypes.contains(gname))
					{
						continue;
					}
					builder.append(">").append(gname).append("\n");
					builder.append(sequence).append("\n");
					existAmbTypes.add(gname);
				}
			}
		}
		FileManager.writeTextFile(tmpFn, builder.toString(), true);
		return tmpFn;
	}

	/**
	 * Each non-blank line is a group name followed by its members, and every member is mapped to
	 * the group; "G a b" gives a→G and b→G. A member listed again later is mapped to the later
	 * group.
	 */
	public static void populateHapAmbNames(Map<String, String> hapNames, File hapAmbFile)
	{
		String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
		for (String line : lines)
		{
			if (line.trim().length() == 0)
				continue;
			String[] items = line.trim().split("\\s+");
			String gname = items[0].trim();
			for (int i = 1; i < items.length; i++)
			{
				hapNames.put(items[i].trim(), gname);
			}
		}
	}

	/**
	 * Builds one round's statistics, writes the ranked summary and usage line, then optionally
	 * alignment text and an image, and appends the per-type table to builder. Two-exon loci also
	 * get a per-exon summary. It returns false on every path.
	 */
	private static boolean output(Map<String, Map<String, OneMatch>> result, File hapFile,
			int roundNum, StringBuilder builder, int exonSize, File outputImage,
			StringBuilder resultSummary, String locus, String sample, Map<String, String> inputSequences,
			Map<String, String> sequences, MatchParameters mp, AlleleDropOffLog alleleDropOffLog, File hapTypeRoot) throws Exception
	{
		Map<Integer, List<String>> orgnizedTypes = new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();
		Map<String, MatchStatistics> matchStatisticsList = new HashMap<String, MatchStatistics>();
		
		organizeMatches(result, roundNum, locus, sequences, orgnizedTypes,
				effectiveMatchesByType, matchStatisticsList);

		List<String> outputTypes = summaryResult(resultSummary, matchStatisticsList, exonSize,
				locus, sample,alleleDropOffLog,mp);
		
		// The percentage uses integer arithmetic: 15000 used of 40000 prints 37%.
		resultSummary.append("usedTotaldata:"+Math.min(mp.getReadsUsed(),mp.getTotalReads())+"/"+mp.getTotalReads()+"="+(mp.getReadsUsed()*100/mp.getTotalReads())+"%").append("\n");
	
		if (mp.isAlignType() && outputTypes.size() > 0)
		{
			outputAlignments(outputTypes, sequences,matchStatisticsList,locus,resultSummary);
			outputTypeAlignment(outputTypes, sequences, matchStatisticsList, effectiveMatchesByType, inputSequences,locus,resultSummary,mp);
		}

		if (mp.isDrawImage())
		{
			int imageCount = 0;
			// All types share one tall image, each in its own panel chosen by imageCount.
			BufferedImage bufferedImage = initializeBufferedImage(exonSize);
			Graphics2D graphics2D = initializeGraphics2D(bufferedImage);
			graphics2D.setColor(Color.BLACK);
			graphics2D.drawString("Sample : " + sample, 5, 15);
			
			for (String t : outputTypes)
			{
				if (imageCount > IMAGE_TO_DRAW)
					break;
				drawImage(t, matchStatisticsList.get(t), effectiveMatchesByType.get(t), 0,
						sequences.get(t).length(), bufferedImage, graphics2D, imageCount,inputSequences,sequences, mp);
				imageCount++;
			}
			writeImageToFile(bufferedImage, outputImage);
		}


		writeIndividualResult(roundNum, builder, orgnizedTypes,
				matchStatisticsList);

		// Uses indexOf > 0, so a locus name that starts with EXON23 gets no per-exon output.
		if(locus.indexOf(EXON23)>0){
			outputExonSeparately(result,locus, sequences,hapTypeRoot,resultSummary,sample,alleleDropOffLog,mp);
		}
		return false;
	}

	/**
	 * Re-scores a two-exon locus as two single exons: each pair with both reads aligned that does
	 * not bridge the boundary is copied into exon 2 or exon 3 coordinates and credited to the
	 * group name of that exon. Group names come from the combined ambiguity file mapped through
	 * each exon's file. For a locus named L-exon23.fa the exon 2 file is L-exon2-hap-amb.txt.
	 */
	private static void outputExonSeparately(Map<String, Map<String, OneMatch>> result, String locus,
			Map<String,String> sequences,File hapTypeRoot, StringBuilder resultSummary, String sample, AlleleDropOffLog alleleDropOffLog, MatchParameters mp)
	{
		File hapAmbFile = new File(hapTypeRoot, locus.substring(0, locus.length() - 3)+ HAP_AMB_TXT);
		
		File hapAmbFile2 = new File(hapTypeRoot, locus.substring(0, locus.length() - 5)+ "2" +HAP_AMB_TXT);
		File hapAmbFile3 = new File(hapTypeRoot, locus.substring(0, locus.length() - 4)+ "3" + HAP_AMB_TXT);
		
		Map<String, String> hapNames = new HashMap<String, String>();
		Map<String, String> hapNames2 = new HashMap<String, String>();
		Map<String, String> hapNames3 = new HashMap<String, String>();
		populateHapAmbNames(hapNames, hapAmbFile);
		populateHapAmbNames(hapNames2, hapAmbFile2);
		populateHapAmbNames(hapNames3, hapAmbFile3);
		
		Map<Integer, List<String>> orgnizedTypes2 = new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType2 = new HashMap<String, List<OneMatch>>();
		Map<String, MatchStatistics> matchStatisticsList2 = new HashMap<String, MatchStatistics>();
	
		Map<Integer, List<String>> orgnizedTypes3 = new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType3 = new HashMap<String, List<OneMatch>>();
		Map<String, MatchStatistics> matchStatisticsList3 = new HashMap<String, MatchStatistics>();
		
		for(String type:result.keySet()){
			Map<String, OneMatch> matches = result.get(type);
			List<OneMatch> effectiveMatches2 = new ArrayList<OneMatch>();
			List<OneMatch> effectiveMatches3 = new ArrayList<OneMatch>();

			String gName2 = getGname(type,hapNames,hapNames2);
			String gName3= getGname(type,hapNames,hapNames3);
			// Several combined types can share one per-exon group name; once both exon names have
			// statistics, further types mapping to them are skipped.
			if(matchStatisticsList2.containsKey(gName2) && matchStatisticsList3.containsKey(gName3))
				continue;
			
			int count=0,count2=0,count3=0,perfectCount2=0,perfectCount3=0,bridgeCount=0,uniqueCount=0,uniqueCount2=0,uniqueCount3=0;
			for(OneMatch match:matches.values()){
				if(match.isForwardExist()&&match.isReverseExist()){
					count++;
					if(!match.isSharedMatch())
						uniqueCount++;
					if(isBridgingReads(match)){
						bridgeCount++;
					}else{
						if(isExon2Reads(match)){
							effectiveMatches2.add(createMatchExon2(match));
							count2++;
							if(!match.isSharedMatch())
								uniqueCount2++;
							if(match.getForDiscrepencies().size()==0 && match.getRevDiscrepencies().size()==0)
								perfectCount2++;
						}
						else{
							effectiveMatches3.add(createMatchExon3(match));
							count3++;
							if(!match.isSharedMatch())
								uniqueCount3++;
							if(match.getForDiscrepencies().size()==0 && match.getRevDiscrepencies().size()==0)
								perfectCount3++;
						}
					}
				}
			}
			// Only the first type reaching a given exon group name fills its statistics; later
			// types with the same group name add nothing.
			if(count2>0&&!matchStatisticsList2.containsKey(gName2))
				fillExon(locus, orgnizedTypes2, effectiveMatchesByType2,
						matchStatisticsList2, effectiveMatches2, gName2, count2, perfectCount2, uniqueCount2,2);
			if(count3>0&&!matchStatisticsList3.containsKey(gName3))
				fillExon(locus, orgnizedTypes3, effectiveMatchesByType3,
						matchStatisticsList3, effectiveMatches3, gName3, count3, perfectCount3, uniqueCount3,3);
		}
		// The per-exon summary uses the exon 2 statistics under the locus name ending in "2", with
		// EXON_BOUNDARY as exon size.
		summaryResult(resultSummary,matchStatisticsList2, 
				EXON_BOUNDARY, locus.substring(0, locus.length() - 5)+"2",sample,alleleDropOffLog,mp);
		resultSummary.append("usedTotaldata:"+Math.min(mp.getReadsUsed(),mp.getTotalReads())+"/"+mp.getTotalReads()+"="+(mp.getReadsUsed()*100/mp.getTotalReads())+"%").append("\n");
	
	}

	/**
	 * Copies a pair into exon 3 coordinates by subtracting EXON_BOUNDARY from every target
	 * position, discrepancies included. The forward query start moves forward by EXON_BOUNDARY + 1
	 * minus the old target start. For example target 250..300 with query start 5 becomes target
	 * -20..30 with query start 26.
	 */
	private static OneMatch createMatchExon3(OneMatch match)
	{
		OneMatch aMatch = new OneMatch();
		
		aMatch.setForwardExist(match.isForwardExist());
		aMatch.setForwardScore(match.getForwardScore());
		aMatch.setForwardTargetStart(match.getForwardTargetStart()-EXON_BOUNDARY);
		aMatch.setForwardTargetEnd(match.getForwardTargetEnd()-EXON_BOUNDARY);
		aMatch.setForwardFullName(match.getForwardFullName());
		aMatch.setForwardStart(match.getForwardStart()+(EXON_BOUNDARY+1-match.getForwardTargetStart()));
		aMatch.setForwardEnd(match.getForwardEnd());

		aMatch.setReverseExist(match.isReverseExist());
		aMatch.setReverseScore(match.getReverseScore());
		aMatch.setReverseTargetStart(match.getReverseTargetStart()-EXON_BOUNDARY);
		aMatch.setReverseTargetEnd(match.getReverseTargetEnd()-EXON_BOUNDARY);
		aMatch.setReverseFullName(match.getReverseFullName());
		aMatch.setReverseStart(match.getReverseStart());
		aMatch.setReverseEnd(match.getReverseEnd());
		
		for(Discrepancy dis:match.getForDiscrepencies()){
			Discrepancy adis=new Discrepancy(dis.getType(),dis.getCount(),dis.getQueryPosition(),
					dis.getQueryBase(),dis.getQueryQuality(),dis.getTargetPosition()-EXON_BOUNDARY,dis.getQueryFlanking());
			aMatch.addForDiscrepencies(adis);
		}
		for(Discrepancy dis:match.getRevDiscrepencies()){
			Discrepancy adis=new Discrepancy(dis.getType(),dis.getCount(),dis.getQueryPosition(),
					dis.getQueryBase(),dis.getQueryQuality(),dis.getTargetPosition()-EXON_BOUNDARY,dis.getQueryFlanking());
			aMatch.addRevDiscrepencies(adis);
		}
		return aMatch;
	}

	/**
	 * Copies a pair unchanged for exon 2. The new match holds the same Discrepancy objects, not
	 * copies.
	 */
	private static OneMatch createMatchExon2(OneMatch match)
	{
		OneMatch aMatch = new OneMatch();
		
		aMatch.setForwardExist(match.isForwardExist());
		aMatch.setForwardScore(match.getForwardScore());
		aMatch.setForwardTargetStart(match.getForwardTargetStart());
		aMatch.setForwardTargetEnd(match.getForwardTargetEnd());
		aMatch.setForwardFullName(match.getForwardFullName());
		aMatch.setForwardStart(match.getForwardStart());
		aMatch.setForwardEnd(match.getForwardEnd());

		aMatch.setReverseExist(match.isReverseExist());
		aMatch.setReverseScore(match.getReverseScore());
		aMatch.setReverseTargetStart(match.getReverseTargetStart());
		aMatch.setReverseTargetEnd(match.getReverseTargetEnd());
		aMatch.setReverseFullName(match.getReverseFullName());
		aMatch.setReverseStart(match.getReverseStart());
		aMatch.setReverseEnd(match.getReverseEnd());
		
		for(Discrepancy dis:match.getForDiscrepencies()){
			aMatch.addForDiscrepencies(dis);
		}
		for(Discrepancy dis:match.getRevDiscrepencies()){
			aMatch.addRevDiscrepencies(dis);
		}
		return aMatch;
	
	}

	/**
	 * Stores one exon group's matches and statistics and files the group under its count of
	 * well-covered positions. Exon 3 statistics are computed over EXON_BOUNDARY + 6 positions,
	 * exon 2 over EXON_BOUNDARY.
	 */
	private static void fillExon(String locus, Map<Integer, List<String>> orgnizedTypes2,
			Map<String, List<OneMatch>> effectiveMatchesByType2,
			Map<String, MatchStatistics> matchStatisticsList2, List<OneMatch> effectiveMatches2,
			String gName2, int count2, int perfectCount2, int uniqueCount2,int num)
	{
		effectiveMatchesByType2.put(gName2, effectiveMatches2);
		if(num==2)
			matchStatisticsList2.put(gName2, fillMatchStatisticsSparate(effectiveMatches2,EXON_BOUNDARY,gName2,locus));
		else if (num==3)
			matchStatisticsList2.put(gName2, fillMatchStatisticsSparate(effectiveMatches2,EXON_BOUNDARY+6,gName2,locus));
		
		matchStatisticsList2.get(gName2).setNumPairsSupport(count2);
		matchStatisticsList2.get(gName2).setNumPairsPerfect(perfectCount2);
		matchStatisticsList2.get(gName2).setNumPairsUnique(uniqueCount2);
		int firmPosCount = matchStatisticsList2.get(gName2).getNumPosGoodCoverage();
		if (!orgnizedTypes2.containsKey(firmPosCount)){
			orgnizedTypes2.put(firmPosCount, new ArrayList<String>());
		}
		orgnizedTypes2.get(firmPosCount).add(gName2);
	}

	/**
	 * Finds the first member, in map order, whose group in hapNames equals type. It returns that
	 * member's group in hapNames2 if it has one, otherwise the member name. A type that is not a
	 * group name is returned as it is.
	 */
	private static String getGname(String type, Map<String, String> hapNames, Map<String, String> hapNames2)
	{
		String name=type;
		for(String n:hapNames.keySet()){
			if(hapNames.get(n).equals(type)){
				name = n;
				if(hapNames2.containsKey(n)){
					return hapNames2.get(n);
				}
				else{
					return name;
				}
			}
		}	
		return name;
	}

	/**
	 * Turns the merged result into per-type matches and statistics for one round. Round 0 accepts
	 * a pair only if both reads aligned, and only round 0 counts unique, perfect and per-exon
	 * pairs. Later rounds accept a pair with either read. Each type with at least one accepted
	 * pair is filed under its number of well-covered positions.
	 */
	private static void organizeMatches(Map<String, Map<String, OneMatch>> result, int roundNum,
			String locus, Map<String, String> sequences, Map<Integer, List<String>> orgnizedTypes,
			Map<String, List<OneMatch>> effectiveMatchesByType,
			Map<String, MatchStatistics> matchStatisticsList)
	{
		for(String type:result.keySet()){
			Map<String, OneMatch> matches = result.get(type);
			List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();
			int count=0,count2=0,count3=0,perfectCount=0,bridgeCount=0,uniqueCount=0,uniqueCount2=0,uniqueCount3=0;
			for(OneMatch match:matches.values()){
				if (roundNum == 0 && match.isForwardExist() && match.isReverseExist()
						|| roundNum > 0 && (match.isForwardExist() || match.isReverseExist()))
				{
					effectiveMatches.add(match);
					count++;
					
					if(roundNum == 0 ){
						if(!match.isSharedMatch())
							uniqueCount++;
						if (match.getForDiscrepencies().size() == 0 && match.getRevDiscrepencies().size() == 0)
						{
							perfectCount++;
						}
						if(locus.indexOf(EXON23)>0){
							if(isBridgingReads(match)){
								bridgeCount++;
							}else{
								if(isExon2Reads(match)){
									count2++;
									if(!match.isSharedMatch())
										uniqueCount2++;
								}
								else {
									count3++;
									if(!match.isSharedMatch())
										uniqueCount3++;
								}
							}
						}
					}
				}
			}
			if (count > 0)
			{
				effectiveMatchesByType.put(type, effectiveMatches);
				matchStatisticsList.put(type,fillMatchStatistics(effectiveMatches, sequences.get(type).length(), roundNum, type,locus));
				matchStatisticsList.get(type).setNumPairsSupport(count);
				matchStatisticsList.get(type).setNumPairsPerfect(perfectCount);
				matchStatisticsList.get(type).setNumPairsUnique(uniqueCount);
				if(locus.indexOf(EXON23)>0){
					matchStatisticsList.get(type).setBridgeCount(bridgeCount);
					matchStatisticsList.get(type).setNumPairsSupportExonA(count2);
					matchStatisticsList.get(type).setNumPairsSupportExonB(count3);
					matchStatisticsList.get(type).setNumPairsUniqueExonA(uniqueCount2);
					matchStatisticsList.get(type).setNumPairsUniqueExonB(uniqueCount3);
				}
				int firmPosCount = matchStatisticsList.get(type).getNumPosGoodCoverage();
				if (!orgnizedTypes.containsKey(firmPosCount))
					orgnizedTypes.put(firmPosCount, new ArrayList<String>());
				orgnizedTypes.get(firmPosCount).add(type);
			}
		}	
	}

	/**
	 * Appends the per-type table, walking the coverage buckets from most to fewest well-covered
	 * positions. Row numbers run over written rows only, so types skipped for having fewer than
	 * MIN_HIT pairs take no number.
	 */
	private static void writeIndividualResult(int roundNum, StringBuilder builder,
			Map<Integer, List<String>> orgnizedTypes, Map<String, MatchStatistics> matchStatisticsList)
	{
		Object[] num = orgnizedTypes.keySet().toArray();
		Arrays.sort(num);
		int outputCount = 0;
		for (int i = num.length - 1; i >= 0; i--)
		{
			int c = (Integer) num[i];
			// Output stops at RESULT_NUM_OUTPUT rows, or at the first bucket holding more than
			// that many types, so one large tied bucket ends the table.
			if (outputCount >= RESULT_NUM_OUTPUT || orgnizedTypes.get(c).size() > RESULT_NUM_OUTPUT)
				break;

			for (String t : orgnizedTypes.get(c))
			{
				if(matchStatisticsList.get(t).getNumPairsSupport()<MIN_HIT)
					continue;
				
				if (roundNum == 0)
				{
					String info = t + "\t" + matchStatisticsList.get(t).getNumPairsSupport()+"\t"+ matchStatisticsList.get(t).getNumPairsPerfect();
					builder.append(info);
					builder.append(getStatistics(matchStatisticsList.get(t)));
					builder.append("\t").append(outputCount + 1);
					
					builder.append("\n");
					outputCount++;
				}
				else
				{
					String info = t + "\t" + c;
					builder.append(info);
					builder.append(getStatistics(matchStatisticsList.get(t)));
					builder.append("\t").append(outputCount + 1).append("\n");
					outputCount++;
				}
			}
		}
	}

	private static void printoutInfo(OneMatch match,Map<String,String> inputSequences)
	{
		System.out.println(">"+match.getForwardFullName());
		System.out.println(inputSequences.get(match.getForwardFullName()));
		System.out.println(">"+match.getReverseFullName());
		System.out.println(inputSequences.get(match.getReverseFullName()));
	}

	/**
	 * A pair bridges the boundary when its forward read's target midpoint lies below EXON_BOUNDARY
	 * and its reverse read's midpoint above it. Integer division is used: forward 200..260 has
	 * midpoint 230 and reverse 280..340 has 310, so that pair bridges.
	 */
	private static boolean isBridgingReads(OneMatch match)
	{
		if(match.isForwardExist() && match.isReverseExist() &&
				(match.getForwardTargetStart()+match.getForwardTargetEnd())/2<EXON_BOUNDARY &&
				(match.getReverseTargetStart()+match.getReverseTargetEnd())/2>EXON_BOUNDARY	)
			return true;
		else
			return false;
	}

	/**
	 * Both midpoints must lie strictly below EXON_BOUNDARY. Callers treat every other non-bridging
	 * pair, including a midpoint equal to the boundary, as exon 3.
	 */
	private static boolean isExon2Reads(OneMatch match)
	{
		if(match.isForwardExist() && match.isReverseExist() &&
				(match.getForwardTargetStart()+match.getForwardTargetEnd())/2<EXON_BOUNDARY &&
				(match.getReverseTargetStart()+match.getReverseTargetEnd())/2<EXON_BOUNDARY	)
			return true;
		else
			return false;
	}

	/**
	 * Draws one type's panel: the reference bar with ticks, the coverage depth plot with its text
	 * label, then the read pairs with their mismatches.
	 */
	private static void drawImage(String hap, MatchStatistics matchStatistics,
			List<OneMatch> list, int rountNum, int exonSize, BufferedImage bufferedImage,
			Graphics2D graphics2D, int imageCount, Map<String, String> inputSequences,Map<String, String> sequences,MatchParameters mp)
	{
		String label = " Support Reads Pairs =" + matchStatistics.getNumPairsSupport();
		label += ", #pos with >= 8x coverage =" + matchStatistics.getNumPosGoodCoverage() + " ";
		label += ", pos with >50% mismatch =" + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()) + " ";
		label += ", number of pairs unique for this type =" + matchStatistics.getNumPairsUnique();
		drawSequence(matchStatistics.getPosCount(), exonSize, imageCount,
				bufferedImage, graphics2D, hap);
		drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount,
				bufferedImage, graphics2D, label);
		drawAmplicons(list, exonSize, imageCount, bufferedImage, graphics2D,inputSequences,sequences.get(hap),mp);
	}
	
	/**
	 * Builds alignment records for the leading types in outputTypes, stopping once more than
	 * IMAGE_TO_DRAW have been built. The records are collected in a local list.
	 */
	private static void outputTypeAlignment(List<String> outputTypes, Map<String, String> sequences,
			Map<String, MatchStatistics> matchStatisticsList, Map<String, List<OneMatch>> effectiveMatchesByType, 
			Map<String, String> inputSequences,String locus, StringBuilder resultSummary, MatchParameters mp) throws Exception
	{
		resultSummary.append("\n");
		resultSummary.append("alignmentObject").append("\n");
		
		int imageCount = 0;
		List<AlignmentRecord> alignmentRecords = new ArrayList<AlignmentRecord>();
		for (String t : outputTypes)
		{
			if (imageCount > IMAGE_TO_DRAW)
				break;
			
			AlignmentRecord alignmentRecord = createAlignmentRecord(t, matchStatisticsList.get(t), 
					effectiveMatchesByType.get(t), sequences.get(t).length(), inputSequences,sequences,locus,resultSummary,mp);
			alignmentRecord.setReadSize(mp.getReadSize());
			alignmentRecords.add(alignmentRecord);
			imageCount++;
		}
	}

	/**
	 * Copies one type's statistics into a record and attaches up to AMPLICON_TO_DRAW read pairs in
	 * coverage order, with coordinates spanning whole reads.
	 */
	private static AlignmentRecord createAlignmentRecord(String type, MatchStatistics matchStatistics,
			List<OneMatch> readlist, int exonSize,
			Map<String, String> inputSequences, Map<String, String> sequences, String locus,
			StringBuilder resultSummary, MatchParameters mp)
	{
		AlignmentRecord alignmentRecord = new AlignmentRecord();
		alignmentRecord.setTypeName(type);
		alignmentRecord.setExonSize(exonSize);
		alignmentRecord.setSupportReadPairs(matchStatistics.getNumPairsSupport());
		alignmentRecord.setNumPosGoodCoverage(matchStatistics.getNumPosGoodCoverage());
		alignmentRecord.setQuestionPos(matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
		alignmentRecord.setUniquePairs(matchStatistics.getNumPairsUnique());
		alignmentRecord.setPrimerMasked(mp.isPrimerMaskOff());
		alignmentRecord.setCoverages(matchStatistics.getPosCount());
		alignmentRecord.setCoverageMax(getCountMax(matchStatistics.getPosCount()));
			

		alignmentRecord.setMatches(collectMatches(readlist, exonSize, inputSequences, sequences.get(type),mp));
		
		return alignmentRecord;
	}

	/**
	 * Extends each pair's target coordinates to cover the whole read and gathers its mismatches.
	 * Forward start is target start minus query start plus 1: target 40 with query start 3 gives
	 * 38. Forward end is target end plus read size minus query end: 150 + 150 - 148 = 152. Pairs
	 * whose aligned query span has equal start and end are left out and take no index.
	 */
	private static List<OneMatch> collectMatches(List<OneMatch> alllist, 
			int exonSize, Map<String, String> inputSequences,String hapSeq, MatchParameters mp)
	{
		List<OneMatch> newMatches = new ArrayList<OneMatch>();
		List<OneMatch> list = orgnizeMatches(alllist,exonSize);
		int index=1;
		for(OneMatch match:list){
			OneMatch newMatch = new OneMatch();
			if(match.isForwardExist()){
				newMatch.setForwardExist(true);
				newMatch.setForwardTargetStart(match.getForwardTargetStart()-match.getForwardStart()+1);
				newMatch.setForwardTargetEnd(match.getForwardTargetEnd()+mp.getReadSize()-match.getForwardEnd());
			}
			if(match.isReverseExist()){
				newMatch.setReverseExist(true);
				newMatch.setReverseTargetStart(match.getReverseTargetStart()-mp.getReadSize()+match.getReverseEnd());
				newMatch.setReverseTargetEnd(match.getReverseTargetEnd()+match.getReverseStart()-1);
			}
			
			if(match.isForwardExist() && match.isReverseExist()){
				int x1 = match.getForwardStart();
				int x2 = match.getForwardEnd();
				int x3 = match.getReverseStart();
				int x4 = match.getReverseEnd();
				if(x1==x2||x3==x4)
					continue;
				String forwardSeq = getSeqFromFile(match.getForwardFullName(), inputSequences);
				String reverseSeq = getSeqFromFile(match.getReverseFullName(), inputSequences);
				int t1 = match.getForwardTargetStart();
				int t2 = match.getForwardTargetEnd();
				int t3 = match.getReverseTargetStart();
				int t4 = match.getReverseTargetEnd();
				
				Map<Integer, String> misMatches = new LinkedHashMap<Integer, String>();
				findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2, false, mp, t3, t4);
				findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4, true, mp, t1, t2);
				addMismatches(misMatches,match.getForDiscrepencies(),false);
				addMismatches(misMatches,match.getRevDiscrepencies(),true);
				newMatch.setAllDiscrepencies(misMatches);
			}
			index++;
			newMatches.add(newMatch);
			if(index>AMPLICON_TO_DRAW)
				break;
		}
		return newMatches;
	}

	/**
	 * The anchor is whichever entry of sequences the map yields first. If every output type has
	 * the anchor's length, bases are compared column by column; otherwise the types are realigned
	 * to the anchor.
	 */
	private static void outputAlignments(List<String> outputTypes, Map<String, String> sequences, Map<String, MatchStatistics> matchStatisticsList,
			String locus, StringBuilder resultSummary) throws Exception
	{
		resultSummary.append("\n");
		
		String anchorName=null;
		String anchor=null;
		for(String name:sequences.keySet()){
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}
		
		if(isAllSameSize(anchor,sequences,outputTypes)){
			outputForSameLength(outputTypes,sequences,matchStatisticsList,locus,resultSummary);
		}
		else{
			outputForDiffLength(outputTypes,sequences,matchStatisticsList,locus,resultSummary);
		}
	}

	/**
	 * Realigns the output types to the anchor with cross_match and lines them up by padding.
	 * Insertion points are gathered from 'I' discrepancies and from alignments starting later on
	 * the target than on the query. The anchor and each type are printed padded with '.', and each
	 * type then gets one coverage digit per unpadded base.
	 */
	private static void outputForDiffLength(List<String> outputTypes, Map<String, String> sequences,
			Map<String, MatchStatistics> matchStatisticsList, String locus, StringBuilder resultSummary) throws Exception
	{
		String matchRecord = getCrossMatchResult(outputTypes,sequences);
		
		String anchorName=null;
		String anchor=null;
		for(String name:sequences.keySet()){
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}
		Map<String, OneMatch> matches = parseMatchRecord(anchorName,matchRecord);
		Map<Integer,Integer> insertionMap = new LinkedHashMap<Integer,Integer>();
		for(String type:matches.keySet()){
			List<Discrepancy> discrepancis = matches.get(type).getForDiscrepencies();
			for(Discrepancy dis:discrepancis){
				if(dis.getType()=='I'){
					insertionMap.put(dis.getTargetPosition(), dis.getCount());
				}
			}
			
			if(matches.get(type).getForwardTargetStart()<matches.get(type).getForwardStart()){
				insertionMap.put(matches.get(type).getForwardTargetStart(),matches.get(type).getForwardStart()-matches.get(type).getForwardTargetStart());
			}
		}
		
		String paddedAnchor = padAnchorSeq(anchor, insertionMap);
		resultSummary.append(anchorName).append("\t").append(paddedAnchor).append("\n");
		
		Map<String, String> padSeqMap = new LinkedHashMap<String,String>();
		for(String type:outputTypes){
			String seq = sequences.get(type);
			String alignedSeq = padTypeSeq(anchor, seq, insertionMap,matches.get(type));
			resultSummary.append(type).append("\t");
			resultSummary.append(alignedSeq);
			resultSummary.append("\n");
			padSeqMap.put(type, alignedSeq);
		}
		
		
		for(String type:outputTypes){
			int padCount=0;
			MatchStatistics stats = matchStatisticsList.get(type);
			resultSummary.append(type).append("\t");
			// Dots in the padded sequence use no coverage position, so padCount shifts the lookup;
			// the loop ends when the unpadded index runs past the coverage map.
			for (int i = 0; i < padSeqMap.get(type).length() && i-padCount < stats.getPosCount().size(); i++)
			{
				if(padSeqMap.get(type).charAt(i)=='.'){
					resultSummary.append(".");
					padCount++;
				}
				else if (stats.getPosCount().get(i + 1-padCount) >= COVERAGE_CUTOFF)
				{
					// The digit is coverage divided by COVERAGE_CUTOFF, capped at 9: 57 gives 5
					// and 130 gives 9, while anything under the cutoff prints 0.
					int coverage = stats.getPosCount().get(i + 1-padCount) / COVERAGE_CUTOFF;
					resultSummary.append(Math.min(coverage, 9));
				}
				else
				{
					resultSummary.append("0");
				}
			}
			resultSummary.append("\n");
		}
	}

	/**
	 * Walks the anchor one position at a time and writes the type's base at the matching offset i
	 * - deletionCount + insertionCount. It writes '-' where the base equals the anchor and the
	 * base itself where it differs. At an insertion point the type's own inserted bases are
	 * written when the insertion is in its discrepancy list, and dots otherwise. A 'D' discrepancy
	 * writes one dot per deleted base and skips that many anchor positions.
	 */
	private static String padTypeSeq(String anchor, String typeSeq, Map<Integer, Integer> insertionMap, OneMatch match)
	{
		List<Discrepancy> discrepancis = match.getForDiscrepencies();
		StringBuilder seq = new StringBuilder();
		int deletionCount=0;
		int insertionCount=0;
		int i=0;
		while(i<anchor.length()){
			if (insertionMap.containsKey(i + 1)){
				if(isInDiscrepancyList(discrepancis,i+1,match)){
					for(int j=0;j<insertionMap.get(i+1);j++){
						if(i+j-deletionCount+insertionCount<typeSeq.length())
							seq.append(typeSeq.charAt(i+j-deletionCount+insertionCount));
					}
					insertionCount+=insertionMap.get(i+1);
					
					if(i-deletionCount+insertionCount<typeSeq.length()){
						if(typeSeq.charAt(i-deletionCount+insertionCount)==anchor.charAt(i))
							seq.append("-");
						else
							seq.append(typeSeq.charAt(i-deletionCount+insertionCount));
					}
					i++;
				}
				else{						
					Discrepancy dis = getThisDeletion(discrepancis,i+1);
					for(int j=0;j<insertionMap.get(i+1);j++){
						seq.append(".");
					}
					if(dis!=null){
						for(int n=0;n<dis.getCount();n++){
							seq.append(".");
						}
						i=i+dis.getCount();
						deletionCount+=dis.getCount();
					}
					else{
						if(i-deletionCount+insertionCount<typeSeq.length()){
							if(typeSeq.charAt(i-deletionCount+insertionCount)==anchor.charAt(i))
								seq.append("-");
							else
								seq.append(typeSeq.charAt(i-deletionCount+insertionCount));
						}
						i++;
					}
				}
			}
			else{
				Discrepancy dis = getThisDeletion(discrepancis,i+1);
				if(dis!=null){
					for(int j=0;j<dis.getCount();j++){
						seq.append(".");
					}
					i=i+dis.getCount();
					deletionCount+=dis.getCount();
				}
				else{
					if(i-deletionCount+insertionCount>=typeSeq.length())
						seq.append(".");
					else{
						if(typeSeq.charAt(i-deletionCount+insertionCount)==anchor.charAt(i))
							seq.append("-");
						else
							seq.append(typeSeq.charAt(i-deletionCount+insertionCount));
					}
					i++;
				}
			}
		}
		return seq.toString();
	}

	private static boolean isDeletion(List<Discrepancy> discrepancis, int i)
	{
		for(Discrepancy discrepancy:discrepancis){
			if(discrepancy.getTargetPosition()==i){
				if(discrepancy.getType()=='D')
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first 'D' discrepancy at the 1-based target position, or null.
	 */
	private static Discrepancy getThisDeletion(List<Discrepancy> discrepancis, int i)
	{
		for(Discrepancy discrepancy:discrepancis){
			if(discrepancy.getTargetPosition()==i){
				if(discrepancy.getType()=='D')
					return discrepancy;
			}
		}
		return null;
	}

	/**
	 * True at a 1-based position where this type has an 'I' discrepancy, or at its target start
	 * when the alignment starts later on the target than on the query.
	 */
	private static boolean isInDiscrepancyList(List<Discrepancy> discrepancis, int i,OneMatch match)
	{
		if(match.getForwardTargetStart()<match.getForwardStart() && match.getForwardTargetStart()==i)
			return true;
		for(Discrepancy discrepancy:discrepancis){
			if(discrepancy.getTargetPosition()==i){
				if(discrepancy.getType()=='I')
					return true;
			}
		}
		return false;
	}

	/**
	 * Inserts one '.' per inserted base before each 1-based anchor position in the map: "ACGT"
	 * with {3: 2} becomes "AC..GT".
	 */
	private static String padAnchorSeq(String anchor, Map<Integer, Integer> insertionMap)
	{
		StringBuilder seq = new StringBuilder();
		for(int i=0;i<anchor.length();i++){
			if (insertionMap.containsKey(i + 1)){
				for(int j=0;j<insertionMap.get(i+1);j++){
					seq.append(".");
				}
			}
			seq.append(anchor.charAt(i));
		}
		
		return seq.toString();
	}

	/**
	 * Writes the anchor as the target file and the output types as query records, runs cross_match
	 * and returns its standard output.
	 */
	private static String getCrossMatchResult(List<String> outputTypes, Map<String, String> sequences) throws Exception
	{
		String anchorName=null;
		String anchor=null;
		for(String name:sequences.keySet()){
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
		for(String type:outputTypes){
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
	 * Reads a cross_match report of the output types against the anchor into one forward OneMatch
	 * per query name. A header is a line with the anchor name past index 0 and at least 12 fields.
	 * Five-field lines that follow add discrepancies to the last header's query. When the query
	 * starts before the target start, a 'D' of the difference is added at the query start: query 1
	 * and target 4 give D of 3 at position 1.
	 */
	private static Map<String, OneMatch> parseMatchRecord(String anchorName, String matchRecord)
	{
		Map<String, OneMatch> matches = new LinkedHashMap<String, OneMatch>();
		String[] lines = matchRecord.split("\n");
		int lineCount=0;
		boolean startRecord=false;
		OneMatch aMatch=null;
		String fullName=null;
		for(String line:lines){
			lineCount++;
			if(line.indexOf(anchorName) > 0 && line.trim().split("\\s+").length >= 12){
				String[] items = line.trim().split("\\s+");
				startRecord=true;
				fullName = items[4].trim();
				aMatch = new OneMatch ();
				aMatch.setForwardExist(true);
				aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
				aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
				aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
				aMatch.setForwardFullName(fullName);
				aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
				aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
				if(aMatch.getForwardStart()<aMatch.getForwardTargetStart()){
					Discrepancy dis = new Discrepancy('D',aMatch.getForwardTargetStart()-aMatch.getForwardStart(),aMatch.getForwardStart(),
							" ",20,aMatch.getForwardTargetStart()-(aMatch.getForwardTargetStart()-aMatch.getForwardStart()),
							" ");
					aMatch.addForDiscrepencies(dis);
				}
				matches.put(fullName, aMatch);
			} 
			else if(startRecord && line.trim().split("\\s+").length ==5 ) 
			{
				populateDiscrepency(matches.get(fullName),line,fullName);
			}
		}
		
		return matches;
	}

	/**
	 * Runs cross_match with discrepancy lists through bash and returns its standard output; the
	 * query file comes first and the anchor file second.
	 */
	private static String runCrossMatchForBackbones(File queryFile, File anchorFile) throws Exception
	{
		String cmd = "/genome/bin/cross_match -discrep_lists "+queryFile.getAbsolutePath()+" "+anchorFile.getAbsolutePath();
		String[] commandArray = {"bash", "-c", cmd};
		SystemCommand command = new SystemCommand(commandArray, null, true);
		System.out.println("running cross_match...");
		command.makeItSo();
		System.out.println("done cross_match...");
		return command.getStandardOut();
	}

	private static boolean isAllSameSize(String anchor, Map<String, String> sequences, List<String> outputTypes)
	{
		for(String type:outputTypes){
			String seq = sequences.get(type);
			if(seq.length()!=anchor.length())
				return false;
		}
		return true;
	}

	/**
	 * Prints the anchor, then each type with '-' where its base equals the anchor's, then a
	 * coverage digit row per type. Rows end at the shorter of anchor and type, or of anchor and
	 * coverage map.
	 */
	private static void outputForSameLength(List<String> outputTypes, Map<String, String> sequences,
			Map<String, MatchStatistics> matchStatisticsList, String locus, StringBuilder resultSummary)
	{
		resultSummary.append("\n");
		String anchorName=null;
		String anchor=null;
		for(String name:sequences.keySet()){
			anchorName = name;
			anchor = sequences.get(name);
			break;
		}
		resultSummary.append(anchorName).append("\t").append(anchor).append("\n");
		
		for(String type:outputTypes){
			String seq = sequences.get(type);
			resultSummary.append(type).append("\t");
			for(int i=0;i<anchor.length() &&i<seq.length();i++){
				if(seq.charAt(i)==anchor.charAt(i)){
					resultSummary.append("-");
				}
				else
					resultSummary.append(seq.charAt(i));
			}
			resultSummary.append("\n");
		}
		
		for(String type:outputTypes){
			StringBuilder builder2 = new StringBuilder();
			MatchStatistics stats = matchStatisticsList.get(type);
			resultSummary.append(type).append("\t");
			for (int i = 0; i < anchor.length() && i < stats.getPosCount().size(); i++)
			{
				if (stats.getPosCount().get(i + 1) >= COVERAGE_CUTOFF)
				{
					int coverage = stats.getPosCount().get(i + 1) / COVERAGE_CUTOFF;
					resultSummary.append(Math.min(coverage, 9));
				}
				else
				{
					resultSummary.append("0");
				}
				builder2.append(stats.getPosCount().get(i + 1)).append(",");
			}
			resultSummary.append("\n");
		}

	}

	/**
	 * True when the type name contains neither "DQA1*01" nor "DQA1*03".
	 */
	public static boolean isSpecialDQA1exon2Type(String type)
	{
		if (type.indexOf("DQA1*01") < 0 && type.indexOf("DQA1*03") < 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * A hit passes when substitution, insertion and deletion figures add up to at most the cutoff:
	 * 1.2 + 0 + 0.5 = 1.7 passes a cutoff of 2.0.
	 */
	private static boolean misMatchBelowThreshHold(double sub, double ins, double del, double cutoff,String name)
	{
		double threshold = cutoff;
		if (sub + ins + del > threshold)
		{
			return false;
		}
		return true;

	}

	/**
	 * Ranks types and writes one summary line each, returning them in rank order. Types are
	 * bucketed by uncovered positions (exon size minus well-covered ones), fewest first. Inside a
	 * bucket they go by supporting pairs (for two-exon loci the smaller exon count), most first,
	 * and then by fewest questionable positions (two-exon loci: the larger exon A + B sum). If a
	 * DRB1*07 drop-off is flagged but no DRB1*07 type was ranked, the first bucket holding one is
	 * added.
	 */
	private static List<String> summaryResult(StringBuilder resultSummary,
			Map<String, MatchStatistics> matchStatisticsList, int exonSize,
			String locus, String sample, AlleleDropOffLog alleleDropOffLog, MatchParameters mp)
	{
		List<String> result = new ArrayList<String>();
		Map<Integer, List<String>> orgnizedByExonCoverageTypes = new HashMap<Integer, List<String>>();
		for (String type : matchStatisticsList.keySet())
		{
			MatchStatistics matchStatistics = matchStatisticsList.get(type);
			if (!orgnizedByExonCoverageTypes.containsKey(matchStatistics.getExonSize()
					- matchStatistics.getNumPosGoodCoverage()))
			{
				orgnizedByExonCoverageTypes
						.put(matchStatistics.getExonSize() - matchStatistics.getNumPosGoodCoverage(), new ArrayList<String>());
			}

			orgnizedByExonCoverageTypes.get(matchStatistics.getExonSize() - matchStatistics.getNumPosGoodCoverage())
					.add(type);
		}
		int count = 0;
		Object[] num = orgnizedByExonCoverageTypes.keySet().toArray();
		Arrays.sort(num);
		for (int i = 0; i < num.length; i++)
		{
			int c = (Integer) num[i];
			// Stops at a bucket with nothing covered. It also stops once the result holds a type
			// not starting with DRB3, DRB4 or DRB5 and either the bucket is over 15% uncovered or
			// the list already holds IMAGE_TO_DRAW types with this bucket not fully covered. For
			// exon size 270 the 15% mark is 40.5, so a bucket with 41 uncovered positions stops
			// the walk.
			if (c == exonSize
					|| ((result.size() >= IMAGE_TO_DRAW && c != 0 || c > 0.15 * exonSize) && result.size() > 0&&resultContainsLocus(result)))
				break;

			Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
			for (String t : orgnizedByExonCoverageTypes.get(c))
			{
				
				int keyNumber = matchStatisticsList.get(t).getNumPairsSupport();
				if(locus.indexOf(EXON23)>-1){
					keyNumber = Math.min(matchStatisticsList.get(t).getNumPairsSupportExonA(),matchStatisticsList.get(t).getNumPairsSupportExonB());
				}

				if (!orgnizedByAmpliconSizeTypes.containsKey(keyNumber))
				{
					orgnizedByAmpliconSizeTypes.put(keyNumber, new ArrayList<String>());
				}
				orgnizedByAmpliconSizeTypes.get(keyNumber).add(t);
			}

			Object[] num3 = orgnizedByAmpliconSizeTypes.keySet().toArray();
			Arrays.sort(num3);
			for (int j = num3.length - 1; j >= 0; j--)
			{
				int z = (Integer) num3[j];
				Map<Integer, List<String>> detailedOrderedTypes = new HashMap<Integer, List<String>>();
				for (String tt : orgnizedByAmpliconSizeTypes.get(z))
				{
					int numOrder = matchStatisticsList.get(tt).getQuestionPos().size() * -1;
					if(locus.indexOf(EXON23)>-1){
						numOrder = matchStatisticsList.get(tt).getNumPairsSupportExonA() + matchStatisticsList.get(tt).getNumPairsSupportExonB();
					}
					
					if (!detailedOrderedTypes.containsKey(numOrder))
					{
						detailedOrderedTypes.put(numOrder, new ArrayList<String>());
					}
					detailedOrderedTypes.get(numOrder).add(tt);
				}
				Object[] num4 = detailedOrderedTypes.keySet().toArray();
				Arrays.sort(num4);
				for (int x = num4.length - 1; x >= 0; x--)
				{
					int y = (Integer) num4[x];
					for (String ttt : detailedOrderedTypes.get(y))
					{
						if(alleleDropOffLog.isDRB107Present() && ttt.indexOf("DRB1*07")>-1){
							resultSummary.append(sample).append("\t").append(locus).append("\t").append(ttt).append("\t")
							.append(matchStatisticsList.get(ttt).format()).append("\t").append(count+1).append("\t").append("dropOff=")
							.append((alleleDropOffLog.getNamesDRB07().size()*(mp.getReadsUsed()*100/mp.getTotalReads())/100)).append("\n");
						}
						else{
							resultSummary.append(sample).append("\t").append(locus).append("\t").append(ttt).append("\t")
							.append(matchStatisticsList.get(ttt).format()).append("\t").append(count+1).append("\n");
						}
						result.add(ttt);
						count++;
					}
				}
			}
		}
		
		if(alleleDropOffLog.isDRB107Present()){
			boolean findDropOffType=false;
			for(String type:result){
				if(type.indexOf("DRB1*07")>-1){
					findDropOffType=true;
					break;
				}
			}
			if(!findDropOffType){
				// The forced search walks the buckets from the best again, ordered by supporting
				// pairs only, and ends at the first group of tied types that includes a DRB1*07
				// name.
				outer_loop2: for (int u = 0; u < num.length; u++)
				{
					int c = (Integer) num[u];
					if (c == exonSize)
						break outer_loop2;
					
					boolean isFind=false;
					Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
					for (String t : orgnizedByExonCoverageTypes.get(c))
					{
						if (!orgnizedByAmpliconSizeTypes.containsKey(matchStatisticsList.get(t).getNumPairsSupport()))
						{
							orgnizedByAmpliconSizeTypes.put(matchStatisticsList.get(t).getNumPairsSupport(), new ArrayList<String>());
						}
						orgnizedByAmpliconSizeTypes.get(matchStatisticsList.get(t).getNumPairsSupport()).add(t);
					}
					
					Object[] num3 = orgnizedByAmpliconSizeTypes.keySet().toArray();
					Arrays.sort(num3);
					for (int j = num3.length - 1; j >= 0; j--)
					{
						int z = (Integer) num3[j];
						for (String tt : orgnizedByAmpliconSizeTypes.get(z))
						{
							if(tt.indexOf("DRB1*07")>-1){
								System.out.println("force "+tt+" into result!!!"+alleleDropOffLog.getNamesDRB07().size());
								resultSummary.append(sample).append("\t").append(locus).append("\t").append(tt).append("\t")
									.append(matchStatisticsList.get(tt).format()).append("\t").append(count+1).append("\t").append("dropOff=")
									.append((alleleDropOffLog.getNamesDRB07().size()*(mp.getReadsUsed()*100/mp.getTotalReads())/100)).append("\n");
								result.add(tt);
								isFind=true;
							}
						}
						if(isFind){
							break outer_loop2;
						}
					}
				}
			}
		}
		// An empty ranking still writes one "No Result" line, so each summary call yields at least
		// one line for the locus.
		if(result.size() == 0)
		{
			resultSummary.append(sample).append("\t").append(locus).append("\t").append("No Result").append("\n");
		}
		return result;
	}

	/**
	 * True once the list holds a type whose name does not start with DRB3, DRB4 or DRB5.
	 */
	private static boolean resultContainsLocus(List<String> result)
	{
		for(String t:result){
			if(!t.startsWith("DRB3")&&!t.startsWith("DRB4")&&!t.startsWith("DRB5"))
				return true;
		}
		return false;
	}

	/**
	 * Builds per-exon coverage statistics from pairs already moved into that exon's coordinates,
	 * counting each pair as one amplicon. Forward end is clipped to exonSize, and the reads are
	 * swapped when the reverse starts first. Overlapping reads add one span and separate reads add
	 * two. A pair starting at 1 and ending at exonSize covers the exon. Callers pass only
	 * non-empty lists, which keeps the average division defined.
	 */
	private static MatchStatistics fillMatchStatisticsSparate(List<OneMatch> list, int exonSize, String type,String locus)
	{
		MatchStatistics matchStatistics = new MatchStatistics();
		int totalSize = 0;
		int totalCount = 0;
		int pairsWithCompleteCoverage = 0;
		Map<Integer, Integer> posCount = initMap(exonSize);
		Map<Integer, Integer> misMatchPosCount = new HashMap<Integer, Integer>();
		for (OneMatch match : list)
		{
			int fstart = match.getForwardTargetStart();
			int fend = match.getForwardTargetEnd();
			int rstart = match.getReverseTargetStart();
			int rend = match.getReverseTargetEnd();
			if (fend > exonSize){
				fend = exonSize;	
			}
			
			if(fstart>match.getReverseTargetStart()){
				fstart = match.getReverseTargetStart();
				fend = match.getReverseTargetEnd();
				rstart = match.getForwardTargetStart();
				rend = match.getForwardTargetEnd();
			}
			int size = 0;
			if (fend >= rstart)
			{
				size = Math.max(rend, fend) - fstart + 1;
				addToPosCount(posCount, fstart, Math.max(rend, fend));
				if(fstart==1 && rend == exonSize)
					pairsWithCompleteCoverage++;
			} else
			{
				size = fend - fstart + 1 + rend - rstart + 1;
				addToPosCount(posCount, fstart, fend);
				addToPosCount(posCount, rstart, rend);
			}
			addInDiscrepenies(match.getForDiscrepencies(),posCount,misMatchPosCount);
			addInDiscrepenies(match.getRevDiscrepencies(),posCount,misMatchPosCount);
			match.setCoverageSize(size);
			totalSize += size;
			totalCount ++;
		}

		matchStatistics.setAverageAmpliconSize(totalSize / totalCount);

		List<Integer> firmPos = new ArrayList<Integer>();
		for (int pos : posCount.keySet())
		{
			if (posCount.get(pos) >= COVERAGE_CUTOFF)
			{
				firmPos.add(pos);
			}
		}
		List<Integer> questionPos = new ArrayList<Integer>();
		// Because addInDiscrepenies moved mismatched reads out of posCount, a position is
		// questionable when its mismatches outnumber the reads left matching and those remaining
		// reach COVERAGE_CUTOFF.
		for (int pos : misMatchPosCount.keySet())
		{
			if (misMatchPosCount.get(pos) > posCount.get(pos) && posCount.get(pos) >= COVERAGE_CUTOFF)
			{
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
	 * Builds per-position coverage and mismatch counts for one type. In round 0 each pair is one
	 * amplicon. Overlapping reads count one merged span, separate reads two spans, and a gap
	 * between them stays uncovered. In later rounds each present read adds its own span and counts
	 * as its own amplicon. The average amplicon size is integer division of total size by amplicon
	 * count.
	 */
	private static MatchStatistics fillMatchStatistics(List<OneMatch> list, int exonSize, int rountNum, String type, String locus)
	{
		MatchStatistics matchStatistics = new MatchStatistics();
		int totalSize = 0;
		int totalCount = 0;
		int pairsWithCompleteCoverage = 0;
		Map<Integer, Integer> posCount = initMap(exonSize);
		Map<Integer, Integer> misMatchPosCount = new HashMap<Integer, Integer>();
		for (OneMatch match : list)
		{
			int fstart = match.getForwardTargetStart();
			int fend = match.getForwardTargetEnd();
			int rstart = match.getReverseTargetStart();
			int rend = match.getReverseTargetEnd();

			// For two-exon loci, a forward read starting more than 20 bases before the boundary
			// and crossing it is cut at the boundary. Otherwise a reverse read ending more than 20
			// bases past it and starting at or before it is moved to start right after it. The
			// specialType names are exempt.
			if (locus.indexOf(EXON23) > 0 &&!specialType(type,locus))
			{
				if (fstart < EXON_BOUNDARY-20 && fend > EXON_BOUNDARY)
					fend = EXON_BOUNDARY;
				else if (rend > EXON_BOUNDARY+20 && rstart <=EXON_BOUNDARY)
					rstart = EXON_BOUNDARY+1;
			}

			// The swap puts the read that starts earlier first, reading the coordinates back from
			// the match; the overlap test then compares the first read's end with the second's
			// start.
			if(fstart>match.getReverseTargetStart()){
				fstart = match.getReverseTargetStart();
				fend = match.getReverseTargetEnd();
				rstart = match.getForwardTargetStart();
				rend = match.getForwardTargetEnd();
			}
			
			int size = 0;
			int thisSize=0;
			if (rountNum == 0)
			{
			   if (fend >= rstart)
				{
					size = Math.max(rend, fend) - fstart + 1;
					addToPosCount(posCount, fstart, Math.max(rend, fend));
					
					if(fstart==1 && rend == exonSize)
						pairsWithCompleteCoverage++;
				} else
				{
					size = fend - fstart + 1 + rend - rstart + 1;
					addToPosCount(posCount, fstart, fend);
					addToPosCount(posCount, rstart, rend);
				}
				
				addInDiscrepenies(match.getForDiscrepencies(),posCount,misMatchPosCount);
				addInDiscrepenies(match.getRevDiscrepencies(),posCount,misMatchPosCount);
				match.setCoverageSize(size);
				totalSize += size;
				totalCount ++;
			} else
			{
				
				if (match.isForwardExist())
				{
					size = fend - fstart+ 1;
					addToPosCount(posCount, fstart, fend);
					totalSize += size;
					thisSize+=size;
					totalCount++;
				}
				if (match.isReverseExist())
				{
					size = rend - rstart + 1;
					addToPosCount(posCount, rstart, rend);
					totalSize += size;
					thisSize+=size;
					totalCount++;
				}
				match.setCoverageSize(thisSize);
			}
		}

		matchStatistics.setAverageAmpliconSize(totalSize / totalCount);

		List<Integer> firmPos = new ArrayList<Integer>();
		for (int pos : posCount.keySet())
		{
			if (posCount.get(pos) >= COVERAGE_CUTOFF)
			{
				firmPos.add(pos);
			}
		}
		List<Integer> questionPos = new ArrayList<Integer>();
		for (int pos : misMatchPosCount.keySet())
		{
			if (misMatchPosCount.get(pos) > posCount.get(pos) && posCount.get(pos) >= COVERAGE_CUTOFF)
			{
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
	 * Fixed list of type names for which fillMatchStatistics skips the boundary clipping.
	 */
	private static boolean specialType(String type,String locus)
	{
		if(type.equals("A*24:232N")||type.equals("A*23:11N")||type.equals("A*68:18N")||type.equals("A*26:25N")||type.equals("B*15:79N")||
				type.equals("C*08:36N")||type.equals("C*12:84N")||type.equals("C*08:89N")){
			return true;
		}
		return false;
	}

	/**
	 * Each discrepancy moves one read at its target position from the matched count to the
	 * mismatch count. A position at 12 matched with one discrepancy ends at 11 matched and 1
	 * mismatched. Positions outside posCount are ignored, and so are discrepancies whose query
	 * position lies within the primer while the flag is on.
	 */
	public static void addInDiscrepenies(List<Discrepancy> discrepencies, Map<Integer, Integer> posCount,
			Map<Integer, Integer> misMatchPosCount)
	{
		for (Discrepancy d : discrepencies)
		{
			if (!posCount.containsKey(d.getTargetPosition()))
				continue;
			if(d.getQueryPosition()<=PRIMER_SIZE && INGNORE_MISMATCH_AT_PRIMER_SITE)
				continue;
			
			int count = posCount.get(d.getTargetPosition()) - 1;
			posCount.put(d.getTargetPosition(), count);
			if (!misMatchPosCount.containsKey(d.getTargetPosition()))
			{
				misMatchPosCount.put(d.getTargetPosition(), 0);
			}
			count = misMatchPosCount.get(d.getTargetPosition()) + 1;
			misMatchPosCount.put(d.getTargetPosition(), count);
		}
	}

	private static String getStatistics(MatchStatistics matchStatistics)
	{
		String output = "\t" + matchStatistics.getAverageAmpliconSize();
		output += "\t" + matchStatistics.getNumPosGoodCoverage();
		output += "\t" + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos());
		output += "\t" + matchStatistics.getNumPairsUnique();
		return output;
	}

	public static String getSeqFromFile(String hap, Map<String,String> inputSequences)
	{
		return inputSequences.get(hap);
	}

	/**
	 * Draws up to AMPLICON_TO_DRAW pairs as horizontal lines four pixels apart, alternating gray
	 * shades, then marks each pair's mismatches. Read ends are extended to the whole read as in
	 * collectMatches and scaled by image width over exon length. With masking on, the
	 * primer-length end of each read is drawn in yellow.
	 */
	private static void drawAmplicons(List<OneMatch> alllist, int exonSize, int count,
			BufferedImage bufferedImage, Graphics2D graphics2D, Map<String, String> inputSequences, String hapSeq, MatchParameters mp)
	{
		int length = exonSize;
		Color[] colors=new Color[]{Color.DARK_GRAY,Color.LIGHT_GRAY};
		
		List<OneMatch> list = orgnizeMatches(alllist,exonSize);

		// Panel count has its bottom edge at image height minus (IMAGE_TO_DRAW - count - 1)
		// panels: with the 10000-pixel image, panel 0 ends at 1000 and panel 9 at 10000.
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;
		
		int index=1;
		for(OneMatch match:list){
			Color c = colors[index%2];
			graphics2D.setColor(c);
			if(match.isForwardExist()){
				int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() *(match.getForwardTargetStart()-match.getForwardStart()+1)).floatValue());
				int y1 = yBase-INDEX_POSITION+index*4;
				int x2 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() *(match.getForwardTargetEnd()+mp.getReadSize()-match.getForwardEnd())).floatValue());
				
				if(mp.isPrimerMaskOff()){
					int x0 = x1+Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() *PRIMER_SIZE).floatValue());
					System.out.println(match.getForwardFullName()+" "+x1+" "+x0+" "+match.getForwardTargetStart()
							+" "+match.getForwardStart()+" "+bufferedImage.getWidth()+" "+length);
					
					graphics2D.setColor(Color.YELLOW);
					graphics2D.drawLine(x1, y1, x0, y1);
					graphics2D.setColor(c);
					graphics2D.drawLine(x0, y1, x2, y1);
				}else{
					graphics2D.drawLine(x1, y1, x2, y1);
				}
			}
			if(match.isReverseExist()){
				int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() *(match.getReverseTargetStart()-mp.getReadSize()+match.getReverseEnd())).floatValue());
				int y1 = yBase-INDEX_POSITION+index*4;
				int x2 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() *(match.getReverseTargetEnd()+match.getReverseStart()-1)).floatValue());
				
				if(mp.isPrimerMaskOff()){
					int x0 = x2-Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() *PRIMER_SIZE).floatValue());
					graphics2D.setColor(c);
					graphics2D.drawLine(x1, y1, x0, y1);
					graphics2D.setColor(Color.YELLOW);
					graphics2D.drawLine(x0, y1, x2, y1);
				}else{
					graphics2D.drawLine(x1, y1, x2, y1);
				}
			}
			drawMismatchPos(yBase, exonSize,bufferedImage,match,graphics2D,index,inputSequences,hapSeq,mp);
			index++;
			
			if(index>AMPLICON_TO_DRAW)
				break;
		}
	}

	/**
	 * Marks each mismatch of a pair with both reads aligned as a short vertical tick, colored by
	 * base, at its scaled 1-based position on the pair's row. Pairs whose aligned query span has
	 * equal start and end are not marked.
	 */
	private static void drawMismatchPos(int yBase, int exonSize, BufferedImage bufferedImage, 
			OneMatch match, Graphics2D graphics2D, int index, Map<String,String> inputSequences, String hapSeq, MatchParameters mp)
	{
		int y1 = yBase-INDEX_POSITION+index*4;
		if(match.isForwardExist() && match.isReverseExist()){
			int x1 = match.getForwardStart();
			int x2 = match.getForwardEnd();
			int x3 = match.getReverseStart();
			int x4 = match.getReverseEnd();
			if(x1==x2||x3==x4)
				return;
			String forwardSeq = getSeqFromFile(match.getForwardFullName(), inputSequences);
			String reverseSeq = getSeqFromFile(match.getReverseFullName(), inputSequences);
			int t1 = match.getForwardTargetStart();
			int t2 = match.getForwardTargetEnd();
			int t3 = match.getReverseTargetStart();
			int t4 = match.getReverseTargetEnd();
			
			Map<Integer, String> misMatches = new LinkedHashMap<Integer, String>();
			// Unaligned read ends are checked first and the cross_match discrepancies second, so a
			// discrepancy replaces an end mismatch at the same position.
			findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2, false, mp, t3, t4);
			findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4, true, mp, t1, t2);
			addMismatches(misMatches,match.getForDiscrepencies(),false);
			addMismatches(misMatches,match.getRevDiscrepencies(),true);
			
			for(Integer pos:misMatches.keySet()){
					int y = yBase-INDEX_POSITION+index*4;
					int x = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(exonSize).doubleValue() * pos)
							.floatValue());
					graphics2D.setColor(getBaseColor(misMatches.get(pos)));
					graphics2D.drawLine(x, y-1, x, y+1);
			}
		}
	}

	/**
	 * Stores each discrepancy's query base by target position; bases from reverse reads are
	 * reverse-complemented so they read on the reference strand.
	 */
	private static void addMismatches(Map<Integer, String> misMatches, List<Discrepancy> forDiscrepencies, boolean isRevComp)
	{
		for(Discrepancy d:forDiscrepencies){
			if(isRevComp){
				misMatches.put(d.getTargetPosition(), StringUtils.revCompSeq(d.getQueryBase()));
			}
			else{
				misMatches.put(d.getTargetPosition(), d.getQueryBase());
			}
		}
	}

	/**
	 * True when the position lies strictly inside either read's target span; the end points
	 * themselves do not count.
	 */
	private static boolean isInMatchRegion(Integer pos, OneMatch match)
	{
		int t1 = match.getForwardTargetStart();
		int t2 = match.getForwardTargetEnd();
		int t3 = match.getReverseTargetStart();
		int t4 = match.getReverseTargetEnd();
		
		if(pos>t1 && pos < t2 )
			return true;
		if(pos>t3 && pos < t4 )
			return true;
		return false;
	}

	/**
	 * A, T, C and G get their own colors; any other base string, such as an N or a multi-base
	 * insertion, is drawn light gray.
	 */
	public static Color getBaseColor(String base)
	{
		if(base.equals("A")){
			return Color.GREEN;
		}
		else if (base.equals("T")){
			return Color.RED;
		}
		else if (base.equals("C")){
			return Color.BLUE;
		}
		else if (base.equals("G")){
			return Color.ORANGE;
		}
		return Color.LIGHT_GRAY;
	}

	/**
	 * Compares read bases outside the aligned part (x1..x2, 1-based query positions) with the
	 * reference they would cover. Positions where both bases differ and neither is N are recorded,
	 * unless they fall inside the other read's aligned span t3..t4. For a forward read with x1 = 4
	 * and t1 = 20, read bases 0 to 2 map to reference indexes 16 to 18, stored as positions 17 to
	 * 19. For a reverse read, bases are complemented and mapped backward from t2 and t1.
	 * Out-of-range reference indexes are skipped.
	 */
	private static void findMismatches(Map<Integer, String> misMatches, String seq, String hapSeq,
			int x1, int x2, int t1, int t2, boolean isReverseComp, MatchParameters mp, int t3, int t4)
	{
		if(!isReverseComp){
			for(int i=0;i<x1-1;i++){
				char s = seq.charAt(i);
				int targetIndex = t1-x1+i;
				if(targetIndex<0)
					continue;
				char h = hapSeq.charAt(targetIndex);
				if(s!=h && s!= 'N' && h!='N'&& outsideOtherStrandsMatchRegion(targetIndex,t3,t4))
					misMatches.put(targetIndex+1,String.valueOf(s));
			}
			for(int i=x2;i<mp.getReadSize();i++){
				char s = seq.charAt(i);
				int targetIndex = t2+i-x2;
				if(targetIndex>hapSeq.length()-1)
					continue;
				char h = hapSeq.charAt(targetIndex);
				if(s!=h && s!= 'N' && h!='N'&& outsideOtherStrandsMatchRegion(targetIndex,t3,t4))
					misMatches.put(targetIndex+1,String.valueOf(s));
			}
		}
		else{
			for(int i=0;i<x1-1;i++){
				char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
				int targetIndex=t2+(x1-i)-2;
				if(targetIndex>hapSeq.length()-1)
					continue;
				char h = hapSeq.charAt(targetIndex);
				if(s!=h && s!= 'N' && h!='N'&& outsideOtherStrandsMatchRegion(targetIndex,t3,t4))
					misMatches.put(targetIndex+1,String.valueOf(s));
			}
			for(int i=x2;i<mp.getReadSize();i++){
				char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
				int targetIndex = t1-(i-x2)-2;
				if(targetIndex<0)
					continue;
				char h = hapSeq.charAt(targetIndex);
				if(s!=h && s!= 'N' && h!='N'&& outsideOtherStrandsMatchRegion(targetIndex,t3,t4))
					misMatches.put(targetIndex+1,String.valueOf(s));
			}
		}
	}

	/**
	 * targetIndex is 0-based while t3 and t4 are 1-based, hence the minus one on both ends.
	 */
	private static boolean outsideOtherStrandsMatchRegion(int targetIndex, int t3, int t4)
	{
		if(targetIndex>=t3-1 && targetIndex<=t4-1)
			return false;
		return true;
	}

	/**
	 * Takes the matches in list order until more than AMPLICON_TO_DRAW have been taken, so at most
	 * 101, and returns them grouped by coverage size, largest first. Ties keep their input order.
	 */
	private static List<OneMatch> orgnizeMatches(List<OneMatch> list, int exonSize)
	{
		Map<Integer,List<OneMatch>> sortedMatches = new HashMap<Integer, List<OneMatch>>();
		List<OneMatch> sortedList = new ArrayList<OneMatch>();
		int count=0;
		for(OneMatch match:list){
			int size = match.getCoverageSize();
			if(!sortedMatches.containsKey(size))
				sortedMatches.put(size, new ArrayList<OneMatch>());
			sortedMatches.get(size).add(match);
			
			count++;
			if(count>AMPLICON_TO_DRAW)
				break;
		}
		
		Object[] num = sortedMatches.keySet().toArray();
		Arrays.sort(num);
		for(int i=num.length-1;i>=0;i--){
			sortedList.addAll(sortedMatches.get(num[i]));
		}
		
		return sortedList;
	
	}


	/**
	 * Draws one vertical gray line per position, with height proportional to its count, above the
	 * sequence bar. Above a maximum of 50 the scale is DEEPTH_HEIGHT / (max × 1.5): a maximum of
	 * 200 gives about 1.33 pixels per read, so the tallest bar is about 267 pixels. At 50 or below
	 * a fixed divisor of 75 is used.
	 */
	public static void drawDeepth(Map<Integer, Integer> posCount, int exonSize, int count,
			BufferedImage bufferedImage, Graphics2D graphics2D, String output)
	{
		int length = exonSize;
		int countMax = getCountMax(posCount);
		double depthUnit = 0d;
		if (countMax > 50)
		{
			depthUnit = new Double(DEEPTH_HEIGHT) / new Double(countMax * 1.5);
		}
		else
		{
			depthUnit = new Double(DEEPTH_HEIGHT) / new Double(75);
		}

		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;
		for (int pos : posCount.keySet())
		{
			int x1 = Math.round((new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * pos)
					.floatValue()));
			int y1 = yBase - IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT;

			int y2 = Math
					.round(new Float(depthUnit * posCount.get(pos)).floatValue());
			graphics2D.drawLine(x1, y1 - y2, x1, y1);
		}

		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString(" coverage max=" + countMax, 1, yBase - LABEL_POSITION);
		graphics2D.drawString(output, 1, yBase - LABEL_POSITION + 10);
	}

	/**
	 * Returns 0 for an empty map or one with no positive counts.
	 */
	public static int getCountMax(Map<Integer, Integer> posCount)
	{
		int max = 0;
		for (int count : posCount.values())
		{
			if (count > max)
			{
				max = count;
			}
		}
		return max;
	}

	/**
	 * Adds one to every position from start to end inclusive that exists in the map. Positions
	 * outside 1..exonSize are skipped, which clips reads overhanging the exon.
	 */
	public static void addToPosCount(Map<Integer, Integer> posCount, int start, int end)
	{
		for (int i = start; i < end + 1; i++)
		{
			if (posCount.get(i) != null)
			{
				int count = posCount.get(i) + 1;
				posCount.put(i, count);
			}
		}
	}

	/**
	 * Positions are 1-based and kept in insertion order, so iteration runs from 1 to exonSize.
	 */
	public static Map<Integer, Integer> initMap(int exonSize)
	{
		Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
		for (int i = 1; i < exonSize + 1; i++)
		{
			posCount.put(i, 0);
		}
		return posCount;
	}



	/**
	 * Returns the first key, in map order, whose value equals t, or null.
	 */
	private static Object getName(String t, Map<String, String> types)
	{
		for (String name : types.keySet())
		{
			if (types.get(name).equals(t))
				return name;
		}
		return null;
	}

	/**
	 * Maps each header's first token to its second token, or to itself when the header has one
	 * token.
	 */
	private static Map<String, String> getAllTypes(File hapFile)
	{
		Map<String, String> types = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(hapFile).split("\n");
		for (String line : lines)
		{
			if (line.startsWith(">"))
			{
				String[] items = line.substring(1).trim().split("\\s+");
				if (items.length == 1)
					types.put(items[0], items[0]);
				else
					types.put(items[0], items[1]);
			}
		}
		return types;
	}

	/**
	 * Second pass over one chunk's cross_match output, turning the lines kept by filterResult into
	 * OneMatch records. A header for a kept read and type opens a record, and the five-field
	 * discrepancy lines after it attach to that record. A header that was not kept closes it, so
	 * its discrepancy lines are ignored.
	 */
	private static void ParseResult(Map<String, Map<String, OneMatch>> result, File matchResult,
			Map<String, List<String>> filteredResult, AlleleDropOffLog alleleDropOffLog, 
			List<String> DPBdropTypes, List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types, File fastaFile, Map<String, String> inputSequences) 
					throws Exception
	{
		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		int lineCount = 0;
		boolean startRecord = false;
		OneMatch aMatch = null;
		String fullName = null;
		for (String line : lines)
		{
			lineCount++;
			if(line.indexOf(LABEL) >0 && line.trim().split("\\s+").length >= 12){

				String[] items = line.trim().split("\\s+");
				if(isInFilteredResult(filteredResult,items)){
					startRecord = true;
					fullName = items[4].trim();
					boolean isUnique = isUniqueMatch(filteredResult,items);
					aMatch = populateAmatch(fastaFile, result, alleleDropOffLog, 
							DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types, line, inputSequences,isUnique);
				}
				else{
					startRecord=false;
					fullName=null;
					aMatch = null;
				}
			}
			else if(startRecord && line.trim().split("\\s+").length ==5 ) 
			{
				populateDiscrepency(aMatch,line,fullName);
			}
		}
	}

	/**
	 * A pair is unique when filterResult kept exactly one best type for it; the caller only asks
	 * after isInFilteredResult confirmed the key exists.
	 */
	private static boolean isUniqueMatch(Map<String, List<String>> filteredResult, String[] items)
	{
		String name = items[4].trim().substring(0, items[4].trim().length() - 2);
		if(filteredResult.get(name).size()==1)
			return true;
		else
			return false;
	}

	private static boolean isInFilteredResult(Map<String, List<String>> filteredResult, String[] items)
	{
		String name = items[4].trim().substring(0, items[4].trim().length() - 2);
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim() : items[8].trim();
		
		if(filteredResult.containsKey(name) && filteredResult.get(name).contains(type))
			return true;
		else
			return false;
	}

	/**
	 * Builds a discrepancy from five fields: kind and optional count, query position, base with
	 * quality in parentheses, target position and flanking text. A count is read from the third
	 * character of the first token onward only when that token is longer than one character;
	 * otherwise it is 1.
	 */
	private static Discrepancy generateDiscrepancy(String[] item)
	{
		int count = 1;
		if(item[0].trim().length()>1)
			count = new Integer(item[0].trim().substring(2));
		String base = item[2].trim().substring(0, item[2].indexOf("("));
		int qual = new Integer(item[2].trim().substring(item[2].indexOf("(") + 1, item[2].indexOf(")")));
		Discrepancy dis = new Discrepancy(item[0].charAt(0), count, new Integer(item[1]),
				base, qual, new Integer(item[3]), item[4].trim());
		return dis;
	}

	/**
	 * Only substitution, insertion and deletion lines are kept. Each goes to the forward or
	 * reverse list depending on which read's full name matches the current header.
	 */
	private static void populateDiscrepency(OneMatch match, String line,String fullName)
	{
		String[] items = line.trim().split("\\s+");
		if(items[0].charAt(0)=='S' ||items[0].charAt(0)=='I' ||items[0].charAt(0)=='D' ){
			Discrepancy dis = generateDiscrepancy(items);
			if(match.getForwardFullName()!=null && match.getForwardFullName().equals(fullName))
				match.addForDiscrepencies(dis);
			else if(match.getReverseFullName()!=null && match.getReverseFullName().equals(fullName))
				match.addRevDiscrepencies(dis);
			else 
				System.out.println("error in parsing discrep !!!!!!!!!!!!");
		}
	}

	/**
	 * Finds or creates the OneMatch for this type and pair key, then fills the forward or reverse
	 * side from one header line. The shared flag is overwritten by each line, so the last line
	 * seen for the pair decides it. For drop-off pairs seen only on the reverse strand, a forward
	 * side is synthesized from the mate read, named by swapping a final '1' for '2' or any other
	 * final character for '1'.
	 */
	private static OneMatch populateAmatch(File fastaFile, Map<String, Map<String, OneMatch>> result, 
			AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes, List<String> DPBdropGroup1Types, 
			List<String> DPBdropGroup2Types, String line, Map<String, String> inputSequences, boolean isUnique)
	{
		String[] items = line.trim().split("\\s+");
		String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
		String name = thisRead.substring(0, thisRead.length() - 2);
		String fullName = items[4].trim();
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim() : items[8].trim();
		
		if (!result.containsKey(type))
			result.put(type, new HashMap<String, OneMatch>());
		Map<String, OneMatch> matches = result.get(type);
		
		if (!matches.containsKey(name))
		{
			OneMatch aMatch = new OneMatch();
			aMatch.setName(name);
			matches.put(name, aMatch);
		}
		OneMatch aMatch = matches.get(name);
		if(isUnique)
			aMatch.setSharedMatch(false);
		else
			aMatch.setSharedMatch(true);
		
		if (isRevComp)
		{
			aMatch.setReverseExist(true);
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
			
			if(alleleDropOffLog.isDPBdropPresent() && alleleDropOffLog.getNamesDPBdrop().contains(name)&& 
					DPBdropTypes.contains(type) && !aMatch.isForwardExist() &&
					(alleleDropOffLog.getNamesDPBdropGroup1().contains(name) && DPBdropGroup1Types.contains(type) || 
							alleleDropOffLog.getNamesDPBdropGroup2().contains(name) && DPBdropGroup2Types.contains(type))){
					aMatch.setForwardScore(30);
					aMatch.setForwardTargetStart(1);
					aMatch.setForwardTargetEnd(30);
					aMatch.setForwardExist(true);
					aMatch.setForwardFullName(fullName.substring(0, fullName.length()-1)+(fullName.charAt(fullName.length()-1)=='1'?2:1));
					
					String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), inputSequences);
					// The synthetic forward read starts 12 bases before the first occurrence of
					// DPB1_DROP_STABLE and spans 30 bases: an occurrence at index 40 gives query
					// 28..57 on target 1..30.
					aMatch.setForwardStart(forwardSeq.indexOf(DPB1_DROP_STABLE)-12);
					aMatch.setForwardEnd(aMatch.getForwardStart()+29);
			}
			
			if(alleleDropOffLog.isDRB107Present() && alleleDropOffLog.getNamesDRB07().contains(name)&& 
					type.indexOf("DRB1*07")>-1 && !aMatch.isForwardExist()){
				aMatch.setForwardExist(true);
				aMatch.setForwardScore(alleleDropOffLog.getNameDRB07MoreCoverage().contains(name)&&!inExcludingList(type)?DRB1_07_STABLE_SIZE_EXTENSION:DRB1_07_STABLE_SIZE);
				aMatch.setForwardTargetStart(1);
				aMatch.setForwardTargetEnd(alleleDropOffLog.getNameDRB07MoreCoverage().contains(name)&&!inExcludingList(type)?DRB1_07_STABLE_SIZE_EXTENSION:DRB1_07_STABLE_SIZE);
				aMatch.setForwardFullName(fullName.substring(0, fullName.length()-1)+(fullName.charAt(fullName.length()-1)=='1'?2:1));
				String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), inputSequences);
				// The start is the marker index minus 4. A marker at index 10 gives start 6 and
				// end 6 + 21 = 27, or 6 + 46 = 52 with the extension.
				aMatch.setForwardStart(forwardSeq.indexOf(DRB1_07_SPECIFIC)-5+1);
				if(aMatch.getForwardScore()==DRB1_07_STABLE_SIZE_EXTENSION)
					aMatch.setForwardEnd(aMatch.getForwardStart()+DRB1_07_STABLE_SIZE_EXTENSION-1);
				else
					aMatch.setForwardEnd(aMatch.getForwardStart()+DRB1_07_STABLE_SIZE-1);
			}
		} else
		{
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

	private static boolean inExcludingList(String type)
	{
		for(int i=0;i<DRB1_07_SPECIFIC23_EXCLUDING.length;i++){
			if(type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i]))
				return true;
		}
		return false;
	}

	/**
	 * Collects pair keys, generated names minus their last two characters, from the header lines
	 * of the given text.
	 */
	private static List<String> addDRB107SpecificReads(String[] log)
	{
		List<String> names = new ArrayList<String>();
		for (String line : log)
		{
			if (line.trim().startsWith(">"))
			{
				String thisRead = ConvertFastaQdataMiSeq.generateName(line.trim().substring(1));
				String name = thisRead.substring(0, thisRead.length() - 2);
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Collects header names without the '>' from the given lines.
	 */
	private static List<String> addDPBdropTypes(String[] log)
	{
		List<String> names = new ArrayList<String>();
		for (String line : log)
		{
			if (line.trim().startsWith(">"))
			{
				String name = line.trim().substring(1);
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Runs cross_match through bash with fixed masklevel and minmatch and the configured minimum
	 * score and penalty, redirecting its output into a temp file it returns. The caller parses
	 * that file twice and then deletes it.
	 */
	private static File runCrossMatch(File fastaFile, File hapFile, MatchParameters mp) throws Exception
	{
		File tmpFile = File.createTempFile("out", "txt");
		tmpFile.deleteOnExit();
		String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 60 -minscore "+mp.getMatchMinScore()+" -discrep_lists "
				+ " -penalty " + mp.misPenalty+" "+ fastaFile.getAbsolutePath() + " " + hapFile.getAbsolutePath()
				+ " > " + tmpFile.getAbsolutePath();
		
		String[] commandArray = {"bash", "-c", cmd};
		SystemCommand command = new SystemCommand(commandArray, null, false);
		System.out.println("running cross_match...");
		command.makeItSo();
		System.out.println("done cross_match...");
		return tmpFile;
	}

	/**
	 * Runs the command and waits for it to finish. An I/O error or an interruption prints a
	 * message and exits the JVM with status 1.
	 */
	public static void excuteCommand(String cmd[])
	{
		String data = null;

		try
		{
			Process proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			proc = null;

		} catch (IOException ioe)
		{

			System.err.println("an I/O error occurs" + ioe.toString());
			System.exit(1);
		} catch (InterruptedException e)
		{
			System.err.println("Interrupted waiting for process!");
			System.exit(1);
		}
	}

	/**
	 * One canvas of IMAGE_WIDTH by IMAGE_HEIGHT × IMAGE_TO_DRAW pixels holds every panel.
	 */
	public static BufferedImage initializeBufferedImage(int exonSize)
	{
		BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT*IMAGE_TO_DRAW,
				BufferedImage.TYPE_USHORT_555_RGB);
		return bufferedImage;
	}

	/**
	 * Picks the tick spacing for the sequence bar. The length is divided by 10 until it is at most
	 * 10. If what remains is over 5, the spacing is that power of ten; otherwise it is the power
	 * divided by an even number large enough to lift the remainder to at least 5. For 270: 2.7
	 * after two divisions, 2.7 × 2 = 5.4, so the spacing is 100 / 2 = 50. For 800 it is 100; for
	 * lengths up to 5 it is 1.
	 */
	public static double getUnit(int length)
	{
		double num = length;
		int i=0;
		if(length<=5)
			return 1;
		while(num>10){
			i++;
			num = new Double(length/Math.pow(10,i));
		}
		
		if(num>5) 
			return Math.pow(10,i);
		else {
			int j=1;
			while(num*j*2<5){
				j++;
			}
			return Math.pow(10,i)/new Double(j*2);
		}
	}

	/**
	 * Clears the whole canvas to white before any drawing and turns antialiasing on.
	 */
	public static Graphics2D initializeGraphics2D(BufferedImage bufferedImage)
	{
		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return graphics2D;
	}

	/**
	 * Draws a panel's sequence bar with border lines at both ends, the type name at the left and
	 * the length at the right, plus a tick at every multiple of the unit. A final tick label is
	 * skipped when it lies less than half a unit from the end. For length 270 with unit 50, the
	 * tick at 250 is 20 short of the end, less than 25, so only its line is drawn.
	 */
	public static void drawSequence(Map<Integer, Integer> posCount, int exonSize, int count,
			BufferedImage bufferedImage, Graphics2D graphics2D, String hap)
	{
		int length = exonSize;
		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;

		graphics2D.draw3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);

		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, yBase - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1)
				* IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);

		graphics2D.drawString("1 " + hap, 1, yBase - INDEX_POSITION);



		graphics2D.drawLine(bufferedImage.getWidth() - 1, yBase - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1,
				bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION
						+ IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth()
				- new Integer(length).toString().length() * LETTER_WIDTH, yBase - INDEX_POSITION);

		double unit = getUnit(exonSize);
		int num = new Double(exonSize/unit).intValue();
		int x=0;
		String index=null;
		for(int i=1;i<=num;i++){
			x = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue()
					/ new Double(length).doubleValue() * unit*i).floatValue());		
			index=new Double(unit*i).intValue()+"";
			graphics2D.drawLine(x, yBase - IMAGE_SEQUENCE_POSITION, x, yBase - IMAGE_SEQUENCE_POSITION
					+ IMAGE_SEQUENCE_BAR_HEIGHT);
			if(i<num || (i==num && length - unit*num >=unit/2))
				graphics2D.drawString(index,x,yBase - INDEX_POSITION);
		}
	
	}

	/**
	 * Writes the image with the first JPEG writer ImageIO provides. I/O errors are printed, not
	 * thrown, and the stream is closed and the writer disposed in every case.
	 */
	public static void writeImageToFile(BufferedImage bufferedImage, File imageFile)
	{
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try
		{
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (fileImageOutputStream != null)
				try
				{
					fileImageOutputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			if (imageWriter != null)
				imageWriter.dispose();
		}
	}

}
