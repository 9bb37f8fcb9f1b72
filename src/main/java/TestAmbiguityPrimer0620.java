/*
 * Predicts, from a multiple alignment of haplotype sequences, where each sequencing primer binds
 * and which read it would produce, and uses those predictions to tell apart the haplotypes of
 * ambiguous diploid genotypes. main parses the alignment, primer, symbol, ambiguity and
 * primer-to-ambiguity files into maps and finds a reference binding site for each primer. For each
 * primer it then tests every candidate diploid of the ambiguities that primer is listed for
 * through findPrimerBindingSite, and records the haplotype whose result stands alone; the records
 * are written as primer=haplotypes lines. The testing and buildMiniPrimerSet methods compare
 * per-primer binding patterns and predicted reads across every pair of candidate diploids, count
 * which primers separate them, and prune the primer set recursively. Primer order from the
 * LinkedHashMap is shared state: pattern characters, read lists and both counter lists are indexed
 * by a primer's position in that order.
 */
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import misc.AmbiguityPair;
import misc.AmbiguityTestResult;
import misc.DiploidType;
import misc.FileManager;
import misc.PrimerConstants;
import misc.PrimerSequencingResult;
import misc.StringUtils;

public class TestAmbiguityPrimer0620 {

    /**
     * Longest predicted read, in alignment columns: makePrimerSequencingResult cuts at most this
     * many characters from the binding position, forward toward the end or reverse toward the
     * start of the sequence.
     */
    private static int SEQUENCING_SIZE = 700;

    /**
     * Number of read positions nearest the primer that isShowsDifference ignores; reads shorter
     * than this are never counted as differing.
     */
    private static int Valid_SEQUENCE_START = 30;
    /**
     * Percentage of ambiguity lines that must stay fully resolved for
     * buildMiniPrimerSetBasedOnPercentage to keep removing primers; for example 179 of 200 is 89.5
     * and stops the pruning.
     */
    private static int RESOLUTION_LEVEL = 90;
    /**
     * Smallest set buildMiniPrimerSetBasedOnPrimerSize recurses on; starting from 60 primers it
     * removes one per round and finally reports a set of 50.
     */
    private static int PRIMER_NUMBER = 50;

    /**
     * Salt and primer concentrations feed the correction terms of calculateMeltingTemp; the salt
     * value is scaled by 0.001 and the primer value by 1.0E-12 before use.
     */
    private static double SALT_CONCENTRATION = 50;
    private static double PRIMER_CONCENTRATION = 250;

    /**
     * Arguments are positional: the haplotype name prefix, then the alignment, ambiguity, primer,
     * symbol, resolving and output files; fewer than seven throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String args[]) throws Exception{

        String type = args[0];
        File fastaAlignmentFile = new File(args[1]);
        File ambiguityFile = new File(args[2]);
        File primerFile = new File(args[3]);
        File symbolFile = new File(args[4]);
        File resovlingFile = new File(args[5]);
        File outputFile = new File(args[6]);

        // The type prefix restricts the alignment and symbol files to lines whose names start with
        // it, and both maps are keyed by the part of each name after '*'.
        Map<String, String> sequenceMap = parseAlignmentFile(fastaAlignmentFile, type);
        Map<String, String> primerMap = parsePrimerFile(primerFile);
        // Reference sites are found once, before any per-haplotype test, so findPrimerBindingSite
        // can inspect the same window when an exact match on a haplotype fails.
        Map<String, Integer> bindingSitesMap = getPrimerBindingSites(primerMap, sequenceMap);
        // Each ambiguity line is kept whole; findAmbiguity later picks lines from this array by
        // substring.
        String ambiguities[] = FileManager.readTextFile(ambiguityFile).split("\n");
        Map<String, List<String>> symbolMap = parseSymbolFile(symbolFile, type);

        Map<String, List<String>> primerResolvingMap = getResolvingMap(resovlingFile);
        // Keys of the result are the primers named in the resolving file, not those in the primer
        // file, so a primer with no resolving entry produces no output line.
        Map<String, List<String>> primerBindingMap = getPrimerBindingMap(ambiguities, sequenceMap, symbolMap, primerMap, bindingSitesMap, primerResolvingMap);

        writeOutput(outputFile, primerBindingMap);

    }

    /**
     * Writes one line per primer as name=hap,hap, with a trailing comma, e.g. "p1=T*h1,T*h3,"; a
     * primer with an empty list still gets "p1=". Line order follows HashMap iteration, not the
     * primer file order.
     */
    private static void writeOutput(File outputFile, Map<String, List<String>> primerBindingMap) {

        StringBuilder builder = new StringBuilder();
        for(String primer : primerBindingMap.keySet()) {
            builder.append(primer).append("=");
            for(String hap : primerBindingMap.get(primer)) {
                builder.append(hap).append(",");
            }
            builder.append("\n");
        }
        FileManager.writeTextFile(outputFile, builder.toString(), true);
    }

    /**
     *
     * @param ambiguities
     * @param sequenceMap
     * @param symbolMap
     * @param primerMap
     * @param bindingSitesMap
     * @param primerResolvingMap
     * @return  Map<OPRIMER, List<Haplotype>>
     */
    private static Map<String, List<String>> getPrimerBindingMap(String[] ambiguities,
                                                                 Map<String, String> sequenceMap,
                                                                 Map<String, List<String>> symbolMap,
                                                                 Map<String, String> primerMap,
                                                                 Map<String, Integer> bindingSitesMap,
                                                                 Map<String, List<String>> primerResolvingMap) {

        Map<String, List<String>> primerBindingMap = new HashMap<String, List<String>>();
        DiploidType diploidType = null;

        //primerResolvingMap map primer => ambiguities resolved by the primer...
        for(String primer : primerResolvingMap.keySet()) {
            // Every primer from the resolving map gets a list even if none of its pairs can be
            // decided, so it still appears in the output.
            if(!primerBindingMap.containsKey(primer)) {
                primerBindingMap.put(primer, new ArrayList<String>());
            }
            //for each ambiguity
            for(String ambiguity : primerResolvingMap.get(primer)) {
                // The resolving file names an ambiguity by its identifier; the matching line holds
                // the competing diploids, comma separated, each as two haplotypes joined by '+'.
                String thisAmbiguities = findAmbiguity(ambiguities, ambiguity.trim());
                if(thisAmbiguities == null) {
                    System.out.println("can not find ambiguities " + ambiguity);
                    continue;
                }
                // Each field such as "T*h1+T*h2" is one candidate diploid; the primer is tested on
                // its two haplotypes independently of the other diploids on the line.
                for(String pair : thisAmbiguities.trim().split(",")) {
                    String data[] = pair.trim().split("\\+");
                    // A pair with a haplotype already in the primer's list is not evaluated again,
                    // so the first ambiguity in resolving order that assigns a haplotype decides;
                    // both being present is only reported.
                    if(primerBindingMap.get(primer).contains(data[0]) && primerBindingMap.get(primer).contains(data[1])) {
                        System.out.println("trouble determin which should bind " + pair + " " + primer);
                        continue;
                    } else if(primerBindingMap.get(primer).contains(data[0]) || primerBindingMap.get(primer).contains(data[1])) { //one of the haploid has been claimed...
                        continue;
                    }
                    determineBindingHap(primerBindingMap, primer, pair, primerMap, sequenceMap, symbolMap, bindingSitesMap);
                }

            }

        }

        return primerBindingMap;

    }

