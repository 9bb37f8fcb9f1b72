/*
 * Reads per-region FASTA files and group files for one locus and reports pairs of genotypes, each
 * genotype written as two names joined by '+', whose groups agree over the main region and that no
 * other region tells apart. createHapAmbClassI or createHapAmbClassII first merges names whose
 * sequences agree across every region into one merged name. They also record, per region, the
 * names missing from that region's FASTA. The group files are then parsed with merged names
 * substituted: the main file gives one map per line, and each other region gives a single map. For
 * every two main-file lines, constructPairs builds the genotypes taking one name from each line,
 * and the checkPossibleDiploidAmb variants compare every two of them through resolveClass1 or
 * resolveClassII, which try each region with canBeResolved.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * Holds only static methods; state passes between them through the maps and unknown lists that
 * main creates and hands down, so the region order in each argument list must stay aligned from
 * creation to use.
 */
public class FindDiploidAmbAll {
	//get ambiguous haplotype names
	//from exon grouping, get all cases for pairs
	
	//input a fasta file for hap on backbone exon2+3 for class I
	public static void main(String[] args) throws Exception {
		File fastaDir=new File(args[0]);
		File fastaDirFull=new File(args[1]);
		String locus=new String(args[2]);
		// Boolean parsing yields true only for the text "true" in any case; any other value
		// selects the class II layout.
		boolean isClass1=new Boolean(args[3]);
		File faFileDir=new File(args[4]);
		
		File majorFaFile=null;
		File majorAmbFile=null;
		
		File minorFaFile=null;
		File minorAmbFile=null;
		
		if(isClass1) {
			majorFaFile=new File(fastaDir, locus+"-bridge23.fa");
			majorAmbFile=new File(fastaDir, locus+"-bridge23-hap-amb.txt");
			minorFaFile=new File(fastaDir, locus+"-exon4.fa");
			minorAmbFile=new File(fastaDir, locus+"-exon4-hap-amb.txt");
		}
		else {
			// DRB files carry the "DRB1345" prefix instead of the bare locus.
			if(locus.equals("DRB")) {
				majorFaFile=new File(fastaDir, locus+"1345-exon2.fa");
				majorAmbFile=new File(fastaDir, locus+"1345-exon2-hap-amb.txt");
				minorFaFile=new File(fastaDir, locus+"1345-exon3.fa");
				minorAmbFile=new File(fastaDir, locus+"1345-exon3-hap-amb.txt");	
			}
			else {
				majorFaFile=new File(fastaDir, locus+"-exon2.fa");
				majorAmbFile=new File(fastaDir, locus+"-exon2-hap-amb.txt");
				minorFaFile=new File(fastaDir, locus+"-exon3.fa");
				minorAmbFile=new File(fastaDir, locus+"-exon3-hap-amb.txt");
			}
		}
		
		//if Class 1, get exon1 exon5, exon 67, exon2, exon3
		//if Class 2, get exon1, exon4
		if(isClass1) {
			//1. get major names that have the same region's seq
			File minorFaFile2=new File(fastaDir, locus+"-exon2.fa");
			File minorAmbFile2=new File(fastaDir, locus+"-exon2-hap-amb.txt");
			
			File minorFaFile3=new File(fastaDir, locus+"-exon3.fa");
			File minorAmbFile3=new File(fastaDir, locus+"-exon3-hap-amb.txt");
			
			// Exon 1, 5 and 6+7 come from shared "ABC-" files; getFastas keeps only headers
			// starting with the locus, so other loci in these files are ignored.
			File minorFaFile1=new File(faFileDir, "ABC-exon1.fa");
			File minorAmbFile1=new File(faFileDir, "ABC-exon1-hap-amb.txt");
			
			File minorFaFile5=new File(faFileDir, "ABC-exon5.fa");
			File minorAmbFile5=new File(faFileDir, "ABC-exon5-hap-amb.txt");
			
			File minorFaFile67=new File(faFileDir, "ABC-exon67.fa");
			File minorAmbFile67=new File(faFileDir, "ABC-exon67-hap-amb.txt");
			
			// Each unknown list is filled by createHapAmbClassI and later read beside the map of
			// the same region, so list and map must be passed in matching positions.
			List<String> unknownList=new ArrayList<String>();
			List<String> unknownList2=new ArrayList<String>();
			List<String> unknownList3=new ArrayList<String>();
			List<String> unknownList1=new ArrayList<String>();
			List<String> unknownList5=new ArrayList<String>();
			List<String> unknownList67=new ArrayList<String>();
			
			System.out.println("createHapAmbClassI "+majorFaFile.getName());
			// Must run before any group file is parsed, because parsing replaces names with the
			// merged names this call returns.
			Map<String, List<String>> HapAmbNames=createHapAmbClassI(majorFaFile, 
					minorFaFile, minorFaFile2, minorFaFile3,
					minorFaFile1, minorFaFile5, minorFaFile67,
					unknownList, unknownList2, unknownList3, unknownList1, unknownList5, unknownList67,
					locus);
			
			
			//2. in ambiguous file, get names for pairs (can be expanded), both pairs contains names that are the same as names at exon 2
			System.out.println("parseAmbFile "+majorAmbFile.getName());
			// One map per line keeps each main-region group separate, so the loop below can pair
			// groups line by line.
			List<Map<String, String>> majorNameToGnameMapList=parseAmbFileAsList(majorAmbFile, HapAmbNames, locus);
			
			List<List<String>> ambpairs=new ArrayList<List<String>>();
			//3. for each pair from major names, check see if they are diploid ambiguous
			
			Map<String, String> minorNameToGnameMap=parseAmbFile(minorAmbFile, HapAmbNames, locus);
			Map<String, String> minorNameToGnameMap2=parseAmbFile(minorAmbFile2, HapAmbNames, locus);
			Map<String, String> minorNameToGnameMap3=parseAmbFile(minorAmbFile3, HapAmbNames, locus);
			Map<String, String> minorNameToGnameMap1=parseAmbFile(minorAmbFile1, HapAmbNames, locus);
			Map<String, String> minorNameToGnameMap5=parseAmbFile(minorAmbFile5, HapAmbNames, locus);
			Map<String, String> minorNameToGnameMap67=parseAmbFile(minorAmbFile67, HapAmbNames, locus);
			
			// j starts at i, so n lines give n(n+1)/2 calls; with 4 lines that is 10. When i
			// equals j both maps share one group name and constructPairs returns nothing.
			for(int i=0;i<majorNameToGnameMapList.size();i++) {
				Map<String, String> map1=majorNameToGnameMapList.get(i);
				for(int j=i;j<majorNameToGnameMapList.size();j++) {
					Map<String, String> map2=majorNameToGnameMapList.get(j);
					System.out.println("constructPairs "+i+" "+map1.size()+" "+j+" "+map2.size());
					List<String> startPairs=constructPairs(majorAmbFile, HapAmbNames, locus, map1, map2);
					System.out.println("checkPossibleDiploidAmb");
					List<List<String>> diploidAmbPairs=
							checkPossibleDiploidAmb(startPairs,minorNameToGnameMap,
									minorNameToGnameMap2, minorNameToGnameMap3,
									minorNameToGnameMap1, minorNameToGnameMap5, minorNameToGnameMap67,
									unknownList, unknownList2, unknownList3, unknownList1, unknownList5, unknownList67);
					// Kept so the complete list can be printed again after all line pairs are
					// done.
					ambpairs.addAll(diploidAmbPairs);
					for(List<String> pairs: diploidAmbPairs) {
						StringBuilder sb=new StringBuilder();
						for(String pair: pairs) {
							sb.append(pair+"\t");
						}
						System.out.println(sb.toString());
					}
				}
			}
			
			
			// Prints every kept pair of genotypes once more, tab separated, after the per-step
			// output above.
			for(List<String> pairs: ambpairs) {
				StringBuilder sb=new StringBuilder();
				for(String pair: pairs) {
					sb.append(pair+"\t");
				}
				System.out.println(sb.toString());
			}			
		}
		else {
			//Class II
			File minorFaFile1=new File(faFileDir, locus+"-exon1.fa");
			File minorAmbFile1=new File(faFileDir, locus+"-exon1-hap-amb.txt");
			
			File minorFaFile4=new File(faFileDir, locus+"-exon4.fa");
			File minorAmbFile4=new File(faFileDir, locus+"-exon4-hap-amb.txt");
			
			// DRB swaps in the "DRB1345" files for exon 1 and exon 4.
			if(locus.equals("DRB")) {
				minorFaFile1=new File(faFileDir, locus+"1345-exon1.fa");
				minorAmbFile1=new File(faFileDir, locus+"1345-exon1-hap-amb.txt");
				
				minorFaFile4=new File(faFileDir, locus+"1345-exon4.fa");
				minorAmbFile4=new File(faFileDir, locus+"1345-exon4-hap-amb.txt");
			}
			
			List<String> unknownList=new ArrayList<String>();
			List<String> unknownList1=new ArrayList<String>();
			List<String> unknownList4=new ArrayList<String>();
			
			Map<String, List<String>> HapAmbNames=createHapAmbClassII(majorFaFile, minorFaFile, minorFaFile1, minorFaFile4, 
					unknownList, unknownList1, unknownList4, locus);
			
			parseAmbFile(majorAmbFile, HapAmbNames, locus);
			List<Map<String, String>> majorNameToGnameMapList=parseAmbFileAsList(majorAmbFile, HapAmbNames, locus);
			
			List<List<String>> ambpairs=new ArrayList<List<String>>();
			//3. for each pair from major names, check see if they are diploid ambiguous
			
			Map<String, String> minorNameToGnameMap=parseAmbFile(minorAmbFile, HapAmbNames, locus);
			Map<String, String> minorNameToGnameMap1=parseAmbFile(minorAmbFile1, HapAmbNames, locus);
			Map<String, String> minorNameToGnameMap4=parseAmbFile(minorAmbFile4, HapAmbNames, locus);
			
			// Same line-pair loop as class I, with only the exon 1 and exon 4 regions added beyond
			// the first other region.
			for(int i=0;i<majorNameToGnameMapList.size();i++) {
				Map<String, String> map1=majorNameToGnameMapList.get(i);
				for(int j=i;j<majorNameToGnameMapList.size();j++) {
					Map<String, String> map2=majorNameToGnameMapList.get(j);
					System.out.println("constructPairs "+i+" "+map1.size()+" "+j+" "+map2.size());
					List<String> startPairs=constructPairs(majorAmbFile, HapAmbNames, locus, map1, map2);
					System.out.println("checkPossibleDiploidAmb");
					List<List<String>> diploidAmbPairs=checkPossibleDiploidAmbCII(startPairs,minorNameToGnameMap,
							minorNameToGnameMap1, minorNameToGnameMap4, unknownList, unknownList1, unknownList4);
					ambpairs.addAll(diploidAmbPairs);
					for(List<String> pairs: diploidAmbPairs) {
						StringBuilder sb=new StringBuilder();
						for(String pair: pairs) {
							sb.append(pair+"\t");
						}
						System.out.println(sb.toString());
					}
				}
			}
			
			
			for(List<String> pairs: ambpairs) {
				StringBuilder sb=new StringBuilder();
				for(String pair: pairs) {
					sb.append(pair+"\t");
				}
				System.out.println(sb.toString());
			}
		}
	}
	
