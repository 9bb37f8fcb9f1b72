package garriLio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class WorkOnDDRBAlignment {
    public static String DLA = "79";
    public static String SUBSTITUTION = "SUBSTITUTION";
    public static String INSERTION = "INSERTION";
    public static String DELETION = "DELETION";
    public static String EXON2 = "2";

    /**
     * Takes the alignment file, the backbone FASTA and the output directory as arguments 0, 1 and
     * 2.
     */
    public static void main(String[] args) throws Exception {
        File fastaAlignmentFile = new File(args[0]);
        File backboneFile = new File(args[1]);
        File outputDir = new File(args[2]);

        // Sequence of the backbone reference gene
        String backboneSeq = getSequenceFromFasta(backboneFile).toUpperCase();

        Map<String, List<Match>> typeMatches = new HashMap<String, List<Match>>();
        Map<String, Exon> exons = new LinkedHashMap<String, Exon>();
        RuleSetSnps ruleSetSnps = new RuleSetSnps();

        Map<String, String> sequenceMap =
            parseAlignmentFile(fastaAlignmentFile, backboneSeq, typeMatches, exons, ruleSetSnps);

        List<String> skipList = new ArrayList<String>();
        List<List<String>> hapAmb = new ArrayList<List<String>>();
        // Build haploid map
        buildHaploidMap(typeMatches, exons, ruleSetSnps, skipList, hapAmb);

        // Write sequence
        writeSequence(outputDir, sequenceMap, skipList);
        writeExon(outputDir, exons, skipList);
        writeMatch(outputDir, typeMatches, skipList);
        writeRuleSetSnp(outputDir, ruleSetSnps);
        // Build diploid map
        List<List<DiploidType>> diploidAmbs = buildDiploidMap(typeMatches, exons, ruleSetSnps, hapAmb);

        System.out.println("All sequence:" + sequenceMap.size());
        System.out.println("Empty sequence:" + skipList.size());
        for (String type : skipList) {
            System.out.println(type);
        }
        System.out.println("Hap sequences:" + hapAmb.size());
        for (List<String> haps : hapAmb) {
            System.out.println(constructHapName(haps) + " : " + haps);
            if (haps.size() > 1) {
                for (String type : haps) {
                    System.out.println("\t" + exons.get(type).getBackboneStart() + "-"
                        + exons.get(type).getBackboneEnd());
                }
            }
        }
        System.out.println("DiploidAmbs sequences:" + diploidAmbs.size());
        for (List<DiploidType> diploids : diploidAmbs) {
            for (DiploidType diploidType : diploids) {
                System.out.print(diploidType.toString() + "\t");
            }
            System.out.print("\n");
        }
    }

    /**
     * Write rule set SNP
     *
     * @param outputDir
     * @param ruleSetSnps
     */
    private static void writeRuleSetSnp(File outputDir, RuleSetSnps ruleSetSnps) {
        StringBuilder builder = new StringBuilder();
        for (Integer pos : ruleSetSnps.getRuleSetSubstitutionSnp().keySet()) {
            builder.append(pos).append("\t").append(ruleSetSnps.getRuleSetSubstitutionSnp().get(pos).genotype)
                .append("\n");
        }
        for (Integer pos : ruleSetSnps.getRuleSetInsertionSnp().keySet()) {
            builder.append(pos).append("\t").append(ruleSetSnps.getRuleSetInsertionSnp().get(pos).genotype)
                .append("\n");
        }
        for (Integer pos : ruleSetSnps.getRuleSetDeletionSnp().keySet()) {
            builder.append(pos).append("\t").append(ruleSetSnps.getRuleSetDeletionSnp().get(pos).genotype)
                .append("\n");
        }
        FileManager.writeTextFile(new File(outputDir, "ruleSetSnp.txt"), builder.toString(), true);
    }

    /**
     * Write matches
     *
     * @param outputDir
     *            output dir
     * @param typeMatches
     *            matches
     * @param skipList
     */
    private static void writeMatch(File outputDir, Map<String, List<Match>> typeMatches, List<String> skipList) {
        StringBuilder builder = new StringBuilder();
        for (String type : typeMatches.keySet()) {
            for (Match match : typeMatches.get(type)) {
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
     * Write exon info
     *
     * @param outputDir
     *            output dir
     * @param exons
     *            exon info
     * @param skipList
     */
    private static void writeExon(File outputDir, Map<String, Exon> exons, List<String> skipList) {
        StringBuilder builder = new StringBuilder();
        for (String type : exons.keySet()) {
            if (skipList.contains(type)) {
                continue;
            }
            // Backbone start is shifted by one to print it 1-based. The allele end is printed
            // minus one, as the last included index.
            builder.append(type).append("\t").append(EXON2).append("\t");
            // allele
            if (exons.get(type).getAlleleEnd() == 0) {
                builder.append(0).append("\t").append(0).append("\t");
            } else {
                builder.append(exons.get(type).getAlleleStart()).append("\t")
                    .append(exons.get(type).getAlleleEnd() - 1).append("\t");
            }
            // gene
            builder.append(exons.get(type).getBackboneStart() + 1).append("\t")
                .append(Math.max(1, exons.get(type).getBackboneEnd())).append("\t");
            builder.append("\n");
        }
        FileManager.writeTextFile(new File(outputDir, "exon.txt"), builder.toString(), true);
    }

    /**
     * Write sequences
     *
     * @param outputDir
     *            output dir
     * @param sequenceMap
     *            sequences
     * @param skipList
     */
    private static void writeSequence(File outputDir, Map<String, String> sequenceMap, List<String> skipList) {
        StringBuilder builder = new StringBuilder();
        for (String type : sequenceMap.keySet()) {
            if (skipList.contains(type)) {
                continue;
            }
            builder.append(type).append("\t").append(sequenceMap.get(type)).append("\n");
        }
        FileManager.writeTextFile(new File(outputDir, "sequence.txt"), builder.toString(), true);
    }

    /**
     * Groups diploid pairs that look the same at every rule-set position. Each pair joins at most
     * one group, and groups with a single member are not returned.
     */
    private static List<List<DiploidType>> buildDiploidMap(Map<String, List<Match>> typeMatches,
        Map<String, Exon> exons, RuleSetSnps ruleSetSnps, List<List<String>> hapAmb) {
        List<List<DiploidType>> diploidAmbs = new ArrayList<List<DiploidType>>();

        List<DiploidType> diploidTypes = buildDiploidTypes(typeMatches, exons, ruleSetSnps, hapAmb);
        System.out.println("diploidTypes " + diploidTypes.size());
        DiploidType diploidA = null;
        DiploidType diploidB = null;
        List<DiploidType> matchedList = new ArrayList<DiploidType>();
        // The outer loop stops one short because a pair in the last slot has no later partner to
        // compare with.
        for (int i = 0; i < diploidTypes.size() - 1; i++) {
            diploidA = diploidTypes.get(i);
            if (matchedList.contains(diploidA)) {
                continue;
            } else {
                List<DiploidType> amb = new ArrayList<DiploidType>();
                amb.add(diploidA);

                for (int j = i + 1; j < diploidTypes.size(); j++) {
                    diploidB = diploidTypes.get(j);
                    if (matchedList.contains(diploidB)) {
                        continue;
                    } else {
                        if (isSameDiploid(diploidA, diploidB, ruleSetSnps)) {
                            amb.add(diploidB);
                        }
                    }
                }
                if (amb.size() > 1) {
                    diploidAmbs.add(amb);
                }
                // Grouped pairs go into matchedList, including pairs left alone in a group, so
                // later passes never reconsider them.
                matchedList.addAll(amb);
            }
        }

        return diploidAmbs;
    }

    /**
     * If diploid A and B are same based on rule set
     *
     * @param diploidA
     * @param diploidB
     * @param ruleSetSnps
     * @return
     */
    private static boolean isSameDiploid(DiploidType diploidA, DiploidType diploidB, RuleSetSnps ruleSetSnps) {
        boolean isSame = true;
        if (!isSameDiploidMatches(diploidA, diploidB, ruleSetSnps.getRuleSetSubstitutionSnp())) {
            isSame = false;
        }
        if (!isSameDiploidMatches(diploidA, diploidB, ruleSetSnps.getRuleSetInsertionSnp())) {
            isSame = false;
        }
        if (!isSameDiploidMatches(diploidA, diploidB, ruleSetSnps.getRuleSetDeletionSnp())) {
            isSame = false;
        }

        return isSame;
    }

    /**
     * Positions are 1-based and the exon is (backboneStart, backboneEnd], so the exon's last base
     * counts as inside.
     */
    private static boolean isInRange(Integer position, List<Exon> exons) {
        for (Exon exon : exons) {
            if (position > exon.getBackboneStart() && position <= exon.getBackboneEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * If diploid A and B are same based on one type point of snp
     *
     * @param diploidA
     * @param diploidB
     * @param ruleSnp
     * @return
     */
    private static boolean isSameDiploidMatches(DiploidType diploidA, DiploidType diploidB,
        Map<Integer, Match> ruleSnp) {
        boolean isSame = true;
        Match match = null; // SNP
        Match matchA1 = null;
        Match matchA2 = null;
        Match matchB1 = null;
        Match matchB2 = null;

        List<Integer> diffPos = new ArrayList<Integer>();
        for (Integer position : ruleSnp.keySet()) {
            match = ruleSnp.get(position); // match snp 

            // find match type A1
            matchA1 = findMatch(diploidA.getMatches1(), match);
            // find match type A2
            matchA2 = findMatch(diploidA.getMatches2(), match);
            // find match type B1
            matchB1 = findMatch(diploidB.getMatches1(), match);
            // find match type B2
            matchB2 = findMatch(diploidB.getMatches2(), match);

            // if not in exons, then reset to no match
            if (!isInRange(position, diploidA.getExons1())) {
                matchA1 = new Match("*", position, match.getMatchType(), 0);
            }
            if (!isInRange(position, diploidA.getExons2())) {
                matchA2 = new Match("*", position, match.getMatchType(), 0);
            }
            if (!isInRange(position, diploidB.getExons1())) {
                matchB1 = new Match("*", position, match.getMatchType(), 0);
            }
            if (!isInRange(position, diploidB.getExons2())) {
                matchB2 = new Match("*", position, match.getMatchType(), 0);
            }

            if (!combine(matchA1, matchA2).equals(combine(matchB1, matchB2))) {
                diffPos.add(position);
                isSame = false;
            }

        }
        if (diffPos.size() > 0) {
        }
        return isSame;
    }

    /**
     * Builds a key that ignores haplotype order. A null match stands for 'B' and the two
     * characters are sorted, so C with null gives "BC" either way round. Only the first character
     * of each genotype is used.
     */
    private static String combine(Match match1Hap1, Match match1Hap2) {
        char allele1 = 'B';
        char allele2 = 'B';
        String ret = null;
        if (match1Hap1 != null) {
            allele1 = match1Hap1.getGenotype().charAt(0);
        }
        if (match1Hap2 != null) {
            allele2 = match1Hap2.getGenotype().charAt(0);
        }

        if (allele1 > allele2) {
            ret = allele2 + "" + allele1;
        } else {
            ret = allele1 + "" + allele2;
        }
        return ret;
    }

    /**
     * Pairs every haplotype group with itself and with every later group. For n groups this gives
     * n(n+1)/2 diploids, with j starting at i so homozygous pairs are included. The first member
     * of each group stands in for its matches and exon.
     */
    private static List<DiploidType> buildDiploidTypes(Map<String, List<Match>> typeMatches, Map<String, Exon> exons,
        RuleSetSnps ruleSetSnps, List<List<String>> hapAmb) {
        List<DiploidType> diploidTypes = new ArrayList<DiploidType>();
        List<String> hap1 = null;
        List<String> hap2 = null;
        DiploidType diploidType = null;
        for (int i = 0; i < hapAmb.size(); i++) {
            hap1 = hapAmb.get(i);
            for (int j = i; j < hapAmb.size(); j++) {
                hap2 = hapAmb.get(j);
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
     * Joins a group into one name: the first member in full, then only the part after '*' of each
     * later member. For example, "A*01" and "A*02" give "A*01/02". Every member after the first
     * needs a '*' in its name.
     */
    private static String constructHapName(List<String> hap) {
        if (hap.size() == 1) {
            return hap.get(0);
        }
        StringBuilder builder = new StringBuilder();
        builder.append(hap.get(0));
        for (int i = 1; i < hap.size(); i++) {
            builder.append("/").append(hap.get(i).split("\\*")[1]);
        }
        return builder.toString();
    }

    /**
     * Build haploid map
     *
     * @param typeMatches
     *            matches of each sequence
     * @param exons
     *            exons of all sequences
     * @param ruleSetSnps
     *            accumulative SNPs
     * @param skipList
     *            types to be skipped
     * @param hapAmb
     *            result ambiguities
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

        // The loop stops before the last type; that type is handled after the loop if nothing has
        // grouped it yet. This assumes at least one type exists.
        for (int i = 0; i < types.length - 1; i++) {
            type1 = (String) types[i];
            if (matchesList.contains(type1) || skipList.contains(type1)) {
                continue;
            }

            if ((exons.get(type1).getBackboneStart() == 0 && exons.get(type1).getBackboneEnd() == 0)) {
                skipList.add(type1);
                continue;
            }
            List<String> sameTypes = new ArrayList<String>();
            sameTypes.add(type1);
            matchI1 = typeMatches.get(type1);
            for (int j = i + 1; j < types.length; j++) {
                type2 = (String) types[j];
                if (matchesList.contains(type2) || skipList.contains(type2)) {
                    continue;
                }
                if (exons.get(type2).getBackboneStart() == 0 && exons.get(type2).getBackboneEnd() == 0) {
                    skipList.add(type2);
                } else {
                    matchJ1 = typeMatches.get(type2);
                    if (isAllSameMatches(matchI1, matchJ1, exons.get(type1), exons.get(type2), ruleSetSnps)) {
                        System.out.println("same");
                        sameTypes.add(type2);
                    }
                }

            }

            // sameTypes always holds type1, so every type that is not skipped lands in exactly one
            // group.
            hapAmb.add(sameTypes);
            matchesList.addAll(sameTypes);

        }
        // last type, if not yet grouped
        type2 = (String) types[types.length - 1];
        if (!(matchesList.contains(type2) || skipList.contains(type2))) {
            List<String> tmp = new ArrayList<String>();
            tmp.add(type2);
            hapAmb.add(tmp);
        }

    }

    /**
     * If type matches of A and B are all same respect to rule set
     *
     * @param matchesA
     *            matches of type A
     * @param matchesB
     *            matches of type B
     * @param exonA
     *            exon of type A
     * @param exonB
     *            exon of type B
     * @param ruleSetSnps
     *            rule set SNPs
     * @return true if the matches are the same
     */
    private static boolean isAllSameMatches(List<Match> matchesA, List<Match> matchesB, Exon exonA, Exon exonB,
        RuleSetSnps ruleSetSnps) {
        boolean isSame = true;

        // compare exon
        if ((exonA.getBackboneStart() == 0 && exonA.getBackboneEnd() == 0)
            || (exonB.getBackboneStart() == 0 && exonB.getBackboneEnd() == 0)) {
            if (exonA.getBackboneStart() != exonB.getBackboneStart()) {
                isSame = false;
            }
        }

        // substitution snp
        if (!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetSubstitutionSnp())) {
            isSame = false;
        }
        // insertion snp
        if (!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetInsertionSnp())) {
            isSame = false;
        }
        // deletion snp
        if (!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetDeletionSnp())) {
            isSame = false;
        }

        return isSame;
    }

    /**
     * If type matches of A and B are all same respect to one type snp (substitution, insertion, deletion).
     * Only compare snps within exons.
     *
     * @param matchesA
     *            matches of type A
     * @param matchesB
     *            matches of type B
     * @param exonA
     *            exon of type A
     * @param exonB
     *            exon of type B
     * @param matches
     *            rule set snp, substitution, insertion or deletion
     * @return
     */
    private static boolean isSameMatches(List<Match> matchesA, List<Match> matchesB, Exon exonA, Exon exonB,
        Map<Integer, Match> matches) {
        boolean isSame = true;
        Match match = null; // SNP
        Match match1 = null;
        Match match2 = null;

        List<Integer> diffPos = new ArrayList<Integer>();
        for (Integer position : matches.keySet()) {
            match = matches.get(position); // match snp 
            // additional check, match should be in exons
            if (position > exonA.getBackboneStart() && position <= exonA.getBackboneEnd()
                && position > exonB.getBackboneStart() && position <= exonB.getBackboneEnd()) {

                // find match type A
                match1 = findMatch(matchesA, match);
                // find match type B
                match2 = findMatch(matchesB, match);

                if (match1 != null && match2 != null) {
                    if (!match1.getGenotype().equals(match2.getGenotype())
                        || match1.getDeletionCount() != match2.getDeletionCount()) {
                        diffPos.add(position);
                        isSame = false;
                    }
                } else {
                    if ((match1 != null && match2 == null) || (match1 == null && match2 != null)) {
                        diffPos.add(position);
                        isSame = false;
                    }
                }
            }

        }
        if (diffPos.size() > 0) {
            System.out.println("--- different pos " + diffPos);
        }
        return isSame;
    }

    /**
     * Find match based on position and match type
     *
     * @param matches
     * @param match
     * @return
     */
    private static Match findMatch(List<Match> matches, Match match) {
        for (int i = 0; i < matches.size(); i++) {
            if (matches.get(i).getPosition() > match.getPosition()) {
                return null; // not found
            }
            if (matches.get(i).getPosition() == match.getPosition()) {
                if (match.getMatchType().equals(matches.get(i).getMatchType())) {
                    return matches.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Get template sequence based on alignment file. If template sequence in the backbone reference and new sequence
     * has overlapping, their positions can be ordered and their backbone coordinates can be converted to one
     * coordinate system.
     *
     * @param lines
     *            alignment file
     * @return
     */
    private static String getTemplateSeq(String[] lines) {
        // template sequence
        StringBuilder stringBuilder = new StringBuilder();
        String[] data = null;
        String templateName = getTemplateName(lines);
        for (String line : lines) {
            if (line.trim().length() == 0) {
                continue; // empty line
            }

            data = line.trim().split("\\s+");

            // template sequence: lines of the template type
            if (data[0].equals(templateName)) {
                {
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
     * Name of the template type: the first line without '-' or '.' in its sequence.
     */
    private static String getTemplateName(String[] lines) {
        for (String line : lines) {
            if (line.trim().length() == 0) {
                continue;
            }
            String[] data = line.trim().split("\\s+");
            if (data[2].trim().indexOf("-") < 0 && data[2].trim().indexOf(".") < 0) {
                return data[0];
            }
        }
        return null;
    }

    /**
     * Parse alignment file and build matches
     *
     * @param fastaAlignmentFile
     *            alignment file in fasta
     * @param backboneSeq
     *            backbone reference sequence
     * @param typeMatches
     *            matches of each type
     * @param exons
     *            exons of each type
     * @param ruleSetSnps
     *            accumulative SNPs as a rule for comparison
     * @return formatted sequences of each type
     */
    private static Map<String, String> parseAlignmentFile(File fastaAlignmentFile, String backboneSeq,
        Map<String, List<Match>> typeMatches, Map<String, Exon> exons, RuleSetSnps ruleSetSnps) {
        Map<String, String> sequenceMap = new LinkedHashMap<String, String>();
        String[] lines = FileManager.readTextFile(fastaAlignmentFile).split("\n");
        String[] data = null;
        
        // haplotype type
        String hapType = null;
        String sequence = null;

        // template sequence
        String templateSeq = getTemplateSeq(lines);
        String templateName = getTemplateName(lines);

        for (String line : lines) {
            if (line.trim().length() == 0) {
                continue; // empty line
            }

            data = line.trim().split("\\s+");

            // aligned sequence: lines of all other types
            if (!data[0].equals(templateName)) {
            	{
                    hapType = data[0];

                    // Construct sequence for this type
                    if (sequenceMap.containsKey(hapType)) {
                        sequence = sequenceMap.get(hapType);
                    } else {
                        sequence = "";
                     }
                    sequence = sequence + data[2].trim().toUpperCase();
                    sequenceMap.put(hapType, sequence);
                }
			}
        }
        
        for (String h : sequenceMap.keySet()) {
			System.out.println( h + "\t" + sequenceMap.get(h));
        }
        
        // merge haplotype sequences and format it into same length
        Map<String, String> formatedSequenceMap =
            formatSeqences(sequenceMap, backboneSeq, templateSeq, typeMatches, exons, ruleSetSnps);

        return formatedSequenceMap;
    }

    /**
     * Align sequences by inserting dash (which is replaced late by *). Format all sequences in one size. Compare each
     * segment (either insertion, deletion, substitution) with reference backbone. Save matches in typeMatches and
     * calculate exons. Save accumulative SNPs in ruleSetSNP.
     *
     * @param sequenceMap
     *            input sequences
     * @param backboneSeq
     *            backbone sequence
     * @param templateSeq
     *            template sequence for aligning
     * @param typeMatches
     *            segments in pairs, position + genotypel insertion, position + genotype, deletion, position + gap and
     *            length
     * @param exons
     *            exon position info
     * @param ruleSetSnps
     *            accumulative snp positions
     * @return format haplotype sequences
     */
    private static Map<String, String> formatSeqences(Map<String, String> sequenceMap, String backboneSeq,
        String templateSeq, Map<String, List<Match>> typeMatches, Map<String, Exon> exons, RuleSetSnps ruleSetSnps) {
        String newTemplate = templateSeq.replaceAll("\\.", "").trim();

        int backboneStart = backboneSeq.trim().indexOf(newTemplate);
        Map<String, String> formatedSequenceMap = new LinkedHashMap<String, String>();
        if (backboneStart < 0) {
            System.out.println("ERROR can't find template seq on backbone \n\n" + newTemplate + "\n" + backboneSeq);
            return null;
        } else {
            System.out.println(backboneStart);
        }
        String fullSeq = null;
        String sequence = null;
        for (String type : sequenceMap.keySet()) {
            System.out.println("--------------" + type + "--------------");
            sequence = sequenceMap.get(type);
            // The list is created before compareToTemplate runs, because that method appends to it
            // directly.
            typeMatches.put(type, new ArrayList<Match>());
            StringBuilder builder = new StringBuilder();
            fullSeq = compareToTemplate(templateSeq, backboneStart, typeMatches, ruleSetSnps, type, sequence, builder);
            exons.put(type, findExon(fullSeq, templateSeq, backboneStart));
            // The '*' marks are kept for findExon and removed only from the sequence that is
            // returned.
            formatedSequenceMap.put(type, fullSeq.replaceAll("\\*", ""));
            System.out.println("Exon bbstart=" + exons.get(type).getBackboneStart() + ", bbend="
                + exons.get(type).getBackboneEnd() + ", alstart=" + exons.get(type).getAlleleStart() + ", alend="
                + exons.get(type).getAlleleEnd());
        }

        System.out.println("<<<<<<<<<rule set snp>>>>>>>>>>>>>>>");
        System.out.println("ruleSetSubstitutionSnp=" + ruleSetSnps.getRuleSetSubstitutionSnp().size());
        for (Match match : ruleSetSnps.getRuleSetSubstitutionSnp().values()) {
            System.out.println("\t" + match.getPosition() + " " + match.genotype);
        }
        System.out.println("ruleSetInsertionSnp=" + ruleSetSnps.getRuleSetInsertionSnp().size());
        for (Match match : ruleSetSnps.getRuleSetInsertionSnp().values()) {
            System.out.println("\t" + match.getPosition() + " " + match.genotype);
        }
        System.out.println("ruleSetDeletionSnp=" + ruleSetSnps.getRuleSetDeletionSnp().size());
        for (Match match : ruleSetSnps.getRuleSetDeletionSnp().values()) {
            System.out.println("\t" + match.getPosition() + " " + match.genotype);
        }
        return formatedSequenceMap;
    }

    /**
     * Find exon boundary
     *
     * @param fullSeq
     *            full sequence with * in between
     * @param templateSeq
     *            template sequence
     * @param backboneStart
     *            start position
     * @return exon
     */
    private static Exon findExon(String fullSeq, String templateSeq, int backboneStart) {
        String newTemplate = templateSeq.replaceAll("\\.", "");
        int backboneEnd = backboneStart + newTemplate.length();

        // With no '*' at all, the whole template span is covered.
        if (fullSeq.indexOf('*') < 0) {
            return new Exon(backboneStart, backboneEnd, 0, fullSeq.length());
        }

        String newFullSeq = fullSeq.replaceAll("\\*", "");
        if (newFullSeq.trim().length() == 0) {
            System.out.println("WARNING missing whole sequence");
            // Start and end both 0 marks a type with no data. buildHaploidMap looks for this value
            // to skip the type.
            return new Exon(0, 0, 0, 0);
        }
        int startDiff = fullSeq.length() - fullSeq.replaceAll("^\\*+", "").length();
        int endDiff = fullSeq.length() - fullSeq.replaceAll("\\*+$", "").length();

        return new Exon(backboneStart + startDiff, backboneEnd - endDiff, 0, newFullSeq.length());

    }

    /**
     * According to rule set, compare sequence with template and group segments within the sequence. Calculate SNPs and
     * save to matches.
     *
     * @param templateSeq
     *            the template sequence for comparison and alignment
     * @param pos
     *            the start position on reference backbone
     * @param typeMatches
     *            segments as pairs of position + genotype / insertion, position + genotype / deletion, position + "-" +
     *            deletion length
     * @param ruleSetSnps
     *            accumulative SNPs on reference backbone as a rule set
     * @param type
     *            the type name of the sequence
     * @param sequence
     *            one haplotype sequence
     * @param builder
     *            a string builder for record the matched sequence on reference backbone -- use for sanity check
     * @return the matched sequence recorded in builder
     */
    private static String compareToTemplate(String templateSeq, int pos, Map<String, List<Match>> typeMatches,
        RuleSetSnps ruleSetSnps, String type, String sequence, StringBuilder builder) {
        int offset = 0;

        for (int i = 0; i < templateSeq.length(); i++) {
            // insertion
            if (templateSeq.charAt(i) == '.') {
                if (sequence.charAt(i) != '.' && sequence.charAt(i) != '*') {
                    if (sequence.charAt(i) == '-') {
                        System.out.println("ERROR ------------ ");
                    } else {
                        builder.append(sequence.charAt(i));

                        int backboneIndex = pos + i - offset;
                        // add position to rule set SNPs
                        if (!ruleSetSnps.getRuleSetInsertionSnp().containsKey(backboneIndex)) {
                            // substitude "." with "-"
                            ruleSetSnps.getRuleSetInsertionSnp().put(backboneIndex,
                                new Match(String.valueOf('-'), backboneIndex, INSERTION, 0));
                        }
                        // add insertion result
                        typeMatches.get(type).add(
                            new Match(String.valueOf(sequence.charAt(i)), backboneIndex, INSERTION, 0));
                    }
                }
                // offset grows for every insertion column, whether or not this sequence inserted
                // anything, so positions stay on the backbone scale.
                offset++;
            }
            // consensus
            else if (sequence.charAt(i) == '.') {
                builder.append(templateSeq.charAt(i));
            }
            // deletion
            else if (sequence.charAt(i) == '-') {
                int backboneIndex = pos + i + 1 - offset;
                // add position to rule set SNPs
                if (!ruleSetSnps.getRuleSetDeletionSnp().containsKey(backboneIndex)) {
                    ruleSetSnps.getRuleSetDeletionSnp().put(backboneIndex,
                        new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, DELETION, 1));
                }
                // record deletion of length 1
                typeMatches.get(type).add(new Match(String.valueOf('-'), backboneIndex, DELETION, 1));
            }
            // no match
            else if (sequence.charAt(i) == '*') {
                builder.append(sequence.charAt(i));
            }
            // substitution
            else {
                builder.append(sequence.charAt(i));

                int backboneIndex = pos + i + 1 - offset;
                // add position to rule set SNPs
                if (!ruleSetSnps.getRuleSetSubstitutionSnp().containsKey(backboneIndex)) {
                    ruleSetSnps.getRuleSetSubstitutionSnp().put(backboneIndex,
                        new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, SUBSTITUTION, 0));
                }
                // add substitution result
                typeMatches.get(type)
                    .add(new Match(String.valueOf(sequence.charAt(i)), backboneIndex, SUBSTITUTION, 0));
            }

        }
        System.out.println("Sequence :");
        System.out.println(templateSeq);
        System.out.println(sequence);
        System.out.println(builder.toString());

        System.out.println("Type matches: " + typeMatches.get(type).size());
        for (Match match : typeMatches.get(type)) {
            System.out.println("\t" + match.getPosition() + " " + match.getMatchType() + " "
                + match.getGenotype() + " " + match.getDeletionCount());

        }
        return builder.toString();
    }

    /**
     * Reads a single-record FASTA. The first line is taken as the header and skipped, and the
     * remaining lines are joined with their whitespace trimmed.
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
