/*
 * Runs the external cross_match aligner on each FASTA file in a directory against a backbone file
 * and reports, for each target that read pairs hit, how many pairs hit it and their average
 * mismatch and score. The aligner's text output is filtered to usable lines, then parsed into a
 * map from target to a map from trimmed read name to OneMatch. Each OneMatch keeps one forward and
 * one reverse hit. Targets are grouped by pair count and written highest count first, one
 * tab-separated row each, into a StringBuilder that is written to the output file once.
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

public class CrossMatchEndSeq2 {
	
	static int MIN_SCORE=80;
	static String LABEL="000000";
	
	private static final int MIN_NUM_PAIRS_OUTPUT=0;	//haplotypes need a count above this to be written out
	
	/**
	 * Arguments in order: the backbone sequence file, the directory of FASTA files, and the report
	 * file. Only files whose names end in "fa" are aligned. Every file appends rows to the same
	 * builder, so the report holds all of them under one header.
	 */
	public static void main(String[] args)throws Exception{
		File backBones=new File(args[0]);
		File miseqDir=new File(args[1]);
		File output=new File(args[2]);
		
		StringBuilder outputBuilder=new StringBuilder();
		outputBuilder.append("Coord\t").append("prob\t").append("count\t").append("average mismatch\t").append("average score\n");
		for(File file: miseqDir.listFiles()){
			if(file.getName().endsWith("fa")){
				System.out.println(">>>>>>>"+file.getName());
				crossMatchFasta(file,backBones,outputBuilder);
			}
		}
	
		FileManager.writeTextFile(output, outputBuilder.toString(),true);
		
	}
	
	
	/**
	 * Keeps lines that contain LABEL after their first character and split into at least 12
	 * whitespace-separated fields. ParseResult reads fields up to index 12, so this is the filter
	 * that keeps its indexing in range.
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
	 * Columns used: 0 is the score, 1 the mismatch value, 4 the read name, and 8 is "C" for a
	 * reverse-complement hit. In that case the target name shifts to column 9, so start and end
	 * are read from columns 12 and 11. Otherwise the target is column 8, with start and end in
	 * columns 9 and 10. A later hit of the same direction for the same read and target overwrites
	 * the earlier one.
	 */
	private static Map<String, Map<String, OneMatch>> ParseResult(List<String> filteredResult){
		
		Map<String, Map<String, OneMatch>> result=new HashMap<String, Map<String, OneMatch>>();
		
		for (String line : filteredResult) {
			if(line.indexOf(LABEL)>0){
				if(line.trim().split("\\s+").length>=12){

					String[] items=line.trim().split("\\s+");
					
					String thisRead=ConvertFastaQdataMiSeq.generateName(items[4].trim());
					// Dropping the last two characters gives both reads of a pair the same key, so
					// their forward and reverse hits fill one OneMatch.
					String name=thisRead.substring(0,thisRead.length()-2);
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

	/**
	 * Builds the command by plain concatenation, so a path containing spaces splits into separate
	 * arguments.
	 */
	private static void crossMatchFasta(File fasta, File backBones, StringBuilder builder)throws Exception{
		
		String cmd = "/genome/bin/cross_match -minscore " + MIN_SCORE+ " "+fasta.getAbsolutePath() + " "+backBones;
		String data=OsHelper.excuteCommand(cmd);
		
		Map<String, Map<String, OneMatch>> result=ParseResult(filterResult(data));
				
		Map<Integer, List<String>> orgnizedTypes=new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType=new HashMap<String, List<OneMatch>>();
		
		// roundNum stays 0 here, so a read counts toward a target only when both a forward and a
		// reverse hit to that target exist; count is then the number of such pairs.
		int roundNum=0;
		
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
						if(match.isForwardExist() && match.isReverseExist()){
							count++;
							count++;
							
						}else {
							count++;
						}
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
		// Sorting the distinct counts ascending and walking them from the end writes the targets
		// with the most pairs first. Targets that share a count keep HashMap order.
		Object[] num=orgnizedTypes.keySet().toArray();
		Arrays.sort(num);
		
		int imageCount=0;
		for(int i=num.length-1;i>=0;i--){
			int c=(Integer)num[i];
			if(c>MIN_NUM_PAIRS_OUTPUT){
				for(String t: orgnizedTypes.get(c)){
					
					if(roundNum==0){
					
						String info=fasta.getName()+"\t"+t+"\t"+c+"\t";
						builder.append(info);
						builder.append(getStatistics(effectiveMatchesByType.get(t)));
						builder.append("\n");
					
					}else{
						String info=fasta.getName()+"\t"+t+"\t"+c+"\t";
						builder.append(info);
						builder.append(getStatistics(effectiveMatchesByType.get(t)));
						builder.append("\n");
					}
					
					imageCount++;
				}
			}
		}
		
		

	}
	
	
	/**
	 * Averages over every individual hit, counting forward and reverse separately. Example: two
	 * pairs with scores 100/90 and 80/70 and mismatches 1.0/2.0 and 0.5/0.5 give count 4, mismatch
	 * 4.0/4 = 1.0 and score 340/4 = 85. The score uses integer division, so 341/4 would also print
	 * 85.
	 */
	private static String getStatistics(List<OneMatch> list){
		double mismatch=0.0;
		int score=0;
		int count=0;
		for(OneMatch match: list){
			
			if(match.isForwardExist()){
				mismatch=mismatch+match.getForwardMisMatch();
				score=score+match.getForwardScore();
				count++;
			}
			if(match.isReverseExist()){
				mismatch=mismatch+match.getReverseMisMatch();
				score=score+match.getReverseScore();
				count++;
			}
			
		}
		
		String out=roundTwoDecimals(mismatch/(new Double(count)))+"\t";
		
		return out+(score/count);
		
	}
	
	 /**
	  * Formatting with "#.##" rounds to at most two decimals, e.g. 1.236 becomes "1.24".
	  * Locale.ROOT keeps '.' as the separator so Double.valueOf can parse the text back.
	  */
	 private static  double roundTwoDecimals(double d) {
	    	DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
	    	return Double.valueOf(twoDForm.format(d));
	 }
	
}
