/*
 * Types each sample's paired reads against haplotype reference sequences and reports per-type
 * coverage of exons 2 and 3. For every reference file, startType collapses ambiguous names into
 * group names, aligns the sample FASTA with an external cross_match run, and keeps only the
 * top-scoring lines of each read. It then folds forward and reverse hits into one OneMatch per
 * read stem and per type. output and fillMatchStatistics split these matches into exon 2, exon 3
 * and exon 2+3 statistics, which feed both a ranked text summary and a JPEG with one panel per
 * type. All reports for one run go into the StringBuilders passed down from startType.
 */
package fileOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import misc.FileManager;
import misc.OsHelper;

/**
 * Holds only static state and methods; the constants below set alignment thresholds and the pixel
 * layout of the stacked image panels.
 */
public class ParseFastaByHapTypeABC {
	
	
	/**
	 * output returns true when no type reaches this many effective read pairs.
	 */
	private static final int MIN_HIT=10;
	/**
	 * Passed as the -minscore option of the alignment command.
	 */
	static int MIN_SCORE=80;
	/**
	 * An alignment line is parsed only when this text occurs after its first character.
	 */
	static String LABEL="000000";
	/**
	 * Suffix that replaces the last three characters (".fa") of a reference file name to find its
	 * ambiguity file, e.g. "X.fa" becomes "X-hap-amb.txt".
	 */
	static String HAP_AMB_TXT="-hap-amb.txt";
	/**
	 * A position counts as well covered when at least this many reads overlap it.
	 */
	static int COVERAGE_CUTOFF=8;
	/**
	 * Number of stacked panels in each image; types beyond this rank are reported but not drawn.
	 */
	static int IMAGE_TO_DRAW=10;
	/**
	 * Height of one panel; the full image is IMAGE_TO_DRAW panels tall.
	 */
	private static final int IMAGE_HEIGHT=1000;
	/**
	 * Offsets below are measured upward from the bottom of a panel (yBase).
	 */
	private static final int IMAGE_SEQUENCE_POSITION=450;
	private static final int IMAGE_WIDTH=1000;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT=10;
	private static final int INDEX_SPACE=16;
	private static final int INDEX_POSITION=424;
	private static final int LETTER_WIDTH=8;
	/**
	 * Pixel height a depth bar reaches when a position's count equals 1.5 times the scale.
	 */
	private static final int DEEPTH_HEIGHT=400;
	private static final int LABEL_POSITION=650;
	/**
	 * Upper bound on amplicon lines per panel, each drawn 4 pixels below the previous one.
	 */
	private static final int AMPLICON_TO_DRAW=100;
	private static final int AMPLICON_HEIGHT=400;
	private static String DRB1_07_SPECIFIC="TTCCTGTGGCAGGG";
	private static final int COUNT_CUTOFF=25;
	private static final int DRB1_07_STABLE_SIZE=22;
	private static String DRB1_07_SPECIFIC2="AAGTATAAGTGTCATTT";
	private static String DRB1_07_SPECIFIC3="TTCAACGGG";
	private static final int DRB1_07_STABLE_SIZE_EXTENSION=47;
	
	/**
	 * Exact type names checked by inExcludingList.
	 */
	private static final String[] DRB1_07_SPECIFIC23_EXCLUDING={"DRB1*07:22","DRB1*07:01:02","DRB1*07:21"};
	
	private static final int MIN_NUM_PAIRS_OUTPUT=5;
	private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT=5;

	/**
	 * Arguments in order: sample FASTA, directory of reference files, text report, image
	 * directory, sample name, exon boundary table; the summary is printed to standard output.
	 */
	public static void main(String[] args) throws Exception {
		File fastaFile=new File(args[0]);
		File hapTypeRoot=new File(args[1]);
		File outputFile=new File(args[2]);
		File outputImageDir=new File(args[3]);
		String name=new String(args[4]);
		File exonBoundaryFile=new File(args[5]);
		StringBuilder result=new StringBuilder();
		startType(fastaFile,hapTypeRoot,outputFile,outputImageDir,name,result,exonBoundaryFile);
		System.out.println(result.toString());
		
	}

	/**
	 * Processes every reference file in hapTypeRoot in directory-listing order, appending a
	 * detailed table to builder and one summary line per reported type to resultSummary. The
	 * detailed table is written to outputFile only after all references are done. Exon boundaries
	 * are read once and shared by every reference.
	 */
	public static void startType(File fastaFile, File hapTypeRoot, File outputFile,File outputImageDir,String name,StringBuilder resultSummary,File exonBoundaryFile) throws Exception {
		StringBuilder builder=new StringBuilder();
		Map<String,Map<Integer,MatchUnit>> exons=parseExons(exonBoundaryFile);
		for (File hapFile:hapTypeRoot.listFiles()){
			// Any name ending in "fa" is accepted, including ".fa" and ".fasta".
			if (!hapFile.getName().endsWith("fa")){
				continue;
			}
			// The ambiguity file is optional; without it every reference record keeps its own
			// name.
			File hapAmbFile=new File(hapTypeRoot,hapFile.getName().substring(0,hapFile.getName().length()-3)+HAP_AMB_TXT);
			Map<String,String> hapNames=new HashMap<String,String>();
			if (hapAmbFile.exists()){
				System.out.println("parse hap amb file "+hapAmbFile.getName());
				populateHapAmbNames(hapNames,hapAmbFile);
			}
			builder.append("\n---------"+hapFile.getName());
			resultSummary.append("\n");
			File tmpFile=organizeFastaByHap(hapNames,hapFile,builder);
			
			// The exon size is the length of the first sequence in the rewritten file (its second
			// line), so the file needs at least one record. This length scales every x coordinate
			// in the image.
			int exonSize=FileManager.readTextFile(tmpFile).split("\n")[1].trim().length();
			builder.append(" exon size="+exonSize+"\n");
			builder.append("Hap Type\t").append("#Pairs Perfect Match Exon 2\t").append("Average Amplicon Size\t").append("#Positions w >=8x Coverage\t").append("#Pairs Completely Cover Exon2\t");
			builder.append("#Pairs Perfect Match Exon 3\t").append("Average Amplicon Size\t").append("#Positions w >=8x Coverage\t").append("#Pairs Completely Cover Exon3\t");
			builder.append("#Pairs Perfect Match Exon 2+3\t").append("Average Amplicon Size\n");
			// The image is named after the sample and the part of the reference file name before
			// the first dot.
			File outputImage=new File(outputImageDir,name+"-"+hapFile.getName().split("\\.")[0]+".jpg");
			String matchResult=runCrossMatch(fastaFile,tmpFile);
			List<String> filteredResult = filterResult(matchResult);
			// Pipeline order matters: filterResult keeps each read's best-scoring lines, and
			// ParseResult then pairs them by read stem.
			Map<String, Map<String, OneMatch>> result=ParseResult(filteredResult);		
			// Round 0 is passed, so only reads with both a forward and a reverse hit are counted.
			// The upper-cased file stem is the gene key for the exon table.
			output(result,hapFile,0,builder,exonSize,outputImage,resultSummary,hapFile.getName().split("\\.")[0].toUpperCase(),name,exons);	
			
		}
		FileManager.writeTextFile(outputFile, builder.toString(),true);
	}
	
