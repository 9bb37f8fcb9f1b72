/*
 * Aligns query FASTA reads against a haplotype sequence file with cross_match, then reports per
 * exon of each gene in an exon table. For each exon it gives the number of alignments falling
 * there, their average length and mismatch, and the forward/reverse split. match drives the flow:
 * parseExons loads gene-to-exon coordinate ranges, and parseResult turns report lines into
 * OneMatch records grouped by a one-character gene key, filtered by mismatch. summarilze,
 * sortByExon and outputByExon then assign records to exons and format the text. Gene names in the
 * exon table must equal those one-character keys for matches to be reported.
 */
package fileOperation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;
import misc.StreamReaderThread;

public class CrossMatchforAbcAllHap {
	
	/**
	 * Alignments whose second report column exceeds this are dropped in generateMatch; a value of
	 * exactly 3.0 is kept.
	 */
	static double MIS_MATCH_CUTOFF = 3.0;
	
	/**
	 * Minimum overlap in target coordinates for a match that only partly covers an exon to be
	 * assigned to it. The overlap must be strictly greater than 20.
	 */
	static int EXON_MIN_MATCH_SIZE = 20;
	
	
	/**
	 * cross match the input sequence fasta file with the haplotype sequences
	 * and write the per exon match summary
	 * args: input fasta file, haplotype sequence file, exon table file, output file
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		
		File fastaFile = new File(args[0]);
		
		File hapSeqFile = new File(args[1]);
		
		File exonFile = new File(args[2]);
		
		File outputFile = new File(args[3]);
		
		match(fastaFile, hapSeqFile, exonFile, outputFile);
	}


	/**
	 * The exon table is parsed before the external run, so bad numbers there throw before
	 * cross_match starts. Every exon-table gene gets a block even if cross_match reports nothing.
	 */
	public static void match(File fastaFile, File kirSeqFile, File kirExonFile, File outputFile) throws Exception {
		
		//parse kirExonFile
		Map<String, Map<Integer, MatchUnit>> exons = parseExons(kirExonFile);
		
		//use a string builder to record the match data
		StringBuilder output = new StringBuilder();
		
		//run cross_match with the input file and the hap file
		String cmd = "/genome/bin/cross_match "+fastaFile+" "+kirSeqFile;
		System.out.println(cmd);
		String result = OsHelper.excuteCommand(cmd);
		parseResult(result, exons, output);
		//print the string builder to hard drive
		FileManager.writeTextFile(outputFile, output.toString(), true);
		
	}


	/**
	 * Maps each header's first token, minus '>', to its second token minus its first three
	 * characters. The sample header above gives ABC*013:02:03 mapped to 00150. Headers with one
	 * token are reported and skipped.
	 */
	private static Map<String, String> parseSeq(File kirSeqFile) {
//>ABC*013:02:03 HLA00150 2971N ABC*01330102
		Map<String, String> seqNames = new LinkedHashMap<String, String>();
		String[] data = FileManager.readTextFile(kirSeqFile).split("\n");
		for (String line : data) {
			if (line.trim().length() >=1 && line.trim().charAt(0) == '>') {
				String[] items = line.trim().split("\\s+");
				if (items.length < 2) {
					System.out.println("fasta header not in expected format "+line);
					continue;
				}
				String name = items[0].trim().substring(1);
				String gene = items[1].trim().substring(3);
				seqNames.put(name, gene);
			}
		}
		return seqNames;
	}





