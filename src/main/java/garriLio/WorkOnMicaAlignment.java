/*
 * Reads four MICA alignment files, labelled exons 2 to 5 in the output, and places every allele
 * row on one shared backbone sequence. It then writes each allele's sequence, its exon
 * coordinates, its variant calls and the variant positions that tell alleles apart.
 * parseAlignmentFile finds the fully spelled template row and locates it on the backbone. It hands
 * each allele row to compareToTemplate, which records the allele's own matches and adds each newly
 * seen position to that file's RuleSetSnps; findExon then works out which backbone range the
 * allele covers. buildHaploidMap groups alleles that agree at every rule-set position inside the
 * ranges both cover and fills the skip list, which writeSequence and writeExon read, so those
 * writers must run after it.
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
 * All working state is passed through method arguments; the static fields only serve as labels.
 */
public class WorkOnMicaAlignment {

	/**
	 * Prefix that marks an alignment row; template and allele rows are read only when they start
	 * with it.
	 */
	public static String MICA="MICA";
	/**
	 * Match-type labels; findMatch compares them with equals, so a call pairs only with another of
	 * the same kind.
	 */
	public static String SUBSTITUTION="SUBSTITUTION";
	public static String INSERTION="INSERTION";
	public static String DELETION="DELETION";
	
	/**
	 * Labels written in the second column of exon.txt for the first to fourth alignment file, in
	 * that order.
	 */
	public static String EXON2="2";
	public static String EXON3="3"; 
	public static String EXON4="4";
	public static String EXON5="5";
	

