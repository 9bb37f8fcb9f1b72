/*
 * Compares allele sequences from two alignment files, one per exon, against a shared reference
 * backbone and groups alleles and allele pairs that cannot be told apart. Each file is parsed into
 * per-allele aligned rows. compareToTemplate turns each row into variant records (substitutions,
 * insertions, deletions) at 1-based backbone positions, and every variant position seen in a file
 * is collected as a rule position in that file's RuleSetSnps; findExon records which stretch of
 * the backbone each allele covers. buildHaploidMap then groups alleles whose variants agree at
 * every rule position inside their shared coverage, and buildDiploidMap pairs those groups and
 * groups pairs with the same unordered genotype at every rule position. Results go to four
 * tab-separated text files in the output directory and to standard output.
 */
package garriLio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * State is held in local maps passed between static methods; the class fields are only the string
 * values below.
 */
public class WorkOnDlaAlignment {
	
	/**
	 * Alignment lines are recognised by this prefix on their first token; every other line of an
	 * alignment file is ignored.
	 */
	public static String DLA = "DLA";
	/**
	 * Match type tags; findMatch compares them with equals, so a substitution and an insertion at
	 * the same position are kept apart.
	 */
	public static String SUBSTITUTION = "SUBSTITUTION";
	public static String INSERTION = "INSERTION";
	public static String DELETION = "DELETION";
	
	/**
	 * Exon labels written in the second column of exon.txt: coordinates from the first alignment
	 * file are labelled with EXON2, those from the second with EXON3.
	 */
	public static String EXON2 = "2";
	public static String EXON3 = "3";

	/**
	 * Expects four arguments: the alignment for the EXON2 rows, the alignment for the EXON3 rows,
	 * a single-record FASTA backbone and an output directory.
	 */
	public static void main(String[] args) throws Exception {
	    
	    File fastaAlignmentFile1 = new File(args[0]);
	    File fastaAlignmentFile2 = new File(args[1]);
	    File backboneFile = new File(args[2]);
	    File outputDir = new File(args[3]);
	    
		String backboneSeq = getSequenceFromFasta(backboneFile);
		
		// Each alignment file gets its own matches, coverage and rule positions; the two sets only
		// meet when alleles are compared or written.
		Map<String, List<Match>> typeMatches1 = new HashMap<String, List<Match>>();
		Map<String, Exon> exons1 = new LinkedHashMap<String, Exon>();
		RuleSetSnps ruleSetSnps1 = new RuleSetSnps();
		Map<String, List<Match>> typeMatches2 = new HashMap<String, List<Match>>();
		Map<String, Exon> exons2 = new LinkedHashMap<String, Exon>();
		RuleSetSnps ruleSetSnps2 = new RuleSetSnps();

		// Parsing must come first, since it fills the match lists, exon coverage and rule
		// positions that every later step reads. Both files are located on the same backbone, so
		// their positions are on one scale.
		Map<String, String> sequenceMap1 = parseAlignmentFile(fastaAlignmentFile1, backboneSeq, typeMatches1, exons1, ruleSetSnps1);
		Map<String, String> sequenceMap2 = parseAlignmentFile(fastaAlignmentFile2, backboneSeq, typeMatches2, exons2, ruleSetSnps2);
		
		List<String> skipList = new ArrayList<String>();
		List<List<String>> hapAmb = new ArrayList<List<String>>();
		// Fills skipList with alleles that have no sequence in either file and hapAmb with groups
		// of indistinguishable alleles; the writers below rely on skipList, so they run after
		// this.
		buildHaploidMap(typeMatches1, exons1, ruleSetSnps1, typeMatches2, exons2, ruleSetSnps2, skipList, hapAmb);
		
		writeSequence(outputDir, sequenceMap1, sequenceMap2, skipList);
		writeExon(outputDir, exons1, exons2, skipList);
		// Must stay before buildDiploidMap, because buildDiploidTypes appends the second file's
		// matches onto the lists stored in typeMatches1.
		writeMatch(outputDir, typeMatches1, typeMatches2, skipList);
		writeRuleSetSnp(outputDir, ruleSetSnps1, ruleSetSnps2);
		
		// Uses the first allele of each hapAmb group as that group's representative.
		List<List<DiploidType>> DiploidAmbs = buildDiploidMap(typeMatches1, exons1, ruleSetSnps1, typeMatches2, exons2, ruleSetSnps2, hapAmb);
		
		
		System.out.println("All sequence:"+sequenceMap1.size()+" "+sequenceMap2.size());
		System.out.println("Empty sequence:"+skipList.size());
		for(String type : skipList){
			System.out.println(type);
		}
		
		System.out.println("Hap sequences:"+hapAmb.size());
		for(List<String> haps : hapAmb){
			System.out.println(constructHapName(haps)+" : "+haps);
			// Only multi-allele groups get their backbone coverage printed, one start-end pair per
			// file, so the spans that limited the comparison can be checked.
			if(haps.size()>1){
				for(String type : haps){
					System.out.println(
							"\t"+
							exons1.get(type).getBackboneStart()+"-"+exons1.get(type).getBackboneEnd()+" "+
							exons2.get(type).getBackboneStart()+"-"+exons2.get(type).getBackboneEnd());
				}
			}
		}
		System.out.println("DiploidAmbs sequences:"+DiploidAmbs.size());
		for(List<DiploidType> diploids : DiploidAmbs){
			for(DiploidType diploidType : diploids){
				System.out.print(diploidType.toString()+"\t");
			}
			System.out.print("\n");
		}
	}

