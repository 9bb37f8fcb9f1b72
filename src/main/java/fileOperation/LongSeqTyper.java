/*
 * Types reads from long-read sequencing per sample against a reference rule set. Reads from the
 * input FASTA and its .qual companion are grouped by sample. Each sample's reads are written to
 * temp query files and aligned with cross_match. The text output is parsed into OneMatch records
 * carrying discrepancy lists. For each read, the best hit that clears the score and mismatch
 * thresholds is checked against same-group alleles in the locus alignment file (e.g. A.fa) for
 * ambiguity, bucketed by locus, and written as tab-separated rows with exon/intron labels for its
 * discrepancies.
 */
package fileOperation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class LongSeqTyper {
	/**
	 * Together with CII_LOCUS these are the only result buckets; a hit whose type prefix is not
	 * listed is dropped by addToResult.
	 */
	public static final String [] CI_LOCUS = {"A", "B", "C"};
	public static final String [] CII_LOCUS = {"DPB1", "DQB1"};
	/**
	 * passQcheck requires the score to be strictly greater than this value.
	 */
	public static int MATCH_MIN_SCORE = 2500;
	// 20% mismatch
	public static double PERCENT_MISMATCH = 0.20;  
	
	/**
	 * runTyping treats a line as a match header only when this text occurs after position 0 and
	 * the line has at least 12 whitespace-separated fields.
	 */
	static String LABEL = "Barcode";
	/**
	 * Arguments are the input FASTA, the rule-set reference FASTA, the alignment directory and the
	 * output path; qualities are read from the input path with .qual appended.
	 */
	public static void main(String args[]) throws Exception
	{
		File inputFasta = new File(args[0]);
		File ruleSetFile = new File(args[1]);
		File alignmentDir = new File(args[2]);
		File outputFile = new File(args[3]);
		
		StringBuilder resultBuilder = new StringBuilder();
		resultBuilder.append("Sample\tLocus\tContig\tType\tScore\t%MisMatch\tHaploidAmbiguity\tMismatchDetail\n");
				
		// Both maps are keyed by sample and then read id, in first-seen order from the files.
		Map<String, Map<String, String>> inputBySample = getSequenceFromFasta(inputFasta);
		Map<String, Map<String, String>> inputQualityBySample = getSequenceFromFasta(new File(inputFasta.getAbsolutePath()+".qual"));
		for(String sample : inputBySample.keySet())
		{
			System.out.println("start typing sample "+ sample);
			// runTyping leaves resultBuilder untouched; rows are appended only by
			// AnalyzeTypingResult.
			Map<String, List<OneMatch>> SampleResult = runTyping(sample, inputBySample.get(sample), inputQualityBySample.get(sample), ruleSetFile, resultBuilder);
			AnalyzeTypingResult(SampleResult, sample, resultBuilder, alignmentDir);
		}
		
		FileManager.writeTextFile(outputFile, resultBuilder.toString(), true);
	}
	
	/**
	 * Reduces each read to its single best hit, filters it, then emits rows per locus in the order
	 * A, B, C, DPB1, DQB1.
	 */
	private static void AnalyzeTypingResult(Map<String, List<OneMatch>> sampleResult, String sample, StringBuilder resultBuilder, File alignmentDir) {
		
		Map<String, List<OneMatch>> SampleResultByLocus = initLocusResultMap();
		
		for(String seqName : sampleResult.keySet())
		{
			List<OneMatch> matches = sampleResult.get(seqName);
			OneMatch bestTargetMatch = getBestTarget(matches);
			if(passQcheck(bestTargetMatch))
			{
				// The ambiguity list must be filled here, before bucketing, because the output
				// loop below reorders it via resetHapAmbiguity.
				checkHapAmbiguity(bestTargetMatch, alignmentDir);
				addToResult(bestTargetMatch, SampleResultByLocus);
			}
		}
		
		for(String locus : SampleResultByLocus.keySet())
		{
			List<OneMatch> matches = SampleResultByLocus.get(locus);
			StringBuilder matchInfo = new StringBuilder();
			
			// check discrepency
			for(OneMatch match : matches)
			{
				// Runs before resetHapAmbiguity, so exon labels come from the alignment rows of
				// the originally matched type.
				String discrepencyOutput = logDiscrepencies(match, alignmentDir);
				
				if (match.getHapAmbiguities() != null)
				{
					// report the lowest sorting type, list the others as ambiguities
					String type = match.isForwardExist()? match.getForwardType() : match.getReverseType();
					// Example: a hit on A*01:01:01:02 with ambiguity A*01:01:01:01 is reported as
					// A*01:01:01:01, with A*01:01:01:02 listed as the ambiguity.
					resetHapAmbiguity(match, type);
				}
				
				matchInfo.append(sample).append("\t");
				matchInfo.append(locus).append("\t");
				
				String contigFullName = match.isForwardExist()?match.getForwardFullName():match.getReverseFullName();
				matchInfo.append(extractContig(contigFullName)).append("\t");
				
				matchInfo.append(match.isForwardExist()? match.getForwardType() : match.getReverseType()).append("\t");
				matchInfo.append(match.isForwardExist()? match.getForwardScore() : match.getReverseScore()).append("\t");
				matchInfo.append(match.isForwardExist()? match.getForwardMisMatch() : match.getReverseMisMatch()).append("\t");
				matchInfo.append(match.getHapAmbiguities()==null?"":match.getHapAmbiguities()).append("\t");
				matchInfo.append(discrepencyOutput).append("\n");
			}
			
			// not found hla
			if (matches.size() == 0)
			{	
				// A locus with no passing hit still produces two rows holding only the sample and
				// locus.
				resultBuilder.append(sample).append("\t");
				resultBuilder.append(locus).append("\n");
				
				resultBuilder.append(sample).append("\t");
				resultBuilder.append(locus).append("\n");
			}
			
			// found only one
			else if (matches.size() == 1)
			{
				resultBuilder.append(matchInfo.toString());
			}
			// found more than one: print all
			else
			{
				resultBuilder.append(matchInfo.toString());
			}
		}
	}
	
	/**
	 * Returns the text after the last '_'; a name without '_' comes back whole.
	 */
	private static Object extractContig(String contigFullName) {
		String [] items = contigFullName.split("_");
		return items[items.length-1];
	}

	/**
	 * Builds one entry per discrepancy, each ending in a comma. For example, type S, quality 30,
	 * count 2, region exon2 and position 150 give "S(30)-2@exon2-150,". Returns "" when the
	 * reporting strand has no discrepancies.
	 */
	private static String logDiscrepencies(OneMatch match, File alignmentDir) {
		
		List<Discrepancy> discrepencies = match.isForwardExist()? match.getForDiscrepencies() : match.getRevDiscrepencies();
		if (discrepencies == null || discrepencies.size() == 0)
			return "";
		
		StringBuilder log = new StringBuilder();
		
		String type = match.isForwardExist()? match.getForwardType() : match.getReverseType();
		File alignmentFile = getLocusAlignmentFile(match, alignmentDir);
		for(Discrepancy d : discrepencies)
		{
			log.append(d.getType());
			log.append("(").append(d.getQueryQuality()).append(")");
			if (d.getCount() > 1)
				log.append("-").append(d.getCount());
			log.append("@").append(findExonIntron(d.getTargetPosition(), type, alignmentFile));
			log.append("-").append(d.getTargetPosition());
			log.append(",");
		}
		return log.toString();
	}

	/**
	 * Walks the first row the type's prefix matches in the alignment file, counting '|' separators
	 * and '.' padding until the ungapped 1-based position equals targetPosition. For example, in
	 * "..AC|GT" with targetPosition 3 the loop stops at G with one separator counted, giving
	 * exon1. If the position is never reached, the total separator count is used.
	 */
	private static String findExonIntron(int targetPosition, String type, File alignmentFile) {
		Map<String, String> seqs = loadGroupSequences(type, alignmentFile);
		
		// take the first sequence
		String sequence = null;
		for(String seq : seqs.values())
		{
			sequence = seq;
			break;
		}
		
		int spacerCount = 0;
		int deletionCount = 0; // deletion '.'
		for (int i=0; i<sequence.length(); i++)
		{
			if (sequence.charAt(i) == '|')
				spacerCount++;
			else if (sequence.charAt(i) == '.')
				deletionCount++;
			
			int pos = i-spacerCount-deletionCount+1;
			if (pos == targetPosition)
				break;
		}

		String exon = "";
		if (isCI(type))
			exon = getCIexon(spacerCount, type);
		else
			exon = getCIIexon(spacerCount, type);
		return exon;
	}

	// maps the number of '|' separators before a position to its gene region (class II)
	private static String getCIIexon(int spacerCount, String type) {
		if (spacerCount == 0)
			return "5'UTR";
		if (spacerCount == 1)
			return "exon1";
		if (spacerCount == 2)
			return "intron1";
		if (spacerCount == 3)
			return "exon2";
		if (spacerCount == 4)
			return "intron2";
		if (spacerCount == 5)
			return "exon3";
		if (spacerCount == 6)
			return "intron3";
		if (spacerCount == 7)
			return "exon4";
		if (spacerCount == 8)
			return "intron4";
		if (spacerCount == 9)
			return "exon5";
		// For DPB types the tenth separator ends the gene, so it maps to 3'UTR; any count above 12
		// yields "".
		if (spacerCount == 10)
			return type.startsWith("DPB")?"3'UTR": "intron5";
		if (spacerCount == 11)
			return "exon6";
		if (spacerCount == 12)
			return "3'UTR";
		return "";
	}

	// maps the number of '|' separators before a position to its gene region (class I)
	private static String getCIexon(int spacerCount, String type) {
		if (spacerCount == 0)
			return "5'UTR";
		if (spacerCount == 1)
			return "exon1";
		if (spacerCount == 2)
			return "intron1";	
		if (spacerCount == 3)
			return "exon2";
		if (spacerCount == 4)
			return "intron2";	
		if (spacerCount == 5)
			return "exon3";
		if (spacerCount == 6)
			return "intron3";	
		if (spacerCount == 7)
			return "exon4";
		if (spacerCount == 8)
			return "intron4";	
		if (spacerCount == 9)
			return "exon5";		
		if (spacerCount == 10)
			return "intron5";	
		if (spacerCount == 11)
			return "exon6";		
		if (spacerCount == 12)
			return "intron6";
		if (spacerCount == 13)
			return "exon7";		
		// B types end after separator 14, so it maps to 3'UTR there; counts above 16 yield "".
		if (spacerCount == 14)
			return type.startsWith("B")?"3'UTR":"intron7";		
		if (spacerCount == 15)
			return "exon8";		
		if (spacerCount == 16)
			return "3'UTR";
		
		return "";
	}

	private static boolean isCI(String type)
	{
		if (type.startsWith("A*") || type.startsWith("B*") || type.startsWith("C*"))
			return true;
		return false;
	}
	
	/**
	 * For example, type DQB1*02:01 resolves to DQB1.fa inside alignmentDir.
	 */
	private static File getLocusAlignmentFile(OneMatch match, File alignmentDir) {
		String type = match.isForwardExist()? match.getForwardType() : match.getReverseType();
		String [] items = type.split("\\*");
		File alignmentFile = new File (alignmentDir, items[0] + ".fa");
		return alignmentFile;
	}

	/**
	 * Takes the first three fields as a group prefix, e.g. A*01:01:01 for A*01:01:01:02, and loads
	 * every row starting with it from the locus alignment file. Each other member that cannot be
	 * told apart from the matched type inside the aligned span is appended, comma-separated, to
	 * the match's ambiguity list.
	 */
	private static void checkHapAmbiguity(OneMatch match, File alignmentDir) {
		String type = match.isForwardExist()? match.getForwardType() : match.getReverseType();
		String [] items = type.split("\\*");
		String [] nameFields = items[1].split(":");
		// only four-field type names are checked
		if (nameFields.length != 4)
			return;
		
		String gName = items[0]+"*"+nameFields[0] + ":" + nameFields[1] + ":" + nameFields[2];
			
		File alignmentFile = new File(alignmentDir, items[0]+".fa");
		Map<String, String> seqs = loadGroupSequences(gName, alignmentFile);
		
		System.out.println("\tcheck ambiguity for "+type + " -- memebers of " + gName + " -- " + seqs.keySet().toString());
		
		// The anchor is the matched type's own gapped row; it is compared column by column with
		// every other group member.
		String anchorSeq = seqs.get(type);
		for(String typeName : seqs.keySet())
		{
			if (typeName.equals(type))
				continue;
			
			Map<Integer, String> difference = loadSeqDiff(anchorSeq, seqs.get(typeName));
			System.out.println("\t\t" + typeName + " " + difference.keySet().toString());
			if (!matchRegionShowDifference(match, difference, anchorSeq, seqs.get(typeName)))
			{
				System.out.println("\t\t find hap ambiguity : " + typeName);
				if (match.getHapAmbiguities() == null)
					match.setHapAmbiguities(typeName);
				else
					match.setHapAmbiguities(match.getHapAmbiguities() + ","+typeName);
			}
		}
	}
	
	/**
	 * Finds the lexicographically smallest name among the hit type and its ambiguities. If that
	 * name is not the hit type, it becomes the strand's type, and the old type joins the remaining
	 * names in a sorted comma list.
	 */
	private static void resetHapAmbiguity(OneMatch match, String type) {
		
		String minType = type;
		String [] ambTypes = match.getHapAmbiguities().split(",");
		for(String ambType : ambTypes)
		{
			if (ambType.compareTo(minType) < 0 )
				minType = ambType;
		}
		
		if (!minType.equals(type))
		{
			List<String> newAmbTypes = new ArrayList<String>();
			for(String ambType : ambTypes)
			{
				if (!ambType.equals(minType))
					newAmbTypes.add(ambType);
			}
			newAmbTypes.add(type);
			
			Collections.sort(newAmbTypes);
			
			if (match.isForwardExist())
				match.setForwardType(minType);
			else
				match.setReverseType(minType);
			
			// Clearing first lets the loop below rebuild the list with the same null-then-append
			// pattern used in checkHapAmbiguity.
			match.setHapAmbiguities(null);
			for(String ambType : newAmbTypes)
			{
				if (match.getHapAmbiguities() == null)
					match.setHapAmbiguities(ambType);
				else
					match.setHapAmbiguities(match.getHapAmbiguities() + ","+ambType);
			}
		}
	}

	/**
	 * Returns true as soon as one differing column lies inside the 1-based target span
	 * [targetStart, targetEnd] and is not already explained by a recorded discrepancy at that
	 * position. False means the other allele is indistinguishable over the aligned region.
	 */
	private static boolean matchRegionShowDifference(OneMatch match, Map<Integer, String> difference, String anchorSeq, String seq) {
		int targetStart = match.isForwardExist()? match.getForwardTargetStart():match.getReverseTargetStart();
		int targetEnd = match.isForwardExist()? match.getForwardTargetEnd():match.getReverseTargetEnd();
		
		List<Discrepancy> discrepencies = match.isForwardExist()? match.getForDiscrepencies() : match.getRevDiscrepencies();
		
		System.out.println("\t\ttargetStart="+targetStart+", targetEnd="+targetEnd);
		for(Integer pos : difference.keySet())
		{
			int realPosition = covertToRealPosition(anchorSeq, pos);
			// realPosition is 0-based, so +1 aligns it with the 1-based target coordinates and
			// discrepancy positions.
			if (realPosition+1 >= targetStart && realPosition+1 <= targetEnd && !inDiscrepancyList(realPosition, discrepencies))
			{
				System.out.println("\t\tfindDiff at "+ realPosition);
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Discrepancy target positions are 1-based, hence the +1 on the 0-based index.
	 */
	private static boolean inDiscrepancyList(int realPosition, List<Discrepancy> discrepencies) {
		for(Discrepancy d : discrepencies)
		{
			if (d.getTargetPosition() == (realPosition+1))
				return true;
		}
		return false;
	}
	
	/**
	 * Example: in "A.C|G", pos 4 has one '.' and one '|' before it, giving 2, which is G's index
	 * among the bases A, C, G.
	 */
	private static int covertToRealPosition(String anchorSeq, Integer pos) {
		int paddingCount = 0;
		// Counts '.' padding and '|' separators before pos so the gapped index becomes an ungapped 0-based index.
		for (int i=0; i<pos; i++)
			if (anchorSeq.charAt(i) == '.' || anchorSeq.charAt(i) == '|')
				paddingCount++;
		
		return pos-paddingCount;
	}
	
	/**
	 * Compares only over the shorter length; keys are gapped column indices in ascending order,
	 * and values are the other sequence's character at that column.
	 */
	private static Map<Integer, String> loadSeqDiff(String anchorSeq, String seq) {
		Map<Integer, String> difference = new LinkedHashMap<Integer, String>();
		for(int i=0; i<anchorSeq.length() && i<seq.length(); i++)
		{
			// skip '*' positions
			if (anchorSeq.charAt(i) == '*' || seq.charAt(i) == '*')
				continue;
			
			if (anchorSeq.charAt(i) != seq.charAt(i))
				difference.put(i, String.valueOf(seq.charAt(i)));
		}
		return difference;
	}
	
	/**
	 * Pairs each header starting with '>' plus gName with the next line, so each sequence must be
	 * on one line. Scanning stops at the first non-matching header after a match, so group members
	 * must be consecutive. Callers pass locus alignment files here. An unmatched name returns an
	 * empty map.
	 */
	private static Map<String, String> loadGroupSequences(String gName, File ruleSetFile) 
	{
		Map<String, String> seqs = new LinkedHashMap<String, String>();
		boolean find = false;
		
		String [] lines = FileManager.readTextFile(ruleSetFile).split("\n");
	
		for(int i=0; i<lines.length-1; i++)
		{
			if (lines[i].startsWith(">"+gName))
			{
				seqs.put(lines[i].trim().substring(1), lines[i+1].trim());
				find = true;
			}
			
			if (lines[i].startsWith(">") && !lines[i].startsWith(">"+gName) && find)
				// already find all
				break;
		}
		return seqs;
	}	

	/**
	 * The locus is the text before '*'; a locus without a bucket is silently skipped.
	 */
	private static void addToResult(OneMatch bestTargetMatch, Map<String, List<OneMatch>> sampleResultByLocus) {
		String type = bestTargetMatch.isForwardExist()? bestTargetMatch.getForwardType() : bestTargetMatch.getReverseType();
		String locus = type.split("\\*")[0];
		if (sampleResultByLocus.containsKey(locus))
			sampleResultByLocus.get(locus).add(bestTargetMatch);
	}

	/**
	 * Uses whichever strand scores higher, taking the reverse values on a tie. For example,
	 * forward 3000 / reverse 0 with mismatch 0.1 passes because 3000 > 2500 and 0.1 ≤ 0.20.
	 */
	private static boolean passQcheck(OneMatch match) {
		int score = match.getForwardScore()>match.getReverseScore()? match.getForwardScore():match.getReverseScore();
		double mismatch = match.getForwardScore()>match.getReverseScore()? match.getForwardMisMatch():match.getReverseMisMatch();
		if (score > MATCH_MIN_SCORE && mismatch <= PERCENT_MISMATCH)
			return true;
		return false;
	}

	/**
	 * Scores start at 0, so a list with no positive score yields null; on equal scores the earlier
	 * match is kept.
	 */
	private static OneMatch getBestTarget(List<OneMatch> matches) {
		OneMatch bestTarget = null;
		int score = 0;
		for(OneMatch match : matches)
		{
			if (match.isForwardExist() && match.getForwardScore()>score)
			{
				score = match.getForwardScore();
				bestTarget = match;
			}
			if (match.isReverseExist() && match.getReverseScore()>score)
			{
				score = match.getReverseScore();
				bestTarget = match;
			}
		}
		return bestTarget;
	}

	/**
	 * Insertion order fixes the per-sample output order of loci.
	 */
	private static Map<String, List<OneMatch>> initLocusResultMap() 
	{
		Map<String, List<OneMatch>> SampleResultByLocus = new LinkedHashMap<String, List<OneMatch>>();
		for(String locus : CI_LOCUS)
			SampleResultByLocus.put(locus, new ArrayList<OneMatch>());
		
		for(String locus : CII_LOCUS)
			SampleResultByLocus.put(locus, new ArrayList<OneMatch>());
		
		return SampleResultByLocus;
	}

	/**
	 * Each header line starts a new OneMatch keyed by the query name in field 4. The 5-field lines
	 * after it are discrepancy lines attached to the most recent match. The result maps each read
	 * name to all of its hits.
	 */
	private static Map<String, List<OneMatch>> runTyping(
			String sample, Map<String, String> sequences, Map<String, String> qualities, File ruleSetFile, StringBuilder resultBuilder) throws Exception 
	{
		File tmpFile = createQueryFile(sequences, qualities);
		File matchResult = runCrossMatch(tmpFile, ruleSetFile);
		String [] lines = FileManager.readTextFile(matchResult).split("\n");
		
		boolean startRecord = false;
		OneMatch aMatch = null;
		String fullName = null;
		
		Map<String, List<OneMatch>> SampleResult = new HashMap<String, List<OneMatch>>();
		
		for(String line : lines)
		{
			if (line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >=12)
			{
				String [] items = line.trim().split("\\s+");
				
				startRecord = true;
				
				fullName = items[4].trim();

				aMatch = populateAmatch(line);
				if (!SampleResult.containsKey(fullName))
					SampleResult.put(fullName, new ArrayList<OneMatch>());
				
				SampleResult.get(fullName).add(aMatch);
			}
			else if(startRecord && line.trim().split("\\s+").length == 5)
			{
				populateDiscrepency(aMatch, line, fullName);
			}
		}
		
		return SampleResult;
	}
	
	private static void populateDiscrepency(OneMatch match, String line, String fullName) 
	{
		System.out.println("--------" + line);
		String [] items = line.trim().split("\\s+");
		
		if (items[0].charAt(0) != 'S' && items[0].charAt(0) != 'I' && items[0].charAt(0) != 'D')
			return;
		
		Discrepancy dis = generateDiscrepancy(items);
		
		if (match.getForwardFullName() != null && match.getForwardFullName().equals(fullName))
		{
			System.out.println("-------- add to for " + line);
			match.addForDiscrepencies(dis);
		}
		else if (match.getReverseFullName() != null && match.getReverseFullName().equals(fullName))
		{
			System.out.println("-------- add to rev " + line);
			match.addRevDiscrepencies(dis);
		}
		else
			System.out.println("error in parsing discrep !!!!!!!!!!!!");
		
	}
	
	/**
	 * For a forward hit, field 8 is the type and fields 9 and 10 are the target start and end.
	 * When field 8 is "C", the type is in field 9 and the reverse target start and end come from
	 * fields 12 and 11.
	 */
	private static OneMatch populateAmatch(String line) 
	{
		String [] items = line.trim().split("\\s+");
		// items[0] is the score, items[1..3] the mismatch percentages, items[4] the query name
		String fullName = items[4].trim();
		getSampleName(fullName);
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp? items[9].trim():items[8].trim();
		
		OneMatch aMatch = new OneMatch();
		aMatch.setName(fullName);
		if (isRevComp)
		{
			aMatch.setReverseExist(true);
			aMatch.setReverseType(type);
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
			// Mismatch is stored as the sum of the three percentage fields 1 to 3.
			aMatch.setReverseMisMatch(Double.valueOf(items[1].trim()) + Double.valueOf(items[2].trim())+Double.valueOf(items[3].trim()));
		}
		else
		{
			aMatch.setForwardExist(true);
			aMatch.setForwardType(type);
			aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
			aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
			aMatch.setForwardFullName(fullName);
			aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
			aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
			aMatch.setForwardMisMatch(Double.valueOf(items[1].trim()) + Double.valueOf(items[2].trim())+Double.valueOf(items[3].trim()));
		}
		return aMatch;		
	}

	/**
	 * A code longer than one character carries a count from its third character on; e.g. "D-3"
	 * gives 3. Field 2 such as "T(25)" splits into base T and quality 25.
	 */
	private static Discrepancy generateDiscrepancy(String[] item)
	{
		int count = 1;
		if (item[0].trim().length() > 1)
			count = new Integer(item[0].trim().substring(2));
		String base = item[2].trim().substring(0, item[2].indexOf("("));
		int qual = new Integer(item[2].trim().substring(item[2].indexOf("(")+1, item[2].indexOf(")")));
				
		Discrepancy dis = new Discrepancy(item[0].charAt(0), count, new Integer(item[1]), base, qual, new Integer(item[3]), item[4].trim());
		return dis;
	}

	/**
	 * Runs the aligner through bash with -minmatch 200 and discrepancy lists, redirecting its
	 * stdout into a temp file that is deleted at JVM exit; the caller parses that file.
	 */
	private static File runCrossMatch(File fastaFile, File ruleSetFile) throws Exception {
		File tmpFile = File.createTempFile("out", "txt");
		tmpFile.deleteOnExit();

		String cmd = "/genome/bin/cross_match -minmatch 200 -discrep_lists " + shellQuote(fastaFile.getAbsolutePath()) + " " 
				+ shellQuote(ruleSetFile.getAbsolutePath()) + " > " + shellQuote(tmpFile.getAbsolutePath());
		String [] commandArray = {"bash", "-c", cmd};
		SystemCommand command = new SystemCommand(commandArray, null, false);
		command.makeItSo();
		return tmpFile;
	}

	// wraps a path in single quotes so bash treats it as one literal word
	private static String shellQuote(String path) {
		// An embedded quote becomes '\'', so a'b turns into 'a'\''b'.
		return "'" + path.replace("'", "'\\''") + "'";
	}

	/**
	 * Reads go to a temp FASTA and qualities to a file at the same path plus .qual, matching the
	 * naming main uses for the input quality file.
	 */
	private static File createQueryFile(Map<String, String> sequences, Map<String, String> qualities) throws IOException {
		File tmpFile = File.createTempFile("seq", "fa");
		tmpFile.deleteOnExit();
		
		StringBuilder builder = new StringBuilder();
		for(String id : sequences.keySet())
		{
			builder.append(">").append(id).append("\n");
			builder.append(sequences.get(id)).append("\n");
		}
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		
		File tmpQualityFile = new File(tmpFile.getAbsolutePath()+".qual");
		tmpQualityFile.deleteOnExit();
		StringBuilder qbuilder = new StringBuilder();
		for(String id : qualities.keySet())
		{
			qbuilder.append(">").append(id).append("\n");
			qbuilder.append(qualities.get(id)).append("\n");
		}
		FileManager.writeTextFile(tmpQualityFile, qbuilder.toString(), true);
		return tmpFile;
	}

	/**
	 * Each record is a header plus the single line after it; a header on the last line is ignored.
	 * The same parser reads the .qual file, so quality values must also sit on one line per
	 * record.
	 */
	private static Map<String, Map<String, String>> getSequenceFromFasta(File fastaFile) 
	{
		Map<String, Map<String, String>> inputBySample = new LinkedHashMap<String, Map<String, String>>();
		
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0; i<lines.length-1; i++)
		{
			String line = lines[i].trim();
			if (line.startsWith(">"))
			{
				String id = line.substring(1);
				String sampleName = getSampleName(id);
				if (!inputBySample.containsKey(sampleName))
					inputBySample.put(sampleName, new LinkedHashMap<String, String>());
				
				inputBySample.get(sampleName).put(id, lines[i+1].trim());
			}
		}
		System.out.println("sample size="+inputBySample.size());
		return inputBySample;
	}

	// Barcode10--A*01:01
	private static String getSampleName(String id) 
	{												  
		// Text before the first "--" with every "Barcode" removed; "Barcode10--A*01:01" yields 10.
		String name = id.split("--")[0].replace("Barcode", "");
		return name;
	}
}
