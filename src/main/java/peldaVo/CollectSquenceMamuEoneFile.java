/*
 * Turns each FASTQ file in a directory into reads trimmed to their best backbone alignment,
 * keeping only the reads with the most support. For each file, main converts the FASTQ to a
 * temporary FASTA plus a name-to-quality map, aligns it and keeps one best hit per read.
 * filterSequence then prunes reads by the count after NumReads in the fourth underscore field of
 * the name, and filleInSequence and loadExtractedSequence attach the sequence and cut it. Output
 * headers combine the sample name taken from the file name, a prefix, and the rank of each read's
 * count within its file.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import misc.FileManager;

public class CollectSquenceMamuEoneFile {
	static String LABEL = "Barcode";

	/**
	 * Backbone span in bases, target end minus target start, that a hit must exceed to be scored;
	 * a span of exactly 3000 is skipped.
	 */
	static int SIZE = 3000;

	/**
	 * Once the kept list reaches this many names, filterSequence stops; one group of equal counts
	 * can push the list past it.
	 */
	static int LIMIT = 4;

	/**
	 * Arguments: FASTQ directory, backbone file and output FASTQ; the sample name comes from each
	 * file name instead.
	 */
	public static void main(String args[]) throws Exception {

		File fastqDir = new File(args[0]);
		File backBone = new File(args[1]);
		File outputFastqFile = new File(args[2]);

		File[] files = fastqDir.listFiles();
		StringBuilder allMatchResult = new StringBuilder();
		Map<String, List<fileOperation.OneMatch>> allConsensus = new LinkedHashMap<String, List<fileOperation.OneMatch>>();
		for (File file : files) {
			if (file.getName().endsWith("fastq")) {
				allConsensus.put(file.getName(), new ArrayList<>());
				System.out.println(file.getName());
				File summaryFileOne = new File(fastqDir, file.getName()
						.replace(".fastq", "-summary.csv"));
				System.out.println(summaryFileOne.getName());
				File fastaFile = File.createTempFile("seq", "fasta");
				Map<String, String> qualityMap = new LinkedHashMap<>();
				fastaFile.deleteOnExit();
				convertFastqFile(file, fastaFile, qualityMap);
				Map<String, fileOperation.OneMatch> sampleResult = collectConsensus(fastaFile,
						qualityMap, backBone, allMatchResult);
				// Pruning before filleInSequence means only the surviving reads get sequences
				// attached and trimmed.
				filterSequence(sampleResult);
				filleInSequence(sampleResult, fastaFile, qualityMap);
				loadExtractedSequence(sampleResult);
				allConsensus.get(file.getName()).addAll(sampleResult.values());

			}
		}

		writeFastaQFile(outputFastqFile, allConsensus);

	}

	/**
	 * Groups reads by the count after NumReads in their fourth underscore field and walks the
	 * groups from the largest count down; every name needs at least four fields. A group is kept
	 * if it holds the maximum or at least half of it. The walk stops at the first group under half
	 * the maximum, right after any group under 80 even if that group was kept, or once LIMIT names
	 * are kept. With counts 200, 150, 90 and 60, the reads with 200 and 150 are kept and 90 ends
	 * the walk.
	 */
	private static void filterSequence(Map<String, fileOperation.OneMatch> sampleResult) {
		int max =0;
		// keys are negated read counts so the TreeMap iterates from most reads to fewest
		Map<Integer,List<String>> readsNumberMap=new TreeMap<Integer,List<String>>();
		for (String consenseName:sampleResult.keySet()){
			String[] items=consenseName.split("_");
			if (items[3].startsWith("NumReads")){
				int num=new Integer(items[3].replace("NumReads", ""));
				if (!readsNumberMap.containsKey(-1*num)){
					readsNumberMap.put(-1*num, new ArrayList<>());
				}
				readsNumberMap.get(-1*num).add(consenseName);
				if (num>max){
					max=num;
				}
			}
			
		}
		List<String> keepList=new ArrayList();
		for (Integer num:readsNumberMap.keySet()){
			List<String> consenses=readsNumberMap.get(num);
			if (-1*num==max){
				keepList.addAll(consenses);
			}else if (-1*num >= 0.5*max){
				keepList.addAll(consenses);
			}
			if (-1*num <0.5*max){
				break;
			}
			if (-1*num < 80){
				break;
			}
			if (keepList.size()>=LIMIT){
				break;
			}
		}
		System.out.println("Max="+max+" Collect "+keepList.size());
		for (String name:keepList){
			System.out.println("\t"+name);
		}
		// Removal goes through the iterator so the key set can shrink during the loop without a
		// ConcurrentModificationException; names without NumReads never entered keepList and are
		// removed too.
		Iterator<String> it = sampleResult.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			if (!keepList.contains(name)){
				it.remove();
			}
		}
		
		
		
	}

	/**
	 * Text before the first double dash, for example S1--l3100.fastq gives S1.
	 */
	private static String getSampleName(String fileName) {
		String[] items=fileName.split("--");
		return items[0];
		
	}

	private static void writeFastaQFile(File outputFastqFile,
			Map<String, List<fileOperation.OneMatch>> allConsensus) {
		StringBuilder bulider = new StringBuilder();
		for (String fileName : allConsensus.keySet()) {
			String preFix = findPreFix(fileName);
			String SampleName=getSampleName(fileName);
			List<fileOperation.OneMatch> matches = allConsensus.get(fileName);
			// Counts are gathered per file, so each rank is relative to the other kept reads of
			// the same file.
			List<Integer> counts=getAllCounts(matches);
			for (fileOperation.OneMatch match : matches) {
				bulider.append("@")
						.append(generateName(preFix, match.getName(),SampleName, counts))
						.append("\n");
				bulider.append(match.getTrimedSequence()).append("\n");
				bulider.append("+").append("\n");
				bulider.append(match.getTrimedQuality()).append("\n");

			}
		}
		FileManager.writeFile(outputFastqFile, bulider.toString(), true);
	}

	/**
	 * Read counts of the names whose fourth field starts with NumReads, in list order.
	 */
	private static List<Integer> getAllCounts(List<fileOperation.OneMatch> matches) {
		List<Integer> counts=new ArrayList();
		for (fileOperation.OneMatch match:matches){
			String[] items=match.getName().split("_");
			if (items[3].startsWith("NumReads")){
				int num=new Integer(items[3].replace("NumReads", ""));
				counts.add(num);
			}
		}
		return counts;
	}

	/**
	 * Replaces the first field with sample_prefix_rank, where rank 1 is the highest count. The
	 * counts are sorted ascending in place, and the rank is the list size minus the first matching
	 * index. With counts 120, 300 and 80, count 300 ranks 1 and count 80 ranks 3. Equal counts
	 * share the rank of their first position, so two reads of 50 both rank 2. Returns null when
	 * the fourth field lacks NumReads.
	 */
	private static String generateName(String preFix, String name,
			String SampleName, List<Integer> counts) {
		String[] items = name.split("_");
		if (items[3].startsWith("NumReads")){
			int num=new Integer(items[3].replace("NumReads", ""));
			int rank=0;
			Collections.sort(counts);
			for (int i=0;i<counts.size();i++){
				if (num==counts.get(i)){
					rank=counts.size()-i;
					break;
				}
			}
			return name.replace(items[0], SampleName+"_"+preFix+"_"+rank );
		}
		
		return null;
	}

	/**
	 * Returns the first dash-separated token, with .fastq removed, that starts with l (minus the
	 * l, with laa skipped) or equals one of six fixed values; null if none matches.
	 */
	private static String findPreFix(String fileName) {
		String[] items = fileName.replace(".fastq", "").split("-");
		for (String item : items) {
			if (item.equals("laa")) {
				continue;
			} else if (item.startsWith("l")) {
				return item.substring(1);
			} else if (item.equals("3000") || item.equals("3100")
					|| item.equals("3200") || item.equals("3300")
					|| item.equals("3400") || item.equals("3500")) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Uses whichever single strand getBestTarget left flagged; coordinates are 1-based and
	 * inclusive, hence start-1 as the substring start.
	 */
	private static void loadExtractedSequence(Map<String, fileOperation.OneMatch> sampleResult) {
		for (String name : sampleResult.keySet()) {
			fileOperation.OneMatch match = sampleResult.get(name);
			String trimedAndCorrectedSequence = null;
			String trimedAndCorrectedQuality = null;
			if (match.isForwardExist()) {
				trimedAndCorrectedSequence = match
						.getSequence()
						.substring(match.getForwardStart() - 1,
								match.getForwardEnd());
				trimedAndCorrectedQuality = match
						.getQuality()
						.substring(match.getForwardStart() - 1,
								match.getForwardEnd());

			} else {
				// reverse-strand hits are turned to the backbone's direction
				trimedAndCorrectedSequence = FileManager.revCompSeq(match
						.getSequence()
						.substring(match.getReverseStart() - 1,
								match.getReverseEnd()));
				// Qualities are only reversed, so they stay aligned with the reverse-complemented
				// bases.
				trimedAndCorrectedQuality = new StringBuilder(match
						.getQuality()
						.substring(match.getReverseStart() - 1,
								match.getReverseEnd())).reverse().toString();
			}
			match.setTrimedSequence(trimedAndCorrectedSequence);
			match.setTrimedQuality(trimedAndCorrectedQuality);
		}

	}

	private static void filleInSequence(Map<String, fileOperation.OneMatch> sampleResult,
			File fastaFile, Map<String, String> qualityMap) {
		Map<String, String> seqMap = new HashMap<>();
		String[] lines = FileManager.readTextFile(fastaFile).trim().split("\n");
		// Fewer than two lines after trimming means there is no complete record, so every match is
		// left without sequence or quality.
		if (lines.length<2){
			return;
		}
		// Each record must be one header line and one sequence line, so even indexes are headers.
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (i % 2 == 0) {
				// name
				String name = line.substring(1);
				seqMap.put(name, lines[i + 1].trim());
			}
		}

		for (fileOperation.OneMatch match : sampleResult.values()) {
			match.setSequence(seqMap.get(match.getName()));
			match.setQuality(qualityMap.get(match.getName()));
		}

	}

	private static void convertFastqFile(File consensusFile, File fastaFile,
			Map<String, String> qualityMap) throws Exception {
		Map<String, String> seqMap = new LinkedHashMap<>();
		FastqToFasta.getSeqMap(consensusFile, seqMap, qualityMap);
		FastqToFasta.writeFastaFile(seqMap, fastaFile);

	}

	private static Map<String, fileOperation.OneMatch> collectConsensus(File consensusFile,
			Map<String, String> qualityMap, File backBone,
			StringBuilder allMatchResult) throws Exception {
		String matchResult = CollectSeqences.alignByCrossmatch(consensusFile,
				backBone);
		Map<String, List<fileOperation.OneMatch>> sampleResult = CollectSeqences
				.parseMatchResult(matchResult, allMatchResult);
		Map<String, fileOperation.OneMatch> SampleResultByLocus = AnalyzeTypingResult(
				sampleResult, qualityMap);
		return SampleResultByLocus;
	}

	private static Map<String, fileOperation.OneMatch> AnalyzeTypingResult(
			Map<String, List<fileOperation.OneMatch>> sampleResult,
			Map<String, String> qualityMap) {
		Map<String, fileOperation.OneMatch> SampleResultByName = new HashMap<String, fileOperation.OneMatch>();
		for (String seqName : sampleResult.keySet()) {

			List<fileOperation.OneMatch> matches = sampleResult.get(seqName);
			fileOperation.OneMatch bestTargetMatch = getBestTarget(matches,
					qualityMap.get(seqName));
			if (bestTargetMatch != null) {
				SampleResultByName.put(seqName, bestTargetMatch);
			}
		}
		return SampleResultByName;
	}

	/**
	 * Only hits spanning more than SIZE backbone bases compete, and the highest integer average
	 * quality wins, with the earlier hit kept on ties. The other strand's flag is then cleared
	 * through a score comparison, with forward taking precedence when both scores match.
	 */
	private static fileOperation.OneMatch getBestTarget(List<fileOperation.OneMatch> matches,
			String quality) {
		fileOperation.OneMatch bestTarget = null;
		int averageQ = 0;
		int score = 0;

		for (fileOperation.OneMatch match : matches) {

			if (match.isForwardExist()
					&& (match.getForwardTargetEnd() - match
							.getForwardTargetStart()) > SIZE) {
				int thisQ = getAverageQ(match.getForwardStart(),
						match.getForwardEnd(), quality);
				if (thisQ > averageQ) {
					averageQ = thisQ;
					score = match.getForwardScore();
					bestTarget = match;
				}
			}
			if (match.isReverseExist()
					&& (match.getReverseTargetEnd() - match
							.getReverseTargetStart()) > SIZE) {
				int thisQ = getAverageQ(match.getReverseStart(),
						match.getReverseEnd(), quality);
				if (thisQ > averageQ) {
					averageQ = thisQ;
					score = match.getReverseScore();
					bestTarget = match;
				}
			}

		}

		if (bestTarget == null)
			return null;

		if (bestTarget.isForwardExist()
				&& bestTarget.getForwardScore() == score) {
			bestTarget.setReverseExist(false);
		} else if (bestTarget.isReverseExist()
				&& bestTarget.getReverseScore() == score) {
			bestTarget.setForwardExist(false);
		}

		return bestTarget;
	}

	/**
	 * Decodes each quality character as its code minus 33 over 1-based inclusive positions and
	 * returns the rounded-down mean; for example II5 gives 100/3 = 33.
	 */
	private static int getAverageQ(int start, int end, String quality) {
		int sum = 0;
		for (int i = start - 1; i < end; i++) {
			sum = sum + (int) quality.charAt(i) - 33;
		}

		return sum / (end - start + 1);

	}

}
