/*
 * Counts how often each sequence listed in a whitespace-separated table occurs in one FASTA file,
 * by running grep piped into wc -l through bash and parsing the printed number. match builds a map
 * from a gene-exon key to the counts of every table row with that key, and stores it in the
 * caller's map under the shortened file name. main then prints each key with the integer mean and
 * the full list of counts.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class StringMatch {
	/*
	 * 
	 * Count occurrences of each listed sequence in a fasta file
	 */
	public static void main(String[] args) throws Exception{
		File fastaFile = new File(args[0]);
		File kirSeqFile = new File(args[1]);

		Map<String,Map<String,List<Integer>>> overallResult=new LinkedHashMap<String,Map<String,List<Integer>>>();

		//process
		match(fastaFile,kirSeqFile,overallResult);
		for(String sample:overallResult.keySet()){
			System.out.println(sample);
			for(Map.Entry<String,List<Integer>> e:overallResult.get(sample).entrySet())
				System.out.println(e.getKey()+"\t"+calculateAverage(e.getValue())+"\t"+formatCount(e.getValue()));
		}
	}
	public static void match(File fastaFile, File kirSeqFile,
			Map<String, Map<String, List<Integer>>> overallResult) {
		String[] lines=FileManager.readTextFile(kirSeqFile).split("\n");
		Map<String,List<Integer>> result=new LinkedHashMap<String,List<Integer>>();
		for(String data:lines){//each line
			//split
			String[] info=data.trim().split("\\s+");
			// Blank lines trim to a single empty field, so they are skipped here as well.
			if(info.length<4)
			{
				continue;
			}
			// Field 2 is counted anywhere in the file, so a row "G1 ACGT x 3" adds its count to
			// key "G1-exon3"; rows that repeat a key append to the same list.
			if(info.length==4){//only one sequence (matched)
				String geneExon=info[0]+"-exon"+info[3];
				if(!result.containsKey(geneExon))
					result.put(geneExon,new ArrayList<Integer>());

				String f=info[1];
				//run command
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
				result.get(geneExon).add(Integer.valueOf(command.getStandardOut().trim()));
			}		
			// Keeps each FASTA line that matches field 2 together with the line before it, then
			// counts field 3 within that output; the key joins field 1 and field 5 with "-".
			if(info.length>4){//upstream sequence is deliberated
				String geneExon=info[0]+"-"+info[4];
				if(!result.containsKey(geneExon))
					result.put(geneExon,new ArrayList<Integer>());

				String f1=info[1];
				String f2=info[2];
				//run command
				String cmd="grep -R -B1 ";
				cmd+=shellQuote(f1);
				cmd+=" ";
				cmd+=shellQuote(fastaFile.getAbsolutePath());
				cmd+=" | ";
				
				//count only
				cmd+="grep -o ";
				cmd+=shellQuote(f2);
				cmd+=" ";
				cmd+=" | wc -l";
				
				//run
				String[] commandArray={"bash","-c",cmd};
				SystemCommand command = new SystemCommand(commandArray, null, 
						true);
				command.makeItSo();
				result.get(geneExon).add(Integer.valueOf(command.getStandardOut().trim()));
			}
		}
		// Drops the last two characters of the name, so "s1.fa" becomes "s1."; a later call with
		// the same name replaces this map.
		overallResult.put(fastaFile.getName().substring(0,fastaFile.getName().length()-2),
				result);
	}

	//wrap in single quotes so the shell takes the text literally
	private static String shellQuote(String s) {
		return "'"+s.replace("'", "'\\''")+"'";
	}

	private static Object formatCount(List<Integer> list) {
		String out="(";
		for(Integer in:list){
			out+=in;
			out+=", ";
		}
		out+=")";
		return out;
	}

	/**
	 * Uses integer division, so counts 3 and 4 give 3; no list is empty, because each is created
	 * just before its first add.
	 */
	private static Object calculateAverage(List<Integer> list) {
		int avg=0;
		for(Integer in:list){
			avg+=in;
		}
		return avg/list.size();
	}

}
