/*
 * For every ".fa" file in a directory, taken in sorted name order, counts each listed sequence
 * together with its reverse complement using grep and wc -l through bash. match stores one map per
 * file, from sequence name to total count, under a name cut at the last "-". writeOutput then
 * turns these maps into comma-separated rows, with one column per sequence name.
 */
package fileOperation;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class StringSearchCount {
	public static void main(String[] args) throws Exception{
		File fastaDir = new File(args[0]);
		File seqFile = new File(args[1]);
		File output = new File(args[2]);
		
		Map<String,Map<String,Integer>> overallResult=
				new LinkedHashMap<String,Map<String,Integer>>();
		
		File[] fastaFiles=fastaDir.listFiles();
		Arrays.sort(fastaFiles);
		for(File f:fastaFiles){
			if(!f.getName().endsWith(".fa")){
				continue;
			}
			match(f,seqFile,overallResult);
		}
		writeOutput(overallResult,output);
	}

	private static void writeOutput(
			Map<String, Map<String,Integer>> overallResult, File output) {
		StringBuilder out=new StringBuilder();
		//header line
		out.append("Sample").append(",");
		// The header comes from the first sample that has a map; the rows share its column order
		// because every sample's keys are read in the same order from the same sequence file.
		Map<String,Integer> one=null;
		for(String aSample:overallResult.keySet()){
			one=overallResult.get(aSample);
			if(one!=null)
				break;
		}
		if(one!=null){
			for(String header:one.keySet()){
				out.append(header).append(",");
			}
		}
		out.append("\n");
		//each sample
		for(String aSample:overallResult.keySet()){
			out.append(aSample).append(",");
			for(String header:overallResult.get(aSample).keySet()){
				out.append(overallResult.get(aSample).get(header)).append(",");
			}
			out.append("\n");
		}
		
		FileManager.writeTextFile(output, out.toString(), true);
	}
	public static void match(File fastaFile, File kirSeqFile,
			Map<String,Map<String, Integer>> overallResult) {
		String[] lines=FileManager.readTextFile(kirSeqFile).split("\n");
		Map<String,Integer> result=new LinkedHashMap<String,Integer>();
		for(String data:lines){//each line
			//split
			System.out.println(data);
			String[] info=data.trim().split("\\s+");
			System.out.println(info.length);
			// Lines with fewer than two fields, such as blank lines, are skipped; a later row with
			// the same name overwrites the earlier total.
			if(info.length<2)
			{
				continue;
			}
			String geneExon=info[0].trim();
			
			String f=info[1].trim();
			//run command for forward direction
			int count1=0;
			int count2=0;
			String cmd="grep -o ";
			cmd+=shellQuote(f);
			cmd+=" ";
			cmd+=shellQuote(fastaFile.getAbsolutePath());
			cmd+=" | wc -l";
			//run
			String[] commandArray={"bash","-c",cmd};
			SystemCommand command = new SystemCommand(commandArray, null, 
					true);
			command.makeItSo();
			count1=Integer.valueOf(command.getStandardOut().trim());

			//run command for revcomp direction
			String fRevcomp=revComp(f);
			cmd="grep -o ";
			cmd+=shellQuote(fRevcomp);
			cmd+=" ";
			cmd+=shellQuote(fastaFile.getAbsolutePath());
			cmd+=" | wc -l";
			//run
			String[] commandArray2={"bash","-c",cmd};
			SystemCommand command2 = new SystemCommand(commandArray2, null, 
					true);
			command2.makeItSo();
			count2=Integer.valueOf(command2.getStandardOut().trim());
			
			result.put(geneExon,count1+count2);
		}
		
		overallResult.put(formatName(fastaFile.getName()),result );
	}
	//wrap in single quotes so the shell takes the text literally
	private static String shellQuote(String s) {
		return "'"+s.replace("'", "'\\''")+"'";
	}
	private static String formatName(String name) {
		// Keeps the text before the last "-", so "S1-R1.fa" becomes "S1"; a name without "-" makes
		// substring throw StringIndexOutOfBoundsException.
		String newName=name.substring(0,name.lastIndexOf("-"));
		return newName;
	}
	/**
	 * Reverses the sequence and complements each base, so "ACGTN" becomes "NACGT".
	 */
	private static String revComp(String seq) {
		StringBuilder builder = new StringBuilder();
		for(int i = seq.length()-1; i >= 0; i--){
			builder.append(complement(seq.charAt(i)));
		}
		return builder.toString();
	}
	/**
	 * Lowercase bases come back in uppercase, and any other character is returned unchanged.
	 */
	public static char complement(char base) {
		if(base == 'A' || base == 'a') return 'T';
		if(base == 'T' || base == 't') return 'A';
		if(base == 'C' || base == 'c') return 'G';
		if(base == 'G' || base == 'g') return 'C';
		if(base == 'N' || base == 'n') return 'N';
		return base;
	}
}