	/**
	 * @param kirExonFile
	 * @return gene<exonNum, matchUnit>
	 */
	private static Map<String, Map<Integer, MatchUnit>> parseExons(File kirExonFile) {
		Map<String, Map<Integer, MatchUnit>> exons = new LinkedHashMap<String, Map<Integer, MatchUnit>>();
		String[] data = FileManager.readTextFile(kirExonFile).split("\n");
		for (String line : data) {
			
			String[] items = line.trim().split("\\s+");
			// Useful lines hold gene, exon number, start and end separated by whitespace; shorter
			// lines, including blanks, are skipped. Non-numeric fields throw
			// NumberFormatException. Exons keep file order, and a repeated gene/exon pair replaces
			// the earlier range.
			if (items.length < 4) continue;
			String gene = items[0].trim();
			if (!exons.containsKey(gene)) {
				exons.put(gene, new LinkedHashMap<Integer, MatchUnit>());
			}
			int exonNum = Integer.valueOf(items[1]);
			int exonStart = Integer.valueOf(items[2]);
			int exonEnd = Integer.valueOf(items[3]);
			MatchUnit unit = new MatchUnit(exonStart, exonEnd);
			exons.get(gene).put(new Integer(exonNum), unit);
		}
		return exons;
	}




//	Maximal single base matches
//	77	2.18	0.18%	1 ABCPa05 2 73 (7) HLA00018 5402 5330 (10) L3 

//	score2: (score for donor contig) 

	// axial2: (0 for forward, C for reverse) 

	// begin2: (start of alignment in donor) 

	//end2:   (end of alignment in donor) 

	// donor: (contig ID) 

	//  l_overhang2:  (non-annotated donor sequence before alignment)
	//	r_overhang2:  (non-annotated donor sequence after alignment)
//						0						1			2			3				4				5					6				7						8		9			10	11			12	
	private static void parseResult(String crossmatchout, Map<String, Map<Integer, MatchUnit>> exons, StringBuilder output) {
		String[] result = crossmatchout.split("\n");
		Map<String, List<OneMatch>> matches = new HashMap<String, List<OneMatch>>();
		for (String line : result) {
			String[] data = line.trim().split("\\s+");
			// Lines with fewer than 12 tokens, such as headings and alignment text, are skipped.
			if (data.length < 12) {
				continue;
			}
			if (data[4].length() < 30) {
				//skip lines whose fifth column is shorter than 30 characters
				continue;
			}
			String gene = null;
			// A lone C in the ninth token marks a reverse-complement row, where the target name
			// sits one token further right. The gene key is the target's first character, so all
			// targets starting with the same letter share a key.
			if (data[8].trim().length()==1 && data[8].trim().charAt(0)=='C') {
				gene = getGene(data[9].trim());
			} else {
				gene = getGene(data[8].trim());
			}
			// The list is created before the mismatch filter. A gene whose matches were all
			// dropped still has a key, so it prints a dash for every exon instead of "0 matches".
			if (!matches.containsKey(gene)) {
				matches.put(gene, new ArrayList<OneMatch>());
			}
			OneMatch oneMatch = generateMatch(data);
			if (oneMatch != null) {
				matches.get(gene).add(oneMatch);
			}
		}
		summarilze(matches, exons, output);
	}





	/**
	 * @param matches
	 * gene-key
	 * @param output
	 * @param exons 
	 */
	private static void summarilze(Map<String, List<OneMatch>> matches, Map<String, Map<Integer, MatchUnit>> exons, StringBuilder output) {
		// Genes are reported in exon-table order; genes seen in the report but absent from the
		// table are never written.
		for (String gene : exons.keySet()) {
			output.append("****").append(gene).append("\n");
			if (matches.containsKey(gene)) {
				Map<Integer, List<OneMatch>> matchByExon = sortByExon(matches.get(gene), exons.get(gene));
				outputByExon(matchByExon, exons.get(gene), output);
			} else {
				output.append("0 matches\n");
			}
		}
	}





	/**
	 * @param matchByExon
	 * @param exonMap
	 * @param output
	 */

