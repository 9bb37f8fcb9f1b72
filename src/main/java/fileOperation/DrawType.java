/*
 * Builds a coverage picture for one or two requested types from a read FASTA by running the
 * cross_match aligner three times. First, main aligns every read against the gene file with the
 * locus entry replaced by the requested type sequences, and keeps the reads assigned to either
 * type. Next, it realigns those reads against just the two type sequences, keeps each read's
 * top-scoring hits and splits the reads between the types. For each type that has reads,
 * drawForType aligns that type's reads against its sequence alone, then paints one horizontal band
 * of the shared image. Each band holds a reference bar, a depth histogram, read rows with mismatch
 * ticks and, when a second type exists, a bar marking where the two types differ. Intermediate
 * FASTA and alignment files are temp files, marked deleteOnExit, and passed between steps by path.
 */
package fileOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;
import misc.StringUtils;
import misc.SystemCommand;

/**
 * Holds only static state and static methods; the drawing constants below fix where each element
 * sits inside a band, measured upward from the band's bottom edge.
 */
public class DrawType {

	/**
	 * Marker that separates read lines from other text: alignment lines count as hits only when it
	 * occurs after the first character, and createReadsFile copies only headers that begin with
	 * '>' followed by it.
	 */
	static String LABEL = "000000";
	
	/**
	 * Number of stacked bands. The image is IMAGE_HEIGHT times this tall, so with 2 bands the
	 * height is 3000 and yBase is 1500 for band 0 and 3000 for band 1.
	 */
	static int IMAGE_TO_DRAW = 2;
	
	/**
	 * A position whose coverage count reaches this value counts toward numPosGoodCoverage.
	 */
	static int COVERAGE_CUTOFF = 8;
	
	private final static int IMAGE_HEIGHT = 1500;
	
	private final static int IMAGE_SEQUENCE_POSITION = 850;
 	
	private final static int IMAGE_WIDTH = 1000;
	
	private final static int IMAGE_SEQUENCE_BAR_HEIGHT = 10;

	private final static int IMAGE_REF_SEQUENCE_BAR_HEIGHT = 5;

	private final static int INDEX_SPACE = 16;
	
	/**
	 * Baseline of the ruler labels, 850 - 10 - 16 = 824 px above the band bottom; read rows are
	 * laid out downward from here.
	 */
	private final static int INDEX_POSITION = IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT - INDEX_SPACE;
	
	private final static int LETTER_WIDTH  = 8;
	
	/**
	 * Pixel budget for the depth histogram; drawDeepth scales counts so that the tallest bar uses
	 * about two thirds of it.
	 */
	final private static int DEEPTH_HEIGHT = 400;
	
	/**
	 * Distance above the band bottom for the two text lines written by drawDeepth.
	 */
	private final static int LABEL_POSITION = 1050;
	
	/**
	 * Caps both the number of read rows drawn and the denominator used to place the other-type
	 * bar.
	 */
	private final static int AMPLICON_TO_DRAW = 100;
	  
	/**
	 * Height reserved for the read rows: 100 rows of LETTER_WIDTH 8 px each fill exactly 800 px.
	 */
	private final static int AMPLICON_HEIGHT = 800;
	
	/**
	 * Expects seven arguments in this order: read FASTA, gene FASTA, all-haplotype FASTA, type1,
	 * type2 ("NA" for none), the locus name as it appears in the gene file, and the output file.
	 */
	public static void main(String args[]) throws Exception
	   {
		 File fastaFile = new File(args[0]);
	     File geneFile = new File(args[1]);
	     File allHapSeqFile = new File(args[2]);
	     String type1 = new String(args[3]);
	     String type2 = new String(args[4]);
	     String locusInfo = new String(args[5]);
	     File outputFile = new File(args[6]);
	     
	     // Maps each header's first token to the sequence on the line that follows it.
	     Map<String, String> allHapSeq = getAllGenes(allHapSeqFile);
	     // First pass: keeps only reads that the aligner assigns to type1 or type2 when they
	     // compete against every other gene in the file.
	     File newFasta = getReadFileForTypes(fastaFile, geneFile, allHapSeq, type1, type2, locusInfo);
	     
	     File newTargetFile = createGeneFile(allHapSeq, type1, type2);
	     
	     // Second pass: aligns the kept reads against the two types only, so each read is judged
	     // between type1 and type2.
	     Map<String, List<OneMatch>> readsByType = seqReadsByType(newFasta, newTargetFile, type1, type2);
	    
	     for(String type:readsByType.keySet())
	     {
	    	 System.out.println(type+"-----------");
	    	 List<OneMatch> matches = readsByType.get(type);
	    	 for(OneMatch match:matches) 
	    		 System.out.println(match.getName()+" "+match.isForwardExist()+" "+match.getForwardScore()+" "+match.isReverseExist()+" "+match.getReverseScore());
	     }
	    
	     // Taken from type1's sequence, the first record of the target file; both bands use this
	     // length to scale x positions.
	     int exonSize = getExonSize(newTargetFile);
	     BufferedImage bufferedImage = initializeBufferedImage(exonSize);
		 // One Graphics2D draws into both bands, so color changes carry over from one call to the
		 // next.
		 Graphics2D graphics2D =ParseFastaByHapType6.initializeGraphics2D(bufferedImage);
		 
		 //for each type, create its own target file
	     // A type left without reads is not drawn, so its band stays empty.
	     if(readsByType.get(type1) != null && !readsByType.get(type1).isEmpty())
	    	 drawForType(getReadsFasta(readsByType.get(type1), fastaFile), createGeneFile(allHapSeq, type1, "NA"), exonSize, bufferedImage, graphics2D, outputFile, type1, 0, type2, allHapSeq.get(type2));
	     // type2 goes into band 1 (the lower half) and receives type1 as its comparison type,
	     // mirroring the type1 call above.
	     if(!type2.equals("NA") && readsByType.get(type2) != null && !readsByType.get(type2).isEmpty())
	    	 drawForType(getReadsFasta(readsByType.get(type2), fastaFile), createGeneFile(allHapSeq, type2, "NA"), exonSize, bufferedImage, graphics2D, outputFile, type2, 1, type1, allHapSeq.get(type1));
	     // The file is written once, after both bands have been painted.
	     ParseFastaByHapType6.writeImageToFile(bufferedImage, outputFile);
	   }
	
