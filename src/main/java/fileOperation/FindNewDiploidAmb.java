/*
 * Tags each genotype line of a test file by checking whether the two alleles' bridge sequences can
 * be recombined into a different known pair. main builds rule file names from the locus and reads
 * name-to-group mappings with parseAmbFile. For each line it resolves group names with
 * getActualName, fetches sequences with getSeqFromFasta and looks up the recombined sequences with
 * getSeqName. Each line is written back with a tab and a tag: homo, diffIntronPhased,
 * sameIntronAmb with two names, or sameIntronOK. The other helpers build and filter pairs of
 * ambiguous pairs from the same group files and FASTA maps.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class FindNewDiploidAmb {

	/**
	 * Arguments are the rule directory, the output file, the locus prefix and the test file; every
	 * test line needs at least four whitespace-separated fields, and the third and fourth are the
	 * two types.
	 */
	public static void main(String[] args) throws Exception {
		File ruleDir = new File(args[0]);
		File outFile = new File(args[1]);
		String locus = new String(args[2]);
		File testFile = new File(args[3]);
	
		// determine input files
		File majorFaFile = null;
		File majorAmbFile = null;
		File minorFaFile = null;
		File minorAmbFile = null;
		
		majorFaFile = new File(ruleDir, locus+ "-exon23.fa");
		majorAmbFile = new File(ruleDir, locus + "-exon23-hap-amb.txt");
		minorFaFile = new File(ruleDir, locus + "-bridge.fa");
		minorAmbFile = new File(ruleDir, locus + "-bridge-hap-amb.txt");
		File exon2FaFile = new File(ruleDir, locus + "-exon2.fa");
		File exon3FaFile = new File(ruleDir, locus + "-exon3.fa");
		
		// Only member names are keys; a group name appearing only in the first column has no
		// entry, so getSeqName compares it as it stands.
		Map<String, String> majorNameToGnameMap = parseAmbFile(majorAmbFile);
		
		StringBuilder sb = new StringBuilder();
		
		String[] lines = FileManager.readTextFile(testFile).split("\n");
		for (String line: lines) {
			String items[] = line.split("\\s+");
			String type1 = items[2].trim();
			String type2 = items[3].trim();

			if (type1.equals(type2)) {
				sb.append(line.trim()).append("\t").append("homo").append("\n");
			} else {
				// Names ending in G or R are group names and become the first listed member of
				// their group; other names pass through unchanged.
				String t1 = getActualName(type1, majorAmbFile);
				String t2 = getActualName(type2, majorAmbFile);
				System.out.println(type1 + " " + type2 + " " + t1 + " " + t2);
				String seq1 = getSeqFromFasta(t1, minorFaFile);
				String seq2 = getSeqFromFasta(t2, minorFaFile);
				// Bridge sequences must be at least 381 characters long. If characters 140 to 380
				// differ, the two alleles can be told apart in that window.
				if (!seq1.subSequence(140, 381).equals(seq2.subSequence(140, 381))) {
					sb.append(line.trim()).append("\t").append("diffIntronPhased").append("\n");
				} else {
					String exon2seq1 = getSeqFromFasta(t1, exon2FaFile);
					String exon3seq1 = getSeqFromFasta(t1, exon3FaFile);
					String exon2seq2 = getSeqFromFasta(t2, exon2FaFile);
					String exon3seq2 = getSeqFromFasta(t2, exon3FaFile);
					// Swap the tails at index 140: newSeq1 is seq1's first 140 characters followed
					// by seq2 from 140 on, and newSeq2 is the reverse. Each recombined bridge is
					// checked against the exon 2 of its head allele and the exon 3 of its tail
					// allele.
					String newSeq1 = seq1.substring(0, 140) + seq2.substring(140);
					String newSeq2 = seq2.substring(0, 140) + seq1.substring(140);
					String newType1 = getSeqName(minorFaFile, newSeq1, exon2seq1, exon3seq2, exon2FaFile,
							exon3FaFile, majorNameToGnameMap, type1, type2);
					String newType2 = getSeqName(minorFaFile, newSeq2, exon2seq2, exon3seq1, exon2FaFile,
							exon3FaFile, majorNameToGnameMap, type1, type2);
	 				// Both recombinations must resolve to alleles outside the original groups; a
	 				// single hit still counts as sameIntronOK.
	 				if (newType1 != null && newType2 != null) {
						sb.append(line.trim()).append("\t").append("sameIntronAmb:").append(newType1).append("+")
								.append(newType2).append("\n");

					} else {
						sb.append(line.trim()).append("\t").append("sameIntronOK").append("\n");
					}
					
				}
			}
			
		}
		FileManager.writeTextFile(outFile, sb.toString(), true);
	}

	/**
	 * Finds a sequence line equal to newSeq and takes the name from the header directly above it,
	 * so records must be one line long. The name counts only if its exon 2 and exon 3 match the
	 * expected ones and its group differs from both input groups; the first such name is returned,
	 * else null.
	 */
	private static String getSeqName(File faFile, String newSeq, String exon2seq, String exon3seq,
			File exon2FaFile, File exon3FaFile, Map<String, String> majorNameToGnameMap, String type1, String type2) {
		String[] lines = FileManager.readTextFile(faFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (!line.startsWith(">")) {
				if (line.equals(newSeq)) {
					String name = lines[i-1].trim().substring(1, lines[i-1].trim().length());
					String newSeq2 = getSeqFromFasta(name, exon2FaFile);
					String newSeq3 = getSeqFromFasta(name, exon3FaFile);
					if (newSeq2.equals(exon2seq) && newSeq3.equals(exon3seq)) {
						// check gname
						String t1 = type1;
						String t2 = type2;
						String n = name;
						if (majorNameToGnameMap.containsKey(type1)) t1 = majorNameToGnameMap.get(type1);
						if (majorNameToGnameMap.containsKey(type2)) t2 = majorNameToGnameMap.get(type2);
						if (majorNameToGnameMap.containsKey(name)) n = majorNameToGnameMap.get(name);
						if (!n.equals(t1) && !n.equals(t2)) {
							return name;
						} 
					} 
				}
			} 
		}
		return null;
	}

	/**
	 * Returns the line after the header whose text after '>' equals typeName, or null if none
	 * does; the whole file is read again on every call.
	 */
	private static String getSeqFromFasta(String typeName, File faFile) {
		String[] lines = FileManager.readTextFile(faFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith(">")) {
				if (line.substring(1, line.length()).equals(typeName)) {
					return lines[i + 1].trim();
				}
			}
		}
		return null;
	}

	/**
	 * For a name ending in G or R, returns the second column of the first line whose first column
	 * equals it, or null if no line matches. Other names are returned without reading the file.
	 */
	private static String getActualName(String type, File ambFile) {
		if (type.endsWith("G") || type.endsWith("R")) {			
			String[] lines = FileManager.readTextFile(ambFile).split("\n");
			for (String line: lines) {
				if (line.trim().length() != 0) {
					String[] names = line.trim().split("\\s+");
					String gName = names[0];
					if (gName.equals(type)) {
						return names[1] ;
					}
				}
			}
		} else {
			return type;
		}
		return null;
	}

	/**
	 * Same mapping as parseAmbFile, but only members starting with the locus prefix become keys.
	 */
	private static Map<String, String> getHapAmbTypes(File ambFile, String locus) {
		String[] lines = FileManager.readTextFile(ambFile).split("\n");
		
		Map<String, String> nameToGnameMap = new HashMap<String, String>();
		for (String line: lines) {
			if (line.trim().length() == 0) continue;
			String[] names = line.trim().split("\\s+");
			String gName = names[0];
			for (int i = 1; i < names.length; i++) {
				String name = names[i].trim();
				if (name.startsWith(locus)) {
					if (!nameToGnameMap.containsKey(name)) {
						nameToGnameMap.put(name, gName);
					}
				}
			}
		}
		
		return nameToGnameMap;
	}

	/**
	 * Pairs that share a type are dropped. With no unknown types, a pair is kept only if all four
	 * group names exist and match straight or crossed. With two or more unknowns, it is kept
	 * unchecked and printed.
	 */
	private static List<List<String>> resolve(List<List<String>> possibleDiploidAmbPairs,
			Map<String, String> nameToGnameMap, List<String> unknownList) {
		List<List<String>> dipAmbs = new ArrayList<List<String>>();
		
		for (List<String> pairs: possibleDiploidAmbPairs) {
			String pair1 = pairs.get(0);
			String pair2 = pairs.get(1);
			String type1A = pair1.split("\\+")[0];
			String type1B = pair1.split("\\+")[1];
			String type2A = pair2.split("\\+")[0];
			String type2B = pair2.split("\\+")[1];
			if (type1A.equals(type2A) || type1A.equals(type2B) ||
					type1B.equals(type2A) || type1B.equals(type2B)) {
				continue;
			}
			
			String gName1A = nameToGnameMap.get(type1A);
			String gName1B = nameToGnameMap.get(type1B);
			String gName2A = nameToGnameMap.get(type2A);
			String gName2B = nameToGnameMap.get(type2B);
			
			int missNum = getMissNumber(type1A, type1B, type2A, type2B, unknownList);
			if (missNum == 0) {
				if (gName1A != null && gName1B != null && gName2A != null && gName2B != null) {
					if (gName1A.equals(gName2A) && gName1B.equals(gName2B)) {
						dipAmbs.add(pairs);
					} else if (gName1A.equals(gName2B) && gName1B.equals(gName2A)) {			
						dipAmbs.add(pairs);
					}
				}
			} else if (missNum == 1) {
				// exactly one unknown type: pair is skipped
			} else {
				System.out.println("unknown " + pairs);
				dipAmbs.add(pairs);
			}
		}
		
		return dipAmbs;
	}

	/**
	 * Counts positions, so one unknown type appearing in two positions adds two.
	 */
	private static int getMissNumber(String type1a, String type1b, String type2a, String type2b, List<String> unknownList) {
		int ret = 0;
		
		if (unknownList.contains(type1a)) ret++;
		if (unknownList.contains(type1b)) ret++;
		if (unknownList.contains(type2a)) ret++;
		if (unknownList.contains(type2b)) ret++;			
		return ret;
	}

	private static List<List<String>> checkPossibleDiploidAmb(List<String> startPairs, Map<String, String> nameToGnameMap) {
		List<List<String>> dipAmbs = new ArrayList<List<String>>();
		
		for (int i = 0; i < startPairs.size(); i++) {
			String pair1 = startPairs.get(i);
			for (int j = i+1; j < startPairs.size() - 1; j++) {
				String pair2 = startPairs.get(j);
				
				if (possibleDiploidAmb(pair1, pair2, nameToGnameMap)) {
					List<String> pairs = new ArrayList<String>();
					pairs.add(pair1);
					pairs.add(pair2);
					dipAmbs.add(pairs);
				}
			}
		}
				
		System.out.println(dipAmbs.size());
		return dipAmbs;
	}

	/**
	 * With A and C in group G1 and B and D in G2, "A+B" against "C+D" matches straight and against
	 * "D+C" crossed, so both return true. Every type must be a key of the map.
	 */
	private static boolean possibleDiploidAmb(String pair1, String pair2, Map<String, String> nameToGnameMap) {
		String type1A = pair1.split("\\+")[0];
		String type1B = pair1.split("\\+")[1];
		String type2A = pair2.split("\\+")[0];
		String type2B = pair2.split("\\+")[1];
		
		String gName1A = nameToGnameMap.get(type1A);
		String gName1B = nameToGnameMap.get(type1B);
		String gName2A = nameToGnameMap.get(type2A);
		String gName2B = nameToGnameMap.get(type2B);
		
		if (gName1A.equals(gName2A) && gName1B.equals(gName2B)) {
			return true;
		} else if (gName1A.equals(gName2B) && gName1B.equals(gName2A)) {			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only names found in both the major FASTA and currentHapAmbList are used; those missing from
	 * the minor FASTA are added to the caller's unknownList. The rest are grouped by the major
	 * sequence joined to the minor sequence, and each group of two or more is keyed by its first
	 * name plus "m".
	 */
	private static Map<String, List<String>> createHapAmb(File majorFaFile, File minorFaFile, List<String> unknownList,
			String locus, Map<String, String> currentHapAmbList) {
		Map<String, List<String>> ambs = new HashMap<String, List<String>>();

		Map<String, String> majorSeqs = getFastas(majorFaFile, locus);
		Map<String, String> minorSeqs = getFastas(minorFaFile, locus);
		
		Map<String, List<String>> seqToName = new HashMap<String, List<String>>();
		
		
		for (String name: majorSeqs.keySet()) {
			if (!currentHapAmbList.containsKey(name)) continue;
			String seq = majorSeqs.get(name);
			if (!minorSeqs.containsKey(name)) {
				unknownList.add(name);
				continue;
			}				
			String fullSeq = seq + minorSeqs.get(name);
			
			if (!seqToName.containsKey(fullSeq)) seqToName.put(fullSeq, new ArrayList<String>());
				seqToName.get(fullSeq).add(name);
		}
				
		for (String type: unknownList) {
			System.out.println("unknown " + type);
		}
					
		for(List<String> names: seqToName.values()) {
			if (names.size() > 1) {
				String mName = names.get(0) + "m";
				ambs.put(mName, names);

				StringBuilder line = new StringBuilder();
				line.append(mName).append("\t");
				for (String name: names) {
					line.append(name).append("\t");
				}
				System.out.println(line.toString());
			}		
		}
		return ambs;
	}

	/**
	 * The map keeps file order; a repeated name takes its last sequence but keeps its first
	 * position.
	 */
	private static Map<String, String> getFastas(File fastaFile, String locus) {
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		Map<String, String> backboneMap = new LinkedHashMap<String, String>();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0) continue;
			if (lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1);
				if (name.startsWith(locus)) {
					String sequence = lines[i+1].trim();
					backboneMap.put(name, sequence);
				}
			}
		}
		return backboneMap;
	}


	/**
	 * Each unordered pair of names from different groups is met twice in the nested loop, and the
	 * contains check keeps one canonical copy; that check scans the whole list each time.
	 */
	private static List<String> constructPairs(File ambFile, Map<String, List<String>> HapAmbNames,
			String locus, Map<String, String> nameToGnameMap) {	
		List<String> pairs = new ArrayList<String>();
		for (String aname: nameToGnameMap.keySet()) {
			for (String bname: nameToGnameMap.keySet()) {
				if (!nameToGnameMap.get(aname).equals(nameToGnameMap.get(bname))) {
					String pair = orderPair(aname, bname);
					if (!pairs.contains(pair)) {
						pairs.add(pair);
					}
				}						
			}
		}
		
		System.out.println(pairs.size() + " pairs");
		

		return pairs;
	}

	/**
	 * ("B07","A01") and ("A01","B07") both give "A01+B07".
	 */
	private static String orderPair(String aname, String bname) {
		if (aname.compareTo(bname) > 0) {
			return bname + "+" + aname;	
		} else {
			return aname + "+" + bname;	
		}
	}

	/**
	 * A member listed on several lines keeps the group from its first line.
	 */
	private static Map<String, String> parseAmbFile(File ambFile) {		
		String[] lines = FileManager.readTextFile(ambFile).split("\n");
		Map<String, String> nameToGnameMap = new HashMap<String, String>();
		for (String line: lines) {
			if (line.trim().length() == 0) continue;
			String[] names = line.trim().split("\\s+");
			String gName = names[0];
			for (int i = 1; i < names.length; i++) {
				String name = names[i].trim();
				if (!nameToGnameMap.containsKey(name)) {
					nameToGnameMap.put(name, gName);
				}
			}
		}
		return nameToGnameMap;
	}

	/**
	 * Returns the key of a group whose list holds name, or name itself; if several groups hold it,
	 * iteration order decides.
	 */
	private static String getAmbName(String name, Map<String, List<String>> hapAmbNames) {
		for (String gname: hapAmbNames.keySet()) {
			List<String> names = hapAmbNames.get(gname);
			for (String n: names) {
				if (n.equals(name)) {
					return gname;
				}
			}
		}
		
		return name;
	}
}
