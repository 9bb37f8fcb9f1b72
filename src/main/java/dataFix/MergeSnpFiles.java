/*
 * Merges several comma-separated SNP genotype exports into one tab-separated table, with a row per
 * SNP and a column per sample. main takes an input folder, a file listing the export names, a
 * tab-separated sample map and an output file. loadSnpData fills three maps shared across all
 * exports, all keyed by the same position string: genotypes per sample, minor-allele fraction and
 * major allele. writeOutput then prints the rows in snpMap order and the columns in sample-map
 * order. getMaf and getMajor both derive their results from the allele counts that getCallMap
 * builds.
 */
package dataFix;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class MergeSnpFiles {

	public static void main(String[] args) {
		File inDir = new File(args[0]);
		File inList = new File(args[1]);
		File upn = new File(args[2]);
		File outfile = new File(args[3]);
		// Each line names one export inside inDir.
		String[] list = FileManager.readTextFile(inList).split("\n");
		Map<String,String> upnMap = makeUPN(upn);
		// Rows come out in the order the SNP columns were read. A repeated position key replaces
		// the earlier genotypes but keeps its original slot.
		Map<String,Map<String,String>> snpMap = new LinkedHashMap<String, Map<String,String>>();
		Map<String,String> mafMap = new HashMap<String, String>();
		Map<String,String> majorMap = new HashMap<String, String>();
		File snpFile = null;
		for(String fn : list){
			
			snpFile = new File(inDir, fn.trim());
			System.out.println(snpFile.getAbsolutePath());
			loadSnpData(snpFile,snpMap,mafMap,majorMap);
		}
		writeOutput(outfile, upnMap, snpMap, mafMap, majorMap);
	}

	private static void writeOutput(File outfile, Map<String, String> upnMap,
			Map<String, Map<String, String>> snpMap, Map<String, String> mafMap,
			Map<String, String> majorMap) {
		StringBuilder headbuilder = new StringBuilder();
		// The label plus five empty cells line the sample ids up with the genotype columns, which
		// follow six fixed data columns.
		headbuilder.append("HIP").append("\t").append("\t").append("\t").
			append("\t").append("\t").append("\t");
		for(String hip : upnMap.keySet()){
			headbuilder.append(hip).append("\t");
		}
		headbuilder.append("\n");
		headbuilder.append("UPN").append("\t").append("\t").append("\t").
			append("\t").append("\t").append("\t");
		for(String hip : upnMap.values()){
			headbuilder.append(hip).append("\t");
		}
		headbuilder.append("\n");
		headbuilder.append("group#").append("\n");
		headbuilder.append("backbone").append("\t").append("localSNPname").
			append("\t").append("description").append("\t").append("rs#").
			append("\t").append("MAF").append("\t").append("major").append("\n");
		Map<String,String> genotypes = null;
		System.out.println(snpMap.size() + "--------------");
		for(String pos: snpMap.keySet()){
			// The first cell is the third hyphen-separated piece of the key, so the key needs at
			// least two hyphens: "a-b-123" gives "123". "rs0" fills the rs# column for every row.
			headbuilder.append(pos.split("-")[2]).append("\t").append(pos).
				append("\t").append("\t").append("rs0").append("\t").
				append(mafMap.get(pos)).append("\t").
				append(majorMap.get(pos)).append("\t");
			genotypes = snpMap.get(pos);
			for(String hip : upnMap.keySet()){
				// A sample with no call for this SNP is written as the text "null".
				headbuilder.append(genotypes.get(hip)).append("\t");
			}
			headbuilder.append("\n");
		}
		FileManager.writeTextFile(outfile, headbuilder.toString(),true);
	}

	private static void loadSnpData(File snpFile,
			Map<String, Map<String, String>> snpMap,
			Map<String, String> mafMap, Map<String, String> majorMap) {
		String[] lines = FileManager.readTextFile(snpFile).split("\n");
		// The second line holds the column headers, and each column after the first whose header
		// starts with "Snp Position" is one SNP.
		String[] positions =  lines[1].trim().split(",");
		for(int col = 1; col < positions.length; col ++){
			if(positions[col].trim().startsWith("Snp Position")){
				String pos = formatPos(positions[col], snpFile.getName());
				Map<String, String> genotypes = new HashMap<String, String>();
				// Sample rows start at the sixth line. The column index col comes from the header,
				// so every row must have at least that many cells.
				for(int i = 5; i < lines.length; i++){
					String[] items = lines[i].trim().split(",");
					String hip = items[0].trim();
					if(!hip.startsWith("HIP")){
						System.out.println("skip " + hip);
						continue;
					}
					String call = formatCall(items[col].trim());
					genotypes.put(hip, call);
				}
				snpMap.put(pos, genotypes);
				// Both statistics are computed only after all of this SNP's samples have been
				// collected.
				mafMap.put(pos,getMaf(genotypes));
				majorMap.put(pos, getMajor(genotypes));
			}
		}
	   	
	}
	/**
	 * Returns "minor/total" for the first two allele counts met in HashMap order. A:30 and G:10
	 * give "10/40". With only one allele, the second count stays 0 and the result is "0/n".
	 */
	private static String getMaf(Map<String, String> genotypes) {
		
		Map<String,Integer> callMap = getCallMap(genotypes);
		if(callMap.size() != 2){
			System.out.println("wrong size " + callMap.size());
		}
		int num1 = 0;
		int num2 = 0;
		int count;
		for(String read : callMap.keySet()){
			count = callMap.get(read);
			if(num1 == 0){
				num1 = count;
			}else if(num2 == 0){
				num2 = count;
			}
		}
		// On a tie the second count is reported.
		if(num2 > num1){
			return num1 + "/" + (num2 + num1);
		}
		return num2 + "/" + (num2 + num1);
	}
	
	/**
	 * Returns the allele with the highest count, ignoring "N". A tie keeps whichever allele
	 * HashMap iteration reaches first, and an empty map gives null.
	 */
	private static String getMajor(Map<String, String> genotypes) {
		
		Map<String,Integer> callMap = getCallMap(genotypes);
		int count = 0;
		int max = 0;
		String major = null;
		for(String read : callMap.keySet()){
			count = callMap.get(read);
			if(count > max && !read.equals("N")){
				max = count;
				major = read;
			}
		}
		return major;
	}

	/**
	 * Each call other than "NN" adds both of its characters, so "AG" counts A and G once each and
	 * "AA" counts A twice.
	 */
	private static Map<String, Integer> getCallMap(
			Map<String, String> genotypes) {
		Map<String,Integer> callMap = new  HashMap<String,Integer>();
		for(String call: genotypes.values()){
			if(!call.equals("NN")){
				addToMap(callMap, String.valueOf(call.charAt(0)));
				addToMap(callMap, String.valueOf(call.charAt(1)));
			}
		}
		return callMap;
	}

	private static void addToMap(Map<String, Integer> callMap, String call) {
		if(!callMap.containsKey(String.valueOf(call))){
			callMap.put(call,1);
		}else{
			callMap.put(call, callMap.get(call)+1);
		}
		
	}

	/**
	 * Keeps the text before the first "(", removes slashes, doubles a single letter and
	 * upper-cases the result. "a/g (0.9)" becomes "AG" and "T" becomes "TT".
	 */
	private static String formatCall(String call) {
		String part = call.split("\\(")[0].trim().replace("/", "");
		if(part.indexOf("/") > 0){
			part = part.charAt(0) + "" + part.charAt(2);
		}
		if(part.length() ==1){
			part = part + part;
		}
		if(part.length() != 2){
			System.out.println("check call " + call + " " + part);
		}
		return part.toUpperCase();
	}

	/**
	 * Joins the part of the file name before the first dot to the text after the header's first
	 * colon: "Snp Position: 123" in "a-b.csv" gives "a-b-123".
	 */
	private static String formatPos(String field, String fileName) {
		String position = field.split(":")[1].trim();
		String prefix = fileName.split("\\.")[0];
		return prefix + "-" + position;
	}

	/**
	 * Each line is "HIP id<TAB>UPN". The insertion order sets the column order of the whole
	 * output, and a repeated id keeps its first position but takes its last value.
	 */
	private static Map<String, String> makeUPN(File upnFile) {
		String[] upns = FileManager.readTextFile(upnFile).split("\n");
		Map<String, String> upnMap = new LinkedHashMap<String, String>();
		for(String line: upns){
			String[] item = line.trim().split("\t");
			upnMap.put(item[0], item[1]);
		}
		
		return upnMap;
	}

}