	/**
	 * Reads a whitespace table of gene, exon number, start and end, and builds gene to exon number
	 * to span. Lines with fewer than four fields are skipped. Non-numeric values make
	 * Integer.valueOf throw. A repeated gene and exon number replaces the earlier span.
	 */
	private static Map<String, Map<Integer, MatchUnit>> parseExons(File exonFile) {
		Map<String, Map<Integer, MatchUnit>> exons=new LinkedHashMap<String, Map<Integer, MatchUnit>>();
		String[] data=FileManager.readTextFile(exonFile).split("\n");
		for (String line:data){
			// The gene column must match the upper-cased reference file stem for
			// fillMatchStatistics to find it.
			String[] items=line.trim().split("\\s+");
			if (items.length<4){
				continue;
			}
			String gene=items[0].trim();
			if (!exons.containsKey(gene)){
				exons.put(gene, new LinkedHashMap<Integer, MatchUnit>());
			}
			int exonNum=Integer.valueOf(items[1]);
			int exonStart=Integer.valueOf(items[2]);
			int exonEnd=Integer.valueOf(items[3]);
			MatchUnit unit=new MatchUnit(exonStart,exonEnd);
			exons.get(gene).put(new Integer(exonNum), unit);
			
		}
		
		
		return exons;
	}

	/**
	 * Keeps, for each read, only the alignment lines that carry that read's highest score. Lines
	 * need at least 12 fields, must contain LABEL after their first character, and need "0.00" in
	 * fields 1 to 3. For example, a read with lines scoring 90, 120 and 120 keeps both 120 lines,
	 * and ties may point at different types.
	 */
	private static List<String> filterResult(String matchResult) {
		List<String> results=new ArrayList<String>();
		Map<String,Map<Integer,List<String>>> groupedMap=new LinkedHashMap<String,Map<Integer,List<String>>>();
		String[] lines=matchResult.split("\n");
		Map<String,String> name2Qual=new HashMap<String,String>();
		for (String line:lines){
			if (line.indexOf(LABEL)>0 && line.trim().split("\\s+").length>=12){
				String[] items=line.trim().split("\\s+");
				if (!items[1].equals("0.00") || !items[2].equals("0.00") || !items[3].equals("0.00")){
					continue;
				}
				
				// Grouping uses the full generated read name, so the two reads of a pair are
				// filtered independently here.
				String thisRead=ConvertFastaQdataMiSeq.generateName(items[4].trim());
				
				if (!groupedMap.containsKey(thisRead)){
					groupedMap.put(thisRead, new HashMap<Integer,List<String>>());
				}
				Integer score=Integer.valueOf(items[0].trim());
				if (!groupedMap.get(thisRead).containsKey(score)){
					groupedMap.get(thisRead).put(score, new ArrayList<String>());
				}
				groupedMap.get(thisRead).get(score).add(line.trim());
				
			}
		}
		for (String read:groupedMap.keySet()){
			Map<Integer,List<String>> scoreMap=groupedMap.get(read);
			// The keys are Integers, so Arrays.sort orders them numerically and the last entry is
			// the top score.
			Object[] num=scoreMap.keySet().toArray();
			Arrays.sort(num);
			results.addAll(scoreMap.get(num[num.length-1]));
	
		}
		return results;
	}

	/**
	 * Rewrites a reference FASTA into a temp file, renaming grouped records to their group name
	 * and writing only the first record met for each group. Each header must be followed directly
	 * by its full sequence on one line. Ungrouped records are copied as they are.
	 */
	private static File organizeFastaByHap(Map<String,String> hapAmbNames,File fastaFile, StringBuilder log) throws Exception{
		File tmpFn=File.createTempFile("seq", "fasta");
		StringBuilder builder=new StringBuilder();
		List<String> existAmbTypes=new ArrayList<String>();
		String[] lines=FileManager.readTextFile(fastaFile).split("\n");
		for (int i=0;i<lines.length;i++){
			if (lines[i].trim().length()==0 || !lines[i].trim().startsWith(">")){
				continue;
			}
			String name=lines[i].trim().substring(1);
			String sequence=lines[i+1].trim();
			if (!hapAmbNames.containsKey(name)){
				builder.append(lines[i].trim()).append("\n");
				builder.append(sequence).append("\n");
			}else{
				String gname=hapAmbNames.get(name);
				if (!existAmbTypes.contains(gname)){
					builder.append(">").append(gname).append("\n");
					builder.append(sequence).append("\n");
					existAmbTypes.add(gname);
				}
			}
		}
		FileManager.writeTextFile(tmpFn, builder.toString(),true);
		return tmpFn;
	}

	
	/**
	 * Fills member-to-group names from lines of the form "group member1 member2 ...". A member
	 * listed on several lines ends up under the last group. A line with only a group name adds
	 * nothing.
	 */
	private static void populateHapAmbNames(Map<String,String> hapNames, File hapAmbFile) {
		String[] lines=FileManager.readTextFile(hapAmbFile).split("\n");
		for (String line:lines){
			if (line.trim().length()==0)
				continue;
			line=line.trim();
			String[] items=line.trim().split("\\s+");
			String gname=items[0].trim();
			for (int i=1;i<items.length;i++){
				hapNames.put(items[i].trim(), gname);
			}
			
		}
		
	}

