/*
 * Runs the cross_match aligner on a query FASTA and a sequence file, then reports, for each gene
 * and exon, how many alignments fell in that exon, with their average span and mismatch. The exon
 * table is read first into an insertion-ordered map keyed by gene and exon number. Each usable
 * line of aligner output becomes a OneMatch, grouped under the one-character gene taken from its
 * target name. summarilze then puts each match in the first exon it overlaps and builds the report
 * text, which is written to the output file only once complete.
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
import java.util.Set;

import misc.FileManager;
import misc.OsHelper;
import misc.StreamReaderThread;

public class CrossMatchforAbcAllHapGenes
{
	/**
	 * Alignments whose second output column is above 3 are dropped; a value of exactly 3 is kept.
	 */
	static double MIS_MATCH_CUTOFF =3;
	/**
	 * Overlap must be strictly greater than this, so 21 bases qualifies and 20 does not, unless
	 * match and exon contain one another.
	 */
	static int EXON_MIN_MATCH_SIZE =20;
	/**
	 * Expects four arguments in order: query FASTA, sequence file given to the aligner, exon
	 * table, output file; fewer throw ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception 
	{
		File fastaFile = new File(args[0]);
		File hapSeqFile = new File(args[1]);
		File exonFile = new File(args[2]);
		File outputFile = new File(args[3]);
		match(fastaFile, hapSeqFile, exonFile, outputFile);
	}

	public static void match(File fastaFile, File kirSeqFile, File kirExonFile, File outputFile) throws Exception
	{
		// The exon table is parsed before the aligner runs, so a malformed table fails before any
		// external process starts.
		Map<String, Map<Integer, MatchUnit>> exons = parseExons(kirExonFile);
		StringBuilder output=new StringBuilder();
		String cmd = new StringBuilder("/genome/bin/cross_match ").append(fastaFile).append(" ").append(kirSeqFile).toString();
		System.out.println(cmd);
		String result=OsHelper.excuteCommand(cmd);
		parseResult(result, exons,output);
		FileManager.writeTextFile(outputFile, output.toString(), true);
	}


    /**
     * Maps each header's first word, without '>', to its second word minus its first three
     * characters; one-word headers are reported and skipped, and non-header lines are ignored.
     */
    private static Map<String, String> parseSeq(File kirSeqFile) 
	{
		Map<String, String> seqNames = new LinkedHashMap<String, String>();
		String data[] = FileManager.readTextFile(kirSeqFile).split("\n");
		for (String line : data)
		{
			if (line.trim().length() < 1)
				continue;

			if (line.trim().charAt(0) == '>')
			{
				String items[] = line.trim().split("\\s+");
				if (items.length < 2)
				{
					System.out.println(new StringBuilder("fasta header not in expected format ").append(line).toString());
					continue;
				}
				String name = items[0].trim().substring(1);
				String gene=items[1].trim().substring(3);
				seqNames.put(name,gene);
			}
		}
		return seqNames;
	}


    
    /**
     * Reads each line of at least four tokens as gene, exon number, start, end; extra tokens are
     * ignored and shorter lines skipped. Linked maps keep file order, which later sets both print
     * order and exon search order. A repeated exon number for a gene replaces the earlier
     * coordinates, and a non-integer field throws NumberFormatException.
     */
    private static Map<String, Map<Integer, MatchUnit>> parseExons(File kirExonFile) 
	{
		Map<String, Map<Integer, MatchUnit>> exons=new LinkedHashMap<String, Map<Integer,MatchUnit>>();
		String data[] = FileManager.readTextFile(kirExonFile).split("\n");
		for (String line : data)
		{
			String items[] = line.trim().split("\\s+");
			if (items.length >= 4)
			{
				String gene=items[0].trim();
				if (!exons.containsKey(gene))
					exons.put(gene, new LinkedHashMap<Integer, MatchUnit>());

				int exonNum=Integer.valueOf(items[1]);
				int exonStart=Integer.valueOf(items[2]);
				int exonEnd=Integer.valueOf(items[3]);
				MatchUnit unit = new MatchUnit(exonStart,exonEnd);

				exons.get(gene).put(new Integer(exonNum),unit);
			}
		}
		return exons;
	}
	


	private static void parseResult(String crossmatchout,Map<String, Map<Integer, MatchUnit>> exons, StringBuilder output)
	{
		String result[] = crossmatchout.split("\n");
		Map<String,List<OneMatch>> matches=new HashMap<String, List<OneMatch>>();// gene->list of matches 
		for (String line:result)
		{
			String[] data = line.trim().split("\\s+");
			// Only lines with at least 12 tokens and a fifth token (query name) of 30 or more
			// characters are read as alignments.
			if(data.length<12 ||data[4].length()<30)
				continue;
			String gene=null;
			// A lone "C" in the ninth column marks a complement alignment, which moves the target
			// name one column right.
			if(data[8].trim().length()==1 && data[8].trim().charAt(0)=='C')
				gene=getGene(data[9].trim());
			else
				gene=getGene(data[8].trim());

			// The gene entry is made before the mismatch filter, so a gene whose alignments are
			// all filtered still gets an empty list and later prints "-" for every exon instead of
			// "0 matches".
			if(!matches.containsKey(gene))
					matches.put(gene, new ArrayList<OneMatch>());
		
			OneMatch oneMatch = generateMatch(data);
			if(oneMatch!=null)
				matches.get(gene).add(oneMatch);

		}
		
		summarilze(matches,exons,output);
	}


	/**
	 * Walks genes in exon-table order, so a gene seen only in aligner output is never reported.
	 */
	private static void summarilze(Map<String, List<OneMatch>> matches,	Map<String, Map<Integer, MatchUnit>> exons,	StringBuilder output) 
	{
		for(String gene: exons.keySet())
		{
			output.append("****").append(gene).append("\n");
			if(matches.containsKey(gene))
			{
				Map<Integer, List<OneMatch>> matchByExon = sortByExon(matches.get(gene),exons.get(gene));
				outputByExon(matchByExon,exons.get(gene),output);
			}
			else
			{
				output.append("0 matches\n");
			}
		}
		
	}

	/**
	 * count is at least 1 here, because sortByExon creates a list only when adding to it. Example:
	 * spans 100 and 151 with mismatches 1.0 and 2.5 print average size 126 (125.5 rounded) and
	 * average mismatch 1.75.
	 */
	private static void outputByExon(Map<Integer, List<OneMatch>> matchByExon,Map<Integer, MatchUnit> exonMap, StringBuilder output) 
	{
		Set<Integer> exonNums = exonMap.keySet();
		for(int num: exonNums)
		{
			output.append("exon").append(num);
			if(!matchByExon.containsKey(num))
			{
				output.append("\t-").append("\n");
				continue;
			}
			int count=0;
			int forwardCount = 0;
			double sizeSum=0;
			double sumMisMatch=0;
			for(OneMatch match:matchByExon.get(num))
			{
				count++;
				forwardCount += match.isForwardExist()?1:0;
				sizeSum+=getSize(match);
				sumMisMatch+=getMisMatch(match);
			}
			output.append("\ttotal matches=").append(count).append(", average size=").append(formatInt(sizeSum/count)).append(", average mismatch=").append(formatDouble(sumMisMatch/count)).append(", forwardCount=").append(forwardCount).append(", reverseCount=").append(count-forwardCount).append("\n");
		}
		
	}



	/**
	 * "#" rounds to a whole number with DecimalFormat's default half-even rounding, so 12.5 gives
	 * "12" and 13.5 gives "14".
	 */
	private static Object formatInt(double d) 
	{
		DecimalFormat df = new DecimalFormat("#");
		return df.format(d);
	}

	/**
	 * Keeps at most two decimals and drops trailing zeros: 1.256 gives "1.26", 2.0 gives "2".
	 */
	private static Object formatDouble(double d) 
	{
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(d);
	}

	private static double getMisMatch(OneMatch match) 
    {
		if(match.isForwardExist())
			return match.getForwardMisMatch();
		else
			return match.getReverseMisMatch();
	}

	/**
	 * Span is end minus start with no plus one, so a match from 100 to 150 counts as 50.
	 */
	private static double getSize(OneMatch match) {
		if(match.isForwardExist())
			return match.getForwardEnd()-match.getForwardStart();
		else
			return match.getReverseEnd()-match.getReverseStart();
	}

	/**
	 * Matches that fit no exon are printed and dropped; the rest are grouped by exon number.
	 */
	private static Map<Integer, List<OneMatch>> sortByExon(List<OneMatch> list, Map<Integer, MatchUnit> exonMap) 
	{
		Map<Integer, List<OneMatch>> matchByExon=new HashMap<Integer, List<OneMatch>>();
		for(OneMatch oneMatch: list)
		{
			int start=0;
			int end=0;
			if(oneMatch.isForwardExist())
			{
				start=oneMatch.getForwardStart();
				end=oneMatch.getForwardEnd();
			}
			else
			{
				start=oneMatch.getReverseStart();
				end=oneMatch.getReverseEnd();
			}
				
			int exonNum = findExonNum(start, end, exonMap);
			if(exonNum==-1)
			{
				System.out.println(new StringBuilder("can locate in exon ").append(oneMatch.getName()).toString());
				continue;
			}
			if(!matchByExon.containsKey(new Integer(exonNum)))
				matchByExon.put(exonNum, new ArrayList<OneMatch>());
			matchByExon.get(exonNum).add(oneMatch);
		}
		return matchByExon;
	}

	/**
	 * Returns the first exon, in map order, that the match overlaps and either contains, lies
	 * inside, or shares more than EXON_MIN_MATCH_SIZE bases with. Example: match 100–130 against
	 * exon 120–200 overlaps by 10, so that exon is passed over; match 100–150 overlaps by 30 and
	 * is returned. A shared boundary such as start equal to eStart fails both strict containment
	 * tests and falls to the overlap rule.
	 */
	private static int findExonNum(int start, int end, Map<Integer, MatchUnit> exonMap) 
	{
		Set<Integer> exonNums = exonMap.keySet();
		for(int num:exonNums)
		{
			int eStart=exonMap.get(num).getMatchStart();
			int eEnd=exonMap.get(num).getMatchEnd();
			if (end<eStart || start > eEnd) 
				continue;
			if(start<eStart && end>eEnd)//exon inside the matchunit
				return num;
			if(start>eStart && end<eEnd)//matchunit inside the exon
				return num;
			if(Math.min(end, eEnd)-Math.max(start, eStart)>EXON_MIN_MATCH_SIZE)
				return num;
		}
		return -1;
	}

	/**
	 * Sets only one direction: forward takes columns 10 and 11 as start and end, complement takes
	 * column 13 as start and column 12 as end. The first column is stored as the match size.
	 */
	private static OneMatch generateMatch(String[] data) 
	{
		OneMatch oneMatch=new OneMatch();
		oneMatch.setForwardExist(false);
		oneMatch.setReverseExist(false);
		
		String name=data[4].trim();
		oneMatch.setName(name);
		
		int score=Integer.valueOf(data[0].trim());
		double mismatch=Double.valueOf(data[1].trim());
		
		// Score and mismatch are parsed before this test, so a non-numeric first or second column
		// throws rather than being filtered.
		if(mismatch>MIS_MATCH_CUTOFF)
			return null;
		
		 if(data[8].trim().length()==1 && data[8].trim().charAt(0)=='C')//reverseexist
		 {
			oneMatch.setReverseExist(true);
			oneMatch.setReverseMatchSize(score);
			oneMatch.setReverseMisMatch(mismatch);
			oneMatch.setReverseStart(Integer.valueOf(data[12].trim()));
			oneMatch.setReverseEnd(Integer.valueOf(data[11].trim()));
		 }
		 else
		 {
			oneMatch.setForwardExist(true);
			oneMatch.setForwardMatchSize(score);
			oneMatch.setForwardMisMatch(mismatch);
			oneMatch.setForwardStart(Integer.valueOf(data[9].trim()));
			oneMatch.setForwardEnd(Integer.valueOf(data[10].trim()));
		 }

		 return oneMatch;
	}


	/**
	 * The key is only the first character of the target, e.g. "B_x" gives "B", so an exon-table
	 * gene named with more than one character never meets any alignment.
	 */
	private static String getGene(String target) 
	{
		return target.substring(0, 1);
	}


	/**
	 * Gives stdout and stderr to two StreamReaderThread instances started before waitFor; reading
	 * both pipes at once keeps a process with large output from stalling, and the joins let both
	 * buffers finish. An I/O error or interruption ends the JVM with status 1.
	 */
	public static void runCmd(String cmd, File dir) 
	{
		String data = null;
		InputStream inputStream = null;
		InputStream errorStream = null;
		StringBuffer err = new StringBuffer();
		StringBuffer out = new StringBuffer();
		try 
		{
			Process proc = Runtime.getRuntime().exec(cmd, null, dir);
			inputStream = proc.getInputStream();
			errorStream = proc.getErrorStream();
			StreamReaderThread outThread = new StreamReaderThread(inputStream, out, true);
			StreamReaderThread errThread = new StreamReaderThread(errorStream, err, true);
			outThread.start();
			errThread.start();
			proc.waitFor();
			outThread.join();
			errThread.join();
			data = out.toString();
		} 
		catch (IOException ioe) 
		{
			System.err.println(new StringBuilder("an I/O error occurs").append(ioe.toString()).toString());
			System.exit(1);
		} 
		catch (InterruptedException e) 
		{
			System.err.println("Interrupted waiting for process!");
			System.exit(1);
		} 
		finally 
		{
			// closeInputStream catches its own errors, so the error stream is still closed if
			// closing stdout fails.
			closeInputStream(inputStream);
			closeInputStream(errorStream);
		}
	}

	private static void closeInputStream(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates phd_dir, assembly and chromat_dir under the root when they are not already
	 * directories, and returns the phd_dir path.
	 */
	private static File makeDirs(File outputRoot) {
		File phdDir = new File(outputRoot, "phd_dir");
		File assemblyDir = new File(outputRoot, "assembly");
		File chromatDir = new File(outputRoot, "chromat_dir");

		if (!phdDir.isDirectory()) {
			phdDir.mkdirs();
		}
		if (!assemblyDir.isDirectory()) {
			assemblyDir.mkdirs();
		}
		if (!chromatDir.isDirectory()) {
			chromatDir.mkdirs();
		}

		return phdDir;
	}
}
