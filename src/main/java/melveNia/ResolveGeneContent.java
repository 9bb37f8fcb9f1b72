/*
 * Reads haplotype gene contents and a symbol table, marks each haplotype as a '+'/'-' string with
 * one character per symbol, and measures how well each symbol separates pairs of haplotypes. It
 * then removes the symbols "M" or "N" one at a time while they are the sole difference for no
 * pair, and writes a diploid key table plus groups of diploids the remaining symbols cannot tell
 * apart. Every pattern column and count map follows the symbol map's insertion order, which
 * LinkedHashMap keeps, so all of them must come from the same map. main parses both inputs, then
 * testGeneContent chains pattern building, pair statistics, reduction and diploid output.
 */
package melveNia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.DiploidType;
import misc.FileManager;

public class ResolveGeneContent {

	
	/**
	 * Arguments in order are the gene-content file, the symbol file, the key output file and the
	 * ambiguity output file.
	 */
	public static void main(String[] args) throws Exception {
		File geneContentFile = new File(args[0]);
		File symbolFile = new File(args[1]);
		File keyFile = new File(args[2]);
		File ambFile = new File(args[3]);
		
		
		Map<String,String> geneContentMap = parseGeneContent(geneContentFile);
		Map<String,String> geneSymbolMap = parseGeneSymbol(symbolFile);
	
		testGeneContent(geneContentMap, geneSymbolMap, keyFile, ambFile);

	}
	
	private static Map<String, String> testGeneContent(Map<String, String> geneContentMap,
			Map<String, String> geneSymbolMap, File keyFile, File ambFile) {
		// One counter counts the pairs on which a symbol differs; the other counts the pairs where
		// it is the only difference in one direction.
		Map<String, Integer> geneWorkingMap = initCountMap(geneSymbolMap);
		Map<String, Integer> geneUniqueWorkingMap = initCountMap(geneSymbolMap);
		Map<String, String> patternMap = testGenePattern(geneContentMap, geneSymbolMap);
	
		buildStaticsPattern(geneSymbolMap, geneWorkingMap, geneUniqueWorkingMap, patternMap);
		// Prints symbol, name, difference count and unique count before any symbol is removed.
		for (String symbol : geneWorkingMap.keySet()) {
			System.out.println(symbol+"->"+geneSymbolMap.get(symbol)+"\t"+ geneWorkingMap.get(symbol)+"\t"+geneUniqueWorkingMap.get(symbol));
		}
		Map<String,String> newGeneSymbolMap = buildMinimumSet(geneContentMap,geneSymbolMap, geneWorkingMap, geneUniqueWorkingMap);
		testDiploidGeneContent(newGeneSymbolMap, geneContentMap, keyFile, ambFile);
		return patternMap;
	}

