/*
 * Compares per-sample, per-locus type calls from three tab-separated result files and writes one
 * tab-separated row for each sample and locus in the GeMS file. Each loader builds an
 * insertion-ordered map from sample to locus to list and keeps only loci of at most one character.
 * The PeldaVo loader then cuts each locus to at most two entries in type order. outputComparison
 * walks the GeMS map and appends the GeMS calls, then the MiSeq and PeldaVo fields, padding each
 * group to two columns.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class TypeComparision {
	
	public static void main(String[] args) throws Exception {
		File gemsOutput = new File(args[0]);
		File peldaVoOutput = new File(args[1]);
		File miSeqOutput = new File(args[2]);
		File output = new File(args[3]);
		
		Map<String,Map<String,List<String>>> gemsSampleResult = loadGeMSSampleResult(gemsOutput);
		Map<String,Map<String,List<MatchEntry>>> peldaVoSampleResult = loadPeldaVoSampleResult(peldaVoOutput);
		Map<String,Map<String,List<String>>> miSeqSampleResult = loadMiseqSampleResult(miSeqOutput);
		
		StringBuilder report = new StringBuilder();
		
		// Gives ten columns: sample, locus and two fields from each of four groups.
		report.append("Sample").append("\t");
		report.append("Locus").append("\t");
		
		report.append("rawType1").append("\t");
		report.append("rawType2").append("\t");
		
		report.append("MiseqResolvingType1").append("\t");
		report.append("MiseqResolvingType2").append("\t");
		
		report.append("PeldaVoType1").append("\t");
		report.append("PeldaVoType2").append("\t");
		
		report.append("Type1-Discrep").append("\t");
		report.append("Type2-Discrep").append("\n");
		
		outputComparison(gemsSampleResult, miSeqSampleResult, peldaVoSampleResult,report);
		
		FileManager.writeTextFile(output, report.toString(), true);
	}

	private static void outputComparison(
			Map<String, Map<String, List<String>>> gemsSampleResult,
			Map<String, Map<String, List<String>>> miSeqSampleResult,
			Map<String,Map<String,List<MatchEntry>>> peldaVoSampleResult,
			StringBuilder report) {
		// Only samples and loci from the GeMS file produce rows, and entries seen only in the
		// other files are dropped. A sample absent from another file gives a null map there.
		for(String sample:gemsSampleResult.keySet()){
			Map<String, List<String>> locusMap = gemsSampleResult.get(sample);
			Map<String, List<String>> miSeqLocusMap = miSeqSampleResult.get(sample);
			Map<String, List<MatchEntry>> peldaVoLocusMap = peldaVoSampleResult.get(sample);
			for(String locus:locusMap.keySet()){
				List<String> rawTypes = locusMap.get(locus);
				report.append(sample).append("\t");
				report.append(locus).append("\t");
				// Padding covers lists of size zero or one. A list of three or more, built from
				// repeated lines for one name and locus, writes every entry.
				for(String rawType:rawTypes){
					report.append(rawType).append("\t");
				}
				if(rawTypes.size()==0){
					report.append("").append("\t");
					report.append("").append("\t");
				}else if(rawTypes.size()==1){
					report.append("").append("\t");
				}
				addMiseqTypes(miSeqLocusMap, locus, report);
				addPeldaVoTypes(peldaVoLocusMap, locus, report);
				report.append("\n");
			}
		}
	}

	private static void addPeldaVoTypes(
			Map<String, List<MatchEntry>> peldaVoLocusMap, String locus,
			StringBuilder report) {
		if(peldaVoLocusMap==null){
			report.append("").append("\t");
			report.append("").append("\t");
			return;
		}
		List<MatchEntry> types = peldaVoLocusMap.get(locus);
		if(types==null){
			report.append("").append("\t");
			report.append("").append("\t");
			return;
		};
		// Writes the types, then the match details, each padded to two columns, giving four PeldaVo
		// fields after the MiSeq pair.
		for(MatchEntry entry:types){
			report.append(entry.getType()).append("\t");
		}
		if(types.size()==0){
			report.append("").append("\t");
			report.append("").append("\t");
		}else if(types.size()==1){
			report.append("").append("\t");
		}
		for(MatchEntry entry:types){
			report.append(entry.getMatchDetail()==null?"":entry.getMatchDetail()).append("\t");
		}
		if(types.size()==0){
			report.append("").append("\t");
			report.append("").append("\t");
		}else if(types.size()==1){
			report.append("").append("\t");
		}
	}

	private static void addMiseqTypes(Map<String, List<String>> miSeqLocusMap,
			String locus, StringBuilder report) {
		// A sample or locus absent from the MiSeq file writes two empty fields, the same as an
		// empty list.
		if(miSeqLocusMap==null){
			report.append("").append("\t");
			report.append("").append("\t");
			return;
		}
		List<String> types = miSeqLocusMap.get(locus);
		if(types==null){
			report.append("").append("\t");
			report.append("").append("\t");
			return;
		};
		for(String type:types){
			report.append(type).append("\t");
		}
		if(types.size()==0){
			report.append("").append("\t");
			report.append("").append("\t");
		}else if(types.size()==1){
			report.append("").append("\t");
		}
	}

	/**
	 * Skips the header line. The line is trimmed before the tab split, and split drops trailing
	 * empty fields, which is why the field counts are checked. Names containing "-CIP" after their
	 * first character are skipped.
	 */
	private static Map<String, Map<String, List<String>>> loadGeMSSampleResult(
			File gemsOutput) {
		Map<String,Map<String,List<String>>> gemsSampleResult = new LinkedHashMap<String, Map<String,List<String>>>();
		String[] lines = FileManager.readTextFile(gemsOutput).split("\n");
		for(int i=1;i<lines.length;i++){
			String[] items = lines[i].trim().split("\t");
			if(items.length<2){
				continue;
			}
			if(items[0].trim().indexOf("-CIP")>0){
				continue;
			}
			String name = fixGemsName(items[0].trim());
			String locus = items[1].trim();
			if(locus.length()>1){
				continue;
			}
			// Sample and locus entries exist before any type is read, so a line with empty type
			// columns still yields a row with blank types. Types from repeated lines accumulate in
			// one list.
			if(!gemsSampleResult.containsKey(name)){
				gemsSampleResult.put(name, new LinkedHashMap<String, List<String>>());
			}
			if(!gemsSampleResult.get(name).containsKey(locus)){
				gemsSampleResult.get(name).put(locus, new ArrayList<String>());
			}
			String type1 = null;
			String type2 = null;
			if(items.length>=3&&items[2].trim().length()>0){
				type1 = items[2].trim();
				gemsSampleResult.get(name).get(locus).add(type1);
			}
			if(items.length>=4&&items[3].trim().length()>0){
				type2 = items[3].trim();
				gemsSampleResult.get(name).get(locus).add(type2);
			}
			
		}		
		return gemsSampleResult;
	}

	/**
	 * Keeps the text before the first hyphen, so "S12-A-2" becomes "S12". A name without a hyphen
	 * is returned whole.
	 */
	private static String fixGemsName(String fullName) {
		return fullName.split("-")[0];
	}

	private static Map<String, Map<String, List<MatchEntry>>> loadPeldaVoSampleResult(
			File peldaVoOutput) {
		Map<String,Map<String,List<MatchEntry>>> peldaVoSampleResult = new LinkedHashMap<String, Map<String,List<MatchEntry>>>();
		String[] lines = FileManager.readTextFile(peldaVoOutput).split("\n");
		for(int i=1;i<lines.length;i++){
			String[] items = lines[i].trim().split("\t");
			if(items.length<2){
				continue;
			}

			// The name is used unchanged here, so it must equal the GeMS name after its hyphen cut
			// to be matched.
			String name = items[0].trim();
			String locus = items[1].trim();
			if(locus.length()>1){
				continue;
			}
			if(!peldaVoSampleResult.containsKey(name)){
				peldaVoSampleResult.put(name, new LinkedHashMap<String, List<MatchEntry>>());
			}
			if(!peldaVoSampleResult.get(name).containsKey(locus)){
				peldaVoSampleResult.get(name).put(locus, new ArrayList<MatchEntry>());
			}
			MatchEntry matchEntry = null;
			// An entry is made only when column 3 holds a type. A filled column 6 is joined to it
			// with a comma, and column 5 must then exist and parse as a double, or the load
			// throws.
			if(items.length>=4&&items[3].trim().length()>0){
				System.out.println(lines[i]);
				matchEntry = new MatchEntry();
				String type = items[3].trim();
				if(items.length>=7&&items[6].trim().length()>0){
					type = type+","+items[6].trim();
				}
				matchEntry.setType(type);
				matchEntry.setDiscrep(Double.valueOf(items[5].trim()));
				if(items.length>=8&&items[7].trim().length()>0){
					matchEntry.setMatchDetail(items[7].trim());
				}
				peldaVoSampleResult.get(name).get(locus).add(matchEntry);
			}
		}
		// Ordering runs after the whole file is read, since one locus may collect entries from
		// several lines.
		orderAndRefineResult(peldaVoSampleResult);
		return peldaVoSampleResult;
		
	}

	/**
	 * Replacing the list under an existing key does not change the LinkedHashMap's structure, so
	 * the put inside the keySet loop is allowed. Exactly two entries are put in ascending type
	 * order, more than two are reduced to the best two, and fewer are left as they are.
	 */
	private static void orderAndRefineResult(
			Map<String, Map<String, List<MatchEntry>>> peldaVoSampleResult) {
		for(String sample:peldaVoSampleResult.keySet()){
			Map<String, List<MatchEntry>> sampleResult = peldaVoSampleResult.get(sample);
			for(String locus:sampleResult.keySet()){
				List<MatchEntry> locusResult = sampleResult.get(locus);
				List<MatchEntry> newLocusResult = new ArrayList<MatchEntry>();
				if(locusResult.size()==2&&locusResult.get(0).getType().compareTo(locusResult.get(1).getType())>0){
					newLocusResult.add(locusResult.get(1));
					newLocusResult.add(locusResult.get(0));
					sampleResult.put(locus, newLocusResult);
				}
				if(locusResult.size()>2){// need to pick two matching best entry
					newLocusResult = getBestTwo(locusResult);
					sampleResult.put(locus, newLocusResult);
				}
			}
		}
	}

	/**
	 * Picks the lowest discrepancy, then the lowest among entries of another type, and returns
	 * them in ascending type order, or only the first if all share its type. Both searches start
	 * at 100 with a strict <, so ties keep the earlier entry, and at least one value must be below
	 * 100. For example, A 2.0, B 0.5, B 1.0 and C 1.5 give [B, C].
	 */
	private static List<MatchEntry> getBestTwo(List<MatchEntry> locusResult) {
		List<MatchEntry> newLocusResult = new ArrayList<MatchEntry>();
		System.out.println("-----------");
		for(MatchEntry match:locusResult){
			System.out.println(match.getType());
		}
		
		double minMisMatch = 100;
		MatchEntry bestEntry1 = null;
		for(MatchEntry match:locusResult){
			if(match.getDiscrep()<minMisMatch){
				bestEntry1 = match;
				minMisMatch = match.getDiscrep();
			}
		}
		System.out.println("bestEntry1="+bestEntry1.getType()+" "+bestEntry1.getDiscrep());
		minMisMatch = 100;
		MatchEntry bestEntry2 = null;
		for(MatchEntry match:locusResult){
			if(match.getType().equals(bestEntry1.getType())){
				continue;
			}
			if(match.getDiscrep()<minMisMatch){
				bestEntry2 = match;
				minMisMatch = match.getDiscrep();
			}
		}
		if(bestEntry2==null){
			newLocusResult.add(bestEntry1);
			return newLocusResult;
		}
		System.out.println("bestEntry2="+bestEntry2.getType()+" "+bestEntry2.getDiscrep());
		if(bestEntry1.getType().compareTo(bestEntry2.getType())>0){
			newLocusResult.add(bestEntry2);
			newLocusResult.add(bestEntry1);
		}else{
			newLocusResult.add(bestEntry1);
			newLocusResult.add(bestEntry2);
		}
		return newLocusResult;
	}

	/**
	 * Load the miSeq output
	 */
	private static Map<String, Map<String, List<String>>> loadMiseqSampleResult(
			File miSeqOutput) {
		Map<String,Map<String,List<String>>> miSeqSampleResult = new LinkedHashMap<String, Map<String,List<String>>>();
		String[] lines = FileManager.readTextFile(miSeqOutput).split("\n");
		// Starts at index 2, skipping two header lines. The rest is parsed like the GeMS file,
		// with names cut at the first hyphen but no "-CIP" filter.
		for(int i=2;i<lines.length;i++){
			String[] items = lines[i].trim().split("\t");
			if(items.length<2){
				continue;
			}
			String name = fixGemsName(items[0].trim());
			String locus = items[1].trim();
			if(locus.length()>1){
				continue;
			}
			if(!miSeqSampleResult.containsKey(name)){
				miSeqSampleResult.put(name, new LinkedHashMap<String, List<String>>());
			}
			if(!miSeqSampleResult.get(name).containsKey(locus)){
				miSeqSampleResult.get(name).put(locus, new ArrayList<String>());
			}
			String type1 = null;
			String type2 = null;
			if(items.length>=3&&items[2].trim().length()>0){
				type1 = items[2].trim();
				miSeqSampleResult.get(name).get(locus).add(type1);
			}
			if(items.length>=4&&items[3].trim().length()>0){
				type2 = items[3].trim();
				miSeqSampleResult.get(name).get(locus).add(type2);
			}
			
		}		
		return miSeqSampleResult;
	}
	
	
}