    /**
     * figure out which haplotype binds this primer
     * Result is stored in primerBindingMap
     * @param primerBindingMap
     * @param primer
     * @param pair
     * @param primerMap
     * @param sequenceMap
     * @param symbolMap
     * @param bindingSitesMap
     */
    private static void determineBindingHap(Map<String, List<String>> primerBindingMap, String primer, String pair,
                                            Map<String, String> primerMap, Map<String, String> sequenceMap,
                                            Map<String, List<String>> symbolMap, Map<String, Integer> bindingSitesMap) {

        // Names resolve to sequences through the alignment first, then through symbol groups; a
        // missing sequence for either haplotype leaves the pair unassigned.
        DiploidType diploidType = parseDiploid(pair, sequenceMap);

        String sequence1 = getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid1());
        if(sequence1 == null) {
            System.out.println("no seq for " + diploidType.getHaploid1());
            return;
        }
        String sequence2 = getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid2());
        if(sequence2 == null) {
            System.out.println("no seq for " + diploidType.getHaploid2());
            return;
        }

        if(primerMap.get(primer) == null) {//can not find primer sequence
            return;
        }

        // Each haplotype is searched with the other as otherSeq, so the 3'-end fallback in
        // makePrimerSequencingResult only matches bases that are absent from the partner
        // haplotype.
        PrimerSequencingResult result1 = findPrimerBindingSite(sequence1, primerMap.get(primer), diploidType.getHaploid1(), bindingSitesMap.get(primer), sequence2);
        PrimerSequencingResult result2 = findPrimerBindingSite(sequence2, primerMap.get(primer), diploidType.getHaploid2(), bindingSitesMap.get(primer), sequence1);

        // combineSequence gives null when neither haplotype yields a result or either is unknown,
        // the single result when only one does, and a new empty result when both do.
        PrimerSequencingResult result = combineSequence(result1, result2);
        if(result == null || result.getBindingPosistion() <= 0) {
            //cannot determine
            System.out.println("xxxx can not locate which will bind " + primer + " on " + pair);
        } else { //can determine which haplotype the primer will bind
            // The first token of the pair belongs to haploid 1 and the second to haploid 2, the
            // order parseDiploid used, so the token added is the raw text of that haplotype
            // including any '/' alternates.
            if(result1 != null && result1.getBindingPosistion() > -1) {
                primerBindingMap.get(primer).add(pair.trim().split("\\+")[0]);
            } else if(result2 != null && result2.getBindingPosistion() > -1) {
                primerBindingMap.get(primer).add(pair.trim().split("\\+")[1]);
            }
        }

    }



    /**
     * Given one ambiguity of two haplotop pair, find the line in the ambiguity input file
     * @param ambiguities
     * @param ambiguity
     * @return
     */
    public static String findAmbiguity(String[] ambiguities, String ambiguity) {
        // Matches by substring anywhere in the line and returns the first hit, so an identifier
        // that also occurs inside an earlier line's text selects that earlier line; null when no
        // line contains it.
        for(String line : ambiguities) {
            if(line.indexOf(ambiguity) >= 0) {
                return line;
            }
        }
        return null;
    }

    /**
     * return map of primer->ambiguities, from the primer resolving file, which specifies which ambiguity can be resolved by which primer, at least one or multiple
     * @param resovlingFile
     * @return
     */
    private static Map<String, List<String>> getResolvingMap(File resovlingFile) {

        // Inverts lines of the form "amb1,p1,p2" into primer to ambiguity identifiers, e.g.
        // p1→[amb1], p2→[amb1]; an ambiguity listed under several primers appears in each of their
        // lists, in file order.
        Map<String, List<String>> primerMap = new HashMap<String, List<String>>();
        String lines[] = FileManager.readTextFile(resovlingFile).split("\n");
        for(String line : lines) {
            if(line.trim().length() == 0) {
                continue;
            }
            String dataRow[] = line.trim().split(","); //A,p1,p2,p3....
            for(int i = 1; i<dataRow.length; i++) {
                // Primer names are used as keys exactly as written between commas, without
                // trimming, so they must match the primer file text; blank fields are skipped.
                String primer = dataRow[i];
                if(primer.trim().length() == 0) {
                    continue;
                }
                if(!primerMap.containsKey(primer)) {
                    primerMap.put(primer, new ArrayList<String>());
                }
                primerMap.get(primer).add(dataRow[0]);
            }
        }
        return primerMap;

    }


    /**
     * find the primer to remove, skipping the first entries already covered by testedPrimerMap...
     * primer with least uniquely working ambiguity will be removed...
     * @param primerStaticsList
     * @param primerUniqueList
     * @return
     */
    private static int findRemoveTarget(List<Integer> primerStaticsList, List<Integer> primerUniqueList, Map<String, String> testedPrimerMap) {
        // Positions below the size of testedPrimerMap are never chosen. Example: unique [0,2,0]
        // and totals [5,1,3] with nothing skipped: index 0 is taken first, index 1 has more unique
        // hits, index 2 ties on 0 and wins with the lower total 3, so 2 is returned. Returns -1
        // when every index is skipped or the lists are empty.
        int countUniq = -1;
        int target = -1;
        for (int i=0; i<primerUniqueList.size(); i++) {
            if(i < testedPrimerMap.size()) {
                continue;
            }
            // find the one that uniquely resolves the fewest ambiguities
            if (countUniq == -1 || countUniq > primerUniqueList.get(i)) {
                countUniq = primerUniqueList.get(i);
                target = i;
                // if ties, take the one that works fewer times overall...
            } else if (countUniq == primerUniqueList.get(i)) {
                // On a full tie in both counts the earlier index is kept.
                if (primerStaticsList.get(target) > primerStaticsList.get(i)) {
                    countUniq = primerUniqueList.get(i);
                    target = i;
                }
            }
        }
        return target;
    }

    /**
     * rebuild primer map with new primer set...
     * @param primerMap
     * @param removeIndex
     * @return
     */
    private static Map<String, String> buildNewPrimerMap(Map<String, String> primerMap, int removeIndex) {
        // Copies entries in iteration order, skipping the one at removeIndex; the LinkedHashMap
        // keeps survivors in their original relative order, so index-based lists rebuilt from it
        // stay aligned. An index of -1 or past the size copies everything.
        Map<String, String> newPrimerMap = new LinkedHashMap<String, String>();
        int index = 0;
        String key = null;
        for (Iterator<String> it = primerMap.keySet().iterator(); it.hasNext();) {
            key = it.next();
            if (index != removeIndex) {
                newPrimerMap.put(key, primerMap.get(key));
            }
            index++;
        }
        return newPrimerMap;
    }

    /**
     * Returns the text before the first comma of an ambiguity line, used as that line's label in
     * the report.
     */
    private static String buildDiploidType(String ambiguity) {
        return ambiguity.split(",")[0];
    }

    /**
     * Re-tests the given set with fresh counters and prints one line per fully resolved ambiguity,
     * summary counts, and for each primer its sequence, melting temperature and both counters.
     */
    private static void testAndOutputPrimerLastPrimerSet(Map<String, String> sequenceMap,
                                                         Map<String, List<String>> symbolMap, Map<String, String> primerMap,
                                                         String[] ambiguities, StringBuffer stringBuffer,
                                                         Map<String, Integer> bindingSitesMap, File ambiguityFile,
                                                         String type) {
        int workedCount = 0;
        int failedCount = 0;
        AmbiguityTestResult ambiguityTestResult = null;

        // Both counter lists start as one zero per primer in map order, so position i of each list
        // belongs to the i-th primer printed below.
        List<Integer> primerStaticsList = initPrimerStataicsList(primerMap);
        List<Integer> primerUniqueList = initPrimerStataicsList(primerMap);

        for(String ambiguity : ambiguities) {
            ambiguityTestResult = testing(sequenceMap, symbolMap, primerMap, ambiguity, stringBuffer, bindingSitesMap, primerStaticsList, primerUniqueList, false);

            if(ambiguityTestResult.isAllResolved()) {
                workedCount++;
                // A line can be fully resolved while no single primer separates every pair; only
                // lines with a primer common to all pairs are listed.
                if(ambiguityTestResult.getWorkingPrimers().size()>0) {
                    System.out.println(buildDiploidType(ambiguity) + "," + formatPrimers(ambiguityTestResult.getWorkingPrimers()));
                }
            } else {
                failedCount++;
            }
        }

        System.out.println("\nStatistics Min primer set: \n----------------------");
        System.out.println("total ambiguities:\t" + ambiguities.length);
        // The percentage is computed in float, e.g. 45 of 50 prints 90.0.
        System.out.println("resolved:\t" + workedCount + " " + workedCount * 1.0f / ambiguities.length * 100);
        System.out.println("unresolved:\t" + failedCount + "\n");

        int i = 0;
        for(String primer : primerMap.keySet()) {
            // Dots are stripped first, so only the remaining characters form the adjacent pairs
            // looked up for the melting temperature.
            System.out.println(primer + "\t" + primerMap.get(primer) + "\t" + calculateMeltingTemp(primerMap.get(primer).replaceAll("\\.", "")) + "\tworks\t" + primerStaticsList.get(i) + "\tunique\t" +primerUniqueList.get(i));
            i++;
        }
        System.out.println("----------------------\n");


    }

    //will be used by reporting
    private static String formatPrimers(List<String> primers) {
        // Joins with a comma after every entry, e.g. [p1,p2] gives "p1,p2,"; an empty list gives
        // "".
        StringBuilder stringBuilder = new StringBuilder();
        for(String primer : primers) {
            stringBuilder.append(primer).append(",");
        }
        return stringBuilder.toString();
    }


    /**
     * Nearest-neighbour melting temperature: sums table enthalpy and entropy values for each
     * adjacent base pair, then applies Tm = ΔH·1000 / (ΔS + R·ln(Ct/4)) − 273.15 +
     * 16.6·log10([salt]), rounded to one decimal.
     */
    public static double calculateMeltingTemp(String primerSequence) {
        double m_meltingTemp = 0;
        double theH = 0, theS = -10.8;
        // DecimalFormat uses US symbols without digit grouping, so parseDouble can read the
        // formatted value back.
        DecimalFormat fmt = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US));
        fmt.setMaximumFractionDigits(1);

        // A sequence of n bases gives n−1 overlapping pairs; "ACGT" contributes AC, CG and GT.
        for (int i = 0; i < (primerSequence.length()-1); i++) {
            String theStr = primerSequence.substring(i,i+2);
            List theList = Arrays.asList(PrimerConstants.ATGC_LIST);
            int pos = theList.indexOf(theStr);
            if (pos == -1)
                System.out.println("------------" + theStr + "\n" + primerSequence);
            theH += PrimerConstants.DELTAH_LIST[pos];
            theS += PrimerConstants.DELTAS_LIST[pos];
        }
        // nearest-neighbour sums with primer and salt concentration correction
        double powerval = (theS + 1.987 * Math.log((PRIMER_CONCENTRATION*1.0E-12) / 4));
        // The salt term is 16.6·log10(0.05) ≈ −21.6, so every result is shifted down by about 21.6
        // degrees.
        m_meltingTemp = (theH * 1000) / powerval - 273.15 + 16.6 * Math.log(SALT_CONCENTRATION*0.001) / Math.log(10.0);
        // Rounding through the formatter keeps at most one decimal place, e.g. 58.27 becomes 58.3.
        String s = fmt.format(m_meltingTemp);
        m_meltingTemp = Double.parseDouble(s);
        return m_meltingTemp;
    }

    /**
     * Walks keys in iteration order; for a LinkedHashMap this maps a pattern or counter index back
     * to the primer name. Returns null for -1 or an index at or past the size.
     */
    private static String getPrimerName(Map<String, String> primerMap, int index) {
        int i = 0;
        for(String primer : primerMap.keySet()) {
            if(i == index) {
                return primer;
            }
            i++;
        }

        return null;
    }

    /**
     * Greedy pruning to a fixed size: removes the primer chosen by findRemoveTarget from the
     * previous round's counters, re-tests every ambiguity against the smaller set to fill fresh
     * counters, and recurses while that set still has at least PRIMER_NUMBER primers. The incoming
     * counter lists must be aligned with the order of primerMap. testedPrimerMap is passed on
     * unchanged, so the same leading positions stay excluded every round.
     */
    public static void buildMiniPrimerSetBasedOnPrimerSize(
            Map<String, String> sequenceMap, Map<String, List<String>> symbolMap, Map<String, String> primerMap,
            String[] ambiguities, StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
            List<Integer> primerStaticsList, List<Integer> primerUniqueList, Map<String, String> testedPrimerMap,
            File ambiguityFile, String type) {

        int index = findRemoveTarget(primerStaticsList, primerUniqueList, testedPrimerMap);

        // With index -1 the copy is complete, and the recursion then stops on the index check
        // below.
        Map<String, String> newPrimerMap = buildNewPrimerMap(primerMap, index);

        List<Integer> newPrimerStaticsList = initPrimerStataicsList(newPrimerMap);
        List<Integer> newPrimerUniqueList = initPrimerStataicsList(newPrimerMap);

        //------test
        int workedCount = 0;
        int failedCount = 0;
        AmbiguityTestResult ambiguityTestResult = null;

        // The new counter lists are filled as a side effect of testing and become the removal
        // statistics for the next round.
        for(String ambiguity : ambiguities) {
            ambiguityTestResult = testing(sequenceMap, symbolMap, newPrimerMap, ambiguity, stringBuffer, bindingSitesMap, newPrimerStaticsList, newPrimerUniqueList, false);

            if(ambiguityTestResult.isAllResolved()) {
                workedCount++;
            } else {
                failedCount++;
            }
        }

        // Recursion depth equals the number of primers removed. When this check fails, the report
        // covers primerMap, the set before this round's removal, not newPrimerMap.
        if(newPrimerMap.size() >= PRIMER_NUMBER && index != -1) {

            System.out.println("remove " + getPrimerName(primerMap, index) + " " + ((workedCount * 1.0f / ambiguities.length) * 100));

            buildMiniPrimerSetBasedOnPrimerSize(
                    sequenceMap, symbolMap, newPrimerMap, ambiguities, stringBuffer,
                    bindingSitesMap, newPrimerStaticsList, newPrimerUniqueList, testedPrimerMap, ambiguityFile, type);
        } else {
            testAndOutputPrimerLastPrimerSet(sequenceMap, symbolMap, primerMap, ambiguities, stringBuffer, bindingSitesMap, ambiguityFile, type);
        }

    }

    /**
     * Build a small primer set....
     * round 1, remove one primer form the most popular primer set, test the results, if result dropped below set, quit, and report the result from most popular primer set....
     * round 2 (if result still can be kept above set), remove another primer from last primer set and test, until we have a fraction of most popular primer set which works above set, and that is our final primer set.
     * Set:Criteria has to be fed in
     *
     * @param sequenceMap
     * @param symbolMap
     * @param primerMap
     * @param ambiguities
     * @param stringBuffer
     * @param bindingSitesMap
     * @param primerStaticsList
     * @param primerUniqueList
     * @param testedPrimerMap
     */
    public static void buildMiniPrimerSetBasedOnPercentage(
            Map<String, String> sequenceMap, Map<String, List<String>> symbolMap, Map<String, String> primerMap,
            String[] ambiguities, StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
            List<Integer> primerStaticsList, List<Integer> primerUniqueList, Map<String, String> testedPrimerMap,
            File ambiguityFile, String type) {

        // Same removal step as the size-based variant; here the stop rule is the resolved
        // percentage of the pruned set.
        int index = findRemoveTarget(primerStaticsList, primerUniqueList, testedPrimerMap);

        Map<String, String> newPrimerMap = buildNewPrimerMap(primerMap, index);

        List<Integer> newPrimerStaticsList = initPrimerStataicsList(newPrimerMap);
        List<Integer> newPrimerUniqueList = initPrimerStataicsList(newPrimerMap);

        //------test
        int workedCount = 0;
        int failedCount = 0;
        AmbiguityTestResult ambiguityTestResult = null;

        for(String ambiguity : ambiguities) {
            ambiguityTestResult = testing(sequenceMap, symbolMap, newPrimerMap, ambiguity, stringBuffer, bindingSitesMap, newPrimerStaticsList, newPrimerUniqueList, false);

            if(ambiguityTestResult.isAllResolved()) {
                workedCount++;
            } else {
                failedCount++;
            }
        }

        // Stops when the pruned set falls below RESOLUTION_LEVEL percent resolved and reports the
        // last set that still met it, or the starting set if the first removal already fails.
        if(((workedCount * 1.0f / ambiguities.length) * 100) < RESOLUTION_LEVEL || index == -1) {
            testAndOutputPrimerLastPrimerSet(sequenceMap, symbolMap, primerMap, ambiguities, stringBuffer, bindingSitesMap, ambiguityFile, type);
        } else {
            System.out.println("remove " + getPrimerName(primerMap, index) + " " + ((workedCount * 1.0f / ambiguities.length) * 100));
            // A fresh empty testedPrimerMap is passed, so from the second round on no position is
            // excluded from removal.
            buildMiniPrimerSetBasedOnPercentage(
                    sequenceMap, symbolMap, newPrimerMap, ambiguities, stringBuffer,
                    bindingSitesMap, newPrimerStaticsList, newPrimerUniqueList, new HashMap<String, String>(), ambiguityFile, type);
        }


    }

    /**
     * parse symbol file
     * return Map of single name symbol vs. list of actual haplotype names
     * @param symbolFile
     * @return
     */
    public static  Map<String, List<String>> parseSymbolFile(File symbolFile, String type) {

        // Lines look like "T*g1,T*h1,T*h2,U*h3"; with type "T" this maps "g1" to ["h1","h2"],
        // dropping fields of other types. Lines whose first field contains '/' or does not start
        // with type are ignored, and a repeated key keeps the last line's list.
        Map<String, List<String>> symbolMap = new HashMap<String, List<String>>();
        String lines[] = FileManager.readTextFile(symbolFile).split("\n");
        String data[] = null;
        List<String> list = null;
        for(String line : lines) {
            data = line.trim().split(",");
            if(data[0].indexOf("/") >= 0) {
                continue;
            }
            if(!data[0].startsWith(type)) {
                continue;
            }

            list = new ArrayList<String>();
            for(int i=1; i<data.length; i++) {
                if(data[i].trim().startsWith(type)) {
                    list.add(data[i].trim().split("\\*")[1]);
                }

            }
            symbolMap.put(data[0].trim().split("\\*")[1], list);
        }

        return symbolMap;
    }

    /**
     * One zero per primer in iteration order; each counter is later addressed by the same index as
     * the primer's pattern character.
     */
    public static List<Integer> initPrimerStataicsList(Map<String, String> primerMap) {
        List<Integer> primerStaticsList = new ArrayList<Integer>();
        for(String primer : primerMap.keySet()) {
            primerStaticsList.add(0);
        }
        return primerStaticsList;
    }

    /**
     * Get where the binding site is...
     * Position will be used for sequencing prediction...
     * We assume binding location is always one here...
     *
     * @param primerMap
     * @param sequenceMap
     * @return
     */
    public static Map<String, Integer> getPrimerBindingSites(Map<String, String> primerMap, Map<String, String> sequenceMap) {
        String primerSequence = null;
        Map<String, Integer> map = new HashMap<String, Integer>();

        // Only exact matches count here, forward before reverse complement within each sequence;
        // the first sequence in HashMap order containing either wins, and the stored value is the
        // 1-based start of that occurrence, e.g. index 99 is stored as 100. Primers found nowhere
        // get no entry, and findPrimerBindingSite then skips its gap retry for them.
        for(String primer : primerMap.keySet()) {
            primerSequence = primerMap.get(primer);
            for(String sequence : sequenceMap.values()) {
                if(sequence.indexOf(primerSequence)>-1) {
                    map.put(primer, sequence.indexOf(primerSequence) + 1);
                    break;
                } else if(sequence.indexOf(StringUtils.revCompSeq(primerSequence)) > -1) {
                    map.put(primer, sequence.indexOf(StringUtils.revCompSeq(primerSequence)) + 1);
                    break;
                }
            }
        }
        for(String primer : primerMap.keySet()) {
            if(!map.containsKey(primer)) {
                System.out.println("no binding site " + primer + " " + primerMap.get(primer) );
            } else {
                System.out.println("binding site " + primer + " " + map.get(primer));
            }
        }
        return map;
    }


    /**
     * Computes patterns for the two diploids already paired, setting them on those objects, then
     * tests them as a two-element list, which yields exactly one pair.
     */
    public static AmbiguityTestResult testing(Map<String, String> sequenceMap,
                                              Map<String, List<String>> symbolMap,
                                              Map<String, String> primerMap,
                                              AmbiguityPair ambiguityPair,
                                              StringBuffer stringBuffer,
                                              Map<String, Integer> bindingSitesMap,
                                              List<Integer> primerStaticsList,
                                              List<Integer> primerUniqueList,
                                              boolean isOutput) {
        List<DiploidType> types = new ArrayList<DiploidType>();
        DiploidType diploidType = null;

        diploidType = ambiguityPair.getDiploidType1();
        getPattern(diploidType, getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid1()),
                getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid2()), primerMap, bindingSitesMap);
        types.add(diploidType);

        diploidType = ambiguityPair.getDiploidType2();
        getPattern(diploidType, getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid1()),
                getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid2()), primerMap, bindingSitesMap);
        types.add(diploidType);

        return testing(sequenceMap,
                primerMap,
                types,
                stringBuffer,
                bindingSitesMap,
                primerStaticsList,
                primerUniqueList,
                isOutput);

    }


    /**
     * Parses an ambiguity line of comma-separated diploids written "X+Y", skipping blank fields. A
     * haplotype without a sequence stops the whole line and returns a result marked not testable,
     * without running any comparison.
     */
    public static AmbiguityTestResult testing(Map<String, String> sequenceMap,
                                              Map<String, List<String>> symbolMap,
                                              Map<String, String> primerMap,
                                              String ambiguity,
                                              StringBuffer stringBuffer,
                                              Map<String, Integer> bindingSitesMap,
                                              List<Integer> primerStaticsList,
                                              List<Integer> primerUniqueList,
                                              boolean isOutput) {

        if(isOutput) {
            System.out.println("**********************");
        }
        String data[] = ambiguity.split(",");

        DiploidType diploidType = null;
        AmbiguityTestResult ambiguityTestResult = new AmbiguityTestResult();

        List<DiploidType> types = new ArrayList<DiploidType>();

        String sequence1 = null;
        String sequence2 = null;
        boolean abortTest = false;

        for(String info : data) {
            if(info.trim().length()>0) {
                diploidType = parseDiploid(info, sequenceMap);

                sequence1 = getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid1());
                if(sequence1 == null) {
                    if(isOutput) {
                        System.out.println("no seq for " + diploidType.getHaploid1());
                    }
                    abortTest = true;
                    break;
                }
                sequence2 = getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid2());
                if(sequence2 == null) {
                    if(isOutput) {
                        System.out.println("no seq for " + diploidType.getHaploid2());
                    }
                    abortTest = true;
                    break;
                }

                getPattern(diploidType, sequence1, sequence2, primerMap, bindingSitesMap);
                // Each diploid has its pattern, reads, directions and sites set before it is
                // collected.
                types.add(diploidType);
            }
        }

        if(abortTest) {
            if(isOutput) {
                System.out.println("Can not test...  ");
            }
            ambiguityTestResult.setTestable(false);
            return ambiguityTestResult;
        } else {
            return testing(sequenceMap,
                    primerMap,
                    types,
                    stringBuffer,
                    bindingSitesMap,
                    primerStaticsList,
                    primerUniqueList,
                    isOutput);
        }


    }

    /**
     * Looks the name up in the alignment; if absent and it names a symbol group, the first member
     * with a sequence supplies it. Returns null when neither gives a sequence.
     */
    public static String getHaplotyleSequence(Map<String, String> sequenceMap,
                                              Map<String, List<String>> symbolMap,
                                              String haplotype) {
        String sequence1 = sequenceMap.get(haplotype);

        if(sequence1 == null && symbolMap.containsKey(haplotype)) {
            List<String> symbols = symbolMap.get(haplotype);
            for(String symbol : symbols) {
                if(sequenceMap.get(symbol)!=null) {
                    sequence1 = sequenceMap.get(symbol);
                    break;
                }
            }

        }
        return sequence1;
    }


    /**
     * test every pair of the given diploid types with primers for distingush.
     *
     * @param sequenceMap
     * @param primerMap
     * @param types
     */
    private static AmbiguityTestResult testing(Map<String, String> sequenceMap,
                                          Map<String, String> primerMap,
                                          List<DiploidType> types,
                                          StringBuffer stringBuffer,
                                          Map<String, Integer> bindingSitesMap,
                                          List<Integer> primerStaticsList,
                                          List<Integer> primerUniqueList,
                                          boolean isOutput) {

        // Builds every unordered pair i<j of the diploids: 3 diploids give pairs (0,1), (0,2) and
        // (1,2). A line with a single diploid yields no pairs and testFullSet then reports it as
        // all resolved, with every primer listed as working.
        AmbiguityTestResult ambiguityTestResult = new AmbiguityTestResult();

        List<AmbiguityPair> ambiguityPairs = new ArrayList<AmbiguityPair>();


        DiploidType diploidType1 = null, diploidType2 = null;
        AmbiguityPair ambiguityPair = null;
        for(int i=0; i<types.size(); i++) {
            diploidType1 = types.get(i);
            for(int j=i+1; j<types.size(); j++) {
                diploidType2 = types.get(j);
                ambiguityPair = new AmbiguityPair();
                ambiguityPair.setDiploidType1(diploidType1);
                ambiguityPair.setDiploidType2(diploidType2);
                ambiguityPairs.add(ambiguityPair);
            }
        }
        ambiguityTestResult.setAmbiguityPairs(ambiguityPairs);
        testFullSet(ambiguityTestResult, primerStaticsList, primerUniqueList, primerMap, isOutput);

        return ambiguityTestResult;

    }

    /**
     * Resolution is all-or-nothing per line: one indistinguishable pair clears isAllResolved.
     * Counters are still updated for each pair that was distinguished, even when the line as a
     * whole fails.
     */
    private static void testFullSet(
            AmbiguityTestResult ambiguityTestResult,
            List<Integer> primerStaticsList,
            List<Integer> primerUniqueList,
            Map<String, String> primerMap,
            boolean isOutput
    ) {
        boolean isAllResolved = true;
        List<List> workList = new ArrayList<List>();
        for(AmbiguityPair ambiguityPair : ambiguityTestResult.getAmbiguityPairs()) {
            if(isOutput) {
                System.out.println("Checking diff between " + ambiguityPair.getDiploidType1().getHaploid1() + "+" + ambiguityPair.getDiploidType1().getHaploid2() + " and " + ambiguityPair.getDiploidType2().getHaploid1() + "+" + ambiguityPair.getDiploidType2().getHaploid2() + "\n" +
                        "binding pattern: " + ambiguityPair.getDiploidType1().getPattern() + " " + ambiguityPair.getDiploidType2().getPattern());
            }
            List<Integer> tmpList = new ArrayList<Integer>();
            // tmpList receives the indices of primers that separated this pair; pattern
            // differences and read differences are tested on disjoint positions, so each index
            // appears at most once.
            if(isSamePattern(ambiguityPair, tmpList, primerMap, isOutput)) {
                isAllResolved = false;
                if(isOutput) {
                    System.out.println("--can not resolve " + ambiguityPair.getDiploidType1().getPattern());
                }
            } else {
                workList.add(tmpList);
            }
        }
        if(isAllResolved) {
            ambiguityTestResult.setAllResolved(true);
            // Working primers for the line are those found in the read-difference list of every
            // pair.
            ambiguityTestResult.setWorkingPrimers(getAmbiguityTestResultPrimers(ambiguityTestResult, primerMap));
            if(isOutput) {
                System.out.println("ambiguity resloved!");
            }
        }

        // Each separating primer gains one in primerStaticsList; a pair separated by exactly one
        // primer also credits it in primerUniqueList. A pair separated by [2] raises both counts
        // of index 2, one separated by [1,4] raises only the totals of 1 and 4.
        for (List<Integer> list : workList) {
            for(Integer index : list) {
                int count = primerStaticsList.get(index) + 1;
                primerStaticsList.set(index, count);
            }
            if(list.size() == 1) {
                int count = primerUniqueList.get(list.get(0)) + 1;
                primerUniqueList.set(list.get(0), count);
            }
        }

    }

    //find working primer set for this ambiguity
    private static List<String> getAmbiguityTestResultPrimers(AmbiguityTestResult ambiguityTestResult, Map<String, String> primerMap) {
        // Keeps primers, in map order, that appear in every pair's working list; those lists hold
        // only primers whose reads differ, not primers that separated a pair by pattern alone.
        List<String> allWorkingPrimers = new ArrayList<String>();
        List<String> thisWorkingPrimers = null;

        for(String primer : primerMap.keySet()) {
            //check with total working primers, if all ambiguity pair can be resolved by this primer...
            boolean allworked = true;
            for(AmbiguityPair ambiguityPair : ambiguityTestResult.getAmbiguityPairs()) {
                thisWorkingPrimers = ambiguityPair.getWorkingPrimers();
                if(!thisWorkingPrimers.contains(primer)) {
                    allworked = false;
                    break;
                }
            }
            if(allworked) {
                allWorkingPrimers.add(primer);
            }
        }

        return allWorkingPrimers;
    }

    /**
     * A pair is distinguishable if some position has definite, non-'2' pattern characters that
     * differ, or if both patterns hold '1' and the predicted reads differ. Returns true only when
     * neither test finds anything, and marks the pair resolved and stores its working primers as
     * side effects.
     */
    private static boolean isSamePattern(
            AmbiguityPair ambiguityPair,
            List<Integer> tmpList,
            Map<String, String> primerMap,
            boolean isOutput
    ) {

        boolean isSamePattern = true;
        //see if sequence difference with unknown primers...
        for(int i=0; i<ambiguityPair.getDiploidType1().getPattern().length(); i++) {
            // Positions holding '?' or '2' in either pattern are skipped by this comparison.
            if(ambiguityPair.getDiploidType1().getPattern().charAt(i) != '?' &&
                    ambiguityPair.getDiploidType2().getPattern().charAt(i) != '?' &&
                    ambiguityPair.getDiploidType1().getPattern().charAt(i) != '2' &&
                    ambiguityPair.getDiploidType2().getPattern().charAt(i) != '2' &&
                    ambiguityPair.getDiploidType1().getPattern().charAt(i) != ambiguityPair.getDiploidType2().getPattern().charAt(i)) {
                if(isOutput) {
                    System.out.println("--Difference on sequencing pattern " + ambiguityPair.getDiploidType1().getPattern() + " " + ambiguityPair.getDiploidType2().getPattern());
                }
                isSamePattern = false;
                //add to resolved list
                ambiguityPair.setResolved(true);
                //did not check out how many primer was involved in the primer comparing
                tmpList.add(i);
            }
        }

        String sequence1 = null, sequence2 = null;
        List<String> workingPrimers = new ArrayList<String>();
        // Pattern index i, read index i and direction character i all belong to the i-th primer in
        // map order, since getPattern built them in one pass over primerMap.
        for(int i=0; i<ambiguityPair.getDiploidType1().getPattern().length(); i++) {
            if(ambiguityPair.getDiploidType1().getPattern().charAt(i) == '1' && ambiguityPair.getDiploidType2().getPattern().charAt(i) == '1') {
                // A '1' means exactly one haplotype of the diploid yields a read for this primer,
                // so that single read can be compared directly with the other diploid's read.
                sequence1 = ambiguityPair.getDiploidType1().getSequences().get(i);
                sequence2 = ambiguityPair.getDiploidType2().getSequences().get(i);
                //see if the sequencing result shows anthing that can be used to resolve...
                if(isShowsDifference(sequence1, sequence2, ambiguityPair.getDiploidType1().getRevComps().charAt(i), i + 1, isOutput)) {
                    isSamePattern = false;
                    //add to resolved list
                    ambiguityPair.setResolved(true);
                    // getPrimerName maps the index back to a name by walking primerMap in the same
                    // order.
                    workingPrimers.add(getPrimerName(primerMap, i));
                    tmpList.add(i);
                    if(isOutput) {
                        System.out.println(getPrimerName(primerMap, i)+" works, binding site: " + ambiguityPair.getDiploidType1().getBindingSite().get(i) + " " + ambiguityPair.getDiploidType1().getRevComps().charAt(i) );
                    }
                }
            }
        }

        // Replaces any working primers stored on the pair by an earlier test.
        ambiguityPair.setWorkingPrimers(workingPrimers);
        return isSamePattern;

    }

    /**
     * testing if these two sequence will show difference besides the well known 1/2 pair
     *
     * @param sequence1
     * @param sequence2
     * @param revComp
     * @param primerPosition
     * @param isOutput
     * @return
     */
    private static boolean isShowsDifference(
            String sequence1,
            String sequence2,
            char revComp,
            int primerPosition,
            boolean isOutput) {
        // Compares two predicted reads from Valid_SEQUENCE_START positions away from the primer
        // end, ignoring any column where either read has '*'. Direction 'f' aligns the reads at
        // their start and 'r' at their end, since reverse reads end at the binding position; any
        // other direction character gives false.
        boolean isDiff = false;
        int start,end;

        // Reads shorter than 30 give false without comparison.
        if(Math.min(sequence1.length(), sequence2.length()) < Valid_SEQUENCE_START) {
            return false;
        }

        if(revComp == 'f') {
            // Forward: indices 30 up to the shorter length minus one are compared; the printed
            // snippet shows up to five bases either side in lower case around the differing base.
            for(int i=Valid_SEQUENCE_START; i<Math.min(sequence1.length(), sequence2.length()); i++) {
                if(sequence1.charAt(i) != sequence2.charAt(i) &&
                        sequence1.charAt(i) != '*' && sequence2.charAt(i) != '*') {
                    isDiff = true;
                    start = i >= 5 ? (i-5) : 0;
                    end = (i+6) > Math.min(sequence1.length(), sequence2.length()) ? Math.min(sequence1.length(), sequence2.length()) : (i+6);
                    if(isOutput) {
                        System.out.println("\tshows different at " + sequence1.substring(start,i).toLowerCase() + sequence1.charAt(i) + sequence1.substring(i+1,end).toLowerCase() + " vs " + sequence2.substring(start,i).toLowerCase() + sequence2.charAt(i) + sequence2.substring(i+1,end).toLowerCase() );
                    }
                }
            }
        } else if(revComp == 'r') {
            // Reverse: i counts back from each read's own end, so i=30 compares sequence1[len1−30]
            // with sequence2[len2−30]; for reads of 700 and 650 those are indices 670 and 620.
            for(int i=Valid_SEQUENCE_START; i<=Math.min(sequence1.length(), sequence2.length()); i++) {
                if(sequence1.charAt(sequence1.length()-i) != sequence2.charAt(sequence2.length()-i) &&
                        sequence1.charAt(sequence1.length()-i) != '*' && sequence2.charAt(sequence2.length()-i) != '*') {
                    isDiff = true;
                    start = sequence1.length()-i >= 5 ? (sequence1.length()-i-5) : 0;
                    end = (sequence1.length()-i+6) > Math.min(sequence1.length(), sequence2.length())? Math.min(sequence1.length(), sequence2.length()) : (sequence1.length()-i+6);
                    if(isOutput) {
                        try {
                            System.out.println("\tshows different at " + sequence1.substring(start,sequence1.length()-i).toLowerCase() + sequence1.charAt(sequence1.length()-i) + sequence1.substring(sequence1.length()-i+1,end).toLowerCase() + " vs " + sequence2.substring(start,sequence2.length()-i).toLowerCase() + sequence2.charAt(sequence2.length()-i) + sequence2.substring(sequence2.length()-i+1,end).toLowerCase());
                        } catch (StringIndexOutOfBoundsException e) {
                            System.out.println(start + " !!!!!!!!!!!! " + end + " " + sequence1.length() + " " + sequence2.length() + " " + i);
                            System.out.println(sequence1);
                            System.out.println(sequence2);
                        }
                    }
                }
            }
        }

        if (isDiff) {
            return true;
        }
        return false;
    }

    /**
     * For each primer in map order, predicts a result on each haplotype, combines them and appends
     * one entry to four parallel outputs: pattern, read list, direction string and binding-site
     * list. Pattern '?' covers no combined result, an unknown result, or 3' ends judged too
     * similar; otherwise getPrimerPattern gives '1' for one haplotype and '2' for both.
     */
    private static void getPattern(DiploidType diploidType,
                                   String sequence1,
                                   String sequence2,
                                   Map<String, String> primerMap,
                                   Map<String, Integer> bindingSitesMap) {

        String pattern = "";
        List<String> sequences = new ArrayList<String>();
        PrimerSequencingResult result1 = null;
        PrimerSequencingResult result2 = null;
        String sequence = null;
        String revComps = "";

        List<Integer> bindSites = new ArrayList<Integer>();

        for(String primer : primerMap.keySet()) {
            result1 = findPrimerBindingSite(sequence1, primerMap.get(primer), diploidType.getHaploid1(), bindingSitesMap.get(primer), sequence2);
            result2 = findPrimerBindingSite(sequence2, primerMap.get(primer), diploidType.getHaploid2(), bindingSitesMap.get(primer), sequence1);

            PrimerSequencingResult result = combineSequence(result1, result2);

            // The 3'-end check runs only for a combined result with a positive binding position.
            if(result != null && result.getBindingPosistion() > 0) {
                // see if these two differences will show on the sequencing...//position 1 of primter equals first on the result...
                if(isSimilar3EndSequence(sequence1, sequence2, result, primerMap.get(primer))) {
                    result = null; //set null if the 3' ends are too similar
                }
            }
            sequence = result == null ? null : result.getSequence();
            pattern += result == null ? '?' : getPrimerPattern(result1, result2);
            // Direction comes from haplotype 1's result when present, else haplotype 2's, and is
            // "0" when neither exists, so revComps keeps one character per primer.
            revComps += getPrimerRevComp(result1, result2);

            sequences.add(sequence);

            // -1 marks a primer with a result on neither haplotype.
            bindSites.add(getBindingSite(result1, result2));
        }

        diploidType.setPattern(pattern);
        diploidType.setSequences(sequences);
        diploidType.setRevComps(revComps);
        diploidType.setBindingSite(bindSites);

    }

    /**
     * Compares the two haplotype sequences over the 15 alignment columns under the primer's 3'
     * end; fewer than 2 differing columns means the primer is treated as binding both, and the
     * caller drops its prediction. The columns are fixed relative to the binding position, so both
     * sequences must share alignment coordinates.
     */
    private static boolean isSimilar3EndSequence(String sequence1, String sequence2,
                                                 PrimerSequencingResult result, String primer) {
        int bindingSite = result.getBindingPosistion();
        int diffCount = 0;
        // For a reverse-complement hit the binding position is the exclusive end of the match, so
        // position minus primer length is its start, and columns start to start+14 are checked.
        if(result.isReverseComplement()) {
            //check 15 bp at the 3' end
            for(int i = 0; i< 15; i++) {
                if(sequence1.charAt(bindingSite - primer.length() +i) != sequence2.charAt(bindingSite - primer.length() +i)) {
                    diffCount++;
                }
            }
        } else {
            //check 15 bp at the 3' end
            for(int i = 0; i< 15; i++) {
                // For a forward hit the binding position is 1-based, so position + length − i − 2
                // runs from the last primer column back 15 columns; position 100 with length 20
                // checks indices 118 down to 104.
                if(sequence1.charAt(bindingSite + primer.length() -i-2) != sequence2.charAt(bindingSite + primer.length() -i-2)) {
                    diffCount++;
                }
            }
        }
        if (diffCount < 2) {
            //will not show difference if only one mismatch...
            return true;
        }

        return false;
    }

    /**
     * Position from haplotype 1's result when present, else haplotype 2's, else -1.
     */
    private static int getBindingSite(PrimerSequencingResult result1, PrimerSequencingResult result2) {
        if(result1 != null) {
            return result1.getBindingPosistion();
        }
        if(result2 != null) {
            return  result2.getBindingPosistion();
        }
        return -1; //-1 means not binding...
    }

    private static String getPrimerRevComp(PrimerSequencingResult result1, PrimerSequencingResult result2) {
        if(result1 != null) {
            return result1.isReverseComplement() ? "r" : "f";
        }
        if(result2 != null) {
            return  result2.isReverseComplement() ? "r" : "f";
        }
        return  "0";
    }

    /**
     * '0' when neither result exists, '?' when either is unknown, '2' when both exist, '1' when
     * exactly one does.
     */
    private static char getPrimerPattern(PrimerSequencingResult result1, PrimerSequencingResult result2) {
        if(result1 == null && result2 ==  null) {
            return '0';
        }
        if(result1 != null && result1.isUnknown()) {
            return '?';
        }
        if(result2 != null && result2.isUnknown()) {
            return '?';
        }
        if(result1 != null && result2 != null) {
            return '2';
        }
        return '1';
    }

    /**
     * need rewrite...
     *
     * @param result1
     * @param result2
     * @return
     */
    private static PrimerSequencingResult combineSequence(PrimerSequencingResult result1,
                                                          PrimerSequencingResult result2) {

        // Null if both are null or either is unknown; a new empty result if both are present, so
        // no single read is carried; otherwise the one present result itself.
        if(result1 == null && result2 == null) {
            return null;
        }
        if(result1 != null && result1.isUnknown()) {
            return null;
        }
        if(result2 != null && result2.isUnknown()) {
            return null;
        }
        if(result1 != null && result2 != null) {
            return new PrimerSequencingResult();
        } else if(result1 == null) {
            return result2;
        } else {
            return result1;
        }

    }

    /**
     * Get the putative sequencing result of the sequence....
     * if primer binds on multiple places, no prediction is made.
     * return null if no match is found.
     *
     * @param sequence
     * @param primerSeq
     * @param haploid
     * @return
     */
    private static PrimerSequencingResult findPrimerBindingSite(String sequence, String primerSeq, String haploid, Integer targetPostion,
                                                                String otherSeq) {

        // The primer is first tried as given; the gap retry below runs only if that fails and a
        // reference site from getPrimerBindingSites exists.
        PrimerSequencingResult primerSequencingResult = makePrimerSequencingResult(sequence, primerSeq, haploid, targetPostion, otherSeq);

        //if can not locate the seq, try to turn got seq to one that contains gaps...
        String newPrimerSeq = "";
        String newRevPrimerSeq = "";
        // Retry only when the aligned window at the expected site contains '*' gaps: the primer is
        // rewritten with '*' wherever the target has a gap, so an exact match can still be found.
        // Up to 6 gapped bases re-run the search with the rewritten primer, forward masks first;
        // more than 6 yields an "unknown" result, which the callers treat as undeterminable.
        if(primerSequencingResult == null && targetPostion!= null &&
                sequence.substring(targetPostion-1, targetPostion-1+primerSeq.length()).indexOf("*") > -1 ) {
            int count = 0;
            // Example: primer ACGTACGT over window AC*TACGT gives forward mask AC*TACGT, mirrored
            // mask ACGTA*GT, and count 1.
            for(int i=0; i<primerSeq.length(); i++) {
                if(sequence.charAt(targetPostion-1+i) == '*') {
                    newPrimerSeq += '*';
                    count++;
                } else {
                    newPrimerSeq+=primerSeq.charAt(i);
                }
                // A primer bound as reverse complement meets the window from its other end, so its
                // masks are mirrored.
                if(sequence.charAt(targetPostion-1+primerSeq.length()-1-i) == '*') {
                    newRevPrimerSeq += '*';
                } else {
                    newRevPrimerSeq+=primerSeq.charAt(i);
                }
            }
            // Count is the number of '*' columns in the window; the forward mask is tried before
            // the mirrored one.
            if(count <= 6) {

                primerSequencingResult = makePrimerSequencingResult(sequence, newPrimerSeq, haploid, targetPostion, otherSeq);
                if(primerSequencingResult == null) {
                    primerSequencingResult = makePrimerSequencingResult(sequence, newRevPrimerSeq, haploid, targetPostion, otherSeq);
                }
                return primerSequencingResult;
            } else {
                PrimerSequencingResult unknowResult = new PrimerSequencingResult();
                unknowResult.setUnknown(true);
                return unknowResult;
            }

        }
        return primerSequencingResult;
    }

    /**
     * Number of 3'-end bases used by the last two fallback searches in makePrimerSequencingResult.
     */
    private static int END_NUMBER = 6;

    /**
     * Converts an index in the dot-stripped sequence to the index of the same character in the
     * original. In "AC..GT", stripped index 2 (G) maps to 4. Returns -1 if the stripped index is
     * past the last non-dot character.
     */
    private static int toGappedIndex(String sequence, int strippedIndex) {
        int count = 0;
        for (int i = 0; i < sequence.length(); i++) {
            if (sequence.charAt(i) == '.') {
                continue;
            }
            if (count == strippedIndex) {
                return i;
            }
            count++;
        }
        return -1;
    }

    /**
     * Tries six searches in order and stops at the first hit: exact forward, exact reverse
     * complement, both again with '.' removed, then a match of the END_NUMBER 3'-end bases in each
     * direction that must be absent from otherSeq. Only the two exact searches reject repeated
     * matches.
     */
    private static PrimerSequencingResult makePrimerSequencingResult(
            String sequence, String primerSeq, String haploid, Integer targetPostion,
            String otherSeq){

        int bindingSite = -1;
        boolean isRevComp = false;
        String predictedSeq = null;
        PrimerSequencingResult primerSequencingResult = new PrimerSequencingResult();

        if(sequence.indexOf(primerSeq)>-1) {
            bindingSite = sequence.indexOf(primerSeq);
            // Searching again from bindingSite + 1 also finds overlapping repeats, which likewise
            // abort the prediction.
            if(sequence.indexOf(primerSeq, bindingSite + 1) > -1) {
                System.out.println("Non unique binding " + primerSeq + " on " + haploid);
                //if there is more than one binding,will not make any prediction
                return null;
            }
        } else if(sequence.indexOf(StringUtils.revCompSeq(primerSeq)) > -1) {
            if(bindingSite > 0) {
                System.out.println("Non unique binding "+primerSeq + " on forward and reverse " + haploid);
                return null;
            }
            bindingSite = sequence.indexOf(StringUtils.revCompSeq(primerSeq));
            if(sequence.indexOf(StringUtils.revCompSeq(primerSeq), bindingSite + 1) > -1) {
                System.out.println("Non unique binding "+primerSeq + " on reverse " + haploid);
                return null;
            }
            isRevComp = true;
        } else if(sequence.replaceAll("\\.","").indexOf(primerSeq.replaceAll("\\.","")) > -1){
            // Matching ignores dots in both strings, and the start is translated back to dotted
            // alignment coordinates so the read is cut from the original sequence.
            bindingSite = toGappedIndex(sequence, sequence.replaceAll("\\.","").indexOf(primerSeq.replaceAll("\\.","")));
        } else if(sequence.replaceAll("\\.", "").indexOf(StringUtils.revCompSeq(primerSeq.replaceAll("\\.", ""))) > -1) {
            bindingSite = toGappedIndex(sequence, sequence.replaceAll("\\.", "").indexOf(StringUtils.revCompSeq(primerSeq.replaceAll("\\.", ""))));
            isRevComp = true;
        } else if(sequence.indexOf(primerSeq.substring(primerSeq.length() - END_NUMBER)) > -1 &&
                otherSeq.indexOf(primerSeq.substring(primerSeq.length() - END_NUMBER))<=-1) {
            //should be able to used to predict the sequencing with maximum sequenceng size is short of the primer length....
            bindingSite = sequence.indexOf(primerSeq.substring(primerSeq.length() - END_NUMBER)) - (primerSeq.length() - END_NUMBER);
        } else if(sequence.indexOf(StringUtils.revCompSeq(primerSeq).substring(0,END_NUMBER)) > -1 &&
                otherSeq.indexOf(StringUtils.revCompSeq(primerSeq).substring(0, END_NUMBER))<=-1){
            // The reverse complement begins with the primer's 3' end, so its first END_NUMBER
            // bases locate the start of the binding site.
            bindingSite = sequence.indexOf(StringUtils.revCompSeq(primerSeq).substring(0,END_NUMBER));
            isRevComp = true;
        }

        // For the forward 3'-end fallback the start was shifted back by primer length − 6: a hit
        // at 114 for a 20-base primer gives start 100. A computed start below 0 yields null.
        if(bindingSite > -1) {
            //find the actual sequencing result and return it back...
            if(isRevComp) {
                primerSequencingResult.setReverseComplement(true);
                // Reverse: the binding position is the exclusive end of the match, equal to its
                // 1-based last column, and the read is up to 700 columns ending there; a match at
                // 500 of a 20-base primer gives position 520 and read columns 0 to 519.
                primerSequencingResult.setBindingPosistion(bindingSite + primerSeq.length());
                predictedSeq = sequence.substring(Math.max(0, bindingSite + primerSeq.length()- SEQUENCING_SIZE),bindingSite + primerSeq.length());
            } else {
                primerSequencingResult.setReverseComplement(false);
                // Forward: the binding position is the 1-based start and the read runs up to 700
                // columns from it, cut at the sequence end; a match at 99 gives position 100 and
                // columns 99 to 798.
                primerSequencingResult.setBindingPosistion(bindingSite + 1);
                predictedSeq = sequence.substring(bindingSite,Math.min(bindingSite + SEQUENCING_SIZE, sequence.length()));
            }

            primerSequencingResult.setSequence(predictedSeq);
            return primerSequencingResult;

        }
        return null;
    }

    /**
     * Testing the position of the differences, if it is contingous and close enough to 3' end, then the primer will bind
     *
     * on different loci. 1 mm is enough to difference the two.
     *
     * even 10 different nt total was popssible, will bind to the same locus as the gene, if 6 nts are contingous and the closest one
     *
     * as close to 3' end.
     *
     *
     * @param primerSeq
     * @param sequence
     * @param targetPostion
     * @return
     */
    private static boolean diffButWillBind(String primerSeq, String sequence, Integer targetPostion, String haploid,
                                           boolean isRevComp) {
        // Compares the primer column by column with the sequence window at the 1-based
        // targetPostion. No target or no mismatch gives false. A mismatch at the first two
        // positions when isRevComp, or the last two otherwise, gives false; a single mismatch
        // elsewhere gives true; two or more are judged by hasContingous3end.
        int diffCount = 0;
        List<Integer> diffSites = new ArrayList<Integer>();
        if(targetPostion == null) {
            return false;
        }
        for(int i=0;i<primerSeq.length();i++) {
            if(primerSeq.charAt(i) != sequence.charAt(targetPostion-1+i)) {
                diffCount++;
                diffSites.add(i);
            }
        }

        if (isRevComp) {
            if(diffSites.size()>=1 && (diffSites.get(0) == 0 || diffSites.get(0) == 1)) { //1 mm
                return false;
            }
            // Example: a forward 20-base primer with one mismatch at index 10 gives true, with one
            // at index 19 gives false.
            if(diffCount== 1) { //1 mm and not primer's end
                return true;
            }
            if (diffCount >= 2) {

                if(hasContingous3end(diffSites, primerSeq, isRevComp)) {
                    return true;
                }
            }
        } else {
            if(diffSites.size()>=1 && (diffSites.get(diffSites.size()-1) == primerSeq.length()-1 ||
                    diffSites.get(diffSites.size()-1) == primerSeq.length()-2)) { //1 mm
                return false;
            }
            if(diffCount== 1) { //1 mm and not primer's end
                return true;
            }
            if (diffCount >= 2) {

                if(hasContingous3end(diffSites, primerSeq, isRevComp)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs at least two mismatch positions, which diffButWillBind guarantees. With more than two,
     * a pair within 10 bases (the first two if isRevComp, the last two otherwise) rejects. A gap
     * of 6 or more between the first two accepts; otherwise adjacent mismatches need the first at
     * index 4 or more (reverse) or the second at length−5 or less (forward), and separated ones
     * index 3 or more, or length−4 or less.
     */
    private static boolean hasContingous3end(List<Integer> diffSites, String primerSeq, boolean isRevComp) {
        if(isRevComp) {
            if(diffSites.size() > 2) {
                if(diffSites.get(1) - diffSites.get(0) <=10) {
                    return false;
                }
            }
            if(diffSites.get(1) - diffSites.get(0) >=6) {
                return true;
            }
            if(diffSites.get(1) - diffSites.get(0) == 1) {
                if(diffSites.get(0) >=4) {
                    return true;
                }
            } else {
                if(diffSites.get(0)>=3) {
                    return true;
                }
            }
        } else {
            if(diffSites.size() > 2) {
                if(diffSites.get(diffSites.size()-1) - diffSites.get(diffSites.size()-2) <=10) {
                    return false;
                }
            }
            if(diffSites.get(1) - diffSites.get(0) >=6) {
                return true;
            }
            if(diffSites.get(1) - diffSites.get(0) == 1) {
                // Example for length 20: mismatches at [3,4] are adjacent and 4 ≤ 15, so true;
                // [14,17] are separated and 17 > 16, so false.
                if(diffSites.get(1)<= primerSeq.length() - 4 -1) {
                    return true;
                }
            } else {
                if(diffSites.get(1)<= primerSeq.length() - 3 -1) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * parse info out, from a text line in assciation file
     * if the first name of a haplotype is not in the sequence alignment,
     * the next name listed after '/' that has a sequence is used instead.
     * @param info
     * @param sequenceMap
     * @return
     */
    public static DiploidType parseDiploid(String info, Map<String, String> sequenceMap) {
        // Example "T*h1/h9+T*h2" gives "h1" and "h2". If "h1" has no sequence, alternates after
        // '/' are tried exactly as written, without trimming or removing a prefix before '*'; with
        // no usable alternate the first name is kept even without a sequence.
        String data[] = info.trim().split("\\+");

        String a = data[0].split("\\/")[0].split("\\*")[1].trim();
        String b = data[1].split("\\/")[0].split("\\*")[1].trim();

        if(sequenceMap.get(a) == null && data[0].split("\\/").length>1) {
            for(int i=1; i < data[0].split("\\/").length; i++) {
                if(sequenceMap.get(data[0].split("\\/")[i])!=null) {
                    a = data[0].split("\\/")[i];
                    break;
                }
            }
        }

        if(sequenceMap.get(b) == null && data[1].split("\\/").length>1) {
            for(int i=1; i < data[1].split("\\/").length; i++) {
                if(sequenceMap.get(data[1].split("\\/")[i])!=null) {
                    b = data[1].split("\\/")[i];
                    break;
                }
            }
        }

        return new DiploidType(a, b);
    }


    public static Map<String, String> parsePrimerFile(File primerFile) {

        // File order is kept and defines every primer index used by patterns and counters;
        // sequences are upper-cased, and a repeated name keeps its first position with the last
        // sequence.
        Map<String, String> primerMap = new LinkedHashMap<String, String>();
        String lines[] = FileManager.readTextFile(primerFile).split("\n");
        for(String line : lines) {
            if(line.trim().length() > 0) {
                primerMap.put(line.split(",")[0].trim(), line.split(",")[1].trim().toUpperCase());
            }
        }
        return primerMap;

    }

    /**
     * Taken aligned multiple only.... not phase file...
     * @param fastaAlignmentFile
     * @return
     */
    public static Map<String, String> parseAlignmentFile(File fastaAlignmentFile, String type) {
        // Only lines starting with type are read; the first whitespace token names the sequence by
        // its text after '*', and the remaining tokens are upper-cased and appended. Repeated
        // names concatenate across blocks: "T*h1 acgt acgt" followed later by "T*h1 tttt" gives
        // "ACGTACGTTTTT".
        Map<String, String> sequenceMap = new HashMap<String, String>();
        String lines[] = FileManager.readTextFile(fastaAlignmentFile).split("\n");
        String data[] = null;
        String hapType = null;
        String sequence = null;
        for(String line : lines) {
            if(line.trim().startsWith(type)) {
                data = line.trim().split("\\s+");
                hapType = data[0].split("\\*")[1];
                if(sequenceMap.containsKey(hapType)) {
                    sequence = sequenceMap.get(hapType);
                } else {
                    sequence = "";
                }

                for(int i=1; i<data.length; i++) {
                    sequence += data[i].trim().toUpperCase();
                }
                sequenceMap.put(hapType, sequence);
            }
        }

        for(String s : sequenceMap.keySet()) {
        }

        return sequenceMap;
    }


}