	private static void testDiploidGeneContent(
			Map<String, String> geneSymbolMap, Map<String, String> geneContentMap, File keyFile, File ambFile) {
		// With n haplotypes this gives n(n+1)/2 diploids, homozygous ones included, e.g. 3
		// haplotypes give 6.
		List<DiploidType> diploidTypes = getDiploidTypes(geneContentMap);
		StringBuilder builder = new StringBuilder();
		// The empty first cell lines the symbol names up over the pattern columns, after the
		// diploid name column.
		builder.append("\t");
		for (String value: geneSymbolMap.values()) {
			builder.append(value+"\t");
		}
		builder.append("\n");
		
		// Patterns must be set before the loops below read getPattern.
		getDiploidPattern(geneSymbolMap,geneContentMap,diploidTypes);
		//<haplotype1> <haplotypes2> diploidTypes
		for (DiploidType diploidType : diploidTypes) {
			builder.append(diploidType.getHaploid1() + "+" + diploidType.getHaploid2()+"\t");
			String pattern = diploidType.getPattern();
			for (int i = 0; i < pattern.length(); i++) {
				builder.append(pattern.charAt(i)+"\t");
			}
			builder.append("\n");
		}
		FileManager.writeTextFile(keyFile, builder.toString(), true);
		
		DiploidType diploidType1 = null;
		DiploidType diploidType2 = null;
		int totalPairs = 0;
		int unResolved = 0;
		Map<String, List<String>> ambigiousMap = new HashMap<String, List<String>>();
		
		// Every unordered pair of diploids is compared; an equal pattern cannot be told apart, and
		// each diploid name is listed once under that pattern. Three diploids sharing one pattern
		// add 3 to unResolved but form a single list of 3 names.
		for (int i = 0; i < diploidTypes.size()-1; i++) {
			diploidType1 = diploidTypes.get(i);
			for (int j = i+1; j < diploidTypes.size(); j++) {
				diploidType2 = diploidTypes.get(j);
				totalPairs = totalPairs +1;
				if(diploidType1.getPattern().equals(diploidType2.getPattern())){
					unResolved = unResolved + 1;
					if(!ambigiousMap.containsKey(diploidType1.getPattern())){
						ambigiousMap.put(diploidType1.getPattern(), new ArrayList<String>());
					}
					if(!ambigiousMap.get(diploidType1.getPattern()).contains(diploidType1.getHaploid1() + "+" + diploidType1.getHaploid2())){
						ambigiousMap.get(diploidType1.getPattern()).add(diploidType1.getHaploid1() + "+" + diploidType1.getHaploid2());	
					}
					if(!ambigiousMap.get(diploidType1.getPattern()).contains(diploidType2.getHaploid1() + "+" + diploidType2.getHaploid2())){
						ambigiousMap.get(diploidType1.getPattern()).add(diploidType2.getHaploid1() + "+" + diploidType2.getHaploid2());	
					}
					
				}
			}
		}
		System.out.println("Total diploid pairs compared "+totalPairs );
		System.out.println("Unresloved diploid pairs "+unResolved );
		
		StringBuilder builder2 = new StringBuilder();
		// ambigiousMap is a HashMap, so the order of the groups in the output file is not fixed.
		for (List<String> list : ambigiousMap.values()) {
			for (String type : list) {

				builder2.append(type+"\t");
			}
			builder2.append("\n");
		}
		FileManager.writeTextFile(ambFile, builder2.toString(), true);
		
		
	}

	/**
	 * A diploid has a symbol if either haplotype has it: '+-+' with '-++' gives '+++'. Both
	 * haplotype patterns come from the same symbol map, so they have equal length.
	 */
	private static void getDiploidPattern(Map<String, String> geneSymbolMap, 
			Map<String, String> geneContentMap,
			List<DiploidType> diploidTypes) {
		String pattern1 = null;
		String pattern2 = null;
		String pattern = null;
		for (DiploidType diploidType : diploidTypes) {
			pattern = "";
			pattern1 = testPattern(geneContentMap.get(diploidType.getHaploid1()), geneSymbolMap);
			pattern2 = testPattern(geneContentMap.get(diploidType.getHaploid2()), geneSymbolMap);
			for (int i = 0; i < pattern1.length(); i++) {
				if(pattern1.charAt(i)=='+'||pattern2.charAt(i) == '+'){
					pattern = pattern+'+';
				}else{
					pattern = pattern+'-';
				}
				
			}
			diploidType.setPattern(pattern);
		}
		
	}

	/**
	 * j starts at i, so each haplotype is also paired with itself; pairs follow the content map's
	 * insertion order.
	 */
	private static List<DiploidType> getDiploidTypes(Map<String, String> geneContentMap) {
		List<DiploidType> diploidTypes = new ArrayList<DiploidType>();
		String hType1 = null;
		String hType2 = null;
		DiploidType diploidType = null;
		Object[] types = geneContentMap.keySet().toArray();
		for (int i = 0; i < types.length; i++) {
			hType1 = (String) types[i];
			for (int j = i; j < types.length; j++) {
				hType2 = (String) types[j];
				diploidType = new DiploidType(hType1, hType2);
				diploidTypes.add(diploidType);
				
			}
		}
		return diploidTypes;
	}

	/**
	 * Each unordered pair of distinct haplotypes is visited once, so n haplotypes give n(n-1)/2
	 * calls.
	 */
	private static void buildStaticsPattern(Map<String, String> geneSymbolMap, Map<String, Integer> geneWorkingMap,
			Map<String, Integer> geneUniqueWorkingMap, Map<String, String> patternMap) {
		String pattern1 = null;
		String pattern2 = null;
		String content1 = null;
		String content2 = null;
		Object[] contents = patternMap.keySet().toArray();
		for (int i = 0; i < contents.length - 1; i++) {
			content1 = (String) contents[i];
			pattern1 = patternMap.get(content1);
			for (int j = i + 1; j < contents.length; j++) {
				content2 = (String) contents[j];
				pattern2 = patternMap.get(content2);
				populateWorkingMap(geneSymbolMap, pattern1, pattern2,geneWorkingMap, geneUniqueWorkingMap, content1, content2);
				
			}
		}
	}


