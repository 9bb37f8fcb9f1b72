/*
 * Collects the distinct type names from the seventh comma-separated column onward, skipping the
 * first row, and groups them by locus. Each name found in its locus FASTA file is written as a
 * record headed by the name as given. addNameToMap does the grouping, then mapTypeNames resolves
 * each name through putTypeSeq, and names with no matching header are left out.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class proteinReport2 {

	public static void main(String[] args) throws Exception{
		File inputFile = new File(args[0]);
		File outputFile = new File(args[1]);
		File rulesetDir = new File(args[2]);
		
		String[] data = FileManager.readTextFile(inputFile).split("\n");
		
		StringBuilder oBuild = new StringBuilder();
		
		Map<String, List<String>> nameMap = new LinkedHashMap<>();
		// Starting at 1 skips the first row.
		for(int i=1;i<data.length;i++){
			String[] items = data[i].split(",");
			if(items.length > 6){
				for(int j=6;j<items.length;j++){
					String type = items[j].trim();
					if(type.length() != 0){
						addNameToMap(type, nameMap);
					}
				}
			}
		}
		
		Map<String, Map<String, String>> typeMap = mapTypeNames(nameMap, rulesetDir);
		for(String locus : typeMap.keySet()){
			Map<String, String> types = typeMap.get(locus);
			for(String type : types.keySet()){
				oBuild.append(">").append(type).append("\n");
				oBuild.append(types.get(type)).append("\n");
			}
		}
		
		FileManager.writeTextFile(outputFile, oBuild.toString(), true);
		
	}

	/**
	 * Loci and names keep their order of first appearance, so the output is grouped by locus in
	 * that order.
	 */
	private static Map<String, Map<String, String>> mapTypeNames(Map<String, List<String>> nameMap, File rulesetDir){
		Map<String, Map<String, String>> map = new LinkedHashMap<>();
		for(String key : nameMap.keySet()){
			if(!map.containsKey(key)){
				map.put(key, new LinkedHashMap<>());
			}
			List<String> names = nameMap.get(key);
			File refFile = getRulesetFile(rulesetDir,key);
			for(String name : names){
				putTypeSeq(refFile, name, map.get(key));
			}
		}
		return map;
	}
	
	/**
	 * The name is normalised before lookup, e.g. "Cw*07:01G" loses the trailing G and becomes
	 * "C*07:01". That then matches a header of "C*07:01" or "C*07:01" plus up to three ":01"
	 * fields, and the sequence is stored under the unaltered name.
	 */
	private static void putTypeSeq(File refFile, String key, Map<String,String> typeSeq){
		// The ruleset file is read again for every name.
		String[] fData = FileManager.readTextFile(refFile).split("\n");
		String newKey = key;
		if(key.endsWith("G")){
			newKey = key.substring(0, key.length()-1);
		}
		if(newKey.startsWith("Cw")){
			newKey = newKey.replace("Cw", "C");
		}
		// These fixed rewrites run in sequence on the already normalised key, so each test sees
		// the result of those before it.
		if(newKey.equals("C*17:01:01") || newKey.equals("C*17:01:01:01")){
			newKey = "C*17:01:01:02";
		}
		if(newKey.equals("A*02:16:01")){
			newKey = "A*02:16";
		}
		if(newKey.equals("C*01:03:01")){
			newKey = "C*01:03";
		}
		if(newKey.equals("B*15:12:01")){
			newKey = "B*15:12";
		}
		if(newKey.equals("B*1501")){
			newKey = "B*15:01";
		}
		if(newKey.equals("C*0602")){
			newKey = "C*06:02";
		}
		if(newKey.equals("DQA1*05:ne")){
			newKey = "DQA1*05:01";
		}
		if(newKey.equals("DPB1*19:01:01")){
			newKey = "DPB1*19:01";
		}
		if(newKey.equals("DQB1*03:03")){
			newKey = "DQB1*03:03:02:01";
		}
		if(newKey.equals("DRB1*09")){
			newKey = "DRB1*09:01:02";
		}
		if(newKey.equals("DRB3*0101")){
			newKey = "DRB3*01:01:02:01";
		}
		if(newKey.equals("DRB1*09:01")){
			newKey = "DRB1*09:01:02";
		}
		if(newKey.equals("DRB4*01:03:01:0")){
			newKey = "DRB4*01:03:01:01";
		}
		if(newKey.equals("DPA1*02:02:01")){
			newKey = "DPA1*02:02:02";
		}
		if(newKey.equals("DPB1*28:01P")){
			newKey = "DPB1*28:01";
		}
		if(newKey.equals("DPB1*02:01")){
			newKey = "DPB1*02:01:02:01";
		}
		for(int i=0;i<fData.length;i++){
			String line = fData[i].trim();
			if(line.startsWith(">")){
				if(line.substring(1).equals(newKey) || line.substring(1).equals(newKey+":01") || line.substring(1).equals(newKey+":01:01") || line.substring(1).equals(newKey+":01:01:01")){
					String newName = key;
					String seq = fData[i+1].trim();
					typeSeq.put(newName, seq);
					// Only the first matching header in file order is used.
					return;
				}
			}
		}
		
		System.out.println("no seq for "+newKey);
		return;

	}
	
	/**
	 * The locus is the text before the first "*", with Cw folded into C and every DRB locus into
	 * DRB, e.g. "DRB4*01:03" goes under "DRB". A name already listed is not added again.
	 */
	private static void addNameToMap(String type,Map<String, List<String>> nameMap ){
		String locus = type.split("\\*")[0];
		if(locus.equals("Cw")){
			locus = "C";
		}else if(locus.startsWith("DRB")){
			locus = "DRB";
		}
		if(!nameMap.containsKey(locus)){
			nameMap.put(locus, new ArrayList<>());
		}
		if(!nameMap.get(locus).contains(type)){
			nameMap.get(locus).add(type);
		}
	}
	
	private static String getTypeSeq(File refFile, String name){
		String[] fData = FileManager.readTextFile(refFile).split("\n");
		String key = name;
		if(key.equals("C*17:01:01")){
			key = "C*17:01:01:02";
		}
		
		for(int i=0;i<fData.length;i++){
			String line = fData[i].trim();
			if(line.startsWith(">")){
				if(line.substring(1).equals(key) || line.substring(1).equals(key+":01")
						|| line.substring(1).equals(key+":01:01")){
					return fData[i+1].trim();
				}
			}
		}
		
		System.out.println("no seq for "+key);
		return "";
	}
	
	/**
	 * All DRB names are looked up in DRB1345.fa, matching the merged DRB group.
	 */
	private static File getRulesetFile(File rulesetDir, String key){
		if(key.startsWith("DRB")){
			return new File(rulesetDir, "DRB1345.fa");
		}
		return new File(rulesetDir,key+".fa");
	}
}
