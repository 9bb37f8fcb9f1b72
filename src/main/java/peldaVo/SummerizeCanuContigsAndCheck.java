/*
 * Summarizes Canu assemblies for a set of demultiplexed FASTA files and checks each contig by
 * realigning its own reads to it with cross_match. For every FASTA, main loads the input reads,
 * then loadCanuResults reads the matching Canu tigInfo, readToTig, readNames and contig FASTA
 * files into one CanuResult. checkContigByCM then writes each contig and its reads to temp FASTA
 * files, runs cross_match and parses its alignments and discrepancy lists. From these it tallies
 * per-position agreement and mismatches, marks no-coverage, low-coverage and SNP positions, and
 * trims the contig to its longest well-covered stretch. Trimmed contigs go to one new FASTA per
 * input, and all results go to one comma-separated summary.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class SummerizeCanuContigsAndCheck {
	
	/**
	 * A contig from tigInfo is kept only when its read count is strictly greater than this, so it
	 * needs 6 or more reads.
	 */
	static int MIN_CHILDREN_COUNT =5;
	/**
	 * Prefix of the backbone FASTA header; ParseResult finds cross_match alignment lines by
	 * looking for this text after the first character of a line.
	 */
	static String LABEL = "Contig000000";
	/**
	 * Base recorded for a deleted backbone position in the mismatch tallies, so deletions count as
	 * noise alongside substituted bases.
	 */
	private static String DELETION ="-";
	/**
	 * Agreeing-read count below which a covered position is low coverage; a count of 0 is kept
	 * apart as no coverage.
	 */
	static int LOW_COVERAGE=5;
	/**
	 * Percent of noise reads among all reads that a position must exceed to be called a SNP.
	 */
	private static final int SNP_THRESHOLD = 30;

	/**
	 * Arguments in order: folder of demultiplexed FASTA files, Canu output folder, summary output
	 * file, and folder for the new contig FASTA files.
	 */
	public static void main(String[] args) throws Exception {
		
		File demultiplexFastaDir = new File(args[0]);
		File canuContigDir  = new File(args[1]);
		File outputFile  = new File(args[2]);
		File newFastaDir = new File(args[3]);
		
		File[] demultiplexFastas = demultiplexFastaDir.listFiles();
		Map<String, CanuResult> canuResultsMap = new LinkedHashMap<String, CanuResult>();
		
		System.out.println(demultiplexFastas.length);
		// Sorting by file name fixes the processing order, and the LinkedHashMap keeps that order
		// for the summary rows.
		Arrays.sort(demultiplexFastas);
		for (File demultiplexFasta : demultiplexFastas){
			if (demultiplexFasta.getName().endsWith("fasta")){
				// The name without ".fasta" is the key for this input, and it also names the Canu
				// files and the new FASTA.
				String fosmidName = demultiplexFasta.getName().replace(".fasta", "");
				canuResultsMap.put(fosmidName, new CanuResult(fosmidName));
				// Reads must be loaded first, because the returned name-to-sequence map supplies
				// the child reads for the cross_match check.
				Map<String, String> sequenceMap =loadInputSeqInfo(demultiplexFasta, canuResultsMap.get(fosmidName));
				loadCanuResults(canuContigDir, canuResultsMap.get(fosmidName), sequenceMap);
				// When Canu produced no output for this input the result has no contigs, so the
				// text written is empty.
				generateNewFasta(fosmidName, canuResultsMap.get(fosmidName), newFastaDir);
			}
		}
		FileManager.writeTextFile(outputFile, outputSummary(canuResultsMap), true);

	}
	
	private static void generateNewFasta(String fosmidName,
			CanuResult canuResult, File newFastaDir) {
		File output = new File (newFastaDir, fosmidName+".contigs.fasta");
		StringBuilder builder = new StringBuilder();
		for (Contig contig : canuResult.getContigs()){
			// The header carries the Canu-style tig name, the trimmed length rather than the raw
			// contig length, and the read count, e.g. ">tig00000003 len=4800 reads=12".
			builder.append(">").append(getTigName(contig.getId())).append(" ")
			.append("len=").append(contig.getTrimmedSequence().length()).append(" ")
			.append("reads=").append(contig.getChild()).append("\n");
			builder.append(contig.getTrimmedSequence()).append("\n");
			
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}

	/**
	 * Rebuilds the Canu tig name from the id that loadCanuContigFasta stripped: a one-digit id
	 * gets seven zeros and any longer id six, so "7" gives tig00000007 and "12" gives tig00000012.
	 */
	private static Object getTigName(String id) {
		if (id.length()==1){
			return "tig0000000"+id;
		}else
		return "tig000000"+id;
	}

	/**
	 * Builds comma-separated text: each fosmid row holds the read count and average read length,
	 * followed by one row per contig whose first column holds only a tab.
	 */
	private static String outputSummary(Map<String, CanuResult> canuResultsMap) {
		
		StringBuilder builder = new StringBuilder();
		builder.append("fosmid").append(",").append("demultiplexCount")
		.append(",").append("averageSeqLen").append("\n");
		builder.append("\t,tigID").append(",").append("tigLen")
		.append(",").append("coverage")
		.append(",").append("numChildren")
		.append(",").append("children%mismatch")
		.append(",").append("<5xCoveragePositions")
		.append(",").append(">30%SnpPositions")
		.append(",").append("afterTrimLength")
		.append(",").append("afterTrimAverageCoverage")
		.append("\n");
		for (String fosmid : canuResultsMap.keySet()){
			builder.append(fosmid).append(",")
			.append(canuResultsMap.get(fosmid).getInputSeqCount())
			.append(",").append(canuResultsMap.get(fosmid).getAverageSeqLength())
			.append("\n");
			for (Contig contig : canuResultsMap.get(fosmid).getContigs()){
				// The low-coverage column adds no-coverage and low-coverage positions; the SNP
				// column counts the positions checkSnp called.
				builder.append("\t,").append(contig.getId())
				.append(",").append(contig.getLength())
				.append(",").append(contig.getCoverage())
				.append(",").append(contig.getChild())
				.append(",").append(String.format("%.2f",contig.getChildrenPercentDiscrep()))
				.append(",").append(contig.getNoCoveragePositions().size()+ contig.getLowCoveragePositions().size())
				.append(",").append(contig.getSnps().size())
				.append(",").append(contig.getTrimmedSequence().length())
				.append(",").append(String.format("%.2f", contig.getAfterTrimmedRegionCoverage()))
				.append("\n");
			}
		
		}
		
		return builder.toString();
	}

	/**
	 * Runs only when the tigInfo file exists. The loaders must run in this order: tigInfo creates
	 * the contigs that the FASTA loader fills with sequence, and checkContigByCM needs the
	 * sequences, layouts and read names together.
	 */
	private static void loadCanuResults(File canuContigDir, CanuResult canuResult, Map<String, String> sequenceMap) throws Exception {
		String rootName = getRootName(canuResult.getFosmidName());
		File canuContigFastaFile = new File(canuContigDir, rootName+".contigs.fasta");
		File canuContigInfoFile = new File(canuContigDir, rootName+".contigs.layout.tigInfo");
		File canuContigLayoutFile = new File(canuContigDir, rootName+".contigs.layout.readToTig");	
		File canuReadNameFile = new File(canuContigDir, rootName+".readNames.txt");
		if (canuContigInfoFile.exists()){
			
			System.out.println("Process "+rootName);
			loadCanuContigInfo(canuResult, canuContigInfoFile);
			loadCanuContigLayout(canuResult, canuContigLayoutFile);
			loadReadName(canuResult, canuReadNameFile);
			loadCanuContigFasta(canuResult, canuContigFastaFile);
			checkContigByCM(canuResult, sequenceMap);
		}else
			System.out.println("No output for "+rootName);
			
		
	}

	/**
	 * For each contig, the contig is the target and its laid-out reads are the queries. They are
	 * aligned with cross_match, and the parsed alignments go to summarizeMatch, which stores
	 * coverage, SNP and trim results on the contig.
	 */
	private static void checkContigByCM(CanuResult canuResult, Map<String, String> sequenceMap) throws Exception {
		for (Contig contig: canuResult.getContigs()){
		
			String target = contig.getSequence();
			File targetFile = getBackboneFile(target, contig.getId());
			// Layouts are grouped by the tig id from readToTig, which must be the same string as
			// the id read from tigInfo.
			List<Layout> layouts = canuResult.getReadLayout().get(contig.getId());
			File queryFile = getChildReadsFile(layouts, sequenceMap, canuResult.getReadNames());
			// Keyed by query read name, so a read with several alignment header lines keeps only
			// the last one.
			Map<String, OneMatch> matchResult = new HashMap<String, OneMatch>();
			System.out.println("Start cross_match.. contig "+contig.getId());
			File matchResultFile = runCrossMatch(queryFile,  targetFile);
			ParseResult(matchResult, matchResultFile, queryFile);
			System.out.println("input sequences matched pairs="+matchResult.size());
			summarizeMatch(matchResult,contig);
		}
		
	}

	/**
	 * posCount starts at 0 for each 1-based backbone position. It gains one for every aligned read
	 * spanning the position and loses one for each substitution or deletion there, so it ends as
	 * the number of reads agreeing with the backbone.
	 */
	private static void summarizeMatch(
			Map<String, OneMatch> matchResult, Contig contig) {
		double avePercentDiscrep = getAvePercentDiscrep(matchResult);
		contig.setChildrenPercentDiscrep(avePercentDiscrep);
		String backbone = contig.getSequence();
		Map<Integer, Integer> posCount = initMap(backbone.length());
		Map<Integer, Map<String,Integer>> misMatchPosCount = new HashMap<Integer, Map<String,Integer>>();
		Map<Integer, Map<Integer, Map<String,Integer>>> insertionCountMap = new HashMap<Integer, Map<Integer, Map<String,Integer>>>();
		for (OneMatch match : matchResult.values()){
			int start = match.getTargetStart();
			int end = match.getTargetEnd();
			addToPosCount(posCount, start, end);
			addInDiscrepenies(match.getDiscrepencies(),posCount, misMatchPosCount, insertionCountMap);
		}
		summarizeConsensusSequence(backbone, posCount, misMatchPosCount,insertionCountMap, contig);
		
	}

	/**
	 * Counts reads that disagree with the called base. When the called base is the backbone base,
	 * noise is the sum of all substitution and deletion tallies at the position; otherwise it is
	 * the backbone-agreeing reads plus every other non-called base. E.g. tallies {A=3, -=1} with
	 * the backbone base called give noise 4.
	 */
	private static int getNoiseCount(Map<String, Integer> misMatchCount,
			String maxBase, String backboneBase, int matchBackboneCount) {
		int noiseCount=0;
		if (maxBase.equals(backboneBase)){
			for (String b: misMatchCount.keySet()){
				noiseCount+= misMatchCount.get(b);
			}
			return noiseCount;
		}else{
			noiseCount+=matchBackboneCount;
			for (String b: misMatchCount.keySet()){
				if (!(maxBase.equals(b))){
					noiseCount+=misMatchCount.get(b);
				}
			}
			return noiseCount;
		}
	}

	/**
	 * Walks the backbone in 1-based positions and sorts each into no coverage (0 agreeing reads),
	 * low coverage (1 to 4) or covered. Only covered positions are counted and can become SNPs,
	 * which are stored in position order.
	 */
	private static void summarizeConsensusSequence(String backbone,
			Map<Integer, Integer> posCount,
			Map<Integer, Map<String, Integer>> misMatchPosCount,
			Map<Integer, Map<Integer, Map<String, Integer>>> insertionCountMap, Contig contig) {
		Map<Integer, SnpPosition> snps = new LinkedHashMap<Integer, SnpPosition>();
		List<Integer> lowCoveragePositions = new ArrayList<Integer>();
		List<Integer> noCoveragePositions = new ArrayList<Integer>();
		int coverageCount=0;
		for (int i=0; i<backbone.length();i++){		
			String backboneBase=String.valueOf(backbone.charAt(i));
				int matchCount = posCount.get(i+1);
			
				
				// Here the agreeing count stands as the call and the backbone base serves as both
				// called and reference base, so checkSnp weighs all mismatch tallies against the
				// agreeing reads.
				boolean isSnp =checkSnp(matchCount, backboneBase, matchCount, backboneBase, 
						misMatchPosCount.get(i+1));
				if (matchCount ==0)noCoveragePositions.add(i+1);
				else if (matchCount < LOW_COVERAGE)lowCoveragePositions.add(i+1);
				else{
					coverageCount++;
					if (isSnp){
						int noiseCount = getNoiseCount(misMatchPosCount.get(i+1), backboneBase, backboneBase, matchCount);
						// The noise count is stored with the SNP, and the two 20s are fixed
						// quality values passed to SnpPosition.
						SnpPosition snp = new SnpPosition(i+1, backboneBase, matchCount, noiseCount, 20, 20);
						BaseCall secondMajor=null;
						
						// The minor base is the most frequent non-backbone tally at the position,
						// which may be the deletion marker "-".
						secondMajor = getSecondaryBase(misMatchPosCount.get(i+1), backboneBase, backboneBase, matchCount);
						snp.setMinorBase(secondMajor.getBase());
						snp.setMinorBaseCount(secondMajor.getCount());
						snp.setMinorBaseQuality(secondMajor.getQuality());
						snps.put(i+1, snp);
					}
				}
		}
		contig.setCoverageCount(coverageCount);
		contig.setLowCoveragePositions(lowCoveragePositions);
		contig.setNoCoveragePositions(noCoveragePositions);
		// trim uses the coverage lists and posCount to set the trimmed sequence and its mean
		// coverage on the contig; the SNPs are stored after it.
		trim(backbone, lowCoveragePositions, noCoveragePositions,snps, posCount, contig);
		contig.setSnps(snps);
		
	}

	

	// Keeps the longest stretch of the backbone lying between low/no-coverage positions (SNP positions are not skipped).
	private static void trim(String backbone, List<Integer> lowCoveragePositions,
			List<Integer> noCoveragePositions, Map<Integer, SnpPosition> snps,
			Map<Integer, Integer> posCount, Contig contig) {
		// Gap positions are all low- and no-coverage positions, minus any that are SNP keys.
		List<Integer> skipPositions = new ArrayList<Integer>();
		skipPositions.addAll(lowCoveragePositions);
		skipPositions.addAll(noCoveragePositions);
		Iterator<Integer> it = skipPositions.iterator();
		while (it.hasNext()){
			Integer p = it.next();
			if (snps.containsKey(p))it.remove();
		}
		// With at most two gap positions the whole backbone is kept, and the contig's Canu
		// coverage is reused as the trimmed coverage.
		if (skipPositions.size()<=2) {
			contig.setTrimmedSequence(backbone);
			contig.setAfterTrimmedRegionCoverage(contig.getCoverage());
		}
			
		else{
		 // Scans the sorted gap positions for the longest run of bases strictly between them,
		 // including the run before the first gap and the run after the last. E.g. length 100 with
		 // gaps 3, 50, 51, 90 gives runs of 2, 46, 0, 38 and 10, so bases 4 to 49 are kept with
		 // start 3 and end 50.
		 Object[] pos = skipPositions.toArray();
		 Arrays.sort(pos);
		 int maxChunk =0;
		 int start=0;
		 int end = 0;
		 for (int i=0; i<pos.length-1;i++){
			 if (i==0){
				 int size = (Integer)pos[i]-1;
				 if (size > maxChunk){
					 maxChunk=size;
					 start =0;
					 end =(Integer)pos[i];
				 }
			 }
			 // the chunk between pos[i] and pos[i+1] is weighed for every i, the first one too
				 int size = (Integer)pos[i+1]-(Integer)pos[i]-1;
				 if (size > maxChunk){
					 maxChunk=size;
					 start=(Integer)pos[i];
					 end=(Integer)pos[i+1];
				 }
		 }
		 if ((Integer)pos[pos.length-1] < backbone.length()){
			 int size = backbone.length() - (Integer)pos[pos.length-1];
			 if (size > maxChunk){
				 maxChunk=size;
				 start=(Integer)pos[pos.length-1];
				 // one past the last base, as the substring below stops at end-1
				 end= backbone.length()+1;
			 }
		 }
		 System.out.println(pos.length);
		 System.out.println(maxChunk+" after trim "+start+" "+end);
		 // start is the gap's 1-based position, which equals the 0-based index of the next base.
		 // end-1 is the 0-based index of the closing gap, so substring(3, 49) gives bases 4 to 49.
		 contig.setTrimmedSequence(backbone.substring(start, end-1));
		 double sum=0;
		 // Sums agreeing read counts over the kept bases (1-based key i+1) and divides by the run
		 // length to get the mean.
		 for (int i=start; i<end-1; i++){
			 sum+=posCount.get(i+1);
		 }
		 contig.setAfterTrimmedRegionCoverage(sum/maxChunk);
		}
		
	}

	/**
	 * Picks the second most frequent base. When the called base is the backbone base, it takes the
	 * largest mismatch tally; otherwise it starts from the backbone count and looks only at the
	 * other mismatch bases. Ties keep the first key met, and with no tally above zero it returns
	 * null. E.g. {G=7, -=2} gives G with count 7.
	 */
	private static BaseCall getSecondaryBase(Map<String, Integer> misMatchCount,
			String maxBase, String backboneBase, int matchBackboneCount) {
		int nextMax=0;
		String nextBase="";
		if (maxBase.equals(backboneBase)){
			for (String b: misMatchCount.keySet()){
				if (misMatchCount.get(b) > nextMax){
					nextMax=misMatchCount.get(b);
					nextBase=b;
				}
			}
		}else{
			nextMax=matchBackboneCount;
			nextBase=backboneBase;
			
			for (String b: misMatchCount.keySet()){
				if (!(maxBase.equals(b)) && misMatchCount.get(b) > nextMax){
					nextMax=misMatchCount.get(b);
					nextBase=b;
				}
			}
		}
		if (nextBase.length()==0)return null;
		BaseCall baseCall = new BaseCall(nextBase);
		baseCall.setCount(nextMax);
		return baseCall;
		
	}

	/**
	 * Returns true when noise reads exceed SNP_THRESHOLD percent of all reads, using integer
	 * arithmetic. Positions with no tally, or with fewer than LOW_COVERAGE called reads, never
	 * qualify. E.g. 20 agreeing reads and tallies {A=8, -=2} give 100*10/30 = 33 > 30, a SNP; with
	 * {A=8} alone it is 800/28 = 28, not one.
	 */
	private static boolean checkSnp(int max, String maxBase,int matchBackboneCount, String backboneBase, 
			Map<String, Integer> misMatchCount) {
		if (misMatchCount==null)return false;
		if (max < LOW_COVERAGE) return false;
		int noiseCount=0;
		if (maxBase.equals(backboneBase)){
			for (String b: misMatchCount.keySet()){
				noiseCount+= misMatchCount.get(b);
			}
		}else{
			noiseCount+=matchBackboneCount;
			for (String b: misMatchCount.keySet()){
				if (!(maxBase.equals(b))){
					noiseCount+=misMatchCount.get(b);
				}
			}
		}
		if (100*(noiseCount)/(max+noiseCount) > SNP_THRESHOLD)return true;
		return false;
	}

	/**
	 * Plain mean of the per-alignment percent discrepancy taken from the cross_match header lines.
	 */
	private static double getAvePercentDiscrep(
			Map<String, OneMatch> matchResult) {
		double discrepTotal=0.0;
		for (OneMatch match : matchResult.values()){
			discrepTotal+=match.getPercentDiscrep();
		}
		return discrepTotal/(1.0*matchResult.size());
	}
	
	/**
	 * Folds one alignment's discrepancies into the shared tallies, skipping positions outside the
	 * backbone. A substitution moves one read at its position from agreeing to the query base. A
	 * deletion does the same for d.getCount() positions from the target on, tallied as "-". An
	 * insertion leaves the counts alone and tallies each inserted base by its offset under its
	 * target position.
	 */
	public static void addInDiscrepenies(List<Discrepancy> discrepencies,
			Map<Integer, Integer> posCount,
			Map<Integer, Map<String, Integer>> misMatchPosCount,
			Map<Integer, Map<Integer, Map<String, Integer>>> insertionCount) {
			for (Discrepancy d : discrepencies){
				if (!posCount.containsKey(d.getTargetPosition())) 
					continue;
				// The mismatch map is created for every discrepancy type, insertions included, so
				// its presence alone does not mean a mismatch.
				if (!misMatchPosCount.containsKey(d.getTargetPosition())){
					misMatchPosCount.put(d.getTargetPosition(), new LinkedHashMap<String, Integer>());}
				
				if (d.getType()=='S'){
					int count = posCount.get(d.getTargetPosition());
					count--;
					posCount.put(d.getTargetPosition(), count);
					String base = d.getQueryBase();
					if (!misMatchPosCount.get(d.getTargetPosition()).containsKey(base))
						misMatchPosCount.get(d.getTargetPosition()).put(base, 0);
					count = misMatchPosCount.get(d.getTargetPosition()).get(d.getQueryBase())+1;
					misMatchPosCount.get(d.getTargetPosition()).put(d.getQueryBase(), count);
				}
				else if (d.getType()=='D'){
					String base = DELETION;
					for (int i=0; i<d.getCount(); i++){
						int count = posCount.get(d.getTargetPosition()+i);
						count--;
						posCount.put(d.getTargetPosition()+i, count);
						if (!misMatchPosCount.containsKey(d.getTargetPosition()+i)){
							misMatchPosCount.put(d.getTargetPosition()+i, new LinkedHashMap<String, Integer>());}
						if (!misMatchPosCount.get(d.getTargetPosition()+i).containsKey(base))
							misMatchPosCount.get(d.getTargetPosition()+i).put(base, 0);
						count = misMatchPosCount.get(d.getTargetPosition()+i).get(base)+1;
						misMatchPosCount.get(d.getTargetPosition()+i).put(base, count);
						
					}
				}
				if (d.getType()=='I'){
					if (!insertionCount.containsKey(d.getTargetPosition()))
						insertionCount.put(d.getTargetPosition(), 
								new LinkedHashMap<Integer, Map<String, Integer>>());
					Map<Integer, Map<String, Integer>> insertionMap = insertionCount.get(d.getTargetPosition());
					// E.g. an inserted "AG" at position 40 adds A under offset 0 and G under
					// offset 1 in the map for position 40.
					for (int i = 0; i < d.getCount(); i++){
						if (!insertionMap.containsKey(i))insertionMap.put(i, new LinkedHashMap<String, Integer>());
						
						String base = d.getQueryBase().substring(i,i+1);
						if (!insertionMap.get(i).containsKey(base))insertionMap.get(i).put(base, 0);
						int count = insertionMap.get(i).get(base)+1;
						insertionMap.get(i).put(base, count);
					}
				}
			}
	}
		
	/**
	 * Adds one to every position from start to end inclusive, ignoring positions that are not in
	 * the backbone map.
	 */
	public static void addToPosCount(Map<Integer, Integer> posCount,
			int start, int end) {
		for (int i=start; i<end+1; i++){
			if (posCount.get(i)!=null){
				int count = posCount.get(i);
				count++;
				posCount.put(i,count);
			}
		}
		
	}

	/**
	 * Creates zero counts for positions 1 to exonSize, so the keys are 1-based and in order.
	 */
	public static Map<Integer, Integer> initMap(int exonSize) {
			Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
			for (int i=1; i<exonSize+1; i++){
				posCount.put(i, 0);
			}
			return posCount;
		}

	/**
	 * A line is an alignment header when it holds LABEL after its first character and has at least
	 * 12 tokens; each header starts a new OneMatch under the query name. Later 5-token lines
	 * belong to the most recent header.
	 */
	private static void ParseResult(Map<String, OneMatch> result,
			File matchResult, File queryFile) throws Exception {
		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		boolean startRecord=false;
		OneMatch aMatch=null;
		String fullName=null;
		for (String line: lines){
			if (line.indexOf(LABEL)>0 && line.trim().split("\\s+").length >=12){
				String[] items = line.trim().split("\\s+");
				startRecord=true;
				fullName = items[4].trim();
				aMatch = populateAmatch(queryFile, result, line);
				result.put(fullName, aMatch);
			}else if (startRecord && line.trim().split("\\s+").length==5){
				populateDiscrepency(aMatch, line, fullName);
			} 
			}
	}

	private static void populateDiscrepency(OneMatch match, String line,
			String fullName) {
		String[] items = line.trim().split("\\s+");
		if (!(items[0].charAt(0)=='S' || items[0].charAt(0)=='I' || items[0].charAt(0)=='D'))return;
		List<Discrepancy> discrepancies = generateDiscrepancy(items, fullName, match.isReverseComp());
		match.setDiscrepencies(discrepancies);
	}
	
	/**
	 * Reverse-complements a sequence: A, T, C and G in either case become the uppercase
	 * complement, n and w become uppercase, and any other character is kept. E.g. "AcN" gives
	 * "NGT".
	 */
	public static String revCompSeq(String seq) {
        String ret = "";
        String base = "";

        for (int i = seq.length() - 1; i >= 0; i--) {
            base = String.valueOf(seq.charAt(i));
            if ("Aa".indexOf(seq.charAt(i)) > -1)  base = "T";
            else if ("Tt".indexOf(seq.charAt(i)) > -1) base = "A";
            else if ("Cc".indexOf(seq.charAt(i)) > -1)  base = "G";
            else if ("Gg".indexOf(seq.charAt(i)) > -1) base = "C";
            else if ("Nn".indexOf(seq.charAt(i)) > -1) base = "N";
            else if ("Ww".indexOf(seq.charAt(i)) > -1) base = "W";
            else if (".".indexOf(seq.charAt(i)) > -1) base = ".";
            ret += base;
        }
       return ret;
}
	/**
	 * Parses one discrepancy line: token 0 is the type plus an optional count read from its third
	 * character on, token 1 the query position, token 2 the bases up to "(", token 3 the target
	 * position and token 4 the flank. E.g. "D-3" gives a count of 3.
	 */
	private static List<Discrepancy> generateDiscrepancy(String[] items, String fullName, boolean isReverseComp) {
		int count=1;
		if (items[0].trim().length()>1)count=new Integer(items[0].trim().substring(2));
		char type=items[0].charAt(0);
		String base = items[2].trim().substring(0,items[2].indexOf("("));
		if (isReverseComp)base=SummerizeCanuContigsAndCheck.revCompSeq(base);
		int queryPosition=Integer.parseInt(items[1]);
		int targetPosition = Integer.parseInt(items[3]);
		String queryFlanking = items[4].trim();
		List<Discrepancy> discrepancies = new ArrayList<Discrepancy>();
		// A multi-base deletion is split into single-base entries walking along the target,
		// downward for reverse-complement alignments; e.g. "D-3" at target 200 gives 200, 201, 202
		// forward and 200, 199, 198 reversed.
		if (type=='D'){
			for (int i =0; i<count; i++){
				if (isReverseComp){
					Discrepancy dis = new Discrepancy(type, 1, queryPosition, DELETION, 20, targetPosition-i, queryFlanking);
					discrepancies.add(dis);
				}else{
					Discrepancy dis = new Discrepancy(type, 1, queryPosition, DELETION, 20, targetPosition+i, queryFlanking);
					discrepancies.add(dis);
				}
			}
			return discrepancies;
		}
		// Substitutions and insertions stay as one entry that keeps the full count and bases.
		Discrepancy dis = new Discrepancy(type, count, queryPosition, base, 20, targetPosition, queryFlanking);
		discrepancies.add(dis);
		return discrepancies;
	}

	/**
	 * Token 1 is the percent discrepancy, tokens 5 and 6 the query span, and a token 8 equal to
	 * "C" marks a reverse-complement match. That match takes its target coordinates from tokens 12
	 * and 11 instead of 9 and 10.
	 */
	public static OneMatch populateAmatch(File fastaFile,
			Map<String, OneMatch> result, String line) {
			String[] items = line.trim().split("\\s+");
			boolean isRevComp = items[8].trim().equals("C");
			double discrep = Double.valueOf(items[1].trim());
			OneMatch aMatch = null;
			if (isRevComp){
				aMatch = new OneMatch(Integer.valueOf(items[5].trim()), Integer.valueOf(items[6].trim()), Integer.valueOf(items[12].trim()),Integer.valueOf(items[11].trim()),
						true);}
			else {
				aMatch = new OneMatch(Integer.valueOf(items[5].trim()), Integer.valueOf(items[6].trim()), Integer.valueOf(items[9].trim()), Integer.valueOf(items[10].trim()),
						false);
			}
			aMatch.setPercentDiscrep(discrep);
			return aMatch;
		}

	/**
	 * Runs cross_match through bash so its standard output can be redirected into a temp file for
	 * ParseResult. The -discrep_lists option makes it print the discrepancy lines that
	 * populateDiscrepency parses.
	 */
	private static File runCrossMatch(File fastaFile, File hapFile) throws Exception {
		File tmpFile = File.createTempFile("out", "txt");
		tmpFile.deleteOnExit();
		String cmd = "/genome/bin/cross_match -minmatch 500 -minscore 1000 -discrep_lists "+
		" "+fastaFile.getAbsolutePath()+" "+hapFile.getAbsolutePath()+" > "+tmpFile.getAbsolutePath();
		String[] commandArray = {"bash","-c",cmd};
		SystemCommand command = new SystemCommand(commandArray, null,false);
		command.makeItSo();
		return tmpFile;
	}

	/**
	 * Writes the contig as the single target record, named LABEL plus the contig id so that its
	 * alignment lines can be found in the output.
	 */
	private static File getBackboneFile(String target, String contigName) throws Exception {
		File tempOutputFile = File.createTempFile("seq", "txt");
		tempOutputFile.deleteOnExit();
		StringBuilder seq =new StringBuilder();
		seq.append(">").append(LABEL).append(contigName).append("\n");
		seq.append(target).append("\n");
		FileManager.writeTextFile(tempOutputFile, seq.toString(), true);
		return tempOutputFile;
	}
	
	/**
	 * Writes one record per read laid out on the contig, mapping the Canu read id to the input
	 * read name and that name to its sequence from the demultiplexed FASTA.
	 */
	private static File getChildReadsFile(List<Layout> layouts,
			Map<String, String> sequenceMap, Map<String, String> readIdNameMap) throws Exception {
		File tempOutputFile = File.createTempFile("seq", "txt");
		tempOutputFile.deleteOnExit();
		StringBuilder seq =new StringBuilder();
		for (Layout layout : layouts){
			String readName = readIdNameMap.get(layout.readId);
			seq.append(">").append(readName).append("\n");
			seq.append(sequenceMap.get(readName)).append("\n");
		}
		FileManager.writeTextFile(tempOutputFile, seq.toString(), true);
		return tempOutputFile;
		
	}

	/**
	 * Reads every record of Canu's contig FASTA and turns names like tig00000012 into the id "12"
	 * by stripping the tig prefix. Each kept contig then gets its sequence by that id.
	 */
	private static void loadCanuContigFasta(CanuResult canuResult,
			File canuContigFastaFile) {
		String[] lines = FileManager.readTextFile(canuContigFastaFile).split("\n");
		Map<String, String> sequenceMap = new HashMap<String, String>();
		for (int i=0; i<lines.length;i++){
			if (lines[i].startsWith(">")){
				String[] items = lines[i].trim().substring(1).split("\\s+");
				String seqName = items[0].trim().replace("tig0000000", "").replace("tig000000", "");
				StringBuilder seq = new StringBuilder();
				for (int j=i+1; j<lines.length && !lines[j].startsWith(">");j++){
					seq.append(lines[j].trim());
				}
				sequenceMap.put(seqName, seq.toString().trim());
				System.out.println("collect "+seqName);
				
			}
		}
		for (Contig contig : canuResult.getContigs()){
			System.out.println("contig "+contig.getId());
			System.out.println("contig "+contig.getId()+" length="+sequenceMap.get(contig.getId()).length());
			contig.setSequence(sequenceMap.get(contig.getId()));
		}
		
		
	}

	/**
	 * Each line maps a Canu read id (first token) to the input read name (second token), which
	 * getChildReadsFile uses.
	 */
	private static void loadReadName(CanuResult canuResult,
			File canuReadNameFile) {
		String[] lines = FileManager.readTextFile(canuReadNameFile).split("\n");
		for (int i=0; i<lines.length; i++){
			String[] items= lines[i].split("\\s+");
			String canuId=items[0].trim();
			String seqName=items[1];
			String fullSeqName=items[2].trim().substring(3);
			canuResult.addReadNames(canuId, seqName);
		}
	}

	/**
	 * Skips the header line, then groups each read's placement (read id, tig id, begin, end) under
	 * its tig id.
	 */
	private static void loadCanuContigLayout(CanuResult canuResult,
			File canuContigLayoutFile) {
		String[] lines = FileManager.readTextFile(canuContigLayoutFile).split("\n");
		for (int i=1; i<lines.length; i++){
			String[] fields = lines[i].split("\\s+");
			Layout layout = new Layout();
			layout.setReadId(fields[0].trim());
			layout.setTigId(fields[1].trim());
			layout.setBgn(new Integer(fields[2]));
			layout.setEnd(new Integer(fields[3]));
			canuResult.addReadLayout(fields[1].trim(), layout);
		}
		
	}

	/**
	 * Skips the header line and keeps contigs whose read count in the eighth column exceeds
	 * MIN_CHILDREN_COUNT. Id, length and coverage come from the first three columns.
	 */
	private static void loadCanuContigInfo(CanuResult canuResult,
			File canuContigInfoFile) {
		String[] lines = FileManager.readTextFile(canuContigInfoFile).split("\n");
		
		for (int i=1; i<lines.length; i++){
			
			String[] fields = lines[i].split("\\s+");
			int count = Integer.valueOf(fields[7].trim());
			if (count > MIN_CHILDREN_COUNT){
				Contig contig = new Contig();
				contig.setId(fields[0].trim());
				contig.setLength(Integer.valueOf(fields[1].trim()));
				contig.setCoverage(Double.valueOf(fields[2].trim()));
				contig.setChild(Integer.valueOf(fields[7].trim()));
				canuResult.getContigs().add(contig);
				
			}
			
		}
		
	}

	private static String getRootName(String fosmidName) {
		return fosmidName;
	}

	/**
	 * Loads the reads of one FASTA and records their count and average length on the result. The
	 * returned sequences are later looked up by read name in getChildReadsFile.
	 */
	private static Map<String, String> loadInputSeqInfo(File demultiplexFasta, CanuResult canuResult) {
		Map<String, String> sequenceMap = new HashMap<String, String>();
		Map<String, String> nameIdMap = new HashMap<String, String>();
		RemoveAmpicillin.getSequenceFromFasta(demultiplexFasta, sequenceMap, nameIdMap);
		canuResult.setInputSeqCount(sequenceMap.size());
		canuResult.setAverageSeqLength(getAverageSeqLength(sequenceMap));
		return sequenceMap;
	}

	private static int getAverageSeqLength(Map<String, String> sequenceMap) {
		int total=0;
		for (String seq:sequenceMap.values()){
			total+=seq.length();
		}
		// This is integer division, so the average is truncated. An empty FASTA gives 0.
		if (sequenceMap.isEmpty()) return 0;
		return total/sequenceMap.size();
	}

}