	/**
	 * Returns true when the two genotypes in pairs can be told apart. It tries the first other
	 * region, then exon 1, then exon 4, and stops at the first region that separates them. Each
	 * genotype must be two names joined by a single '+'.
	 */
	private static boolean resolveClassII(List<String> pairs, 
			Map<String, String> nameToGnameMap, Map<String, String> nameToGnameMap1,Map<String, String> nameToGnameMap4, 
			List<String> unknownList, List<String> unknownList1, List<String> unknownList4) {
		String pair1=pairs.get(0);
		String pair2=pairs.get(1);
		String type1A=pair1.split("\\+")[0];
		String type1B=pair1.split("\\+")[1];
		String type2A=pair2.split("\\+")[0];
		String type2B=pair2.split("\\+")[1];
		// Genotypes sharing any name are treated as told apart and are never reported.
		if(type1A.equals(type2A) || type1A.equals(type2B)
				|| type1B.equals(type2A) || type1B.equals(type2B)) {
			return true;
		}
		String gName1A=nameToGnameMap.get(type1A);
		String gName1B=nameToGnameMap.get(type1B);
		String gName2A=nameToGnameMap.get(type2A);
		String gName2B=nameToGnameMap.get(type2B);
		
		String gName1A1=nameToGnameMap1.get(type1A);
		String gName1B1=nameToGnameMap1.get(type1B);
		String gName2A1=nameToGnameMap1.get(type2A);
		String gName2B1=nameToGnameMap1.get(type2B);
		
		String gName1A4=nameToGnameMap4.get(type1A);
		String gName1B4=nameToGnameMap4.get(type1B);
		String gName2A4=nameToGnameMap4.get(type2A);
		String gName2B4=nameToGnameMap4.get(type2B);
		
		// Counts, per region, how many of the four names have no sequence there; canBeResolved
		// uses this to pick its comparison.
		int missNum=getMissNumber(type1A, type1B, type2A, type2B, unknownList);
		int missNum1=getMissNumber(type1A, type1B, type2A, type2B, unknownList1);
		int missNum4=getMissNumber(type1A, type1B, type2A, type2B, unknownList4);
		boolean pass=canBeResolved(missNum, type1A, type1B, type2A, type2B, gName1A, gName1B, gName2A, gName2B, unknownList);
		if(pass) {
			return true;
		}
		
		boolean pass1=canBeResolved(missNum1, type1A, type1B, type2A, type2B, gName1A1, gName1B1, gName2A1, gName2B1, unknownList1);
		if(pass1) {
			return true;
		}
		
		boolean pass4=canBeResolved(missNum4, type1A, type1B, type2A, type2B, gName1A4, gName1B4, gName2A4, gName2B4, unknownList4);
		if(pass4) {
			return true;
		}
		
		// Reached only when all three regions failed, so it logs the names, flags and counts, and
		// false is returned on either path below.
		if(!pass) {
			System.out.println(type1A+" "+type1B+" "+type2A+" "+type2B+" "+pass+" "+pass1+" "+
					pass4+" "+
					missNum+" "+missNum1+" "+missNum4+" ");
		}
		if(!pass && !pass1 && !pass4) {
			return false;
		}
		return false;
	}
	
	
	/**
	 * Returns 0 to 4, one for each of the four slots whose name is in the list; a name filling two
	 * slots counts twice, but callers first return early when names are shared.
	 */
	private static int getMissNumber(String type1A, String type1B, String type2A, String type2B,
			List<String> unknownList
			) {
		int ret=0;
		if(unknownList.contains(type1A)) {
			ret++;
		}
		if(unknownList.contains(type1B)) {
			ret++;
		}
		if(unknownList.contains(type2A)) {
			ret++;
		}
		if(unknownList.contains(type2B)) {
			ret++;
		}
		return ret;		
	}
	
