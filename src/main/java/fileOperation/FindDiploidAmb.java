/*
 * Finds pairs of genotypes (two type names joined by "+") that cannot be told apart because their
 * types fall into the same two groups of the major-exon ambiguity file and again of the minor-exon
 * file. Types with identical concatenated major and minor sequences are first merged under one
 * name, so they are not treated as distinct. main maps each type to its major group, forms every
 * cross-group pair, matches pairs of pairs that share a group pair, and then filters those matches
 * with the minor-exon groups. Types that lack a minor sequence go into a shared list that the
 * final filter consults, and the surviving matches are printed tab-separated.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class FindDiploidAmb {


	/**
	 * The arguments are the rule directory, a second file, the locus prefix and a class 1 flag;
	 * the flag chooses the exon file names, and DRB gets its own "1345" names when the flag is
	 * false.
	 */
	public static void main(String[] args) throws Exception {
		File ruleDir = new File(args[0]);
		File distFile = new File(args[1]);
		String locus = new String(args[2]);
		boolean isClass1 = new Boolean(args[3]);


		File majorFaFile = null;
		File majorAmbFile = null;
		File minorFaFile = null;
		File minorAmbFile = null;

		if(isClass1) {
			majorFaFile = new File(ruleDir, locus+"-exon23.fa");
			majorAmbFile = new File(ruleDir, locus+"-exon23-hap-amb.txt");
			minorFaFile = new File(ruleDir, locus+"-exon4.fa");
			minorAmbFile = new File(ruleDir, locus+"-exon4-hap-amb.txt");

		}else if(locus.equals("DRB")) {
			majorFaFile = new File(ruleDir, locus+"1345-exon2.fa");
			majorAmbFile = new File(ruleDir, locus+"1345-exon2-hap-amb.txt");
			minorFaFile = new File(ruleDir, locus+"1345-exon3.fa");
			minorAmbFile = new File(ruleDir, locus+"1345-exon3-hap-amb.txt");
		}else {
			majorFaFile = new File(ruleDir, locus+"-exon2.fa");
			majorAmbFile = new File(ruleDir, locus+"-exon2-hap-amb.txt");
			minorFaFile = new File(ruleDir, locus+"-exon3.fa");
			minorAmbFile = new File(ruleDir, locus+"-exon3-hap-amb.txt");
		}


		// createHapAmb fills this with types that have a major sequence but no minor one, and
		// resolve reads it, so createHapAmb must run before resolve.
		List<String> unknownList = new ArrayList<String>();

		// Used only as a filter, so that createHapAmb considers only types listed in the major
		// ambiguity file.
		Map<String, String>textHapAmbList = getHapAmbTypes(majorAmbFile, locus);


		Map <String, List<String>> HapAmbNames = 
				createHapAmb(majorFaFile, minorFaFile, unknownList, locus, textHapAmbList);


		// Merged types appear under their merged name here, so the pair strings built from these
		// keys use the merged names too.
		Map<String, String> majorNameToGnameMap = parseAmbFile(majorAmbFile, HapAmbNames, locus);
		List<String>  startPairs = constructPairs(majorAmbFile, HapAmbNames, locus, majorNameToGnameMap);

		List<List<String>> possibleDiploidAmbPairs 
		= checkPossibleDiploidAmb(startPairs, majorNameToGnameMap);



		Map<String, String> minorNameToGnameMap = parseAmbFile(minorAmbFile, HapAmbNames, locus);
		// The minor map reuses the merges built from the combined major and minor sequences.
		List<List<String>> ambpairs = resolve(possibleDiploidAmbPairs,minorNameToGnameMap,unknownList);

		for(List<String> pairs : ambpairs) {

			StringBuilder line = new StringBuilder();
			for(String pair: pairs) {
				line.append(pair).append("\t");
			}
			System.out.println(line.toString());
		}


	}



	/**
	 * Each line's first token is a group name and the later tokens are types; tokens not starting
	 * with locus are ignored, and a type listed under several groups keeps the first one met.
	 */
	private static Map<String, String> getHapAmbTypes(File ambFile, String locus) {
		String[] lines = FileManager.readTextFile(ambFile).split("\n");

		Map<String, String> nameToGnameMap = new HashMap<String, String>();

		for(String line : lines) {
			if(line.trim().length()==0) continue;

			String[] names = line.trim().split("\\s+");
			String gName = names[0];

			for(int i = 1; i < names.length; i++){
				String name = names[i].trim();
				if(name.startsWith(locus) && !nameToGnameMap.containsKey(name)){
					nameToGnameMap.put(name, gName);	
				}

			}
		}

		return 		nameToGnameMap;
	}



	private static List<List<String>> resolve(
			List<List<String>> possibleDiploidAmbPairs, Map<String, String> nameToGnameMap, List<String> unknownList) {


		List<List<String>> dipAmbs = new ArrayList<List<String>>();


		for(List<String> pairs : possibleDiploidAmbPairs) {

			String pair1 = pairs.get(0);
			String pair2 = pairs.get(1);

			String type1A = pair1.split("\\+")[0];
			String type1B = pair1.split("\\+")[1];
			String type2A = pair2.split("\\+")[0];
			String type2B = pair2.split("\\+")[1];

			// Drops candidates whose genotypes share a type, such as "A+B" and "A+C"; only fully
			// disjoint genotypes go on.
			if(type1A.equals(type2A)|| type1A.equals(type2B)|| type1B.equals(type2A)|| type1B.equals(type2B)) continue;


			String gName1A = nameToGnameMap.get(type1A);
			String gName1B = nameToGnameMap.get(type1B);
			String gName2A = nameToGnameMap.get(type2A);
			String gName2B = nameToGnameMap.get(type2B);




			int missNum = getMissNumber(type1A,type1B,type2A,type2B,unknownList);

			// With no unknown types, all four types need a minor group, and both genotypes must
			// cover the same unordered pair of minor groups, as in possibleDiploidAmb.
			if(missNum == 0) {


				if(gName1A==null || gName1B== null||gName2A==null||gName2B==null) 
					continue;

				if(gName1A.equals(gName2A) && gName1B.equals(gName2B) || 
						gName1A.equals(gName2B)&& gName1B.equals(gName2A)){

					dipAmbs.add(pairs);
				}

			}else if(missNum == 1) {

				// Exactly one type without a minor sequence drops the candidate.
				continue;
			}else {
				// With two or more unknown types, the candidate is kept and also printed with an
				// "unknown" prefix.
				System.out.println("unknown "+pairs);
				dipAmbs.add(pairs);


			}
		}


		return dipAmbs;
	}



	/**
	 * Each of the four arguments adds one when it is in unknownList.
	 */
	private static int getMissNumber(String type1a, String type1b, String type2a, String type2b,
			List<String> unknownList) {

		int ret = 0;

		if(unknownList.contains(type1a)) ret++;
		if(unknownList.contains(type1b)) ret++;
		if(unknownList.contains(type2a)) ret++;
		if(unknownList.contains(type2b)) ret++;


		return ret;
	}



	private static List<List<String>> checkPossibleDiploidAmb(List<String> startPairs,
			Map<String, String> nameToGnameMap){

		List<List<String>> dipAmbs = new ArrayList<List<String>>();

		// j starts at i+1, so each unordered pair of pairs is tested once; n pairs give n(n-1)/2
		// checks.
		for(int i = 0; i < startPairs.size(); i++) {
			String pair1 = startPairs.get(i);

			for(int j = i+1; j < startPairs.size(); j++) {
				String pair2 = startPairs.get(j);
				if(possibleDiploidAmb(pair1,pair2,nameToGnameMap)) {

					List<String> pairs = new ArrayList<String>();
					pairs.add(pair1);
					pairs.add(pair2);

					dipAmbs.add(pairs);
				}

			}

		}



		// Prints the candidate count before the minor-exon filter.
		System.out.println(dipAmbs.size());

		return dipAmbs;
	}



	/**
	 * Splits each "X+Y" on "+" and returns true when both genotypes cover the same two groups in
	 * either order; for example, with A and D in g1 and B and C in g2, "A+B" and "C+D" match
	 * through the crossed check.
	 */
	private static boolean possibleDiploidAmb(String pair1, String pair2,
			Map<String, String> nameToGnameMap) {

		String type1A = pair1.split("\\+")[0];
		String type1B = pair1.split("\\+")[1];

		String type2A = pair2.split("\\+")[0];
		String type2B = pair2.split("\\+")[1];


		String gName1A = nameToGnameMap.get(type1A);
		String gName1B = nameToGnameMap.get(type1B);
		String gName2A = nameToGnameMap.get(type2A);
		String gName2B = nameToGnameMap.get(type2B);

		if(gName1A.equals(gName2A) && gName1B.equals(gName2B)) return true;
		if(gName1A.equals(gName2B)&& gName1B.equals(gName2A)) return true;

		return false;
	}




	// Groups types whose combined major+minor sequences are identical
	private static Map<String, List<String>> createHapAmb(File majorFaFile, File minorFaFile, List<String> unknownList,
			String locus, Map<String, String> currentHapAmbList) {

		// Keys are the merged names; each value lists the types merged under that name.
		Map<String, List<String>> ambs = new HashMap<String, List<String>>();

		Map<String, String> majorSeqs = getFastas(majorFaFile, locus);
		Map<String, String> minorSeqs = getFastas(minorFaFile, locus);

		Map<String, List<String>> seqToName = new HashMap<String,List<String>>();



		for(String name : majorSeqs.keySet()) {

			// Types missing from the major ambiguity file are skipped even when they have
			// sequences.
			if(!currentHapAmbList.containsKey(name)) continue;

			String seq = majorSeqs.get(name);

			if(!minorSeqs.containsKey(name)) {
				unknownList.add(name);
				continue;
			}

			// Joining the major and minor sequences means two types merge only if both exons match
			// exactly.
			String fullSeq = seq + minorSeqs.get(name);

			if( !seqToName.containsKey(fullSeq)) {
				seqToName.put(fullSeq,new ArrayList<String>());
			}
			seqToName.get(fullSeq).add(name);

		}


		for(String type : unknownList) {
			System.out.println("unknown "+type);
		}

		for(List<String> names : seqToName.values()) {
			// Only sequences shared by two or more types form a group, named after its first type
			// in major FASTA order plus "m".
			if(names.size()>1) {
				String mName = names.get(0)+ "m";
				ambs.put(mName, names);

				StringBuilder line = new StringBuilder();
				line.append(mName).append("\t");

				for(String name: names) {
					line.append(name).append("\t");
				}

				System.out.println(line.toString());
			}

		}

		return ambs;
	}


	/**
	 * Takes headers starting with ">" whose name begins with locus and uses only the next line as
	 * the sequence, so each sequence must sit on one line; the LinkedHashMap keeps file order.
	 */
	private static Map<String, String> getFastas(File fastaFile, String locus) {
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");

		Map<String, String> backboneMap = new LinkedHashMap<String, String>();


		for(int i = 0; i < lines.length; i++){
			if(lines[i].trim().length()==0)continue;
			if(lines[i].trim().startsWith(">")){

				String name = lines[i].trim().substring(1);

				if(name.startsWith(locus)) {
					String sequence = lines[i+1].trim();
					backboneMap.put(name, sequence);	
				}
			}
		}

		return backboneMap;
	}



	private static List<String>  constructPairs(File ambFile, Map<String, List<String>> HapAmbNames, String locus, 
			Map<String, String> nameToGnameMap) {

		List<String> pairs = new ArrayList<String>();

		// Both (a,b) and (b,a) are visited and orderPair turns them into the same string, so the
		// contains check keeps one copy; pairs whose types share a group, including a type paired
		// with itself, are left out.
		for(String aname : nameToGnameMap.keySet()){

			for(String bname : nameToGnameMap.keySet()){

				if(!nameToGnameMap.get(aname).equals(nameToGnameMap.get(bname))){

					String pair = orderPair(aname,bname);

					if(!pairs.contains(pair)){
						pairs.add(pair);
					}
				}
			}
		}

		System.out.println(pairs.size()+" pairs");

		return pairs;
	}



	/**
	 * Orders the two names with String.compareTo, so "B","A" and "A","B" both give "A+B".
	 */
	private static String orderPair(String aname, String bname) {

		if(aname.compareTo(bname)>0){

			return bname+"+"+aname;			

		}else{
			return aname+"+"+bname;
		}
	}



	/**
	 * Uses the same line format as getHapAmbTypes, but each type is first replaced by its merged
	 * name, so all members of a merge share one key and the first group met for any of them wins.
	 */
	private static Map<String,String> parseAmbFile(File ambFile, Map<String, List<String>> hapAmbNames, String locus) {

		String[] lines = FileManager.readTextFile(ambFile).split("\n");

		Map<String, String> nameToGnameMap = new HashMap<String, String>();

		for(String line : lines) {
			if(line.trim().length()==0) continue;

			String[] names = line.trim().split("\\s+");
			String gName = names[0];

			for(int i = 1; i < names.length; i++){
				String name = names[i].trim();
				if(name.startsWith(locus)){
					name = getAmbName(name,hapAmbNames);

					if(!nameToGnameMap.containsKey(name)){
						nameToGnameMap.put(name, gName);
					}
				}
			}
		}

		return 		nameToGnameMap;
	}



	// Returns the merged group name containing the type, or the type itself
	private static String getAmbName(String name, Map<String, List<String>> hapAmbNames) {



		// Scans every group on each call; a type that belongs to no group is returned unchanged.
		for(String gname : hapAmbNames.keySet()) {

			List<String> names = hapAmbNames.get(gname);

			for(String n : names) {
				if(n.equals(name)){
					return gname;
				}
			}
		}



		return name;



	}




}
