/*
 * Aligns each FASTA file in a directory to backbone sequences with cross_match and reports, per
 * target, how many reads or read pairs hit it. It also reports their average mismatch and score.
 * Lines of aligner output are filtered and parsed into target → trimmed read name → OneMatch. When
 * isPairedReads is set, only reads with hits in both directions count; otherwise any read with a
 * hit counts once. Targets with more than ten supporting reads are written to a shared report,
 * highest count first. If doAssemble is set, up to 300 of those reads are also handed to
 * ParseFastaByHapType, in a directory per target under that file's assembly directory.
 */
package fileOperation;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;

public class CrossMatchEndSeq3 {
	
	static int MIN_SCORE=35;
	static String LABEL="000000";
	
	private static final int MIN_NUM_PAIRS_OUTPUT=10;	//haplotypes need a count above this to be written out and assembled
	
	/**
	 * Arguments in order: backbone file, FASTA directory, report file, FASTQ root, assembly root,
	 * then the doAssemble and isPairedReads flags. new Boolean(String) yields true only for
	 * "true", ignoring case; any other text gives false.
	 */
	public static void main(String[] args)throws Exception{
		File backBones=new File(args[0]);
		File miseqDir=new File(args[1]);
		File output=new File(args[2]);
		File fastaqRoot=new File(args[3]);
		File assemblyRoot=new File(args[4]);	//one assembly directory per input file
		boolean doAssemble=new Boolean(args[5]);
		boolean isPairedReads=new Boolean(args[6]);
		
		StringBuilder outputBuilder=new StringBuilder();
		outputBuilder.append("Coord\t").append("prob\t").append("count\t").append("average mismatch\t").append("average score\n");
		for(File file: miseqDir.listFiles()){
			if(file.getName().endsWith("fa")){
				// The file name minus its last nine characters is the base name. It labels report
				// rows, names the matching .fq file under the FASTQ root, and names the file's
				// assembly directory. A name shorter than nine characters throws
				// StringIndexOutOfBoundsException.
				System.out.println(file.getName().substring(0,file.getName().length()-9));
				File fastaq=new File(fastaqRoot,file.getName().substring(0,file.getName().length()-9)+".fq");
				File assemblyDir=new File(assemblyRoot,file.getName().substring(0,file.getName().length()-9));
				crossMatchFasta(file,backBones,outputBuilder,fastaq,assemblyDir,doAssemble,isPairedReads);
			}
		}
	
		FileManager.writeTextFile(output, outputBuilder.toString(),true);
		
	}
	
	
	/**
	 * Keeps only lines containing LABEL past the first character with at least 12 fields, so the
	 * fixed column indexes in ParseResult stay in range.
	 */
	private static List<String> filterResult(String matchResult){
		
		List<String> results=new ArrayList<String>();
		for (String line : matchResult.split("\n")) {
			if(line.indexOf(LABEL)>0){
				if(line.trim().split("\\s+").length>=12)
					results.add(line);
			}	
		}
		
		return results;
				
	}
	
	/**
	 * Parses like the other cross_match reader, except the read name is column 4 used as is minus
	 * its last two characters. Mates that differ only in those characters share one OneMatch. A
	 * repeated hit in the same direction overwrites the earlier values.
	 */
	private static Map<String, Map<String, OneMatch>> ParseResult(List<String> filteredResult){
		
		Map<String, Map<String, OneMatch>> result=new HashMap<String, Map<String, OneMatch>>();
		
		for (String line : filteredResult) {
			if(line.indexOf(LABEL)>0){
				if(line.trim().split("\\s+").length>=12){

					String[] items=line.trim().split("\\s+");
					
					String name=items[4].trim().substring(0,items[4].trim().length()-2);
					boolean isRevComp=items[8].trim().equals("C");
					
					String type=isRevComp?items[9].trim():items[8].trim();
										
					if(!result.containsKey(type)){
						result.put(type, new HashMap<String, OneMatch>());
					}
					
					Map<String, OneMatch> matches=result.get(type);
					
					if(!matches.containsKey(name)){
						OneMatch aMatch=new OneMatch();
						aMatch.setName(name);
						matches.put(name, aMatch);
					}
					
					OneMatch aMatch=matches.get(name);
					
					if(isRevComp){
						aMatch.setReverseExist(true);
						aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
						aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
						aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
						aMatch.setReverseMisMatch(Double.valueOf(items[1].trim()));
						
					}else{
						aMatch.setForwardExist(true);
						aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
						aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
						aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
						aMatch.setForwardMisMatch(Double.valueOf(items[1].trim()));
					}
					
				}
				
			}	
		}
		
		return result;
				
	}