	private static boolean resolveClass1(List<String> pairs, 
			Map<String, String> nameToGnameMap, Map<String, String> nameToGnameMap2,Map<String, String> nameToGnameMap3, 
			Map<String, String> nameToGnameMap1,Map<String, String> nameToGnameMap5, Map<String, String> nameToGnameMap67,
			
			List<String> unknownList, List<String> unknownList2,List<String> unknownList3, 
			List<String> unknownList1,List<String> unknownList5, List<String> unknownList67
			
			) {
		String pair1=pairs.get(0);
		String pair2=pairs.get(1);
		String type1A=pair1.split("\\+")[0];
		String type1B=pair1.split("\\+")[1];
		String type2A=pair2.split("\\+")[0];
		String type2B=pair2.split("\\+")[1];
		
		// A shared name between the genotypes ends the check as told apart, as in resolveClassII.
		if(type1A.equals(type2A) || type1A.equals(type2B)
				|| type1B.equals(type2A) || type1B.equals(type2B)) {
			return true;
		}
		String gName1A=nameToGnameMap.get(type1A);
		String gName1B=nameToGnameMap.get(type1B);
		String gName2A=nameToGnameMap.get(type2A);
		String gName2B=nameToGnameMap.get(type2B);
		int missNum=getMissNumber(type1A, type1B, type2A, type2B, unknownList);
		
		String gName1A2=nameToGnameMap2.get(type1A);
		String gName1B2=nameToGnameMap2.get(type1B);
		String gName2A2=nameToGnameMap2.get(type2A);
		String gName2B2=nameToGnameMap2.get(type2B);
		int missNum2=getMissNumber(type1A, type1B, type2A, type2B, unknownList2);

		
		String gName1A3=nameToGnameMap3.get(type1A);
		String gName1B3=nameToGnameMap3.get(type1B);
		String gName2A3=nameToGnameMap3.get(type2A);
		String gName2B3=nameToGnameMap3.get(type2B);
		int missNum3=getMissNumber(type1A, type1B, type2A, type2B, unknownList3);
		
		String gName1A1=nameToGnameMap1.get(type1A);
		String gName1B1=nameToGnameMap1.get(type1B);
		String gName2A1=nameToGnameMap1.get(type2A);
		String gName2B1=nameToGnameMap1.get(type2B);
		int missNum1=getMissNumber(type1A, type1B, type2A, type2B, unknownList1);
		
		String gName1A5=nameToGnameMap5.get(type1A);
		String gName1B5=nameToGnameMap5.get(type1B);
		String gName2A5=nameToGnameMap5.get(type2A);
		String gName2B5=nameToGnameMap5.get(type2B);
		int missNum5=getMissNumber(type1A, type1B, type2A, type2B, unknownList5);
		
		String gName1A67=nameToGnameMap67.get(type1A);
		String gName1B67=nameToGnameMap67.get(type1B);
		String gName2A67=nameToGnameMap67.get(type2A);
		String gName2B67=nameToGnameMap67.get(type2B);
		int missNum67=getMissNumber(type1A, type1B, type2A, type2B, unknownList67);
		
		
		// Each region is checked only after all lookups above; the first pass returns, so later
		// regions matter only when earlier ones fail.
		boolean pass=canBeResolved(missNum, type1A, type1B, type2A, type2B, gName1A, gName1B, gName2A, gName2B, unknownList);
		if(pass) {
			return true;
		}
		boolean pass2=canBeResolved(missNum2, type1A, type1B, type2A, type2B, gName1A2, gName1B2, gName2A2, gName2B2, unknownList2);
		if(pass2) {
			return true;
		}
		
		boolean pass3=canBeResolved(missNum3, type1A, type1B, type2A, type2B, gName1A3, gName1B3, gName2A3, gName2B3, unknownList3);
		if(pass3) {
			return true;
		}
		
		boolean pass1=canBeResolved(missNum1, type1A, type1B, type2A, type2B, gName1A1, gName1B1, gName2A1, gName2B1, unknownList1);
		if(pass1) {
			return true;
		}
		
		boolean pass5=canBeResolved(missNum5, type1A, type1B, type2A, type2B, gName1A5, gName1B5, gName2A5, gName2B5, unknownList5);
		if(pass5) {
			return true;
		}
		
		boolean pass67=canBeResolved(missNum67, type1A, type1B, type2A, type2B, gName1A67, gName1B67, gName2A67, gName2B67, unknownList67);
		if(pass67) {
			return true;
		}
		
		// Logs the four names, all six flags and some miss counts for pairs no region separated.
		if(!pass) {
			System.out.println(type1A+" "+type1B+" "+type2A+" "+type2B+" "+pass+" "+pass2+" "+pass3+
					" "+
					pass1+" "+pass5+" "+pass67+" "+
					missNum+" "+missNum1+" "+missNum5+" "+missNum67);
		}
		if(!pass && !pass2 && !pass3 && !pass1 && !pass5 && !pass67) {
			return false;
		}
		return false;
	}

