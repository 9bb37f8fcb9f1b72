/*
 * Types sequencing reads against reference haplotype sequences, one reference .fa file at a time.
 * For each file it merges ambiguous reference names into group names and aligns the reads with the
 * external cross_match tool. It keeps each read's best-scoring hits and joins forward and reverse
 * mates into pairs per haplotype. From these pairs it computes coverage and mismatch statistics,
 * ranks the haplotypes, and writes a text report, a tab-separated summary and a stacked JPEG of
 * coverage and amplicons. Mutable state lives in local maps and StringBuilders passed between
 * steps, so the order startType, organizeFastaByHap, runCrossMatch, filterResult, ParseResult,
 * output must hold, because each step reads the previous step's file or map.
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
import java.util.HashMap;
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
 * input: fasta file in Fasta folder containing the fasta files 
 * output: .txt returning mapping result, images and summary
 */
public class ParseFastaByHapType5
{
	private static final int MIN_HIT = 10;
	/**
	 * Passed to cross_match as -minscore and -penalty, so alignments scoring below 80 never reach
	 * the parsers.
	 */
	static int MIN_SCORE = 80;
	static int PENALTY = -2;
	/**
	 * In round 0 a pair counts only if each of its two reads has at most this many discrepancies;
	 * for example 2 and 2 passes, 3 and 0 fails.
	 */
	static int MIS_MATCH_CUTOFF_PER_READ=2;
	static int MIS_MATCH_CUTOFF_OVERALL=8;
	/**
	 * A cross_match line is read as an alignment header only if this text occurs at an index above
	 * 0 and the line has at least 12 whitespace fields; filterResult and ParseResult must apply
	 * the same test so their line numbers agree.
	 */
	static String LABEL = "000000";
	/**
	 * Appended to the reference file name minus its last three characters, so DRB1.fa pairs with
	 * DRB1-hap-amb.txt in the same folder.
	 */
	static String HAP_AMB_TXT = "-hap-amb.txt";
	/**
	 * A position counts as well covered when its per-position count, after discrepancies are
	 * subtracted, is at least this value.
	 */
	static int COVERAGE_CUTOFF = 8;
	static int IMAGE_TO_DRAW = 10;    //number of imagas to draw for each fasta file 
	/**
	 * Each haplotype gets one panel this tall, and the canvas stacks IMAGE_TO_DRAW panels
	 * vertically, giving 1000 by 10000 pixels.
	 */
	private static final int IMAGE_HEIGHT = 1000;
	private static final int IMAGE_SEQUENCE_POSITION = 450; //the position where the sequence content, like coverage, index , label etc. will be positioned above this
	private static final int IMAGE_WIDTH = 1000;
  private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
  private static final int INDEX_SPACE = 16;  
  /**
   * Offset above a panel's bottom for tick labels; amplicon rows also start here and move down 4
   * pixels per row.
   */
  private static final int INDEX_POSITION = 424; 
  /**
   * Approximate pixel width of one character, used to right-align the exon length label at the end
   * of the sequence bar.
   */
  private static final int LETTER_WIDTH = 8;
  /**
   * Maximum height of a depth bar, reached when a position's count equals scale*1.5 in drawDeepth.
   */
  private static final int DEEPTH_HEIGHT = 400;
  private static final int LABEL_POSITION = 650;
  /**
   * Caps amplicon rows per panel; with 4-pixel row spacing, 100 rows span 400 pixels below
   * INDEX_POSITION.
   */
  private static final int AMPLICON_TO_DRAW = 100;
  private static final int AMPLICON_HEIGHT = 400;
  /**
   * Marker sequence grepped in the read file; more than COUNT_CUTOFF occurrences mark DRB1*07 as
   * present for the DRB1 reference only.
   */
  private static String DRB1_07_SPECIFIC = "TTCCTGTGGCAGGG"; 
  /**
   * Used twice: as the marker occurrence threshold, and as the minimum number of supporting pairs
   * for a type to appear in the report.
   */
  private static final int COUNT_CUTOFF = 25;
  /**
   * Length and score of the synthetic forward alignment (target 1..22) given to marker-carrying
   * reverse reads aligned to DRB1*07 types.
   */
  private static final int DRB1_07_STABLE_SIZE = 22;
  /**
   * Reads whose sequence carries this marker, SPECIFIC3 and the first marker get the longer
   * synthetic alignment of DRB1_07_STABLE_SIZE_EXTENSION.
   */
  private static String DRB1_07_SPECIFIC2 = "AAGTATAAGTGTCATTT";
  private static String DRB1_07_SPECIFIC3 = "TTCAACGGG"; 
  private static final int DRB1_07_STABLE_SIZE_EXTENSION = 47;
  /**
   * Types listed here always get the short synthetic alignment, even when the read carries all
   * three markers; membership is an exact string match.
   */
  private static final String[] DRB1_07_SPECIFIC23_EXCLUDING = new String[]{"DRB1*07:22", "DRB1*07:01:02", "DRB1*07:21"}; 
  /**
   * At most this many report rows per round; a coverage group that alone holds more than this many
   * types ends the listing.
   */
  private static final int RESULT_NUM_OUTPUT = 20;
  /**
   * summaryResult's first pass lists only types with at least this many pairs spanning the whole
   * exon.
   */
  private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT = 5;



/**
 * Expects five arguments: read fasta, ruleset folder, report file, image folder and sample name.
 * The per-type summary goes to standard output and the report goes to the file.
 */
public static void main(String[] args) throws Exception{
		File fastaFile = new File(args[0]);       //fasta file of reads
		File hapTypeRoot = new File(args[1]);     //ruleset folder with the .fa files and optional -hap-amb.txt files
		File outputFile = new File(args[2]);      //output txt
		File outputImageDir = new File(args[3]);  //directory that contain the output images
		String name = new String(args[4]);        //sample name
	  StringBuilder resultSummary = new StringBuilder();
	  startType(fastaFile, hapTypeRoot, outputFile, outputImageDir, name, resultSummary);
	  System.out.println(resultSummary.toString());
	}



/**
 * Processes every reference file in the ruleset folder in listFiles order. One report builder
 * collects all references and is written once at the end, while resultSummary gets a blank line
 * per reference.
 */
public static void startType(File fastaFile, File hapTypeRoot, File outputFile, File outputImageDir,
    String name, StringBuilder resultSummary) throws Exception
{
  StringBuilder builder = new StringBuilder();
	for (File hapFile : hapTypeRoot.listFiles())    //e.g. loop in Ruleset directory. DRB1.fa, DRB3.fa, -hap-amb.txt
	{
		// Only names ending in "fa" are references; the -hap-amb.txt files are skipped here and
		// found later through the derived name.
		if (!hapFile.getName().endsWith("fa"))
		{
			continue;
		}
		// Reset for each reference so that DRB1 marker detection affects only the DRB1 file's
		// parse.
		boolean isDRB107Present = false;
		String[] log1 = null;
		String[] log2 = null;
    if (hapFile.getName().startsWith("DRB1"))
    {
      //check DRB1*07 Special case
      String cmd = "grep -o \"" + DRB1_07_SPECIFIC + "\" " + fastaFile.getAbsolutePath() + " | wc -w";
      String commandArray[] = { "bash", "-c", cmd };
      SystemCommand command = new SystemCommand(commandArray, null, true);
      command.makeItSo();
      // The command output must be a bare integer, or Integer.valueOf throws and the whole run
      // stops.
      int count = Integer.valueOf(command.getStandardOut().trim());
      if (count > COUNT_CUTOFF)
      {
        System.out.println("find DRB1*07 " + count);
        isDRB107Present = true;
        // -B1 also returns the line before each matching sequence line, which is that read's
        // header when sequences occupy one line; addDRB107SpecificReads keeps only those header
        // lines.
        cmd = "grep -R -B1 \"" + DRB1_07_SPECIFIC + "\" " + fastaFile.getAbsolutePath();  
        String[] commandArray2 = { "bash", "-c", cmd };
        command = new SystemCommand(commandArray2, null, true);
        command.makeItSo();
        log1 = command.getStandardOut().trim().split("\n");
        // Each later grep -B1 keeps a sequence line with the next marker plus the line before it,
        // so log2 ends up naming only reads that carry all three markers.
        cmd = "grep -R -B1 \"" + DRB1_07_SPECIFIC + "\" " + fastaFile.getAbsolutePath() + " | grep -B1 \""
            + DRB1_07_SPECIFIC2 + "\"" + " | grep -B1 \"" + DRB1_07_SPECIFIC3 + "\"";
        String commandArray3[] = { "bash", "-c", cmd };
        command = new SystemCommand(commandArray3, null, true);
        command.makeItSo();
        log2 = command.getStandardOut().trim().split("\n");        
      }
    }
		// For example, "DRB1.fa" becomes "DRB1" plus the suffix; when the file is absent hapNames
		// stays empty and every reference record is kept.
		File hapAmbFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length() - 3)+HAP_AMB_TXT);
		Map<String, String> hapNames = new HashMap<String, String>();
		if (hapAmbFile.exists())
		{
		  System.out.println("parse hap amb file " + hapAmbFile.getName());
		  populateHapAmbNames(hapNames, hapAmbFile);
		}
		builder.append("\n---------").append(hapFile.getName());
    resultSummary.append("\n");
    // The temporary fasta replaces grouped reference names by their group name; cross_match aligns
    // against this file, so types in the results are group names.
    File tmpFile = organizeFastaByHap(hapNames, hapFile, builder);
		// The exon size is the length of the second line of the temporary file, which is the first
		// record's sequence; all later position maps and images assume every reference has this
		// length.
		int exonSize = FileManager.readTextFile(tmpFile).split("\n")[1].trim().length();
		builder.append(" exon size=").append(exonSize).append("\n");
		builder.append("Hap Type\t")
			.append("#Pairs Support Match\t")
		  .append("#Pairs Perfect Match\t")
		  .append("Average Amplicon Size\t")
		  .append("#Positions w >=8x Coverage\t")
		  .append("Positions w >30% mismatch\t")
		  .append("#Pairs Completely Cover Exon\n");
		// For example, sample S1 with DRB1.fa gives S1-DRB1.jpg; a second round would write over
		// the same file.
		File outputImage = new File(outputImageDir, name + "-" + hapFile.getName().split("\\.")[0] + ".jpg");
		File matchResult = runCrossMatch(fastaFile, tmpFile);
		// Line numbers, counted from 1, of each read's best-scoring headers; ParseResult re-reads
		// the same file with the same counter to match them.
		List<Integer> filteredResult = filterResult(matchResult);
		//summary result
		Map<String, Map<String, OneMatch>> result = ParseResult(matchResult, filteredResult, isDRB107Present, log1, log2, fastaFile);
		//output result
		boolean needMoreTyping = output(result, hapFile, 0, builder, exonSize, outputImage, resultSummary, hapFile.getName(), name, fastaFile, tmpFile);
		
