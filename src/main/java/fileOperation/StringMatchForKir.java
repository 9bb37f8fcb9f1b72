/*
 * Counts how often each sequence listed in a whitespace-separated table occurs in one FASTA file,
 * by running grep piped into wc -l through bash and parsing the printed number. match collects the
 * counts per gene-exon key in row order and stores the map in the caller's map under the shortened
 * file name. main prints each key with the integer mean and the list of counts.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class StringMatchForKir {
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
			if(info.length<4)
			{
				continue;
			}
			// Field 2 is counted anywhere in the file; for example, "G1 ACGT x 3" adds its count
			// to key "G1-exon3", and repeated keys append to the same list.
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
			// Counts field 3 only within the lines that match field 2 and the line just before
			// each, so "K1 AAA CC x 2" adds to key "K1-exon2".
			if(info.length>4){//upstream sequence is deliberated
				String geneExon=info[0]+"-exon"+info[4];//assume this is exon region, too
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
		// Drops the last two characters of the name, so "s1.fa" becomes "s1.".
		overallResult.put(fastaFile.getName().substring(0,fastaFile.getName().length()-2),
				result);
	}
	//wrap in single quotes so the shell takes the text literally
	private static String shellQuote(String s) {
		return "'"+s.replace("'", "'\\''")+"'";
	}
	/**
	 * Counts 3 and 4 print as "(3, 4, )", with a separator after every entry.
	 */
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
	 * Uses integer division, so counts 3 and 4 give 3; each list holds at least one count because
	 * it is created just before its first add.
	 */
	private static Object calculateAverage(List<Integer> list) {
		int avg=0;
		for(Integer in:list){
			avg+=in;
		}
		return avg/list.size();
	}

}