	//here the missing refer to the names that are not available in certain regions, only can help to remove ambiguity
	private static boolean canBeResolved(int missNum, String type1A, String type1B, String type2A,
			String type2B, String gName1A, String gName1B, String gName2A, String gName2B, 
			List<String> unknownList) {
		// Returns true when this region tells the genotypes apart, false when it cannot. With
		// nothing unknown, they match when their groups agree in either order: G1+G2 against G2+G1
		// gives false, G1+G2 against G2+G3 gives true. A name without a group in this region's map
		// is also counted as told apart.
		if(missNum==0) {
			if(gName1A==null || gName1B==null || gName2A==null || gName2B==null) {
				//i dont know if this is the case, maybe discard
				return true;
			}
			if((gName1A.equals(gName2A) && gName1B.equals(gName2B))
				||
					(gName1A.equals(gName2B) && gName1B.equals(gName2A))){
				return false;
			}
			return true;
		}
		// With one unknown name only its partner's group can be compared, and the region fails if
		// that group equals either group of the other genotype. Example: 1A unknown, 1B in G2,
		// other genotype G2+G5 gives false.
		if(missNum==1) {
			if(unknownList.contains(type1A)) {
				if(gName1B==null) {
					//i dont know if this is the case, maybe discard
					return true;
				}
				if(gName1B.equals(gName2A) || gName1B.equals(gName2B)) {
					return false;
				}
				return true;
			}
			else if(unknownList.contains(type1B)) {
				if(gName1A==null) {
					//i dont know if this is the case, maybe discard
					return true;
				}
				if(gName1A.equals(gName2A) || gName1A.equals(gName2B)) {
					return false;
				}
				return true;
			}
			else if(unknownList.contains(type2A)) {
				if(gName2B==null) {
					//i dont know if this is the case, maybe discard
					return true;
				}
				if(gName2B.equals(gName1A) || gName2B.equals(gName1B)) {
					return false;
				}
				return true;
			}
			else if(unknownList.contains(type2B)) {
				if(gName2A==null) {
					//i dont know if this is the case, maybe discard
					return true;
				}
				if(gName2A.equals(gName1A) || gName2A.equals(gName1B)) {
					return false;
				}
				return true;
			}
		}
		// Two or more unknown names leave too little to compare, so this region is taken as unable
		// to separate them.
		if(missNum>=2) {
			return false;
		}
		return false;
	}