	/**
	 * Selects effective matches per type, builds their statistics, ranks types with summaryResult
	 * and writes the table rows and one image. Round 0 requires both reads of a pair; any later
	 * round accepts either read alone. The largest per-type pair count becomes the vertical scale
	 * of every depth plot. Returns whether that count is below MIN_HIT, and true when no type has
	 * matches.
	 */
	private static boolean output(Map<String, Map<String, OneMatch>> result, File hapFile, int roundNum,
			StringBuilder builder,int exonSize, File outputImage, StringBuilder resultSummary,String locus,
			String sample, Map<String, Map<Integer, MatchUnit>> exons) {
		Map<Integer,List<String>> orgnizedTypes=new HashMap<Integer,List<String>>();
		Map<String,List<OneMatch>> effectiveMatchesByType=new HashMap<String,List<OneMatch>>();
		Map<String,List<MatchStatistics>> matchStatisticsList=new HashMap<String,List<MatchStatistics>>();
		for (String type:result.keySet()){
			Map<String,OneMatch> matches=result.get(type);
			List<OneMatch> effectiveMatches=new ArrayList<OneMatch>();
			int count=0;
			for (OneMatch match:matches.values()){
				if (roundNum==0 && match.isForwardExist() && match.isReverseExist()){
					effectiveMatches.add(match);
					count++;
				}else if (roundNum>0 && (match.isForwardExist()||match.isReverseExist())){
					effectiveMatches.add(match);
					count++;
				}
			}
			if (count>0){
				effectiveMatchesByType.put(type, effectiveMatches);
				System.out.println("round "+roundNum+" type= "+type+" "+effectiveMatches.size());
				// Each list holds exon 2, exon 3 and exon 2+3 statistics, always in that order.
				matchStatisticsList.put(type,fillMatchStatistics(effectiveMatches, exonSize,roundNum, exons.get(locus)));
				System.out.println(matchStatisticsList.get(type).get(0).getNumPairsPerfect()+" "+matchStatisticsList.get(type).get(1).getNumPairsPerfect()+" "+matchStatisticsList.get(type).get(2).getNumPairsPerfect());
				// Types are bucketed by pair count only so that the sorted keys expose the largest
				// count as num[num.length-1].
				if (!orgnizedTypes.containsKey(count)){
					orgnizedTypes.put(count, new ArrayList<String>());
				}
				orgnizedTypes.get(count).add(type);
			}
		}
		List<String> types=summaryResult(resultSummary,matchStatisticsList,exonSize,locus,sample);
		Object[] num=orgnizedTypes.keySet().toArray();
		Arrays.sort(num);
		BufferedImage bufferedImage=initializeBufferedImage(exonSize);
		Graphics2D graphics2D=initializeGraphics2D(bufferedImage);
		int count=0;
		// Only types chosen by summaryResult get a row and a panel, in its ranking order; count is
		// also the panel index.
		for (String t:types){
			if (roundNum==0){
				String info=t+"\t"+matchStatisticsList.get(t).get(0).format()+"\t"+matchStatisticsList.get(t).get(1).format()+"\t"+matchStatisticsList.get(t).get(2).format();
				
				builder.append(info);
				getStatistics(t,matchStatisticsList.get(t),effectiveMatchesByType.get(t),0,exonSize,bufferedImage,graphics2D,count,(Integer)num[num.length-1]);
				builder.append("\n");
				count++;
			}else{
				String info=t+"\t"+matchStatisticsList.get(t).get(0).format()+"\t"+matchStatisticsList.get(t).get(1).format()+"\t"+matchStatisticsList.get(t).get(2).format();
				builder.append(info);		
				getStatistics(t,matchStatisticsList.get(t),effectiveMatchesByType.get(t),1,exonSize,bufferedImage,graphics2D,count,(Integer)num[num.length-1]);
			
				builder.append("\n");
				count++;
			}
		}
		writeImageToFile(bufferedImage,outputImage);
		
	
		// num is empty when no type had an effective match.
		if (num.length==0 || ((Integer)num[num.length-1]).intValue()<MIN_HIT){
			return true;
		}else{
			return false;
		}	
		
		
	}

