/*
 * Designs extra primers so that each listed genotype ambiguity can be resolved, then reports how
 * many were resolved with the final primer set. main parses the alignment, primers, ambiguity
 * lines and symbols through TestAmbiguity0620, tests each ambiguity, and for unresolved ones calls
 * designPrimers, which grows the shared primerMap. For each unresolved pair, testAndDesign slides
 * windows over the positions where two haplotype sequences differ. getPrimer then cuts a forward
 * or reverse-complement primer from a haplotype with few '*' characters and adjusts its length
 * toward the melting-temperature range. A candidate is kept only if it alone resolves the pair and
 * is not already in the map, and after each addition the binding sites and counters are rebuilt
 * before further testing.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResolveAmbiguity0620
{
	private static boolean IS_MIN_SET = true;
	/**
	 * Sizes in bases: MAX bounds the span of a variation window in testAndDesign, OPT is the
	 * length getPrimer cuts for short windows, and MIN is the shortest primer getPrimer returns.
	 */
	private static int OPT_PRIMER_SIZE = 18;
	private static int MIN_PRIMER_SIZE = 16;
	private static int MAX_PRIMER_SIZE = 20;
	
	/**
	 * Melting-temperature bounds used by optimizePrimerSequence: below MIN the primer is extended,
	 * above MAX it is trimmed.
	 */
	private static int OPT_PRIMER_TM = 52;
	private static int MIN_PRIMER_TM = 47;
	private static int MAX_PRIMER_TM = 60;
	
	public static void main(String[] args) throws Exception
	{
		// Arguments in order: sequence type, alignment FASTA, ambiguity list, symbol file, current
		// primer file, output file.
		String type = args[0];

		File fastaAlignmentFile = new File(args[1]);
		File ambiguityFile = new File(args[2]);
		File symbolFile = new File(args[3]);
		File currentPrimerFile = new File(args[4]);
		File outputFile = new File(args[5]);
		
		Map<String, String> sequenceMap = TestAmbiguity0620.parseAlignmentFile(fastaAlignmentFile, type);		

		// Parsed separately from primerMap, so this map keeps only the file's primers while
		// primerMap gains designed ones; it is handed to the minimal-set builder at the end.
		Map<String, String> testedPrimerMap = TestAmbiguity0620.parsePrimerFile(currentPrimerFile);
		 
		Map<String, String> primerMap = TestAmbiguity0620.parsePrimerFile(currentPrimerFile);
		
		Map<String, Integer> bindingSitesMap = TestAmbiguity0620.getPrimerBindingSites(primerMap, sequenceMap);
		
		// One ambiguity per line of the ambiguity file.
		String [] ambiguities = FileManager.readTextFile(ambiguityFile).split("\n");
		
		Map<String, List> symbolMap = TestAmbiguity0620.parseSymbolFile(symbolFile, type);
				
		StringBuffer stringBuffer = new StringBuffer();
				
		// Per-primer counters built from primerMap; testing receives them along with the binding
		// sites, so they are rebuilt whenever primerMap changes.
		List<Integer> primerStaticsList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
		
		int workedCount = 0;
		int failedCount = 0;
		
		AmbiguityTestResult ambiguityTestResult = null;
		
		System.out.println("Designed Primers: " + "\n----------------------");
		for (String ambiguity : ambiguities)
		{
			// First pass: test each ambiguity and design primers for any not fully resolved; later
			// ambiguities are tested with the primers added for earlier ones.
			ambiguityTestResult = TestAmbiguity0620.testing(sequenceMap, symbolMap, primerMap, ambiguity, stringBuffer,
				bindingSitesMap, primerStaticsList, primerUniqueList, false);
		
			if( ! ambiguityTestResult.isAllResolved() )
			{
				designPrimers(sequenceMap, symbolMap, primerMap, ambiguityTestResult, ambiguity);

				// designPrimers may have added entries to primerMap, so binding sites and counters
				// are rebuilt to cover them before the next ambiguity is tested.
				bindingSitesMap = TestAmbiguity0620.getPrimerBindingSites(primerMap, sequenceMap);
	
				primerStaticsList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
				primerUniqueList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
			}
			
		}
		System.out.println("----------------------\n");
		
		List<AmbiguityTestResult> results = new ArrayList<AmbiguityTestResult>();

		for (String ambiguity : ambiguities)
		{
			// Second pass tests every ambiguity against the final primer set, with the last
			// argument true, and tallies resolved against unresolved; unresolved results are kept
			// for the listing below.
			ambiguityTestResult = TestAmbiguity0620.testing(sequenceMap, symbolMap, primerMap, ambiguity, stringBuffer, bindingSitesMap,
					primerStaticsList, primerUniqueList, true);
			
			if ( ambiguityTestResult.isAllResolved() )
			{
				workedCount ++;
			} else {
				failedCount ++;
				
				results.add(ambiguityTestResult);
			}
		}
		
		System.out.println("\n\n---------------Unresolved-----------");
		for (AmbiguityTestResult result : results)
		{
			// Each unresolved result is reported by the first pair's first diploid type; an
			// untestable one has no pairs.
			if ( result.getAmbiguityPairs() == null || result.getAmbiguityPairs().isEmpty() )
			{
				continue;
			}
			System.out.println(result.getAmbiguityPairs().get(0).getDiploidType1().getHaploid1() + "+"
					+ result.getAmbiguityPairs().get(0).getDiploidType1().getHaploid2());
		}
		
		System.out.println("\nStatistics: " + "\n----------------------");
		System.out.println("total ambiguities:\t" + ambiguities.length);
		System.out.println("resolved:\t" + workedCount);
		System.out.println("unresolved:\t" + failedCount + "\n");
		
		int i = 0;
		// The counter lists are read by position, so the i-th values are printed beside the i-th
		// key in primerMap's iteration order.
		for(String primer : primerMap.keySet())
		{
			System.out.println(primer + "\t" + primerMap.get(primer)
							 + "\t" + "works" + "\t" + primerStaticsList.get(i) + "\t" + "unique" + "\t" + primerUniqueList.get(i));
			i++;
		}
		System.out.println("----------------------\n");
		
		// Hands the final and original primer maps, the ambiguities and the shared buffer to the
		// minimal-set builder; the buffer is then written to outputFile.
		TestAmbiguity0620.buildMiniPrimerSetBasedOnPrimerSize(sequenceMap, symbolMap, primerMap, ambiguities, stringBuffer, bindingSitesMap, 
									 					primerStaticsList, primerUniqueList, testedPrimerMap,  ambiguityFile, type); //building mini primer set
								
		FileManager.writeTextFile(outputFile, stringBuffer.toString(), true);
	}
	
	/**
	 * design primers for a ambiguity pair in an ambiguity
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param primerMap
	 * @param ambiguityTestResult
	 * @param ambiguity
	 */
	private static void designPrimers(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, Map<String, String> primerMap,
			AmbiguityTestResult ambiguityTestResult, String ambiguity)
	{
		// An untestable result is skipped without designing anything.
		if ( ! ambiguityTestResult.isTestable() )
		{
			return;
		}
		
		testAndDesignPrimers(sequenceMap, symbolMap, primerMap, ambiguityTestResult, ambiguity);
	}
	
	/**
	 * Design primers on one ambiguity pair
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param primerMap
	 * @param ambiguityTestResult
	 * @param ambiguity
	 */
	private static void testAndDesignPrimers(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, Map<String, String> primerMap,
			AmbiguityTestResult ambiguityTestResult, String ambiguity)
	{
		List<AmbiguityPair> ambiguityPairs = ambiguityTestResult.getAmbiguityPairs();
		
		String fullSequence = null;
		List<Integer> variationPositions = null;
		String primer = null;

		List<Integer> primerStaticsList = null;
		List<Integer> primerUniqueList = null;
		Map<String, Integer> bindingSitesMap = null;
		
		AmbiguityTestResult newResult = null;
		
		// Each unresolved pair is retried against the current primerMap, which may already hold
		// primers added for an earlier pair of this ambiguity.
		for (AmbiguityPair ambiguityPair : ambiguityPairs)
		{
			if ( ambiguityPair.isResolved() )
			{
				continue;
			}
			
			// Rebuilt on each pass because testAndDesign can add to primerMap inside this loop.
			bindingSitesMap = TestAmbiguity0620.getPrimerBindingSites(primerMap, sequenceMap);
			
			
			primerStaticsList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
			primerUniqueList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
			
			newResult = TestAmbiguity0620.testing(sequenceMap, symbolMap, primerMap, ambiguityPair,
								null, bindingSitesMap, 
								primerStaticsList, primerUniqueList, false);
			
			// A primer designed for an earlier pair may already resolve this one, so no new primer
			// is needed.
			if ( newResult.isAllResolved() )
			{
				continue;
			}
			
			// Primers are cut from one haplotype sequence, while the windows come from the larger
			// variation-position set of the pair's two diploid types.
			fullSequence = getFullSequence(sequenceMap, symbolMap, ambiguityPair);
			variationPositions = getMaxVariationPositions(sequenceMap, symbolMap, ambiguityPair);
			
			primer = testAndDesign(sequenceMap, symbolMap, primerMap,
					ambiguityPair, variationPositions, fullSequence);
			
			// When no window yields a qualifying primer, the pair stays unresolved and the next
			// pair is tried.
			if ( primer == null )
			{
				continue;
			} else {

				bindingSitesMap = TestAmbiguity0620.getPrimerBindingSites(primerMap, sequenceMap);
				
				
				primerStaticsList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
				primerUniqueList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
				
				// After an addition the whole ambiguity, not just this pair, is retested; once
				// everything resolves, the remaining pairs are skipped.
				newResult = TestAmbiguity0620.testing(sequenceMap, symbolMap, primerMap, ambiguity,
									null, bindingSitesMap, 
									primerStaticsList, primerUniqueList, false);
				
				if ( newResult.isAllResolved() )
				{
					break;
				}
			}
		}
	}
	
	/**
	 * test and design primers for resolving an ambiguity pair
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param primerMap
	 * @param ambiguityPair
	 * @param variationPositions
	 * @param fullSequence
	 * @return
	 */
	private static String testAndDesign(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, Map<String, String> primerMap, AmbiguityPair ambiguityPair,
			List<Integer> variationPositions, String fullSequence)
	{
		// start and end mark the current window of variation positions, with -1 meaning unset.
		// Example with positions 100, 105, 112, 125 and no '|': i=0 opens the window at 100; i=1
		// keeps it because 112-100+1=13 fits in 20; at i=2 the span 125-100+1=26 exceeds
		// MAX_PRIMER_SIZE, so end=112 and the window 100..112 is tried.
		int start = -1;
		int end = -1;
		
		Map<String, String> tmpMap = null;
		Map<String, Integer> tmpBindMap = null;
		List<Integer> tmpStaticsList = null;
		List<Integer> tmpUniqueList = null;
		
		// Stops one short of the last index because each step also reads position i+1; with fewer
		// than two positions nothing is tried and null is returned.
		for (int i = 0; i < variationPositions.size() - 1; i ++)
		{
			// A '|' position breaks windows, so any open window is dropped.
			if ( fullSequence.charAt(variationPositions.get(i)) == '|' )
			{
				start = -1;
				end = -1;
				continue;
			}
			
			// When the next position is '|', an open window is closed at the position before the
			// current one; with no window open, the step is skipped.
			if ( fullSequence.charAt(variationPositions.get(i + 1)) == '|' )
			{
				if ( start == -1 )
				{
					continue;
				} else {
					end = variationPositions.get(i - 1);
				}
			} else {
								
				// A gap too wide for one primer closes an open window at the current position; if
				// no window is open, none is started.
				if ( variationPositions.get(i + 1) - variationPositions.get(i) + 1 > MAX_PRIMER_SIZE ) 
				{
					if ( start > -1 )
					{
						end = variationPositions.get(i);
					}
				} else {
					if ( start == -1 )
					{
						start = variationPositions.get(i);
					} else if ( variationPositions.get(i + 1) - start + 1 > MAX_PRIMER_SIZE ) {
						end = variationPositions.get(i);
					}
					
					// On the final step the last position joins the window if the span still fits.
					if ( ( i + 1 ) == ( variationPositions.size() - 1 ) )
					{
						if ( variationPositions.get(i + 1) - start + 1 <= MAX_PRIMER_SIZE )
						{
							end = variationPositions.get(i + 1);
						}
					}
				}
				
			}
			if ( start > -1 && end > -1 )
			{
				
				// The forward candidate is tried first; the reverse one is tried only if the
				// forward one is null, already present, or does not resolve the pair.
				String forwardPrimer = getPrimer(start, end, fullSequence, false);
				
				if ( forwardPrimer != null )
				{
					// The candidate is tested alone in a one-entry map, so acceptance depends on
					// it resolving the pair by itself.
					tmpMap = new HashMap<String, String>();
					tmpMap.put("tmp", forwardPrimer);
					tmpBindMap = TestAmbiguity0620.getPrimerBindingSites(tmpMap, sequenceMap);
					tmpStaticsList = TestAmbiguity0620.initPrimerStataicsList(tmpMap);
					tmpUniqueList = TestAmbiguity0620.initPrimerStataicsList(tmpMap);
												
					if ( ! primerMap.containsValue(forwardPrimer)
							&& TestAmbiguity0620.testing(sequenceMap, symbolMap, tmpMap, ambiguityPair, 
							null, tmpBindMap, tmpStaticsList, 
							tmpUniqueList, false).isAllResolved() )
					{
						// Keys are the new map size plus an orientation letter; for example, a map
						// of 5 primers gains key 6F.
						primerMap.put((primerMap.size() + 1) + "F", forwardPrimer);
						
						System.out.println("No. " + primerMap.size() + " forwardPrimer " +  forwardPrimer + " " + start + " " + end);
						
						return forwardPrimer;
					}
				}
				
				String reversePrimer = getPrimer(start, end, fullSequence, true);
				
				if ( reversePrimer != null )
				{
					tmpMap = new HashMap<String, String>();
					tmpMap.put("tmp", reversePrimer);
					tmpBindMap = TestAmbiguity0620.getPrimerBindingSites(tmpMap, sequenceMap);
					tmpStaticsList = TestAmbiguity0620.initPrimerStataicsList(tmpMap);
					tmpUniqueList = TestAmbiguity0620.initPrimerStataicsList(tmpMap);
						
					if ( ! primerMap.containsValue(reversePrimer)
							&& TestAmbiguity0620.testing(sequenceMap, symbolMap, tmpMap, ambiguityPair, 
							null, tmpBindMap, tmpStaticsList, 
							tmpUniqueList, false).isAllResolved() )
					{
						primerMap.put((primerMap.size() + 1) + "R", reversePrimer);
						
						System.out.println("No. " + primerMap.size() + " reversePrimer " +  reversePrimer + " " + start + " " + end);
						
						return reversePrimer;
					}
				}
				
				// Neither orientation qualified, so the window is discarded and scanning resumes
				// at the next position.
				start = -1;
				end = -1;
			}
			
		}
		
		return null;
	}
	
	/**
	 * get all variation positions of a diploid type pair
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param diploidType
	 * @return
	 */
	private static List<Integer> getVariationPositions(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, DiploidType diploidType)
	{
		// Collects indices, up to the shorter sequence's length, where the two haplotypes differ
		// and neither has '*', plus indices where both have '|'; the '|' entries later act as
		// window breaks in testAndDesign.
		List<Integer> variationPositions = new ArrayList<Integer>();
		
		String sequence1 = TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid1());
		String sequence2 = TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid2());
		
		for(int i = 0; i < Math.min(sequence1.length(), sequence2.length()); i++)
		{
			
			if ( sequence1.charAt(i) != sequence2.charAt(i)
					 && sequence1.charAt(i) != '*'
					 && sequence2.charAt(i) != '*' )
			{
				variationPositions.add(i);
			} else if ( sequence1.charAt(i) == '|'
					 && sequence2.charAt(i) == '|' ) {
				variationPositions.add(i);
			}
		}
		
		return variationPositions;
	}
	
	/**
	 * select the variation position set with the max size of a ambiguity pair
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param ambiguityPair
	 * @return
	 */
	private static List<Integer> getMaxVariationPositions(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, AmbiguityPair ambiguityPair)
	{
		List<Integer> variationPositions1 = getVariationPositions(sequenceMap, symbolMap, 
				ambiguityPair.getDiploidType1());
		
		List<Integer> variationPositions2 = getVariationPositions(sequenceMap, symbolMap, 
				ambiguityPair.getDiploidType2());
		
		// Ties go to the first diploid type.
		return variationPositions1.size() >= variationPositions2.size() ? variationPositions1 : variationPositions2;
	}
	
	/**
	 * get the full sequence of a ambiguity pair 
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param ambiguityPair
	 * @return
	 */
	private static String getFullSequence(Map<String, String> sequenceMap, Map<String, List> symbolMap,
			AmbiguityPair ambiguityPair)
	{
		String fullSequence = null;
		
		List<String> sequences = new ArrayList<String>();
		
		sequences.add(TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid1()));
		sequences.add(TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid2()));
		sequences.add(TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid1()));
		sequences.add(TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid2()));
		
		// Starts from the first haplotype and switches to a later one only while the current
		// choice contains '*' and the later one has strictly fewer; once a star-free sequence is
		// chosen it is kept, and ties keep the earlier sequence.
		for(String sequence : sequences)
		{
			if ( fullSequence == null || fullSequence.indexOf("*") > -1 )
			{
				if ( fullSequence == null )
				{
					fullSequence = sequence;
				}else if ( countStars(fullSequence) > countStars(sequence) )
				{
					fullSequence = sequence; 
				}
			}
		}
		
		return fullSequence;
	}
	
	private static String optimizePrimerSequence(String fullSequence, String primer, boolean isRevComp)
	{
		// '.' characters are removed before the melting temperature is computed, so gaps do not
		// count toward it.
		double meltingTm = TestAmbiguity0620.calculateMeltingTemp(primer.replaceAll("\\.", ""));
		
		if ( meltingTm < MIN_PRIMER_TM )
		{
			return MaximizePrimerSequence(fullSequence, primer, isRevComp);
		} else if ( meltingTm > MAX_PRIMER_TM ) {
			return MinimizePrimerSequence(fullSequence, primer, isRevComp);
		} else {
			return primer;
		}
	}
	
	/**
	 * Recursively drops the primer's first character, in both orientations, until its gap-free
	 * melting temperature is at most MAX_PRIMER_TM or its gap-free length is 16 or less.
	 */
	private static String MinimizePrimerSequence(String fullSequence, String primer, boolean isRevComp)
	{
		String newPrimer = primer;
		
		if ( TestAmbiguity0620.calculateMeltingTemp(primer.replaceAll("\\.", "")) <= MAX_PRIMER_TM ||
				primer.replaceAll("\\.", "").length() <= 16)
		{
			return newPrimer;
		} else {
			
			if ( isRevComp )
			{
				newPrimer = newPrimer.substring((1), newPrimer.length());
				
			} else {
				newPrimer = newPrimer.substring((1), newPrimer.length());
			}
			
			newPrimer = MinimizePrimerSequence(fullSequence, newPrimer, isRevComp);
			
			return newPrimer;
		}
	}
	
	
	/**
	 * extend the primer one base at a time until its melting temperature reaches the minimum,
	 * stopping at the maximum length, at a '|' or at the end of the sequence
	 */
	private static String MaximizePrimerSequence(String fullSequence, String primer, boolean isRevComp)
	{
		String newPrimer = primer;
		
		// Extension stops once the temperature is high enough, at a gap-free length of 25, or when
		// there is no room to grow. Forward primers grow leftward and stop at the sequence start
		// or a preceding '|'; reverse primers are located by their reverse complement and stop at
		// the sequence end or a following '|'.
		if ( TestAmbiguity0620.calculateMeltingTemp(primer.replaceAll("\\.", "")) >= MIN_PRIMER_TM ||
				primer.replaceAll("\\.", "").length() >= 25 ||
				fullSequence.indexOf(newPrimer) >= ( fullSequence.length() - newPrimer.length() ) ||
				( isRevComp && ( fullSequence.indexOf(StringUtils.revCompSeq(newPrimer)) + newPrimer.length() >= fullSequence.length() ||
						fullSequence.charAt(fullSequence.indexOf(StringUtils.revCompSeq(newPrimer)) + newPrimer.length()) == '|' ) ) || 
				( ! isRevComp && ( fullSequence.indexOf(newPrimer) <= 0 ||
						fullSequence.charAt(fullSequence.indexOf(newPrimer) - 1) == '|' ) ) )
		{
			return newPrimer;
		} else {
			
			if ( isRevComp )
			{
				// The reverse primer gains, at its 5' end, the complement of the base just after
				// its reverse complement's match, which extends the covered region downstream; the
				// forward primer gains the base just before its match. Both use the first
				// occurrence found by indexOf.
				newPrimer = StringUtils.revCompSeq(fullSequence.charAt(fullSequence.indexOf(StringUtils.revCompSeq(newPrimer)) + newPrimer.length()) + "") + newPrimer;
				
			} else {
				newPrimer = fullSequence.charAt(fullSequence.indexOf(newPrimer) - 1) + newPrimer;
			}
			
			newPrimer = MaximizePrimerSequence(fullSequence, newPrimer, isRevComp);
			
			return newPrimer;
		}
	}
	
	
	/**
	 * get the primer of optimal size around the start and end position, to avoid '|' as much as possible
	 * 
	 * @param start
	 * @param end
	 * @param fullSequence
	 * @param isRevComp
	 * @return
	 */
	private static String getPrimer(int start, int end, String fullSequence, boolean isRevComp)
	{
		String primer = null;
		// Reverse primers look for the first '|' at or after start, forward primers for the last
		// '|' at or before end.
		int index = isRevComp ? fullSequence.indexOf("|", start) : fullSequence.lastIndexOf("|", end);
		// The nearest '|' bounds the primer on the side it grows toward: at or after start for a
		// reverse primer, at or before end for a forward primer. Otherwise the sequence ends are
		// the bounds.
		if( index != -1 && ( ! isRevComp || index >= start ) && ( isRevComp || index <= end ) )
		{
			// A window no longer than OPT_PRIMER_SIZE is widened toward the optimum size, with
			// reverse primers extending right from start and forward primers left from end,
			// stopping short of the '|'. Example: a forward primer with end 50 and a '|' at 40
			// takes bases 41..50, 10 in all, instead of 33..50.
			if ( end - start + 1 <= OPT_PRIMER_SIZE )
			{
				if ( isRevComp )
				{
					primer = StringUtils.revCompSeq(fullSequence.substring(start, Math.min(start + OPT_PRIMER_SIZE, index)));
				} else {
					primer = fullSequence.substring(Math.max(end - OPT_PRIMER_SIZE + 1, index + 1), end + 1);
				}
			} else {
				// Longer windows are used whole, even if they contain '|'.
				primer = fullSequence.substring(start, end + 1);
				if ( isRevComp )
				{
					primer = StringUtils.revCompSeq(primer);
				}
			}
		} else {
			// With no '|' in range, the sequence ends bound the widened primer instead.
			if ( end - start + 1 <= OPT_PRIMER_SIZE )
			{
				if ( isRevComp )
				{
					primer = StringUtils.revCompSeq(fullSequence.substring(start, Math.min(start + OPT_PRIMER_SIZE, fullSequence.length())));
				} else {
					primer = fullSequence.substring(Math.max(end - OPT_PRIMER_SIZE + 1, 0), end + 1);
				}
			} else {
				primer = fullSequence.substring(start, end + 1);
				if ( isRevComp )
				{
					primer = StringUtils.revCompSeq(primer);
				}
			}
		}
		
		// Temperature adjustment can lengthen or shorten the primer, and the result is rejected if
		// it is shorter than MIN_PRIMER_SIZE, a check that counts '.' characters. The 10-base
		// example above stays at 10 bases because extension cannot cross the '|', so null is
		// returned.
		primer = optimizePrimerSequence(fullSequence, primer, isRevComp);
		
		if ( primer.length() < MIN_PRIMER_SIZE )
		{
			return null;
		} else {
			return primer;
		}
	}
	
	/**
	 * count the number of '*'
	 * @param sequence
	 * @return
	 */
	private static int countStars(String sequence){
		
		// Used by getFullSequence to compare how many '*' characters the haplotypes carry.
		int count = 0;
		
		for(int i = 0; i < sequence.length(); i++)
		{
			if ( sequence.charAt(i) == '*' )
			{
				count ++;
			}
		}
		
		return count;
	}

}