	//lists every two start pairs as possible diploid ambiguous, without checking other regions
	private static List<List<String>> checkPossibleDiploidAmb( 
			List<String> startPairs) {
		// Pairs every start genotype with each later one, so n genotypes give n(n-1)/2 two-element
		// lists in start-list order; no region is consulted.
		List<List<String>> dipAmbs=new ArrayList<List<String>>();
		
		for(int i=0;i<startPairs.size();i++) {
			String pair1=startPairs.get(i);
			for(int j=i+1;j<startPairs.size();j++) {
				String pair2=startPairs.get(j);

				List<String> pairs=new ArrayList<String>();
				pairs.add(pair1);
				pairs.add(pair2);
				dipAmbs.add(pairs);
			}
		}
		System.out.println(dipAmbs.size());
		return dipAmbs;
	}
	
	//here for each pair of names, the exon region actually can have different groups
	private static List<List<String>> checkPossibleDiploidAmbCII( 
			List<String> startPairs,
			Map<String, String> minorNameToGnameMap,
			Map<String, String> minorNameToGnameMap1,Map<String, String> minorNameToGnameMap4,
			List<String> unknownList, List<String> unknownList1, List<String> unknownList4) {
		// Keeps a pair of genotypes only when resolveClassII finds no region that separates them,
		// so each kept entry shares its main-region groups and every other region's groups.
		List<List<String>> dipAmbs=new ArrayList<List<String>>();
		// The counter only drives a progress line every 200000 comparisons.
		double count=0;
		for(int i=0;i<startPairs.size();i++) {
			String pair1=startPairs.get(i);
			for(int j=i+1;j<startPairs.size();j++) {
				String pair2=startPairs.get(j);

				List<String> pairs=new ArrayList<String>();
				pairs.add(pair1);
				pairs.add(pair2);
				count++;
				if(count%200000==0) {
					System.out.println("processed "+count+" "+i+" "+j);
				}
				boolean resolved=resolveClassII(pairs, 
						minorNameToGnameMap,
						minorNameToGnameMap1, minorNameToGnameMap4,
						unknownList, unknownList1, unknownList4);
				if(resolved) {
					continue;
				}
				dipAmbs.add(pairs);
			}
		}
		System.out.println(dipAmbs.size());
		return dipAmbs;
	}
	