	/**
	 * Writes one line per rule position, position then tab then stored value, first file then
	 * second, each in substitution, insertion, deletion order. The value is the template base for
	 * substitutions and deletions and '-' for insertions, as stored by compareToTemplate.
	 */
	private static void writeRuleSetSnp(File outputDir,
			RuleSetSnps ruleSetSnps1, RuleSetSnps ruleSetSnps2) {
		
		StringBuilder builder = new StringBuilder();
		
		for(Integer pos : ruleSetSnps1.getRuleSetSubstitutionSnp().keySet()){
			builder.append(pos).append("\t").append(ruleSetSnps1.getRuleSetSubstitutionSnp().get(pos).genotype).append("\n");
		}
		for(Integer pos : ruleSetSnps1.getRuleSetInsertionSnp().keySet()){
			builder.append(pos).append("\t").append(ruleSetSnps1.getRuleSetInsertionSnp().get(pos).genotype).append("\n");
		}
		for(Integer pos : ruleSetSnps1.getRuleSetDeletionSnp().keySet()){
			builder.append(pos).append("\t").append(ruleSetSnps1.getRuleSetDeletionSnp().get(pos).genotype).append("\n");
		}
		
		for(Integer pos : ruleSetSnps2.getRuleSetSubstitutionSnp().keySet()){
			builder.append(pos).append("\t").append(ruleSetSnps2.getRuleSetSubstitutionSnp().get(pos).genotype).append("\n");
		}
		for(Integer pos : ruleSetSnps2.getRuleSetInsertionSnp().keySet()){
			builder.append(pos).append("\t").append(ruleSetSnps2.getRuleSetInsertionSnp().get(pos).genotype).append("\n");
		}
		for(Integer pos : ruleSetSnps2.getRuleSetDeletionSnp().keySet()){
			builder.append(pos).append("\t").append(ruleSetSnps2.getRuleSetDeletionSnp().get(pos).genotype).append("\n");
		}
		
		FileManager.writeTextFile(new File(outputDir, "ruleSetSnp.txt"), builder.toString(), true);
	}

	/**
	 * Writes each allele's variant records from both files, one per line: allele, position,
	 * genotype written twice (so 'A' becomes 'AA'), match type and deletion count. Every allele
	 * key of typeMatches1 must also be a key of typeMatches2.
	 */
	private static void writeMatch(File outputDir,
			Map<String, List<Match>> typeMatches1,
			Map<String, List<Match>> typeMatches2, List<String> skipList) {

		StringBuilder builder = new StringBuilder();
		
		for(String type : typeMatches1.keySet()){
			for(Match match : typeMatches1.get(type)){
				builder.append(type).append("\t");
				builder.append(match.getPosition()).append("\t");
				builder.append(match.genotype).append(match.genotype).append("\t");
				builder.append(match.getMatchType()).append("\t");
				builder.append(match.getDeletionCount()).append("\n");
			}
			for(Match match : typeMatches2.get(type)){
				builder.append(type).append("\t");
				builder.append(match.getPosition()).append("\t");
				builder.append(match.genotype).append(match.genotype).append("\t");
				builder.append(match.getMatchType()).append("\t");
				builder.append(match.getDeletionCount()).append("\n");
			}
		}
		
		FileManager.writeTextFile(new File(outputDir, "match.txt"), builder.toString(), true);
	}