	/**
	 * Expects six arguments in order: four alignment files, the backbone FASTA and the output
	 * directory. With fewer, args access throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception{
		
		File fastaAlignmentFile1 = new File(args[0]);
		File fastaAlignmentFile2 = new File(args[1]);
		File fastaAlignmentFile3 = new File(args[2]);
		File fastaAlignmentFile4 = new File(args[3]);
		File backboneFile = new File(args[4]);
		File outputDir = new File(args[5]);
		
		// All four files are placed on this same backbone, so their positions share one coordinate
		// system.
		String backboneSeq=getSequenceFromFasta(backboneFile);
		
		// Each file gets its own matches, exons and rule set; parseAlignmentFile fills them as
		// side effects rather than returning them.
		Map<String, List<Match>> typeMatches1= new HashMap<String, List<Match>>();
		Map<String, Exon> exons1= new LinkedHashMap<>();
		RuleSetSnps ruleSetSnps1= new RuleSetSnps();
		
		Map<String, List<Match>> typeMatches2= new HashMap<String, List<Match>>();
		Map<String, Exon> exons2= new LinkedHashMap<>();
		RuleSetSnps ruleSetSnps2= new RuleSetSnps();
		
		Map<String, List<Match>> typeMatches3= new HashMap<String, List<Match>>();
		Map<String, Exon> exons3= new LinkedHashMap<>();
		RuleSetSnps ruleSetSnps3= new RuleSetSnps();
		
		Map<String, List<Match>> typeMatches4= new HashMap<String, List<Match>>();
		Map<String, Exon> exons4= new LinkedHashMap<>();
		RuleSetSnps ruleSetSnps4= new RuleSetSnps();
	
		
		// The returned maps keep file row order, and the key order of exons1 later decides which
		// allele heads each group.
		Map<String, String> sequenceMap1= parseAlignmentFile(fastaAlignmentFile1, backboneSeq,typeMatches1,exons1, ruleSetSnps1);
		Map<String, String> sequenceMap2= parseAlignmentFile(fastaAlignmentFile2, backboneSeq,typeMatches2,exons2, ruleSetSnps2);
		Map<String, String> sequenceMap3= parseAlignmentFile(fastaAlignmentFile3, backboneSeq,typeMatches3,exons3, ruleSetSnps3);
		Map<String, String> sequenceMap4= parseAlignmentFile(fastaAlignmentFile4, backboneSeq,typeMatches4,exons4, ruleSetSnps4);
		
		
		// buildHaploidMap fills both lists: skipList with alleles lacking the first two segments,
		// hapAmb with groups of alleles that agree at every compared position.
		List<String> skipList= new ArrayList<>();
		List<List<String>> hapAmb= new ArrayList<List<String>>();
		buildHaploidMap(typeMatches1, exons1,ruleSetSnps1, typeMatches2, exons2,ruleSetSnps2,typeMatches3, exons3,ruleSetSnps3,typeMatches4, exons4,ruleSetSnps4,skipList,hapAmb);
		
		// Only the sequence and exon output leave out skipped alleles; the match and rule-set
		// output list everything.
		writeSequence(outputDir,sequenceMap1,sequenceMap2,sequenceMap3,sequenceMap4,skipList);
		writeExon(outputDir,exons1,exons2,exons3,exons4,skipList);
		writeMatch(outputDir,typeMatches1,typeMatches2,typeMatches3,typeMatches4,skipList);
		writeRuleSetSnp(outputDir,ruleSetSnps1,ruleSetSnps2,ruleSetSnps3,ruleSetSnps4);
		
		
		System.out.println("All sequence:"+ sequenceMap1.size() +" "+sequenceMap2.size() +" "+sequenceMap3.size() +" "+sequenceMap4.size());
		System.out.println("Empty sequence:"+ skipList.size());
		for(String type: skipList) {
			System.out.println(type);
		}	
		System.out.println("Hap Amb sequences:" + hapAmb.size());
		for(List<String> haps: hapAmb) {
			System.out.println(constructHapName(haps)+" : "+haps);
			// For a group of two or more, each member's backbone range per file is printed so the
			// coverage behind the grouping can be checked.
			if(haps.size()>1) {
				for(String type: haps) {
					System.out.println("\t"+
						exons1.get(type).getBackboneStart() +"-"+exons1.get(type).getBackboneEnd()+" "+	
						exons2.get(type).getBackboneStart() +"-"+exons2.get(type).getBackboneEnd()+" "+	
						exons3.get(type).getBackboneStart() +"-"+exons3.get(type).getBackboneEnd()+" "+	
						exons4.get(type).getBackboneStart() +"-"+exons4.get(type).getBackboneEnd()
					);
				}
			}
		}

	}
	
	
	
	/**
	 * Writes one line per rule-set position, position then the stored genotype, covering
	 * substitutions, insertions and deletions of files 1 to 4 in turn. Insertion lines show '-'
	 * because compareToTemplate stores that for the template side of an insertion.
	 */
	private static void writeRuleSetSnp(File outputDir, RuleSetSnps ruleSetSnps1, RuleSetSnps ruleSetSnps2,
			RuleSetSnps ruleSetSnps3, RuleSetSnps ruleSetSnps4) {
		StringBuilder builder= new StringBuilder();
		for(Integer pos: ruleSetSnps1.getRuleSetSubstitutionSnp().keySet()) {
			builder.append(pos+"\t"+ ruleSetSnps1.getRuleSetSubstitutionSnp().get(pos).genotype+"\n");
		}
		for(Integer pos: ruleSetSnps1.getRuleSetInsertionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps1.getRuleSetInsertionSnp().get(pos).genotype+"\n");
		}
		for(Integer pos: ruleSetSnps1.getRuleSetDeletionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps1.getRuleSetDeletionSnp().get(pos).genotype+"\n");
		}
		
		for(Integer pos: ruleSetSnps2.getRuleSetSubstitutionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps2.getRuleSetSubstitutionSnp().get(pos).genotype+"\n");
		}
		for(Integer pos: ruleSetSnps2.getRuleSetInsertionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps2.getRuleSetInsertionSnp().get(pos).genotype+"\n");
		}
		for(Integer pos: ruleSetSnps2.getRuleSetDeletionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps2.getRuleSetDeletionSnp().get(pos).genotype+"\n");
		}
		
		for(Integer pos: ruleSetSnps3.getRuleSetSubstitutionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps3.getRuleSetSubstitutionSnp().get(pos).genotype+"\n");
		}
		for(Integer pos: ruleSetSnps3.getRuleSetInsertionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps3.getRuleSetInsertionSnp().get(pos).genotype+"\n");
		}
		for(Integer pos: ruleSetSnps3.getRuleSetDeletionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps3.getRuleSetDeletionSnp().get(pos).genotype+"\n");
		}
		
		for(Integer pos: ruleSetSnps4.getRuleSetSubstitutionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps4.getRuleSetSubstitutionSnp().get(pos).genotype+"\n");
		}
		for(Integer pos: ruleSetSnps4.getRuleSetInsertionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps4.getRuleSetInsertionSnp().get(pos).genotype+"\n");
		}
		for(Integer pos: ruleSetSnps4.getRuleSetDeletionSnp().keySet()) {
			builder.append(pos+"\t"+ruleSetSnps4.getRuleSetDeletionSnp().get(pos).genotype+"\n");
		}
		
		FileManager.writeTextFile(new File(outputDir, "ruleSetSnp.txt"), builder.toString(), true);
		
	}

	/**
	 * Writes each allele's calls as tab-separated type, position, doubled genotype, match type and
	 * deletion count, e.g. "type 102 TT SUBSTITUTION 0". Every key of typeMatches1 must also be in
	 * the other three maps; otherwise get returns null and the inner loop throws
	 * NullPointerException.
	 */
	private static void writeMatch(File outputDir, Map<String, List<Match>> typeMatches1, Map<String, List<Match>> typeMatches2,
			Map<String, List<Match>> typeMatches3, Map<String, List<Match>> typeMatches4,List<String> skipList) {
		StringBuilder builder= new StringBuilder();
		for(String type: typeMatches1.keySet()) {
			for(Match match: typeMatches1.get(type)) {
				builder.append(type+"\t");
				builder.append(match.getPosition()+"\t");
				// The genotype is written twice, so "T" becomes "TT".
				builder.append(match.genotype+match.genotype+"\t");
				builder.append(match.getMatchType()+"\t");
				builder.append(match.getDeletionCount()+"\n");
			}
			for(Match match: typeMatches2.get(type)) {
				builder.append(type+"\t");
				builder.append(match.getPosition()+"\t");
				builder.append(match.genotype+match.genotype+"\t");
				builder.append(match.getMatchType()+"\t");
				builder.append(match.getDeletionCount()+"\n");
			}
			for(Match match: typeMatches3.get(type)) {
				builder.append(type+"\t");
				builder.append(match.getPosition()+"\t");
				builder.append(match.genotype+match.genotype+"\t");
				builder.append(match.getMatchType()+"\t");
				builder.append(match.getDeletionCount()+"\n");
			}
			for(Match match: typeMatches4.get(type)) {
				builder.append(type+"\t");
				builder.append(match.getPosition()+"\t");
				builder.append(match.genotype+match.genotype+"\t");
				builder.append(match.getMatchType()+"\t");
				builder.append(match.getDeletionCount()+"\n");
			}
		}
		FileManager.writeTextFile(new File(outputDir, "match.txt"), builder.toString(), true);
	}


	/**
	 * Writes four lines per allele, one per file, with allele start and end along the allele's
	 * joined sequence, then backbone start and end. Allele coordinates are 0-based and inclusive,
	 * and each segment is offset by the allele lengths of the segments before it. findExon always
	 * sets alleleStart to 0, so getAlleleEnd is the segment's length.
	 */
	private static void writeExon(File outputDir, Map<String, Exon> exons1,Map<String, Exon> exons2,
			Map<String, Exon> exons3,Map<String, Exon> exons4,List<String> skipList) {
		StringBuilder builder= new StringBuilder();
		for(String type: exons1.keySet()) {
			if(skipList.contains(type)) {
				continue;
			}
			builder.append(type +"\t"+EXON2+"\t");
			// A segment with no covered bases has allele length 0 and is written as 0 0 rather
			// than 0 -1.
			if(exons1.get(type).getAlleleEnd()==0) {
				builder.append(0+"\t"+0+"\t");
			}else {
				builder.append(exons1.get(type).getAlleleStart()+"\t"+(exons1.get(type).getAlleleEnd() -1)+"\t");
			}
			// Backbone start is a 0-based index, so +1 gives the 1-based first base, while end is
			// already the 1-based last base. Math.max turns the empty 0,0 exon into 1 1.
			builder.append((exons1.get(type).getBackboneStart()+1)+"\t"+ Math.max(1,exons1.get(type).getBackboneEnd())+"\t");
			builder.append("\n");
			builder.append(type +"\t"+EXON3+"\t");
			if(exons2.get(type).getAlleleEnd()==0) {
				builder.append(0+"\t"+0+"\t");
			}else {
				// Offset by the first segment's length: segments of 10 and 20 bases give 0-9 for
				// exon 2 and 10-29 for exon 3.
				builder.append((exons2.get(type).getAlleleStart()+exons1.get(type).getAlleleEnd())+"\t"+
						(Math.max(0,exons2.get(type).getAlleleEnd() + exons1.get(type).getAlleleEnd() -1))+"\t");
			}
			builder.append((exons2.get(type).getBackboneStart()+1)+"\t"+Math.max(1, exons2.get(type).getBackboneEnd())+"\t");
			builder.append("\n");
			builder.append(type +"\t"+EXON4+"\t");
			if(exons3.get(type).getAlleleEnd()==0) {
				builder.append(0+"\t"+0+"\t");
			}else {
				// Same scheme, offset by the lengths of the first two segments.
				builder.append((exons3.get(type).getAlleleStart()+ exons1.get(type).getAlleleEnd() + exons2.get(type).getAlleleEnd())+"\t"+
						(exons3.get(type).getAlleleEnd() + exons1.get(type).getAlleleEnd() + exons2.get(type).getAlleleEnd()-1)+"\t");
			}
			builder.append((exons3.get(type).getBackboneStart()+1)+"\t"+Math.max(1, exons3.get(type).getBackboneEnd())+"\t");
			builder.append("\n");
			builder.append(type +"\t"+EXON5+"\t");
			if(exons4.get(type).getAlleleEnd()==0) {
				builder.append(0+"\t"+0+"\t");
			}else {
				// Same scheme, offset by the lengths of the first three segments.
				builder.append((exons4.get(type).getAlleleStart()+exons1.get(type).getAlleleEnd() +exons2.get(type).getAlleleEnd() +exons3.get(type).getAlleleEnd())+"\t"+
						(exons4.get(type).getAlleleEnd() + exons1.get(type).getAlleleEnd() + exons2.get(type).getAlleleEnd() + exons3.get(type).getAlleleEnd()-1)+"\t");
			}
			builder.append((exons4.get(type).getBackboneStart()+1)+"\t"+Math.max(1, exons4.get(type).getBackboneEnd())+"\t");
			builder.append("\n");
		}
		FileManager.writeTextFile(new File(outputDir, "exon.txt"), builder.toString(), true);
	}


	/**
	 * Writes each allele as its name followed by its four formatted segments joined in file order,
	 * without '*' markers. A name missing from a later map adds the text "null", since Java string
	 * concatenation renders a null reference that way.
	 */
	private static void writeSequence(File outputDir, Map<String, String> sequenceMap1, Map<String, String> sequenceMap2,
			Map<String, String> sequenceMap3, Map<String, String> sequenceMap4, List<String> skipList) {
		StringBuilder builder= new StringBuilder();
		for(String type: sequenceMap1.keySet()) {
			if(skipList.contains(type)) {
				continue;
			}
			builder.append(type+"\t"+ sequenceMap1.get(type)+
					sequenceMap2.get(type)+
					sequenceMap3.get(type)+
					sequenceMap4.get(type)+"\n");
		}
		
		FileManager.writeTextFile(new File(outputDir, "sequence.txt"), builder.toString(), true);
	}
	

	
	/**
	 * Pairs groups from hapAmb into candidate diploid genotypes and clusters candidates that look
	 * alike at every rule-set position. Clustering is greedy: each unclustered candidate takes in
	 * every later unclustered candidate that isSameDiploid accepts. Only clusters of two or more
	 * are returned. A candidate joins only if it matches the cluster's first member, so membership
	 * is not transitive.
	 */
	private static List<List<DiploidType>> buildDiploidMap(Map<String, List<Match>> typeMatches1, Map<String, Exon> exons1,
			RuleSetSnps ruleSetSnps1,Map<String, List<Match>> typeMatches2, Map<String, Exon> exons2,
			RuleSetSnps ruleSetSnps2,Map<String, List<Match>> typeMatches3, Map<String, Exon> exons3,
			RuleSetSnps ruleSetSnps3,Map<String, List<Match>> typeMatches4, Map<String, Exon> exons4,
			RuleSetSnps ruleSetSnps4,List<List<String>> hapAmb) {
		List<List<DiploidType>> DiploidAmbs=new ArrayList<List<DiploidType>>();
		List<DiploidType> diploidTypes=buildDiploidTypes(typeMatches1, exons1, typeMatches2, exons2, typeMatches3, exons3, typeMatches4, exons4,hapAmb);
		System.out.println("diploidTypes "+diploidTypes.size());
		DiploidType diploidType1=null,diploidType2=null;
		List<DiploidType> matchedList= new ArrayList<DiploidType>();
		// The bound stops one short because the final candidate has nothing after it to compare
		// with; it can still join an earlier cluster.
		for(int i=0;i<diploidTypes.size()-1;i++) {
			diploidType1= diploidTypes.get(i);
			if(matchedList.contains(diploidType1)) {
				continue;
			}
			List<DiploidType> amb= new ArrayList<>();
			amb.add(diploidType1);
			for(int j=i+1;j<diploidTypes.size();j++) {
				diploidType2=diploidTypes.get(j);
				if(matchedList.contains(diploidType2)) {
					continue;
				}
				System.out.println("Compare "+diploidType1.toString()+" "+diploidType2.toString());
				if(isSameDiploid(diploidType1,diploidType2,ruleSetSnps1,ruleSetSnps2,ruleSetSnps3,ruleSetSnps4)) {
					amb.add(diploidType2);
				}
			}
			if(amb.size()>1) {
				DiploidAmbs.add(amb);
			}
			// Members are marked so later passes skip them both as heads and as partners.
			matchedList.addAll(amb);
		}
		return DiploidAmbs;
	}
	/**
	 * Checks the twelve rule-set maps, three kinds for each of the four files, and returns false
	 * at the first map that differs, so later maps are neither compared nor logged.
	 */
	private static boolean isSameDiploid(DiploidType diploidType1, DiploidType diploidType2, RuleSetSnps ruleSetSnps1,
			RuleSetSnps ruleSetSnps2, RuleSetSnps ruleSetSnps3, RuleSetSnps ruleSetSnps4) {
		boolean isSame=true;
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps1.getRuleSetSubstitutionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps1.getRuleSetInsertionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps1.getRuleSetDeletionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps2.getRuleSetSubstitutionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps2.getRuleSetInsertionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps2.getRuleSetDeletionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps3.getRuleSetSubstitutionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps3.getRuleSetInsertionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps3.getRuleSetDeletionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps4.getRuleSetSubstitutionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps4.getRuleSetInsertionSnp())) {
			return false;
		}
		if(!isSameDiploidMatches(diploidType1,diploidType2,ruleSetSnps4.getRuleSetDeletionSnp())) {
			return false;
		}
		
		return isSame;
	}
	
	/**
	 * Positions are 1-based and the exon is (backboneStart, backboneEnd], so the exon's last base
	 * is in range.
	 */
	private static boolean isInRange(Integer position, List<Exon> exons) {
		// Stops at the first exon that holds the position; an empty 0,0 exon holds no position
		// above 0.
		for(Exon exon: exons) {
			if(position> exon.getBackboneStart() && position<= exon.getBackboneEnd()) {
				return true;
			}
		}
		return false;
	}



	/**
	 * Compares two diploid candidates at every position of one rule-set map and reports whether
	 * they carry the same unordered allele pair there. Each haplotype's allele comes from
	 * findMatch. If the position lies outside that haplotype's exons, a '*' marker replaces it, so
	 * uncovered bases compare only with other uncovered bases. Every position is checked before
	 * returning, so all differing ones are logged.
	 */
	private static boolean isSameDiploidMatches(DiploidType diploidType1, DiploidType diploidType2,
			Map<Integer, Match> ruleSnp) {
		boolean isSame=true;
		Match match=null;
		Match match1Hap1=null,match1Hap2=null;
		Match match2Hap1=null,match2Hap2=null;
		List<Integer> diffPos = new ArrayList<Integer>();
		for(Integer position: ruleSnp.keySet()) {
			match=ruleSnp.get(position);
			match1Hap1= findMatch(diploidType1.getMatches1(),match);
			match1Hap2= findMatch(diploidType1.getMatches2(),match);
			
			match2Hap1= findMatch(diploidType2.getMatches1(),match);
			match2Hap2= findMatch(diploidType2.getMatches2(),match);
			
			if(!isInRange(position,diploidType1.getExons1())) {
				match1Hap1= new Match("*",position,match.getMatchType(),0);
			}
			if(!isInRange(position,diploidType1.getExons2())) {
				match1Hap2= new Match("*",position,match.getMatchType(),0);
			}
			
			if(!isInRange(position,diploidType2.getExons1())) {
				match2Hap1= new Match("*",position,match.getMatchType(),0);
			}
			
			if(!isInRange(position,diploidType2.getExons2())) {
				match2Hap2= new Match("*",position,match.getMatchType(),0);
			}
			
			// combine sorts the two alleles. So A on the first haplotype with no call on the
			// second equals no call on the first with A on the second, since both give "AB".
			if(!combine(match1Hap1,match1Hap2).equals(combine(match2Hap1,match2Hap2))) {
				diffPos.add(position);
				isSame=false;
			}
		}
		if(diffPos.size()>0) {
			System.out.println("---diploid different pos "+diffPos);
		}
		return isSame;
	}
	
	/**
	 * Builds a two-character unordered genotype from the first character of each genotype. It uses
	 * 'B' for a haplotype with no recorded call, which in range means it carries the template
	 * base. The smaller character goes first so the result does not depend on haplotype order; '*'
	 * sorts before letters, so a marker and T give "*T".
	 */
	private static String combine(Match match1Hap1, Match match1Hap2) {
		char allele1 ='B', allele2='B';
		String ret= null;
		
		if(match1Hap1 != null) {
			allele1 = match1Hap1.getGenotype().charAt(0);
		}
		if(match1Hap2 != null) {
			allele2 = match1Hap2.getGenotype().charAt(0);
		}
		
		if(allele1>allele2) {
			ret= allele2+""+ allele1;
		}else {
			ret= allele1+""+ allele2;
		}
		return ret;
	}



	/**
	 * Builds one DiploidType for each unordered pair of groups, including a group paired with
	 * itself, so n groups give n(n+1)/2 candidates. Each group is represented by its first member.
	 * A haplotype's matches are the four files' lists joined in file order, and its exon list
	 * holds one Exon per file in the same order.
	 */
	private static List<DiploidType> buildDiploidTypes(Map<String, List<Match>> typeMatches1, Map<String, Exon> exons1,
			Map<String, List<Match>> typeMatches2, Map<String, Exon> exons2, Map<String, List<Match>> typeMatches3,
			Map<String, Exon> exons3, Map<String, List<Match>> typeMatches4, Map<String, Exon> exons4, List<List<String>> hapAmb) {
		List<DiploidType> diploidTypes= new ArrayList<DiploidType>();

		DiploidType diploidType=null;
		for(int i=0; i<hapAmb.size();i++) {
			List<String> hap1=hapAmb.get(i);
			// Starting j at i includes the pair of each group with itself.
			for(int j=i;j<hapAmb.size();j++) {
				List<String> hap2=hapAmb.get(j);
				diploidType= new DiploidType();
				diploidType.setHap1(constructHapName(hap1));
				diploidType.setHap2(constructHapName(hap2));
				
				List<Match> matches1 =typeMatches1.get(hap1.get(0));
				matches1.addAll(typeMatches2.get(hap1.get(0)));
				matches1.addAll(typeMatches3.get(hap1.get(0)));
				matches1.addAll(typeMatches4.get(hap1.get(0)));
				diploidType.setMatches1(matches1);
				
				List<Match> matches2 =typeMatches1.get(hap2.get(0));
				matches2.addAll(typeMatches2.get(hap2.get(0)));
				matches2.addAll(typeMatches3.get(hap2.get(0)));
				matches2.addAll(typeMatches4.get(hap2.get(0)));
				diploidType.setMatches2(matches2);
				
				List<Exon> exonHap1= new ArrayList<Exon>();
				exonHap1.add(exons1.get(hap1.get(0)));
				exonHap1.add(exons2.get(hap1.get(0)));
				exonHap1.add(exons3.get(hap1.get(0)));
				exonHap1.add(exons4.get(hap1.get(0)));
				diploidType.setExons1(exonHap1);
				
				List<Exon> exonHap2= new ArrayList<Exon>();
				exonHap2.add(exons1.get(hap2.get(0)));
				exonHap2.add(exons2.get(hap2.get(0)));
				exonHap2.add(exons3.get(hap2.get(0)));
				exonHap2.add(exons4.get(hap2.get(0)));
				diploidType.setExons2(exonHap2);
				
				diploidTypes.add(diploidType);
			}
		}
		
		return diploidTypes;
	}

	/**
	 * Joins a group's names as the first name followed by '/' and the text between the first and
	 * second '*' of each other name, so ["X*01", "X*02"] gives "X*01/02". Every name after the
	 * first must contain '*'; otherwise index 1 of the split is absent and the call throws.
	 */
	private static String constructHapName(List<String> hap) {
		if(hap.size()==1) {
			return hap.get(0);
		}
		StringBuilder builder= new StringBuilder();
		builder.append(hap.get(0));
		for(int i=1;i<hap.size();i++) {
			builder.append("/"+hap.get(i).split("\\*")[1]);
		}
		return builder.toString();
	}



	/**
	 * Groups alleles, taken in exons1 key order, that isAllSameMatches finds equal in all four
	 * files. Each ungrouped allele starts a group and takes in every later ungrouped allele that
	 * matches it, so grouping is greedy and not transitive. hapAmb receives the groups in the
	 * order of their first members. The map must hold at least one allele, since the last type is
	 * read at types.length-1.
	 */
	private static void buildHaploidMap(Map<String, List<Match>> typeMatches1, Map<String, Exon> exons1,
			RuleSetSnps ruleSetSnps1, Map<String, List<Match>> typeMatches2, Map<String, Exon> exons2,
			RuleSetSnps ruleSetSnps2, Map<String, List<Match>> typeMatches3, Map<String, Exon> exons3,
			RuleSetSnps ruleSetSnps3, Map<String, List<Match>> typeMatches4, Map<String, Exon> exons4,
			RuleSetSnps ruleSetSnps4, List<String> skipList, List<List<String>>  hapAmb) {
		Object[] types= exons1.keySet().toArray();
		List<String> matchesList= new ArrayList<String>();
		List<Match> matchI1=null,matchI2=null,matchI3=null,matchI4=null;
		List<Match> matchJ1=null,matchJ2=null,matchJ3=null,matchJ4=null;
		String type1=null;
		String type2=null;
		String type3=null;
		String type4=null;
		
		// Stops before the last type, which has no later type to compare with; it is handled after
		// the loop.
		for(int i=0;i<types.length-1;i++) {
			type1 = (String) types[i];
			if(matchesList.contains(type1) || skipList.contains(type1)) {
				continue;
			}
			
			// Empty means the 0,0 exon that findExon returns for an all-unknown row; only the
			// first two files decide skipping.
			if(exons1.get(type1).getBackboneStart()==0 && exons1.get(type1).getBackboneEnd()==0 &&
					exons2.get(type1).getBackboneStart()==0 && exons2.get(type1).getBackboneEnd()==0  ) {
				skipList.add(type1);
				continue;
			}
			
			// With exactly one of the first two segments empty, the allele becomes a singleton
			// group and is not compared with later alleles.
			if((exons1.get(type1).getBackboneStart()==0 && exons1.get(type1).getBackboneEnd()==0 )||
					exons2.get(type1).getBackboneStart()==0 && exons2.get(type1).getBackboneEnd()==0 
				) {
				List<String> tmp= new ArrayList<String>();
				tmp.add(type1);
				hapAmb.add(tmp);
				matchesList.add(type1);
				continue;
			}
		
			List<String> sameTypes= new ArrayList<String>(); 
			sameTypes.add(type1);
			matchI1=typeMatches1.get(type1);
			matchI2=typeMatches2.get(type1);
			matchI3=typeMatches3.get(type1);
			matchI4=typeMatches4.get(type1);
			

			
			for(int j=i+1;j<types.length;j++) {
				type2 = (String) types[j];
				if(matchesList.contains(type2) || skipList.contains(type2)) {
					continue;
				}
				
				// A later allele with both segments empty is skipped here too, so it never starts
				// or joins a group.
				if(exons1.get(type2).getBackboneStart()==0 && exons1.get(type2).getBackboneEnd()==0 &&
						exons2.get(type2).getBackboneStart()==0 && exons2.get(type2).getBackboneEnd()==0) {
					skipList.add(type2);
					continue;
				}
				
				matchJ1=typeMatches1.get(type2);
				matchJ2=typeMatches2.get(type2);
				matchJ3=typeMatches3.get(type2);
				matchJ4=typeMatches4.get(type2);
				
				// All four files must agree, and && stops at the first file that differs.
				if(isAllSameMatches(matchI1,matchJ1,exons1.get(type1),exons1.get(type2),ruleSetSnps1) &&
						isAllSameMatches(matchI2,matchJ2,exons2.get(type1),exons2.get(type2),ruleSetSnps2) &&
						isAllSameMatches(matchI3,matchJ3,exons3.get(type1),exons3.get(type2),ruleSetSnps3)&&
						isAllSameMatches(matchI4,matchJ4,exons4.get(type1),exons4.get(type2),ruleSetSnps4)
						) {
					System.out.println("same");
					sameTypes.add(type2);
					
				}
			}
			hapAmb.add(sameTypes);
			matchesList.addAll(sameTypes);
		}
		//last element
		
		String lastType= (String) types[types.length-1];
		
		// The last type becomes a singleton unless an earlier group already took it or it was
		// skipped.
		if(matchesList.contains(lastType) || skipList.contains(lastType)) {
			return;
		}
		List<String> tmp= new ArrayList<String>();
		tmp.add(lastType);
		hapAmb.add(tmp);
	}



	/**
	 * An empty 0,0 exon paired with an exon that starts at a different backbone position counts as
	 * a difference. Two empty exons pass that test and then compare no positions, so they count as
	 * the same. All three kinds are checked even after one fails.
	 */
	private static boolean isAllSameMatches(List<Match> matchesA, List<Match> matchesB, Exon exonA, Exon exonB,
			RuleSetSnps ruleSetSnps) {
		boolean isSame=true;
		if( (( exonA.getBackboneStart()==0 && exonA.getBackboneEnd()==0)  
				|| (exonB.getBackboneStart()==0 && exonB.getBackboneEnd()==0) )
			&& 
			exonA.getBackboneStart() != exonB.getBackboneStart()
		 ){
			isSame=false;
		}
	
		if(!isSameMatches(matchesA,matchesB,exonA,exonB,ruleSetSnps.getRuleSetSubstitutionSnp())) {
			isSame=false;
		}
		if(!isSameMatches(matchesA,matchesB,exonA,exonB,ruleSetSnps.getRuleSetInsertionSnp())) {
			isSame=false;
		}
		if(!isSameMatches(matchesA,matchesB,exonA,exonB,ruleSetSnps.getRuleSetDeletionSnp())) {
			isSame=false;
		}
		

		return isSame;
	}



	/**
	 * Compares two alleles at each position of one rule-set map, skipping positions outside either
	 * allele's backbone range, so bases that only one of them covers cannot cause a difference.
	 * Inside both ranges they differ when only one has a call, or both have calls with a different
	 * genotype or deletion count. Neither having a call means both carry the template base.
	 */
	private static boolean isSameMatches(List<Match> matchesA, List<Match> matchesB, Exon exonA, Exon exonB,
			Map<Integer,Match> matches) {
		boolean isSame=true;
		Match match=null;
		Match match1=null;
		Match match2=null;
		List<Integer> diffPos = new ArrayList<Integer>();
		for(Integer position: matches.keySet()) {
			match=matches.get(position);
			
			if(!( position > exonA.getBackboneStart() && position <= exonA.getBackboneEnd() ) 
					|| !( position > exonB.getBackboneStart() && position <= exonB.getBackboneEnd() ) ){
				continue;
			}

			match1= findMatch(matchesA,match);
			match2= findMatch(matchesB,match);
			if( match1 !=null && match2 !=null) {
				if(!match1.getGenotype().equals(match2.getGenotype())) {
					diffPos.add(position);
					isSame=false;
				}else if(match1.getDeletionCount()!=match2.getDeletionCount()) {
					diffPos.add(position);
					isSame=false;
				}
				
			}else if ((match1 !=null && match2 ==null)|| (match1 ==null && match2 !=null) ) {
				diffPos.add(position);
				isSame=false;
			}
			
		}
	
		return isSame;
	}

	/**
	 * Linear scan that relies on matches being in ascending position order, returning null as soon
	 * as it passes the wanted position. A hit needs the same position and the same match type, so
	 * a substitution and an insertion at one position stay apart.
	 */
	private static Match findMatch(List<Match> matches, Match match) {
		for(int i=0;i<matches.size();i++) {
			if(matches.get(i).getPosition() > match.getPosition()) {
				return null;
			}else if(matches.get(i).getPosition() == match.getPosition()
				&& match.getMatchType().equals(matches.get(i).getMatchType()) ) {
				return matches.get(i);
			}
		}
		return null;
	}

	/**
	 * Takes as template the MICA rows whose first block has neither '-' nor '*', and joins their
	 * blocks across all chunks of the alignment. '.' gap columns are kept so the template stays
	 * column-aligned with the allele rows; formatSeqences removes them only to search the
	 * backbone.
	 */
	private static String getTemplateSeq(String[] lines) {
		StringBuilder stringBuilder= new StringBuilder();
		String[] data=null;
		for(String line: lines) {
			if(line.trim().startsWith(MICA)) {
				data=line.trim().split("\\s+");
				// Only the first block after the name is inspected to classify the row.
				if((data[1].trim().indexOf("-")>=0 || data[1].trim().indexOf("*")>=0  )){
					continue;
				}
				for(int i=1;i<data.length;i++) {
					stringBuilder.append(data[i].trim());
				}
			}
		}
		System.out.println("Size of template: "+ stringBuilder.toString().length());
		System.out.println(stringBuilder.toString());
		
		return stringBuilder.toString();
	}


	/**
	 * Reads allele rows: a MICA row whose first block contains '-' or '*'. Blocks of the same name
	 * from successive chunks are appended in order and upper-cased, so the template row itself
	 * never enters sequenceMap. The rows and the template go to formatSeqences, which fills
	 * typeMatches, exons and ruleSetSnps and returns the placed sequences.
	 */
	private static Map<String, String> parseAlignmentFile(File fastaAlignmentFile, String backboneSeq,
			Map<String, List<Match>> typeMatches, Map<String, Exon> exons, RuleSetSnps ruleSetSnps) {
		Map<String, String> sequenceMap= new LinkedHashMap<String, String>();
		String[] lines= FileManager.readTextFile(fastaAlignmentFile).split("\n");
		String[] data=null;
		String hapType=null;
		String sequence=null;

		String templateSeq=getTemplateSeq(lines);
		
		for(String line: lines) {
			if(line.trim().startsWith(MICA)) {
				data=line.trim().split("\\s+");
				// The opposite test to getTemplateSeq, so each MICA row is either template or
				// allele.
				if(!(data[1].trim().indexOf("-")>=0 || data[1].trim().indexOf("*")>=0  )){
					continue;
				}
				hapType=data[0];
				// A name already seen is a later chunk of the same row, so its blocks continue
				// that sequence.
				if(sequenceMap.containsKey(hapType)) {
					sequence = sequenceMap.get(hapType);
				}else {
					sequence="";
				}
				for(int i=1;i<data.length;i++) {
					sequence+=data[i].trim().toUpperCase();
				}
				sequenceMap.put(hapType, sequence);
			}
		}
		for(String h: sequenceMap.keySet()) {
			System.out.println(h+"\t"+sequenceMap.get(h));
		}
		Map<String, String> formatedSequenceMap= formatSeqences(sequenceMap, backboneSeq,templateSeq, typeMatches, exons, ruleSetSnps);

		return formatedSequenceMap;
	}
	
	
	/**
	 * Finds the gap-free template on the backbone with indexOf, taking its first occurrence as a
	 * 0-based start; if it is absent, prints an error and returns null. Each allele then gets a
	 * fresh match list, is compared column by column with the template, and gets an exon range
	 * from findExon. ruleSetSnps is shared by every allele of the file, so it ends up with each
	 * position where any allele differs from the template.
	 */
	private static Map<String, String> formatSeqences(Map<String, String> sequenceMap,String backboneSeq,String templateSeq, 
			Map<String, List<Match>> typeMatches, Map<String, Exon> exons,RuleSetSnps ruleSetSnps){
		String newTemplate = templateSeq.replaceAll("\\.","");
		int backboneStart = backboneSeq.indexOf(newTemplate);
		Map<String, String> formatedSequenceMap= new LinkedHashMap<String, String>();
		if(backboneStart < 0) {
			System.out.println("ERROR can't find template seq on backbone \n"+newTemplate);
			return null;
		}
		System.out.println(backboneStart);
		StringBuilder builder=null;
		String seq = null;
		String fullSeq=null;
		for(String type: sequenceMap.keySet()) {
			System.out.println("--------------"+type+"--------------");
			seq = sequenceMap.get(type);

			// compareToTemplate appends to this list, so it must exist before the call.
			typeMatches.put(type, new ArrayList<>());
			builder = new StringBuilder();
			
			fullSeq= compareToTemplate(templateSeq,backboneStart,typeMatches,ruleSetSnps,type,seq,builder);

			// findExon needs the '*' markers still in fullSeq; they are stripped only after it has
			// run.
			exons.put(type, findExon(fullSeq, templateSeq,backboneStart));
			formatedSequenceMap.put(type, fullSeq.replaceAll("\\*", ""));
			System.out.println("Exon bbstart="+exons.get(type).getBackboneStart()+ ", bbend="+exons.get(type).getBackboneEnd() 
					+ ", alstart="+ exons.get(type).getAlleleStart() + ", alend="+exons.get(type).getAlleleEnd() );
		}
		
		System.out.println("<<<<<<<<<rule set snp>>>>>>>>>>>>>>>");
		System.out.println("ruleSetSubstitutionSnp="+ruleSetSnps.getRuleSetSubstitutionSnp().size());
		for(Match match: ruleSetSnps.getRuleSetSubstitutionSnp().values()) {
			System.out.println("\t"+match.getPosition()+" "+match.genotype);
		}
		System.out.println("ruleSetInsertionSnp="+ruleSetSnps.getRuleSetInsertionSnp().size());
		for(Match match: ruleSetSnps.getRuleSetInsertionSnp().values()) {
			System.out.println("\t"+match.getPosition()+" "+match.genotype);
		}
		System.out.println("ruleSetDeletionSnp="+ruleSetSnps.getRuleSetDeletionSnp().size());
		for(Match match: ruleSetSnps.getRuleSetDeletionSnp().values()) {
			System.out.println("\t"+match.getPosition()+" "+match.genotype);
		}
		return formatedSequenceMap;
	}
	

	/**
	 * A sequence with no '*' covers the whole template. Otherwise the backbone range is narrowed
	 * by the leading and trailing unknown lengths. For "**ACGT*" on a 7-base template at backbone 100, this gives
	 * start 102, end 106 and allele length 4. An all-unknown sequence yields the empty exon
	 * 0,0,0,0, which the grouping code treats as missing.
	 */
	private static Exon findExon(String fullSeq, String templateSeq, int backboneStart) {
		String newTemplate = templateSeq.replaceAll("\\.","");
		// backboneStart is a 0-based index, so this end is the 1-based position of the template's
		// last base.
		int backboneEnd = backboneStart + newTemplate.length();
		
		if(fullSeq.indexOf('*')<0) {
			return new Exon(backboneStart,backboneEnd,0,fullSeq.length());
		}
		String newFullSeq = fullSeq.replaceAll("\\*", "");
		if(newFullSeq.trim().length()==0) {
			System.out.println("WARNING missing whole sequence");
			return new Exon(0,0,0,0);
		}
		int startDiff=fullSeq.length() - fullSeq.replaceAll("^\\*+", "").length();
		int endDiff=fullSeq.length() - fullSeq.replaceAll("\\*+$", "").length();
		
		return new Exon(backboneStart + startDiff,
				backboneEnd - endDiff,
				0,
				newFullSeq.length());
	}

	/**
	 * Walks the alignment column by column: in the allele, '-' means the template base, '.' a gap,
	 * '*' an unknown base, and any other character a differing base. offset counts template gap
	 * columns so far, which use no backbone, so pos+i-offset is the number of backbone bases
	 * before column i. sequence must be at least as long as templateSeq, else charAt throws.
	 */
	private static String compareToTemplate(String templateSeq, int pos, Map<String, List<Match>> typeMatches,
			RuleSetSnps ruleSetSnps, String type, String sequence, StringBuilder builder) {
		int offset=0;
		for(int i=0;i<templateSeq.length();i++) {
			//insertion case
			if(templateSeq.charAt(i)=='.') {
				if(sequence.charAt(i)=='.' || sequence.charAt(i)=='*') {
					offset++;
					continue;
				}
				if(sequence.charAt(i)=='-') {
					System.out.println("ERROR ------------ ");
					offset++;
					continue;
				}
				builder.append(sequence.charAt(i));
				
				// No +1 here: the insertion is keyed at the 1-based position of the template base
				// before it. With pos 100 and template "AC.G", gap column 2 with offset 0 gives
				// 102, the position of C.
				int backboneIndex= pos+i-offset;
				if(!ruleSetSnps.getRuleSetInsertionSnp().containsKey(backboneIndex)) {
					// The rule set stores '-' for an insertion because the template has no base
					// there; the allele's call holds the inserted base.
					ruleSetSnps.getRuleSetInsertionSnp().put(backboneIndex, new Match(String.valueOf('-'), backboneIndex, INSERTION, 0));
				}
				typeMatches.get(type).add(new Match(String.valueOf(sequence.charAt(i)), backboneIndex, INSERTION, 0));
				offset++;
			}else if(sequence.charAt(i)=='-') {//same as template
				builder.append(templateSeq.charAt(i));
			}else if(sequence.charAt(i)=='.') {//deletion case
				// With pos 100 and template "AC.G", a '.' under G at column 3, after one gap
				// column, gives 100+3+1-1 = 103.
				int backboneIndex= pos+i+1 - offset;
				if(!ruleSetSnps.getRuleSetDeletionSnp().containsKey(backboneIndex)) {
					// Deletions record deletion count 1 both in the rule set and for the allele,
					// so two alleles with the same deletion compare equal.
					ruleSetSnps.getRuleSetDeletionSnp().put(backboneIndex, new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, DELETION, 1));
				}
				typeMatches.get(type).add(new Match(String.valueOf('-'), backboneIndex, DELETION, 1));
			}else if(sequence.charAt(i)=='*'){//unknown base, kept as marker
				// Markers stay in the output so findExon can measure the uncovered ends.
				builder.append(sequence.charAt(i));				
			}else {//substitution
				builder.append(sequence.charAt(i));
				int backboneIndex= pos+i+1-offset;
				if(!ruleSetSnps.getRuleSetSubstitutionSnp().containsKey(backboneIndex)) {
					// Only the first template base seen at a position is kept; the allele's call
					// keeps its own base.
					ruleSetSnps.getRuleSetSubstitutionSnp().put(backboneIndex, new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, SUBSTITUTION, 0));
				}
				typeMatches.get(type).add(new Match(String.valueOf(sequence.charAt(i)), backboneIndex, SUBSTITUTION, 0));
			}
		}
		System.out.println("Sequence :");
		System.out.println(templateSeq);
		System.out.println(sequence);
		System.out.println(builder.toString());
		
		System.out.println("Type matches: "+ typeMatches.get(type).size());
		for(Match match: typeMatches.get(type)) {
			System.out.println("\t"+match.getPosition()+" "+match.getMatchType()+" "+match.getGenotype()+" "+match.getDeletionCount());
		}
		return builder.toString();
	}



	/**
	 * Skips the first line as the FASTA header and joins the remaining lines trimmed, reading the
	 * file as one record.
	 */
	private static String getSequenceFromFasta(File fasta) {
		String[] lines =FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq= new StringBuilder();
		for(int i=1;i<lines.length;i++) {
			seq.append(lines[i].trim());
		}
		
		return seq.toString();
	}

}
