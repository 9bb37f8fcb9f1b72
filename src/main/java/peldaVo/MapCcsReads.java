/*
 * Maps CCS reads onto each sample's consensus sequences with cross_match and writes one CSV row
 * per consensus. main groups consensus names by their prefix before "--", finds that sample's CCS
 * file, writes the consensus sequences to a temp FASTA and aligns the reads against it, keeping
 * only hits within the mismatch threshold. It then aligns the sample's first consensus against all
 * of them to measure how far each lies from that top one. logInfo merges both hit maps into the
 * shared builder, which is written once after every sample.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class MapCcsReads {
	public static void main(String args[])throws Exception{
		File sequenceFile = new File(args[0]);
		//contain consensus of the ccs bins
		File ccsDir = new File(args[1]);
		//to hold all ccs reads in a bin
		File outputFile = new File(args[2]);
		// This threshold is an upper limit on the sum of columns 1 to 3 of a cross_match line; a
		// hit above it is dropped, and one equal to it is kept.
		double mismatchThreshHold = new Double(args[3]);
		Map<String, String> sequences = FileManager.getSequencesFromFasta(sequenceFile);
		Map<String,List<String>> sequencesBySample = organizeSequenceBySample(sequences);
		StringBuilder builder = new StringBuilder();
		builder.append("Name").append(",").append("matched/TotalCcsReads").append(",").append("%ccsMismatch")
		       .append(",").append("%mismatchFromTopConsensus").append("\n");
		for (String sampleName : sequencesBySample.keySet()){
			File ccsFile = findCcsFile(sampleName, ccsDir);
			if (ccsFile==null) {
				System.out.println("missing ccs file "+sampleName);
				continue;
			}
			File seqFile = createSeqFile(sequences, sequencesBySample.get(sampleName));
			File tempOutputFile = alignByCrossmatch(seqFile, ccsFile);
			Map<String, List<OneMatch>> matchMap = ParseCcsMatchResult(tempOutputFile, mismatchThreshHold);
			//following is to parse out internal match, ie how close to one another are these consensus of the bins 
			File topSeqFile = createTopSeqFile(sequences, sequencesBySample.get(sampleName));
			File tempOutputFile2 = align2TopByCrossmatch(topSeqFile, seqFile);
			Map<String, List<OneMatch>> matchMap2 = ParseResult(tempOutputFile2);
			for (String name : matchMap2.keySet()){
				System.out.println("name "+ name + " "+ matchMap2.get(name).get(0).getPercentDiscrep());
			}
			
			// The read total assumes two lines per CCS record, so a 100-line file counts as 50
			// reads.
			logInfo(sequencesBySample.get(sampleName), matchMap, matchMap2, builder, FileManager.readTextFile(ccsFile).split("\n").length/2);
		}
		FileManager.writeTextFile(outputFile, builder.toString(), true);
	}
	// wraps a path in single quotes so the shell takes it literally
	private static String shellQuote(String path) {
		// A single quote inside the path closes the quoting, adds an escaped quote and reopens it,
		// so O'x becomes 'O'\''x'.
		return "'" + path.replace("'", "'\\''") + "'";
	}
	public static File align2TopByCrossmatch(File topSeqFile, File seqFile) throws Exception{
		File tempOutputFile = File.createTempFile("out", "txt");
		tempOutputFile.deleteOnExit();
		// Runs with masklevel 101 and minscore 2500, while the read alignment uses only minscore
		// 2400; the shell redirects output into a temp file that is deleted when the JVM exits.
		String cmd = "/home/pbuser/software/phrap/cross_match -masklevel 101 -minscore 2500 "+
		shellQuote(topSeqFile.getAbsolutePath())+" "+shellQuote(seqFile.getAbsolutePath())+" > "+shellQuote(tempOutputFile.getAbsolutePath());
		System.out.println("cmd= "+cmd);
		String[] commandArray = {"bash", "-c", cmd};
		SystemCommand command = new SystemCommand(commandArray, null, false);
		command.makeItSo();
		return tempOutputFile;
	}
	private static File createTopSeqFile(Map<String, String> sequences,
			List<String> names) throws Exception {
		File seqFile = File.createTempFile("seq", "fa");
		seqFile.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		//to try to make sure that the top seq is the first seq in the list
		for (String name : names){
			builder.append(">").append(name).append("\n");
			builder.append(sequences.get(name)).append("\n");
			// Ends the loop after one record, so only the first name in list order is written as
			// the top sequence.
			break;
		}
		FileManager.writeTextFile(seqFile, builder.toString(), true);
		return seqFile;
	}
	private static void logInfo(List<String> names, Map<String, List<OneMatch>> matchMap, 
			Map<String, List<OneMatch>> matchMap2, StringBuilder builder, int ccsCount) {
		
		for (String name : names){
			// "-" is kept when the top alignment gave no hit for this name; otherwise the first
			// hit's summed discrepancy is printed.
			String mismatchfromTop = "-";
			if (matchMap2.containsKey(name)){
				List<OneMatch> matches = matchMap2.get(name);
				if (matches.size()>0) mismatchfromTop = String.format("%.2f",matches.get(0).getPercentDiscrep());
			}
			// A consensus with no CCS hit within the threshold reports 0 over the total and "-"
			// for the average.
			if (!matchMap.containsKey(name)){
				//output name matched/TotalCcsReads %ccsMismatch %mismatchFromTopConsensus ie cross_match top.fa with top ccs reads  
				builder.append(name).append(",").append("0/"+ccsCount).append(",").append("-").append(",")
				.append(mismatchfromTop).append("\n");
				continue;
			}
			List<OneMatch> matches = matchMap.get(name);
			// Averages over all kept hits: two hits at 1.0 and 3.0 with 50 reads give "2/50,2.00".
			double totalMismatch = 0d;
			for (OneMatch match : matches){
				totalMismatch +=match.getPercentDiscrep();
			}
			double aveMismatch = totalMismatch/matches.size();
			//output name matched/TotalCcsReads %ccsMismatch %mismatchFromTopConsensus // ie cross_match top.fa with top ccs reads  
			builder.append(name).append(",").append(matches.size()+"/"+ccsCount).append(",")
			.append(String.format("%.2f",aveMismatch)).append(",")
			.append(mismatchfromTop).append("\n");
		}
		
	}
	private static Map<String, List<OneMatch>> ParseCcsMatchResult(
			File matchResult, double mismatchThreshHold) throws Exception {
		Map<String, List<OneMatch>> matchMap = new HashMap<String, List<OneMatch>>();
		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		OneMatch aMatch = null;
		for (String line : lines){
			// indexOf <= 0 skips lines without "Barcode" and also lines where it begins at the
			// first character, so only lines carrying it further in can become hits.
			if (line.indexOf(NAME_PREFIX) <=0) continue;  //rigth now only consider matches that involve sample name

			String[] items = line.trim().split("\\s+");
			if ( items.length < 12 ) continue;
			aMatch = populateCcsmatch(line, mismatchThreshHold);
			if (aMatch == null) continue;
			String targetName = aMatch.getTargetName();
			// Hits are grouped by target name in file order, so the first entry per name is the
			// first line cross_match printed for it, which logInfo reads.
			if (!matchMap.containsKey(targetName))
				matchMap.put(targetName, new ArrayList<OneMatch>());
			matchMap.get(targetName).add(aMatch);
			
		}
		return matchMap;
	}
	
	public static OneMatch populateCcsmatch(String line, double mismatchThreshHold) {
		String[] items = line.trim().split("\\s+");
		// A "C" in column 8 marks a complement hit: the target name then shifts to column 9, and
		// columns 12 and then 11 become the third and fourth constructor arguments; a forward hit
		// takes the name from column 8 and the columns 9 and 10.
		boolean isRevComp = items[8].trim().equals("C")? true: false;
		// Sums columns 1 to 3: 1.2 + 0.3 + 0.5 = 2.0 still passes a threshold of 2.0.
		double discrep = Double.valueOf(items[1].trim())+Double.valueOf(items[2].trim())+Double.valueOf(items[3].trim());
		if ( discrep > mismatchThreshHold)
			return null;
		OneMatch aMatch=null;
		items[7].trim().substring(1, items[7].trim().length()-1); 
		if (isRevComp ){
			aMatch = new OneMatch(Integer.valueOf(items[5].trim()), Integer.valueOf(items[6].trim()),
			 				Integer.valueOf(items[12].trim()),Integer.valueOf(items[11].trim()),true);
			aMatch.setTargetName(items[9].trim());
		}else{
			aMatch = new OneMatch(Integer.valueOf(items[5].trim()), Integer.valueOf(items[6].trim()),
					 Integer.valueOf(items[9].trim()),Integer.valueOf(items[10].trim()),false);
			aMatch.setTargetName(items[8].trim());
		}
		aMatch.setPercentDiscrep(discrep);
		return aMatch;
	}
	static String NAME_PREFIX = "Barcode";
	/**
	 * Does the same filtering and grouping as ParseCcsMatchResult but has no threshold, so every
	 * qualifying hit line is kept.
	 */
	private static Map<String, List<OneMatch>> ParseResult(
			File matchResult) throws Exception {
		Map<String, List<OneMatch>> matchMap = new HashMap<String, List<OneMatch>>();
		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		OneMatch aMatch = null;
		for (String line : lines){
			if (line.indexOf(NAME_PREFIX) <=0) continue;  //rigth now only consider matches that involve sample name

			String[] items = line.trim().split("\\s+");
			if ( items.length < 12 ) continue;
			aMatch = populateAmatch(line);
			if (aMatch == null) continue;
			String targetName = aMatch.getTargetName();
			if (!matchMap.containsKey(targetName))
				matchMap.put(targetName, new ArrayList<OneMatch>());
			matchMap.get(targetName).add(aMatch);
			
		}
		return matchMap;
	}
	public static OneMatch populateAmatch(String line) {
		String[] items = line.trim().split("\\s+");
		boolean isRevComp = items[8].trim().equals("C")? true: false;
		double discrep = Double.valueOf(items[1].trim())+Double.valueOf(items[2].trim())+Double.valueOf(items[3].trim());
		
		OneMatch aMatch=null;
		if (isRevComp ){
			aMatch = new OneMatch(Integer.valueOf(items[5].trim()), Integer.valueOf(items[6].trim()),
			 				Integer.valueOf(items[12].trim()),Integer.valueOf(items[11].trim()),true);
			aMatch.setTargetName(items[9].trim());
		}else{
			aMatch = new OneMatch(Integer.valueOf(items[5].trim()), Integer.valueOf(items[6].trim()),
					 Integer.valueOf(items[9].trim()),Integer.valueOf(items[10].trim()),false);
			aMatch.setTargetName(items[8].trim());
		}
		aMatch.setPercentDiscrep(discrep);
		return aMatch;
	}
	public static File alignByCrossmatch(File seqFile, File ccsFile) throws Exception {
		File tempOutputFile = File.createTempFile("out", "txt");
		tempOutputFile.deleteOnExit();
		String cmd = "/home/pbuser/software/phrap/cross_match -minscore 2400 "+
		shellQuote(ccsFile.getAbsolutePath())+" "+shellQuote(seqFile.getAbsolutePath())+" > "+shellQuote(tempOutputFile.getAbsolutePath());
		System.out.println("cmd= "+cmd);
		String[] commandArray = {"bash", "-c", cmd};
		SystemCommand command = new SystemCommand(commandArray, null, false);
		command.makeItSo();
		return tempOutputFile;
	}
	private static File createSeqFile(Map<String, String> sequences,
			List<String> names) throws Exception {
		File seqFile = File.createTempFile("seq", "fa");
		seqFile.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		// Every name comes from the sequences map's own keys, so each lookup finds a sequence.
		for (String name : names){
			builder.append(">").append(name).append("\n");
			builder.append(sequences.get(name)).append("\n");
		}
		FileManager.writeTextFile(seqFile, builder.toString(), true);
		return seqFile;
	}
	/**
	 * Matches on the second dot-separated field of a file name, cut at "--", so run.S1--a.fasta
	 * belongs to sample S1; a name with no dot makes the index fail, and the first match in
	 * listFiles order wins.
	 */
	private static File findCcsFile(String sampleName, File ccsDir) {
		File[] ccsFiles = ccsDir.listFiles();
		for (File file : ccsFiles){
			String fName = file.getName();
			if (fName.split("\\.")[1].split("--")[0].equals(sampleName))
				return file;
		}
		return null;
	}
	private static Map<String, List<String>> organizeSequenceBySample(
		Map<String, String> sequences) {
		Map<String, List<String>> seqeucnesBySample = new LinkedHashMap<String, List<String>>();
		for (String name : sequences.keySet()){
			// The sample is the text before the first "--", and a name without "--" forms a sample
			// of its own; the LinkedHashMap keeps samples and names in the order the sequences map
			// yields them.
			String sampleName = name.split("--")[0];
			if (!seqeucnesBySample.containsKey(sampleName))
				seqeucnesBySample.put(sampleName, new ArrayList<String>());
			seqeucnesBySample.get(sampleName).add(name);
		}
		return seqeucnesBySample;
	}
}