	private static List<List<String>> checkPossibleDiploidAmb( 
			List<String> startPairs,
			Map<String, String> minorNameToGnameMap, 
			Map<String, String> minorNameToGnameMap2,Map<String, String> minorNameToGnameMap3, 
			Map<String, String> minorNameToGnameMap1,Map<String, String> minorNameToGnameMap5, Map<String, String> minorNameToGnameMap67,
			List<String> unknownList, List<String> unknownList2,List<String> unknownList3, 
			List<String> unknownList1,List<String> unknownList5, List<String> unknownList67) {
		List<List<String>> dipAmbs=new ArrayList<List<String>>();
		double count=0;
		for(int i=0;i<startPairs.size();i++) {
			String pair1=startPairs.get(i);
			for(int j=i+1;j<startPairs.size();j++) {
				String pair2=startPairs.get(j);

				// A new list per comparison, since kept lists are stored in the result.
				List<String> pairs=new ArrayList<String>();
				pairs.add(pair1);
				pairs.add(pair2);
				count++;
				if(count%200000==0) {
					System.out.println("processed "+count+" "+i+" "+j);
				}
				boolean resolved=resolveClass1(pairs, minorNameToGnameMap, minorNameToGnameMap2, minorNameToGnameMap3, 
						minorNameToGnameMap1, minorNameToGnameMap5, minorNameToGnameMap67, 
						unknownList, unknownList2, unknownList3, unknownList1, unknownList5, unknownList67);
				if(resolved) {
					continue;
				}
				dipAmbs.add(pairs);
			}
		}
		System.out.println(dipAmbs.size());
		return dipAmbs;
	}

	//if two pairs can be circled with 4 diff names
	//then they are not possible diploid ambiguous
	private static boolean possibleDiploidAmb(String pair1, String pair2, Map<String, String> nameToGnameMap) {
		// Returns true when the two genotypes' groups in the map agree in either order, which is
		// the same test canBeResolved applies with nothing unknown but with the result inverted.
		String type1A=pair1.split("\\+")[0];
		String type1B=pair1.split("\\+")[1];
		String type2A=pair2.split("\\+")[0];
		String type2B=pair2.split("\\+")[1];
		
		String gName1A=nameToGnameMap.get(type1A);
		String gName1B=nameToGnameMap.get(type1B);
		String gName2A=nameToGnameMap.get(type2A);
		String gName2B=nameToGnameMap.get(type2B);
		if(gName1A.equals(gName2A) && gName1B.equals(gName2B)) {
			return true;
		}
		else if(gName1A.equals(gName2B) && gName1B.equals(gName2A)) {
			return true;
		}
		else {
			return false;
		}
	}