	/**
	 * Removes at most one symbol per call and recurses on the reduced symbol map with freshly
	 * built patterns and counts. When getRemoveSymbol finds no candidate, it prints the final
	 * counts and returns the map it was given.
	 */
	private static Map<String,String> buildMinimumSet( Map<String, String> geneContentMap,
			Map<String, String> geneSymbolMap, Map<String, Integer> geneWorkingMap,
			Map<String, Integer> geneUniqueWorkingMap) {
		String removeSymbol = getRemoveSymbol(geneWorkingMap, geneUniqueWorkingMap);
		Map<String,String> newGeneSymbolMap = null;
		if(removeSymbol == null){
			for (String symbol : geneWorkingMap.keySet()) {
				System.out.println(symbol+"->"+geneSymbolMap.get(symbol)+"\t\t"+ geneWorkingMap.get(symbol)+"\t"+geneUniqueWorkingMap.get(symbol));
			}
			return geneSymbolMap;
		}else{
			System.out.println("remove "+removeSymbol);
			newGeneSymbolMap = makeNewGeneSymbolMap(geneSymbolMap, removeSymbol);
		}
		Map<String, Integer> newGeneWorkingMap = initCountMap(geneSymbolMap);
		Map<String, Integer> newGeneUniqueWorkingMap = initCountMap(geneSymbolMap);
		Map<String, String> patternMap = testGenePattern(geneContentMap, newGeneSymbolMap);
		buildStaticsPattern(newGeneSymbolMap, newGeneWorkingMap, newGeneUniqueWorkingMap, patternMap);
		return buildMinimumSet(geneContentMap,newGeneSymbolMap, newGeneWorkingMap, newGeneUniqueWorkingMap);
	}
	
	private static Map<String, String> makeNewGeneSymbolMap(Map<String, String> geneSymbolMap, String removeSymbol) {
		Map<String, String> newGeneSymbolMap = new LinkedHashMap<String, String>();
		for (String key : geneSymbolMap.keySet()) {
			if(!key.equals(removeSymbol)){
				newGeneSymbolMap.put(key, geneSymbolMap.get(key));	
			}
		}
		return newGeneSymbolMap;
	}
	
	/**
	 * Only the literal symbols "M" and "N" are candidates, and only when their unique count is 0.
	 * If both qualify, the smaller difference count wins and a tie keeps the one met first; null
	 * means no candidate.
	 */
	private static String getRemoveSymbol( Map<String, Integer> geneWorkingMap, Map<String, Integer> geneUniqueWorkingMap) {
		String removeSymbol = null;
		for (String symbol : geneUniqueWorkingMap.keySet()) {
			if((geneUniqueWorkingMap.get(symbol) == 0)&&(symbol.equals("M")||symbol.equals("N"))){
				if(removeSymbol == null){
					removeSymbol = symbol;
				}else{
					if(geneWorkingMap.get(removeSymbol)>geneWorkingMap.get(symbol)){
						removeSymbol = symbol;
					}
				}	
			}
		}
		return removeSymbol;
	}

