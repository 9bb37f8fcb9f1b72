package fileOperation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SummarizeTypingResult2 {
	static String SUDO= "sudo";
	
	private static void  verifyDRBlogic( LocusExonResult sampleExonResult ) {
		
		// Both types must be non-null past this point when either is, because the group checks
		// call indexOf on each type and would throw on a single null.
		if (sampleExonResult.getType1()==null&& sampleExonResult.getType2()== null) {
			return;
		}
		// With no other genes found, a DRB1 type from a DRB3/4/5 group means the matching gene is
		// missing, so the result is not firm.
		if (sampleExonResult.getOtherTypes() == null || sampleExonResult.getOtherTypes().length() == 0 ) {//DRB1 type only
			boolean firm = isDRB345groupTypes( sampleExonResult);
			if (firm) {
				sampleExonResult.setFirm(false);
			}
		} else {
			// Other types are matched by substring, so "DRB3" anywhere in the comma list counts.
			if (sampleExonResult.getOtherTypes().indexOf("DRB3") >= 0
					&& (!isDRB3groupTypes(sampleExonResult.getType1() )
							&& !isDRB3groupTypes(sampleExonResult.getType2() ))) {
				addBeggingLog(sampleExonResult, "Error:DRB3 Present, but no DRB1*3/11/12/13/14");
				sampleExonResult.setFirm(false);
			}

			if (sampleExonResult.getOtherTypes().indexOf("DRB4") >= 0
					&& (!isDRB4groupTypes(sampleExonResult.getType1())
							&& !isDRB4groupTypes(sampleExonResult.getType2()))) {
				addBeggingLog(sampleExonResult, "Error:DRB4 Present, but no DRB1*4/7/9");
				sampleExonResult.setFirm(false);
			}

			if (sampleExonResult.getOtherTypes().indexOf("DRB5") >= 0
					&& (!isDRB5groupTypes(sampleExonResult.getType1() )
							&& !isDRB5groupTypes(sampleExonResult.getType2() ))) {
				addBeggingLog(sampleExonResult, "Error:DRB5 Present, but no DRB1*15/16");
				sampleExonResult.setFirm(false);
			}
		}
	}

	// a DRB1 type of a DRB3/4/5 group without the matching gene among the other types
	private static boolean isDRB345groupTypes(LocusExonResult sampleExonResult) {
		if (isDRB3groupTypes(sampleExonResult.getType1() )
				|| isDRB3groupTypes(sampleExonResult.getType2())) {
			addBeggingLog(sampleExonResult, "Error:DRB3 missing");
			return true;
		}
		if (isDRB4groupTypes(sampleExonResult.getType1())
				|| isDRB4groupTypes(sampleExonResult.getType2())) {
			addBeggingLog(sampleExonResult, "Error:DRB4 missing");
			return true;
		}
		if (isDRB5groupTypes(sampleExonResult.getType1() )
				|| isDRB5groupTypes(sampleExonResult.getType2() )) {
			addBeggingLog(sampleExonResult, "Error:DRB5 missing");
			return true;
		}
		return false;
	}

	/**
	 * New messages go in front, so the log reads newest first, comma separated.
	 */
	private static void addBeggingLog( LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getLog() == null)
			sampleExonResult.setLog(msg);
		else
			sampleExonResult.setLog(msg + "," + sampleExonResult.getLog());
	}

	private static boolean isDRB5groupTypes(String type) {
		if (type.indexOf("DRB1*15") < 0 && type.indexOf("DRB1*16") < 0)
			return false;
		return true;
	}

	private static boolean isDRB4groupTypes(String type) {
		if (type.indexOf("DRB1*04") < 0 && type.indexOf("DRB1*07") < 0 && type.indexOf("DRB1*09") < 0)
			return false;
		return true;
	}

	private static boolean isDRB3groupTypes(String type) {
		if (type.indexOf("DRB1*03") < 0 && type.indexOf("DRB1*11") < 0 && type.indexOf("DRB1*12") < 0
				&& type.indexOf("DRB1*13") < 0 && type.indexOf("DRB1*14") < 0)
			return false;
		return true;
	}

	private static boolean  checkDropOff (String type, MatchStatistics matchStatistics, LocusExonResult sampleExonResult ) {
		if (matchStatistics.isDropOff() ) {
			addToLog( sampleExonResult, type+" allele Drop Off");
			return true;
		}
		return false;
	}
	
	private static boolean  secondTypeFromRecombination ( Map<String, MatchStatistics> mainMatches, LocusExonResult sampleExonResult, Map<String, String>  sequences, LocusExon locusExon, Map<String,  MatchStatistics > perfectMatches ) {
		String type1 = null;
		String type2 = null;
		// The first two keys in map order become type1 and type2; with fewer than two matches
		// type2 stays null and the support lookup below fails.
		for (String type : mainMatches.keySet()) {
			if (type1 == null)
				type1 = type;
			else {
				if (type2 == null)
					type2 = type;
			}
		}
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		discrepancyPositions.put( type2, getDiscrepancies(type2, type1, perfectMatches) );
		
		List<String> allOtherTypes = new ArrayList<String>();		
		if (sampleExonResult.getOtherTypes() !=null && sampleExonResult.getOtherTypes().length() > 0 ) {
			String [] others = sampleExonResult.getOtherTypes().split(",");
			for (String  otherType  : others) {
				allOtherTypes.add( otherType );
				discrepancyPositions.put( otherType, getDiscrepancies(otherType, type1, perfectMatches) );
			}			
		}
		//type2 support less than 0.55 of type1
		if ( mainMatches.get( type2 ).getNumPairsSupport() < (mainMatches.get( type1 ).getNumPairsSupport()  * 0.55f) ) {
			StringBuilder homoLog = new StringBuilder();
			boolean isValidatedAsHomo = recombineHomoValidation( mainMatches, sampleExonResult, type1, discrepancyPositions, allOtherTypes, homoLog);
			if (isValidatedAsHomo) {
				System.out.println("find homo sample result " + type1 +" not using---- " + type2 );
				sampleExonResult.setFirm( true );
				addToLog( sampleExonResult, homoLog.toString() ); 
				return true;
			}
		}
		return false;
	}

	//by comparing discrepancies to type given out by homoType
	//isHomoCheck : the found type is set as type2, otherwise it is only logged as unique
	private static boolean checkOtherAlleleExist( Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon, String homoType, boolean isHomoCheck ) {
		
		
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		for (String type : mainMatches.keySet()) {
			// Types with fewer than 50 supporting pairs and less than one sixth of homoType's
			// support are ignored, e.g. 40 pairs against 300 is dropped, since 40*6=240<300.
			if ( (mainMatches.get(type).getNumPairsSupport()<50 && mainMatches.get(type).getNumPairsSupport() *6 < mainMatches.get( homoType ).getNumPairsSupport())
				|| type.equals(homoType))
				continue;
			
			discrepancyPositions.put( type, getDiscrepancies(type, homoType, mainMatches) );
		}

		List<String> allOtherTypes = new ArrayList<String>();		
		if (sampleExonResult.getOtherTypes() !=null && sampleExonResult.getOtherTypes().length() > 0 ) {
			String [] others = sampleExonResult.getOtherTypes().split(",");
			for (String  otherType  : others) {
				allOtherTypes.add( otherType );
				discrepancyPositions.put( otherType, getDiscrepancies(otherType, homoType, mainMatches) );
			}			
		}
		for (String type  :  discrepancyPositions.keySet()) {
			if (type.equals(homoType) )
				continue;
			if (allOtherTypes.contains(type))
				continue;
			if (isOtherType( locusExon, type)) // allow other type to se left
				continue;
			if (isSubsetType(type, homoType, allOtherTypes, discrepancyPositions, mainMatches.get( type) )) { 
				continue;
			}
			if (isHomoCheck) {
				sampleExonResult.setType2( type );
				addToLog( sampleExonResult, type +" not fully covered");
			} else
				addToLog( sampleExonResult, type+"(unique)");
			// Only the first type that passes all filters is reported; the loop stops there.
			return true;
		}
		
		return false;
	}
	
	/**
	 * type may be a different gene other type e.g.
	 * @param locusExon
	 * @param type
	 * @return true is, false not
	 */

	private static boolean isOtherType(LocusExon locusExon, String type) {
		List<String> otherTypeNames = locusExon.getOtherTypeNames();		
		// Only the gene part before the first "*" is compared against the other gene names.
		if (otherTypeNames.contains(type.split("\\*")[0]))
			return true;
		return false;
	}

	private static boolean isSubsetType(String type, String homoType, List<String> allOtherTypes,  Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		Map<Integer, String> discrepencies = discrepancyPositions.get(type);
		// Every checkable discrepancy must be matched by the same base in at least one other type;
		// a "*" discrepancy or a weak, uncovered or question position is ignored, so a type with
		// no such positions is a subset.
		for (Integer pos  :  discrepencies.keySet()) {			
			if (isQuestionPos(pos, matchStatistics.getQuestionPos() ) ) // question mark sites are not checked
				continue;
			if ( matchStatistics.getCoverageString().length() <= pos || isWeakPosition( String.valueOf(matchStatistics.getCoverageString().charAt(pos))) ) { //position not covered or with 1 2 supporting
				continue;
			}
			if (discrepencies.get(pos).equalsIgnoreCase("*")) {
				continue;
			}
			//discrepency position must present in one other type, at least
			boolean isOK = false;
			for (String otherType  :  allOtherTypes) {			
				Map<Integer, String> otherDiscrepencies = discrepancyPositions.get(otherType);
				if (otherDiscrepencies.containsKey(pos)) {
					if (discrepencies.get(pos).equals(otherDiscrepencies.get(pos))) {
						isOK = true;						
					}
				} 
			}
			if (isOK == false)
				return false;
		}
		return true;
	}

	private static void identifyTrueTypes( Map<String, MatchStatistics> mainMatches, LocusExonResult sampleExonResult, Map<String, String>  sequences, 
			LocusExon locusExon, Map<String,  MatchStatistics > perfectMatches ) {
		String type1 = null;
		String type2 = null;
		int topPopulation = 0;
		// type1 is the first key in map order; callers are expected to order mainMatches by
		// support, since topPopulation is taken from it.
		for (String type : mainMatches.keySet()) {
			if (type1 == null) {
				type1 = type;
				topPopulation = mainMatches.get(type).getNumPairsSupport();
				break;
			}
		}
		
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		for (String type : mainMatches.keySet()) {
			if (type.equals(type1))
				continue;
			// A type in a different DQA exon-2 group than type1 takes priority as type2; only the
			// first such type is kept.
			if (SummarizeTypingResult2.isDQAexon2DiffGroups(type, type1, locusExon) && type2 == null )
				type2 = type;
			discrepancyPositions.put( type, getDiscrepancies(type, type1, perfectMatches) );
		}
		
		if (type2==null) {
			type2 = getFurtherestDistanceType( discrepancyPositions, mainMatches, topPopulation);
		}
		
		List<String> allOtherTypes = new ArrayList<String>();		
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0 ) {
			String [] others = sampleExonResult.getOtherTypes().split(",");
			for (String  otherType  : others) {
				allOtherTypes.add( otherType );
				discrepancyPositions.put( otherType, getDiscrepancies(otherType, type1, perfectMatches) );
			}			
		}
		
		StringBuilder log = new StringBuilder();
		boolean isAllValidated = recombineValidation(  mainMatches,  sampleExonResult,  type1,  type2,discrepancyPositions, allOtherTypes, log);
		if (isAllValidated) {
			sampleExonResult.setFirm( true );
			addToLog( sampleExonResult, log.toString() ); 
		} else {
			// When type2 has at least 3 reads at every covered position it is kept and the result
			// is marked not firm instead of replacing type2.
			if (isAllGoodPos( mainMatches.get( type2 )  )) {
				sampleExonResult.setFirm( false );
				addToLog( sampleExonResult, log.toString() ); 
				return;
			}
			//not to use type2 reset type2 another type
			System.out.println("recombineValidation failed reset to next type !! not using " + type2 +" " + isAllGoodPos( mainMatches.get( type2 )));
			// An empty exclusion list in round 0 means the same type2 can be picked again.
			type2 = getNextType(discrepancyPositions, mainMatches, topPopulation, new ArrayList<String>(), allOtherTypes,0);
			
			StringBuilder log1 = new StringBuilder();
			isAllValidated = recombineValidation(  mainMatches,  sampleExonResult,  type1,  type2,discrepancyPositions, allOtherTypes, log1);
			if (isAllValidated) {
				sampleExonResult.setFirm( true );	
			} else 
				addToLog( sampleExonResult, log.toString() );			
		}
	}

	private static boolean isAllGoodPos(MatchStatistics matchStatistics) {
		String coverageString = matchStatistics.getCoverageString();
		for (int i = 0; i < coverageString.length(); i++) {
			// "." marks an uncovered position; any other character is parsed as one digit and
			// throws if it is not numeric.
			String coverage = String.valueOf(matchStatistics.getCoverageString().charAt( i )); // every covered position needs at least 3
			if (coverage.equals("."))
				continue;
			if (Integer.valueOf( coverage ) < 3)
				return false;
		}
		return true;
	}

	private static void identifyTrueTypesOtherGeneExist( Map<String, MatchStatistics> mainMatches, LocusExonResult sampleExonResult,  Map<String, String>  sequences,
			LocusExon locusExon, Map<String, MatchStatistics> perfectMatches) {
		String type1 = null;
		String type2 = null;
		int topPopulation = 0;
		for (String type : mainMatches.keySet()) {
			if (type1 == null) {
				type1 = type;
				topPopulation = mainMatches.get(type).getNumPairsSupport();
				break;
			}
		}
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		for (String type : mainMatches.keySet()) {
			if (type.equals(type1))
				continue;

			discrepancyPositions.put( type,
					getDiscrepancies(type, type1, perfectMatches) );

		}
		
		List<String> allOtherTypes = new ArrayList<String>();		
		if (sampleExonResult.getOtherTypes() !=null && sampleExonResult.getOtherTypes().length() > 0 ) {
			String [] others = sampleExonResult.getOtherTypes().split(",");
			for (String  otherType  : others) {
				allOtherTypes.add( otherType );
				discrepancyPositions.put( otherType, getDiscrepancies(otherType, type1, perfectMatches) );
			}			
		}
		
		List<String> excludingTypes = new ArrayList<String>();
		// A drop-off type2 is searched only when type1 itself is not a drop-off; when one is found
		// the pair is returned without recombination checks and firm is left as it was.
		if ( mainMatches.get( type1 ).isDropOff() == false ) {
			type2 = getBestDropOffType( type1, mainMatches  );
		}
		if (type2 != null) {
			sampleExonResult.setType1( type1 );
			sampleExonResult.setType2( type2 );
			addToLog( sampleExonResult, type2 +" dropOff");
			return;
		}
		
		//try verify type2 
		type2 = getNextType( discrepancyPositions, mainMatches, topPopulation, excludingTypes, allOtherTypes, 0 ) ;
		// This getNextType may return null when only other types remain, and then the support
		// lookup fails.
		if ( mainMatches.get( type2 ).getNumPairsSupport() < (topPopulation * 0.3f) ) { //small second type: try homozygous
			
			StringBuilder homoLog = new StringBuilder();
			boolean isValidatedAsHomo = recombineHomoValidation( mainMatches, sampleExonResult, type1, discrepancyPositions, allOtherTypes, homoLog);

			if (isValidatedAsHomo) {
				System.out.println("find homo sample result " + type1 +" not using " + type2 );
				sampleExonResult.setFirm( true );
				addToLog( sampleExonResult, homoLog.toString() ); 
				return;
			}
		}
		
		
		// Up to five candidates are tried, each failing one is excluded for the next round; round
		// 0 may still return an excluded type through its fallback.
		for (int i = 0; i < 5; i++) {
			type2 = getNextType( discrepancyPositions, mainMatches, topPopulation, excludingTypes, allOtherTypes, i ) ;
			if (type2 == null)
				break;
			StringBuilder log = new StringBuilder();
			boolean isAllValidated = recombineValidation(  mainMatches,  sampleExonResult,  type1,  type2,discrepancyPositions, allOtherTypes, log);
			if (isAllValidated) {
				sampleExonResult.setFirm( true );	
				break;
			}
			excludingTypes.add( type2 );
		}
		
		// After all rounds fail, the first candidate is validated again only to fill the log; its
		// result is left not firm.
		if (sampleExonResult.isFirm() == false) { // type2 the next distance exon is taken 
			type2 = getNextType( discrepancyPositions, mainMatches, topPopulation, new ArrayList<String>(), allOtherTypes, 0 ) ;
			StringBuilder log = new StringBuilder();			
			recombineValidation(  mainMatches,  sampleExonResult,  type1,  type2,discrepancyPositions, allOtherTypes, log);
			addToLog( sampleExonResult, log.toString() ); 
			
		}
	}
	
	/**
	 * Picks, among the drop-off types with enough drop-off count, the one with the fewest question positions.
	 * @param type1
	 * @param mainMatches
	 * @return the best drop-off type, or null if there is none
	 */
	private static String getBestDropOffType( String type1,  Map<String, MatchStatistics> mainMatches  ) {
		List<String> allDropOffTypes = new ArrayList<String>();
		for (String name  :  mainMatches.keySet()) {
			if (name.equals( type1 ))
				continue;
			if (mainMatches.get( name ).isDropOff() == false)
				continue;
			
			// A drop-off type qualifies only when its drop-off count is more than a third of
			// type1's support, e.g. 101 against 300 passes, 100 does not.
			if (mainMatches.get( name ).getDropOffCount() * 3  <=  mainMatches.get( type1 ).getNumPairsSupport())
				continue;
			
			allDropOffTypes.add(name);
		}
		if (allDropOffTypes.size() == 0)
			return null;
		String bestType = null;
		for (String type  : allDropOffTypes) {
			if (bestType == null) {
				bestType = type;
				continue;
			}
			// Strict less-than keeps the earliest type on a tie in question-position count.
			if ( mainMatches.get( type ).getQuestionPos().size() < mainMatches.get( bestType ).getQuestionPos().size()) {
				bestType = type;
			}
		}				
		return bestType;
	}
	
	
	//test if every type can be recombined from type1 and the other types only
	private static boolean recombineHomoValidation(Map<String, MatchStatistics> mainMatches, LocusExonResult sampleExonResult,
			String type1, Map<String, Map<Integer, String>> discrepancyPositions, List<String> allOtherTypes, StringBuilder log) {
		
		boolean isAllValidated = true;
		for (String type  :  discrepancyPositions.keySet()) {
			if (allOtherTypes.contains(type))
				continue;
			// Passing null as type2 makes isRecombinedFromOtherTypes test only type1 with each
			// other type.
			if (isRecombinedFromOtherTypes( type, type1, null, allOtherTypes, discrepancyPositions, mainMatches.get( type ) ) == false) {
				isAllValidated = false; //the present of type2 only is not supported by one single other type
			}
		}	
		// Both types are set to type1 whatever the outcome, so a failed homozygous check still
		// leaves the result as homozygous until a caller overwrites it.
		sampleExonResult.setType1( type1 );
		sampleExonResult.setType2( type1 );
		return isAllValidated;
	}
	
	//test all types coverage by: 1. other weighted reads or 2. othertype allele combine
	//such verification done by looking at all discrepancy positions of any type is one of other Types or type1 or type2
	private static boolean recombineValidation(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, String type1, String type2, Map<String, Map<Integer, String>> discrepancyPositions, List<String> allOtherTypes, StringBuilder log
			) {
		boolean isAllValidated = true;
		// type1 itself is never a key here because callers build discrepancyPositions from the
		// types other than type1; other types are keys, but they are skipped just below.
		for (String type  :  discrepancyPositions.keySet()) {
			if (type.equals( type2 ))
				continue;
				
			if (allOtherTypes.contains(type))
				continue;
			// Only a match after the first character skips the type, so a name starting with
			// "sudo" is still validated.
			if (type.indexOf( SUDO) > 0)
				continue;
			if (isRecombined( type, type1, type2, discrepancyPositions, mainMatches.get( type ) ))
				continue;
			if (isRecombinedFromOtherTypes( type, type1, type2, allOtherTypes, discrepancyPositions, mainMatches.get( type ) ))
				continue;			
			// Each failing type is appended with a leading comma, so a non-empty log always starts
			// with ",".
			log.append(",").append( type + " unique site");
			isAllValidated = false;
		}	
		// type1 and type2 are written to the result even when validation fails, so callers can
		// keep them as the reported pair.
		sampleExonResult.setType1( type1 );
		sampleExonResult.setType2( type2 );
		return isAllValidated;
	}
	
	private static String getNextType(Map<String, Map<Integer, String>> discrepancyPositions,
			Map<String, MatchStatistics> mainMatches, int topPopulation, List<String> excludingTypes, List<String> allOtherTypes,int roundNum) {
		//round 0 first prefers a type with higher support than topPopulation
		if (roundNum==0) {
			for (String type  :  discrepancyPositions.keySet()) {
				if (excludingTypes.contains( type ) )
					continue;
				if (allOtherTypes.contains(type))
					continue;
				if (mainMatches.get( type ).getNumPairsSupport() <=  topPopulation)
					continue;
				
				return type;
			}
		}
		
		
		for (String type  :  discrepancyPositions.keySet()) {
			if (excludingTypes.contains( type ) )
				continue;
			if (allOtherTypes.contains(type))
				continue;
			// Otherwise a type needs over 40% of type1's support, or over 25% with no question
			// positions; e.g. with topPopulation 100, 30 pairs passes only when its question list
			// is empty.
			if ( mainMatches.get( type ).getNumPairsSupport() > topPopulation * 0.4f) {
				return type;
			}else {
				if ( mainMatches.get( type ).getNumPairsSupport() > topPopulation * 0.25f &&  mainMatches.get( type ).getQuestionPos().size() == 0)
				return type;
			}
		}
		
		// In round 0 the first key is returned even if it was excluded or is an other type, so
		// round 0 gives null only when the map is empty.
		if (roundNum == 0) {
			for (String type  :  discrepancyPositions.keySet()) {				
				return type;
			}
		}
		return null;
		
	}

	private static boolean isRecombinedFromOtherTypes(String type, String type1, String type2, List<String> allOtherTypes,  Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		if (allOtherTypes.size() == 0)
			return false;
		for (String  otherType  : allOtherTypes) {
			if ( isRecombined( type, type1, otherType, discrepancyPositions, matchStatistics)  ) {
				System.out.println("find recombine " + type +" from " + otherType );
				return true;
			}
			if ( type2!=null && isRecombined( type, type2, otherType, discrepancyPositions, matchStatistics)  ) {
				System.out.println("find recombine " + type +" from " + otherType );
				return true;
			}
		}
		return false;
	}

	/**
	 * A type counts as recombined when every checked discrepancy position of it (against the top
	 * type) carries the same base in type2 or type1; positions beyond coverage, question positions
	 * and weak positions are skipped, so a type with no checkable positions is always recombined.
	 */
	private static boolean isRecombined(String type, String type1, String type2,
			Map<String, Map<Integer, String>> discrepancies, MatchStatistics matchStatistics) {
		Map<Integer, String> pairsDiscrepancies = discrepancies.get( type );
		Map<Integer, String> type1Discrepancies = discrepancies.get( type1 );
		Map<Integer, String> type2Discrepancies = discrepancies.get( type2 );
		for (Integer pos  :  pairsDiscrepancies.keySet()) {
			if (matchStatistics.getCoverageString().length() <= pos)
				continue;
			if (isQuestionPos(pos, matchStatistics.getQuestionPos() ) )
				continue;
			if ( isWeakPosition( String.valueOf(matchStatistics.getCoverageString().charAt(pos)))) //position with 1 2 supporting
				continue; 
			if (type2Discrepancies.containsKey(pos) && pairsDiscrepancies.get(pos).equals(type2Discrepancies.get(pos)))
				continue;
			//coming from first type
			if (type1Discrepancies != null && type1Discrepancies.containsKey(pos)
					&& pairsDiscrepancies.get(pos).equals(type1Discrepancies.get(pos)))
				continue;
			return false;
		}
		return true;
	}

	private static boolean isWeakPosition(String posWeights) {
		// A blank, "." or digit below 2 is weak; a non-digit character other than these throws.
		if (posWeights.equals(" ") || posWeights.equals(".") || Integer.valueOf( posWeights) < 2 )
			return true;
		return false;
	}

	private static boolean isQuestionPos(Integer pos, List<Integer> questionPos) {
		return questionPos.contains(pos);
	}

	private static String getFurtherestDistanceType(Map<String, Map<Integer, String>> discrepancyPositions,
			Map<String, MatchStatistics> mainMatches, int topPopulation) {
		String hypType = null;
		int maxCount = 0;
		for (String type  :  discrepancyPositions.keySet()) {
			// A type with at least type1's support is returned at once, ahead of the distance
			// rule.
			if (  mainMatches.get( type ).getNumPairsSupport() >= topPopulation )
				return type;
			if ( mainMatches.get( type ).getNumPairsSupport() > topPopulation * 0.4f 
					|| (mainMatches.get( type ).getNumPairsSupport() > topPopulation * 0.25f && mainMatches.get( type ).getQuestionPos().size()==0)) {
				// Among qualifying types the one with the most discrepancies wins; on a tie the
				// earlier one stays.
				if (discrepancyPositions.get( type ).size()> maxCount) {
					hypType = type;
					maxCount = discrepancyPositions.get( type ).size();
				}
			}
		}
		// With no qualifying type the first key is taken, or null when the map is empty.
		if (hypType == null) {
			for (String type  :  discrepancyPositions.keySet()) {
				if (hypType != null)
					break;
				hypType = type;
			}
		}
		return hypType;
	}
}