	//return key merged name, with the names that share the same full sequence
	private static Map<String, List<String>> createHapAmbClassI(File majorFaFile, File minorFaFile,
			File minorFaFile2, File minorFaFile3,
			File minorFaFile1, File minorFaFile5, File minorFaFile67,
			List<String> unknownList,List<String> unknownList2, List<String> unknownList3,
			List<String> unknownList1,List<String> unknownList5, List<String> unknownList67,
			
			String locus) {
		// Fills the six unknown lists as a side effect, each with the main-region names absent
		// from one region's FASTA. Only names present in every region get a key made by
		// concatenating all seven sequences, and names with an identical key form one group.
		Map<String, List<String>> ambs=new HashMap<String, List<String>>();
		
		Map<String, String> majorSeqs=getFastas(majorFaFile, locus);
		Map<String, String> minorSeqs=getFastas(minorFaFile, locus);
		
		Map<String, String> minorSeqs2=getFastas(minorFaFile2, locus);
		Map<String, String> minorSeqs3=getFastas(minorFaFile3, locus);
		
		Map<String, String> minorSeqs1=getFastas(minorFaFile1, locus);
		Map<String, String> minorSeqs5=getFastas(minorFaFile5, locus);
		Map<String, String> minorSeqs67=getFastas(minorFaFile67, locus);
		
		Map<String, List<String>> seqToName=new HashMap<String, List<String>>();
		for(String name: majorSeqs.keySet()) {
			String seq=majorSeqs.get(name);
			if(!minorSeqs.containsKey(name)) {
				unknownList.add(name);
			}
			if(!minorSeqs2.containsKey(name)) {
				unknownList2.add(name);
			}
			if(!minorSeqs3.containsKey(name)) {
				unknownList3.add(name);
			}			

			if(!minorSeqs1.containsKey(name)) {
				unknownList1.add(name);
			}
			if(!minorSeqs5.containsKey(name)) {
				unknownList5.add(name);
			}
			if(!minorSeqs67.containsKey(name)) {
				unknownList67.add(name);
			}
			
			// The concatenation order must stay fixed so equal haplotypes always produce equal
			// keys.
			if(minorSeqs.containsKey(name) && minorSeqs2.containsKey(name) && minorSeqs3.containsKey(name)
					&& minorSeqs1.containsKey(name) && minorSeqs5.containsKey(name) && minorSeqs67.containsKey(name)) {
				String fullSeq=seq+minorSeqs.get(name)+minorSeqs2.get(name)+minorSeqs3.get(name)+
						minorSeqs1.get(name)+minorSeqs5.get(name)+minorSeqs67.get(name);
				if(!seqToName.containsKey(fullSeq)) {
					seqToName.put(fullSeq, new ArrayList<String>());
				}
				seqToName.get(fullSeq).add(name);
			}
		}
		// HashMap order makes the group printout order vary between runs, while names inside a
		// group follow main FASTA order because getFastas keeps file order.
		for(List<String> names: seqToName.values()) {
			// Single-name groups are dropped, so those names keep their own names everywhere.
			if(names.size()>1) {
				// Merged name is the first member minus its last three characters plus "m":
				// "A*01:01:01" becomes "A*01:01m". Members must be at least three characters long.
				String mName=names.get(0).substring(0, names.get(0).length()-3)+"m";
				ambs.put(mName, names);
				StringBuilder sb=new StringBuilder();
				sb.append(mName+"\t");
				for(String name: names) {
					sb.append(name+"\t");
				}
				System.out.println(sb.toString());
			}
		}
		return ambs;
	}

	/**
	 * Class II form of createHapAmbClassI, filling three unknown lists and merging names whose
	 * main, first other, exon 1 and exon 4 sequences concatenate identically.
	 */
	private static Map<String, List<String>> createHapAmbClassII(File majorFaFile, File minorFaFile,
			File minorFaFile1, File minorFaFile4,
			List<String> unknownList,List<String> unknownList1, List<String> unknownList4,
			String locus) {
		Map<String, List<String>> ambs=new HashMap<String, List<String>>();
		
		Map<String, String> majorSeqs=getFastas(majorFaFile, locus);
		Map<String, String> minorSeqs=getFastas(minorFaFile, locus);
		Map<String, String> minorSeqs1=getFastas(minorFaFile1, locus);
		Map<String, String> minorSeqs4=getFastas(minorFaFile4, locus);
		
		Map<String, List<String>> seqToName=new HashMap<String, List<String>>();
		for(String name: majorSeqs.keySet()) {
			String seq=majorSeqs.get(name);
			if(!minorSeqs.containsKey(name)) {
				unknownList.add(name);
			}
			if(!minorSeqs1.containsKey(name)) {
				unknownList1.add(name);
			}
			if(!minorSeqs4.containsKey(name)) {
				unknownList4.add(name);
			}
			
			if(minorSeqs.containsKey(name) && minorSeqs1.containsKey(name) && minorSeqs4.containsKey(name)) {
				String fullSeq=seq+minorSeqs.get(name)+minorSeqs1.get(name)+minorSeqs4.get(name);
				if(!seqToName.containsKey(fullSeq)) {
					seqToName.put(fullSeq, new ArrayList<String>());
				}
				seqToName.get(fullSeq).add(name);
			}
		}
		for(List<String> names: seqToName.values()) {
			if(names.size()>1) {
				String mName=names.get(0).substring(0, names.get(0).length()-3)+"m";
				ambs.put(mName, names);
				StringBuilder sb=new StringBuilder();
				sb.append(mName+"\t");
				for(String name: names) {
					sb.append(name+"\t");
				}
				System.out.println(sb.toString());
			}
		}
		return ambs;
	}

