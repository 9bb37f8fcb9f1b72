/*
 * Reads a tab-separated ruleset file into KirCount records, then links each gene-level count to
 * the allele-level counts named in its negative and positive columns. The list from
 * readInNmerRulesetFile is the shared input to correlateCountPositions. That method walks the gene
 * counts and calls the two set helpers, which search the same list through findAlleleCount and
 * group hits by their genes string. Listed names that match no allele count are stored as unknown
 * lists.
 */
package selroVan;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class NmerRulesetParser {


    /**
     * Columns used are 0 name, 1 genes, 5 exon and the optional comma lists 6 (negative) and 7
     * (positive). Rows with fewer than six fields are skipped.
     */
    public static List<KirCount> readInNmerRulesetFile(File rulesetFile) {
        List<KirCount> counts = new ArrayList<>();
        String[] lines = FileManager.readTextFile(rulesetFile).split("\n");
        for (String line : lines) {
            // Trimming the line also strips trailing tabs and a carriage return, so a row whose
            // columns 6 and 7 are empty ends up with only six fields.
            String[] items = line.trim().split("\t");
            // skip short lines and the header row
            if (items.length >= 6 && !items[0].startsWith("CountN")) {
                KirCount count = new KirCount();
                String countName = items[0].trim();
                String contentName = items[1].trim();
                KirCountMode mode = KirCountMode.GENE;
                // Only a '*' after the first character marks an allele row: "X*01" gives ALLELE,
                // while "X" or "*01" stay GENE.
                if (contentName.indexOf("*") > 0) {
                    mode = KirCountMode.ALLELE;
                }
                count.setName(countName);
                count.setCountMode(mode);
                count.setExon(items[5].trim());
                count.setGenes(items[1].trim());
                if (items.length >= 7 && items[6].trim().length() > 0) {
                    List<String> negs = parserField(items[6]);
                    count.setNegativeAlleles(negs);
                }
                if (items.length >= 8 && items[7].trim().length() > 0) {
                    List<String> pos = parserField(items[7]);
                    count.setPositiveAlleles(pos);
                }
                counts.add(count);
            }
        }
        return counts;
    }

    /**
     * for each total count of a gene, find all the positive and negative allele associated counts
     *
     * @param counts input counts read from file
     */
    public static List<KirGeneExonCountPoint> correlateCountPositions(List<KirCount> counts) {
        List<KirGeneExonCountPoint> countPoints = new ArrayList<>();
        for (KirCount count : counts) {
            // Only GENE rows become data points; ALLELE rows serve only as lookup targets for
            // findAlleleCount.
            if (count.getCountMode().equals(KirCountMode.GENE)) {
                KirGeneExonCountPoint dataPoint = new KirGeneExonCountPoint();
                dataPoint.setGenes(count.getGenes());
                dataPoint.setExon(count.getExon());
                dataPoint.setGeneCount(count);
                // A helper runs only when its column was present, so a data point without that
                // column keeps its map and unknown list unset.
                if (count.getNegativeAlleles() != null) setNegativeAlleleCounts(counts, count, dataPoint);
                if (count.getPositiveAlleles() != null) setPositiveAlleleCounts(counts, count, dataPoint);

                countPoints.add(dataPoint);
            }
        }
        return countPoints;
    }


    /**
     * Each name may match several allele counts, and one count may match several names; the
     * contains check adds each count once before grouping by its genes string.
     */
    private static void setPositiveAlleleCounts(List<KirCount> counts, KirCount count, KirGeneExonCountPoint dataPoint) {
        List<KirCount> positiveAllelesCount = new ArrayList<>();
        List<String> remainingPos = new ArrayList<>();
        for (String name : count.getPositiveAlleles()) {
            List<KirCount> kirAlleleCounts = findAlleleCount(counts, name, count.getExon());
            // A name with no matching allele count in the same exon is kept in the unknown list
            // instead of being dropped.
            if (kirAlleleCounts.size() == 0) remainingPos.add(name);
            for (KirCount c : kirAlleleCounts) {
                if (!positiveAllelesCount.contains(c)) positiveAllelesCount.add(c);
            }
        }
        Map<String, List<KirCount>> posCountMap = new HashMap<>();
        for (KirCount c : positiveAllelesCount) {
            if (!posCountMap.containsKey(c.getGenes()))
                posCountMap.put(c.getGenes(), new ArrayList<>());
            posCountMap.get(c.getGenes()).add(c);
        }
        dataPoint.setPositiveAllelesCount(posCountMap);
        dataPoint.setUnknownPositiveAlleles(remainingPos);
    }

    /**
     * Same steps as the positive helper, applied to the negative names and the negative setters.
     */
    private static void setNegativeAlleleCounts(List<KirCount> counts, KirCount count, KirGeneExonCountPoint dataPoint) {
        List<KirCount> negativeAllelesCount = new ArrayList<>();
        List<String> remainingNeg = new ArrayList<>();

        for (String name : count.getNegativeAlleles()) {
            List<KirCount> kirAlleleCounts = findAlleleCount(counts, name, count.getExon());
            if (kirAlleleCounts.size() == 0) remainingNeg.add(name);
            for (KirCount c : kirAlleleCounts) {
                if (!negativeAllelesCount.contains(c)) negativeAllelesCount.add(c);
            }
        }
        Map<String, List<KirCount>> negCountMap = new HashMap<>();
        for (KirCount c : negativeAllelesCount) {
            if (!negCountMap.containsKey(c.getGenes()))
                negCountMap.put(c.getGenes(), new ArrayList<>());
            negCountMap.get(c.getGenes()).add(c);
        }
        dataPoint.setNegativeAllelesCount(negCountMap);
        dataPoint.setUnknownNegativeAlleles(remainingNeg);
    }

    private static List<KirCount> findAlleleCount(List<KirCount> counts, String name, String exon) {
        List<KirCount> kirAlleleCounts = new ArrayList<>();
        for (KirCount count : counts) {
            if (count.getCountMode().equals(KirCountMode.GENE)) continue;
            // The match is a substring test on the genes string, so "X*01" also matches "X*011",
            // while the exon must be equal.
            if (count.getGenes().contains(name) && count.getExon().equals(exon)) {
                kirAlleleCounts.add(count);
            }
        }
        return kirAlleleCounts;
    }


    private static List<String> parserField(String entry) {
        List<String> ret = new ArrayList<>();
        // Fields are comma-separated, for example "X*01, ,X*02" yields ["X*01", "X*02"].
        String[] names = entry.split(",");
        for (String name : names) {
            if (name.trim().length() > 0) {
                // Blank entries are dropped, and kept names are trimmed before they reach the
                // substring match in findAlleleCount.
                ret.add(name.trim());
            }
        }
        return ret;
    }

}