	private static void outputByExon(Map<Integer, List<OneMatch>> matchByExon, Map<Integer, MatchUnit> exonMap, StringBuilder output) {
		// A key exists in matchByExon only once a match was added to it, so count is never zero in
		// the averages below.
		for (int num : exonMap.keySet()) {
		
			output.append("exon").append(num);
			if (!matchByExon.containsKey(num)) {
				output.append("\t-").append("\n");
				continue;
			}
			
			int count = 0;
			int forwardCount = 0;
			double sizeSum = 0;
			double sumMisMatch = 0;
			
			for (OneMatch match : matchByExon.get((num))) {
				count++;
				// Adds one for forward records only; reverseCount is then the remainder of count.
				forwardCount = match.isForwardExist()? ++forwardCount : forwardCount;
				sizeSum += getSize(match);
				sumMisMatch += getMisMatch(match);
			}
			// Example: two forward matches of lengths 150 and 151 with mismatches 1.0 and 2.5 give
			// an average size of 150.5. DecimalFormat rounds half-even by default, so it prints as
			// 150; the average mismatch prints as 1.75.
			output.append("\ttotal matches=").append(count).append(", average size=").append(formatInt(sizeSum/count)).append(", average mismatch=")
			.append(formatDouble(sumMisMatch/count)).append(", forwardCount=").append(forwardCount).append(", reverseCount=").append(count - forwardCount).append("\n");
			
		}
	}

	private static Object formatInt(double d) {
		DecimalFormat df = new DecimalFormat("#");
		return df.format(d);
	}
	
	private static Object formatDouble(double d) {
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(d);
	}
	
	private static double getMisMatch(OneMatch match) {
		if (match.isForwardExist()) {
			return match.getForwardMisMatch();
		} else {
			return match.getReverseMisMatch();
		}
	}


	/**
	 * Takes end minus start of whichever strand is set, without adding one, so a span from 100 to
	 * 200 counts as 100.
	 */
	private static double getSize(OneMatch match) {
		if (match.isForwardExist()) {
			return match.getForwardEnd() - match.getForwardStart();
		} else {
			return match.getReverseEnd() - match.getReverseStart(); 
		}
	}
	

	/**
	 * Each record goes to the first exon findExonNum accepts. Records fitting no exon are printed
	 * and left out of all totals.
	 */
	private static Map<Integer, List<OneMatch>> sortByExon(List<OneMatch> list, Map<Integer, MatchUnit> exonMap) {
		
		Map<Integer, List<OneMatch>> matchByExon = new HashMap<Integer, List<OneMatch>>();
		
		for (OneMatch oneMatch : list) {
			int start = 0;
			int end = 0;
			if (oneMatch.isForwardExist()) {
				start = oneMatch.getForwardStart();
				end = oneMatch.getForwardEnd();
			} else {
				start = oneMatch.getReverseStart();
				end = oneMatch.getReverseEnd();
			}
			int exonNum = findExonNum(start, end, exonMap);
			if (exonNum == -1) {
				System.out.println("can locate in exon "+oneMatch.getName());
				continue;
			}
			if (!matchByExon.containsKey(new Integer(exonNum))) {
				matchByExon.put(exonNum, new ArrayList<OneMatch>());
			}
			
			matchByExon.get(exonNum).add(oneMatch);
		}
		
		return matchByExon;
	}


	/**
	 * Exons are tried in map order and the first accepted wins; disjoint ranges are skipped.
	 * Example: exon 100-200 and match 150-260 overlap by 200-150=50, so the match is accepted.
	 * Match 190-300 overlaps by only 10, so the next exon is tried.
	 */
	private static int findExonNum(int start, int end, Map<Integer, MatchUnit> exonMap) {
		for (Integer num : exonMap.keySet()) {
			int eStart = exonMap.get(num).getMatchStart();
			int eEnd = exonMap.get(num).getMatchEnd();
			if (end < eStart || start > eEnd) continue;
			if (start < eStart && end > eEnd) return num;
			// Both tests use strict inequalities. A match starting exactly at eStart, or ending
			// exactly at eEnd, falls through to the overlap test.
			if (start > eStart && end < eEnd) return num;
			if (Math.min(end, eEnd) - Math.max(start, eStart) > EXON_MIN_MATCH_SIZE) return num;
		}
		return -1;
	}


