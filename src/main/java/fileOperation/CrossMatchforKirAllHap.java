/*
 * Aligns a query FASTA file against reference sequences with the cross_match program. It then
 * summarises, for each gene and exon in an exon table, the count, average length, average mismatch
 * and strand split of the accepted alignments. Each alignment's gene is looked up from the
 * reference file's own FASTA headers, which parseSeq reads into a name-to-gene map before the
 * command runs. match calls parseExons and parseSeq, runs the command and passes its text to
 * parseResult, which groups alignments by gene; summarilze, sortByExon, findExonNum and
 * outputByExon then format the report written to the output file.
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

public class CrossMatchforKirAllHap {
	
	/**
	 * Alignments with a mismatch value above 2 are dropped in generateMatch; exactly 2.0 is kept.
	 */
	static double MIS_MATCH_CUTOFF=2;
	/**
	 * Strict minimum overlap that findExonNum needs for a partial overlap: an overlap of exactly
	 * 20 is rejected.
	 */
	static int EXON_MIN_MATCH_SIZE = 20;
	
	/**
	 * Takes four positional arguments: query FASTA, reference sequences, exon table and output
	 * file.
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
		
		Map<String,Map<Integer,MatchUnit>> exons=parseExons( kirExonFile);
		// The map is built from the same file passed to cross_match, because getGene looks up the
		// reference names exactly as they appear in its output.
		Map<String,String> seqNames=parseSeq(kirSeqFile);
		
		StringBuilder output=new StringBuilder();
		
		String cmd=new StringBuilder("/genome/bin/cross_match ").append(fastaFile)
		.append(" ").append(kirSeqFile).toString();
		System.out.println(cmd);
		String result=OsHelper.excuteCommand(cmd);
		
		parseResult(result, exons, output,seqNames);
		FileManager.writeTextFile(outputFile, output.toString(),true);
	}
	
	/**
	 * Reads only header lines that start with '>'. The first field without the '>' is the key, and
	 * the second field without its first three characters is the value, so ">s1 xyzABCD5" maps
	 * "s1" to "ABCD5". Headers with a single field are reported and skipped, and a later header
	 * with the same name replaces the earlier value.
	 */
	private static Map<String, String> parseSeq(File kir)  {
		Map<String, String> seqNames=new LinkedHashMap<String, String>();
		for(String line: FileManager.readTextFile(kir).split("\n")){
			if(line.trim().length()>=1 && line.trim().charAt(0)=='>'){
				String[] items=line.trim().split("\\s+");
				if(items.length<2){
					System.out.println("fasta header not in expected format "+line);
				}
				else{
					String name=items[0].trim().substring(1);
					String gene=items[1].trim().substring(3);
					seqNames.put(name, gene);
				}
			}
		}
		return seqNames;
	}

	/**
	 * Accepts lines with at least four whitespace-separated fields (gene, exon number, start, end)
	 * and keeps file order. A repeated exon number for the same gene overwrites the earlier range,
	 * and non-numeric fields throw NumberFormatException.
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
	 * Only lines with at least twelve fields and a fifth field of at least 30 characters are
	 * treated as alignments.
	 */
	private static void parseResult(String crossmatchout, Map<String, Map<Integer, MatchUnit>> exons,
			StringBuilder output, Map<String, String> seqNames) {
		String[] result=crossmatchout.split("\n");
		Map<String ,List<OneMatch>> matches=new HashMap<String, List<OneMatch>>();
		for(String line:result){
			String[] data=line.trim().split("\\s+");
			if(data.length>=12 && data[4].length()>=30){
				String gene=null;
				// A lone "C" in the ninth field marks a complement line, whose reference name sits
				// in field 9 instead of field 8.
				if(data[8].trim().length()==1 && data[8].trim().charAt(0)=='C'){
					gene=getGene(data[9].trim(),seqNames);
				}
				else{
					gene=getGene(data[8].trim(),seqNames);
				}
				// The key is added before the mismatch filter, so a gene with only rejected
				// alignments ends up with an empty list and prints "-" for every exon.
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
	 * Only genes from the exon table are reported, in table order; any other aligned genes are
	 * left out.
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
	 * Example: three matches of sizes 40, 50 and 61 with mismatches 0.5, 1.0 and 1.0, two of them
	 * forward, print average size "50" (from 50.33), average mismatch "0.83", forwardCount=2 and
	 * reverseCount=1.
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
	 * Rounds half-even to a whole number: 50.5 gives "50".
	 */
	private static Object formatInt(double d) {
		DecimalFormat df=new DecimalFormat("#");
		return df.format(d);
	}

	/**
	 * Keeps at most two decimals: 0.8333 gives "0.83".
	 */
	private static Object formatDouble(double d) {
		DecimalFormat df=new DecimalFormat("#.##");
		return df.format(d);
	}

	/**
	 * Only the strand that generateMatch populated holds a mismatch, so the flag chooses between
	 * the two getters.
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
	 * Length is end minus start on the populated strand; for complement matches these come from
	 * fields 12 and 11.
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
	 * Each match lands in the first accepted exon; any match with no accepted exon is printed and
	 * dropped from the tallies.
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
	 * With an exon at 100–200, a match at 170–250 overlaps by 30 and is returned, whereas 180–250
	 * overlaps by 20 and is skipped. Starts or ends equal to the exon's bounds fail the strict
	 * containment tests and must pass the overlap test instead.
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
	 * A mismatch above the cutoff returns null before any strand is set, so parseResult skips that
	 * line.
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
			// Complement positions are read with the start from field 12 and the end from field
			// 11.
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

	// gene name is the first four characters of the name taken from the fasta header
	private static String getGene(String target,  Map<String, String> seqNames) {
		// Looks up the reference name as it appears in the alignment line: with "s1" mapped to
		// "ABCD5", target "s1" yields "ABCD". A name absent from the headers gives null, and the
		// substring call then throws NullPointerException.
		return seqNames.get(target).substring(0,4);
	}

	


	/**
	 * Starts the process in the given directory and hands stdout and stderr to separate
	 * StreamReaderThread instances started before waitFor. The threads are joined after waitFor so
	 * that both buffers are complete. An I/O error or an interrupt prints a message and exits the
	 * JVM with status 1; the finally block closes both streams.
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
	 * Skips null streams and prints any failure to close instead of throwing it from the finally
	 * block.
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
     * Creates the three fixed subdirectories under the root only when each one is not already a
     * directory, then returns the phd_dir path.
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
