/*
 * Designs extra primers so that listed ambiguities (each a pair of diploid types, each made of two
 * haplotypes) can be told apart, run from the command line. main tests each ambiguity against the
 * current primers. When one is not fully resolved, testAndDesignPrimers goes through its
 * unresolved pairs, picks the haplotype sequence with the fewest '*' characters and the longest
 * list of variation positions, and testAndDesign slides windows over those positions, cutting
 * candidates with getPrimer. A candidate is kept only if, tested alone, it resolves the pair; it
 * is then added to the shared primerMap, so binding sites and statistics lists are rebuilt before
 * the next test. Afterwards every ambiguity is re-tested and counted, per-primer statistics are
 * printed, a minimal set is built and the report text is written out.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResolveAmbiguity {
	private static boolean IS_MIN_SET = true;
	/**
	 * Target window length: getPrimer widens any window no longer than this to exactly this many
	 * bases.
	 */
	private static int OPT_PRIMER_SIZE = 18;
	/**
	 * getPrimer discards candidates whose final length, counting every character, is below this.
	 */
	private static int MIN_PRIMER_SIZE = 16;
	/**
	 * Largest inclusive span, from first to last variation position, that testAndDesign allows in
	 * one window.
	 */
	private static int MAX_PRIMER_SIZE = 20;
	private static int OPT_PRIMER_TM = 52;
	/**
	 * Tm bounds: a candidate below MIN_PRIMER_TM is lengthened by MaximizePrimerSequence, and one
	 * above MAX_PRIMER_TM is shortened by MinimizePrimerSequence.
	 */
	private static int MIN_PRIMER_TM = 47;
	private static int MAX_PRIMER_TM = 60;
	
	public static void main(String[] args) throws Exception {
		// Six positional arguments are needed, in this order: sequence type, FASTA alignment,
		// ambiguity list, symbol file, existing primers and output file. Fewer arguments throw
		// ArrayIndexOutOfBoundsException.
		String type = args[0];
		File fastaAlignmentFile = new File(args[1]);
		File ambiguityFile = new File(args[2]);
		File symbolFile =  new File(args[3]);
		File currentPrimerFile = new File(args[4]);
		File outputFile = new File(args[5]);
		
		Map<String, String> sequenceMap = TestAmbiguity.parseAlignmentFile(fastaAlignmentFile, type);
		// The primer file is parsed twice, giving two maps, so testedPrimerMap keeps the starting
		// primers while primerMap grows as primers are designed.
		Map<String, String> testedPrimerMap = TestAmbiguity.parsePrimerFile(currentPrimerFile);
		Map<String, String> primerMap = TestAmbiguity.parsePrimerFile(currentPrimerFile);
		Map<String, Integer> bindingSitesMap = TestAmbiguity.getPrimerBindingSites(primerMap, sequenceMap);
		// Each line is one ambiguity. String.split drops trailing empty strings, but blank lines
		// in the middle are kept.
		String[] ambiguities = FileManager.readTextFile(ambiguityFile).split("\n");
		Map<String, List> symbolMap = TestAmbiguity.parseSymbolFile(symbolFile, type);
		StringBuffer stringBuffer = new StringBuffer();
		// Both statistics lists are built from primerMap, and they are rebuilt after each design
		// round so they match the enlarged map.
		List<Integer> primerStaticsList = TestAmbiguity.initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = TestAmbiguity.initPrimerStataicsList(primerMap);
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		
		// Test whether ambiguity is resolvable, if not, design primers for this ambiguity 
		System.out.println("Designed Primers: \n----------------------");
		for(String ambiguity: ambiguities) {
			// The final argument false marks this as the design pass; the re-test below passes
			// true.
			ambiguityTestResult = TestAmbiguity.testing(sequenceMap, symbolMap, primerMap, ambiguity, stringBuffer, bindingSitesMap, primerStaticsList, primerUniqueList, false);
			if(ambiguityTestResult.isAllResolved() == false) {
				designPrimers(sequenceMap, symbolMap, primerMap, ambiguityTestResult, ambiguity);
				// designPrimers may have added primers, so binding sites and both lists are
				// recomputed before the next ambiguity is tested.
				bindingSitesMap = TestAmbiguity.getPrimerBindingSites(primerMap, sequenceMap);
				primerStaticsList = TestAmbiguity.initPrimerStataicsList(primerMap);
				primerUniqueList = TestAmbiguity.initPrimerStataicsList(primerMap);
			}
		}
		System.out.println("----------------------\n");
		
		// Re-test after primer design and count resolved and unresolved ambiguities
		for(String ambiguity: ambiguities) {
			ambiguityTestResult = TestAmbiguity.testing(sequenceMap, symbolMap, primerMap, ambiguity, stringBuffer, bindingSitesMap, primerStaticsList, primerUniqueList, true);
			if(ambiguityTestResult.isAllResolved() == true) {
				workedCount++;
			} else {
				failedCount++;
			}
		}
		System.out.println("\nStatistics: \n----------------------");
		System.out.println("total ambiguities:\t" + ambiguities.length);
		System.out.println("resolved:\t" + workedCount);
		System.out.println("unresolved:\t" + failedCount + "\n");
		
		// output results statistics
		int i = 0;
		// The i-th entry of each statistics list is printed next to the i-th key in primerMap's
		// iteration order.
		for(String primerName: primerMap.keySet()) {
			System.out.println(primerName + "\t" + primerMap.get(primerName) + "\tworks\t" + primerStaticsList.get(i) + "\tunique\t" + primerUniqueList.get(i));
			i++;
		}
		System.out.println("----------------------\n");
		
		// Generate mini primer set
		TestAmbiguity.buildMiniPrimerSetBasedOnPrimerSize(sequenceMap, symbolMap, primerMap, ambiguities, stringBuffer, bindingSitesMap, primerStaticsList, primerUniqueList, testedPrimerMap, ambiguityFile, type);
		
		// stringBuffer was passed to every testing call and to the minimal-set step, and it is
		// written out only here, at the end.
		FileManager.writeTextFile(outputFile, stringBuffer.toString(), true);
	}

	private static void designPrimers(Map<String, String> sequenceMap, Map<String, List> symbolMap, Map<String, String> primerMap, AmbiguityTestResult ambiguityTestResult, String ambiguity) {
		// Untestable ambiguities get no primers.
		if(ambiguityTestResult.isTestable() == false) {
			return;
		}
		
		testAndDesignPrimers(sequenceMap, symbolMap, primerMap, ambiguityTestResult, ambiguity);
	}

	private static void testAndDesignPrimers(Map<String, String> sequenceMap, Map<String, List> symbolMap, Map<String, String> primerMap, AmbiguityTestResult ambiguityTestResult, String ambiguity) {
		List<AmbiguityPair> ambiguityPairs = ambiguityTestResult.getAmbiguityPairs();
		String fullSequence = null;
		List<Integer> variationPositions = null;
		String primer = null;
		List<Integer> primerStaticsList = null;
		List<Integer> primerUniqueList = null;
		Map<String, Integer> bindingSitesMap = null;
		AmbiguityTestResult newResult = null;
		for(AmbiguityPair ambiguityPair: ambiguityPairs) {
			if(ambiguityPair.isResolved()) { // no need to design primers
				continue;
			}
			bindingSitesMap = TestAmbiguity.getPrimerBindingSites(primerMap, sequenceMap); // need to update binding sites map after primer design
			primerStaticsList = TestAmbiguity.initPrimerStataicsList(primerMap);
			primerUniqueList = TestAmbiguity.initPrimerStataicsList(primerMap);
			// The pair is re-tested against the current primerMap, because primers added for
			// earlier pairs of this ambiguity may already resolve it.
			newResult = TestAmbiguity.testing(sequenceMap, symbolMap, primerMap, ambiguityPair, null, bindingSitesMap, primerStaticsList, primerUniqueList, false);
			if(newResult.isAllResolved()) { // no need to design primers
				continue;
			}
			
			fullSequence = getFullSequence(sequenceMap, symbolMap, ambiguityPair); // the one with fewest stars
			// Windows come from the diploid type with more variation positions, while the primer
			// bases are cut from fullSequence.
			variationPositions = getMaxVariationPositions(sequenceMap, symbolMap, ambiguityPair);
			// Adds at most one primer to primerMap and returns it, or returns null when no window
			// works.
			primer = testAndDesign(sequenceMap, symbolMap, primerMap, ambiguityPair, variationPositions, fullSequence);
			if(null != primer) {
				bindingSitesMap = TestAmbiguity.getPrimerBindingSites(primerMap, sequenceMap); // need to update binding sites map after primer design
				primerStaticsList = TestAmbiguity.initPrimerStataicsList(primerMap);
				primerUniqueList = TestAmbiguity.initPrimerStataicsList(primerMap);
				// The whole ambiguity is re-tested, not just this pair, using lists rebuilt just
				// above because primerMap has grown.
				if(TestAmbiguity.testing(sequenceMap, symbolMap, primerMap, ambiguity, null, bindingSitesMap, primerStaticsList, primerUniqueList, false).isAllResolved()) {
					// no need to design primers for other pair in the same ambiguity
					break;
				}
			}
		}
	}

	/**
	 * Scans variationPositions in order, grouping neighbours into a window [start, end] whose
	 * inclusive span stays within MAX_PRIMER_SIZE, and breaks windows where fullSequence has '|'.
	 * For each closed window a forward candidate is tried, then a reverse one. The first candidate
	 * that is new to primerMap and resolves ambiguityPair on its own is stored under key (size+1)
	 * plus "F" or "R", for example "4F" when three primers were held, and is returned. The loop
	 * stops one short of the last index because each step reads i+1.
	 */
	private static String testAndDesign(Map<String, String> sequenceMap,
			Map<String, List> symbolMap, Map<String, String> primerMap,
			AmbiguityPair ambiguityPair, List<Integer> variationPositions,
			String fullSequence) {
		int start = -1;
		int end = -1;
		Map<String, String> tmpMap = null;
		Map<String, Integer> tmpBindMap = null;
		List<Integer> tmpStaticsList = null;
		List<Integer> tmpUniqueList = null;
		for(int i = 0; i < variationPositions.size() - 1; i++) {
			// A '|' at the current position throws away any open window.
			if(fullSequence.charAt(variationPositions.get(i)) == '|') {
				start = -1;
				end = -1;
				continue;
			}
			
			// If the next position is '|', an open window closes at the previous position. start
			// can only have been set by an earlier iteration, so i-1 is at least 0 here. A window
			// that has not started is skipped.
			if(fullSequence.charAt(variationPositions.get(i + 1)) == '|') {
				if(start == -1) {
					continue;
				} else {
					end = variationPositions.get(i - 1);
				}
			} else if(variationPositions.get(i + 1) - variationPositions.get(i) + 1 <= MAX_PRIMER_SIZE) {
				if(start == -1) { // it's a new start
					start = variationPositions.get(i);
				} else if(variationPositions.get(i + 1) - start + 1 > MAX_PRIMER_SIZE) { // the next is the end
					end = variationPositions.get(i);
				}
				
				// On the final pair, the last position closes the window if its span from start
				// still fits within MAX_PRIMER_SIZE.
				if(i + 1 == variationPositions.size() - 1) { // this is the last variation
					if(variationPositions.get(i + 1) - start + 1 <= MAX_PRIMER_SIZE) {
						end = variationPositions.get(i + 1);
					}
				}
			} else {
				// A gap wider than MAX_PRIMER_SIZE closes an open window at the current position;
				// if no window is open, the position is passed over.
				if(start > -1) { // current is the end
					end = variationPositions.get(i);
				}
			}
			
			if(start > -1 && end > -1) {
				// test forward primer
				String forwardPrimer = getPrimer(start, end, fullSequence, false);
				if(null != forwardPrimer) {
					tmpMap = new HashMap<String, String>();
					tmpMap.put("tmp", forwardPrimer);
					tmpBindMap = TestAmbiguity.getPrimerBindingSites(tmpMap, sequenceMap);
					tmpStaticsList = TestAmbiguity.initPrimerStataicsList(tmpMap);
					tmpUniqueList = TestAmbiguity.initPrimerStataicsList(tmpMap);
					
					// containsValue stops the same sequence from being added twice, and testing
					// with tmpMap alone checks that this candidate by itself resolves the pair.
					if(!primerMap.containsValue(forwardPrimer) && TestAmbiguity.testing(sequenceMap, symbolMap, tmpMap, ambiguityPair, null, tmpBindMap, tmpStaticsList, tmpUniqueList, false).isAllResolved()) {
						primerMap.put(((Integer)(primerMap.size() + 1)).toString() + "F", forwardPrimer);
						System.out.println("No. " + primerMap.size() + " forwardPrimer " + forwardPrimer + " " + start + " " + end);
						return forwardPrimer;
					}
				}
				
				// test reverse primer
				String reversePrimer = getPrimer(start, end, fullSequence, true);
				if(null != reversePrimer) {
					tmpMap = new HashMap<String, String>();
					tmpMap.put("tmp", reversePrimer);
					tmpBindMap = TestAmbiguity.getPrimerBindingSites(tmpMap, sequenceMap);
					tmpStaticsList = TestAmbiguity.initPrimerStataicsList(tmpMap);
					tmpUniqueList = TestAmbiguity.initPrimerStataicsList(tmpMap);
					
					if(!primerMap.containsValue(reversePrimer) && TestAmbiguity.testing(sequenceMap, symbolMap, tmpMap, ambiguityPair, null, tmpBindMap, tmpStaticsList, tmpUniqueList, false).isAllResolved()) {
						primerMap.put(((Integer)(primerMap.size() + 1)).toString() + "R", reversePrimer);
						System.out.println("No. " + primerMap.size() + " reversePrimer " + reversePrimer + " " + start + " " + end);
						return reversePrimer;
					}
				}
				
				// Both candidates failed, so the window is dropped and a new one can open from the
				// next position.
				start = -1;
				end = -1;
			}
		}
		
		return null;
	}

	/**
	 * Collects, in increasing order up to the shorter length, the indexes where the two haplotypes
	 * differ and neither has '*', plus the indexes where both have '|'. This puts segment
	 * boundaries into the list so testAndDesign can split on them.
	 */
	private static List<Integer> getVariationPositions(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			DiploidType diploidType) {
		List<Integer> variationPositions = new ArrayList<Integer>();
		String sequence1 = TestAmbiguity.getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid1());
		String sequence2 = TestAmbiguity.getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid2());
		for(int i = 0; i < Math.min(sequence1.length(), sequence2.length()); i++) {
			if(sequence1.charAt(i) != sequence2.charAt(i) && sequence1.charAt(i) != '*' && sequence2.charAt(i) != '*') {
				variationPositions.add(i);
			} else if(sequence1.charAt(i) == '|' && sequence2.charAt(i) == '|') { // shared '|' marker
				variationPositions.add(i);
			}
		}
		return variationPositions;
	}

	private static List<Integer> getMaxVariationPositions(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			AmbiguityPair ambiguityPair) {
		List<Integer> variationPositions1 = getVariationPositions(sequenceMap, symbolMap, ambiguityPair.getDiploidType1());
		List<Integer> variationPositions2 = getVariationPositions(sequenceMap, symbolMap, ambiguityPair.getDiploidType2());
		// On a tie, diploid type 1 is chosen.
		return variationPositions1.size() >= variationPositions2.size() ? variationPositions1 : variationPositions2;
	}

	/**
	 * Starts from the first of the four haplotype sequences and replaces it only while the current
	 * choice contains '*' and a later sequence has strictly fewer. For example, star counts 3, 1,
	 * 0, 2 select the third, and a star-free choice is never replaced.
	 */
	private static String getFullSequence(Map<String, String> sequenceMap,
			Map<String, List> symbolMap,
			AmbiguityPair ambiguityPair) {
		String fullSequence = null;
		List<String> sequences = new ArrayList<String>();
		sequences.add(TestAmbiguity.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid1()));
		sequences.add(TestAmbiguity.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid2()));
		sequences.add(TestAmbiguity.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid1()));
		sequences.add(TestAmbiguity.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid2()));
		
		for(String sequence: sequences) {
			if(fullSequence == null || fullSequence.indexOf("*") > -1) {
				if(fullSequence == null) {
					fullSequence = sequence;
				} else {
					if(countStars(fullSequence) > countStars(sequence)) {
						fullSequence = sequence;
					}
				}
				
			}
		}
		
		return fullSequence;
	}
	
	private static String optimizePrimerSequence(String fullSequence, String primer, boolean isRevComp) {
		// Tm is computed with '.' removed, and a primer whose Tm lies between MIN_PRIMER_TM and
		// MAX_PRIMER_TM inclusive is returned unchanged.
		double meltingTm = TestAmbiguity.calculateMeltingTemp(primer.replaceAll("\\.", ""));
		if(meltingTm < MIN_PRIMER_TM) {
			return MaximizePrimerSequence(fullSequence, primer, isRevComp);
		} else if(meltingTm > MAX_PRIMER_TM) {
			return MinimizePrimerSequence(fullSequence, primer, isRevComp);
		} else {
			return primer;
		}
	}

	/**
	 * Recursively removes the first character until Tm is at most MAX_PRIMER_TM, or until 16 or
	 * fewer non-'.' characters remain.
	 */
	private static String MinimizePrimerSequence(String fullSequence, String primer, boolean isRevComp) {
		String newPrimer = primer;
		double meltingTm = TestAmbiguity.calculateMeltingTemp(primer.replaceAll("\\.", ""));
		if(meltingTm <= MAX_PRIMER_TM || primer.replaceAll("\\.", "").length() <= 16) {
			return newPrimer;
		} else {
			if(isRevComp) {
				newPrimer = newPrimer.substring(1, newPrimer.length());
			} else {
				newPrimer = newPrimer.substring(1, newPrimer.length());
			}
			newPrimer = MinimizePrimerSequence(fullSequence, newPrimer, isRevComp);
			return newPrimer;
		}
	}
	
	/**
	 * Recursively prepends one neighbouring base until Tm reaches MIN_PRIMER_TM, the primer has 25
	 * non-'.' characters, or it can grow no further. indexOf locates the first occurrence of the
	 * primer, or of its reverse complement for reverse primers. A forward primer takes the base
	 * just before that occurrence; a reverse primer takes the complement of the base just after
	 * it.
	 */
	private static String MaximizePrimerSequence(String fullSequence, String primer, boolean isRevComp) {
		String newPrimer = primer;
		double meltingTm = TestAmbiguity.calculateMeltingTemp(primer.replaceAll("\\.", ""));
		// Each bounds test comes before the charAt that depends on it, so short-circuit evaluation
		// stops at index 0 for forward primers and at the sequence end for reverse ones. A '|'
		// neighbour also ends growth.
		if(meltingTm >= MIN_PRIMER_TM || primer.replaceAll("\\.", "").length() >= 25 
				|| (!isRevComp && fullSequence.indexOf(newPrimer) <= 0)
				|| (isRevComp && fullSequence.indexOf(StringUtils.revCompSeq(newPrimer)) + newPrimer.length() >= fullSequence.length())
				|| (isRevComp && fullSequence.charAt(fullSequence.indexOf(StringUtils.revCompSeq(newPrimer)) + newPrimer.length()) == '|')
				|| (!isRevComp && fullSequence.charAt(fullSequence.indexOf(newPrimer) - 1) == '|')) {
			return newPrimer;
		} else {
			if(isRevComp) {
				newPrimer = StringUtils.revCompSeq(fullSequence.charAt(fullSequence.indexOf(StringUtils.revCompSeq(newPrimer)) + newPrimer.length()) + "") + newPrimer;
			} else {
				newPrimer = fullSequence.charAt(fullSequence.indexOf(newPrimer) - 1) + newPrimer;
			}
			newPrimer = MaximizePrimerSequence(fullSequence, newPrimer, isRevComp);
			return newPrimer;
		}
	}
	
	/**
	 * Cuts a primer candidate from fullSequence for the window [start, end]. Forward primers end
	 * at end; reverse primers begin at start and are reverse-complemented. When the window is no
	 * longer than OPT_PRIMER_SIZE it is widened to 18 bases, but never across the nearest '|' on the
	 * side the primer grows toward. For example, start=40, end=45 forward gives substring(28, 46),
	 * and with '|' at 35 it gives substring(36, 46). Returns null when the Tm-adjusted result is
	 * shorter than MIN_PRIMER_SIZE.
	 */
	private static String getPrimer(int start, int end, String fullSequence, boolean isRevComp) {
		String primer = null;
		int index = isRevComp ? fullSequence.indexOf("|", start) : fullSequence.lastIndexOf("|", end);
		// The nearest '|' on the side the primer grows toward is looked at. If there is none, the
		// else branch clamps to the sequence bounds instead.
		if(index != -1 && (isRevComp == true && index >= start || isRevComp == false && index <= end)) {
			// Short windows are widened to OPT_PRIMER_SIZE and clipped at the '|': reverse
			// candidates stop before index, and forward ones start after it.
			if(end - start + 1 <= OPT_PRIMER_SIZE) {
				if(isRevComp) {
					// Example: start=40, end=45 with '|' at 50 cuts substring(40, 50), ten
					// characters, reverse-complemented. If that stretch first occurs at 40,
					// neither Tm step changes its length, so it fails the MIN_PRIMER_SIZE check
					// and null is returned.
					primer = StringUtils.revCompSeq(fullSequence.substring(start, Math.min(start + OPT_PRIMER_SIZE, index)));
				} else {
					primer = fullSequence.substring(Math.max(end - OPT_PRIMER_SIZE + 1, index + 1), end + 1);
				}
			} else {
				// Windows longer than OPT_PRIMER_SIZE, which testAndDesign keeps within
				// MAX_PRIMER_SIZE, are used exactly as given.
				primer = fullSequence.substring(start, end + 1);
				if(isRevComp) {
					primer = StringUtils.revCompSeq(primer);
				}
			}
		} else {
			// With no '|' on that side, the widened window is clipped to the sequence bounds, 0 or
			// fullSequence.length().
			if(end - start + 1 <= OPT_PRIMER_SIZE) {
				if(isRevComp) {
					primer = StringUtils.revCompSeq(fullSequence.substring(start, Math.min(start + OPT_PRIMER_SIZE, fullSequence.length())));
				} else {
					primer = fullSequence.substring(Math.max(end - OPT_PRIMER_SIZE + 1, 0), end + 1);
				}
			} else {
				primer = fullSequence.substring(start, end + 1);
				if(isRevComp) {
					primer = StringUtils.revCompSeq(primer);
				}
			}
		}
		
		primer = optimizePrimerSequence(fullSequence, primer, isRevComp);
		// This check counts every character, '.' included, unlike the length limits inside the Tm
		// adjustment.
		if(primer.length() < MIN_PRIMER_SIZE) {
			return null;
		}
		return primer;
	}
	
	private static int countStars(String sequence) {
		int count = 0;
		for(int i = 0; i < sequence.length(); i++) {
			if(sequence.charAt(i) == '*') {
				count++;
			}
		}
		return count;
	}
}