		// try further typing
		if (needMoreTyping)
		{
		  // Round 1 accepts pairs with only one aligned read and applies no discrepancy limit.
		  builder.append("******* further typing based on single direction match \n");
		  output(result, hapFile, 1, builder, exonSize, outputImage, resultSummary, hapFile.getName(), name, fastaFile, tmpFile);    //any mismatch allow
		}
	}
	FileManager.writeTextFile(outputFile, builder.toString(), true);
}

  private static List<Integer> filterResult(File matchResult) throws IOException, Exception
  {
    List<Integer> results = new ArrayList<Integer>();
    Map<String, Map<Integer, List<Integer>>> groupedMap = new LinkedHashMap<String, Map<Integer, List<Integer>>> ();
    BufferedReader indexReader = new BufferedReader(new FileReader(matchResult));
    try
    {
      String line;
      int lineCount = 0;
      while ((line = indexReader.readLine()) != null)
      {
        lineCount++;
        if (line.indexOf(LABEL) > 0)
        {
          // lineCount has already been incremented, so skipped lines still keep numbering in step
          // with ParseResult.
          if (line.trim().split("\\s+").length < 12)
          {
            continue;
          }
          String[] items = line.trim().split("\\s+");
          String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
          if (!groupedMap.containsKey(thisRead))
          {
            groupedMap.put(thisRead, new HashMap<Integer, List<Integer>>());
          }
          Integer score = Integer.valueOf(items[0].trim());
          if (!groupedMap.get(thisRead).containsKey(score))
          {
            groupedMap.get(thisRead).put(score, new ArrayList<Integer>());
          }
          groupedMap.get(thisRead).get(score).add(lineCount);
        }
      }
    }
    finally
    {
      indexReader.close();
    }
    for (String read: groupedMap.keySet())
    {
      Map<Integer, List<Integer>> scoreMap = groupedMap.get(read);
      Object[] num = scoreMap.keySet().toArray();
      // Sorts the Integer scores in ascending order, so the last element is the best score for
      // this read.
      Arrays.sort(num);    
      results.addAll(scoreMap.get(num[num.length-1]));
    }
    return results;
  }

  /**
   * Copies reference records into a temporary fasta, writing each ambiguous group once under its
   * group name with the sequence of the first member met. For example, if A and B both map to G,
   * the output holds ">G" with A's sequence and B is dropped. Each header must be directly
   * followed by a one-line sequence; a header on the last line makes lines[i+1] throw.
   */
  private static File organizeFastaByHap(Map<String, String> hapAmbNames, File fastaFile, StringBuilder log) throws Exception
  {
    File tmpFn = File.createTempFile("seq", "fasta");
	  StringBuilder builder = new StringBuilder();
	  List<String> existAmbTypes = new ArrayList<String>();
	  String[] lines = FileManager.readTextFile(fastaFile).split("\n");
	  
	  for (int i = 0; i< lines.length; i++)
	  {
	    if (lines[i].trim().length() == 0 || !lines[i].trim().startsWith(">"))
	    {
	      continue;
	    }
	    // The lookup key is the whole header text after '>', so a header with extra words only
	    // matches an identical amb entry.
	    String name =  lines[i].trim().substring(1);
	    String sequence = lines[i+1].trim();
	    if (!hapAmbNames.containsKey(name))
	    {  
  	   builder.append(lines[i].trim()).append("\n");
	     builder.append(sequence).append("\n");
	     
	    }
  	  else
  	  {   
  	    String gname = hapAmbNames.get(name);
  	    // Ensures a group name appears only once in the temporary file, whichever member comes
  	    // first.
  	    if (!existAmbTypes.contains(gname))
  	    {    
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
   * Each non-blank line lists a group name followed by its member names, and every member is
   * mapped to that group. For example, "G1 A B" gives A to G1 and B to G1. A member listed on two
   * lines ends up mapped to the later line's group, and the group name maps to itself only if
   * listed as a member.
   */
  private static void populateHapAmbNames(Map<String, String> hapNames, File hapAmbFile)
  {
    String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
	  for (String line: lines)
	  {
	    if (line.trim().length() == 0)
	    {
	      continue;
	    }
	    String []items = line.trim().split("\\s+");
	    String gname = items[0].trim();
	    for (int k=1; k < items.length; k++)
	    {
  	    hapNames.put(items[k].trim(), gname);
	    }
  	}
  }



/**
 * For each type, selects the pairs allowed in this round and computes their statistics, grouping
 * types by the number of well-covered positions. It writes the summary, then appends report rows
 * group by group in descending coverage order, drawing a panel for each type the summary selected.
 * The canvas is written to outputImage and the method returns false.
 */
private static boolean output(Map<String, Map<String, OneMatch>> result, File hapFile, int roundNum,
    StringBuilder builder, int exonSize, File outputImage, StringBuilder resultSummary, String locus, String sample,
    File fastaFile, File rulesetFile)
{
  Map<Integer, List<String>> orgnizedTypes = new HashMap<Integer, List<String>>(); //by count
  Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();
	Map<String, MatchStatistics> matchStatisticsList = new HashMap<String, MatchStatistics>();
	
	//parse result first by sorting
	for (String type : result.keySet())
	{
		Map<String, OneMatch> matches = result.get(type);
    List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();
    int count = 0;
    int perfectCount = 0;
		for (OneMatch match : matches.values())
		{
			// Round 0 needs both mates aligned to this type and each within the per-read
			// discrepancy limit; a pair is perfect only when neither read has any discrepancy.
			if (roundNum == 0 && match.isForwardExist() && match.isReverseExist()
			    && misMatchBelowThreshHold(match))
			{
				effectiveMatches.add(match);
				count++;
				if (match.getForDiscrepencies().size()==0 && match.getRevDiscrepencies().size() ==0)
				{
				  perfectCount ++;
				}
			}
			else if (roundNum > 0 && (match.isForwardExist() || match.isReverseExist()))
			{
			  effectiveMatches.add(match);
			  count++;
			}
		}
		
		// Types with no qualifying pairs are left out, so fillMatchStatistics always gets a
		// non-empty list and its average never divides by zero.
		if (count > 0)
		{
		  effectiveMatchesByType.put(type, effectiveMatches);
		  matchStatisticsList.put(type, fillMatchStatistics(effectiveMatches, exonSize, roundNum));
		  matchStatisticsList.get(type).setNumPairsSupport(count);
		  matchStatisticsList.get(type).setNumPairsPerfect(perfectCount);
		  
		  int firmPosCount = matchStatisticsList.get(type).getNumPosGoodCoverage();
		  if (!orgnizedTypes.containsKey(firmPosCount))
		  {
		    orgnizedTypes.put(firmPosCount, new ArrayList<String>());
		  }
		  orgnizedTypes.get(firmPosCount).add(type);
		}
	}
	
	//summary
	List<String> outputTypes = summaryResult(resultSummary, matchStatisticsList, exonSize, locus, sample);
	// One canvas is shared by every type in this call; imageCount picks the panel a type draws
	// into.
	BufferedImage bufferedImage = initializeBufferedImage(exonSize);
  Graphics2D graphics2D = initializeGraphics2D(bufferedImage);
  //output in decres order  
  Object[] num = orgnizedTypes.keySet().toArray();
  Arrays.sort(num);
  int imageCount = 0;
  int outputCount = 0;
  for (int i=num.length-1; i>=0; i--)
  {
    int c = (Integer)num[i];
    // Checked once per group, so a group can push the row count past 20 before the limit stops
    // further groups.
    if (outputCount >= RESULT_NUM_OUTPUT || orgnizedTypes.get(c).size() > RESULT_NUM_OUTPUT)    //don't output more than 20 types
    {
      break;
    }
    for (String t : orgnizedTypes.get(c))
    {
      // Types with fewer than 25 supporting pairs get no report row and take no image slot.
      if (matchStatisticsList.get(t).getNumPairsSupport() < COUNT_CUTOFF)
      {
        continue;
      }
      if (roundNum == 0 )
    	{
    	  String info = t + "\t" + matchStatisticsList.get(t).getNumPairsSupport() + "\t" + 
        matchStatisticsList.get(t).getNumPairsPerfect();
    	  builder.append(info);
    	  // The largest good-coverage count among all types is passed as the depth scale, so every
    	  // panel shares one vertical scale.
    	  builder.append(getStatistics(outputTypes, t, matchStatisticsList.get(t), effectiveMatchesByType.get(t), 0, exonSize, bufferedImage, graphics2D, imageCount, (Integer)num[num.length-1], fastaFile, rulesetFile));
    	  builder.append("\n");
    	  // The panel index advances only for types the summary selected, so panels fill in report
    	  // order.
    	  if (outputTypes.contains(t))
    	    imageCount ++;
    	  outputCount ++;
    	}
      else
      {
        // Round 1 rows show the good-coverage count where round 0 shows support and perfect
        // counts.
        String info = t + "\t" + c;
        builder.append(info);
        builder.append(getStatistics(outputTypes, t, matchStatisticsList.get(t), effectiveMatchesByType.get(t), 1, exonSize, bufferedImage, graphics2D, imageCount, (Integer)num[num.length-1], fastaFile, rulesetFile));
        builder.append("\n");
        if (outputTypes.contains(t))
          imageCount ++;
        outputCount ++;
      }
    }
  }
  
  // Written even when nothing was drawn, in which case the JPEG is a blank white canvas.
  writeImageToFile(bufferedImage, outputImage);
	return false;
}

private static boolean misMatchBelowThreshHold(OneMatch match)
  {
    if (match.getForDiscrepencies().size() <= MIS_MATCH_CUTOFF_PER_READ && 
        match.getRevDiscrepencies().size() <= MIS_MATCH_CUTOFF_PER_READ)
    {
      return true;
    }
    return false;
  }


  /**
   * Picks the types to report in two passes and appends one summary line per type. The first pass
   * lists types with at least 5 pairs spanning the whole exon, in descending order of that count.
   * The second pass walks the good-coverage levels downwards and, within each level, orders types
   * by descending perfect-pair count, skipping types already listed. The returned list keeps this
   * order.
   */
  private static List<String> summaryResult(StringBuilder resultSummary, Map<String, MatchStatistics> matchStatisticsList,
      int exonSize, String locus, String sample)
  {
    List<String> result = new ArrayList<String>();
    Map<Integer, List<String>> orgnizedByPairCompleteCoverTypes = new HashMap<Integer, List<String>>();
    Map<Integer, List<String>> orgnizedByExonCoverageTypes = new HashMap<Integer, List<String>> ();
    List<String> types = new ArrayList<String>();
    for (String type: matchStatisticsList.keySet())
    {
      MatchStatistics matchStatistics = matchStatisticsList.get(type);
      if (!orgnizedByPairCompleteCoverTypes.containsKey(matchStatistics.getNumPairsCompletelyCoverExon()))
      {
        orgnizedByPairCompleteCoverTypes.put(matchStatistics.getNumPairsCompletelyCoverExon(), new ArrayList<String>());
      }
      orgnizedByPairCompleteCoverTypes.get(matchStatistics.getNumPairsCompletelyCoverExon()).add(type);      
      
      if (!orgnizedByExonCoverageTypes.containsKey(matchStatistics.getNumPosGoodCoverage()))
      {
        orgnizedByExonCoverageTypes.put(matchStatistics.getNumPosGoodCoverage(), new ArrayList<String>());
      }
      orgnizedByExonCoverageTypes.get(matchStatistics.getNumPosGoodCoverage()).add(type);      
    }
    
    int count = 0;
    Object[] num = orgnizedByPairCompleteCoverTypes.keySet().toArray();
    Arrays.sort(num);
    for (int i=num.length-1; i>=0; i--)
    {
      int c = (Integer)num[i];
      if (c < MIN_PAIRS_COMPLETE_COVERAGE_COUNT)
      {
        break;
      }
      for (String t: orgnizedByPairCompleteCoverTypes.get(c))
      {
        resultSummary.append(sample).append("\t").append(locus).append("\t").append(t)
        .append("\t").append(matchStatisticsList.get(t).format()).append("\n");
        result.add(t);
        types.add(t);      
        // Names starting with DRB3, DRB4 or DRB5 do not count toward the two-type limit the second
        // pass checks.
        if (!(t.startsWith("DRB3") || t.startsWith("DRB4") || t.startsWith("DRB5")))
        {
          count ++;
        }
      }
    }

    num = orgnizedByExonCoverageTypes.keySet().toArray();
    Arrays.sort(num);
    for (int i=num.length-1; i>=0; i--)
    {
      int c = (Integer)num[i];
      // For exonSize 270, a level of 270 is always taken, while a level of 260 is taken only while
      // fewer than two types are counted. Any level below 81 stops the pass.
      if ((c != exonSize && count >= 2) || c <  (0.3 * exonSize))
      {
        break;
      }
      // Rebuilt for each coverage level, so ordering by perfect pairs applies only within one
      // level.
      Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>> ();
      for (String t: orgnizedByExonCoverageTypes.get(c))
      {
        if (types.contains(t))
        {
          continue;
        }
        if (!orgnizedByAmpliconSizeTypes.containsKey(matchStatisticsList.get(t).getNumPairsPerfect()))
        {
          orgnizedByAmpliconSizeTypes.put(matchStatisticsList.get(t).getNumPairsPerfect(), new ArrayList<String>());
        }
        orgnizedByAmpliconSizeTypes.get(matchStatisticsList.get(t).getNumPairsPerfect()).add(t);
      }
      
      Object[] sizeKeys = orgnizedByAmpliconSizeTypes.keySet().toArray();
      Arrays.sort(sizeKeys);
      for (int j=sizeKeys.length-1; j>=0; j--)
      {
        int z = (Integer)sizeKeys[j];
        for (String tt : orgnizedByAmpliconSizeTypes.get(z))
        {
          resultSummary.append(sample).append("\t").append(locus).append("\t").append(tt)
        .append("\t").append(matchStatisticsList.get(tt).format()).append("\n");
          types.add(tt);
          result.add(tt);
          count ++;
        }
      }
    }
    return result;
  }

/**
 * Builds per-position counts over 1..exonSize, discrepancy counts, average size and complete-exon
 * pairs for one type. In round 0 the read whose target start is lower is treated as the left read.
 * Overlapping mates count their joint span once, and separated mates count two segments. For
 * example, left 1-150 and right 121-270 give size 270 and a complete pair when exonSize is 270,
 * while left 1-100 and right 171-270 give size 200.
 */
private static MatchStatistics fillMatchStatistics(List<OneMatch> list, int exonSize, int rountNum)
{
  MatchStatistics matchStatistics = new MatchStatistics();
  int totalSize = 0;
  int totalCount = 0;
  int pairsWithCompleteCoverage = 0;
  Map<Integer, Integer> posCount = initMap(exonSize);
  Map<Integer, Integer> misMatchPosCount = new HashMap<Integer, Integer>();
  for (OneMatch match: list)
  {
    int fstart  = match.getForwardTargetStart();
    int fend = match.getForwardTargetEnd();
    int rstart = match.getReverseTargetStart();
    int rend = match.getReverseTargetEnd();
    if (fstart > match.getReverseTargetStart())
    {
      fstart = match.getReverseTargetStart();
      fend = match.getReverseTargetEnd();
      rstart = match.getForwardTargetStart();
      rend = match.getForwardTargetEnd();
    }
    int size = 0;
    // Round 0 averages over pairs and subtracts discrepancies; round 1 averages over individual
    // reads and records no discrepancies, so questionPos stays empty.
    if (rountNum == 0)
    {
      if (fend >= rstart)
      {
        size = rend - fstart + 1;
        addToPosCount(posCount, fstart, rend);
        if (fstart == 1 && rend == exonSize)
        {
          //pair covers the whole exon
          pairsWithCompleteCoverage ++;
        }
      }
      else
      {
        size = (fend - fstart + 1) + (rend - rstart + 1);
        addToPosCount(posCount, fstart, fend);
        addToPosCount(posCount, rstart, rend);
      }
      addInDiscrepenies(match.getForDiscrepencies(), posCount, misMatchPosCount);
      addInDiscrepenies(match.getRevDiscrepencies(), posCount, misMatchPosCount);
      // The stored coverage size later orders the amplicon rows in orgnizeMatches.
      match.setCoverageSize(size);
      totalSize += size;
      totalCount++;
    }
    else
    {
      int thisSize = 0;
      if (match.isForwardExist())
      {
        size = fend - fstart + 1;
        addToPosCount(posCount, fstart, fend);
        totalSize += size;
        thisSize += size;
        totalCount ++;
      }
      if (match.isReverseExist())
      {
        size = rend - rstart + 1;
        addToPosCount(posCount, rstart, rend);
        totalSize += size;
        thisSize += size;
        totalCount ++;
      }
      match.setCoverageSize(thisSize);
    }
  }
  // Integer division truncates, for example 539/2 gives 269.
  matchStatistics.setAverageAmpliconSize(totalSize/totalCount);
  List<Integer> firmPos = new ArrayList<Integer>();
  for (int pos : posCount.keySet())
  {
    if (posCount.get(pos) >= COVERAGE_CUTOFF)
    {
      firmPos.add(pos);
    }
  }
  
  List<Integer> questionPos = new ArrayList<Integer>();
  for (int pos: misMatchPosCount.keySet())
  {
    // Counts have already been reduced by each discrepancy, so a position is flagged when
    // mismatches exceed half the remaining matching count; for example, 5 mismatches against 8
    // remaining gives 15 > 8.
    if (misMatchPosCount.get(pos) * 3 > posCount.get(pos))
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
 * Each discrepancy inside 1..exonSize moves one unit from the position's coverage count to its
 * mismatch count; positions outside that range are ignored.
 */
private static void addInDiscrepenies(List<Discrepancy> discrepencies, Map<Integer, Integer> posCount,
    Map<Integer, Integer> misMatchPosCount)
{
  for (Discrepancy d: discrepencies)
  {
    if (!posCount.containsKey(d.getTargetPosition()))
    {
      continue;
    }
    int count = posCount.get(d.getTargetPosition())-1;  //substract discrepancies
    posCount.put(d.getTargetPosition(), count);
    if (!misMatchPosCount.containsKey(d.getTargetPosition()))
    {
      misMatchPosCount.put(d.getTargetPosition(), 0);
    }
    count = misMatchPosCount.get(d.getTargetPosition())+1;
    misMatchPosCount.put(d.getTargetPosition(), count);
  }
}



	/**
	 * Returns the tab-prefixed report columns (average size, well-covered positions, flagged
	 * positions, complete-exon pairs) and builds the label shown on the image. It draws a panel
	 * only for types chosen by the summary and only while imageCount is below IMAGE_TO_DRAW.
	 */
	private static String getStatistics(List<String> outputTypes, String hap, MatchStatistics matchStatistics,
      List<OneMatch> list, int rountNum, int exonSize, BufferedImage bufferedImage, Graphics2D graphics2D, int imageCount, int scale, File fastaFile, File rulesetFile)
  {
    String output = "\t" + matchStatistics.getAverageAmpliconSize();
    String label = " Support Reads Pairs ="+matchStatistics.getNumPairsSupport();
    output += "\t" + matchStatistics.getNumPosGoodCoverage();
    label += ", #pos with >= " + COVERAGE_CUTOFF + "x coverage " + "=" + matchStatistics.getNumPosGoodCoverage()+" ";
    label += ", pos with >30% mismatch =" + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos())+" ";
    
    //list questionable posisions
    output += "\t" + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos());
    
    output += "\t" + matchStatistics.getNumPairsCompletelyCoverExon();
    label += ", number of pairs complete covered exon =" + matchStatistics.getNumPairsCompletelyCoverExon(); 
    
    //draw images for outputlist
	  if (imageCount < IMAGE_TO_DRAW && outputTypes.contains(hap))
    {
  	  drawSequence(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D, hap); 
  	  drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D, scale, label); 
  	  drawAmplicons(list, exonSize, imageCount, bufferedImage, graphics2D, fastaFile, getSeqFromFile(hap, rulesetFile));
    }
	  return output;
  }

	
  /**
   * Finds the sequence line after a header that exactly equals ">" plus hap in the given fasta,
   * through a shell grep; grep may return other near matches, which the exact comparison filters
   * out. It returns null when no header matches. Sequences must sit on one line, and each call
   * starts a new shell process.
   */
  private static String getSeqFromFile(String hap, File rulesetFile)
  {
	  String cmd = "grep -R -A1 \"" + hap.replace("*", "\\*") + "\" " + rulesetFile.getAbsolutePath();   //hap name may contain "*" which needs to be escaped for grep
    String commandArray[] = { "bash", "-c", cmd };
    SystemCommand command = new SystemCommand(commandArray, null, true);
    command.makeItSo();
    String[] log = command.getStandardOut().trim().split("\n");
    for (int i=0; i < log.length; i++)
    {
      if (!log[i].startsWith(">"))
      {
        continue;
      }
      if (log[i].trim().substring(1, log[i].trim().length()).equals(hap))
      {
        return log[i+1].trim();
      }
    }
    return null;
  }



  /**
   * Draws up to 100 pairs as horizontal lines, alternating gray, 4 pixels apart, ordered by
   * coverage size. Each read's line is extended to where the whole read would lie on the target:
   * the forward start is targetStart minus readStart plus 1, and the end adds READ_SIZE minus
   * readEnd. For example, read bases 5..151 aligned to 1..147 span positions -3 to 147.
   */
  private static void drawAmplicons(List<OneMatch> alllist, int exonSize,
      int count, BufferedImage bufferedImage, Graphics2D graphics2D, File fastaFile,
      String hapSeq)
  {
    int length = exonSize;
    Color colors [] = new Color[]{Color.DARK_GRAY, Color.LIGHT_GRAY};
    List<OneMatch> list = orgnizeMatches(alllist, exonSize);
    // Bottom of panel count: for count 0 this is 10000 - 9*1000 = 1000, and for count 9 it is
    // 10000.
    int yBase = bufferedImage.getHeight()- (IMAGE_TO_DRAW - count - 1)*IMAGE_HEIGHT;  //coverage deepth bottom
    int index = 1;
    for (OneMatch match : list)
    {
      // Rows start at index 1, so the first pair is light gray.
      graphics2D.setColor(colors[index%2]);
      if (match.isForwardExist())
      {
        int x1 = Math.round((new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * (match.getForwardTargetStart()-match.getForwardStart()+1))).floatValue());
        int y1 = yBase - INDEX_POSITION + index * 4;
        int x2 = Math.round((new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * (match.getForwardTargetEnd() + READ_SIZE - match.getForwardEnd()))).floatValue());
        graphics2D.drawLine(x1, y1, x2, y1);
      }    
      if (match.isReverseExist())
      {
        int x1 = Math.round((new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * (match.getReverseTargetStart() - READ_SIZE + match.getReverseEnd())).floatValue()));
        int y1 = yBase - INDEX_POSITION + index * 4;
        int x2 = Math.round((new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * (match.getReverseTargetEnd() + match.getReverseStart() -1))).floatValue());
        graphics2D.drawLine(x1, y1, x2, y1);
      }
      drawMismatchPos(yBase, exonSize, bufferedImage, match, graphics2D, index, fastaFile, hapSeq);
      index++;
      if (index > AMPLICON_TO_DRAW)
      {
        break;
      }
    }
    
  }



  /**
   * Marks base differences for pairs with both mates aligned and non-empty read ranges. It fetches
   * both read sequences from the read fasta, projects the unaligned read ends onto the reference,
   * then adds cross_match discrepancies. Each position gets a 3-pixel tick colored by the read's
   * base.
   */
  private static void drawMismatchPos(int yBase, int exonSize,
      BufferedImage bufferedImage, OneMatch match, Graphics2D graphics2D, int index, File fastaFile, String hapSeq)
  {
    int y1 = yBase - INDEX_POSITION + index * 4;
    if (!match.isForwardExist() || !match.isReverseExist())
    {
      return;
    }
    int x1 = match.getForwardStart();
    int x2 = match.getForwardEnd();
    int x3 = match.getReverseStart();
    int x4 = match.getReverseEnd();
    if (x1==x2 || x3==x4)
    {
      return;
    }
    String forwardSeq = getSeqFromFile(match.getForwardFullName(), fastaFile);
    String reverseSeq = getSeqFromFile(match.getReverseFullName(), fastaFile);
    int t1 = match.getForwardTargetStart();
    int t2 = match.getForwardTargetEnd();
    int t3 = match.getReverseTargetStart();
    int t4 = match.getReverseTargetEnd();
    // When a discrepancy lands on a position already found in the read ends, its base replaces the
    // earlier one but the position keeps its first insertion slot.
    Map<Integer, String> misMatches = new LinkedHashMap<Integer, String>();     //position in HapSeq that need to change, and NT
    findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2, false);
    findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4, true);
    addMismatches(misMatches, match.getForDiscrepencies());
    addMismatches(misMatches, match.getRevDiscrepencies());

    for (Integer pos : misMatches.keySet())
    {
      int y = yBase - INDEX_POSITION + index * 4;
      int x = Math.round((new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(exonSize).doubleValue() * pos)).floatValue()); 
      graphics2D.setColor(getBaseColor(misMatches.get(pos)));
      graphics2D.drawLine(x, y-1, x, y+1); 
    }

  }



  /**
   * Keyed by target position, so a later discrepancy at the same position replaces the earlier
   * base.
   */
  private static void addMismatches(Map<Integer, String> misMatches,
      List<Discrepancy> forDiscrepencies)
  {
    for (Discrepancy d:forDiscrepencies)
    {
      misMatches.put(d.getTargetPosition(), d.getQueryBase());
    }
  }



 
  /**
   * True when pos lies strictly inside either mate's target interval; the interval ends themselves
   * return false.
   */
  private static boolean isInMatchRegion(Integer pos, OneMatch match)
  {
    int t1 = match.getForwardTargetStart();
    int t2 = match.getForwardTargetEnd();
    int t3 = match.getReverseTargetStart();
    int t4 = match.getReverseTargetEnd();
    if (pos > t1 && pos < t2)
    {
      return true;
    }
    if (pos > t3 && pos < t4)
    {
      return true;
    }
    return false;
  }



  /**
   * Any value other than exactly "A", "T", "C" or "G", including lower case or multi-base text, is
   * drawn light gray.
   */
  private static Color getBaseColor(String base)
  {
    if (base.equals("A"))
    {
      return Color.GREEN;
    }
    if (base.equals("T"))
    {
      return Color.RED;
    }
    if (base.equals("C"))
    {
      return Color.BLUE;
    }
    if (base.equals("G"))
    {
      return Color.ORANGE;
    }
    return Color.LIGHT_GRAY;
  }

  /**
   * Assumed read length for extending read ends and for bounding findMismatches; every read must
   * be at least this long or charAt throws.
   */
  static int READ_SIZE = 151;
  /**
   * Compares unaligned read bases with the reference and stores mismatches under 1-based target
   * positions, ignoring reference 'N' and targets outside the sequence. Forward: with x1=4 and
   * t1=10, read indices 0..2 map to positions 7..9. Reverse: bases are complemented singly and
   * mapped backwards; with x1=3 and t2=100, index 0 maps to position 102 and index 1 to 101. With
   * x2=148 and t1=5, index 148 maps to position 4.
   */
  private static void findMismatches(Map<Integer, String> misMatches, String seq, String hapSeq, 
      int x1, int x2, int t1, int t2, boolean isReverseComp)     //x1, x2 start and region on read, t1, t2 region on target
  {
    if (!isReverseComp)
    {
      for (int i=0; i< x1-1; i++)
      {
        char s = seq.charAt(i);
        int targetIndex = t1-x1+i;
        if (targetIndex >= 0)
        {
          char h = hapSeq.charAt(targetIndex);
          if (s != h && h != 'N')
          {
            misMatches.put(targetIndex+1, String.valueOf(s));
          }
        }
      }
      
      for (int i=x2; i< READ_SIZE; i++)
      {
        char s = seq.charAt(i);
        int targetIndex = t2+(i-x2);
        if (targetIndex <= hapSeq.length()-1)
        {
          char h = hapSeq.charAt(targetIndex);
          if (s != h && h != 'N')
          {
            misMatches.put(targetIndex+1, String.valueOf(s));
          }
        }
      }
    }
    else
    {
      for (int i=0; i< x1-1; i++)
      {
        char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
        int targetIndex = t2+(x1-i)-2;
        if (targetIndex <= hapSeq.length()-1)
        {
          char h = hapSeq.charAt(targetIndex);
          if (s != h && h != 'N')
          {
            misMatches.put(targetIndex+1, String.valueOf(s));
          }
        }
      }
      
      for (int i=x2; i< READ_SIZE; i++)
      {
        char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
        int targetIndex = t1-(i-x2)-2;
        if (targetIndex >= 0)
        {
          char h = hapSeq.charAt(targetIndex);
          if (s != h && h != 'N')
          {
            misMatches.put(targetIndex+1, String.valueOf(s));
          }
        }
      }
    }
  }



  /**
   * Buckets matches by coverage size and returns them largest first; equal sizes keep input order,
   * which comes from HashMap values. The count check runs after adding, so up to 101 matches are
   * collected before the break.
   */
  private static List<OneMatch> orgnizeMatches(List<OneMatch> list, int exonSize)
  {
    Map<Integer, List<OneMatch>> sortedMatches = new HashMap<Integer, List<OneMatch>>();
    List<OneMatch> sortedList = new ArrayList<OneMatch> ();
    int count = 0;
    for (OneMatch match: list)
    {
      int size = match.getCoverageSize();
      if (!sortedMatches.containsKey(size))
      {
        sortedMatches.put(size, new ArrayList<OneMatch>());
      }
      sortedMatches.get(size).add(match);
      count ++;
      if (count > AMPLICON_TO_DRAW)
      {
        break;
      }
    }
    Object[] num= sortedMatches.keySet().toArray();
    Arrays.sort(num);    
    for (int i=num.length-1; i>=0; i--)
    {
      sortedList.addAll(sortedMatches.get(num[i]));
    }
    return sortedList;
  
  }



  /**
   * Draws one gray bar per exon position above the sequence bar, of height 400/(scale*1.5) times
   * the count. For example, scale 270 and count 100 give about 99 pixels. It then writes the
   * maximum count and the statistics label near the top of the panel.
   */
  private static void drawDeepth(Map<Integer, Integer> posCount, int exonSize, int count, BufferedImage bufferedImage, Graphics2D graphics2D, int scale, String output)
	{
	  int length = exonSize;
	  int countMax = getCountMax(posCount);
	  graphics2D.setColor(Color.LIGHT_GRAY);	
    int yBase = bufferedImage.getHeight()- (IMAGE_TO_DRAW - count - 1)*IMAGE_HEIGHT;  //coverage deepth bottom
    for (int pos: posCount.keySet())
	  {
			int x1 = Math.round((new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * pos)).floatValue());
      int y1 = yBase - IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT;
			int y2 = Math.round((new Float(new Double(DEEPTH_HEIGHT).doubleValue()/new Double(scale*1.5).doubleValue() * posCount.get(pos))).floatValue()  );
			graphics2D.drawLine(x1, y1 - y2, x1, y1);		
	  }
    graphics2D.setColor(Color.BLACK);
    graphics2D.drawString(" coverage max=" + countMax, 1, yBase - LABEL_POSITION); 
    graphics2D.drawString(output, 1, yBase - LABEL_POSITION + 10); 
    
	}

	

  /**
   * Returns 0 for an empty map or when no count is positive.
   */
  private static int getCountMax(Map<Integer, Integer> posCount)
  {
	  int max = 0;
	  for (int count: posCount.values())
	  {
	    if (count > max)
	    {
	      max = count;
	    }
	  }
	  return max;
  }

	/**
	 * Adds 1 to each position from start to end inclusive; positions outside 1..exonSize have no
	 * key and are skipped.
	 */
	private static void addToPosCount(Map<Integer, Integer> posCount, int start, int end)
	{
		for (int i=start; i< end+1; i++)
		{
		  if (posCount.get(i) != null)
		  {
		  	int count = posCount.get(i) + 1;
		  	posCount.put(i, count);
		  }
		}
	}

	/**
	 * Linked so positions iterate in order 1..exonSize; an exonSize of 0 or less gives an empty
	 * map.
	 */
	private static Map<Integer, Integer> initMap(int exonSize)
	{
	  Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
	  for (int i=1; i < exonSize+1; i++)
	  {
	    posCount.put(i, 0);
	  }
	  return posCount;
	}



