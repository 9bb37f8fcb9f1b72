/*
 * Rebuilds DLA alleles from a wrapped text alignment as variants on a backbone sequence read from
 * FASTA, then groups alleles that cannot be told apart. The template row is the first DLA row with
 * no gaps. Its ungapped sequence is located on the backbone, and every other row is turned into
 * substitution, insertion and deletion Matches at backbone positions. Parsing fills three
 * collections in place: per-type match lists, per-type Exon spans, and a RuleSetSnps holding one
 * reference entry per variant position and kind. buildHaploidMap groups types that agree inside
 * their shared span, and buildDiploidMap pairs those groups and looks for indistinguishable pairs.
 * Parsing must run before grouping, and grouping fills skipList before the sequence and exon
 * writers read it.
 */
package garriLio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkOnDla79Alignment {
	
	/**
	 * Only rows whose trimmed text starts with this prefix are read as alignment rows. Every other
	 * line is ignored.
	 */
	public static String DLA = "79";
	/**
	 * These labels are compared with equals in findMatch, so every Match must carry one of these
	 * exact strings as its type.
	 */
	public static String SUBSTITUTION = "SUBSTITUTION";
	public static String INSERTION = "INSERTION";
	public static String DELETION = "DELETION";
	/**
	 * Written as the second column of every exon.txt row.
	 */
	public static String EXON2 = "2";

	public static void main(String[] args) throws Exception {

		// Arguments in order are the alignment file, the backbone FASTA and the output directory.
		File fastaAlignmentFile = new File(args[0]);
		File backboneFile = new File(args[1]);
		File outputDir = new File(args[2]);

		// Uppercased because formatSeqences searches for the uppercased template inside it with
		// indexOf.
		String backboneSeq = getSequenceFromFasta(backboneFile).toUpperCase();
		
		// Each list is filled in alignment-column order, so positions ascend. findMatch relies on
		// that order to stop early.
		Map<String, List<Match>> typeMatches = new HashMap<String, List<Match>>();
		Map<String, Exon> exons = new LinkedHashMap<String, Exon>();
		RuleSetSnps ruleSetSnps = new RuleSetSnps();
		
		// Returns null when the template cannot be found on the backbone.
		Map<String, String> sequenceMap = WorkOnDla79Alignment.parseAlignmentFile(fastaAlignmentFile, backboneSeq, typeMatches, exons, ruleSetSnps);
		
		List<String> skipList = new ArrayList<String>();
		List<List<String>> hapAmb = new ArrayList<List<String>>();
		// Types with an empty 0-0 span go to skipList. Groups of indistinguishable types go to
		// hapAmb, and the first member of each group serves as its representative.
		buildHaploidMap(typeMatches, exons, ruleSetSnps, skipList, hapAmb);
		
		writeSequence(outputDir, sequenceMap, skipList);
		writeExon(outputDir, exons, skipList);
		writeMatch(outputDir, typeMatches, skipList);
		writeRuleSetSnp(outputDir, ruleSetSnps);

		List<List<DiploidType>> DiploidAmbs = buildDiploidMap(typeMatches, exons, ruleSetSnps, hapAmb);
		
		System.out.println("All sequence:" + sequenceMap.size());
		System.out.println("Empty sequence:" + skipList.size());
		for (String type : skipList)
			System.out.println(type);
		System.out.println("Hap sequences:" + hapAmb.size());
		for (List<String> haps : hapAmb) {
			System.out.println(new StringBuilder(constructHapName(haps)) + " : " + haps);
			// For merged groups, prints each member's backbone span, showing the partial coverage
			// that let them merge.
			if (haps.size() > 1)
				for (String type : haps)
					System.out.println(new StringBuilder("\t" + exons.get(type).getBackboneStart() + "-"
							+ exons.get(type).getBackboneEnd()));
		}
		
		System.out.println("DiploidAmbs sequences:" + DiploidAmbs.size());
		for (List<DiploidType> diploids : DiploidAmbs) {
			for (DiploidType diploidType : diploids) {
				System.out.print(diploidType.toString() + "\t");
			}
			System.out.print("\n");
		}

	}

	/**
	 * Writes one row per reference entry: the position, then the template base for substitutions
	 * and deletions, or '-' for insertions. The three maps are written one after another, so one
	 * position can appear once per kind.
	 */
	private static void writeRuleSetSnp(File outputDir, RuleSetSnps ruleSetSnps) {
		StringBuilder s = new StringBuilder();
		for(Integer pos : ruleSetSnps.getRuleSetSubstitutionSnp().keySet()){
			s.append(pos).append("\t").append(ruleSetSnps.getRuleSetSubstitutionSnp().get(pos).genotype).append("\n");
		}
		for(Integer pos : ruleSetSnps.getRuleSetInsertionSnp().keySet()){
			s.append(pos).append("\t").append(ruleSetSnps.getRuleSetInsertionSnp().get(pos).genotype).append("\n");
		}
		for(Integer pos : ruleSetSnps.getRuleSetDeletionSnp().keySet()){
			s.append(pos).append("\t").append(ruleSetSnps.getRuleSetDeletionSnp().get(pos).genotype).append("\n");
		}
		misc.FileManager.writeTextFile(new File(outputDir, "ruleSetSnp.txt"), s.toString(), true);
	}

	/**
	 * Writes one row per recorded variant of every type; skipList is not consulted here. The
	 * genotype is appended twice, so a substitution to 'A' is written as "AA".
	 */
	private static void writeMatch(File outputDir, Map<String, List<Match>> typeMatches, List<String> skipList) {
		StringBuilder s = new StringBuilder();
		for(String type : typeMatches.keySet()){
			for(Match m : typeMatches.get(type)){
				s.append(type).append("\t");
				s.append(m.getPosition()).append("\t");
				s.append(m.genotype).append(m.genotype).append("\t");
				s.append(m.getMatchType()).append("\t");
				s.append(m.getDeletionCount()).append("\n");
			}
		}
		misc.FileManager.writeTextFile(new File(outputDir, "match.txt"), s.toString(), true);
	}

	/**
	 * Backbone start is stored as the 0-based index where the template begins, and end is start
	 * plus ungapped length, so adding 1 to the start gives inclusive 1-based bounds. Example: a
	 * template found at index 10 with length 270 is written as 11 and 280.
	 */
	private static void writeExon(File outputDir, Map<String, Exon> exons, List<String> skipList) {
		StringBuilder s = new StringBuilder();
		for(String type : exons.keySet()){
			if(skipList.contains(type))
				continue;
			
			s.append(type).append("\t").append(EXON2).append("\t");
			
			// An allele end of 0 means the allele has no bases, so both allele columns are written
			// as 0.
			if(exons.get(type).getAlleleEnd() == 0)
				s.append(0).append("\t").append(0).append("\t");
			else
				s.append(exons.get(type).getAlleleStart()).append("\t").append(exons.get(type).getAlleleEnd()-1).append("\t"); // inclusive allele end
			
			// The end is floored at 1, so a 0-0 span would still be written as 1-1.
			s.append(exons.get(type).getBackboneStart() + 1).append("\t").append(Math.max(1, exons.get(type).getBackboneEnd())).append("\t");
			
			s.append("\n");
		}
		
		misc.FileManager.writeTextFile(new File(outputDir, "exon.txt"), s.toString(), true);
	}

	/**
	 * The sequences were stripped of '*' in formatSeqences. Types with no sequence are left out.
	 */
	private static void writeSequence(File outputDir, Map<String, String> sequenceMap, List<String> skipList) {
		
		StringBuilder s = new StringBuilder();
		for(String type : sequenceMap.keySet()){
			if(skipList.contains(type))
				continue;
			
			s.append(type).append("\t").append(sequenceMap.get(type)).append("\n");
		}
		
		misc.FileManager.writeTextFile(new File(outputDir, "sequence.txt"), s.toString(), true);
	}

	/**
	 * Builds every haplotype pairing and clusters pairs that give the same unordered alleles at
	 * every reference position. Each pairing is compared only with the seed of the current
	 * cluster, so the grouping is greedy and not transitive. matchedList keeps every pairing in at
	 * most one cluster, and single-member clusters are dropped. The outer loop stops one short
	 * because the last pairing has no later partner.
	 */
	private static List<List<DiploidType>> buildDiploidMap(Map<String, List<Match>> typeMatches1, Map<String, Exon> exons1,
			RuleSetSnps ruleSetSnps1, List<List<String>> hapAmb) {
		
		List<List<DiploidType>> DiploidAmbs = new ArrayList<List<DiploidType>>();
		List<DiploidType> diploidTypes = buildDiploidTypes( typeMatches1,  exons1,  ruleSetSnps1, hapAmb);
		System.out.println("diploidTypes " + diploidTypes.size());
		
		DiploidType diploidType1 = null;
		DiploidType diploidType2 = null;
		List<DiploidType> amb = null;
		List<DiploidType> matchedList = new ArrayList<DiploidType>();
		
		for(int i = 0; i < diploidTypes.size() -1; i++) {
			diploidType1 = diploidTypes.get(i);
			if(matchedList.contains(diploidType1))
				continue;
			
			amb = new ArrayList<DiploidType>();
			amb.add(diploidType1);
			for(int j = i + 1; j < diploidTypes.size(); j++) {
				diploidType2 = diploidTypes.get(j);
				if(matchedList.contains(diploidType2))
					continue;
				
				if(isSameDiploid(diploidType1, diploidType2, ruleSetSnps1)) {
					
					amb.add(diploidType2);
				}
				
			}
			if(amb.size() > 1)
				DiploidAmbs.add(amb);
			matchedList.addAll(amb);
		}
		
		return DiploidAmbs;
	}

	/**
	 * All three maps are checked even after a mismatch. Any mismatch makes the pairs differ.
	 */
	private static boolean isSameDiploid(DiploidType diploidType1, DiploidType diploidType2, RuleSetSnps ruleSetSnps1) {
		boolean isSame = true;
		if(!isSameDiploidMatches(diploidType1,  diploidType2, ruleSetSnps1.getRuleSetSubstitutionSnp()))
			isSame = false;
		if(!isSameDiploidMatches(diploidType1,  diploidType2, ruleSetSnps1.getRuleSetInsertionSnp()))
			isSame = false;
		if(!isSameDiploidMatches(diploidType1,  diploidType2, ruleSetSnps1.getRuleSetDeletionSnp()))
			isSame = false;
		
		return isSame;
	}

	/**
	 * The span is half-open at the start, matching the 1-based positions. For start 10 and end
	 * 280, positions 11 to 280 count and 10 does not.
	 */
	private static boolean isInRange(Integer position, List<Exon> exons) {
		
		for(Exon exon : exons){
			if(position > exon.getBackboneStart() && position <= exon.getBackboneEnd())
				return true;
		}
		
		return false;
	}

	/**
	 * At each reference position, the two haplotypes of each pairing are reduced to an unordered
	 * allele pair and the pairs must be equal. A haplotype whose span misses the position gets a
	 * '*' placeholder, so uncovered positions compare as unknown rather than as the template base.
	 */
	private static boolean isSameDiploidMatches(DiploidType diploidType1, DiploidType diploidType2, Map<Integer, Match> ruleSnp) {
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
			
			// Replaces any found match, so coverage takes priority over recorded variants.
			if(!isInRange(position, diploidType1.getExons1()))
				match1Hap1 = new Match("*", position, match.getMatchType(), 0);
			if(!isInRange(position, diploidType1.getExons2()))
				match1Hap2 = new Match("*", position, match.getMatchType(), 0);
			if(!isInRange(position, diploidType2.getExons1()))
				match2Hap1 = new Match("*", position, match.getMatchType(), 0);
			if(!isInRange(position, diploidType2.getExons2()))
				match2Hap2 = new Match("*", position, match.getMatchType(), 0);
			
			if(!combine(match1Hap1, match1Hap2).equals( combine(match2Hap1, match2Hap2))){
				diffPos.add(position);
				isSame = false;
			}
		}
		
		return isSame;
	}

	/**
	 * Takes the first genotype character of each match, or 'B' when a match is absent, and orders
	 * the two by char code so haplotype order is irrelevant. For example, 'T' and 'A' give "AT",
	 * and no match with 'G' gives "BG".
	 */
	private static String combine(Match match1Hap1, Match match1Hap2) {
		char allele1 = 'B';
		char allele2 = 'B';
		String ret = null;
		
		if(match1Hap1 != null)
			allele1 = match1Hap1.getGenotype().charAt(0);
		if(match1Hap2 != null)
			allele2 = match1Hap2.getGenotype().charAt(0);
		
		if(allele1 > allele2)
			ret = String.valueOf(allele2) + allele1;
		else
			ret = String.valueOf(allele1) + allele2;
		
		
		return ret;
	}
	
	/**
	 * Pairs every haplotype group with itself and with each later group, because j starts at i. So
	 * n groups give n(n+1)/2 pairings, for example 6 for 3 groups. Each side uses the matches and
	 * exon of its group's first member.
	 */
	private static List<DiploidType> buildDiploidTypes(Map<String, List<Match>> typeMatches, Map<String, Exon> exons,
			RuleSetSnps ruleSetSnps, List<List<String>> hapAmb) {
		List<DiploidType> diploidTypes = new ArrayList<DiploidType>();
		DiploidType diploidType = null;
		
		for(int i = 0; i < hapAmb.size(); i++){
			List<String> hap1 = hapAmb.get(i);
			
			for(int j= i; j < hapAmb.size(); j++){
				
				List<String> hap2 = hapAmb.get(j);
				
				diploidType = new DiploidType();
				diploidType.setHap1(constructHapName(hap1));
				diploidType.setHap2(constructHapName(hap2));
				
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
	 * A single name is returned as is. For several names, the first is kept whole and each later
	 * name adds only the text between its first and second '*'. For example, "79*001" and "79*002"
	 * give "79*001/002". Every later name must contain '*'.
	 */
	private static String constructHapName(List<String> hap) {
		
		if(hap.size() == 1)
			return hap.get(0);
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(hap.get(0));
		for(int i=1; i < hap.size(); i++){
			builder.append("/").append(hap.get(i).split("\\*")[1]);
		}

		return builder.toString();
	}
	
	/**
	 * Greedy clustering in exons insertion order, which follows the alignment's row order. Each
	 * unclaimed type with coverage seeds a group and absorbs later types that match the seed, with
	 * no transitive check. Types with an empty span are moved to skipList when first met.
	 */
	private static void buildHaploidMap(Map<String, List<Match>> typeMatches, Map<String, Exon> exons,
			RuleSetSnps ruleSetSnps, List<String> skipList, List<List<String>> hapAmb) {
		
		Object[] types = exons.keySet().toArray();
		
		List<String> matchesList = new ArrayList<String>();
		List<Match> matchI1 = null;
		List<Match> matchI2 = null;
		List<Match> matchJ1 = null;
		List<Match> matchJ2 = null;
		
		String type1 = null;
		String type2 = null;
		
		for(int i = 0; i < types.length-1; i++){
			type1 = (String)types[i];
			
			if(matchesList.contains(type1))
				continue;
			
			if(skipList.contains(type1))
				continue;
			
			// A 0-0 span is what findExon returns for a row made entirely of '*'.
			if(exons.get(type1).getBackboneStart() == 0 && exons.get(type1).getBackboneEnd() == 0){
				skipList.add(type1);
				continue;
			}
			
			List<String> sameTypes = new ArrayList<String>();
			sameTypes.add(type1);
			
			matchI1 = typeMatches.get(type1);
			for(int j=i+1; j < types.length; j++){
				type2 = (String)types[j];
				if(matchesList.contains(type2))
					continue;
				
				if(skipList.contains(type2))
					continue;
				
				if(exons.get(type2).getBackboneStart() == 0 && exons.get(type2).getBackboneEnd() == 0){
					skipList.add(type2);
					continue;
				}
				
				matchJ1 = typeMatches.get(type2);
				
				if(isAllSameMatches(matchI1, matchJ1, exons.get(type1), exons.get(type2), ruleSetSnps)){
					System.out.println("same");
					sameTypes.add(type2);
				}
			}
			hapAmb.add(sameTypes);
			matchesList.addAll(sameTypes);
			
		}
		// The outer loop stops one short, so the last type becomes its own group unless it was
		// absorbed or skipped.
		String lastType = (String)types[types.length-1];
		if(!matchesList.contains(lastType) && !skipList.contains(lastType)) {
			List<String> tmp = new ArrayList<String>();
			tmp.add(lastType);
			hapAmb.add(tmp);
		}
	}

	private static boolean isAllSameMatches(List<Match> matchesA, List<Match> matchesB, Exon exonA, Exon exonB,
			RuleSetSnps ruleSetSnps) {
		
		boolean isSame = true;
		// When either span is empty, the two types count as the same only if their starts are
		// equal.
		if((exonA.getBackboneStart() == 0 && exonA.getBackboneEnd() == 0) ||(exonB.getBackboneStart() == 0 && exonB.getBackboneEnd() == 0)) {
			if(exonA.getBackboneStart() != exonB.getBackboneStart())
				isSame = false;
		}
		if(!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetSubstitutionSnp()))
			isSame = false;
		if(!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetInsertionSnp()))
			isSame = false;
		if(!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetDeletionSnp()))
			isSame = false;
		
		
		return isSame;
	}

	/**
	 * Two types agree at a reference position when neither records a variant there, or both record
	 * one with equal genotype and deletion count. A variant present in only one of them is a
	 * difference.
	 */
	private static boolean isSameMatches(List<Match> matchesA, List<Match> matchesB, Exon exonA, Exon exonB, Map<Integer, Match> matches) {
		boolean isSame = true;
		Match match = null;
		Match match1 = null;
		Match match2 = null;
		List<Integer> diffPos = new ArrayList<Integer>();
		
		for(Integer position : matches.keySet()){
			match = matches.get(position);
			
			// Only positions inside both exons count; outside the overlap, types are not
			// compared, so partial sequences can match fuller ones.
			if(position <= exonA.getBackboneStart() || position > exonA.getBackboneEnd() ||
					position <= exonB.getBackboneStart() || position > exonB.getBackboneEnd())
				continue;
			
			match1 = findMatch(matchesA, match);
			match2 = findMatch(matchesB, match);
			if(match1 != null && match2 != null){
				if(match1.getGenotype().equals(match2.getGenotype()) && match1.getDeletionCount() == match2.getDeletionCount()) {
					
				}
				else{
					diffPos.add(position);
					isSame = false;
				}
			}else if((match1 != null && match2 == null) || (match1 == null && match2 != null)){
				diffPos.add(position);
				isSame = false;
			}
			
		}
		
		if(diffPos.size() > 0){
			// Differing positions are collected only for this diagnostic print.
			System.out.println("--- different pos " + diffPos);
		}
		
		return isSame;
	}

	/**
	 * Scans a position-sorted list and gives up once positions pass the target. The type must also
	 * match, because an insertion is recorded at the same index as the base before it. That base's
	 * substitution can share that position.
	 */
	private static Match findMatch(List<Match> matches, Match match) {
		
		for(int i=0; i < matches.size(); i++){
						
			if(matches.get(i).getPosition() > match.getPosition())
				return null;
			if(matches.get(i).getPosition() == match.getPosition() && 
					match.getMatchType().equals(matches.get(i).getMatchType())){
				return matches.get(i);
			}
		}
		
		return null;
	}

	/**
	 * Template rows are the DLA rows of the template type, whose first row carries real bases in
	 * the third column, with no '-' or '.'. Later template rows keep their '.' insertion columns;
	 * uppercasing matches the backbone.
	 */
	private static String getTemplateSeq(String[] lines) {
		StringBuilder stringBuilder = new StringBuilder();
		String[] data=null;
		// If no row qualifies, the name is null, no row equals it and the template comes out
		// empty.
		String templateName = getTemplateName(lines);
		for(String line : lines){
			if(line.trim().startsWith(DLA)){
				data = line.trim().split("\\s+");
				if(data[0].equals(templateName)){
					System.out.println("template line " + data[2]);
					stringBuilder.append(data[2].trim());
				}
			}
		}
		
		System.out.println("Size of template: " + stringBuilder.toString().length());
		System.out.println(stringBuilder.toString());
		return stringBuilder.toString().toUpperCase();
	}
	
	/**
	 * Name of the template type: the first DLA row without '-' or '.' in its third column.
	 */
	private static String getTemplateName(String[] lines) {
		for(String line : lines){
			if(line.trim().startsWith(DLA)){
				String[] data = line.trim().split("\\s+");
				// Assumes every DLA row has at least three whitespace-separated fields. A shorter
				// row throws ArrayIndexOutOfBoundsException.
				if(data[2].trim().indexOf("-") < 0 && data[2].trim().indexOf(".") < 0){
					return data[0];
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Splits the whole file on '\n', and trim removes any trailing '\r'. The second field of a row
	 * is not used. The concatenated rows are then converted to backbone coordinates by
	 * formatSeqences, which also fills typeMatches, exons and ruleSetSnps.
	 */
	private static Map<String, String> parseAlignmentFile(File fastaAlignmentFile, String backboneSeq, Map<String, List<Match>> typeMatches, Map<String, Exon> exons,RuleSetSnps ruleSetSnps) {
		Map<String, String> sequenceMap = new LinkedHashMap<String, String>();
		String[] lines = misc.FileManager.readTextFile(fastaAlignmentFile).split("\n");
		String[] data = null;
		String hapType = null;
		String sequence = null;
		
		// find template line
		String templateSeq = getTemplateSeq(lines);
		String templateName = getTemplateName(lines);
		
		// build sequence map
		
		for(String line : lines){
			if(line.trim().startsWith(DLA)){
				data = line.trim().split("\\s+");
				// The template row is left out, so it gets no matches and no exon of its own.
				if(!data[0].equals(templateName)){
					hapType = data[0];
					if(sequenceMap.containsKey(hapType)){
						sequence = sequenceMap.get(hapType);
					}else{
						sequence = "";
					}
					// Only lines of the other types are alleles; chunks of a
					// wrapped alignment are concatenated per name in file order, so every allele
					// must share the template's column count.
					sequence += data[2].trim().toUpperCase();
					sequenceMap.put(hapType, sequence);
					
					// extra type identical to the template
					sequenceMap.put("79a", "....................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................................");
				}
			}
		}
		
		for(String h : sequenceMap.keySet()){
			System.out.println(h + "\t" + sequenceMap.get(h));
		}
		
		Map<String, String> formatedSequenceMap = formatSeqences(sequenceMap, backboneSeq, templateSeq, typeMatches, exons, ruleSetSnps);
		return formatedSequenceMap;
	}


	/**
	 * Locates the ungapped template with the first indexOf hit on the backbone, giving a 0-based
	 * start. Each type's match list is recreated before compareToTemplate appends to it. The '*'
	 * markers are kept long enough for findExon to measure coverage, then removed from the stored
	 * sequence.
	 */
	private static Map<String, String> formatSeqences(Map<String, String> sequenceMap, String backboneSeq, String templateSeq, Map<String, List<Match>> typeMatches, Map<String, Exon> exons,
			RuleSetSnps ruleSetSnps) {
		
		String newTemplate = templateSeq.replaceAll("\\.", "").trim();
		int backboneStart = backboneSeq.trim().indexOf(newTemplate);
		Map<String, String> formatedSequenceMap = new LinkedHashMap<String, String>();
		
		if(backboneStart < 0){
			System.out.println("ERROR can't find template seq on backbone \n\n" + newTemplate + "\n" + backboneSeq);
			return null;
		}
		
		System.out.println(backboneStart);
		
		String sequence = null;
		StringBuilder builder = null;
		String fullSeq = null;
		
		for(String type : sequenceMap.keySet()){
			System.out.println("--------------" + type + "--------------");
			sequence = sequenceMap.get(type);
			typeMatches.put(type, new ArrayList<Match>());
			builder = new StringBuilder();
			
			fullSeq = compareToTemplate(templateSeq, backboneStart, typeMatches, ruleSetSnps, type, sequence, builder);
			
			exons.put(type, findExon(fullSeq, templateSeq, backboneStart));
			
			formatedSequenceMap.put(type, fullSeq.replaceAll("\\*", ""));
			
			System.out.println("Exon bbstart=" + exons.get(type).getBackboneStart() + ", bbend=" + exons.get(type).getBackboneEnd() + 
					", alstart=" + exons.get(type).getAlleleStart() + ", alend=" + exons.get(type).getAlleleEnd());
		}
		
		
		System.out.println("<<<<<<<<<rule set snp>>>>>>>>>>>>>>>");
		System.out.println("ruleSetSubstitutionSnp="+ruleSetSnps.getRuleSetSubstitutionSnp().size());
		for(Match match : ruleSetSnps.getRuleSetSubstitutionSnp().values())
			System.out.println("\t" + match.getPosition() + " " + match.genotype);
		System.out.println("ruleSetInsertionSnp="+ruleSetSnps.getRuleSetInsertionSnp().size());
		for(Match match : ruleSetSnps.getRuleSetInsertionSnp().values())
			System.out.println("\t" + match.getPosition() + " " + match.genotype);
		System.out.println("ruleSetDeletionSnp="+ruleSetSnps.getRuleSetDeletionSnp().size());
		for(Match match : ruleSetSnps.getRuleSetDeletionSnp().values())
			System.out.println("\t" + match.getPosition() + " " + match.genotype);
		
		return formatedSequenceMap;
	}


	/**
	 * Allele start is always 0. Allele end is the rebuilt length without '*', which includes
	 * insertions and excludes deleted bases.
	 */
	private static Exon findExon(String fullSeq, String templateSeq, int backboneStart) {
		

		String newTemplate = templateSeq.replaceAll("\\.", "");
		int backboneEnd = backboneStart + newTemplate.length();
		
		
		// With no '*', the type covers the whole template span.
		if(fullSeq.indexOf('*') < 0)
			return new Exon(backboneStart, backboneEnd, 0, fullSeq.length()); // case where we have full exon sequence for this type
		
		String newFullSeq = fullSeq.replaceAll("\\*", "");
		if(newFullSeq.trim().length() == 0){
			System.out.println("WARNING missing whole sequence");
			return new Exon(0, 0, 0, 0);
		}else{
			// endDiff counts trailing '*'. Example: fullSeq "**ACGT*" gives start offset 2 and
			// endDiff 1, so the exon is backboneStart + 2 up to backboneEnd - 1. Columns dropped
			// for deletions shift these offsets.
			int startDiff = fullSeq.length() - fullSeq.replaceAll("^\\*+", "").length();
			int endDiff = fullSeq.length() - fullSeq.replaceAll("\\*+$", "").length();
			return new Exon(backboneStart + startDiff, backboneEnd - endDiff, 0, newFullSeq.length()); // case where we have partial exon sequence for this type
		}
	}


	/**
	 * Walks the alignment columns. offset counts the template '.' columns seen so far, so a
	 * template column i maps to 1-based backbone position pos+i+1-offset. The first time a
	 * position and kind is seen, a reference entry is added. Example with pos 100 and template
	 * "AC.G": A maps to 101 and C to 102. The insertion column gets 100+2-0=102, sharing C's
	 * position. G maps to 100+3+1-1=103.
	 */
	private static String compareToTemplate(String templateSeq, int pos, Map<String, List<Match>> typeMatches, RuleSetSnps ruleSetSnps, String type, String sequence, StringBuilder builder) {
		int offset = 0;
		
		for(int i=0; i < templateSeq.length(); i++){
			if(templateSeq.charAt(i) == '.'){
				// A '.' or '*' in an insertion column means this type has no inserted base there.
				if(sequence.charAt(i) == '.' || sequence.charAt(i) == '*'){
					// gap in the template and no insertion here, nothing to add
				}else if(sequence.charAt(i) == '-'){
					System.out.println("ERROR ------------ ");
				}else{
					// Inserted bases are kept in the rebuilt sequence. Their reference entry holds
					// '-', since the template has no base there.
					builder.append(sequence.charAt(i));
					int backboneIndex = pos + i - offset;
					if(!ruleSetSnps.getRuleSetInsertionSnp().containsKey(backboneIndex))
						ruleSetSnps.getRuleSetInsertionSnp().put(backboneIndex, new Match(String.valueOf('-'), backboneIndex, INSERTION, 0));
					
					typeMatches.get(type).add(new Match(String.valueOf(sequence.charAt(i)), backboneIndex, INSERTION, 0));
				}
				
				offset++;
			}else{
				
				// A '.' under a template base means the type is identical there, so the template
				// base is copied.
				if(sequence.charAt(i) == '.'){
					// keep old value
					builder.append(templateSeq.charAt(i));
					
				}else if(sequence.charAt(i) == '-'){
					// deletion
					int backboneIndex = pos + i + 1 - offset;
					if(!ruleSetSnps.getRuleSetDeletionSnp().containsKey(backboneIndex))
						ruleSetSnps.getRuleSetDeletionSnp().put(backboneIndex, new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, DELETION, 1));
					
					typeMatches.get(type).add(new Match(String.valueOf('-'), backboneIndex, DELETION, 1));
					
				}else if(sequence.charAt(i) == '*'){
					// '*' is kept so findExon can measure uncovered ends. It is removed before
					// output.
					builder.append(sequence.charAt(i));
					
				}else{
					// snp
					builder.append(sequence.charAt(i));
					int backboneIndex = pos + i + 1 - offset;
					if(!ruleSetSnps.getRuleSetSubstitutionSnp().containsKey(backboneIndex))
						ruleSetSnps.getRuleSetSubstitutionSnp().put(backboneIndex, new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, SUBSTITUTION, 0));
					
					typeMatches.get(type).add(new Match(String.valueOf(sequence.charAt(i)), backboneIndex, SUBSTITUTION, 0));
				}
			}
		}
			
		
		
		System.out.println("Sequence :");
		System.out.println(templateSeq);
		System.out.println(sequence);
		System.out.println(builder.toString());
		System.out.println("Type matches: " + typeMatches.get(type).size()); 
		for(Match m : typeMatches.get(type)){
			System.out.println("\t" + m.getPosition() + " " + m.getMatchType() + " " + m.getGenotype() + " " + m.getDeletionCount());
		}
		
		return builder.toString();
	}

	/**
	 * Skips the first line as the header and joins every later line trimmed, so the file should
	 * hold one record.
	 */
	private static String getSequenceFromFasta(File fasta){
		String[] lines = misc.FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i = 1; i < lines.length; i++){
			seq.append(lines[i].trim());
		}
		
		return seq.toString();
	}
}
