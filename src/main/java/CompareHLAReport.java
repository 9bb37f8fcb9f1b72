/*
 * Command-line comparison of two tab-separated HLA reports. Rows are matched on fields 6 and 10;
 * for each match the first 16 fields are compared, and the type in field 11 of each row is checked
 * against the allele names allowed for loci A, B and Cw. Allowed names come from the three
 * alignment files, with members of a symbol group from the ambiguity file replaced by the group
 * name. Differences, nonstandard names and unmatched rows are printed.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareHLAReport {

	public static void main(String[] args) throws Exception{
		File reportFile1 = new File(args[0]);
		File reportFile2 = new File(args[1]);
		
		File alignmentAFile = new File(args[2]);
		File alignmentBFile = new File(args[3]);
		File alignmentCFile = new File(args[4]);
		
		File HalotypeAmbiguityFile = new File(args[5]);
	
		
		String[] data1 = FileManager.readTextFile(reportFile1).split("\n");
		String[] data2 = FileManager.readTextFile(reportFile2).split("\n");
		
		Map<String,String> sequenceAMap = TestAmbiguity.parseAlignmentFile(alignmentAFile,"A");
		Map<String,String> sequenceBMap = TestAmbiguity.parseAlignmentFile(alignmentBFile,"B");
		Map<String,String> sequenceCMap = TestAmbiguity.parseAlignmentFile(alignmentCFile,"Cw");
		
		Map<String,Map<String,List<String>>> symbolMap = parseSymbolFile(HalotypeAmbiguityFile);
		
		List<String> aAlleleList = processMap(symbolMap.get("A"),sequenceAMap);
		List<String> bAlleleList = processMap(symbolMap.get("B"),sequenceBMap);
		List<String> cAlleleList = processMap(symbolMap.get("Cw"),sequenceCMap);
		
		
		// lastIndex is never advanced, so each row of the first report is compared against every
		// row of the second, and every matching row is reported, not just the first.
		int lastIndex = 0;
		boolean find = false;
		for(int i=0;i<data1.length;i++){
			String[] items1 = data1[i].trim().split("\\t");
			
			find = false;
			for(int x=lastIndex;x<data2.length;x++){
				String[] items2 = data2[x].trim().split("\\t");
				
				if(items1[5].trim().equals(items2[5].trim()) && 
						items1[9].trim().equals(items2[9].trim())){
					find = true;
					
					// Both name checks are skipped when the first report's row index is 0.
					if(i>0 && !isValideAllele(items1[9].trim(),items1[10].trim(),aAlleleList,bAlleleList,cAlleleList)){
						System.out.println("Not standard name "+items1[10]+" at line "+(i+1));
					}
					if(i>0 && !isValideAllele(items2[9].trim(),items2[10].trim(),aAlleleList,bAlleleList,cAlleleList)){
						System.out.println("Not standard name "+items2[10]+" at line "+(i+1));
					}
					
					for(int j=0;j<16;j++){//Every item ignoring +
						// A '+'-joined pair counts as equal to its reverse, e.g. 'A*01+A*02'
						// against 'A*02+A*01'.
						if(items1[j].trim().equals(items2[j].trim())) {
							continue;
						}
						else if(items1[j].indexOf("+")>0 && items2[j].indexOf("+")>0 && 
								items1[j].trim().split("\\+")[0].equals(items2[j].trim().split("\\+")[1])
								&& items1[j].trim().split("\\+")[1].equals(items2[j].trim().split("\\+")[0])){
							continue;
						}
						
						System.out.println("line "+(i+1)+" line "+(x+1)+", field "+(j+1)+", "+items1[5]+", "+items1[j]+", "+items2[j]);
					}
				}			
			}
			
			if(!find){
				System.out.println("missing peer data at line "+(i+1)+" "+items1[5]+" "+items1[9]);
			}
		}
		
		System.out.println("done ");
	}

	private static boolean isValideAllele(String locus, String type, 
			List<String> aAlleleList,
			List<String> bAlleleList,
			List<String> cAlleleList) {
		
		// A type such as 'B*0702+B*0801' yields 0702 and 0801, while a single 'B*0702' is used for
		// both halves. The leading letter picks the list, so 'Cw' types use the C list, and locus
		// is not consulted.
		String[] hs = type.split("\\+");
		String h1 = hs[0].trim().split("\\*")[1];
		String h2 = null;
		if(hs.length==1){
			h2 = h1;
		} else {
			h2 = hs[1].trim().split("\\*")[1];
		}
		
		if(type.startsWith("A") && aAlleleList.contains(h1) && aAlleleList.contains(h2)) return true;
		if(type.startsWith("B") && bAlleleList.contains(h1) && bAlleleList.contains(h2)) return true;
		if(type.startsWith("C") && cAlleleList.contains(h1) && cAlleleList.contains(h2)) return true;
		return false;
	}

	private static List<String> processMap(Map<String, List<String>> symbolMap,
			Map<String, String> sequenceAMap) {
		// Alignment alleles that belong to a symbol group are left out and the group names added
		// instead, so group members are valid only through their group name.
		List<String> validAlleleList = new ArrayList<String>();
		
		for(String allele: sequenceAMap.keySet()){
			if(!isInSymbol(allele,symbolMap)){
				validAlleleList.add(allele);
			}
		}
		
		for(String allele: symbolMap.keySet()){
			validAlleleList.add(allele.trim());
		}
		
		return validAlleleList;
	}

	private static boolean isInSymbol(String allele,
			Map<String, List<String>> symbolMap) {
		for(List<String> list: symbolMap.values()){
			if(list.contains(allele)) return true;
		}
		return false;
	}

	private static Map<String, Map<String, List<String>>> parseSymbolFile(
			File symbolFile) {
		Map<String,Map<String,List<String>>> symbolMap = new HashMap<String,Map<String,List<String>>>();
		String[] data = FileManager.readTextFile(symbolFile).split("\n");
		Map<String,List<String>> aMap = parseSymbols(data, "A");
		Map<String,List<String>> bMap = parseSymbols(data, "B");
		Map<String,List<String>> cMap = parseSymbols(data, "Cw");

		symbolMap.put("A", aMap);
		symbolMap.put("B", bMap);
		symbolMap.put("Cw", cMap);
		
		return symbolMap;
	}

	/**
	 * For each line whose first field starts with type, maps the text after '*' in that field to
	 * the text after '*' in each later field starting with type; e.g. 'A*01X,A*0101,A*0102' gives
	 * 01X to [0101, 0102]. A later line with the same key replaces the earlier one.
	 */
	public static Map<String,List<String>> parseSymbols(String[] lines, String type){
		Map<String,List<String>> symbolMap = new HashMap<String,List<String>>();
		String[] info = null;
		List<String> list = null;
		for(String line: lines){
			info = line.trim().split(",");
			if(!info[0].trim().startsWith(type)) continue;
			list = new ArrayList<String>();
			for(int k=1;k<info.length;k++){
				if(!info[k].trim().startsWith(type)) continue;
				list.add(info[k].trim().split("\\*")[1]);
			}
			symbolMap.put(info[0].trim().split("\\*")[1], list);
		}
		return symbolMap;
	}
	
}