	/**
	 * Ranks types by how many exon 2 and exon 3 positions reach COVERAGE_CUTOFF, highest first,
	 * and appends one summary line per chosen type. Bands of equal coverage are taken whole while
	 * the band equals exonSize or fewer than two types have been taken. Walking stops at the first
	 * band below 30% of exonSize. For example, with exonSize 270 and bands 270 (one type), 250
	 * (two types) and 200, the 270 and 250 bands give three types, and 200 stops because three are
	 * already taken. Within a band, types with more exon 2+3 pairs come first.
	 */
	private static List<String> summaryResult(StringBuilder resultSummary, Map<String, List<MatchStatistics>> matchStatisticsList, int exonSize,String locus,String sample) {
		Map<String,MatchStatistics> orgByType=new HashMap<String,MatchStatistics>();
		Map<Integer, List<String>> orgnizedByExonCoverageTypes=new HashMap<Integer, List<String>>();
		List<String> types=new ArrayList<String>();
		for (String type:matchStatisticsList.keySet()){
			MatchStatistics matchStatistics2=matchStatisticsList.get(type).get(0);
			MatchStatistics matchStatistics3=matchStatisticsList.get(type).get(1);
			MatchStatistics matchStatistics23=matchStatisticsList.get(type).get(2);
			int totalGoodCoverage=matchStatistics2.getNumPosGoodCoverage()+matchStatistics3.getNumPosGoodCoverage();			
			if (!orgnizedByExonCoverageTypes.containsKey(totalGoodCoverage)){
				orgnizedByExonCoverageTypes.put(totalGoodCoverage, new ArrayList<String>());
			}
			orgnizedByExonCoverageTypes.get(totalGoodCoverage).add(type);
		}
		int count=0;
		Object[] num=orgnizedByExonCoverageTypes.keySet().toArray();
		Arrays.sort(num);
		for (int i=num.length-1;i>=0;i--){
			int c=(Integer)num[i];
			// The count check happens per band, so one band may push the total well past two.
			if (c==exonSize || count<2){
				if (c<0.3*exonSize)
					break;
				Map<Integer, List<String>> orgnizedByBigAmpliconMatches=new HashMap<Integer, List<String>>();
				for (String t:orgnizedByExonCoverageTypes.get(c)){
					if (!types.contains(t)){
						if (!orgnizedByBigAmpliconMatches.containsKey(matchStatisticsList.get(t).get(2).getNumPairsPerfect())){
							orgnizedByBigAmpliconMatches.put(matchStatisticsList.get(t).get(2).getNumPairsPerfect(), new ArrayList<String>());
						}
						orgnizedByBigAmpliconMatches.get(matchStatisticsList.get(t).get(2).getNumPairsPerfect()).add(t);
					}
				}
				Object[] num3=orgnizedByBigAmpliconMatches.keySet().toArray();
				Arrays.sort(num3);
				for (int j=num3.length-1;j>=0;j--){
					int z=(Integer)num3[j];
					for (String tt:orgnizedByBigAmpliconMatches.get(z)){
						resultSummary.append(sample).append("\t").append(locus).append("\t").append(tt).append("\t").append(matchStatisticsList.get(tt).get(0).format()).append(matchStatisticsList.get(tt).get(1).format()).append(matchStatisticsList.get(tt).get(2).format()).append("\n");
						types.add(tt);
						count++;
					}
				}
			}else{
				break;
			}
		}
		return types;
	}

