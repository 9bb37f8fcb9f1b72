/*
 * Compares two HLA report files line by line, matching lines by the sixth and tenth tab-separated
 * fields. For each matched pair, it flags allele names that are missing from the allowed list. It
 * also prints the differences in the first 16 fields, treating "x+y" and "y+x" as equal. The
 * allowed names are built per locus from the alignment files and an ambiguity file: each group
 * listed in the ambiguity file replaces its members with the group name.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompareHLAReport {

	public static void main(String [] args) throws Exception{
		File reportFile1 = new File(args[0]);
		File reportFile2 = new File(args[1]);
		File alignmentAFile = new File(args[2]);
		File alignmentBFile = new File(args[3]);
		File alignmentCFile = new File(args[4]);
		File HalotypeAmbiguityFile = new File(args[5]);
		
		String [] data1 = FileManager.readTextFile(reportFile1).split("\n");
		String [] data2 = FileManager.readTextFile(reportFile2).split("\n");
		String [] items1 = null;
		String [] items2 = null;
		
		Map<String, String> sequenceAMap = TestAmbiguity.parseAlignmentFile(alignmentAFile, "A");
		Map<String, String> sequenceBMap = TestAmbiguity.parseAlignmentFile(alignmentBFile, "B");
		Map<String, String> sequenceCMap = TestAmbiguity.parseAlignmentFile(alignmentCFile, "Cw");
		
		Map<String, Map<String, List<String>> > symbolMap = CompareHLAReport.parseSymbolFile(HalotypeAmbiguityFile);

		List<String> aAlleleList = processMap(symbolMap.get("A"), sequenceAMap);
		List<String> bAlleleList = processMap(symbolMap.get("B"), sequenceBMap);
		List<String> cAlleleList = processMap(symbolMap.get("Cw"), sequenceCMap);
		
		boolean find = false;
		int lastIndex = 0;
		// Every line of the second file is scanned for each line of the first file. Each matching
		// line is checked, so a report line with several peers prints once per peer.
		for(int i = 0; i < data1.length;){
			items1 = data1[i].trim().split("\\t");
			find = false;
			for(int x = lastIndex; x < data2.length;x++){
				items2 = data2[x].trim().split("\\t");
				if(items1[5].trim().equals(items2[5].trim())
						&& items1[9].trim().equals(items2[9].trim())){
					find = true;
				}else{
					continue;
				}
				//for peer files, check name
				if(i > 0 && !isValideAllele(items1[9].trim(), items1[10].trim(), aAlleleList, bAlleleList, cAlleleList)){
					System.out.println("Not standard name " + items1[10] + " at line " + (i + 1));
				}
				if(i > 0 && !isValideAllele(items2[9].trim(), items2[10].trim(), aAlleleList, bAlleleList, cAlleleList)){
					System.out.println("Not standard name " + items2[10] + " at line " + (x + 1));
				}
				
				//for all files, check values
				for(int j = 0; j < 16; j++){
					if(!items1[j].trim().equals(items2[j].trim())){
						if(!(items1[j].indexOf("+") > 0
								&& items2[j].indexOf("+") > 0
								&& items1[j].trim().split("\\+")[0].equals(items2[j].trim().split("\\+")[1])
								&& items1[j].trim().split("\\+")[1].equals(items2[j].trim().split("\\+")[0]))){
							System.out.println("line " + (i + 1) + " line " + (x + 1) + ", field " + (j + 1) + ", " +items1[5] + ", " + items1[j] + ", " + items2[j]);
						}
					}
				}
			}
			if(!find){
				System.out.println("missing peer data at line " + (i + 1) + " " + items1[5] + " " + items1[9]);
			}
			i++;
		}
		System.out.println("done ");
	}
	
	/**
	 * The type field holds one or two alleles, such as "A*01+A*02". The part after "*" in each is
	 * looked up. A single allele is checked twice, and the first letter of the type picks the
	 * locus list.
	 */
	private static boolean isValideAllele(String locus, String type, List<String> aAlleleList, List<String> bAlleleList, List<String> cAlleleList){
		String [] hs = type.split("\\+");
		String h1 = hs[0].trim().split("\\*")[1];
		String h2 = null;
		if(hs.length == 1){
			h2 = h1;
		}else{
			h2 = hs[1].trim().split("\\*")[1];
		}
		if(type.startsWith("A")){
			if(aAlleleList.contains(h1) && aAlleleList.contains(h2))
				return true;
		}else if(type.startsWith("B")){
			if(bAlleleList.contains(h1) && bAlleleList.contains(h2))
				return true;
		}else if(type.startsWith("C")){
			if(cAlleleList.contains(h1) && cAlleleList.contains(h2))
				return true;
		}
		return false;
		
	}

	/**
	 * The allowed names are every allele with a sequence that is not a member of any ambiguity
	 * group, plus each group's own name.
	 */
	private static List<String> processMap(Map<String, List<String>> symbolMap, Map<String, String> sequenceAMap){
		List<String> validAlleleList = new ArrayList<String>();
		for(String allele : sequenceAMap.keySet()){
			if(!CompareHLAReport.isInSymbol(allele, symbolMap)){
				validAlleleList.add(allele);
			}
		}
		for(String allele : symbolMap.keySet()){
			validAlleleList.add(allele.trim());
		}
		return validAlleleList;
	}
	
	private static boolean isInSymbol(String allele, Map<String, List<String>> symbolMap){
		Iterator iterator = symbolMap.values().iterator();
		List<String> list = null;
		while(iterator.hasNext()){
			list = (List<String>) iterator.next();
			if(list.contains(allele)){
				return true;
			}
		}
		return false;
	}
	
	private static Map<String, Map<String, List<String>> > parseSymbolFile(File symbolFile){
		Map<String, Map<String, List<String>> > symbolMap = new HashMap<String, Map<String,List<String>>>();
		
		String [] data = FileManager.readTextFile(symbolFile).split("\n");
		Map<String, List<String>> aMap = CompareHLAReport.parseSymbols(data, "A");
		Map<String, List<String>> bMap = CompareHLAReport.parseSymbols(data, "B");
		Map<String, List<String>> cMap = CompareHLAReport.parseSymbols(data, "Cw");
		symbolMap.put("A", aMap);
		symbolMap.put("B", bMap);
		symbolMap.put("Cw", cMap);
		
		return symbolMap;
	}
	
	/**
	 * Each comma-separated line that starts with the locus prefix becomes a group. The key is the
	 * text after "*" in the first field, and the members come from the other fields with the same
	 * prefix. A later line with the same key replaces the earlier one.
	 */
	public static Map<String, List<String>> parseSymbols(String [] lines, String type){
		Map<String, List<String>> symbolMap = new HashMap<String, List<String>>();
		List<String> list = null;
		String [] info = null;
		for(String line : lines){
			info = line.trim().split(",");
			if(info[0].trim().startsWith(type)){
				list = new ArrayList<String>();
				for(int i = 1; i < info.length; i++){
					if((info[i].trim().startsWith(type))){
						list.add(info[i].trim().split("\\*")[1]);
					}
				}
				symbolMap.put(info[0].trim().split("\\*")[1], list);
			}
		}
		return symbolMap;
	}
	
}
