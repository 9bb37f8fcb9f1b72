/*
 * Runs the cross_match program on a query FASTA file against a reference sequence file, then
 * reports how many alignments fall in each exon listed in an exon table, per gene, with their
 * average length, average mismatch and strand counts. match drives the flow: parseExons loads the
 * exon ranges, and the command's text output goes to parseResult, which groups the filtered
 * alignments by gene. summarilze, sortByExon, findExonNum and outputByExon then build the report
 * that is written to the output file. The gene is taken from the last four characters of the
 * aligned reference name, so it must equal the first column of the exon table for the gene to be
 * reported.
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

public class CrossMatchforKir {
	
	/**
	 * Alignments whose second field, parsed as the mismatch value, is greater than this are
	 * dropped in generateMatch; a value exactly equal to the cutoff, such as 5.0, is kept.
	 */
	static double MIS_MATCH_CUTOFF=5;

	/**
	 * Overlap that findExonNum requires, as a strict minimum, when an alignment only partly
	 * overlaps an exon: an overlap of exactly 20 does not count.
	 */
	static int EXON_MIN_MATCH_SIZE = 20;
	
	/**
	 * Expects four positional arguments: query FASTA, reference sequences, exon table and output
	 * file; fewer throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		
		File fastaFile=new File(args[0]);
		File kirSeqFile=new File(args[1]);
		File kirExonFile=new File(args[2]);
		File outputFile=new File(args[3]);
		match(fastaFile, kirSeqFile, kirExonFile, outputFile);
	}

	public static void  match(File fastaFile, File kirSeqFile,
			File kirExonFile, File outputFile) throws Exception {
		
		// The exon table is read first because its gene order decides the report order.
		Map<String,Map<Integer,MatchUnit>> exons=parseExons( kirExonFile);
		
		StringBuilder output=new StringBuilder();
		
		// The command is one string, with the two paths joined by a single space.
		String cmd=new StringBuilder("/genome/bin/cross_match ").append(fastaFile)
		.append(" ").append(kirSeqFile).toString();
		System.out.println(cmd);
		String result=OsHelper.excuteCommand(cmd);
		
		// The whole report is built in memory and written only once parsing has finished.
		parseResult(result, exons, output);
		FileManager.writeTextFile(outputFile, output.toString(),true);
	}

	/**
	 * Reads lines of at least four whitespace-separated fields: gene, exon number, start and end;
	 * shorter lines, such as blanks, are skipped. LinkedHashMap keeps genes and exons in file
	 * order, and a repeated exon number for the same gene replaces the earlier range. A
	 * non-numeric number field makes Integer.valueOf throw NumberFormatException.
	 */
	private static Map<String, Map<Integer, MatchUnit>> parseExons(
			File kirExonFile) {
		Map<String, Map<Integer, MatchUnit>> exons=new LinkedHashMap<String, Map<Integer,MatchUnit>>();
		for(String line: FileManager.readTextFile(kirExonFile).split("\n")){
			String[] items=line.trim().split("\\s+");
			if(items.length>=4){
				String gene=items[0].trim();
				if(!exons.containsKey(gene)){
					exons.put(gene,  new LinkedHashMap<Integer,MatchUnit>());
				}
				int exonNum=Integer.valueOf(items[1]);
				int exonStart=Integer.valueOf(items[2]);
				int exonEnd=Integer.valueOf(items[3]);
				MatchUnit unit=new MatchUnit(exonStart,exonEnd);
				exons.get(gene).put(new Integer(exonNum), unit);
			}
		}
		return exons;
	}

	/**
	 * Keeps only output lines that have at least twelve fields and a fifth field, the query name,
	 * of at least 30 characters; all other lines are ignored.
	 */
	private static void parseResult(String crossmatchout, Map<String, Map<Integer, MatchUnit>> exons,
			StringBuilder output) {
		String[] result=crossmatchout.split("\n");
		Map<String ,List<OneMatch>> matches=new HashMap<String, List<OneMatch>>();
		for(String line:result){
			String[] data=line.trim().split("\\s+");
			if(data.length>=12 && data[4].length()>=30){
				String gene=null;
				// A lone "C" in the ninth field marks a complement alignment, which moves the
				// reference name one column right, to field 9.
				if(data[8].trim().length()==1 && data[8].trim().charAt(0)=='C'){
					gene=getGene(data[9].trim());
				}
				else{
					gene=getGene(data[8].trim());
				}
				// The gene key is created before the mismatch filter runs. A gene whose alignments
				// are all rejected therefore still appears with an empty list and prints a "-"
				// line per exon instead of "0 matches".
				if(!matches.containsKey(gene))
					matches.put(gene, new ArrayList<OneMatch>());
				OneMatch oneMatch=generateMatch(data);
				if(oneMatch!=null){
					matches.get(gene).add(oneMatch);
				}
			}
		}
		summarilze(matches,exons,output);
		
	}

	

	/**
	 * Walks genes in exon-table order; aligned genes that are absent from the exon table are never
	 * written.
	 */
	private static void summarilze(Map<String, List<OneMatch>> matches,
			Map<String, Map<Integer, MatchUnit>> exons, StringBuilder output) {
		for(String gene:exons.keySet()){
			output.append("****").append(gene).append("\n");
			if(matches.containsKey(gene)){
				Map<Integer,List<OneMatch>> matchByExon=sortByExon(matches.get(gene),exons.get(gene));
				outputByExon(matchByExon,exons.get(gene),output);
			}
			else{
				output.append("0 matches\n");
			}
		}
		
	}

	/**
	 * For each exon in table order, prints either "exonN\t-" or a line of totals. Example: two
	 * matches of sizes 100 and 151 with mismatches 1.0 and 2.0, one of them forward, print average
	 * size "126" (from 125.5), average mismatch "1.5", forwardCount=1 and reverseCount=1.
	 */
	private static void outputByExon(Map<Integer, List<OneMatch>> matchByExon,
			Map<Integer, MatchUnit> exonMap, StringBuilder output) {
		for(int num:exonMap.keySet()){
			output.append("exon").append(num);
			if(!matchByExon.containsKey(num)){
				output.append("\t-").append("\n");
			}
			else{
				// total count, average size, average mismatch, forward count, reverse count
				int count=0;
				int forwardCount=0;
				double sizeSum=0;
				double sumMisMatch=0;
				for(OneMatch match: matchByExon.get(num)){
					count++;
					forwardCount+=match.isForwardExist()?1:0;
					sizeSum+=getSize(match);
					sumMisMatch+=getMisMatch(match);
				}
				output.append("\ttotal matches=").append(count).append(", average size=").append(formatInt(sizeSum/count))
				.append(", average mismatch=").append(formatDouble(sumMisMatch/count))
				.append(", forwardCount=").append(forwardCount)
				.append(", reverseCount=").append(count-forwardCount)
				.append("\n");
						
			}
		}
		
	}
	/**
	 * DecimalFormat "#" prints no fraction and rounds half-even, so 44.5 gives "44" and 45.5 gives
	 * "46".
	 */
	private static Object formatInt(double d) {
		DecimalFormat df=new DecimalFormat("#");
		return df.format(d);
	}

	/**
	 * Prints up to two decimals and drops trailing zeros: 1.666 gives "1.67" and 2.0 gives "2".
	 */
	private static Object formatDouble(double d) {
		DecimalFormat df=new DecimalFormat("#.##");
		return df.format(d);
	}

	/**
	 * generateMatch fills only one strand of each OneMatch, so the forward flag picks which stored
	 * mismatch to use.
	 */
	private static double getMisMatch(OneMatch match) {
		if(match.isForwardExist()){
			return match.getForwardMisMatch();
		}
		else{
			return match.getReverseMisMatch();
		}
	}

	/**
	 * Size is end minus start on the populated strand, so a span from 100 to 150 gives 50.
	 */
	private static double getSize(OneMatch match) {
		if(match.isForwardExist()){
			return match.getForwardEnd()-match.getForwardStart();
		}
		else{
			return match.getReverseEnd()-match.getReverseStart();
		}
		
	}

	/**
	 * Assigns each match to the first exon that findExonNum accepts, using the positions of
	 * whichever strand is populated. Matches that fit no exon are printed to standard output and
	 * left out of the counts.
	 */
	private static Map<Integer, List<OneMatch>> sortByExon(
			List<OneMatch> list, Map<Integer, MatchUnit> exonMap) {
		Map<Integer, List<OneMatch>> matchByExon=new HashMap<Integer, List<OneMatch>>();
		for(OneMatch oneMatch: list){
			int start=0;
			int end=0;
			if(oneMatch.isForwardExist()){
				start=oneMatch.getForwardStart();
				end=oneMatch.getForwardEnd();
			}
			else{
				start=oneMatch.getReverseStart();
				end=oneMatch.getReverseEnd();
			}
			int exonNum=findExonNum(start, end, exonMap);
			if(exonNum==-1){
				System.out.println("can locate in exon "+oneMatch.getName());
				continue;
			}
			if(!matchByExon.containsKey(new Integer(exonNum))){
				matchByExon.put(exonNum, new ArrayList<OneMatch>());
			}
			matchByExon.get(exonNum).add(oneMatch);
		}
		return matchByExon;
	}

	/**
	 * Checks exons in table order and returns the first hit, or -1 if none. With an exon at
	 * 100–200: a match at 90–210 spans it, 150–180 lies strictly inside, 170–250 overlaps by 30
	 * and is accepted, and 180–250 overlaps by only 20 and is rejected. The containment tests are
	 * strict, so a match sharing an end with the exon, such as 100–110, falls through to the
	 * overlap test and is rejected with an overlap of 10.
	 */
	private static int findExonNum(int start, int end,
			Map<Integer, MatchUnit> exonMap) {
		for(Integer num: exonMap.keySet()){
			int eStart=exonMap.get(num).getMatchStart();
			int eEnd=exonMap.get(num).getMatchEnd();
			if(end<eStart || start>eEnd)
				continue;
			else if(start<eStart && end>eEnd){
				return num;
			}
			else if(start>eStart && end<eEnd){
				return num;
			}
			else if(Math.min(end, eEnd)-Math.max(start, eStart)>EXON_MIN_MATCH_SIZE){
				return num;
			}
		}
		return -1;
	}

	/**
	 * Field 0 is read as an integer score and field 1 as the mismatch. A mismatch above
	 * MIS_MATCH_CUTOFF returns null before either strand is set.
	 */
	private static OneMatch generateMatch(String[] data) {
		OneMatch oneMatch=new OneMatch();
		oneMatch.setForwardExist(false);
		oneMatch.setReverseExist(false);
		String name=data[4].trim();
		oneMatch.setName(name);
		int score=Integer.valueOf(data[0].trim());
		double mismatch=Double.valueOf(data[1].trim());
		if(mismatch>MIS_MATCH_CUTOFF)
			return null;
		// complement of the reverse compliment
		if(data[8].trim().length()==1 && data[8].trim().charAt(0)=='C'){
			oneMatch.setReverseExist(true);
			oneMatch.setReverseMatchSize(score);
			oneMatch.setReverseMisMatch(mismatch);
			// On complement lines the start is read from field 12 and the end from field 11, the
			// reverse of the column order.
			oneMatch.setReverseStart(Integer.valueOf(data[12].trim()));
			oneMatch.setReverseEnd(Integer.valueOf(data[11].trim()));
		}
		else{
			oneMatch.setForwardExist(true);
			oneMatch.setForwardMatchSize(score);
			oneMatch.setForwardMisMatch(mismatch);
			oneMatch.setForwardStart(Integer.valueOf(data[9].trim()));
			oneMatch.setForwardEnd(Integer.valueOf(data[10].trim()));
		}
		return oneMatch;
	}

	// gene name is the last four characters of the target name
	private static String getGene(String target) {
		// For example, "ab_WXYZ" gives "WXYZ"; a name shorter than four characters throws
		// StringIndexOutOfBoundsException.
		return target.substring(target.length()-4,target.length());
	}

	


	/**
	 * Runs a command in the given working directory. Its standard output and error each go to
	 * their own StreamReaderThread, both started before waitFor so that both streams are serviced
	 * while the process runs; joining the threads after waitFor ensures the buffers are complete.
	 * An I/O error or an interrupt prints a message and ends the JVM with status 1, and the
	 * finally block closes both streams in every case.
	 */
	public static void runCmd( String cmd,  File dir){
		String data=null;
		InputStream inputStream = null;
		InputStream errorStream = null;
		StringBuffer err = new StringBuffer();
  		StringBuffer out = new StringBuffer();
		try
		{
			Process proc = Runtime.getRuntime().exec(cmd,null, dir);		
			inputStream = proc.getInputStream();
  			errorStream = proc.getErrorStream();
  			StreamReaderThread outThread = new StreamReaderThread(inputStream, out, true);
  			StreamReaderThread errThread = new
  			StreamReaderThread(errorStream, err, true);
  			outThread.start();
  			errThread.start();
			proc.waitFor();
			outThread.join();
			errThread.join();
			data=out.toString();
		}
		catch(IOException ioe) {
			System.err.println("an I/O error occurs" + ioe.toString());
			System.exit(1);
		} catch (InterruptedException e) {
  			System.err.println("Interrupted waiting for process!");
 			System.exit(1);
  		} finally {
  			 closeInputStream(inputStream);
  			 closeInputStream(errorStream);
		}
	}
	/**
	 * Ignores null and prints, rather than rethrows, any failure to close, so a call from a
	 * finally block cannot replace the original outcome.
	 */
	private static void closeInputStream(InputStream stream){
		if (stream != null) {
  			try {
			stream.close();
  			} catch (Exception e) {
				e.printStackTrace();
  		}
		}
	}
	
	
    /**
     * Creates phd_dir, assembly and chromat_dir under the given root when they are not already
     * directories, and returns the phd_dir path.
     */
    private static File makeDirs(File outputRoot) {
		File phdDir  = new File(outputRoot, "phd_dir");
		File assemblyDir = new File(outputRoot, "assembly");
		File chromatDir = new File(outputRoot, "chromat_dir");
		if(!phdDir.isDirectory())phdDir.mkdirs();
		if(!assemblyDir.isDirectory())assemblyDir.mkdirs();
		if(!chromatDir.isDirectory())chromatDir.mkdirs();
		return phdDir;
	}
	
	

}