	/**
	 * Turns matches into three MatchStatistics for exon 2, exon 3 and reads spanning both, and
	 * sets each match's coverage size for later drawing. exonUnit must hold spans for exons 2 and
	 * 3. Average sizes use integer division, e.g. sizes 270 and 271 average to 270.
	 */
	private static List<MatchStatistics> fillMatchStatistics(List<OneMatch> list, int exonSize, int rountNum,Map<Integer, MatchUnit> exonUnit) {
		List<MatchStatistics> allStatistics=new ArrayList<MatchStatistics>();
		MatchStatistics matchStatistics2=new MatchStatistics();
		MatchStatistics matchStatistics3=new MatchStatistics();
		MatchStatistics matchStatistics23=new MatchStatistics();
		MatchUnit unit2=exonUnit.get(2);
	
		// Position keys: exon 2 map runs 1..len2, exon 3 map runs from exon 3 start to exon 3 end,
		// and the 2+3 map runs 1..len2+len3. With exon 2 at 1-270 and exon 3 at 271-546, the keys
		// are 1..270, 271..546 and 1..546.
		Map<Integer, Integer> posCount2=initMap(unit2.getMatchEnd()-unit2.getMatchStart()+1,0);
		MatchUnit unit3=exonUnit.get(3);
		Map<Integer, Integer> posCount3=initMap(unit3.getMatchEnd()-unit3.getMatchStart()+1,unit3.getMatchStart()-1);
		Map<Integer, Integer> posCount23=initMap((unit2.getMatchEnd()-unit2.getMatchStart()+1)+(unit3.getMatchEnd()-unit3.getMatchStart()+1),0);
		int totalSize2=0;
		int totalCount2=0;
		int pairsWithCompleteCoverage2=0;
		int totalSize3=0;
		int totalCount3=0;
		int pairsWithCompleteCoverage3=0;
		int totalSize23=0;
		int totalCount23=0;
		int pairsWithCompleteCoverage23=0;
		for (OneMatch match:list){
			int fstart=match.getForwardTargetStart();
			int fend=match.getForwardTargetEnd();

			int rstart=match.getReverseTargetStart();
			int rend=match.getReverseTargetEnd();
			
			// Orders the two reads so that f is the one starting further left on the target.
			if (fstart>match.getReverseTargetStart()){
				fstart=match.getReverseTargetStart();
				fend=match.getReverseTargetEnd();
				rstart=match.getForwardTargetStart();
				rend=match.getForwardTargetEnd();
			}
			
			int size=0;

			if (rountNum==0){
				// The reads overlap, so the amplicon is the whole span. For example, f 1-150 and r
				// 120-270 give size 270, which counts as complete coverage when exon 2 is 1-270.
				if (fend>=rstart){
					size=rend-fstart+1;
					// A pair goes to the first exon whose ±5 window holds both outer ends;
					// anything else, such as a span over both exons, goes to the combined bucket.
					if (withinExon(fstart,rend,unit2)) {
						//one match belongs to only one exon
						addToPosCount(posCount2,fstart,rend);
						if (fstart==unit2.getMatchStart() && rend==unit2.getMatchEnd()){
							pairsWithCompleteCoverage2++;
						}
						totalSize2+=size;
						totalCount2++;
					}else if (withinExon(fstart,rend,unit3)){
						addToPosCount(posCount3,fstart,rend);
						if (fstart==unit3.getMatchStart() && rend==unit3.getMatchEnd()){
							pairsWithCompleteCoverage3++;
						}
						totalSize3+=size;
						totalCount3++;
					}else{
						addToPosCount(posCount23,fstart,rend);
						totalSize23+=size;
						totalCount23++;
					}
				}else{
					// There is a gap between the reads, so the size is the sum of both read
					// lengths and the gap gets no coverage. For example, f 1-100 and r 171-270
					// give 200. Complete coverage is never counted here.
					size=fend-fstart+1+(rend-rstart+1);
					if (withinExon(fstart,rend,unit2)) {
						addToPosCount(posCount2,fstart,fend);
						addToPosCount(posCount2,rstart,rend);
						totalSize2+=size;
						totalCount2++;
					}else if (withinExon(fstart,rend,unit3)){
						addToPosCount(posCount3,fstart,fend);
						addToPosCount(posCount3,rstart,rend);
						totalSize3+=size;
						totalCount3++;
					}else{
						addToPosCount(posCount23,fstart,fend);
						addToPosCount(posCount23,rstart,rend);
						totalSize23+=size;
						totalCount23++;
					}
				}
				match.setCoverageSize(size);
				
			}else{
				// With either read alone allowed, each present read is placed in an exon on its
				// own. A read fitting neither exon is printed and left out of all counts and of
				// the coverage size.
				int thisSize=0;
				if (match.isForwardExist()){
					size=fend-fstart+1;
					if (withinExon(fstart,fend,unit2)) {
						addToPosCount(posCount2,fstart,fend);
						totalSize2+=size;
						thisSize+=size;
						totalCount2++;
					}else if (withinExon(fstart,fend,unit3)){
						addToPosCount(posCount3,fstart,fend);
						totalSize3+=size;
						thisSize+=size;
						totalCount3++;
					}else{
						System.out.println("can't locate "+fstart+" "+fend);
					}
				}
				if (match.isReverseExist()){
					size=rend-rstart+1;
					if (withinExon(rstart,rend,unit2)) {
						addToPosCount(posCount2,rstart,rend);
						totalSize2+=size;
						thisSize+=size;
						totalCount2++;
					}else if (withinExon(rstart,rend,unit3)){
						addToPosCount(posCount3,rstart,rend);
						totalSize3+=size;
						thisSize+=size;
						totalCount3++;
					}else{
						System.out.println("can't locate "+rstart+" "+rend);
					}
	
				}
				match.setCoverageSize(thisSize);					
			}
		}

		if (totalCount2>0){
			matchStatistics2.setAverageAmpliconSize(totalSize2/totalCount2);
		}
		if (totalCount3>0){
			matchStatistics3.setAverageAmpliconSize(totalSize3/totalCount3);
		}
		if (totalCount23>0){
			matchStatistics23.setAverageAmpliconSize(totalSize23/totalCount23);
		}

		List<Integer> firmPos2=new ArrayList<Integer>();
		List<Integer> firmPos3=new ArrayList<Integer>();
		List<Integer> firmPos23=new ArrayList<Integer>();

		// A position counts as well covered at COVERAGE_CUTOFF or more overlapping reads.
		for (int pos:posCount2.keySet()){
			if (posCount2.get(pos)>=COVERAGE_CUTOFF){
				firmPos2.add(pos);
			}
		}
		for (int pos:posCount3.keySet()){
			if (posCount3.get(pos)>=COVERAGE_CUTOFF){
				firmPos3.add(pos);
			}
		}
		for (int pos:posCount23.keySet()){
			if (posCount23.get(pos)>=COVERAGE_CUTOFF){
				firmPos23.add(pos);
			}
		}

		matchStatistics2.setPosCount(posCount2);
		matchStatistics2.setNumPosGoodCoverage(firmPos2.size());
		matchStatistics2.setNumPairsCompletelyCoverExon(pairsWithCompleteCoverage2);
		matchStatistics2.setExonSize(unit2.getMatchEnd()-unit2.getMatchStart()+1);
		matchStatistics2.setNumPairsPerfect(totalCount2);

		matchStatistics3.setPosCount(posCount3);
		matchStatistics3.setNumPosGoodCoverage(firmPos3.size());
		matchStatistics3.setNumPairsCompletelyCoverExon(pairsWithCompleteCoverage3);
		matchStatistics3.setExonSize(unit3.getMatchEnd()-unit3.getMatchStart()+1);
		matchStatistics3.setNumPairsPerfect(totalCount3);

		matchStatistics23.setPosCount(posCount23);
		matchStatistics23.setNumPosGoodCoverage(firmPos23.size());
		matchStatistics23.setNumPairsCompletelyCoverExon(pairsWithCompleteCoverage23);
		matchStatistics23.setExonSize((unit2.getMatchEnd()-unit2.getMatchStart()+1)+(unit3.getMatchEnd()-unit3.getMatchStart()+1));
		matchStatistics23.setNumPairsPerfect(totalCount23);
	
		allStatistics.add(matchStatistics2);
		allStatistics.add(matchStatistics3);
		allStatistics.add(matchStatistics23);
		
		return allStatistics;
	}

	/**
	 * True when both positions lie within 5 bases outside the exon bounds or anywhere inside them.
	 * For exon 1-270, that is -4..275.
	 */
	private static boolean withinExon(int fstart, int rend, MatchUnit unit) {
		if (fstart>=unit.getMatchStart()-5 && fstart<=unit.getMatchEnd()+5 && rend>=unit.getMatchStart()-5 && rend<=unit.getMatchEnd()+5){
			return true;
		}else{
			return false;
		}
	
	}

