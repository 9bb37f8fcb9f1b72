/*
 * Looks up the sequences of the two type names given per sample and locus in a per-locus FASTA
 * file, and writes one tab-separated row of sample, locus, each type and its sequence. Empty or
 * "Not_Present" types get an empty sequence.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;

public class proteinReport {

	public static void main(String[] args) throws Exception{
		File inputFile = new File(args[0]);
		File outputFile = new File(args[1]);
		File rulesetDir = new File(args[2]);
		
		String[] data = FileManager.readTextFile(inputFile).split("\n");
		
		StringBuilder oBuild = new StringBuilder();
		
		for(String line : data){
			// Each line needs at least four whitespace-separated columns.
			String[] items = line.split("\\s+");
			String sampleName = items[0].trim();
			String locus = items[1].trim();
			String type1 = items[2].trim();
			String type2 = items[3].trim();
			String type1Seq = "";
			String type2Seq = "";
			
			File refFile = getRulesetFile(rulesetDir,locus);
			
			if(type1.length() > 0 && type1.indexOf("Not_Present") < 0){
				type1Seq = getTypeSeq(refFile, type1);
			}
			
			if(type2.length() > 0 && type2.indexOf("Not_Present") < 0){
				type2Seq = getTypeSeq(refFile, type2);
			}
			
			oBuild.append(sampleName).append("\t").append(locus).append("\t")
			.append(type1).append("\t").append(type1Seq).append("\t")
			.append(type2).append("\t").append(type2Seq).append("\n");
		}
		
		FileManager.writeTextFile(outputFile, oBuild.toString(), true);
		
	}

	/**
	 * The first header in file order that equals the key, or the key plus ":01" or ":01:01", wins,
	 * and the line after it is returned. The file is read again on every call.
	 */
	private static String getTypeSeq(File refFile, String key){
		String[] fData = FileManager.readTextFile(refFile).split("\n");
		String newKey = key;
		if(key.equals("C*17:01:01")){
			newKey = "C*17:01:01:02";
		}
		
		for(int i=0;i<fData.length;i++){
			String line = fData[i].trim();
			if(line.startsWith(">")){
				if(line.substring(1).equals(newKey) || line.substring(1).equals(newKey+":01") || line.substring(1).equals(newKey+":01:01")){
					return fData[i+1].trim();
				}
			}
		}
		
		System.out.println("no seq for "+newKey);
		return "";
	}
	
	/**
	 * All loci starting with "DRB" share DRB1345.fa.
	 */
	private static File getRulesetFile(File rulesetDir, String key){
		if(key.startsWith("DRB")){
			return new File(rulesetDir, "DRB1345.fa");
		}
		return new File(rulesetDir,key+".fa");
	}
}
