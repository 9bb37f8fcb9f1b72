/*
 * Reads a multiple alignment in which each line starting with DLA holds a block of one type's
 * aligned sequence, and compares each type column by column against a template placed on a
 * backbone FASTA sequence. Every insertion, deletion and substitution is recorded as a Match at a
 * backbone coordinate, and the first-seen reference base for each coordinate goes into a shared
 * RuleSetSnps. The three maps of that RuleSetSnps then act as the set of positions at which types
 * are compared. Types that agree at every rule position inside both their exon ranges are grouped
 * as indistinguishable haplotypes, and every pair of groups is then checked for diploid
 * combinations that give identical unordered allele pairs. Sequences, exon ranges, per-type
 * matches and rule positions are written as tab-separated files into the output directory, and the
 * groupings are printed.
 */
package garriLio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class WorkOnDlaDQAlignment {
	/**
	 * Prefix that marks the alignment lines read by parseAlignmentFile.
	 */
	public static String DLA = "DLA";
	public static String SUBSTITUTION = "SUBSTITUTION";
	public static String INSERTION= "INSERTION";
	public static String DELETION= "DELETION";
	/**
	 * Written as the second column of every exon.txt row.
	 */
	public static String EXON2 = "2";
	
	/**
	 * Arguments are the alignment file, the backbone FASTA file and the output directory, in that
	 * order.
	 */
	public static void main(String[] args) throws Exception {
		File fastaAlignmentFile = new File(args[0]);
		File backboneFile = new File(args[1]);
		File outputDir = new File(args[2]);
		
		// Upper-cased so it compares directly with the alignment blocks, which the parser also
		// upper-cases.
		String backboneSeq = getSequenceFromFasta(backboneFile).toUpperCase();
		
		Map<String, List<Match>> typeMatches = new HashMap<String, List<Match>>();
		Map<String, Exon> exons = new LinkedHashMap<String, Exon>();// exons.get(hapType).getBackboneStart()
		RuleSetSnps ruleSetSnps = new RuleSetSnps();
		
		// Fills typeMatches, exons and ruleSetSnps as side effects, and every later step reads
		// them, so this call must come first.
		Map<String, String> sequenceMap = parseAlignmentFile(fastaAlignmentFile, backboneSeq, typeMatches, exons, ruleSetSnps);
		
		List<String> skipList = new ArrayList<String>();
		List<List<String>> hapAmb = new ArrayList<List<String>>();
		// Adds each type whose exon is the (0,0) empty marker to skipList, and the groups of
		// indistinguishable types to hapAmb. writeSequence and writeExon filter on skipList, so
		// they must run after this call.
		buildHaploidMap(typeMatches, exons, ruleSetSnps, skipList, hapAmb);
		
		writeSequence(outputDir, sequenceMap, skipList);
		writeExon(outputDir, exons, skipList);
		writeMatch(outputDir, typeMatches, skipList);
		writeRuleSetSnp(outputDir, ruleSetSnps);
		
		List<List<DiploidType>> diploidAmbs = buildDiploidMap(typeMatches, exons, ruleSetSnps, hapAmb);
		
		System.out.println("All sequence:" + sequenceMap.size());
		System.out.println("Empty sequence:" + skipList.size());
		for(String type: skipList) {
			System.out.println(type);
		}
		
		System.out.println("Hap sequences:" + hapAmb.size());
		for(List<String> haps: hapAmb) {
			System.out.println(constructHapName (haps) + " : "+  haps);
			// Only groups with more than one member print each member's backbone range.
			if(haps.size() > 1) {
				for(String type : haps) {
					System.out.println("\t" + exons.get(type).getBackboneStart() +"-"+ exons.get(type).getBackboneEnd());
				}
			}
		}
		
		System.out.println("DiploidAmbs sequences:" + diploidAmbs.size());
		for(List<DiploidType> diploids: diploidAmbs) {
			for(DiploidType diploidType: diploids) {
				System.out.print(diploidType.toString() +"\t");
			}
			System.out.print("\n");
		}
	}

	/**
	 * Writes one row per rule position as "position<TAB>reference genotype": substitutions first,
	 * then insertions, then deletions, each in its map's iteration order. Insertion rows carry "-"
	 * because compareToTemplate stores that as their reference.
	 */
	private static void writeRuleSetSnp(File outputDir, RuleSetSnps ruleSetSnps) {
		StringBuilder builder = new StringBuilder();
		for(Integer pos: ruleSetSnps.getRuleSetSubstitutionSnp().keySet()) {
			builder.append(pos).append("\t").append(ruleSetSnps.getRuleSetSubstitutionSnp().get(pos).genotype).append("\n");
		}
		
		for(Integer pos: ruleSetSnps.getRuleSetInsertionSnp().keySet()) {
			builder.append(pos).append("\t").append(ruleSetSnps.getRuleSetInsertionSnp().get(pos).genotype).append("\n");
		}
		
		for(Integer pos: ruleSetSnps.getRuleSetDeletionSnp().keySet()) {
			builder.append(pos).append("\t").append(ruleSetSnps.getRuleSetDeletionSnp().get(pos).genotype).append("\n");
		}
		FileManager.writeTextFile(new File(outputDir, "ruleSetSnp.txt"), builder.toString(), true);
	}

	/**
	 * Writes one row for every match of every type in typeMatches as type, position, doubled
	 * genotype, match type and deletion count.
	 */
	private static void writeMatch(File outputDir, Map<String, List<Match>> typeMatches, List<String> skipList) {
		StringBuilder builder = new StringBuilder();
		for(String type: typeMatches.keySet()) {
			for(Match match: typeMatches.get(type)) {
				builder.append(type).append("\t");
				builder.append(match.getPosition()).append("\t");
				// The genotype is written twice, so a substitution to A becomes "AA" and a
				// deletion "-" becomes "--".
				builder.append(match.genotype).append(match.genotype).append("\t");
				builder.append(match.getMatchType()).append("\t");
				builder.append(match.getDeletionCount()).append("\n");
			}	
		}
		FileManager.writeTextFile(new File(outputDir, "match.txt"), builder.toString(), true);
	}

	/**
	 * Writes one row per non-skipped type, converting the half-open backbone range (start, end]
	 * into 1-based inclusive bounds.
	 */
	private static void writeExon(File outputDir, Map<String, Exon> exons, List<String> skipList) {
		StringBuilder builder = new StringBuilder();
		for(String type: exons.keySet()) {
			if(skipList.contains(type)) {
				continue;
			}
			builder.append(type).append("\t").append(EXON2).append("\t");
			// An allele end of 0 would give -1 after the subtraction below, so it is written as 0
			// 0 instead.
			if(exons.get(type).getAlleleEnd() == 0) {
				builder.append(0).append("\t").append(0).append("\t");
			}
			else {
				builder.append(exons.get(type).getAlleleStart()).append("\t").append(exons.get(type).getAlleleEnd() - 1).append("\t");
			}		
			// For example, backboneStart 0 and backboneEnd 5 are written as 1 and 5. Math.max
			// keeps the end at least 1.
			builder.append(exons.get(type).getBackboneStart() + 1).append("\t").append(Math.max(1, exons.get(type).getBackboneEnd())).append("\t");
			builder.append("\n");
		}
		FileManager.writeTextFile(new File(outputDir, "exon.txt"), builder.toString(), true);
	}

	/**
	 * Writes each non-skipped type with its sequence, from which the '*' markers have already been
	 * removed.
	 */
	private static void writeSequence(File outputDir, Map<String, String> sequenceMap, List<String> skipList) {
		StringBuilder builder = new StringBuilder();
		for(String type: sequenceMap.keySet()) {
			if(skipList.contains(type)) {
				continue;
			}
			builder.append(type).append("\t").append(sequenceMap.get(type)).append("\n");
		}
		FileManager.writeTextFile(new File(outputDir, "sequence.txt"), builder.toString(), true);
	}
	
	/**
	 * Greedily groups diploid pairs whose unordered allele pairs match at every rule position, and
	 * returns only groups with more than one member.
	 */
	private static List<List<DiploidType>> buildDiploidMap(Map<String, List<Match>> typeMatches, Map<String, Exon> exons, RuleSetSnps ruleSetSnps, List<List<String>> hapAmb) {
		List<List<DiploidType>> diploidAmbs = new ArrayList<List<DiploidType>>();
		List<DiploidType> diploidTypes = buildDiploidTypes(typeMatches, exons, ruleSetSnps, hapAmb);
		System.out.println("diploidTypes " + diploidTypes.size());
		DiploidType diploidType1 = null;
		DiploidType diploidType2 = null;		
		List<DiploidType> matchedList = new ArrayList<DiploidType>();
		// The last diploid cannot seed a group, because no later diploid is left to pair it with.
		for (int i=0; i < diploidTypes.size() - 1; i++) {
			diploidType1 = diploidTypes.get(i);
			if(!matchedList.contains(diploidType1)) {
				List<DiploidType> amb = new ArrayList<DiploidType>();
				amb.add(diploidType1);
				for (int j=i+1; j < diploidTypes.size(); j++) {
					diploidType2 = diploidTypes.get(j);
					if(!matchedList.contains(diploidType2)) {
						if(isSameDiploid(diploidType1, diploidType2, ruleSetSnps)) {
							amb.add(diploidType2);
						}
					}
				}
				if(amb.size() > 1) {// identify ambs
					diploidAmbs.add(amb);
				}
				// The seed and every member are excluded from later comparisons. Members are
				// checked against the seed only, not against each other.
				matchedList.addAll(amb);
			}
		}
		return diploidAmbs;
	}
	
	/**
	 * All three rule maps are checked even after one fails, so each isSameDiploidMatches call runs
	 * and prints regardless.
	 */
	private static boolean isSameDiploid(DiploidType diploidType1,DiploidType diploidType2, RuleSetSnps ruleSetSnps) {
		boolean isSame = true;
		if(!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps.getRuleSetSubstitutionSnp())) {
			isSame = false;
		}
		if(!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps.getRuleSetInsertionSnp())) {
			isSame = false;
		}
		if(!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps.getRuleSetDeletionSnp())) {
			isSame = false;
		}
		return isSame;
	}
	
	/**
	 * Ranges are half-open: with start 0 and end 5, positions 1 to 5 are inside and position 0 is
	 * not.
	 */
	private static boolean isInRange(Integer position, List<Exon> exons) {
		for(Exon exon: exons) {
			if(position > exon.getBackboneStart() && position <= exon.getBackboneEnd()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * For each rule position, builds the unordered allele pair of each diploid from its two
	 * haplotypes and fails if the two pairs differ at any position.
	 */
	private static boolean isSameDiploidMatches(DiploidType diploidType1,DiploidType diploidType2, Map<Integer, Match> ruleSnp) {
		boolean isSame = true;
		Match match = null;
		Match match1Hap1 = null;
		Match match1Hap2 = null;
		Match match2Hap1 = null;
		Match match2Hap2 = null;
		List<Integer> diffPos = new ArrayList<Integer>();
		for(Integer position : ruleSnp.keySet()) {
			match = ruleSnp.get(position);
			match1Hap1 = findMatch(diploidType1.getMatches1(), match);
			match1Hap2 = findMatch(diploidType1.getMatches2(), match);
			match2Hap1 = findMatch(diploidType2.getMatches1(), match);
			match2Hap2 = findMatch(diploidType2.getMatches2(), match);
			
			// A haplotype whose exon does not cover the position gets a '*' placeholder. This
			// keeps an uncovered position distinct from a position where no variant was recorded,
			// which combine reads as 'B'.
			if(!isInRange(position, diploidType1.getExons1())) {
				match1Hap1 = new Match("*", position, match.getMatchType(), 0);
			}
			if(!isInRange(position, diploidType1.getExons2())) {
				match1Hap2 = new Match("*", position, match.getMatchType(), 0);
			}
			if(!isInRange(position, diploidType2.getExons1())) {
				match2Hap1 = new Match("*", position, match.getMatchType(), 0);
			}
			if(!isInRange(position, diploidType2.getExons2())) {
				match2Hap2 = new Match("*", position, match.getMatchType(), 0);
			}
			
			// combine sorts its two alleles, so the order of the haplotypes within a diploid does
			// not matter.
			if(!combine(match1Hap1, match1Hap2).equals(combine(match2Hap1, match2Hap2))) {
				diffPos.add(position);
				isSame = false;
			}
		}
		return isSame;
	}

	/**
	 * A null match means the haplotype recorded no variant at that position and is encoded as 'B'.
	 * The two characters are sorted, so ('T', null) and (null, 'T') both give "BT", and ('A', '*')
	 * gives "*A".
	 */
	private static String combine(Match match1Hap1, Match match1Hap2) {
		char allele1 = 'B';
		char allele2 = 'B';
		String ret = null;
		if(match1Hap1 != null) {
			allele1 = match1Hap1.getGenotype().charAt(0);
		}
		if(match1Hap2 != null) {
			allele2 = match1Hap2.getGenotype().charAt(0);
		}
		if(allele1 > allele2) {
			ret = allele2 + "" + allele1;
		}
		else {
			ret = allele1 + "" + allele2;
		}
		return ret;
	}

	/**
	 * Builds one DiploidType for each unordered pair of haplotype groups, including a group paired
	 * with itself, since j starts at i. Three groups therefore give 6 diploids.
	 */
	private static List<DiploidType> buildDiploidTypes (Map<String, List<Match>> typeMatches, Map<String, Exon> exons, RuleSetSnps ruleSetSnps, List<List<String>> hapAmb) {
		List<DiploidType> diploidTypes = new ArrayList<DiploidType>();
		DiploidType diploidType = null;
		
		for (int i=0; i < hapAmb.size(); i++ ) {
			List<String> hap1 = hapAmb.get(i);
			for(int j= i; j < hapAmb.size(); j++) {
				List<String> hap2 = hapAmb.get(j);
				
				diploidType = new DiploidType();
				diploidType.setHap1(constructHapName(hap1));
				diploidType.setHap2(constructHapName(hap2));
				
				// The first member of each group supplies the matches and exon for the whole
				// group, because all members agreed at every rule position inside both exons.
				List<Match> matches1 = typeMatches.get(hap1.get(0));
				diploidType.setMatches1(matches1);
				List<Match> matches2 = typeMatches.get(hap2.get(0));
				diploidType.setMatches2(matches2);
				
				List<Exon> exonHap1 = new ArrayList<Exon>();
				exonHap1.add(exons.get(hap1.get(0)));
				diploidType.setExons1(exonHap1);
				List<Exon> exonHap2 = new ArrayList<Exon>();
				exonHap2.add(exons.get(hap2.get(0)));
				diploidType.setExons2(exonHap2);
				
				diploidTypes.add(diploidType);
			}
		}
		return diploidTypes;
	}
	
	/**
	 * A single name is returned as is. Further names contribute only the text after their first
	 * '*', so each additional name is expected to contain one, and ["X*01", "X*02"] gives
	 * "X*01/02".
	 */
	private static String constructHapName (List<String> hap) {
		if(hap.size() == 1) {
			return hap.get(0);
		}
		else {
			StringBuilder builder = new StringBuilder();
			builder.append(hap.get(0));
			for(int i= 1; i < hap.size(); i++ ) {
				builder.append("/");
				builder.append(hap.get(i).split("\\*")[1]);
			}
			return builder.toString();
		}
	}

	/**
	 * Groups the types in exons order into haplotype groups. A type joins the group of an earlier
	 * ungrouped type when isAllSameMatches holds between the two. Types with the (0,0) empty exon
	 * go to skipList, and each type ends up in at most one group.
	 */
	private static void buildHaploidMap(Map<String, List<Match>> typeMatches, Map<String, Exon> exons, RuleSetSnps ruleSetSnps,List<String> skipList,
			List<List<String>> hapAmb) {
		
		// exons is a LinkedHashMap, so this is the order in which types first appear in the
		// alignment.
		Object[] types = exons.keySet().toArray();
		List<String> matchesList = new ArrayList<String>();
		
		List<Match> matchI1 = null;
		List<Match> matchI2 = null;
		List<Match> matchJ1 = null;
		List<Match> matchJ2 = null;
		
		String type1 = null;
		String type2 = null;
		
		for (int i=0; i < types.length - 1; i++) {
			type1 = (String) types[i];
			if((matchesList.contains(type1))) {
				continue;
			}
			if(skipList.contains(type1)) {
				continue;
			}
			// (0,0) is the marker findExon returns when a type's sequence is entirely '*'.
			if((exons.get(type1).getBackboneStart() == 0) && (exons.get(type1).getBackboneEnd() == 0 )) {
				skipList.add(type1);
				continue;
			}
			List<String> sameTypes = new ArrayList<String>();
			sameTypes.add(type1);
			
			matchI1 = typeMatches.get(type1);
	
			for(int j=i+1; j < types.length; j++) {
				type2 = (String) types[j];
				
				if((matchesList.contains(type2))) {
					continue;
				}
				if(skipList.contains(type2)) {
					continue;
				}
				if((exons.get(type2).getBackboneStart() == 0) && (exons.get(type2).getBackboneEnd() == 0 )) {
					skipList.add(type2);
					continue;
				}
				matchJ1 = typeMatches.get(type2);
				// Candidates are compared against type1 only, so two members of one group are
				// never compared with each other directly.
				if(isAllSameMatches(matchI1, matchJ1,  exons.get(type1), exons.get(type2), ruleSetSnps)){
					System.out.println("same");
					sameTypes.add(type2);
				}
			}
			hapAmb.add(sameTypes);
			// Grouped types are excluded from both the outer and the inner loop from here on.
			matchesList.addAll(sameTypes);
		}
		// add last type which i = types.length - 1
		String lastType = (String) types[types.length - 1];
		// The outer loop stops one short of the end, so the last type would otherwise never form
		// its own group when nothing earlier absorbed it.
		if(!((matchesList.contains(lastType))) && !skipList.contains(lastType) ) {
			List<String> tmp = new ArrayList<String>();
			tmp.add(lastType);
			hapAmb.add(tmp);
		}
	}
		
	/**
	 * Two types are the same when all three rule maps show no difference within their shared exon
	 * range.
	 */
	private static boolean isAllSameMatches(List<Match> matchesA, List<Match> matchesB,
			Exon exonA, Exon exonB, RuleSetSnps ruleSetSnps) {
		boolean isSame = true;
		
		// When either exon is the (0,0) empty marker, the types count as different if their
		// backbone starts differ.
		if((exonA.getBackboneStart()== 0 && exonA.getBackboneEnd()== 0) || (exonB.getBackboneStart()== 0 && exonB.getBackboneEnd()== 0) ) {
			if(exonA.getBackboneStart() != exonB.getBackboneStart()) {
				isSame = false;
			}
		}
		
		if(!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetSubstitutionSnp())) {
			isSame = false;
		}
		if(!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetInsertionSnp())) {
			isSame = false;
		}
		if(!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetDeletionSnp())) {
			isSame = false;;
		}
		return isSame;
	}
	
	/**
	 * Compares two types' variants at each rule position that lies inside both exons, printing the
	 * positions that differ.
	 */
	private static boolean isSameMatches(List<Match> matchesA, List<Match> matchesB, Exon exonA, Exon exonB, Map<Integer, Match> matches) {
		boolean isSame = true;
		Match match = null;
		Match match1 = null;
		Match match2 = null;
		List<Integer> diffPos = new ArrayList<Integer>();
		for(Integer position : matches.keySet()) {
			 match = matches.get(position);
			 // Positions outside either type's exon are skipped, since one of the two types has no
			 // sequence there to compare.
			 if((position <= exonA.getBackboneStart()) || (position > exonA.getBackboneEnd())) {
				 continue;
			}
			 if((position <= exonB.getBackboneStart()) || (position > exonB.getBackboneEnd())) {
				 continue;
			}
			 match1 = findMatch(matchesA, match);
			 match2 = findMatch(matchesB, match);
			 //exist in match1 but not in match2 mean different allele.
			 if(match1 != null && match2 != null) {
				 // Two deletions at the same position must also agree on their deletion count.
				 if((match1.getGenotype().equals(match2.getGenotype())) && (match1.getDeletionCount() == match2.getDeletionCount())) {
					 continue;
				 }else {
					 diffPos.add(position);
					 isSame = false;
				 }
			 } else if (((match1 != null) && (match2 == null)) || ((match1 == null) && (match2 != null))) {
				 diffPos.add(position);
				 isSame = false;
			 }
		}
		
		if(diffPos.size()> 0) {
			System.out.println("--- different pos " + diffPos);
		}
		return isSame;
	}
	
	/**
	 * Relies on matches being in ascending position order, as compareToTemplate produces them, and
	 * stops at the first larger position.
	 */
	private static Match findMatch(List<Match> matches, Match match) {
		for(int i = 0; i < matches.size(); i++) {
			if(matches.get(i).getPosition() > match.getPosition()) {
				return null;
			}
			else if((matches.get(i).getPosition() == match.getPosition()) && (match.getMatchType().equals(matches.get(i).getMatchType()))){
				return matches.get(i);
			}
		}
		return null;
	}
	
	private static String getTemplateSeq(String[] lines) {
		StringBuilder stringBuilder = new StringBuilder();
		String[] data = null;
		for(String line: lines) {
			if(line.trim().startsWith(DLA)) {
				data = line.trim().split("\\s+");
				if((data[2].trim().indexOf("-") < 0) && (data[2].trim().indexOf(".") < 0)) {
					System.out.println("template line " + data[2]);
					stringBuilder.append(data[2].trim());
				}
			}
		}
		
		System.out.println("Size of template: " + stringBuilder.toString().length());
		System.out.println(stringBuilder.toString());
		return stringBuilder.toString().toUpperCase();
	}
	
	private static Map<String, String>  parseAlignmentFile(File fastaAlignmentFile, String backboneSeq, Map<String, List<Match>> typeMatches, Map<String, Exon> exons, RuleSetSnps ruleSetSnps) {
		Map<String, String> sequenceMap = new LinkedHashMap<String, String>();
		// Lines are split on '\n' alone, and the trim calls below remove any trailing '\r'.
		String[] lines = FileManager.readTextFile(fastaAlignmentFile).split("\n");
		String[] data = null;
		String hapType = null;
		String sequence = null;
		// The backbone itself serves as the template, so its length must equal each type's aligned
		// length in columns, because compareToTemplate indexes both strings by the same column.
		String templateSeq = backboneSeq;
		for(String line: lines) {
			if(line.trim().startsWith(DLA)) {
				data = line.trim().split("\\s+");
				// only aligned lines (containing '-' or '.') are collected
				if((data[1].trim().indexOf("-") >= 0) || (data[1].trim().indexOf(".") >= 0)) {
					hapType = data[0];
					// A type's blocks are appended in file order, so the blocks of a multi-block
					// alignment join into one continuous aligned string per type.
					if(sequenceMap.containsKey(hapType)) {
						sequence = sequenceMap.get(hapType);
					}
					else {
						sequence = "";
					}
					// Every token after the name is appended, so blocks split by whitespace are
					// joined without spaces.
					for(int k =1; k< data.length; k++) {
						sequence = sequence + data[k].trim().toUpperCase();
					}
					sequenceMap.put(hapType, sequence);
				}
			}
		}
		
		for (String h: sequenceMap.keySet()) {
			System.out.println(h + "\t" + sequenceMap.get(h));
		}
		Map<String, String> formatedSequenceMap = formatSeqences( sequenceMap, backboneSeq, templateSeq, typeMatches, exons, ruleSetSnps);
		
		return formatedSequenceMap;
	}
	
	/**
	 * pos is the 0-based index at which the template, with its '.' columns removed, starts on the
	 * backbone. Every backbone coordinate for every type is measured from it.
	 */
	private static Map<String, String> formatSeqences(Map<String, String> sequenceMap, String backboneSeq, String templateSeq, Map<String, List<Match>> typeMatches, Map<String, Exon> exons, RuleSetSnps ruleSetSnps) {
		String newTemplate =  templateSeq.replaceAll("\\.", "").trim();
		int pos = backboneSeq.trim().indexOf(newTemplate);
		Map<String, String> formatedSequenceMap = new LinkedHashMap<String, String>();
		
		// When the template is not on the backbone, nothing is processed and null is returned.
		if(pos < 0) {
			System.out.println("ERROR can't find template seq on backbone \n\n" + newTemplate + "\n" + backboneSeq);
			return null;
		}
		else {
			System.out.println(pos);
			String fullSeq = null;
			//loop through each type
			for(String type: sequenceMap.keySet()) {
				System.out.println("--------------" + type+ "--------------");
				String sequence = sequenceMap.get(type);
				// A fresh list must exist before compareToTemplate, which appends to
				// typeMatches.get(type).
				typeMatches.put(type, new ArrayList<Match>());
				StringBuilder builder = new StringBuilder();
				fullSeq = compareToTemplate(templateSeq, pos, typeMatches, ruleSetSnps, type, sequence, builder);
				// The exon is derived while the '*' markers are still present. They are stripped
				// only afterwards, for the stored sequence.
				exons.put(type, findExon(fullSeq, templateSeq, pos));
				fullSeq = fullSeq.replaceAll("\\*", ""); // remove exon indicator
				formatedSequenceMap.put(type, fullSeq);
				System.out.println("Exon bbstart=" + exons.get(type).getBackboneStart() + ", bbend=" + exons.get(type).getBackboneEnd() 
						+ ", alstart="+exons.get(type).getAlleleStart() + ", alend="+ exons.get(type).getAlleleEnd());
			}
		}
		System.out.println("<<<<<<<<<rule set snp>>>>>>>>>>>>>>>");
		System.out.println("ruleSetSubstitutionSnp="+ruleSetSnps.getRuleSetSubstitutionSnp().size());
		for(Match match: ruleSetSnps.getRuleSetSubstitutionSnp().values()) {
			System.out.println("\t"+ match.getPosition() + " " + match.genotype);
		}
		
		System.out.println("ruleSetInsertionSnp="+ruleSetSnps.getRuleSetInsertionSnp().size());
		for(Match match: ruleSetSnps.getRuleSetInsertionSnp().values()) {
			System.out.println("\t"+ match.getPosition() +  " " + match.genotype);
		}
		
		System.out.println("ruleSetDeletionSnp="+ruleSetSnps.getRuleSetDeletionSnp().size());
		for(Match match: ruleSetSnps.getRuleSetDeletionSnp().values()) {
			System.out.println("\t"+ match.getPosition() + " " + match.genotype);
		}
		
		return formatedSequenceMap;
	}
	
	/**
	 * The exon spans the template on the backbone, trimmed by any leading and trailing '*' run.
	 * For example, backboneStart 100, a template of 7 bases and fullSeq "**ACGT*" give start 102 and
	 * end 107-1 = 106.
	 */
	private static Exon findExon(String fullSeq, String templateSeq, int backboneStart) {
		// The template may contain '.' insertion columns, which do not occupy backbone positions,
		// so they are removed before measuring its length.
		templateSeq =  templateSeq.replaceAll("\\.", "");
		int backboneEnd = backboneStart + templateSeq.length();
		// Without '*' the exon covers the whole template span and the allele is the whole built
		// sequence.
		if(fullSeq.indexOf('*') < 0) { // no exon indicator(*) found
			return new Exon(backboneStart, backboneEnd, 0, fullSeq.length());
		}
		String newFullSeq = fullSeq.replaceAll("\\*", "");
		// The built sequence holds only bases and '*', so this is true when every column was '*'
		// or '.'. The resulting (0,0) exon makes buildHaploidMap skip the type.
		if(newFullSeq.trim().length() == 0) {// whole seq missing
			System.out.println("WARNING missing whole sequence");
			return new Exon(0, 0, 0, 0);
		}
		// The count of leading '*' shifts the start, and the count of trailing '*' shifts the end,
		// as in the example above.
		int startDiff = fullSeq.length() - fullSeq.replaceAll("^\\*+", "").length();
		int endDiff = fullSeq.length() - fullSeq.replaceAll("\\*+$", "").length();
		return new Exon(backboneStart + startDiff, backboneEnd - endDiff, 0, newFullSeq.length());
	}
	
	/**
	 * Walks the aligned columns and rebuilds the type's own sequence, logging each variant at a
	 * 1-based backbone position. For example, with pos 0, template "AC.G" and sequence "-TA.":
	 * column 0 copies A, column 1 is a substitution at 2 with reference C, column 2 is an
	 * insertion at 2 and column 3 is a deletion at 0+3+1-1=3 with reference G. The builder ends as
	 * "ATA".
	 */
	private static String compareToTemplate(
			String templateSeq, 
			int pos, 
			Map<String, List<Match>> typeMatches,
			RuleSetSnps ruleSetSnps,
			String type,
			String sequence,
			StringBuilder builder) {
		
		// offset counts the template '.' columns seen so far, which have no backbone position, so
		// subtracting it maps a column to its backbone coordinate.
		int offset = 0;
		int backboneIndex = 0;
		
		for(int i =0; i< templateSeq.length(); i++) {
			if(templateSeq.charAt(i) == '.') {
				if((sequence.charAt(i) == '.') || (sequence.charAt(i) == '*')) {
					// gap in both template and sequence: nothing to record
				}
				else if (sequence.charAt(i) == '-') {
					System.out.println("ERROR ------------ ");
				}
				else {
					builder.append(sequence.charAt(i));
					// An insertion takes the position of the preceding backbone base, one less
					// than a base in the same column would get, so several inserted columns in a
					// row share one position.
					backboneIndex = pos + i - offset;
					if(!(ruleSetSnps.getRuleSetInsertionSnp().containsKey(backboneIndex))) {
						// Only the first type seen at a position sets the rule entry, so later
						// types never overwrite it.
						ruleSetSnps.getRuleSetInsertionSnp().put(backboneIndex, new Match(String.valueOf('-'), backboneIndex, INSERTION, 0));
					}
					typeMatches.get(type).add(new Match(String.valueOf(sequence.charAt(i)), backboneIndex, INSERTION, 0));
				}
				// offset increases for every '.' template column, whether or not this type has an
				// inserted base there.
				offset ++;
			}
			else if (sequence.charAt(i) == '-'){
				// '-' means the type matches the template, so the template base is copied and no
				// variant is recorded.
				builder.append(templateSeq.charAt(i));
			}
			else if (sequence.charAt(i) == '.') {
				// The deleted base adds nothing to the builder, and its reference is the template
				// base.
				backboneIndex = pos + i + 1 - offset;
				if(!(ruleSetSnps.getRuleSetDeletionSnp().containsKey(backboneIndex))) {
					ruleSetSnps.getRuleSetDeletionSnp().put(backboneIndex, new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, DELETION, 1));
				}
				typeMatches.get(type).add(new Match(String.valueOf('-'), backboneIndex, DELETION, 1));
			}
			else if (sequence.charAt(i) == '*') {
				// '*' is kept so findExon can trim leading and trailing runs of it.
				builder.append(sequence.charAt(i));
			}
			else {
				// Any other character differs from the template and is recorded as a substitution.
				// The template base is the rule reference, and the type's base is its genotype.
				builder.append(sequence.charAt(i));
				backboneIndex = pos + i + 1 - offset;
				if(!(ruleSetSnps.getRuleSetSubstitutionSnp().containsKey(backboneIndex))) {
					ruleSetSnps.getRuleSetSubstitutionSnp().put(backboneIndex, new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, SUBSTITUTION, 0));
				}
				typeMatches.get(type).add(new Match(String.valueOf(sequence.charAt(i)), backboneIndex, SUBSTITUTION, 0));
			}
		}
		System.out.println("Sequence :");
		System.out.println(templateSeq);
		System.out.println(sequence);
		System.out.println(builder.toString());
		System.out.println("Type matches: " + typeMatches.get(type).size());
		for(Match match:typeMatches.get(type)) {
			System.out.println("\t" + match.getPosition() + " " +match.getMatchType() +" " + match.getGenotype() + " " + match.getDeletionCount());
		}
		return builder.toString();
	}
	
	/**
	 * Treats everything after the first line as sequence, joining the trimmed lines without
	 * separators.
	 */
	private static String getSequenceFromFasta(File fasta) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
}