	/**
	 * Builds the text label and draws the sequence bar, depth plot and amplicons into panel
	 * imageCount. Panels at or beyond IMAGE_TO_DRAW are skipped because the image holds only that
	 * many.
	 */
	private static void getStatistics(String hap,List<MatchStatistics> matchStatistics, List<OneMatch> list, int rountNum,int exonSize,BufferedImage bufferedImage,Graphics2D graphics2D,int imageCount,int scale){
		String label=" average match size exon2 ="+matchStatistics.get(0).getAverageAmpliconSize();
		label+=" average match size exon3 ="+matchStatistics.get(1).getAverageAmpliconSize();
		label+=", positions with over 8x coverage ="+(matchStatistics.get(0).getNumPosGoodCoverage()+matchStatistics.get(1).getNumPosGoodCoverage())+" ";
		label+=", number of pairs complete covered exon2 ="+matchStatistics.get(0).getNumPairsCompletelyCoverExon();
		label+=", number of pairs complete covered exon3 ="+matchStatistics.get(1).getNumPairsCompletelyCoverExon();

		if (imageCount<IMAGE_TO_DRAW){
			Map<Integer,Integer> posCount=mergePosCount(matchStatistics.get(0).getPosCount(),matchStatistics.get(1).getPosCount(),matchStatistics.get(2).getPosCount());
			drawSequence(posCount, exonSize, imageCount,bufferedImage,graphics2D,hap);
			drawDeepth(posCount, exonSize,imageCount,bufferedImage,graphics2D,scale,label);
			drawAmplicons(list, exonSize,imageCount,bufferedImage,graphics2D);
		}
		
	}

	/**
	 * Keys come only from the third map (exon 2+3, keys 1..len2+len3). Counts from the other two
	 * maps are added where their keys coincide, so exon 3 keys past that range would be dropped.
	 */
	private static Map<Integer, Integer> mergePosCount(Map<Integer, Integer> posCount1, Map<Integer, Integer> posCount2, Map<Integer, Integer> posCount3) {
		Map<Integer,Integer> poscount=new HashMap<Integer,Integer>();
		for (int i:posCount3.keySet()){
			int count=posCount3.get(i)+(posCount1.containsKey(i)?posCount1.get(i):0)+(posCount2.containsKey(i)? posCount2.get(i):0);
			poscount.put(i, count);
		}
		return poscount;
	}

	//draws at most AMPLICON_TO_DRAW matches, 4 pixels apart
	private static void drawAmplicons(List<OneMatch> alllist, int exonSize,int count,	BufferedImage bufferedImage,Graphics2D graphics2D) {
		// Each x coordinate is the target position scaled by imageWidth / exonSize. For example,
		// position 135 with exon size 270 maps to x 500.
		int length=exonSize;
		Color[] colors={Color.RED,Color.BLUE};
		List<OneMatch> list=orgnizeMatches(alllist,exonSize);
		// Panel count has its bottom edge at (count+1)*IMAGE_HEIGHT: panel 0 ends at y 1000 and
		// panel 9 at the image bottom.
		int yBase=bufferedImage.getHeight()-(IMAGE_TO_DRAW-count-1)*IMAGE_HEIGHT;
		int index=1;
		for (OneMatch match:list){
			// Colours alternate by drawing order; index 1 is blue and index 2 is red.
			graphics2D.setColor(colors[index%2]);
			if (match.isForwardExist()){
				int x1=Math.round(new Float((new Double(bufferedImage.getWidth())) /new Double(length)*  match.getForwardTargetStart()).floatValue());
				int y1=yBase-INDEX_POSITION+index*4;
				int x2=Math.round(new Float((new Double(bufferedImage.getWidth())) /new Double(length)*  match.getForwardTargetEnd()).floatValue());
				graphics2D.drawLine(x1, y1, x2, y1);
			}
			if (match.isReverseExist()){
				int x1=Math.round(new Float((new Double(bufferedImage.getWidth())) /new Double(length)*  match.getReverseTargetStart()).floatValue());
				int y1=yBase-INDEX_POSITION+index*4;
				int x2=Math.round(new Float((new Double(bufferedImage.getWidth())) /new Double(length)*  match.getReverseTargetEnd()).floatValue());
				graphics2D.drawLine(x1, y1, x2, y1);
			}
			index++;
			if (index>AMPLICON_TO_DRAW){
				break;
			}
		}
	}

	/**
	 * Orders matches by coverage size, largest first, with input order kept within equal sizes.
	 * The break runs after the 101st match is added, so later matches never enter the list.
	 */
	private static List<OneMatch> orgnizeMatches(List<OneMatch> list, int exonSize) {
		Map<Integer,List<OneMatch>> sortedMatches=new HashMap<Integer,List<OneMatch>>();
		List<OneMatch> sortedList=new ArrayList<OneMatch>();
		int count=0;
		for (OneMatch match:list){
			int size=match.getCoverageSize();
			if (!sortedMatches.containsKey(size)){
				sortedMatches.put(size, new ArrayList<OneMatch>());
			}
			sortedMatches.get(size).add(match);
			
			count++;
			if (count>AMPLICON_TO_DRAW){
				break;
			}
			
		}

		Object[] num=sortedMatches.keySet().toArray();
		Arrays.sort(num);
		for (int i=num.length-1;i>=0;i--){
			sortedList.addAll(sortedMatches.get(num[i]));
		}
		return sortedList;
	}

	/**
	 * Draws one light-gray vertical bar per position, rising from just above the sequence bar.
	 * Height is count * DEEPTH_HEIGHT / (scale * 1.5); with scale 100, a count of 150 gives 400
	 * pixels. Two text lines sit above the plot.
	 */
	private static void drawDeepth(Map<Integer, Integer> posCount, int exonSize, int count,	BufferedImage bufferedImage, Graphics2D graphics2D,int scale,String output) {
	
		int length=exonSize;
		int countMax=getCountMax(posCount);
		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase=bufferedImage.getHeight()-(IMAGE_TO_DRAW-count-1)*IMAGE_HEIGHT;
		for (int pos:posCount.keySet()){
			int x1=Math.round(new Float((new Double(bufferedImage.getWidth())) /new Double(length)*pos).floatValue());
			int y1=yBase-IMAGE_SEQUENCE_POSITION-IMAGE_SEQUENCE_BAR_HEIGHT;
			int y2=Math.round(new Float(new Double(DEEPTH_HEIGHT) / new Double(scale*1.5)*posCount.get(pos).intValue()).floatValue());
			graphics2D.drawLine(x1, y1 - y2, x1, y1);
		}
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString(" coverage max="+countMax, 1, yBase-LABEL_POSITION);
		graphics2D.drawString(output, 1, yBase-LABEL_POSITION+IMAGE_SEQUENCE_BAR_HEIGHT);
		
		
	}
	/**
	 * Returns 0 for an empty map.
	 */
	private static int getCountMax(Map<Integer, Integer> posCount) {
		int max=0;
		for (Integer count:posCount.values()){
			if (count>max){
				max=count;
			}
		}
		return max;
	}