/**
 * Reverse lookup of the first key whose value equals t, in HashMap iteration order; returns null
 * when none matches.
 */
private static Object getName(String t, Map<String, String> types)
{
  for (String name : types.keySet())
  {
    if (types.get(name).equals(t))
    {
      return name;
    }
  }
  return null;
}

/**
 * Maps each header's first word to its second word, or to itself when the header has one word.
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
      {
        types.put(items[0], items[0]);
      }
      else
      {
        types.put(items[0], items[1]);
      }
    }
  }
  return types;
}

  // parse the cross_match output into matches grouped by hap type and read pair name
  private static Map<String, Map<String, OneMatch>> ParseResult(File matchResult, List<Integer> filteredResult,
      boolean isDRB107Present, String[] log1, String[] log2, File fastaFile) throws Exception
  {
    // Keyed by type, then by pair name, so both mates of a pair aligned to the same type share one
    // OneMatch.
    Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
    List<String> names07 =null;
    List<String> name07MoreCoverage=null;
    if (isDRB107Present)
    {
      // Pair names of reads with the first marker; name07MoreCoverage holds those with all three
      // markers.
      names07 = addDRB107SpecificReads(log1);
      System.out.println("total " + names07.size());
      name07MoreCoverage = addDRB107SpecificReads(log2);
    }
    // read result from cross_match
    BufferedReader indexReader = new BufferedReader(new FileReader(matchResult));
    try
    {
      String line;
      int lineCount = 0;
      boolean startRecord = false;
      OneMatch aMatch = null;
      String fullName = null;
      while ((line = indexReader.readLine()) != null)
      {
        lineCount++;
        if (line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12)
        {
          // A header that is not a best hit ends the current record, so the discrepancy lines
          // below it are ignored.
          if (!filteredResult.contains(lineCount))
          {
            startRecord = false;
            aMatch = null;
            fullName = null;
            continue;
          }
          startRecord = true;
          String[] items = line.trim().split("\\s+");
          fullName = items[4].trim();
          aMatch = populateAmatch(isDRB107Present, fastaFile, result, names07,
            name07MoreCoverage, line);
        }
        else if (startRecord)
        {
          if (line.trim().split("\\s+").length == 5)
          // discrepancy line
          {
            populateDiscrepency(aMatch, line, fullName);
          }
        }
      }
    }
    finally
    {
      indexReader.close();
    }
    return result;
  }

  /**
   * The first character is the discrepancy type; when the first field is longer than one
   * character, the count is parsed from its third character on. The third field has the form
   * base(quality), for example "A(30)" gives base A and quality 30.
   */
  private static Discrepancy generateDiscrepancy(String[] item)
  {
    int count = 1;
    if (item[0].trim().length() > 1)
    {
      count = new Integer(item[0].trim().substring(2));
    }
    String base = item[2].trim().substring(0, item[2].indexOf("("));
    int qual = new Integer(item[2].trim().substring(item[2].indexOf("(") + 1, item[2].indexOf(")")));
    Discrepancy dis = new Discrepancy(item[0].charAt(0), count, new Integer(item[1]), base,
        qual, new Integer(item[3]), item[4].trim());
    return dis;
  }

  /**
   * Attaches the discrepancy to the mate whose full read name equals the current header's read
   * name; if neither matches, it only prints a message.
   */
  private static void populateDiscrepency(OneMatch match, String line, String fullName)
  {
    String[] items = line.trim().split("\\s+");
    if (!(items[0].charAt(0) == 'S' || items[0].charAt(0) == 'I' 
        || items[0].charAt(0) == 'D'))
    {
      return;
    }

    Discrepancy dis = generateDiscrepancy(items);
    if (match.getForwardFullName() != null && match.getForwardFullName().equals(fullName))
    {
      match.addForDiscrepencies(dis);
    }
    else if (match.getReverseFullName() != null && match.getReverseFullName().equals(fullName))
    {
      match.addRevDiscrepencies(dis);
    }
    else
    {
      System.out.println("error in parsing discrep !!!!!!!!!!!!");
    }
  }

  /**
   * Records one alignment header in result under its type and pair name; the pair name is the
   * generated read name minus its last two characters. A "C" in field 8 marks a complement hit,
   * whose type is field 9 and whose target start and end come from fields 12 and 11. For a forward
   * hit, the type is field 8 and the target range is fields 9 and 10. Returns the OneMatch so that
   * the following discrepancy lines attach to it.
   */
  private static OneMatch populateAmatch(boolean isDRB107Present, File fastaFile,
      Map<String, Map<String, OneMatch>> result, List<String> names07,
      List<String> name07MoreCoverage, String line)
  {
      String[] items = line.trim().split("\\s+");
      String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
      String name = thisRead.substring(0, thisRead.length() - 2);
      String fullName = items[4].trim();
      boolean isRevComp = items[8].trim().equals("C");
      String type = isRevComp ? items[9].trim() : items[8].trim();
      if (!result.containsKey(type))
      {
        result.put(type, new HashMap<String, OneMatch>());
      }
      Map<String, OneMatch> matches = result.get(type);
      if (!matches.containsKey(name))
      {
        OneMatch aMatch = new OneMatch();
        aMatch.setName(name);
        matches.put(name, aMatch);
      }
      OneMatch aMatch = matches.get(name);
      if (isRevComp)
      {
        aMatch.setReverseExist(true);
        aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
        aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
        aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
        aMatch.setReverseFullName(fullName);
        aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
        aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
        if (isDRB107Present)
        {
          // A reverse read whose pair carries the marker, aligned to a DRB1*07 type with no
          // forward mate yet, gets a synthetic forward alignment. Its target is 1..22, or 1..47
          // when the pair carries all three markers and the type is not excluded, and its score
          // equals that length.
          if (names07.contains(name) && type.indexOf("DRB1*07") > -1 && !aMatch.isForwardExist())
          {
            aMatch.setForwardExist(true);
            aMatch.setForwardScore(name07MoreCoverage.contains(name) && !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
            aMatch.setForwardTargetStart(1);
            aMatch.setForwardTargetEnd(name07MoreCoverage.contains(name) && !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
            // The mate's name swaps a final '1' for '2', and any other final character becomes
            // '1'; for example, "r1" becomes "r2".
            aMatch.setForwardFullName(fullName.substring(0, fullName.length()-1) + (fullName.charAt(fullName.length()-1) == '1' ? 2 : 1));          
            String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), fastaFile);
            // The read start is placed five bases before the marker, as a 1-based position; the
            // mate's sequence is looked up with a shell grep of the read fasta.
            aMatch.setForwardStart(forwardSeq.indexOf(DRB1_07_SPECIFIC)  -5 + 1);
            if (aMatch.getForwardScore()== DRB1_07_STABLE_SIZE_EXTENSION)
            {
              aMatch.setForwardEnd(aMatch.getForwardStart()+DRB1_07_STABLE_SIZE_EXTENSION-1);     
            }
            else
            {
              aMatch.setForwardEnd(aMatch.getForwardStart()+DRB1_07_STABLE_SIZE-1);     
            }
          }
        }
      }
      else
      {
        // Sets every forward field, so a forward hit parsed later replaces any synthetic forward
        // alignment for this pair.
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
    for (int i =0; i < DRB1_07_SPECIFIC23_EXCLUDING.length; i++)
    {
      if (type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i]))
      {
        return true;
      } 
    }    
    return false;
  }

  /**
   * Extracts pair names from grep output, using only header lines and dropping grep's "--"
   * separators; the list may hold duplicates.
   */
  private static List<String> addDRB107SpecificReads(String[] log)
  {
    List<String> names = new ArrayList<String> ();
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


  // run cross_match
  private static File runCrossMatch(File fastaFile, File hapFile) throws Exception
  {
    File tmpFile = File.createTempFile("out", "txt");
    // -discrep_lists makes cross_match print the discrepancy lines that ParseResult reads. Output
    // goes through shell redirection into the temporary file.
    String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 60 -minscore "
        + MIN_SCORE + " -discrep_lists " + " -penalty " + PENALTY + " "
        + fastaFile.getAbsolutePath() + " " + hapFile.getAbsolutePath()
        + " > " + tmpFile.getAbsolutePath();
    String commandArray[] = { "bash", "-c", cmd };
    SystemCommand command = new SystemCommand(commandArray, null, false);
    System.out.println("running cross_match...");
    command.makeItSo();
    System.out.println("done cross_match...");
    return tmpFile;
  }



  private static BufferedImage initializeBufferedImage(int exonSize)
  {
    
    // The height holds IMAGE_TO_DRAW panels stacked vertically, and the format stores 5 bits per
    // color channel.
    BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT * IMAGE_TO_DRAW, BufferedImage.TYPE_USHORT_555_RGB);
    return bufferedImage;
  }



  /**
   * Picks the tick spacing for the sequence bar: lengths of 5 or less give 1. Otherwise the length
   * is divided by powers of ten until 10 or less, and the power itself is used if the remainder
   * exceeds 5. Else it is divided by 2j for the smallest j with remainder*2j at least 5. For
   * example, 270 becomes 2.7 at 100, j=1, giving 50, and 80 becomes 8 at 10, giving 10.
   */
  private static double getUnit(int length)
  {
    double num = length;
    if (length <= 5.0)
    {
      return 1.0;
    }
    int i = 0;
    while (num > 10.0)
    {
      i++;
      num = new Double(length / Math.pow(10, i));
    }
    if (num > 5.0)
    {
      return Math.pow(10, i);
    } 
    int j = 1;
    while (num * j * 2.0 < 5.0)
    {
      j ++;
    };   
    return Math.pow(10, i)/new Double(j*2);
  }



  private static Graphics2D initializeGraphics2D(BufferedImage bufferedImage)
  {
    // Clears the canvas to white so unused panels stay blank in the JPEG.
    Graphics2D graphics2D = bufferedImage.createGraphics();
    graphics2D.setBackground(Color.white);
    graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
    graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    return graphics2D;
  }



  /**
   * Draws the gray sequence bar with end marks labelled "1 hap" and the exon length, plus a tick
   * every unit. The last tick label is drawn only if at least half a unit remains before the end.
   * For example, exonSize 270 with unit 50 suppresses "250" because 20 < 25, so it does not crowd
   * "270".
   */
  private static void drawSequence(Map<Integer, Integer> posCount, int exonSize, int count, BufferedImage bufferedImage, Graphics2D graphics2D, String hap)
  {
    int length = exonSize;
    graphics2D.setColor(Color.LIGHT_GRAY);
    int yBase = bufferedImage.getHeight()- (IMAGE_TO_DRAW - count - 1)*IMAGE_HEIGHT;  //coverage deepth bottom

    graphics2D.draw3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
    graphics2D.fill3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
    
    graphics2D.setColor(Color.BLACK);
    graphics2D.drawLine(1, yBase-IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight()-(IMAGE_TO_DRAW - count - 1)*IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);        
    graphics2D.drawString(new StringBuilder("1 ").append(hap).toString(), 1, yBase - INDEX_POSITION);
    graphics2D.drawLine(bufferedImage.getWidth()-1, yBase-IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth()-1, bufferedImage.getHeight()-(IMAGE_TO_DRAW - count - 1)*IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);        
    graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth()-new Integer(length).toString().length()*LETTER_WIDTH, yBase - INDEX_POSITION);
    double unit = getUnit(exonSize);
    int num = new Double(exonSize/unit).intValue();
    int x = 0;
    String index = null;
    for (int i =1; i <= num; i++)
    {
      x = Math.round((new Float(new Double(bufferedImage.getWidth()).doubleValue()/new Double(length).doubleValue() * unit * i)).floatValue());
      index = new StringBuilder(String.valueOf(new Double(unit*i).intValue())).toString();        
      graphics2D.drawLine(x, yBase-IMAGE_SEQUENCE_POSITION, x, yBase-IMAGE_SEQUENCE_POSITION+IMAGE_SEQUENCE_BAR_HEIGHT);        
      if (i < num || (i == num && length - unit * num >= unit/2.0))
      {
        graphics2D.drawString(index, x, yBase - INDEX_POSITION);
      }
    }
  }



  /**
   * Encodes the canvas with the first JPEG writer ImageIO offers; IOExceptions are printed rather
   * than thrown, and the stream is closed before the writer is disposed.
   */
  private static void writeImageToFile(BufferedImage bufferedImage, File imageFile)
  {
    FileImageOutputStream fileImageOutputStream = null;
    ImageWriter imageWriter = null;
    try
    {
      fileImageOutputStream = new FileImageOutputStream(imageFile);
      imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
      imageWriter.setOutput(fileImageOutputStream);
      imageWriter.write(bufferedImage);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally {
      if (fileImageOutputStream != null)
      {
        try
        {
          fileImageOutputStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      if (imageWriter != null)
      {
        imageWriter.dispose();
      }
    }
  }
  
  
}