    /**
     * The size is fixed at 1000 x 3000 by the constants. TYPE_USHORT_555_RGB keeps 5 bits per
     * channel, so drawn colors are quantized.
     */
    public static BufferedImage  initializeBufferedImage(int exonSize)
    {
    	BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT * IMAGE_TO_DRAW,
				BufferedImage.TYPE_USHORT_555_RGB);
    	return bufferedImage;
    }
    
    
	/**
	 * Builds the read names by dropping the last two characters of whichever strand's full name
	 * exists. createReadsFile trims headers the same way, so every header that differs only in
	 * those two characters is copied too.
	 */
	private static File getReadsFasta(List<OneMatch> matches, File fastaFile) throws Exception {
		List<String> list = new ArrayList<>();
		for(OneMatch match:matches)
		{
			if(match.isForwardExist())
				list.add(match.getForwardFullName().substring(0, match.getForwardFullName().length()-2));
			else
				list.add(match.getReverseFullName().substring(0, match.getReverseFullName().length()-2));
		}
		File newFasta = createReadsFile(list, fastaFile);
		
		return newFasta;
		
	}
	
	
	/**
	 * Reads the untrimmed second line of the file, which createGeneFile fills with the first
	 * type's sequence.
	 */
	private static int getExonSize(File newTargetFile) {
		
		return FileManager.readTextFile(newTargetFile).split("\n")[1].length();
		
	}
	/**
	 * Realigns one type's reads against that type's sequence alone, with discrepancy lists turned
	 * on, so that mismatch positions can be drawn. Only thisType's statistics and matches are
	 * passed to drawImage.
	 */
	private static void drawForType(File fastaFile, File hapFile, int exonSize, BufferedImage bufferedImage, Graphics2D graphics2D, File outputFile, String thisType, int imageCount, String otherType, String otherTypeSequence) throws Exception
	{
		File matchResult = runDetailedCrossMatch2(fastaFile, hapFile);
		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		
		System.out.println("filteredResult...");
		List<Integer> filteredResult = filterResult(lines);
		
		System.out.println("done filteredResult... "+filteredResult.size());
		
		System.out.println("ParseResult...");
		Map<String, Map<String, OneMatch>> result = ParseResult(lines, filteredResult,fastaFile);
		System.out.println("Done ParseResult...");
		
		Map<Integer, List<String>> orgnizedTypes = new HashMap<>();
		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<>();
		Map<String, MatchStatistics> matchStatisticsList = new HashMap<>();
		for(String type:result.keySet())
		{
			Map<String, OneMatch> matches = result.get(type);
			
			//get a list of one match
			List<OneMatch> effectiveMatches = new ArrayList<>();
			// count counts reads rather than matches: a pair adds 2 and a single strand adds 1.
			// Both branches keep the match, so no single is dropped at this stage.
			int count = 0;
			int pairedCount = 0;
			for(OneMatch match:matches.values())
			{
				if(match.isForwardExist() && match.isReverseExist())
				{
					effectiveMatches.add(match);
					count += 2;
					pairedCount++;
				}
				 else
				 {
					 effectiveMatches.add(match);
					count++;
				 }
			}
			// Zero only when the type has no parsed matches at all; such a type gets no statistics
			// entry.
			if(count >  0)
			{
				effectiveMatchesByType.put(type, effectiveMatches);
				//calculate deepth
				matchStatisticsList.put(type, fillMatchStatistics(effectiveMatches, exonSize));
				// These two setters replace any values that fillMatchStatistics may have set,
				// using the counts from this loop.
				matchStatisticsList.get(type).setNumPairsSupport(pairedCount);
				matchStatisticsList.get(type).setNumReads(count);
				
				// Types are grouped by how many positions reach COVERAGE_CUTOFF.
				int firmPosCount = matchStatisticsList.get(type).getNumPosGoodCoverage();
				if(!orgnizedTypes.containsKey(firmPosCount))
				{
					orgnizedTypes.put(firmPosCount, new ArrayList<>());
				}
				orgnizedTypes.get(firmPosCount).add(type);
			}
		}
		
		System.out.println("draw "+thisType);
		drawImage(thisType, matchStatisticsList.get(thisType), effectiveMatchesByType.get(thisType), exonSize, bufferedImage, graphics2D, imageCount, fastaFile, getHapSeq(hapFile),
				otherType, otherTypeSequence);
		
	}
	
	/**
	 * Returns the trimmed sequence line of a single-record FASTA.
	 */
	private static String getHapSeq(File hapFile) {
		
		return FileManager.readTextFile(hapFile).split("\n")[1].trim();
		
	}

	/**
	 * Adds every match's covered target range into posCount and collects mismatch counts, then
	 * derives the average span, the firm positions and the questionable positions.
	 */
	private static MatchStatistics fillMatchStatistics(List<OneMatch> list, int exonSize) {
		 MatchStatistics matchStatistics = new MatchStatistics();
		
		
		int totalSize=0;
		int totalCount=0;
		int pairsWithCompleteCoverage = 0;
		Map<Integer, Integer> posCount = ParseFastaByHapType6.initMap(exonSize);
		Map<Integer, Integer> misMatchPosCount = new HashMap<>();
		
		for(OneMatch match:list)
		{
			int fstart = match.getForwardTargetStart(); 
			int fend = match.getForwardTargetEnd();
			int rstart = match.getReverseTargetStart();
			int rend = match.getReverseTargetEnd();
			
			//make the strand that starts first the "f" range
			if(match.isForwardExist() && match.isReverseExist() && fstart > match.getReverseTargetStart())
			{
				fstart = match.getReverseTargetStart(); 
				fend = match.getReverseTargetEnd();
				rstart = match.getForwardTargetStart();
				rend = match.getForwardTargetEnd();
				
			}
			
			int size = 0;
			if(match.isForwardExist() && match.isReverseExist())
			{
				// Overlapping mates count their union once. For example, f 1-150 and r 101-250
				// give size 250, and positions 1..250 each get one count.
				if(fend >= rstart)
				{
					size = Math.max(rend, fend)-fstart+1;
					ParseFastaByHapType6.addToPosCount(posCount, fstart, Math.max(rend, fend));
					// Counts a pair as complete only when it starts at 1 and the later-starting
					// mate ends exactly at exonSize. This test exists only in the overlapping
					// branch.
					if(fstart==1 && rend == exonSize)
						pairsWithCompleteCoverage++;
				}
				else
				{
					// Disjoint mates count both lengths and leave the gap uncounted. For example,
					// f 1-100 and r 151-250 give size 200, and positions 101-150 are not added.
					size = fend - fstart +1 + (rend-rstart+1);
					//fill positions
					ParseFastaByHapType6.addToPosCount(posCount, fstart, fend);
					ParseFastaByHapType6.addToPosCount(posCount, rstart, rend);
				}
				
				ParseFastaByHapType6.addInDiscrepenies(match.getForDiscrepencies(), posCount, misMatchPosCount);
				ParseFastaByHapType6.addInDiscrepenies(match.getRevDiscrepencies(), posCount, misMatchPosCount);
				
				match.setCoverageSize(size);
				
				totalSize += size;
				totalCount ++;
				
			}
			else
			{
				
				// A lone strand adds its own length to totalSize and counts once in totalCount,
				// exactly as each mate of a pair would if both existed.
				int thisSize=0;
				if(match.isForwardExist())
				{
					size = fend - fstart +1;
					ParseFastaByHapType6.addToPosCount(posCount, fstart, fend);
					ParseFastaByHapType6.addInDiscrepenies(match.getForDiscrepencies(), posCount, misMatchPosCount);
					
					totalSize += size;
					thisSize +=size;
					totalCount ++;
				}
				if(match.isReverseExist())
				{
					size = rend - rstart +1;
					ParseFastaByHapType6.addToPosCount(posCount, rstart, rend);
					ParseFastaByHapType6.addInDiscrepenies(match.getRevDiscrepencies(), posCount, misMatchPosCount);
					
					totalSize += size;
					thisSize +=size;
					totalCount ++;
				}
				
				match.setCoverageSize(thisSize);
			}
			
		}
		
		// Integer division truncates: totalSize 451 over 2 hits gives 225.
		matchStatistics.setAverageAmpliconSize(totalSize/totalCount);
		
		List<Integer> firmPos = new ArrayList<Integer>();
		for(int pos: posCount.keySet())
		{
			if(posCount.get(pos)>= COVERAGE_CUTOFF)
				firmPos.add(pos);
		}
		List<Integer> questionPos = new ArrayList<Integer>();
		for(int pos: misMatchPosCount.keySet())
		{
			
			// A position is questionable when its mismatches exceed a third of its coverage. With
			// coverage 9, 4 mismatches (12 > 9) qualify, but 3 mismatches (9) do not.
			if(misMatchPosCount.get(pos)*3> posCount.get(pos))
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
	 * Paints one band in a fixed order: reference bar, depth histogram with the support label,
	 * read rows, and finally the other-type bar if a second type exists.
	 */
	private static void drawImage(String hap, MatchStatistics matchStatistics, List<OneMatch> list, int exonSize, BufferedImage bufferedImage, Graphics2D graphics2D, int imageCount, File fastaFile, String hapSeq, String otherType, String otherTypeSequence ) {
		
		String label=" Support Reads in Pairs ="+matchStatistics.getNumPairsSupport();
		label += ", Support Reads ="+matchStatistics.getNumReads();
		
	
		drawSequence(exonSize, imageCount, bufferedImage, graphics2D, hap);

		//draw deep
		drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount,bufferedImage, graphics2D, label);
		
		
		//draw amplicon
		//first sort it in descending
		drawAmplicons(list, exonSize, imageCount, bufferedImage, graphics2D, fastaFile, hapSeq);
		
		
		if(!otherType.equals("NA"))
			drawOtherType(list, exonSize, imageCount, bufferedImage, graphics2D, hapSeq, otherType, otherTypeSequence);
	}

	private static void drawOtherType(List<OneMatch> alllist, 
			int exonSize, int count, BufferedImage bufferedImage, Graphics2D graphics2D, String hapSeq, String otherType, String otherTypeSequence) {
		
		
		int length = exonSize;
		// light gray
		graphics2D.setColor(Color.LIGHT_GRAY);
		
		// Bottom edge of this band, computed the same way as in the other drawing methods.
		int yBase = bufferedImage.getHeight()- (IMAGE_TO_DRAW -count -1) * IMAGE_HEIGHT;
		
		// With 50 matches the fraction is 0.5, giving a height of 400 px, so the bar sits at yBase
		// - 424. That is the y of row 50 (824 - 50 * 8), the last row drawn.
		float ampFraction = new Float(alllist.size())/new Float(AMPLICON_TO_DRAW);
	
		float ampliconHeight = Math.min(1, ampFraction) * new Float(AMPLICON_HEIGHT);
		
		// place the other type's bar just below the drawn amplicons
		int thisSeqPos = yBase - INDEX_POSITION + Math.round(ampliconHeight);
		
		
		System.out.println(ampFraction+" thisSeqPos="+thisSeqPos);
		graphics2D.draw3DRect( 0, thisSeqPos, IMAGE_WIDTH, IMAGE_REF_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect( 0, thisSeqPos, IMAGE_WIDTH, IMAGE_REF_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		// Writes the other type's name just below the bar.
		graphics2D.drawString(" "+otherType, 1, thisSeqPos+IMAGE_REF_SEQUENCE_BAR_HEIGHT+INDEX_SPACE);
		
		
		//draw seq difference
		drawMismatchBetweenTypes( thisSeqPos, exonSize,  bufferedImage, graphics2D, hapSeq, otherTypeSequence);
		
	}
	 
	/**
	 * Compares the two type sequences base by base up to the shorter length, skipping any position
	 * where either has N. Each difference becomes a colored tick across the bar, colored by the
	 * other type's base and placed at its 1-based position.
	 */
	private static void drawMismatchBetweenTypes( int thisSeqPos,
			  int exonSize, BufferedImage bufferedImage, Graphics2D graphics2D, String hapSeq, String otherSeq) {
		
		// find the mismatch positions

		Map<Integer, String> misMatches = new LinkedHashMap<>(); // position, base
		
		for(int i=0;i<hapSeq.length() && i<otherSeq.length();i++)
		{
			if(hapSeq.charAt(i) == 'N' || otherSeq.charAt(i)=='N')
				continue;
			
			if(hapSeq.charAt(i) != otherSeq.charAt(i))
				misMatches.put(i + 1, String.valueOf(otherSeq.charAt(i)));
			
		}
		
		//draw the mismatches
		for(Integer pos:misMatches.keySet())
		{
			// Scales a 1-based position to pixels: with exonSize 500 the width ratio is 2, so
			// position 250 lands at x = 500.
			int x = Math.round(new Float((new Double(bufferedImage.getWidth())/new Double(exonSize)) * pos));
			graphics2D.setColor(getBaseColor(misMatches.get(pos)));
			graphics2D.drawLine( x, thisSeqPos, x, thisSeqPos+ IMAGE_REF_SEQUENCE_BAR_HEIGHT);
		}
		
	}

	/**
	 * Draws one horizontal line per strand for up to 100 matches, sorted by coverage size. Each
	 * line is widened by the read's unaligned ends, so it shows the whole read projected onto the
	 * target.
	 */
	private static void drawAmplicons(List<OneMatch> alllist, int exonSize, int count, BufferedImage bufferedImage, Graphics2D graphics2D, File fastaFile, String hapSeq) {
		
		
		int length = exonSize;
		// Every read is assumed to share the length of the first sequence in fastaFile.
		int readSize = getReadSize(fastaFile);
		
		Color[] colors = new Color[] {Color.DARK_GRAY, Color.LIGHT_GRAY};
		List<OneMatch > list = orgnizeMatches(alllist, exonSize);
		
		int yBase = bufferedImage.getHeight()- (IMAGE_TO_DRAW -count -1) * IMAGE_HEIGHT;
		int index = 1;
		for(OneMatch match: list)
		{
			// index starts at 1, so the first row is light gray and the rows then alternate with
			// dark gray.
			graphics2D.setColor(colors[index%2]);
			
			if(match.isForwardExist())
			{
				// The forward start moves left by readStart - 1 and the end moves right by
				// readSize - readEnd. A 150-base read aligned at read 11-150 to target 101-240
				// spans 91 to 240.
				int x1 = Math.round(new Float((new Double(bufferedImage.getWidth())/new Double(length)) * (match.getForwardTargetStart()-match.getForwardStart()+1)));
				int y1 = yBase - INDEX_POSITION +  index * LETTER_WIDTH;
				
				int x2 = Math.round(new Float((new Double(bufferedImage.getWidth())/new Double(length)) * (match.getForwardTargetEnd()+readSize-match.getForwardEnd())));
					
				graphics2D.drawLine(x1,  y1,  x2,  y1);
			}
			
			if(match.isReverseExist())
			{
				// For the complemented mate, the read's tail lies before the target start and its
				// head lies after the target end. A 150-base read aligned at read 1-140 to target
				// 300-439 spans 290 to 439.
				int x1 = Math.round(new Float((new Double(bufferedImage.getWidth())/new Double(length)) * (match.getReverseTargetStart()-readSize + match.getReverseEnd())));
				int y1 = yBase - INDEX_POSITION +  index * LETTER_WIDTH;
				int x2 = Math.round(new Float((new Double(bufferedImage.getWidth())/new Double(length)) * (match.getReverseTargetEnd()+match.getReverseStart()-1)));
				
				graphics2D.drawLine(x1,  y1,  x2,  y1);
			}
			
			drawMismatchPos( yBase,  exonSize, bufferedImage, match,  graphics2D, index, fastaFile, hapSeq, readSize);			
			index ++;
			// Stops after row 100, keeping the rows inside the AMPLICON_HEIGHT area.
			if (index>AMPLICON_TO_DRAW)
				break;
		}
	
	}
	
	/**
	 * Marks, on a pair's row, the bases that differ from hapSeq. It checks each mate's unaligned
	 * ends itself and adds the aligner's own discrepancies. Matches missing a mate, or with an
	 * empty read range, are skipped.
	 */
	private static void drawMismatchPos( int yBase,
			  int exonSize, BufferedImage bufferedImage, OneMatch match, Graphics2D graphics2D, int index, File fastaFile, String hapSeq, int readSize) {
		
		int y1 = yBase - INDEX_POSITION +  index * LETTER_WIDTH;
		//get sequence of read
		
		if(!match.isForwardExist() || !match.isReverseExist()) return;
		
		int x1 = match.getForwardStart();
		int x2 = match.getForwardEnd();
		int x3 = match.getReverseStart();
		int x4 = match.getReverseEnd();
		if(x1==x2 || x3==x4) return;
		// Each call runs grep over the whole FASTA, once per mate per drawn row.
		String forwardSeq = getSeqFromFile(match.getForwardFullName(), fastaFile);
		String reverseSeq = getSeqFromFile(match.getReverseFullName(), fastaFile);
		
		
		int t1 = match.getForwardTargetStart();
		int t2 = match.getForwardTargetEnd();
		int t3 = match.getReverseTargetStart();
		int t4 = match.getReverseTargetEnd();
		
		//forward sequence from the pieces without covering forwardspos or reverse pos
		
		Map<Integer, String> misMatches = new LinkedHashMap<>(); // position, base
		
		// Each mate's ends are checked only where they fall outside the other mate's aligned
		// range, so the other mate's alignment is not overridden there.
		findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2, false, readSize, t3, t4);
		findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4, true, readSize, t1, t2);
		// Added after the end scan, so at a shared position the aligner's discrepancy base
		// replaces the one found by the scan.
		addMismatches(misMatches, match.getForDiscrepencies(), false);
		addMismatches(misMatches, match.getRevDiscrepencies(), true);
		
		System.out.println(match.getName());
		for(Integer pos:misMatches.keySet())
		{
			System.out.println(pos+" "+misMatches.get(pos));
			int y = yBase - INDEX_POSITION +  index * LETTER_WIDTH;
			int x = Math.round(new Float((new Double(bufferedImage.getWidth())/new Double(exonSize)) * pos));
			graphics2D.setColor(getBaseColor(misMatches.get(pos)));
			// Draws a 3-px tick centred on the row line.
			graphics2D.drawLine( x, y-1, x, y+1);
		}
		
	}

	/**
	 * Maps A, C, G and T to four colors. Any other string, including N, lowercase letters or
	 * several bases, falls back to light gray.
	 */
	private static Color getBaseColor(String base) {
		if(base.equals("A"))
			return Color.GREEN;
		else if(base.equals("T"))
			return Color.RED;
			else if(base.equals("C"))
				return Color.BLUE;
			else if(base.equals("G"))
				return Color.ORANGE;
	
		return Color.LIGHT_GRAY;
	}

	/**
	 * Keys entries by the discrepancy's target position. For the complemented mate, the query base
	 * is passed through revCompSeq so that it reads on the target strand.
	 */
	private static void addMismatches(Map<Integer, String> misMatches,
			List<Discrepancy> forDiscrepencies, boolean isRevComp) {
		// go through each and add to misMatches
		for(Discrepancy d: forDiscrepencies)
		{
			if(isRevComp)
				misMatches.put(d.getTargetPosition(), StringUtils.revCompSeq(d.getQueryBase()));
			else
				misMatches.put(d.getTargetPosition(), d.getQueryBase());

		}
		
	}

	/**
	 * x1, x2 and t1, t2 are 1-based aligned ranges on the read and the target, while the map keys
	 * are 1-based target positions. Only read bases outside x1..x2 are examined, and target bases
	 * equal to N never count.
	 */
	private static void findMismatches(Map<Integer, String> misMatches, String seq, String hapSeq, int x1, int x2, int t1, int t2, boolean isReverseComp, int readSize, int t3, int t4) {

		if(!isReverseComp)
		{
			for(int i=0;i<x1-1;i++) // from the beginning
			{
				char s = seq.charAt(i);
			
				// Maps read base i + 1 to 0-based target index t1 - x1 + i. With x1 11 and t1 101,
				// read base 1 lands at target 91 and read base 10 at target 100.
				int targetIndex = t1-x1+i;
				if(targetIndex >=0)
				{
	
					char h = hapSeq.charAt(t1-x1+i);
					
					if(s!=h && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3,t4))
					{
						misMatches.put(targetIndex + 1, String.valueOf(s));
					}
				}
			}
			
			for(int i = x2;i<readSize;i++)
			{
				char s = seq.charAt(i);
				// Read base x2 + 1 (0-based i = x2) maps to target t2 + 1.
				int targetIndex = t2+(i-x2);
				if(targetIndex <= hapSeq.length()-1)
				{
					char h = hapSeq.charAt(targetIndex);
					if(s!=h && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3,t4))
					{
						misMatches.put(targetIndex + 1, String.valueOf(s));
					}
				}
			}
		}
		else
		{
			//the read is reverse complemented, so bases before x1 map after t2
			for(int i=0;i<x1-1;i++)
			{
				char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
			
				
				// Complemented reads run backward. With x1 3 and t2 400, read base 2 maps to
				// target 401 and read base 1 to target 402.
				int targetIndex = t2+(x1-i)-2;  // target index starts with zero
				if(targetIndex <= hapSeq.length()-1)
				{
				
					char h = hapSeq.charAt(targetIndex);
					if(s!=h && h!='N'&& outsideOtherStrandsMatchRegion(targetIndex, t3,t4))
					{
						misMatches.put(targetIndex + 1, String.valueOf(s));
					}
				}
			}
			
			//bases after x2 map before t1
			for(int i=x2;i<readSize;i++)
			{
				char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
				// The first base after x2 maps to target t1 - 1, and later bases move further
				// left.
				int targetIndex = t1-(i-x2)-2;
				if(targetIndex >= 0)
				{

					char h = hapSeq.charAt(t1-(i-x2) -2);
					if(s!=h && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3,t4))
					{
						misMatches.put(targetIndex + 1, String.valueOf(s));
					}
				}
			}
		}
		
		
	}
	
	/**
	 * Returns false when a 0-based index lies inside the 1-based range t3..t4. With t3 101 and t4
	 * 250, indexes 100..249 are inside.
	 */
	private static boolean outsideOtherStrandsMatchRegion(int targetIndex, int t3, int t4) {
		if(targetIndex>=t3-1 && targetIndex <= t4-1)
			return false;
		
		return true;
	}

	/**
	 * Looks up a read's sequence by running grep with one line of context. Because '*' is escaped,
	 * the name is matched literally there. The loop then requires an exact header match, since
	 * other regex characters can widen the grep hit. Returns null when no header matches.
	 */
	private static String getSeqFromFile(String hap, File rulesetFile) {
		
		String pattern = hap.replace("*", "\\*");
		String cmdarray[] = new String[] {"grep", "-R", "-A1", pattern, rulesetFile.getAbsolutePath()};
		
		SystemCommand command = new SystemCommand(cmdarray, null, true);
		command.makeItSo();
		
		String[] log = command.getStandardOut().trim().split("\n");
		for (int i=0; i<log.length;i++)
		{
			if (log[i].startsWith(">") && log[i].trim().substring(1, log[i].trim().length()).equals(hap))
				return log[i+1].trim();
		}
		return null;
	}

	/**
	 * Takes the length of the first record's sequence line, so sequences are expected on a single
	 * line.
	 */
	private static int getReadSize(File fastaFile) {
		
		return FileManager.readTextFile(fastaFile).split("\n")[1].trim().length();
		
	}

	/**
	 * Buckets matches by coverage size and returns them with the largest size first. Within a
	 * bucket the input order is kept. Input stops after the 101st match, so later matches are
	 * never ranked.
	 */
	private static List<OneMatch> orgnizeMatches(List<OneMatch> list, int exonSize) {
		
		Map<Integer, List<OneMatch>> sortedMatches = new HashMap<>();
		List<OneMatch> sortedList = new ArrayList<>();
		int count=0;
		for (OneMatch match : list) {
			int size = match.getCoverageSize();
	
			if (!sortedMatches.containsKey(size)) {
				sortedMatches.put(size, new ArrayList<>());
			}
			sortedMatches.get(size).add(match);
			count++;
			if (count > AMPLICON_TO_DRAW)
				break;
		}
		
		//descending order
		Object[] num = sortedMatches.keySet().toArray();
		// Integer keys are Comparable, so sorting the Object array orders them numerically; the
		// loop below then walks it from the end.
		Arrays.sort(num);

		
		for (int i = num.length - 1; i >= 0; i--)
			sortedList.addAll(sortedMatches.get(num[i]));
		
		return sortedList;
		
	}

	/**
	 * Draws one vertical line per position, rising from 860 px above the band bottom, then writes
	 * the maximum and the label above it.
	 */
	public static void drawDeepth(Map<Integer, Integer> posCount, int exonSize, int count,  BufferedImage bufferedImage, Graphics2D graphics2D, String output) {
		
		//scale to size, get unit
		int length = exonSize;
		int countMax = ParseFastaByHapType6.getCountMax(posCount);
		double depthUnit=0;
		// Above 50, the scale gives the maximum 400 / 1.5 ≈ 267 px: at a maximum of 120 each read
		// is 2.22 px. At 50 or below the scale is fixed at 400 / 75 per read, so a count of 50
		// also reaches about 267 px.
		if(countMax > 50)
			depthUnit = new Double(DEEPTH_HEIGHT) / new Double(countMax*1.5); 
		else
			depthUnit = new Double(DEEPTH_HEIGHT) / new Double(75); 
		
		// light gray
		graphics2D.setColor(Color.LIGHT_GRAY);
		
		int yBase = bufferedImage.getHeight()- (IMAGE_TO_DRAW -count-1) * IMAGE_HEIGHT;
		for(int pos : posCount.keySet())
		{
			int x1 = Math.round(new Float((new Double(bufferedImage.getWidth())/new Double(length)) * pos));
			int y1 = yBase - IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT;
			int y2 = Math.round(new Float(depthUnit * posCount.get(pos)));   // y2 top
			graphics2D.drawLine( x1, y1-y2, x1, y1);
		}
		
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString(" coverage max="+countMax, 1, yBase-LABEL_POSITION);
		
	
		graphics2D.drawString(output, 1, yBase-LABEL_POSITION+10);

		
	}
	
	
	/**
	 * Draws the reference bar with black end marks, labels "1" and the type name on the left and
	 * the length on the right, then adds ticks every unit from getUnit.
	 */
	public static void drawSequence(int exonSize, int count, BufferedImage bufferedImage, Graphics2D graphics2D, String hap) {
		int length = exonSize;

		// light gray
		graphics2D.setColor(Color.LIGHT_GRAY);
		
		
		int yBase = bufferedImage.getHeight()- (IMAGE_TO_DRAW -count-1) * IMAGE_HEIGHT;
		
		graphics2D.draw3DRect( 0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect( 0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		
		graphics2D.drawLine( 1, yBase - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight()- (IMAGE_TO_DRAW -count-1) * IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
	
		graphics2D.drawString("1 "+hap, 1, yBase - INDEX_POSITION);
		
		graphics2D.drawLine( bufferedImage.getWidth()-1, yBase - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth()-1, bufferedImage.getHeight()- (IMAGE_TO_DRAW -count-1) * IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);

		// Shifts the length label left by 8 px per digit so that it ends near the right edge.
		graphics2D.drawString( new Integer(length).toString(), bufferedImage.getWidth() - new Integer(length).toString().length()*LETTER_WIDTH, yBase - INDEX_POSITION);
		double unit = ParseFastaByHapType6.getUnit(exonSize);
		
		int num = new Double(exonSize/unit).intValue();
		int x=0;
		String index=null;
		
		for(int i=1;i<=num;i++)
		{
			x = Math.round(new Float((new Double(bufferedImage.getWidth())/new Double(length)) * unit *i));
			index = new Double(unit*i).intValue()+"";
			graphics2D.drawLine( x, yBase - IMAGE_SEQUENCE_POSITION, x, yBase - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		
			// Omits the last tick's label when less than half a unit remains before the end label.
			// With exonSize 546 and unit 100, 46 < 50, so "500" is not written.
			if(i<num || (i==num && length-unit*num >= unit/2))
				graphics2D.drawString( index, x, yBase - INDEX_POSITION);
		}
		
	}
	
	
	/**
	 * Runs the aligner with -masklevel 101, keeps each read's top-scoring hits, and splits the
	 * reads between the two types.
	 */
	private static Map<String, List<OneMatch>>  seqReadsByType(File fastaFile, File hapFile, String type1, String type2) throws Exception {
		
		File matchResult = runDetailedCrossMatch1(fastaFile, hapFile);
		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		
		System.out.println("filteredResult...");
		List<Integer> filteredResult = filterResult(lines);
		
		System.out.println("done filteredResult... "+filteredResult.size());
		
		System.out.println("ParseResult...");
		Map<String, Map<String, OneMatch>> result = ParseResult(lines, filteredResult,fastaFile);
		System.out.println("Done ParseResult...");
		
	
	
		return assignReadsByType(result, fastaFile, type1, type2);
	}
	
	/**
	 * Keeps every pair under its type. A single strand is kept only if the other type has neither
	 * a full pair for the same name nor a hit with a lower mismatch value. Every type in result
	 * gets an entry, even an empty one.
	 */
	private static Map<String, List<OneMatch>> assignReadsByType( Map<String, Map<String, OneMatch>> result, File fastaFile, String type1, String type2) {

		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<>();
		for(String type:result.keySet())
		{
			Map<String, OneMatch> matches = result.get(type);
			
			//get a list of one match
			List<OneMatch> effectiveMatches = new ArrayList<>();
			int count = 0;
			int pairCount = 0;
			for(OneMatch match:matches.values())
			{
				if(match.isForwardExist() && match.isReverseExist())
				{
					effectiveMatches.add(match);
					count += 2;
					pairCount++;
				}
				else
				{
					//single reads only count if the other type has neither the pair nor a better match
					if(  (!otherTypeHasThisAsPair(match, result.get(type.equals(type1)?type2:type1))) && (!otherTypeHasBetterMatch(match, result.get(type.equals(type1)?type2:type1)))  )
					{
						count++;
						effectiveMatches.add(match);
					}
				}
			}
		
			effectiveMatchesByType.put(type, effectiveMatches);
			System.out.println(type+" all reads count="+count+" pairs="+pairCount);
			 
		}	
		

		for(String type:result.keySet())
		{
			System.out.println("------------"+type+"------------");
			for(OneMatch match:result.get(type).values())
				System.out.println(match.getName()+" "+match.isForwardExist()+" "+match.isReverseExist());

		}

		return effectiveMatchesByType;
	}

	/**
	 * Compares the higher of forward and reverse mismatch on each side. This match is worse when
	 * its value is larger: 2.5 against 1.0 returns true, while equal values return false and the
	 * read stays in both types.
	 */
	private static boolean otherTypeHasBetterMatch(OneMatch match, Map<String, OneMatch> map) {
		if(map==null)
			return false;
		if(map.containsKey(match.getName()))
		{
			System.out.println("checking........222 "+match.getName()+" "+map.containsKey(match.getName())+" "+Math.max(match.getForwardMisMatch(), match.getReverseMisMatch())+" "+Math.max(map.get(match.getName()).getForwardMisMatch(), map.get(match.getName()).getReverseMisMatch()));
			if(Math.max(match.getForwardMisMatch(), match.getReverseMisMatch()) > Math.max(map.get(match.getName()).getForwardMisMatch(), map.get(match.getName()).getReverseMisMatch()))
			{
				System.out.println("here;;;;;;;;;;;;;;;;;;:");
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when the other type holds both strands for the same read name.
	 */
	private static boolean otherTypeHasThisAsPair(OneMatch match, Map<String, OneMatch> map) {
		if(map==null)
			return false;
		
		System.out.println("checking........222 "+match.getName()+" "+map.containsKey(match.getName()));
		
		
			if(map.containsKey(match.getName()) && map.get(match.getName()).isForwardExist() && map.get(match.getName()).isReverseExist())
				return true;
		
		return false;
	}

	/**
	 * Walks the discrep-list output. A hit line opens a record only if its line number was kept by
	 * filterResult. The 5-field lines that follow are attached to that record until the next hit
	 * line. A rejected hit line clears the state, so its discrepancy lines are ignored.
	 */
	private static Map<String, Map<String, OneMatch>> ParseResult(String[] lines, List<Integer> filteredResult, File fastaFile) throws Exception {
		int lineCount = 0;
		
		Map<String, Map<String, OneMatch>> result = new HashMap<>();
		
		boolean startRecord = false;
		
		OneMatch aMatch = null;
		String fullName = null;
		for (String line : lines) {
			
			lineCount++;
			
			// only record those good matches and not for those bad match
			if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >=12)
			{
				
				// Line numbers start at 1 and count every line, exactly as in filterResult, so the
				// two numberings agree.
				if(filteredResult.contains(lineCount))
				{
					startRecord = true;
					String[] items = line.trim().split("\\s+");
					fullName = items[4].trim();
					aMatch=populateAmatch(fastaFile, result, line);
				}
				else
				{
					startRecord = false;
					aMatch = null;
					fullName = null;
					continue;     // skip this block, because possibly not good.
				}
			
			}
			else
			{
				if(startRecord  && line.trim().split("\\s+").length ==5)
				{
					populateDiscrepency(aMatch, line, fullName);
					
				}
			}
		}
		
		return result;
		
		
	}
		
	private static void populateDiscrepency(OneMatch match, String line, String fullName) {
		
		String[] items = line.trim().split("\\s+");
		if (items[0].charAt(0) == 'S' || items[0].charAt(0) == 'I' || items[0].charAt(0) == 'D')
		{
			Discrepancy dis = generateDiscrepancy(items);
			
			if(match.getForwardFullName() != null && match.getForwardFullName().equals(fullName))
			{
				match.addForDiscrepencies(dis);
			}
			else if( (match.getReverseFullName() !=null) && match.getReverseFullName().equals(fullName))
			{
				match.addRevDiscrepencies(dis);
			}
			else
				System.out.println("error in parsing discrep !!!!!!!!!!!!");
		}
	}

	/**
	 * A first field longer than one character yields a count parsed from its third character on,
	 * so "I-2" gives count 2. Otherwise the count is 1.
	 */
	private static Discrepancy generateDiscrepancy(String[] item) {
		
		int count = 1;
		if(item[0].trim().length()>1)
			count = new Integer(item[0].trim().substring(2));
		String base  = item[2].trim().substring(0, item[2].indexOf("("));  // the base field carries the base and the quality score in ()
		int qual = new Integer(item[2].trim().substring(item[2].indexOf("(")+1, item[2].indexOf(")")));
		
		Discrepancy dis= new Discrepancy(item[0].charAt(0), count, new Integer(item[1]), base, qual, new Integer(item[3]), item[4].trim());
		return dis;
	}

	/**
	 * Finds or creates the OneMatch for this read under its target type and fills the forward or
	 * reverse fields from the hit line. The result map is keyed by type and then by name.
	 */
	private static OneMatch populateAmatch(File fastaFile, Map<String, Map<String, OneMatch>> result, String line) {
		
		String[] items = line.trim().split("\\s+");
		String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
		
		// The last two characters are removed from the generated name, so both mates share one
		// OneMatch.
		String name = thisRead.substring(0, thisRead.length()-2);
		
		String fullName = items[4].trim();
		
		// A "C" in field 8 marks a complemented hit; the target name then moves to field 9, and
		// the later fields shift by one.
		boolean isRevComp = items[8].trim().equals("C")?true:false;
		
		String type = isRevComp?items[9].trim():items[8].trim();

		
		if(!result.containsKey(type))
			result.put(type, new HashMap<>());
		
		Map<String, OneMatch> matches = result.get(type);
		
		if(!matches.containsKey(name))
		{
			OneMatch aMatch = new OneMatch();
			aMatch.setName(name);
			matches.put(name, aMatch);
		}
		
		OneMatch aMatch = matches.get(name);

	
		if(isRevComp)
		{
			aMatch.setReverseExist(true);
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			// For complemented hits, the target start is read from field 12 and the end from field
			// 11, so start stays the smaller coordinate.
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
			aMatch.setReverseMisMatch(Double.valueOf(items[1].trim()));
		}
		else
		{
			aMatch.setForwardExist(true);
			aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
			aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
			aMatch.setForwardFullName(fullName);
			aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
			aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
			aMatch.setForwardMisMatch(Double.valueOf(items[1].trim()));
		}
		
		return aMatch;
	}

	/**
	 * Returns the 1-based line numbers of hit lines to keep. For each read name it keeps every hit
	 * sharing that read's top score, so scores 300, 300 and 250 keep both 300 lines.
	 */
	private static List<Integer> filterResult(String[] lines) throws Exception {
		List<Integer>  results = new ArrayList<>();
	
		Map<String, Map<Integer, List<Integer>>> groupedMap = new LinkedHashMap<>();
		int lineCount=0;
		for(String line: lines)
		{
			
			lineCount++;
			
			if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >=12)
			{
				String[] items = line.trim().split("\\s+");
	
				String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());

				if(!groupedMap.containsKey(thisRead))
					groupedMap.put(thisRead, new HashMap<>());
				
				Integer score = Integer.valueOf(items[0].trim());
				
				if(!groupedMap.get(thisRead).containsKey(score))
					groupedMap.get(thisRead).put(score, new ArrayList<>());
				
				groupedMap.get(thisRead).get(score).add(lineCount);
			}
		}
		
		//keep only the lines with the highest score of each read
		for(String read:groupedMap.keySet())
		{
			
			Map<Integer, List<Integer>> scoreMap = groupedMap.get(read);
			Object[] num = scoreMap.keySet().toArray();
			Arrays.sort(num);
			results.addAll(scoreMap.get(num[num.length-1]));
		}
		return results;
	}

	/**
	 * Runs through bash -c so that the shell redirect writes stdout to the temp file. The exit
	 * value is only printed, and the file is returned either way.
	 */
	private static File runDetailedCrossMatch1(File fastaFile, File hapFile) throws Exception {
		
		File tmpFile = File.createTempFile("out", "txt");
		tmpFile.deleteOnExit();
		String cmd    = "/genome/bin/cross_match -masklevel 101 "+fastaFile.getAbsolutePath()+" "+hapFile.getAbsolutePath()+" > "+tmpFile.getAbsolutePath();
		String cmdarray[] = new String[] {"bash", "-c", cmd};
		
		SystemCommand command = new SystemCommand(cmdarray, null, false);
		System.out.println("running cross_match...");
		command.makeItSo();
		System.out.println("done cross_match... command.getExitValue() : "+command.getExitValue());
		
		return tmpFile;
	}

	/**
	 * Same as the run above but with -discrep_lists; its output feeds the three-argument
	 * ParseResult, which reads the discrepancy lines after each hit.
	 */
	private static File runDetailedCrossMatch2(File fastaFile, File hapFile) throws Exception {
		
		File tmpFile = File.createTempFile("out", "txt");
		tmpFile.deleteOnExit();
		String cmd    = "/genome/bin/cross_match  -discrep_lists "+fastaFile.getAbsolutePath()+" "+hapFile.getAbsolutePath()+" > "+tmpFile.getAbsolutePath();
		String cmdarray[] = new String[] {"bash", "-c", cmd};
		
		SystemCommand command = new SystemCommand(cmdarray, null, false);
		System.out.println("running cross_match..."+cmd);
		command.makeItSo();
		System.out.println("done cross_match... command.getExitValue() : "+command.getExitValue());
		
		return tmpFile;
	}

	/**
	 * Writes a FASTA with type1 first and type2 second unless type2 is "NA". getExonSize and
	 * getHapSeq rely on that first record.
	 */
	private static File createGeneFile(Map<String, String> allHapSeq, String type1, String type2 ) throws Exception {
		File tmpFile = File.createTempFile("gene", "fa");
		tmpFile.deleteOnExit();
		//get genes
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(type1).append("\n");
		builder.append(allHapSeq.get(type1)).append("\n");
		
		if(!type2.equals("NA"))
		{
			builder.append(">").append(type2).append("\n");
			builder.append(allHapSeq.get(type2)).append("\n");
		}
		FileManager.writeTextFile(tmpFile, builder.toString(), true);

		return tmpFile;
	}

	/**
	 * Replaces the locus in the gene file with the requested type sequences, aligns all reads, and
	 * keeps the names assigned to type1 or type2. getOrDefault gives an empty list when a type
	 * received no reads.
	 */
	private static File getReadFileForTypes(File fastaFile, File geneFile, Map<String, String> allHapSeq, String type1, String type2, String locusInfo) throws Exception {
		File tempGeneFile = createTempGeneFile(geneFile, allHapSeq, type1, type2, locusInfo);
		
		Map<String, List<String>> resultByType = getReadsByGene(fastaFile, tempGeneFile);
		
		for(String gene:resultByType.keySet())
		{
			System.out.println(gene+" : "+resultByType.get(gene).size());
		}
		List<String> list = new ArrayList<>();
		
		list.addAll(resultByType.getOrDefault(type1, new ArrayList<>()));
		
		if(!type2.equals("NA"))
			list.addAll(resultByType.getOrDefault(type2, new ArrayList<>()));
		
		File newFasta =  createReadsFile(list, fastaFile);
		
		return newFasta;
	}

	/**
	 * Copies two-line records whose header begins with '>' plus LABEL and whose name, minus its
	 * last two characters, is in list. Each sequence must sit on the single line right after its
	 * header.
	 */
	private static File createReadsFile(List<String> list, File fastaFile) throws Exception {
		
		File tmpFile = File.createTempFile("read", "fa");
		tmpFile.deleteOnExit();
		
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		
		StringBuilder builder = new StringBuilder();
		for(int i=0;i<lines.length;i++)
		{
			String line = lines[i].trim();
			if(line.startsWith(">"+LABEL))
			{
				String name = line.trim().substring(1, line.trim().length()-2);
				if(list.contains(name))
				{
					builder.append(line).append("\n");
					builder.append(lines[i+1]).append("\n");
				}
				// Skips the sequence line whether or not the record was copied, so it is never
				// mistaken for a header.
				i++;
			}
		}
		
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		
		return tmpFile;
	}

	/**
	 * Plain alignment whose stdout is returned as a string; each read name then receives a single
	 * type.
	 */
	public static Map<String, List<String>> getReadsByGene(File fastaFile, File hapFile) throws Exception{
		
		String matchResult = runCrossMatch(fastaFile, hapFile);
		Map<String, OneMatch> result = ParseResult(matchResult);
		Map<String, List<String>> resultByType = orgnizeResult(result);
		
		return resultByType;
	}
	
	
	
	/**
	 * When both mates agree, that type is used. Otherwise the mate with the strictly lower
	 * mismatch value decides: 1.2 forward against 0.8 reverse picks the reverse type, and a tie
	 * also picks reverse.
	 */
	private static Map<String, List<String>> orgnizeResult(Map<String, OneMatch> result) throws Exception {
		
		Map<String, List<String>> resultByType = new HashMap<>();
		for(String name : result.keySet())
		{
			OneMatch aMatch = result.get(name);
				String type = null;
				if(aMatch.isForwardExist() && aMatch.isReverseExist())
				{
					String type1 = aMatch.getForwardType();
					String type2 = aMatch.getReverseType();
					
					if(type1.equals(type2))
						type = type1;
					else
					{
						if(aMatch.getForwardMisMatch() <aMatch.getReverseMisMatch())
							type = type1;
						else
							type = type2;
					}
				}
				else if(aMatch.isForwardExist())
					type = aMatch.getForwardType();
				else	
					type = aMatch.getReverseType();
			
			if(! resultByType.containsKey(type))
				resultByType.put(type, new ArrayList<>());
			
			resultByType.get(type).add(name);
		}
		
		return resultByType;
		
	}

	/**
	 * Keys matches by the full read name minus its last two characters, so both mates merge into
	 * one OneMatch. A later hit for the same name and strand overwrites the earlier one.
	 */
	private static Map<String, OneMatch> ParseResult(String matchResult) {
		
		String[] lines = matchResult.split("\n");
		
		Map<String, OneMatch> result = new HashMap<>();
		
		for(String line : lines)
		{
			if(line.indexOf(LABEL)<=0 || line.trim().split("\\s+").length <12)
				continue;
			
			//parse type and read name
			String[] items = line.trim().split("\\s+");
			
			String thisRead = items[4].trim();
			String name = thisRead.substring(0, thisRead.length()-2);
			
			if(!result.containsKey(name))
			{
				OneMatch aMatch = new OneMatch();
				aMatch.setName(name);
				result.put(name, aMatch);
			}
			
			OneMatch aMatch = result.get(name);
			
			boolean isRevComp = items[8].trim().equals("C")?true:false;
			String type = isRevComp?items[9].trim():items[8].trim();
			
			if(isRevComp)
			{
				aMatch.setReverseExist(true);
				aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
				aMatch.setReverseMisMatch(Double.valueOf(items[1].trim()));
				aMatch.setReverseType(type);
			}
			else
			{
				aMatch.setForwardExist(true);
				aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
				aMatch.setForwardMisMatch(Double.valueOf(items[1].trim()));
				aMatch.setForwardType(type);
			}

		}
		return result;
		
	}

	private static String runCrossMatch(File fastaFile, File hapFile) {
		String cmd    = "/genome/bin/cross_match "+fastaFile.getAbsolutePath()+" "+hapFile.getAbsolutePath();
		String data = OsHelper.excuteCommand(cmd);
		return data;
	}

	/**
	 * Copies every gene from geneFile but swaps the locus entry for type1 and, unless type2 is
	 * "NA", type2. Prints an error and returns null when a requested type has no sequence.
	 */
	private static File createTempGeneFile(File geneFile, Map<String, String> allHapSeq, String type1, String type2, String locusInfo) throws Exception {
		
		File tmpFile = File.createTempFile("gene", "fa");
		tmpFile.deleteOnExit();
		//get genes
		Map<String, String> genes = getAllGenes(geneFile);
	
		StringBuilder builder = new StringBuilder();
		for(String gene:genes.keySet())
		{

			//replace the locus with the sequences of the requested types
			if(gene.equals(locusInfo))
			{
				String type1Seq = allHapSeq.get(type1);
				if(type1Seq == null)
				{
					System.err.println("Invalid Type name : "+type1+" please use exact type name in ruleset file!");
					return null;
				}
				builder.append(">").append(type1).append("\n");
				builder.append(type1Seq).append("\n");
				
				if(!type2.equals("NA"))
				{	
					String type2Seq = allHapSeq.get(type2);
					if(type2Seq == null)
					{
						System.err.println("Invalid Type name : "+type2+" please use exact type name in ruleset file or NA for no type!");
						return null;
					}
					
					builder.append(">").append(type2).append("\n");
					builder.append(type2Seq).append("\n");
				}
				continue;
			}
			builder.append(">").append(gene).append("\n");
			builder.append(genes.get(gene)).append("\n");
		}
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		
		return tmpFile;
	}
	
	/**
	 * The key is the header's first whitespace-separated token without '>', and the value is the
	 * trimmed next line. A duplicate key keeps the later sequence, and a header on the final line
	 * is never read.
	 */
	public static Map<String, String> getAllGenes(File file) throws IOException
	{
		Map<String, String> map = new HashMap<>();
		
		String[] data = FileManager.readTextFile(file).split("\n");
		for(int i=0 ;i<data.length-1;i++)
			if(data[i].trim().startsWith(">"))
				map.put(data[i].split("\\s+")[0].substring(1), data[i+1].trim());
		
		return map;
	}
	

}