	/**
	 * Adds one to every position from start to end inclusive. Positions without a key are printed
	 * and not counted, so a map never gains keys here.
	 */
	private static void addToPosCount(Map<Integer, Integer> posCount, int start,	int end) {
		for (int i=start;i<end+1;i++){
			if (posCount.get(i)==null){
				System.out.println("pass "+i +" "+start+"-"+end);
			}else{
				int count=posCount.get(i)+1;
				posCount.put(i, count);	
			}	
		}
		
	}

	/**
	 * Keys offset+1 to offset+exonSize, all zero, in ascending insertion order; a size of zero or
	 * less gives an empty map.
	 */
	private static Map<Integer, Integer> initMap(int exonSize,int offset) {
		Map<Integer, Integer> posCount=new LinkedHashMap<Integer, Integer>();
		for (int i=1;i<exonSize+1;i++){
			posCount.put(i+offset, 0);
		}
		return posCount;
	}

	/**
	 * Returns the first key, in HashMap iteration order, whose value equals t, or null when none
	 * does.
	 */
	private static Object getName(String t, Map<String, String> types) {
		Iterator iterator = types.keySet().iterator();
        String name;
        do {
               if(!iterator.hasNext())
                     return null;
               name = (String) iterator.next();
        } while(!types.get(name).equals(t));
        return name;
	
		
	}

	/**
	 * Maps the first word of each FASTA header to its second word, or to itself when the header
	 * has one word.
	 */
	private static Map<String, String> getAllTypes(File hapFile) {
		Map<String,String> types=new HashMap<String,String>();
		String[] lines=FileManager.readTextFile(hapFile).split("\n");
		for (String line:lines){
			if (!line.startsWith(">")){
				continue;
			}
			String[] items=line.substring(1).trim().split("\\s+");
			if (items.length==1){
				types.put(items[0], items[0]);
			}else{
				types.put(items[0], items[1]);
			}
		}
	
		return types;
	}

