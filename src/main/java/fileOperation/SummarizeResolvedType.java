package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import misc.FileManager;

public class SummarizeResolvedType {

	/*
	 * 
	 * Parse output of type resolve, and dump summary data to txt file
	 */
	public static void main(String[] args) throws Exception{
		//directory for type resolve
		File inputDir=new File(args[0]);
		//output summary
		File outFile=new File(args[1]);

		
		// A missing input folder makes this null and the loop throws.
		File[] inputFiles=inputDir.listFiles();
		
		//<locus,<eightDigitBaseType,<type,count>>>
		Map<String,Map<String,Map<String,Integer>>> eightDigitMap=new LinkedHashMap<String,Map<String,Map<String,Integer>>>();
		//<locus,<sixDigitType,count>>
		Map<String,Map<String,Integer>> sixDigitMap=new LinkedHashMap<String,Map<String,Integer>>();
		
		//<type,count>
		//incomplete coverage warning counter
		Map<String,Integer> incompleteCountMap=new HashMap<String,Integer>();
		Map<String,List<String>> incompleteSampleMap=new HashMap<String,List<String>>();
	
		for(File inputFile:inputFiles){
			//skip file
			if(!inputFile.getName().startsWith("summary"))
				continue;
			System.out.println("parsing "+inputFile.getName());
			//read
			String[] data=FileManager.readTextFile(inputFile).split("\n");
			for(String line:data){
				//skip header line
				if(line.startsWith("Sample"))
					continue;
				//skip empty line
				if(line.trim().length()==0)
					continue;
				//split by tab,parse
				String[] items=line.split("\t");
				// Rows need sample, locus and two allele types; warning columns are optional.
				if(items.length<4){
					System.out.println("\tskip "+line);
					continue;
				}
				parseThisLine(items,eightDigitMap,sixDigitMap,incompleteCountMap,incompleteSampleMap,line);
			}
		}
		//output
		output(outFile,eightDigitMap,sixDigitMap,incompleteCountMap,incompleteSampleMap);
	}

	private static void output(File outFile,
			Map<String, Map<String, Map<String, Integer>>> eightDigitMap,
			Map<String, Map<String, Integer>> sixDigitMap,
			Map<String, Integer> incompleteCountMap,
			Map<String, List<String>> incompleteSampleMap) {

		StringBuilder out=new StringBuilder();
		//for each locus
		for(String locus:eightDigitMap.keySet()){
			out.append("locus").append("\t").append(locus).append("\n");
			out.append("8digitResolving\n");
			out.append("TypeGroup").append("\t").append("ResolvedType").append("\t").append("count").append("\t")
			.append("incompleteCoverageTypeCount").append("\t")
			.append("incompleteCoverageSampleName").append("\n");
			//8 digit parsing
			Map<String, Map<String, Integer>> baseTypeMap=eightDigitMap.get(locus);
			for(String baseType:baseTypeMap.keySet()){
				Map<String, Integer> countMap=baseTypeMap.get(baseType);
				for(String resolvedType:countMap.keySet()){
					out.append(baseType).append("\t").append(resolvedType).append("\t").append(countMap.get(resolvedType)).append("\t");
					//type incomplete coverage
					if(incompleteCountMap.containsKey(resolvedType)){
						out.append(incompleteCountMap.get(resolvedType)).append("\t")
						.append(incompleteSampleMap.get(resolvedType).toString()).append("\n");
					}else{
						// Types without a warning still get two empty columns so rows stay
						// aligned.
						out.append("").append("\t").append("").append("\n");
					}
				}
			}
			//6 digit parsing
			out.append("6digitCount\n");
			out.append("Type").append("\t").append("count\t").append("incompleteCoverageTypeCount").append("\t")
			.append("incompleteCoverageSampleName").append("\n");
			Map<String, Integer> typeMap=sixDigitMap.get(locus);
			for(String baseType:typeMap.keySet()){
				//no resolving
				if(baseType.trim().length()==0){
					out.append("NoResolvingType").append("\t").append(typeMap.get(baseType)).append("\t");
					//type incmplete coverage
					if(incompleteCountMap.containsKey(baseType)){
						out.append(incompleteCountMap.get(baseType)).append("\t")
						.append(incompleteSampleMap.get(baseType)).append("\n");
					}else{
						out.append("").append("\t").append("").append("\n");
					}
					continue;
				}
				//normal
				out.append(baseType).append("\t").append(typeMap.get(baseType)).append("\t");
				//type incmplete coverage
				if(incompleteCountMap.containsKey(baseType)){
					out.append(incompleteCountMap.get(baseType)).append("\t")
					.append(incompleteSampleMap.get(baseType)).append("\n");
				}else{
					out.append("").append("\t").append("").append("\n");
				}
			}
			out.append("\n");
		}

		System.out.println(out.toString());
		FileManager.writeTextFile(outFile, out.toString(), true);
	}