	private static void crossMatchFasta(File fasta, File backBones, StringBuilder builder, File fastaq,File assemblyDir, 
			boolean doAssemble, boolean isPairedReads)throws Exception{
		
		String cmd = "/genome/bin/cross_match -minscore " + MIN_SCORE+ " "+fasta.getAbsolutePath() + " "+backBones;
		String data=OsHelper.excuteCommand(cmd);
		
		Map<String, Map<String, OneMatch>> result=ParseResult(filterResult(data));
		
		// A file with no usable hits still gets a row holding only its base name, so it is not
		// silently absent from the report.
		if(result.size()==0){
			builder.append(fasta.getName().substring(0,fasta.getName().length()-9));
			builder.append("\n");
		}
		
		Map<Integer, List<String>> orgnizedTypes=new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType=new HashMap<String, List<OneMatch>>();
		
		int roundNum=1;
		if(isPairedReads) roundNum=0;	//if input sequences are paired reads, only consider pairs that maps to the same haplotypes
		
		// In mode 0 a read counts only if both directions hit this target. In mode 1 a read with
		// either hit counts once. Each target keeps the counted reads for statistics and assembly.
		for(String type :result.keySet()){
			Map<String, OneMatch> matches=result.get(type);
			int count=0;
			List<OneMatch> effectiveMatches=new ArrayList<OneMatch>();
			for(OneMatch match :matches.values()){
				if(roundNum==0){
					if(match.isForwardExist() && match.isReverseExist()){
						effectiveMatches.add(match);
						count++;
					}
					
				}else{
					if(match.isForwardExist() || match.isReverseExist()){
						effectiveMatches.add(match);
						count++;
					}
				}
				
			}
			if(count>0){
				effectiveMatchesByType.put(type, effectiveMatches);
				if(!orgnizedTypes.containsKey(count)){
					orgnizedTypes.put(count, new ArrayList<String>());
				}
				orgnizedTypes.get(count).add(type);
			}
		}
		// Distinct counts are sorted ascending and read from the end, so the targets with the most
		// reads come first. Only counts above MIN_NUM_PAIRS_OUTPUT, i.e. at least 11, produce
		// rows.
		Object[] num=orgnizedTypes.keySet().toArray();
		Arrays.sort(num);

		int imageCount=0;
		for(int i=num.length-1;i>=0;i--){
			int c=(Integer)num[i];
			if(c>MIN_NUM_PAIRS_OUTPUT){
				for(String t: orgnizedTypes.get(c)){
					
					if(roundNum==0){
					
						String info=fasta.getName().substring(0,fasta.getName().length()-9)+"\t"+t+"\t"+c+"\t";
						builder.append(info);
						builder.append(getStatistics(effectiveMatchesByType.get(t),roundNum));
						builder.append("\n");
						
						if(doAssemble){	//assemble sequences at this coordinate							
							// Each target gets its own subdirectory under the file's assembly
							// directory. The directory returned by makeDirs, at most 300 read
							// names and the file's FASTQ are passed to convert.
							File typeDir=new File(assemblyDir,t);
							File phdDir=ParseFastaByHapType.makeDirs(typeDir);
							ParseFastaByHapType.convert(phdDir, toListOfNames(effectiveMatchesByType.get(t)), fastaq, null);
						}
					
					}else{
						String info=fasta.getName().substring(0,fasta.getName().length()-9)+"\t"+t+"\t"+c+"\t";
						builder.append(info);
						builder.append(getStatistics(effectiveMatchesByType.get(t),roundNum));
						builder.append("\n");
						
						if(doAssemble){	//assemble sequences at this coordinate							
							File typeDir=new File(assemblyDir,t);
							File phdDir=ParseFastaByHapType.makeDirs(typeDir);
							ParseFastaByHapType.convert(phdDir, toListOfNames(effectiveMatchesByType.get(t)), fastaq, null);
						}
					}
					
					imageCount++;
				}
			}
		}
		
	}
	
	
	/**
	 * Stops after 300 names. The list comes from HashMap values, so which reads are kept when
	 * there are more is not in a defined order.
	 */
	private static List<String> toListOfNames(List<OneMatch> matches){
		
		List<String> names=new ArrayList<String>();
		for(OneMatch matche: matches){
			names.add(matche.getName());
			if(names.size()>=300){
				break;
			}
		}
		
		return names;
		
	}
	
	
	/**
	 * In mode 0 every read in the list has both hits, so both are summed and the divisor is
	 * doubled. In mode 1 each read adds one hit, the forward one when it exists, otherwise the
	 * reverse. Example in mode 1: scores 50, 60, 71 and mismatches 1.0, 2.0, 2.5 give 5.5/3 → 1.83
	 * and 181/3 → 60 by integer division.
	 */
	private static String getStatistics(List<OneMatch> list, int roundNum){
		double mismatch=0.0;
		int score=0;
		for(OneMatch match: list){
			
			if(roundNum==0){
				mismatch=mismatch+match.getForwardMisMatch();
				mismatch=mismatch+match.getReverseMisMatch();
				score=score+match.getForwardScore();
				score=score+match.getReverseScore();
			}else{
				mismatch=mismatch+(match.isForwardExist()?match.getForwardMisMatch():match.getReverseMisMatch());
				score=score+(match.isForwardExist()?match.getForwardScore():match.getReverseScore());
			}	
		}
		
		int total=list.size();
		if(roundNum==0) total=total+total;
		
		String out=roundTwoDecimals(mismatch/(new Double(total)))+"\t";	
		return out+(score/total);	
	}
	
	 /**
	  * "#.##" rounds to at most two decimals; Locale.ROOT forces '.' as separator so the formatted
	  * text parses back with Double.valueOf.
	  */
	 private static  double roundTwoDecimals(double d) {
	    	DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
	    	return Double.valueOf(twoDForm.format(d));
	 }
	
}