	/**
	 * Works like ParseResult, but keeps lines scoring above 50 instead of checking fields 1 to 3,
	 * and records only presence and score, not target positions.
	 */
	private static Map<String,Map<String,OneMatch>> ParseKirResult(String matchResult) {
		String[] lines=matchResult.split("\n");
		Map<String,Map<String,OneMatch>> result=new HashMap<String,Map<String,OneMatch>>();
	
		for (String line:lines){
			if (line.indexOf(LABEL)>0 && line.trim().split("\\s+").length>=12){
				String[] items=line.trim().split("\\s+");
				if (Integer.valueOf(items[0])<=50){
					continue;
				}
				String thisRead=ConvertFastaQdataMiSeq.generateName(items[4].trim());
				String name=thisRead.substring(0,thisRead.length()-2);
				boolean isRevComp=items[8].trim().equals("C");
				String type=isRevComp ? items[9].trim():items[8].trim();
				if (!result.containsKey(type)){
					result.put(type, new HashMap<String,OneMatch>());
				}
				Map<String,OneMatch> matches=result.get(type);
				if (!matches.containsKey(name)){
					OneMatch aMatch=new OneMatch();
					aMatch.setName(name);
					matches.put(name,aMatch);
				}
				OneMatch aMatch=matches.get(name);
				if (isRevComp){
					aMatch.setReverseExist(true);
					aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
				}else{
					aMatch.setForwardExist(true);
					aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
				}
			}

			
		}
		
		return result;
	}	
	
	
	/**
	 * Groups alignment lines by matched type and by read stem, the generated name minus its last
	 * two characters, so both reads of a pair fill one OneMatch. Field 8 equal to "C" marks a
	 * complement hit: the type is then in field 9 and the span in fields 12 (start) and 11 (end).
	 * Otherwise the type is field 8 and the span fields 9 and 10. A later line for the same stem
	 * and direction overwrites the earlier values.
	 */
	private static Map<String,Map<String,OneMatch>> ParseResult(List<String> filteredResult) {
		Map<String,Map<String,OneMatch>> result=new HashMap<String,Map<String,OneMatch>>();
	
		for (String line:filteredResult){
			if (line.indexOf(LABEL)>0 && line.trim().split("\\s+").length>=12){
				String[] items=line.trim().split("\\s+");
				// Repeats filterResult's field checks, so the list may also come from other
				// sources.
				if (!items[1].equals("0.00") || !items[2].equals("0.00") || !items[3].equals("0.00")){
					continue;
				}
				String thisRead=ConvertFastaQdataMiSeq.generateName(items[4].trim());
				
				String name=thisRead.substring(0,thisRead.length()-2);
				boolean isRevComp=items[8].trim().equals("C");
				String type=isRevComp ? items[9].trim():items[8].trim();
				if (!result.containsKey(type)){
					result.put(type, new HashMap<String,OneMatch>());
				}
				Map<String,OneMatch> matches=result.get(type);
				if (!matches.containsKey(name)){
					OneMatch aMatch=new OneMatch();
					aMatch.setName(name);
					matches.put(name,aMatch);
				}
				OneMatch aMatch=matches.get(name);
				if (isRevComp){
					aMatch.setReverseExist(true);
					aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
					aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
					aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
				}else{
					aMatch.setForwardExist(true);
					aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
					aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
					aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
				}
			}

			
		}
		
		return result;
	}	
	/**
	 * Case-sensitive exact match against DRB1_07_SPECIFIC23_EXCLUDING.
	 */
	private static boolean inExcludingList(String type) {
		for (int i=0;i<DRB1_07_SPECIFIC23_EXCLUDING.length;i++){
			if (type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i])){
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Collects read stems, with the last two characters dropped, from every line that starts with
	 * ">" after trimming.
	 */
	private static List<String> addDRB107SpecificReads(String[] log) {
		List<String> names=new ArrayList<String>();
		for (String line:log){
			if (line.trim().startsWith(">")){
				String thisRead=ConvertFastaQdataMiSeq.generateName(line.trim().substring(1));
				String name=thisRead.substring(0,thisRead.length()-2);
				names.add(name);
			}	
		}

		return names;
	}
	

	/**
	 * Runs the external alignment command on the sample and reference files and returns its
	 * captured output as text for filterResult.
	 */
	private static String runCrossMatch(File fastaFile, File hapFile) {
		String cmd="/genome/bin/cross_match -masklevel 101 -minmatch 60 -minscore "+MIN_SCORE+" "+fastaFile.getAbsolutePath()+" "+hapFile.getAbsolutePath();
		String data=OsHelper.excuteCommand(cmd);
		return data;
	}
	/**
	 * One IMAGE_WIDTH by IMAGE_HEIGHT panel per drawable type, stacked vertically, using 5 bits
	 * per colour channel.
	 */
	private static BufferedImage initializeBufferedImage(int exonSize) {
		BufferedImage bufferedImage=new BufferedImage(IMAGE_WIDTH,IMAGE_HEIGHT*IMAGE_TO_DRAW,BufferedImage.TYPE_USHORT_555_RGB);
		return bufferedImage;
	}
	
	/**
	 * Chooses tick spacing for the sequence bar by scaling the length to a single leading digit.
	 * 270 scales to 2.7, and since 2.7*2 >= 5, the spacing is 100/2 = 50. 546 scales to 5.46 > 5,
	 * giving 100. Lengths up to 5 give 1.
	 */
	private static double getUnit(int length){
		double num=(double)length;
		int i=0;
		if (length<=5.0){
			return 1.0;
		}
		while (num>10.0){
			i++;
			num=new Double(length/Math.pow(10.0, i));
		}
		if (num>5.0){
			return Math.pow(10.0, i);
		}else{
			int j=1;
			while (num*j*2.0<5.0){
				j++;
			}
			return Math.pow(10.0, i)/new Double(j*2);
		}


	}
	/**
	 * Clears the whole image to white before any panel is drawn and turns on antialiasing; the
	 * Graphics2D is shared by all panels.
	 */
	private static Graphics2D initializeGraphics2D(BufferedImage bufferedImage) {
		Graphics2D graphics2D=bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return graphics2D;
	}
	/**
	 * Draws the gray sequence bar of a panel, black end marks labelled "1 hap" and exonSize, and a
	 * tick every getUnit(exonSize) positions.
	 */
	private static void drawSequence(Map<Integer, Integer> posCount, int exonSize,int count,	BufferedImage bufferedImage, Graphics2D graphics2D,String hap) {
		int length=exonSize;
		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase=bufferedImage.getHeight()-(IMAGE_TO_DRAW-count-1)*IMAGE_HEIGHT;
		
		graphics2D.draw3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT,true);
		graphics2D.fill3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT,true);
	
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, yBase - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight()-(IMAGE_TO_DRAW-count-1)*IMAGE_HEIGHT-IMAGE_SEQUENCE_POSITION+IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1 "+hap, 1, yBase-INDEX_POSITION);
		graphics2D.drawLine(bufferedImage.getWidth()-1, yBase - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth()-1, bufferedImage.getHeight()-(IMAGE_TO_DRAW-count-1)*IMAGE_HEIGHT-IMAGE_SEQUENCE_POSITION+IMAGE_SEQUENCE_BAR_HEIGHT);
		// Right-aligns the length label by assuming LETTER_WIDTH pixels per digit.
		graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth()-new Integer(length).toString().length()*LETTER_WIDTH, yBase-INDEX_POSITION);
		double unit=getUnit(exonSize);
		int num=new Double(exonSize/unit).intValue();
		int x=0;
		String index=null;
		for (int i=1;i<=num;i++){
			x=Math.round(new Float((new Double(bufferedImage.getWidth())) /new Double(length) * unit * i).floatValue());
			index=new Double(unit*i).intValue()+"";
			graphics2D.drawLine(x, yBase - IMAGE_SEQUENCE_POSITION, x, yBase-IMAGE_SEQUENCE_POSITION+IMAGE_SEQUENCE_BAR_HEIGHT);
			// The last tick is labelled only when at least half a unit remains before the end. For
			// exon size 270 with unit 50, the tick at 250 leaves 20 < 25, so "250" is left off to
			// avoid crowding the "270" label.
			if (i<num || (i==num && length-unit*num>=unit/2.0))
				graphics2D.drawString(index, x, yBase-INDEX_POSITION);
		}
	}

	/**
	 * Writes the image with the first registered JPEG writer. An IOException is printed, not
	 * thrown. The stream is closed and the writer disposed whether or not writing succeeds.
	 */
	private static void writeImageToFile(BufferedImage bufferedImage,File imageFile) {
		FileImageOutputStream fileImageOutputStream=null;
		ImageWriter imageWriter=null;
		try {
			fileImageOutputStream=new FileImageOutputStream(imageFile);
			imageWriter=ImageIO.getImageWritersByFormatName("jpg").next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (fileImageOutputStream!=null){
				try {
					fileImageOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (imageWriter!=null){
				imageWriter.dispose();
			}

		}
		
		
		
	}

	
}
