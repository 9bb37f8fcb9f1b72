/*
 * Types a sample's KIR gene content against a ruleset of haploid gene lists. The constructor reads
 * the ruleset, pairs each haploid with itself and with every later one into diploid types, and
 * indexes the diploids by a pattern of one '+' or '-' per KIR_HAP_GENES slot. typeBasedOnPNresult
 * looks up the sample's own pattern to get candidate types, and loadPossibleGeneCopies needs those
 * candidates to derive each gene's possible copy numbers. typeBasedOnGeneCopy then drops
 * candidates whose copies disagree with the sample. The lists and index are static, so each new
 * instance replaces them for all instances.
 */
package selroVan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class GeneContentRulesetTyper {

	private static List<KirHaploidType> haploidTypes;
	private static List<KirDiploidType> diploidTypes;
	
	/**
	 * Maps a presence pattern, with one character per KIR_HAP_GENES entry in that order, to every
	 * diploid type showing it; no stored list is empty.
	 */
	private static Map<String, List<KirDiploidType>> pnToDiploidTypesMap;
	
	public GeneContentRulesetTyper(File rulesetFile){
		loadHaploidGeneContents(rulesetFile);
		loadDiploidGeneContents();
		createPNtoDiploidTypesMap();
	}
	
	/**
	 * Diploid types present in the same slots share one list, so one pattern can stand for several
	 * candidate types.
	 */
	private void createPNtoDiploidTypesMap() {
		pnToDiploidTypesMap = new HashMap<String,List<KirDiploidType>>();
		for (KirDiploidType dType: diploidTypes){
			StringBuilder key = new StringBuilder();
			for (String gene : KirConstants.KIR_HAP_GENES) {
				key.append(dType.getPnMap().get(gene) ? "+":"-");
			}
			if (!pnToDiploidTypesMap.containsKey(key.toString())){
				pnToDiploidTypesMap.put(key.toString(), new ArrayList<KirDiploidType>());
			}
			pnToDiploidTypesMap.get(key.toString()).add(dType);
		}
	}

	
	/**
	 * The inner loop starts at i, so homozygous pairs are included and each unordered pair appears
	 * once: three haploid types give six diploid types.
	 */
	private void loadDiploidGeneContents() {
		diploidTypes = new ArrayList<KirDiploidType>();		
		for (int i=0; i < haploidTypes.size(); i++) {
			KirHaploidType hapType1 = haploidTypes.get(i);			
			for (int j=i; j < haploidTypes.size(); j++) {
				KirHaploidType hapType2 = haploidTypes.get(j);
				KirDiploidType diploidType = createDiploidType(hapType1, hapType2);
				diploidTypes.add(diploidType);
			}
		}
	}

	/**
	 * Orders the pair by compareTo, so the same two haploids get the same names in either order;
	 * the copy sums and presence ORs do not depend on order.
	 */
	private static KirDiploidType createDiploidType(KirHaploidType hapType1,
			KirHaploidType hapType2) {
		KirDiploidType diploidType = new KirDiploidType();
		
		if (hapType1.compareTo(hapType2) > 0) {
			diploidType.setHaploidType1(hapType2);
			diploidType.setHaploidType2(hapType1);
		} else {
			diploidType.setHaploidType1(hapType1);
			diploidType.setHaploidType2(hapType2);
		}


		diploidType.setLocalName(diploidType.getHaploidType1().getLocalName() + "+" + diploidType.getHaploidType2().getLocalName());
		diploidType.setOfficialName(diploidType.getHaploidType1().getOfficialName() + "+" + diploidType.getHaploidType2().getOfficialName());
		
		diploidType.setPnMap(createPNmap(hapType1, hapType2));
		diploidType.setGeneCopies(createCopyMap(hapType1, hapType2));
		return diploidType;
	}

	/**
	 * Adds the per-haploid counts for each slot; 2DL1 once in one haploid and twice in the other
	 * gives 3.
	 */
	private static Map<String, Integer> createCopyMap(KirHaploidType hapType1,
			KirHaploidType hapType2) {
		Map<String, Integer> copyMap = new LinkedHashMap<String, Integer>();
		for (String gene : KirConstants.KIR_HAP_GENES) {
			int copy1 = getCopy(gene,hapType1);
			int copy2 = getCopy(gene,hapType2);
			copyMap.put(gene, copy1+copy2);
		}
		return copyMap;
	}
	
	private static Map<String, Boolean> createPNmap(KirHaploidType hapType1,
			KirHaploidType hapType2) {
		Map<String, Boolean> pnMap = new LinkedHashMap<String, Boolean>();
		for (String gene : KirConstants.KIR_HAP_GENES) {
			int copy1 = getCopy(gene,hapType1);
			int copy2 = getCopy(gene,hapType2);
			pnMap.put(gene, (copy1 > 0 || copy2 > 0));
		}
		return pnMap;
	}

	/**
	 * Counts exact matches only, so a gene written as 2DS3 rather than 2DS3/5 adds nothing to that
	 * slot.
	 */
	private static int getCopy(String gene, KirHaploidType hapType) {
		int count = 0;
		for (String g : hapType.getGeneContent()) {
			if (g.equals(gene)) {
				count ++;
			}
		}
		return count;
	}

	/**
	 * Each haploid is a header line '>localName officialName' followed directly by one line of
	 * whitespace-separated gene names; other lines are skipped. A header needs at least two names
	 * and a following line.
	 */
	private static void loadHaploidGeneContents(File rulesetFile) {
		haploidTypes = new ArrayList<KirHaploidType>();
		String[] lines = FileManager.readTextFile(rulesetFile).split("\n");
		for (int i=0; i < lines.length; i++) {
			if (lines[i].startsWith(">")) {
				KirHaploidType hapType = new KirHaploidType();
				String[] names = lines[i].trim().substring(1).split("\\s+");
				hapType.setLocalName(names[0]);  // local name could be A, B, etc.
				hapType.setOfficialName(names[1]);
				hapType.setGeneContent(lines[i+1].trim().split("\\s+"));
				haploidTypes.add(hapType);
			}
		}
	}
	
	/**
	 * On a match, all candidates become the ambiguity type and the preferred subset the most
	 * common type; with no match only the most common type is cleared, and the ambiguity type is
	 * left as it was.
	 */
	public void typeBasedOnPNresult(KirSample sample) {
		Map<String, KirGeneResult> geneResult = sample.getGeneResult();
		
		// type the sample based on the PN matrix
		StringBuilder key = new StringBuilder();
		for (String gene: KirConstants.KIR_HAP_GENES){
			// Either 2DS3 or 2DS5 being present makes the merged slot '+', matching the single
			// 2DS3/5 slot in the diploid keys.
			if (gene.equals("2DS3/5")){
				if (geneResult.get("2DS3").isPresent() || geneResult.get("2DS5").isPresent()){
					key.append("+");
				}else{
					key.append("-");
				}
			}else {
				key.append(geneResult.get(gene).isPresent()?"+":"-");	
			}
		}
		 		
		System.out.println("key=" + key.toString());
		if (pnToDiploidTypesMap.containsKey(key.toString())){
			List<KirDiploidType> candidateTypes = pnToDiploidTypesMap.get(key.toString());
			List<KirDiploidType> mostCommon = getMostCommonType(candidateTypes);
			sample.setMostCommonType(mostCommon);
			sample.setAmbiguityType(candidateTypes);
		}else{
			sample.setMostCommonType(null);
		}
	}

	/**
	 * Sorts candidates into tiers by how many of the two local names are common types. All
	 * both-common pairs are returned; otherwise only the first one-common pair, or else the first
	 * other pair. A+A, A+C and X+Y give [A+A]; A+C and X+Y give [A+C].
	 */
	private List<KirDiploidType> getMostCommonType(List<KirDiploidType> candidateTypes) {
		List<KirDiploidType> bothCommonNames = new ArrayList<KirDiploidType>();
		List<KirDiploidType> oneCommonNames = new ArrayList<KirDiploidType>();
		List<KirDiploidType> otherNames = new ArrayList<KirDiploidType>();
		
		for (KirDiploidType dType: candidateTypes){
			String name0 = dType.getLocalName().split("\\+")[0];
			String name1 = dType.getLocalName().split("\\+")[1];
			
			if (KirConstants.getCommonTypes().contains(name0) && KirConstants.getCommonTypes().contains(name1)){
				bothCommonNames.add(dType);		
			}else if (KirConstants.getCommonTypes().contains(name0) || KirConstants.getCommonTypes().contains(name1)){
				oneCommonNames.add(dType);	
			}else{
				otherNames.add(dType);
			}
		}
		
		if (bothCommonNames.size() > 0){
			return bothCommonNames;
		}else if (oneCommonNames.size() > 0){
			return oneCommonNames.subList(0, 1);
		}else{
			return otherNames.subList(0, 1);
		}
	}

	/**
	 * Needs the candidates from an earlier typeBasedOnPNresult match. Each gene of KIR_GENES with
	 * exactly one possible copy gets that as its copy, and the sample is resolved only if all of
	 * them do.
	 */
	public void loadPossibleGeneCopies(KirSample sample) {		
		List<KirDiploidType> possibleTypes = sample.getAmbiguityType();
		
		Map<String,List<Integer>> possibleCopies = getPossibleCopies(possibleTypes);		
		Map<String, KirGeneResult> geneResult = sample.getGeneResult();
		for(String gene: KirConstants.KIR_HAP_GENES){
			if (gene.equals("2DS3/5")){
				getPossibleCopiesFor2DS35(possibleCopies, geneResult, gene);
			}else{
				geneResult.get(gene).setPossibleCopies(possibleCopies.get(gene));	
			}
		}
		boolean allResolved = true;
		for(String gene: KirConstants.KIR_GENES){
			if (geneResult.get(gene).getPossibleCopies().size() == 1){
				geneResult.get(gene).setCopy(geneResult.get(gene).getPossibleCopies().get(0));
			}else{
				allResolved = false;
			}
		}
		sample.setResolvedCopy(allResolved);
	}

	/**
	 * With only one of 2DS3 and 2DS5 present, that gene takes the combined possibilities and the
	 * other gets [0]; with neither present, both take the combined list.
	 */
	private void getPossibleCopiesFor2DS35(
			Map<String, List<Integer>> possibleCopies, Map<String, KirGeneResult> geneResult, String gene) {
		List<Integer> negative = new ArrayList<Integer>();
		negative.add(0);
		if (geneResult.get("2DS3").isPresent() && geneResult.get("2DS5").isPresent()){
			List<Integer> dividedCopies = new ArrayList<Integer>();
			// The largest combined copy is the last entry, since getPossibleCopies sorts each
			// list.
			int max = possibleCopies.get(gene).get(possibleCopies.get(gene).size()-1);
			
			// Each present gene holds at least one copy and the other holds the rest, so either
			// may have 1 to max-1 copies: max 3 gives [2, 1]. Both genes receive this same list
			// object.
			for (int i=max-1;i>0;i--){
				dividedCopies.add(i);
			}
			geneResult.get("2DS3").setPossibleCopies(dividedCopies);
			geneResult.get("2DS5").setPossibleCopies(dividedCopies);
					
		}
		else if (geneResult.get("2DS3").isPresent()){
			geneResult.get("2DS3").setPossibleCopies(possibleCopies.get(gene));
			geneResult.get("2DS5").setPossibleCopies(negative);
		}
		else if (geneResult.get("2DS5").isPresent()){
			geneResult.get("2DS5").setPossibleCopies(possibleCopies.get(gene));	
			geneResult.get("2DS3").setPossibleCopies(negative);
		}else{
			geneResult.get("2DS3").setPossibleCopies(possibleCopies.get(gene));	
			geneResult.get("2DS5").setPossibleCopies(possibleCopies.get(gene));
		}
	}

	/**
	 * Collects the distinct copy numbers per slot across the types, sorted ascending: copies 2, 1,
	 * 2 give [1, 2].
	 */
	private Map<String, List<Integer>> getPossibleCopies(
			List<KirDiploidType> possibleTypes) {
		Map<String, List<Integer>> possibleCopies = new LinkedHashMap<String,List<Integer>>();
		for (String gene : KirConstants.KIR_HAP_GENES) {
			List<Integer> copies = new ArrayList<Integer>();
			for (KirDiploidType dType: possibleTypes){					
				int geneCopy = dType.getGeneCopies().get(gene);
				if (!copies.contains(geneCopy)){
					copies.add(geneCopy);
				}
			}
			Collections.sort(copies);
			possibleCopies.put(gene, copies);
		}
		return possibleCopies;
	}
	
	/**
	 * Repeats the presence lookup, then keeps only candidates that agree with the sample in every
	 * slot; if none survive, the presence lookup's result stays in place.
	 */
	public void typeBasedOnGeneCopy(KirSample sample) {
		typeBasedOnPNresult(sample);
		List<KirDiploidType> candidateTypes = sample.getAmbiguityType();
		
		List<KirDiploidType> removeTypes = new ArrayList<KirDiploidType>();
		
		if (candidateTypes == null || candidateTypes.size() == 0){
			return ;
		}
		for (KirDiploidType dType: candidateTypes){
			 
			for (String gene : KirConstants.KIR_HAP_GENES) {
				int geneCopy = dType.getGeneCopies().get(gene);
				int sampleGeneCopy = getSampleGeneCopy(sample,gene);		
				// A positive sample copy counts as known and must match exactly.
				if (sampleGeneCopy > 0){
					if (geneCopy != sampleGeneCopy){
						removeTypes.add(dType);
						break;
					}
				}else if (!gene.equals("2DS3/5") && !sample.getGeneResult().get(gene).getPossibleCopies().contains(geneCopy)){
					removeTypes.add(dType);
					break;
				}
			}		
		}
		List<KirDiploidType> resolvedTypes = new ArrayList<KirDiploidType>();
		for (KirDiploidType dType: candidateTypes){
			if (!removeTypes.contains(dType)){				
				resolvedTypes.add(dType);
			}			
		}
		if (resolvedTypes.size()==0){
			return;
		}
		sample.setAmbiguityType(resolvedTypes);
		List<KirDiploidType> mostCommon = getMostCommonType(resolvedTypes);
		System.out.println(sample.getName() + " mostCommon=" + mostCommon.get(0).getLocalName());
		sample.setMostCommonType(mostCommon);
	}

	/**
	 * For the merged slot, returns 0 when either present gene still has copy 0, so the exact check
	 * is skipped; otherwise the sum, e.g. 1 copy each gives 2.
	 */
	private int getSampleGeneCopy(KirSample sample, String gene) {
		if (gene.equals("2DS3/5")){
			if (sample.getGeneResult().get("2DS3").isPresent() && sample.getGeneResult().get("2DS3").getCopy() == 0){
				return 0;
			}else if (sample.getGeneResult().get("2DS5").isPresent() && sample.getGeneResult().get("2DS5").getCopy() == 0){
				return 0;
			}
			return sample.getGeneResult().get("2DS3").getCopy() + sample.getGeneResult().get("2DS5").getCopy();
		}else{				
			return sample.getGeneResult().get(gene).getCopy();
		}
	}
}