	/**
	 * Column i of each pattern belongs to the i-th key of geneSymbolMap, so both patterns must
	 * have been built from this same map.
	 */
	private static void populateWorkingMap(Map<String, String> geneSymbolMap, String pattern1, String pattern2,
			Map<String, Integer> geneWorkingMap, Map<String, Integer> geneUniqueWorkingMap, String content1, String content2) {
		Object[] symbols = geneSymbolMap.keySet().toArray();
		int plusMinus = 0;
		int minusPlus = 0;
		String symbol = null;
		for (int i = 0; i < symbols.length; i++) {
			symbol = (String) symbols[i];
			// Example: '+-+' against '--+' differs only at column 0, where pattern1 has '+', so
			// plusMinus becomes 1 and minusPlus stays 0.
			if(pattern1.charAt(i)!=pattern2.charAt(i)){
				geneWorkingMap.put(symbol, geneWorkingMap.get(symbol)+1);
				if(pattern1.charAt(i)=='+'){
					plusMinus++;
				}else{
					minusPlus++;
				}
			}
			
		}
		if((plusMinus == 0)&&(minusPlus == 0)){
			System.out.println("no diff between "+content1+" and "+content2);
		}
		// This also prints when nothing differs, since both counts are then 0.
		if((plusMinus == 0)||(minusPlus == 0)){
			System.out.println("partially resolve "+content1+" and "+content2);
		}
		// Exactly one symbol present in content1 but not in content2 alone separates them in that
		// direction, so its unique count rises; in the example above, symbol 0 gains 1.
		if(plusMinus==1){
			for (int i = 0; i < symbols.length; i++) {
				symbol = (String) symbols[i];
				if(pattern1.charAt(i)!=pattern2.charAt(i)
						&&pattern1.charAt(i) == '+'){
					geneUniqueWorkingMap.put(symbol, geneUniqueWorkingMap.get(symbol)+1);
				}
			}	
		}
		// Same rule for exactly one symbol present only in content2.
		if(minusPlus == 1){
			for (int i = 0; i < symbols.length; i++) {
				symbol = (String) symbols[i];
				if(pattern1.charAt(i)!=pattern2.charAt(i)
						&&pattern1.charAt(i) == '-'){
					geneUniqueWorkingMap.put(symbol, geneUniqueWorkingMap.get(symbol)+1);
				}
			}
		}
		
	}

	/**
	 * Presence is a substring test, so a symbol also matches inside longer text: symbol 'A' is '+'
	 * for content 'AB'. Symbols A, B, C and content 'AC' give '+-+'.
	 */
	private static String testPattern(String genes, Map<String, String> geneSymbolMap) {
		String pattern = "";
		for (String symbol : geneSymbolMap.keySet()) {
			if(genes.indexOf(symbol)>-1){
				pattern = pattern + "+";
			}else{
				pattern = pattern +"-";
			}
		}
		return pattern;
	}

	private static Map<String, String> testGenePattern(
			Map<String, String> geneContentMap,
			Map<String, String> geneSymbolMap) {
		Map<String,String> patternMap = new LinkedHashMap<String,String>();
		String pattern = null;
		String genes = null;
		for (String key: geneContentMap.keySet() ) {
			pattern = "";
			genes = geneContentMap.get(key);
			pattern = testPattern(genes, geneSymbolMap);
			patternMap.put(key, pattern);
		}
		return patternMap;
	}

	/**
	 * Every symbol starts at 0 in the symbol map's order, so the get in populateWorkingMap finds a
	 * value for each symbol it increments.
	 */
	private static Map<String, Integer> initCountMap(
			Map<String, String> geneSymbolMap) {
		Map<String, Integer> geneMap = new LinkedHashMap<String, Integer>();
		for (String key :geneSymbolMap.keySet() ) {
			geneMap.put(key, 0);
		}
		return geneMap;
	}

	/**
	 * Expects '>name' lines each followed by one content line; the pair is stored and the content
	 * line skipped. A header on the last line is dropped, other lines are ignored, an empty line
	 * throws at charAt(0), and a repeated name takes the later content.
	 */
	public static Map<String,String> parseGeneContent(File geneContentFile){
		Map<String,String> geneContentMap = new LinkedHashMap<String,String>();
		
		String[] text = FileManager.readTextFile(geneContentFile).trim().split("\n");
		for (int i = 0; i < text.length-1; i++) {
			if(text[i].charAt(0)=='>'){
				geneContentMap.put(text[i].substring(1).trim(), text[i+1].trim());
				System.out.println(text[i].substring(1).trim()+" "+text[i+1].trim());
				i = i+1;
			}
		}
		return geneContentMap;
	}
	
	/**
	 * Each line holds a name in column 0 and a symbol in column 1, separated by a tab; the map
	 * goes from symbol to name, so a repeated symbol keeps the last name. A line without a tab
	 * throws.
	 */
	public static Map<String,String> parseGeneSymbol(File symbolFile){
		Map<String, String> geneSymbolMap = new LinkedHashMap<String, String>();
		String[] text = FileManager.readTextFile(symbolFile).trim().split("\n");
		for (String line: text) {
			geneSymbolMap.put(line.split("\t")[1].trim(), line.split("\t")[0].trim());
			System.out.println(line.split("\t")[1]+" -> "+line.split("\t")[0]);
		}
		return geneSymbolMap;
	}
	

}