	private static Map<String, String> getFastas(File fastaFile, String locus) {
		// Maps each header name that starts with the locus to the trimmed single line after it, in
		// file order. Each sequence must sit on one line and a matching header must not be the
		// last line; a repeated name keeps its later sequence.
		String[] lines=FileManager.readTextFile(fastaFile).split("\n");
		Map<String, String> backboneMap=new LinkedHashMap<String, String>();
		
		for(int i=0;i<lines.length;i++) {
			if(lines[i].trim().length()==0) {
				continue;
			}
			if(lines[i].trim().startsWith(">")) {
				String name=lines[i].trim().substring(1);
				if(name.startsWith(locus)) {
					String sequence=lines[i+1].trim();
					backboneMap.put(name, sequence);
				}
			}
		}
		return backboneMap;
	}


	//construct a list of pairs that different haplotype may form
	//first get a list of allele names for two backbone groups
	private static List<String> constructPairs(File ambFile, Map<String, List<String>> HapAmbNames, String locus,
			Map<String, String> nameToGnameMap1, Map<String, String> nameToGnameMap2) {
		// Forms every genotype with one name from each map, skipping combinations whose group
		// names are equal. orderPair makes a+b and b+a the same string. The duplicate check scans
		// the list, so cost grows with the square of the pair count.
		List<String> pairs=new ArrayList<String>();
		
		int i=0;
		for(String aname: nameToGnameMap1.keySet()) {
			for(String bname: nameToGnameMap2.keySet()) {
				if(nameToGnameMap1.get(aname).equals(nameToGnameMap2.get(bname))) {
					continue;
				}
				String pair=orderPair(aname, bname);
				if(!pairs.contains(pair)) {
					pairs.add(pair);
					i++;
					
					// Progress is logged every 1000 newly added pairs, not every 1000 combinations
					// tried.
					if(i%1000==0) {
						System.out.println("now "+pairs.size()+" pairs");
					}
				}
			}
		}
		System.out.println(pairs.size()+" pairs");
		return pairs;
	}

	/**
	 * Puts the lexicographically smaller name first, so orderPair("B","A") and orderPair("A","B")
	 * both give "A+B".
	 */
	private static String orderPair(String aname, String bname) {
		if(aname.compareTo(bname)>0) {
			return bname+"+"+aname;
		}
		return aname+"+"+bname;
	}

	//get names that are not uniq, based on hap-amb file
	//	get g names, name to g names, 
	private static List<Map<String, String>> parseAmbFileAsList(File ambFile, Map<String, List<String>> hapAmbNames,
			String locus) {
		// Each non-empty line is one group: the first token is the group name, and later tokens
		// starting with the locus are members, replaced by merged names. Every line adds a map in
		// line order, even when its map ends up empty.
		String[] lines=FileManager.readTextFile(ambFile).split("\n");
		List<Map<String, String>> allNames=new ArrayList<Map<String,String>>();
		for(String line: lines) {
			if(line.trim().length()==0) {
				continue;
			}
			String[] names=line.trim().split("\\s+");
			String gName=names[0];
			Map<String, String> nameToGnameMap=new HashMap<String, String>();
			for(int i=1;i<names.length;i++) {
				String name=names[i].trim();
				if(!name.startsWith(locus)) {
					continue;
				}
				name=getAmbName(name, hapAmbNames);
				// Several members folding into one merged name leave a single entry.
				if(nameToGnameMap.containsKey(name)) {
					continue;
				}
				nameToGnameMap.put(name, gName);
			}
			allNames.add(nameToGnameMap);
		}
		return allNames;
	}
	
	private static Map<String, String> parseAmbFile(File ambFile, Map<String, List<String>> hapAmbNames,
			String locus) {
		// Same parsing as parseAmbFileAsList but into one map, so a name seen on an earlier line
		// keeps that line's group and later lines cannot change it.
		String[] lines=FileManager.readTextFile(ambFile).split("\n");
		Map<String, String> nameToGnameMap=new HashMap<String, String>();
		for(String line: lines) {
			if(line.trim().length()==0) {
				continue;
			}
			String[] names=line.trim().split("\\s+");
			String gName=names[0];
			for(int i=1;i<names.length;i++) {
				String name=names[i].trim();
				if(!name.startsWith(locus)) {
					continue;
				}
				name=getAmbName(name, hapAmbNames);
				if(nameToGnameMap.containsKey(name)) {
					continue;
				}
				nameToGnameMap.put(name, gName);
			}
		}
		return nameToGnameMap;
	}

	/**
	 * Scans every merged group and returns the key of the first group listing the name, or the
	 * name itself when none does. Names are merged only when present in all regions, so a merged
	 * name never appears in an unknown list.
	 */
	private static String getAmbName(String name, Map<String, List<String>> hapAmbNames) {
		for(String gname: hapAmbNames.keySet()) {
			List<String> names=hapAmbNames.get(gname);
			for(String n: names) {
				if(n.equals(name)) {
					return gname;
				}
			}
		}
		return name;
	}

}