	/**
	 * Name, score and mismatch come from the fifth, first and second tokens. A non-numeric score
	 * or mismatch throws NumberFormatException out of match.
	 */
	private static OneMatch generateMatch(String[] data) {
		OneMatch oneMatch = new OneMatch();
		
		oneMatch.setForwardExist(false);
		oneMatch.setReverseExist(false);
		
		String name = data[4].trim();
		oneMatch.setName(name);
		
		int score = Integer.valueOf(data[0].trim());
		double mismatch = Double.valueOf(data[1].trim());
		
		// Returns before any strand is set, and parseResult discards the null.
		if (mismatch > MIS_MATCH_CUTOFF) return null;
		
		//that's the reverse
		if (data[8].trim().length()==1 && data[8].trim().charAt(0)=='C') {
			oneMatch.setReverseExist(true);
			oneMatch.setReverseMatchSize(score);
			oneMatch.setReverseMisMatch(mismatch);
			// On reverse rows the thirteenth token is stored as start and the twelfth as end;
			// forward rows use the tenth and eleventh.
			oneMatch.setReverseStart(Integer.valueOf(data[12].trim()));
			oneMatch.setReverseEnd(Integer.valueOf(data[11].trim()));
		} else {
			oneMatch.setForwardExist(true);
			oneMatch.setForwardMatchSize(score);
			oneMatch.setForwardMisMatch(mismatch);
			oneMatch.setForwardStart(Integer.valueOf(data[9].trim()));
			oneMatch.setForwardEnd(Integer.valueOf(data[10].trim()));
		}
		
		return oneMatch;
	}







	private static String getGene(String target) {
		return target.substring(0, 1);
	}
	
	//Run unix command
	public static void runCmd(String cmd, File dir) {
		String data = null;
		InputStream inputStream = null;
		InputStream errorStream = null;
		
		StringBuffer err = new StringBuffer();
		StringBuffer out = new StringBuffer();
		StreamReaderThread outThread;
		StreamReaderThread errThread;
		
		try {
			Process proc = Runtime.getRuntime().exec(cmd, null, dir);
			inputStream = proc.getInputStream();
			errorStream = proc.getErrorStream();
			
			//create threads to read stdout and stderr from proc
			outThread = new StreamReaderThread(inputStream, out, true);
			errThread = new StreamReaderThread(errorStream, err, true);

			//start threads
			outThread.start();
			errThread.start();
			
			//Wait for the process to complete
			proc.waitFor();
			
			//wait for streamthreads to complete
			outThread.join();
			errThread.join();
			
			data = out.toString();
			//TODO need to process the data
			
		} catch (IOException ioe) {
			System.err.println("an I/O error occurs" + ioe.toString());
			// An I/O failure or interruption ends the whole JVM with status 1 instead of reaching
			// the caller.
			System.exit(1);
		} catch (InterruptedException e) {
			System.err.println("Interrupted waiting for process!");
			System.exit(1);
		} finally {
			// Both streams are closed whether the run succeeds or not. closeInputStream ignores
			// null and prints any close error.
			closeInputStream(inputStream);
			closeInputStream(errorStream);
		}
		
	}
	
	private static void closeInputStream(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				//catch "IOException" or "Nullpointer exception"
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates phd_dir, assembly and chromat_dir under outputRoot, plus any missing parents because
	 * mkdirs is used, and returns the phd_dir File.
	 */
	private static File makeDirs(File outputRoot) {
		File phdDir = new File(outputRoot, "phd_dir");
		File assemblyDir = new File(outputRoot, "assembly");
		File chromatDir = new File(outputRoot, "chromat_dir");
		if(!phdDir.isDirectory()){
		    phdDir.mkdirs();
		}
		if(!assemblyDir.isDirectory()){
		    assemblyDir.mkdirs();
		}
		if(!chromatDir.isDirectory()){
		    chromatDir.mkdirs();
		}
		return phdDir;
	}



}