	/**
	 * Writes two lines per non-skipped allele, one per file: allele, exon label, allele start and
	 * end, backbone start and end. Allele coordinates are 0-based inclusive positions in the
	 * concatenated sequence written to sequence.txt, so the second exon is shifted by the first
	 * exon's length; backbone coordinates are 1-based inclusive.
	 */
	private static void writeExon(File outputDir, Map<String, Exon> exons1,
			Map<String, Exon> exons2, List<String> skipList) {
		StringBuilder builder = new StringBuilder();
		
		for(String type : exons1.keySet()){
			if(skipList.contains(type)) continue;
			
			builder.append(type).append("\t").append(EXON2).append("\t");
			// An allele end of 0 means no bases in this exon, so 0 and 0 are written instead of an
			// end of -1.
			if(exons1.get(type).getAlleleEnd() == 0){
				builder.append(0).append("\t").append(0).append("\t");
			}else{
				// alleleStart is 0 from findExon, so for a 270-base exon this writes 0 and 269.
				builder.append(exons1.get(type).getAlleleStart()).append("\t").append(exons1.get(type).getAlleleEnd()-1).append("\t");
			}
			
			// Backbone start is stored 0-based and the end exclusive, so adding 1 to the start
			// gives 1-based inclusive bounds; an uncovered exon stored as 0,0 comes out as 1 and
			// 1.
			builder.append(exons1.get(type).getBackboneStart()+1).append("\t").append(Math.max(1, exons1.get(type).getBackboneEnd())).append("\t");
			builder.append("\n");
			
			builder.append(type).append("\t").append(EXON3).append("\t");
			if(exons2.get(type).getAlleleEnd() == 0){
				builder.append(0).append("\t").append(0).append("\t");
			}else{
				// Offsets by the first exon's length: with a 270-base first exon and a 276-base
				// second, this writes 270 and 545.
				builder.append(exons2.get(type).getAlleleStart()+exons1.get(type).getAlleleEnd()).append("\t").append(Math.max(0, exons2.get(type).getAlleleEnd()+exons1.get(type).getAlleleEnd()-1)).append("\t");
			}
			
			
			builder.append(exons2.get(type).getBackboneStart()+1).append("\t").append(Math.max(1, exons2.get(type).getBackboneEnd())).append("\t");
			builder.append("\n");
		}
		
		FileManager.writeTextFile(new File(outputDir, "exon.txt"), builder.toString(), true);
	}

	/**
	 * Writes one line per non-skipped allele: name, tab, then the first-file sequence directly
	 * followed by the second-file sequence, both already stripped of '*'. A key missing from
	 * sequenceMap2 makes StringBuilder append the text null.
	 */
	private static void writeSequence(File outputDir,
			Map<String, String> sequenceMap1, Map<String, String> sequenceMap2,
			List<String> skipList) {
		
		StringBuilder builder = new StringBuilder();
		
		for(String type : sequenceMap1.keySet()){
			if(skipList.contains(type)) continue;
			builder.append(type).append("\t").append(sequenceMap1.get(type)).append(sequenceMap2.get(type)).append("\n");
		}
		
		FileManager.writeTextFile(new File(outputDir, "sequence.txt"), builder.toString(), true);
	}

	/**
	 * Groups allele pairs that look identical: each pair not yet grouped collects every later
	 * ungrouped pair that isSameDiploid accepts, and only groups with two or more pairs are
	 * returned. The outer loop stops one short of the end because the last pair can only join an
	 * earlier group.
	 */
	private static List<List<DiploidType>> buildDiploidMap(
			Map<String, List<Match>> typeMatches1, Map<String, Exon> exons1, RuleSetSnps ruleSetSnps1,
			Map<String, List<Match>> typeMatches2, Map<String, Exon> exons2, RuleSetSnps ruleSetSnps2, List<List<String>> hapAmb) {
		List<List<DiploidType>> DiploidAmbs = new ArrayList<List<DiploidType>>();
		
		List<DiploidType> diploidTypes = buildDiploidTypes(typeMatches1, exons1, ruleSetSnps1, typeMatches2, exons2, ruleSetSnps2, hapAmb);
	
		System.out.println("diploidTypes "+ diploidTypes.size());
		
		DiploidType diploidType1 = null;
		DiploidType diploidType2 = null;
		List<DiploidType> matchedList = new ArrayList<DiploidType>();
		for(int i = 0; i < diploidTypes.size()-1; i++){
			diploidType1 = diploidTypes.get(i);
			if(matchedList.contains(diploidType1))continue;
			List<DiploidType> amb = new ArrayList<DiploidType>();
			amb.add(diploidType1);
			for(int j = i+1; j < diploidTypes.size(); j++){
				diploidType2 = diploidTypes.get(j);
				if(matchedList.contains(diploidType2))continue;
				System.out.println("Compare " + diploidType1.toString() +" "+diploidType2.toString());
				if(isSameDiploid(diploidType1, diploidType2, ruleSetSnps1, ruleSetSnps2)){
					amb.add(diploidType2);
				}
			}
			if(amb.size()>1){
				DiploidAmbs.add(amb);
			}
			// Singletons are marked as well, so no pair is ever placed in two groups.
			matchedList.addAll(amb);
		}
		
		return DiploidAmbs;
	}