	private static void parseThisLine(String[] items,
			Map<String, Map<String, Map<String, Integer>>> eightDigitMap,
			Map<String, Map<String, Integer>> sixDigitMap,
			Map<String, Integer> incompleteCountMap,
			Map<String, List<String>> incompleteSampleMap, String line) {
		String locus=items[1].trim();
		String type1=items[2].trim();
		String type2=items[3].trim();
		String warning1="";
		String warning2="";
		if(items.length>4)
			warning1=items[4].trim();
		if(items.length>5)
			warning2=items[5].trim();
		//add map if does not exist
		if(!eightDigitMap.containsKey(locus)){
			// Both maps for a locus are created together, so output can read sixDigitMap for every
			// locus in eightDigitMap; TreeMap sorts types.
			eightDigitMap.put(locus, new TreeMap<String,Map<String,Integer>>());
			sixDigitMap.put(locus, new TreeMap<String,Integer>());
		}
		//process first allele		
		processType(type1,eightDigitMap.get(locus),sixDigitMap.get(locus),line,1);
		processWarning(items[0].trim(),incompleteCountMap,incompleteSampleMap,type1,warning1);
		//process second allele
		if(!type1.equals(type2)){
			processType(type2,eightDigitMap.get(locus),sixDigitMap.get(locus),line,2);
			processWarning(items[0].trim(),incompleteCountMap,incompleteSampleMap,type2,warning2);
		}
		
	}

	private static void processWarning(String name,
			Map<String, Integer> incompleteCountMap,
			Map<String, List<String>> incompleteSampleMap, String type, String warning) {
		//incomplete coverage
		if(warning.indexOf("incomplete coverage")>=0){
			if(!incompleteCountMap.containsKey(type)){
				incompleteCountMap.put(type, 0);
				incompleteSampleMap.put(type, new ArrayList<String>());
			}
			//type warning count
			incompleteCountMap.put(type, incompleteCountMap.get(type)+1);
			//type sample name
			incompleteSampleMap.get(type).add(name.trim());
		}
	}

	private static void processType(String type,
			Map<String, Map<String, Integer>> eightDigitTypeMap,
			Map<String, Integer> sixDigitTypeMap,String line, int index) {
		//in case of multiple resolving
		String name=type.split("/")[0];
		String[] fields=name.split(":");
		boolean isEight=false;
		// Four colon fields, e.g. "A*01:01:01:01", go under base "A*01:01:01"; any other count
		// goes to the six-digit map.
		if(fields.length==4)
			isEight=true;
		if(isEight){
			//create base type name
			String baseName=fields[0]+":"+fields[1]+":"+fields[2];
			//eightDigit type, add map if does not exist
			if(!eightDigitTypeMap.containsKey(baseName))
			{
				eightDigitTypeMap.put(baseName, new TreeMap<String, Integer>());
			}
			if(!eightDigitTypeMap.get(baseName).containsKey(type))
				//create type
				eightDigitTypeMap.get(baseName).put(type, 0);
			//type count increment
			int count=eightDigitTypeMap.get(baseName).get(type)+1;
			eightDigitTypeMap.get(baseName).put(type, count);
		}else{//type must be just six digit or no resolving type
			//empty type: take the column three after this allele's
			if(type.trim().length()==0){
				String[] items=line.split("\t");
				// An empty type uses the column three after it: allele 1 reads column 4, allele 2
				// column 5; short rows keep the empty type.
				type=items.length>index+3?items[index+3].trim():"";
			}
			//sixDigit type
			if(!sixDigitTypeMap.containsKey(type)){
				sixDigitTypeMap.put(type, 0);
			}
			//type count increment
			int count=sixDigitTypeMap.get(type)+1;
			sixDigitTypeMap.put(type, count);
		}
	}

}