	/**
	 * Checks all six rule maps without stopping at the first difference, so the differing
	 * positions of each map are printed.
	 */
	private static boolean isSameDiploid(final DiploidType diploidType1, final DiploidType diploidType2,
			RuleSetSnps ruleSetSnps1, RuleSetSnps ruleSetSnps2) {
		boolean isSame = true;
		if(!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps1.getRuleSetSubstitutionSnp()))isSame = false;
		if(!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps1.getRuleSetInsertionSnp()))isSame = false;
		if(!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps1.getRuleSetDeletionSnp()))isSame = false;
		
		if(!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps2.getRuleSetSubstitutionSnp()))isSame = false;
		if(!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps2.getRuleSetInsertionSnp()))isSame = false;
		if(!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps2.getRuleSetDeletionSnp()))isSame = false;
		
		return isSame;
	}
	
	/**
	 * Positions are 1-based and the exon is (backboneStart, backboneEnd], so the exon's last base
	 * is in range.
	 */
	private static boolean isInRange(Integer position, List<Exon> exons) {
		for(Exon exon : exons){
			if(position > exon.getBackboneStart()&&position <= exon.getBackboneEnd())return true;
		}
		return false;
	}

	/**
	 * For each rule position, reduces each pair to an unordered two-letter genotype via combine
	 * and compares the two. An allele with no record there carries the reference and shows as 'B';
	 * one whose coverage misses the position shows as '*'. Example: pair one has T and no record,
	 * pair two has no record and T; both give 'BT', so they agree.
	 */
	private static boolean isSameDiploidMatches(final DiploidType diploidType1, final DiploidType diploidType2,
			Map<Integer, Match> ruleSnp) {
		
		boolean isSame = true;
		Match match = null;
		Match match1Hap1 = null;
		Match match1Hap2 = null;
		Match match2Hap1 = null;
		Match match2Hap2 = null;
		
		List<Integer> diffPos = new ArrayList<Integer>();
		for(Integer position : ruleSnp.keySet()){
			match = ruleSnp.get(position);
			match1Hap1 = findMatch(diploidType1.getMatches1(), match);
			match1Hap2 = findMatch(diploidType1.getMatches2(), match);
			match2Hap1 = findMatch(diploidType2.getMatches1(), match);
			match2Hap2 = findMatch(diploidType2.getMatches2(), match);
			
			// positions outside the covered exons are treated as unknown
			if(!isInRange(position, diploidType1.getExons1()))
				match1Hap1 = new Match("*", position, match.getMatchType(), 0);
			if(!isInRange(position, diploidType1.getExons2()))
				match1Hap2 = new Match("*", position, match.getMatchType(), 0);
			if(!isInRange(position, diploidType2.getExons1()))
				match2Hap1 = new Match("*", position, match.getMatchType(), 0);
			if(!isInRange(position, diploidType2.getExons2()))
				match2Hap2 = new Match("*", position, match.getMatchType(), 0);
			if(!combine(match1Hap1, match1Hap2).equals(combine(match2Hap1, match2Hap2))){
				diffPos.add(position);
				isSame = false;	
				continue;
			}
		}
		if(diffPos.size()>0){
			System.out.println("---diploid different pos "+diffPos);
		}
		return isSame;
	
	}
	/**
	 * Orders the two characters by char code so the result does not depend on which haplotype
	 * comes first; a null match becomes 'B'. Genotypes are single characters as built by
	 * compareToTemplate, so only charAt(0) is read.
	 */
	private static String combine(Match match1Hap1, Match match1Hap2) {
		
		char allele1= 'B';
		char allele2 = 'B';
		String ret = null;
		
		if(match1Hap1 != null){
			allele1 = match1Hap1.getGenotype().charAt(0);
		}
		if(match1Hap2 != null){
			allele2 = match1Hap2.getGenotype().charAt(0);
		}
		
		if(allele1 > allele2){
			ret = String.valueOf(allele2)+allele1;
		}else{
			ret = String.valueOf(allele1)+allele2;
		}
		
		return ret;
	}

	/**
	 * Builds one pair for every unordered combination of haplotype groups, including a group with
	 * itself since j starts at i, so n groups give n(n+1)/2 pairs; 3 groups give 6. Each side uses
	 * its group's first allele, with its matches from both files in one list and its two exon
	 * spans in file order.
	 */
	private static List<DiploidType> buildDiploidTypes(
			Map<String, List<Match>> typeMatches1, Map<String, Exon> exons1,
			RuleSetSnps ruleSetSnps1,
			Map<String, List<Match>> typeMatches2,
			Map<String, Exon> exons2, RuleSetSnps ruleSetSnps2,
			List<List<String>> hapAmb){
		
		List<DiploidType> diploidTypes = new ArrayList<DiploidType>();
		
		DiploidType diploidType = null;
		for(int i = 0; i < hapAmb.size(); i++){
			List<String> hap1 = hapAmb.get(i);
			for(int j = i; j < hapAmb.size(); j++){
				List<String> hap2 = hapAmb.get(j);
				
				diploidType = new DiploidType();
				diploidType.setHap1(constructHapName(hap1));
				diploidType.setHap2(constructHapName(hap2));
				
				// matches1 is the list stored in typeMatches1 itself, so the second file's matches
				// are appended to it in place.
				List<Match>  matches1 = typeMatches1.get(hap1.get(0));
				matches1.addAll(typeMatches2.get(hap1.get(0)));
				diploidType.setMatches1(matches1);
				
				List<Match>  matches2 = typeMatches1.get(hap2.get(0));
				matches2.addAll(typeMatches2.get(hap2.get(0)));
				diploidType.setMatches2(matches2);
				
				List<Exon> exonHap1 = new ArrayList<Exon>();
				exonHap1.add(exons1.get(hap1.get(0)));
				exonHap1.add(exons2.get(hap1.get(0)));
				diploidType.setExons1(exonHap1);
				
				List<Exon> exonHap2 = new ArrayList<Exon>();
				exonHap2.add(exons1.get(hap2.get(0)));
				exonHap2.add(exons2.get(hap2.get(0)));
				diploidType.setExons2(exonHap2);
				
				diploidTypes.add(diploidType);
			}
		}
		
		return diploidTypes;
	}

	/**
	 * Joins a group into one label: the first allele name in full, then '/' and, for each other
	 * member, the text between its first and second '*'. Example: A*01 and A*02 give A*01/02. Each
	 * later name needs a '*', or split yields one element and index 1 throws.
	 */
	private static String constructHapName(List<String> hap) {
		if(hap.size()==1){
			return hap.get(0);
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append(hap.get(0));
		for(int i = 1; i < hap.size(); i++){
			builder.append("/");
			builder.append(hap.get(i).split("\\*")[1]);
		}
		
		return builder.toString();
	}

	/**
	 * Walks alleles in the first file's order and puts each one not yet placed into a group with
	 * every later allele that matches it in both files. Alleles with no coverage in either file go
	 * to skipList; alleles covered in only one file get a group of their own without comparison.
	 * Needs at least one allele, since the last one is read from types.length-1.
	 */
	private static void buildHaploidMap(
			Map<String, List<Match>> typeMatches1, Map<String, Exon> exons1,
			RuleSetSnps ruleSetSnps1,
			Map<String, List<Match>> typeMatches2,
			Map<String, Exon> exons2, RuleSetSnps ruleSetSnps2,
			List<String> skipList,
			List<List<String>> hapAmb) {
		
		Object[] types = exons1.keySet().toArray();
		List<String> matchesList = new ArrayList<String>();
		List<Match> matchI1 = null;
		List<Match> matchI2 = null;
		List<Match> matchJ1 = null;
		List<Match> matchJ2 = null;
		String type1 = null;
		String type2 = null;
		// Stops before the last allele, which has no later one to compare with; it is handled
		// after the loop.
		for(int i = 0; i < types.length-1; i++){
			type1 = (String) types[i];
			if(matchesList.contains(type1))continue;
			if(skipList.contains(type1))continue;
			
			// All zeros in both files is the marker findExon returns for a sequence made only of
			// '*'.
			if(exons1.get(type1).getBackboneStart()==0 && exons1.get(type1).getBackboneEnd()==0 &&
					exons2.get(type1).getBackboneStart()==0 && exons2.get(type1).getBackboneEnd()==0){
				skipList.add(type1);
				continue;
			}
			
			// && binds tighter than ||, so this is true when exactly one file is uncovered, the
			// both-uncovered case having been caught above.
			if(exons1.get(type1).getBackboneStart()==0 && exons1.get(type1).getBackboneEnd()==0 ||
					exons2.get(type1).getBackboneStart()==0 && exons2.get(type1).getBackboneEnd()==0){
				List<String> tmp = new ArrayList<String>();
				tmp.add(type1);
				hapAmb.add(tmp);
				matchesList.add(type1);
				continue;
			}
			
			List<String> sameTypes = new ArrayList<String>();
			sameTypes.add(type1);
			matchI1 = typeMatches1.get(type1);
			matchI2 = typeMatches2.get(type1);
			for(int j = i+1; j < types.length; j++){
				type2 = (String) types[j];
				if(matchesList.contains(type2))continue;
				if(skipList.contains(type2))continue;
				
				// A later allele with no sequence is added to skipList here, so the outer loop
				// will pass over it.
				if(exons1.get(type2).getBackboneStart()==0 && exons1.get(type2).getBackboneEnd()==0 &&
						exons2.get(type2).getBackboneStart()==0 && exons2.get(type2).getBackboneEnd()==0){
					skipList.add(type2);
					continue;
				}
				
				matchJ1 = typeMatches1.get(type2);
				matchJ2 = typeMatches2.get(type2);
				// Both files must agree for the alleles to share a group; rule positions from each
				// file are checked against that file's matches and coverage.
				if(!isAllSameMatches(matchI1, matchJ1, exons1.get(type1), exons1.get(type2), ruleSetSnps1))continue;
				
				if(!isAllSameMatches(matchI2, matchJ2, exons2.get(type1), exons2.get(type2), ruleSetSnps2))continue;
				
				System.out.println("same");
				
				sameTypes.add(type2);
			}
			
			// type1 heads its own list, so the group is never empty and every member is marked as
			// placed.
			hapAmb.add(sameTypes);
			matchesList.addAll(sameTypes);
		}
		
		// The last allele gets a group of its own only if earlier passes neither grouped nor
		// skipped it.
		String lastType = (String) types[types.length-1];
		if(!matchesList.contains(lastType)&&!skipList.contains(lastType)){
			List<String> tmp = new ArrayList<String>();
			tmp.add(lastType);
			hapAmb.add(tmp);
		}
		
	}

	/**
	 * Runs all three rule maps even after a difference is found, so every differing position is
	 * printed.
	 */
	private static boolean isAllSameMatches(List<Match> matchesA,
			List<Match> matchesB, Exon exonA, Exon exonB,
			RuleSetSnps ruleSetSnps) {
		boolean isSame = true;
		
		// When one side has no coverage in this file and the starts differ, the alleles count as
		// different, since no position lies in both spans. Example: spans (0,0) and (5,270)
		// differ; two (0,0) spans pass this test.
		if((exonA.getBackboneStart()==0 && exonA.getBackboneEnd()==0||
				exonB.getBackboneStart()==0 && exonB.getBackboneEnd()==0)&&
				exonA.getBackboneStart() != exonB.getBackboneStart())
			isSame = false;
		
		if(!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetSubstitutionSnp()))isSame= false;
		if(!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetInsertionSnp()))isSame= false;
		if(!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetDeletionSnp()))isSame= false;
		
		return isSame;
	}

	/**
	 * A position where only one allele has a record counts as a difference, since the other
	 * carries the reference there; records on both sides must agree on genotype and deletion
	 * count; no record on either side agrees.
	 */
	private static boolean isSameMatches(List<Match> matchesA,
			List<Match> matchesB, Exon exonA, Exon exonB,
			Map<Integer, Match> matches) {
		boolean isSame = true;
		Match match = null;
		Match match1 = null;
		Match match2 = null;
		List<Integer> diffPos = new ArrayList<Integer>();
		for(Integer position : matches.keySet()){
			match = matches.get(position);
			
			// A rule position is compared only when it lies inside both exons; elsewhere
			// the two types are not told apart.
			if(position > exonA.getBackboneStart()&&position <= exonA.getBackboneEnd() &&
					position > exonB.getBackboneStart()&& position <= exonB.getBackboneEnd()){
				match1 = findMatch(matchesA, match);
				match2 = findMatch(matchesB, match);
				if(match1!=null&&match2!=null) {
					if(!(match1.getGenotype().equals(match2.getGenotype()) && match1.getDeletionCount() == match2.getDeletionCount())){
						diffPos.add(position);
						isSame = false;
					}
				}else if(match1!=null&&match2== null||
						match1==null&&match2!= null){
					diffPos.add(position);
					isSame = false;
				}
			}
		}
		if(diffPos.size()>0){
			System.out.println("--- different pos "+diffPos);
		}
		return isSame;
	}

	/**
	 * Linear scan returning the record with the same position and match type, or null. It stops at
	 * the first record past the position, so it relies on ascending position order, which
	 * compareToTemplate produces by walking the alignment left to right.
	 */
	private static Match findMatch(List<Match> matches, Match match) {
		for(int i = 0; i < matches.size(); i++){
			if(matches.get(i).getPosition() > match.getPosition()){
				return null;
			}else if(matches.get(i).getPosition() == match.getPosition()&&
					match.getMatchType().equals(matches.get(i).getMatchType()) ){
				return matches.get(i);
			}
		}
		return null;
	}

	/**
	 * Collects the reference row: alignment lines whose first sequence chunk holds no '-' or '*',
	 * joined across all blocks with their '.' gap columns kept, so column indices line up with the
	 * allele rows. Each DLA line needs at least one chunk after its name.
	 */
	private static String getTemplateSeq(String[] lines) {
		StringBuilder stringBuilder = new StringBuilder();
		String[] data = null;
		for(String line : lines){
			if(!line.trim().startsWith(DLA))continue;
			data = line.trim().split("\\s+");
			// Allele rows mark identity with '-' and unknown bases with '*', so a chunk with
			// neither is taken as the reference.
			if(data[1].trim().indexOf("-")>=0 || data[1].trim().indexOf("*")>= 0)continue;
			for(int i = 1; i < data.length; i++){
				stringBuilder.append(data[i].trim());
			}
		}
		System.out.println("Size of template: "+stringBuilder.toString().length());
		System.out.println(stringBuilder.toString() );
		return stringBuilder.toString();
	}

	/**
	 * Builds each allele's aligned row by appending its upper-cased chunks from every block in
	 * file order, then hands the rows to formatSeqences, which fills typeMatches, exons and
	 * ruleSetSnps and returns the stripped sequences. Returns null when the template cannot be
	 * found on the backbone.
	 */
	private static Map<String, String> parseAlignmentFile(
			File fastaAlignmentFile, String backboneSeq, 
			Map<String, List<Match>> typeMatches, Map<String, Exon> exons, RuleSetSnps ruleSetSnps) {
		Map<String, String> sequenceMap = new LinkedHashMap<String, String>();
		
		String[] lines = FileManager.readTextFile(fastaAlignmentFile).split("\n");
		
		String[] data = null;
		String hapType = null;
		String sequence = null;
		
		String templateSeq = getTemplateSeq(lines);
		
		for(String line : lines){
			if(!line.trim().startsWith(DLA))continue;
			data = line.trim().split("\\s+");
			// the template line is the one without '-' or '*'
			if(data[1].trim().indexOf("-")<0 && data[1].trim().indexOf("*")< 0)continue;
		
			hapType = data[0];
			// An allele name repeated in a later block continues its row, so rows stay column for
			// column with the template.
			if(sequenceMap.containsKey(hapType)){
				sequence = sequenceMap.get(hapType);
			}else{
				sequence = "";
			}
			for(int i = 1; i < data.length; i++){
				sequence += data[i].trim().toUpperCase();
			}
			
			sequenceMap.put(hapType, sequence);
		}
		
		for(String h : sequenceMap.keySet()){
			System.out.println(h+"\t"+sequenceMap.get(h));
		}
		
		Map<String, String> formatedSequenceMap = formatSeqences(sequenceMap, backboneSeq, templateSeq, typeMatches, exons, ruleSetSnps);
		
		return formatedSequenceMap;
	}

	/**
	 * Locates the ungapped template on the backbone by its first occurrence, giving the 0-based
	 * offset used for every position in this file. Each allele then gets a fresh match list, its
	 * rebuilt sequence and its coverage. ruleSetSnps is shared by all alleles of the file, so it
	 * ends as the union of every variant position any allele shows.
	 */
	private static Map<String, String> formatSeqences(Map<String, String> sequenceMap, String backboneSeq, String templateSeq, Map<String, List<Match>> typeMatches, Map<String, Exon> exons, RuleSetSnps ruleSetSnps) {
		
		String newTemplate = templateSeq.replaceAll("\\.", "").trim();
		// Dots are gap columns where only some alleles carry inserted bases; removing them lets
		// the template match the backbone base for base.
		int backboneStart = backboneSeq.trim().indexOf(newTemplate);
		Map<String, String> formatedSequenceMap = new LinkedHashMap<String, String>();
		if(backboneStart <0){
			System.out.println("ERROR can't find template seq on backbone \n\n"+newTemplate+"\n"+backboneSeq);
			return null;
		}else{
			System.out.println(backboneStart);
		}
		
		String fullSeq = null;
		for(String type : sequenceMap.keySet()){
			System.out.println("--------------"+type+"--------------");
			String sequence = sequenceMap.get(type);
			
			typeMatches.put(type, new ArrayList<Match>());
			
			StringBuilder builder = new StringBuilder();
			
			fullSeq = compareToTemplate(templateSeq, backboneStart, typeMatches, ruleSetSnps, type, sequence, builder);
			
			exons.put(type, findExon(fullSeq, templateSeq, backboneStart));
			
			formatedSequenceMap.put(type, fullSeq.replaceAll("\\*", ""));
			
			System.out.println("Exon " +
					"bbstart="+exons.get(type).getBackboneStart()+", " +
					"bbend="+exons.get(type).getBackboneEnd()+", " +
					"alstart="+exons.get(type).getAlleleStart()+", " +
					"alend="+exons.get(type).getAlleleEnd()
					);
			
		}
		
		System.out.println("<<<<<<<<<rule set snp>>>>>>>>>>>>>>>");
		System.out.println("ruleSetSubstitutionSnp="+ruleSetSnps.getRuleSetSubstitutionSnp().size());
		for(Match match : ruleSetSnps.getRuleSetSubstitutionSnp().values()){
			System.out.println("\t"+match.getPosition()+" "+match.genotype );
		}
		System.out.println("ruleSetInsertionSnp="+ruleSetSnps.getRuleSetInsertionSnp().size());
		for(Match match : ruleSetSnps.getRuleSetInsertionSnp().values()){
			System.out.println("\t"+match.getPosition()+" "+match.genotype );
		}
		System.out.println("ruleSetDeletionSnp="+ruleSetSnps.getRuleSetDeletionSnp().size());
		for(Match match : ruleSetSnps.getRuleSetDeletionSnp().values()){
			System.out.println("\t"+match.getPosition()+" "+match.genotype );
		}
		
		return formatedSequenceMap;
	}

	/**
	 * Turns an allele's rebuilt sequence into coverage: the template's span on the backbone
	 * (0-based start, exclusive end) trimmed by leading and trailing '*', with allele bounds 0 to
	 * the number of known bases. '*' inside the sequence is not trimmed. Each '*' stands for one
	 * non-gap template column, since compareToTemplate writes nothing for '*' in a gap column, so
	 * the counts map one to one onto backbone bases.
	 */
	private static Exon findExon(String fullSeq, String templateSeq, int backboneStart) {
		String newTemplate = templateSeq.replaceAll("\\.", "");
		int backboneEnd = backboneStart+newTemplate.length();
		// No unknown bases: the whole template span is covered and every character is an allele
		// base.
		if(fullSeq.indexOf('*')<0){
			return new Exon(backboneStart, backboneEnd, 0, fullSeq.length());
		}
		
		String newFullSeq = fullSeq.replaceAll("\\*", "");
		
		if(newFullSeq.trim().length() == 0){
			System.out.println("WARNING missing whole sequence");
			// All four zeros is the no-coverage marker tested by buildHaploidMap and
			// isAllSameMatches.
			return new Exon(0, 0, 0, 0);
		}
		
		// endDiff counts trailing '*'. Example: fullSeq "**ACGT*" gives newFullSeq "ACGT", a start
		// shift of 2 and endDiff 1, so backbone start+2 and end-1.
		int startDiff = fullSeq.length()-fullSeq.replaceAll("^\\*+", "").length();
		int endDiff = fullSeq.length()-fullSeq.replaceAll("\\*+$", "").length();
		return new Exon(
				backboneStart+startDiff, 
				backboneEnd-endDiff, 
				0, 
				newFullSeq.length());
	}

	/**
	 * Walks template and allele row column by column, appending the allele's bases to builder and
	 * recording a Match for each difference. offset counts template gap columns passed so far, so
	 * pos+i-offset is the 0-based backbone index of a template base and adding 1 makes it 1-based.
	 * Example: pos 100, column 5, two gap columns before it gives a substitution at 100+5+1-2 =
	 * 104. The allele row must be at least as long as the template.
	 */
	private static String compareToTemplate(String templateSeq, int pos,
			Map<String, List<Match>> typeMatches,
			RuleSetSnps ruleSetSnps, String type, String sequence, StringBuilder builder) {
		int backboneIndex;
		int offset = 0;
		for(int i = 0; i < templateSeq.length(); i++){
			
			// Gap column: a base here is an insertion, placed at the 1-based position of the
			// template base just before it, because the index without +1 is one less than a base's
			// 1-based index. Example: pos 100, column 3, no earlier gaps gives 103, the position
			// of column 2.
			if(templateSeq.charAt(i)=='.'){
				if(sequence.charAt(i)=='.' || sequence.charAt(i)=='*'){
					//no inserted base in this sequence
				}else if(sequence.charAt(i) == '-'){
					System.out.println("ERROR ------------ ");
				}else{
					builder.append(sequence.charAt(i));
					backboneIndex = pos+i-offset;
					// Here and in the two branches below, only the first allele to vary at a
					// position creates the rule entry; its value is '-' for insertions and the
					// template base otherwise, so it does not depend on which allele came first.
					if(!ruleSetSnps.getRuleSetInsertionSnp().containsKey(backboneIndex)){
						ruleSetSnps.getRuleSetInsertionSnp().put(backboneIndex, new Match(String.valueOf('-'), backboneIndex, INSERTION, 0));
					}
					typeMatches.get(type).add(new Match(String.valueOf(sequence.charAt(i)), backboneIndex, INSERTION, 0));
				}
				// Counted whether or not a base is inserted, because the gap column exists in
				// every row.
				offset++;
			}else{
				// '-' means the same as the template, so the template base is used.
				if(sequence.charAt(i)=='-'){
					builder.append(templateSeq.charAt(i));
				}else if(sequence.charAt(i)=='.'){
					// A '.' against a template base is a deletion: nothing is appended, and the
					// record holds '-' with a deletion count of 1.
					backboneIndex = pos+i+1-offset;
					if(!ruleSetSnps.getRuleSetDeletionSnp().containsKey(backboneIndex)){
						ruleSetSnps.getRuleSetDeletionSnp().put(backboneIndex, new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, DELETION, 1));
					}
					typeMatches.get(type).add(new Match(String.valueOf('-'), backboneIndex, DELETION, 1));
				}else if(sequence.charAt(i)=='*'){
					// '*' is an unknown base and is kept so findExon can trim leading and trailing
					// unknown bases.
					builder.append(sequence.charAt(i));
				}else{
					// Any other character differs from the template and is recorded as a
					// substitution.
					builder.append(sequence.charAt(i));
					backboneIndex = pos+i+1-offset;
					if(!ruleSetSnps.getRuleSetSubstitutionSnp().containsKey(backboneIndex)){
						ruleSetSnps.getRuleSetSubstitutionSnp().put(backboneIndex, new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, SUBSTITUTION, 0));
					}
					typeMatches.get(type).add(new Match(String.valueOf(sequence.charAt(i)), backboneIndex, SUBSTITUTION, 0));
				}
			}
		}
		System.out.println("Sequence :");
		System.out.println(templateSeq);
		System.out.println(sequence);
		System.out.println(builder.toString());
		System.out.println("Type matches: "+typeMatches.get(type).size());
		for(Match match : typeMatches.get(type)){
			System.out.println("\t"+match.getPosition()+" "+match.getMatchType()+" "+match.getGenotype()+" "+match.getDeletionCount());
		}
		
		return builder.toString();
	}

	/**
	 * Treats the first line as the header and joins every later line, trimmed, so the file should
	 * hold a single record.
	 */
	private static String getSequenceFromFasta(File fasta) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i = 1; i < lines.length; i++)
			seq.append(lines[i].trim());
		return seq.toString();
	}
}
