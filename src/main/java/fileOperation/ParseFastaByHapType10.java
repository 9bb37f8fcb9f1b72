/*
 * Assigns reference types to a sample's reads. It loads a two-line-per-record FASTA of reads,
 * optionally replacing the first primer bases with N. For every reference FASTA in a directory it
 * builds a reduced reference, aligns the reads to it in chunks with the external cross_match
 * program, keeps for each read pair only its best-scoring types, and collects the paired hits per
 * type into OneMatch objects. Those hits become per-position coverage and mismatch statistics that
 * are ranked and written as tab-separated rows to a caller-supplied summary and to a per-locus
 * table in the output file, with optional text alignments and a JPEG of coverage panels.
 * MatchParameters carries the settings in and the total and used read counts out. An
 * AlleleDropOffLog, rebuilt for each reference file, lets single-strand hits count for types
 * flagged by fixed motifs.
 */
package fileOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import misc.FileManager;
import misc.StringUtils;
import misc.SystemCommand;

/**
 * All state is static, so the class is driven through main or startType, with per-run data passed
 * as arguments rather than kept in fields.
 */
public class ParseFastaByHapType10 {
    /**
     * A reference file or locus name containing this text is handled as two exons joined by
     * EXON_SEPERATOR, which turns on coordinate shifting, exon-2/exon-3 counting and bridge-pair
     * detection.
     */
    private static final String EXON23 = "exon23";
    /**
     * Default number of leading read bases treated as primer; startType applies it whenever the
     * MatchParameters primer size is negative, which main arranges by setting -1.
     */
    private static final int PRIMER_SIZE = 25;
    /**
     * Types with fewer supporting pairs than this are left out of the per-locus table that output
     * writes to the builder.
     */
    private static final int MIN_HIT = 10;
    /**
     * A cross_match output line is treated as an alignment header only if this text occurs at an
     * index greater than zero and the line splits into at least 12 fields.
     */
    static String LABEL = "000000";
    /**
     * Ten characters that separate exon 2 from exon 3 in two-exon references; target coordinates
     * past it are shifted down by its length, and it is subtracted from the measured exon size.
     */
    static String EXON_SEPERATOR = "XXXXXXXXXX";
    /**
     * File-name suffixes added to the reference file's base name (its name minus the last three
     * characters) to find the companion group-name and hash files.
     */
    static String HAP_AMB_TXT = "-hap-amb.txt";
    static String HASH_TXT = "-hash.txt";
    /**
     * A position counts as well covered when its adjusted depth is at least this value; it is also
     * the divisor that turns depth into the single coverage digits of the text alignments.
     */
    static int COVERAGE_CUTOFF = 10;
    /**
     * Sets the image height as this many panels of IMAGE_HEIGHT; drawing and alignment loops stop
     * once their counter exceeds it, and summaryResult uses it as a soft result limit.
     */
    static int IMAGE_TO_DRAW = 10;
    /**
     * Layout of one image panel in pixels; every vertical offset below is measured upward from the
     * panel's bottom edge.
     */
    private static final int IMAGE_HEIGHT = 1000;
    private static final int IMAGE_SEQUENCE_POSITION = 450;
    private static final int IMAGE_WIDTH = 1000;
    private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
    /**
     * INDEX_POSITION is the baseline for tick labels and the first amplicon row; each drawn pair
     * moves four pixels down from it.
     */
    private static final int INDEX_SPACE = 16;
    private static final int INDEX_POSITION = 424;
    private static final int LETTER_WIDTH = 8;
    /**
     * Height available to the depth histogram; drawDeepth scales bars so the largest depth fits
     * inside it.
     */
    private static final int DEEPTH_HEIGHT = 400;
    private static final int LABEL_POSITION = 650;
    /**
     * AMPLICON_TO_DRAW caps the pairs drawn per panel and collected per alignment record;
     * AMPLICON_HEIGHT is not read in this class.
     */
    private static final int AMPLICON_TO_DRAW = 100;
    private static final int AMPLICON_HEIGHT = 400;
    /**
     * Fixed base motifs searched as plain substrings; populateAlleleDropOffLog checks reads for
     * them and gatherDPB1DropTypes checks reference sequences, so read names and type names can be
     * linked.
     */
    private static String DRB1_07_SPECIFIC = "TTCCTGTGGCAGGG";
    private static String DPB1_DROP_SPECIFIC = "GTG.ACCAGTT";
    private static String DPB1_DROP_CASE1 = "GTGTACCAGTT";
    private static String DPB1_DROP_CASE2 = "GTGCACCAGTT";
    private static String DPB1_DROP_CASE3 = "GTGGACCAGTT";
    private static String DPB1_DROP_STABLE = "CCAGTT";
    private static String DPB1_DROP_GROUP1 = "CGTGTACCAGTT";
    private static String DPB1_DROP_GROUP2 = "CGTGCACCAGTT";
    private static String DPB1_DROP_SPECIAL1 = "AGTGTACCAGTT";
    private static String DPB1_DROP_SPECIAL2 = "CGTGGACCAGTT";
    /**
     * A drop-off flag is set only when more than this many reads carry the matching motif.
     */
    private static final int COUNT_CUTOFF = 25;
    /**
     * Length of the forward span synthesized for a flagged DRB1*07 read pair with no forward hit;
     * the longer extension length is used when the read also carries both further motifs and the
     * type is not excluded.
     */
    private static final int DRB1_07_STABLE_SIZE = 22;
    private static String DRB1_07_SPECIFIC2 = "AAGTATAAGTGTCATTT";
    private static String DRB1_07_SPECIFIC3 = "TTCAACGGG";
    private static final int DRB1_07_STABLE_SIZE_EXTENSION = 47;
    /**
     * DRB1*07 types that always get the shorter synthesized span, even when the read qualifies for
     * the extension.
     */
    private static final String[] DRB1_07_SPECIFIC23_EXCLUDING = { "DRB1*07:22", "DRB1*07:01:02", "DRB1*07:21" };
    /**
     * The per-locus table stops after this many rows, or earlier when a single coverage group
     * holds more types than this.
     */
    private static final int RESULT_NUM_OUTPUT = 20;
    /**
     * Fast mode keeps in the reduced reference only types with at least this many pairs recorded.
     */
    private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT = 5;
    private static final boolean INCLUDE_BRIDGE_READS = true;
    /**
     * Target coordinate that separates exon 2 from exon 3 in two-exon references; pairs are
     * classified by the midpoints of their forward and reverse target spans relative to it.
     */
    private static final int EXON_BOUNDARY = 270;
    /**
     * Lines per chunk passed to split. Each read is written as two lines, so a chunk holds 2500
     * reads, and that is why readsUsed is computed as chunks times PARTITION_SIZE / 2.
     */
    private static final int PARTITION_SIZE = 5000;
    private static final boolean INGNORE_MISMATCH_AT_PRIMER_SITE = true;
    /**
     * Stopping thresholds for the chunked alignment: more than 500 full pairs for one type in
     * single-exon references, more than 200 per exon in two-exon references, and more than 75
     * pairs to trigger fast mode.
     */
    private static final int SINGLE_EXON_ENOUGH_COUNT = 500;
    private static final int DOUBLE_EXON_ENOUGH_COUNT = 200;
    private static final int FAST_MODE_COUNT = 75;
    

    // input output for each locus
    public static void main(String args[]) throws Exception {
        // Expects 13 positional arguments: reads FASTA, reference directory, output table, image
        // directory, sample name, mismatch rate, mismatch penalty, minimum score, read length,
        // then booleans for alignment output, primer masking, image drawing and fast mode; a
        // missing argument throws ArrayIndexOutOfBoundsException.
        File fastaFile = new File(args[0]);
        File hapTypeRoot = new File(args[1]);
        File outputFile = new File(args[2]);
        File outputImageDir = new File(args[3]);

        String name = new String(args[4]);
        double mismatchAllowed = new Double(args[5]).doubleValue();

        int misPenalty = new Integer(args[6]).intValue();
        int matchMinScore = new Integer(args[7]).intValue();
        int readSize = new Integer(args[8]).intValue();

        boolean alignType = new Boolean(args[9]).booleanValue();
        boolean isPrimerMaskOff = new Boolean(args[10]).booleanValue();
        boolean drawImage = new Boolean(args[11]).booleanValue();

        boolean useFastMode = new Boolean(args[12]).booleanValue();

        // The mismatch rate is compared with the sum of the three percentage columns of each
        // cross_match header, so for example 2.0 keeps hits whose substitution, deletion and
        // insertion rates add up to at most 2.0.
        MatchParameters mp = new MatchParameters();
        mp.setMismatchAllowed(mismatchAllowed);
        mp.setMatchMinScore(matchMinScore);
        mp.setMisPenalty(misPenalty);
        mp.setReadSize(readSize);
        mp.setAlignType(alignType);
        mp.setPrimerMaskOff(isPrimerMaskOff);
        mp.setDrawImage(drawImage);
        mp.setUseFastMode(useFastMode);
        // Negative primer size means unset, which makes startType fall back to PRIMER_SIZE.
        mp.setPrimerSize(-1);

        // The summary builder collects the sample-level rows from every reference file and is
        // printed once after all of them are processed.
        StringBuilder result = new StringBuilder();
        startType(fastaFile, hapTypeRoot, outputFile, outputImageDir, name, result, mp);
        System.out.println(result.toString());
    }

    /**
     * Runs the full typing for one sample. The reads are read and masked once and shared by all
     * reference files. For each file ending in "fa" it runs drop-off detection, builds the reduced
     * reference, does chunked alignment, computes statistics and writes output. The per-locus
     * tables accumulate in one builder and are written to outputFile at the end.
     */
    public static void startType(File fastaFile, File hapTypeRoot, File outputFile, File outputImageDir, String name,
            StringBuilder resultSummary, MatchParameters mp) throws Exception {
        System.out.println("memory usage 000: " + Runtime.getRuntime().totalMemory() / (1024 * 1024 * 1024.00));
        Map<String, String> inputSequences = new HashMap<String, String>();
        // The primer size must be settled before masking, because both the mask width here and the
        // primer filter in addInDiscrepenies read it from mp.
        if (mp.getPrimerSize() < 0)
            mp.setPrimerSize(PRIMER_SIZE);
        System.out.println("Primer Size=" + mp.getPrimerSize() + ", maskeoff=" + mp.isPrimerMaskOff());
        // Returns a temporary FASTA holding the masked reads and fills inputSequences, keyed by
        // header without '>', with the same masked sequences; later mismatch checks index into
        // these strings.
        File newFasta = getSequenceFromFastaAndMaskPrimer(fastaFile, inputSequences, mp.isPrimerMaskOff(),
                mp.getPrimerSize());
        // Total reads is the number of distinct headers, because the map keeps one entry per name;
        // it is the denominator for the used-data percentage.
        mp.setTotalReads(inputSequences.size());
        StringBuilder builder = new StringBuilder();
        // Any name ending in "fa" is processed, in the order listFiles returns, which the platform
        // does not guarantee; companion .txt files in the same directory are skipped.
        for (File hapFile : hapTypeRoot.listFiles()) {
            if (!hapFile.getName().endsWith("fa"))
                continue;
            long startTime = System.currentTimeMillis();
            System.out.println("memory usage start haptype: " + Runtime.getRuntime().totalMemory()
                    / (1024 * 1024 * 1024.00));
            // A fresh log per reference file keeps drop-off flags from one locus affecting
            // another.
            AlleleDropOffLog alleleDropOffLog = new AlleleDropOffLog();
            // analyse dropped DPB1 reads
            if (hapFile.getName().startsWith("DPB1-exon2") || hapFile.getName().startsWith("DRB1345-exon2"))
                populateAlleleDropOffLog(inputSequences, alleleDropOffLog, hapFile.getName());
            // Drops the last three characters of the file name, so "DPB1-exon2.fa" looks for
            // "DPB1-exon2-hap-amb.txt" and "DPB1-exon2-hash.txt" in the same directory.
            File hapAmbFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length() - 3)
                    + HAP_AMB_TXT);
            File hashFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length() - 3)
                    + HASH_TXT);
            // An empty list means no hash filtering; organizeFastaByHap then keeps every type.
            List<String> filteredRulesSet = new ArrayList<String>();
            if (mp.isUseHash() && hashFile != null && hashFile.exists())
                filterRuleSet(filteredRulesSet, hashFile, newFasta);
            // Maps each member type name to its group name; members are written to the reduced
            // reference once, under the group name.
            Map<String, String> hapNames = new HashMap<String, String>();
            if (hapAmbFile.exists()) {
                System.out.println("parse hap amb file " + hapAmbFile.getName());
                populateHapAmbNames(hapNames, hapAmbFile);
            }
            builder.append("\n" + "---------" + hapFile.getName());
            resultSummary.append("\n");
            // only get type to reduce database.
            File tmpFile = organizeFastaByHap(hapNames, hapFile, filteredRulesSet);
            // tmpFile, built just above, is the reduced reference that cross_match aligns to;
            // sequences maps type names to reference sequences and serves later for lengths,
            // separator lookups and mismatch checks.
            Map<String, String> sequences = SummarizeTypingResult.organizeSequenceFromFasta(hapNames, hapFile);

            // These lists stay empty unless the DPB1 drop flag is set, which confines
            // single-strand acceptance and forward synthesis to flagged runs.
            List<String> DPBdropTypes = new ArrayList<String>();
            List<String> DPBdropGroup1Types = new ArrayList<String>();
            List<String> DPBdropGroup2Types = new ArrayList<String>();
            if (alleleDropOffLog.isDPBdropPresent())
                gatherDPB1DropTypes(sequences, DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types);

            // Exon size is the trimmed length of the second line of the reduced reference, the
            // first record's sequence, so that file must hold at least one record or the index
            // throws; for two-exon references 280 characters would become 270 after removing the
            // separator.
            int exonSize = FileManager.readTextFile(tmpFile).split("\n")[1].trim().length();
            if (hapFile.getName().indexOf(EXON23) > 0)
                exonSize -= EXON_SEPERATOR.length();
            builder.append(" exon size=" + exonSize + "\n");
            builder.append("Hap Type" + "\t" + "#Pairs Support Match" + "\t" + "#Pairs Perfect Match" + "\t"
                    + "Average Amplicon Size" + "\t" + "#Positions w >=8x Coverage" + "\t"
                    + "Positions w >30% mismatch" + "\t" + "#Pairs Unique for this Type" + "\t" + "index" + "\n");
            
            // Image name is sample, dash, the reference file name up to its first dot, then
            // ".jpg"; for example "S1-DPB1-exon2.jpg".
            File outputImage = new File(outputImageDir, name + "-" + hapFile.getName().split("\\.")[0] + ".jpg");
            System.out.println("memory usage 1 before cross_match: " + Runtime.getRuntime().totalMemory()
                    / (1024 * 1024 * 1024.00));
            // Result maps type name to pair key to OneMatch, accumulated over every chunk that was
            // aligned before the stopping rule fired.
            Map<String, Map<String, OneMatch>> result = getCrossMatchRecords(newFasta, tmpFile, mp, alleleDropOffLog,
                    DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types, inputSequences, hapFile.getName(),
                    mp.isUseFastMode(), sequences);

            //remove EXON_SEPERATOR for better screen build.
            if (hapFile.getName().indexOf(EXON23) > 0)
                cleanSequences(sequences);
            System.out.println("memory usage 2 after cross_match: " + Runtime.getRuntime().totalMemory()
                    / (1024 * 1024 * 1024.00));
            // Round 0 counts only pairs with both mates aligned; round 1, run only when output
            // returns true, counts hits from either strand.
            boolean needMoreTyping = output(result, hapFile, 0, builder, exonSize, outputImage, resultSummary,
                    hapFile.getName(), name, inputSequences, sequences, mp, alleleDropOffLog);
            if (needMoreTyping) {
                builder.append("******* further typing based on single direction match " + "\n");
                needMoreTyping = output(result, hapFile, 1, builder, exonSize, outputImage, resultSummary,
                        hapFile.getName(), name, inputSequences, sequences, mp, alleleDropOffLog);
            }
            logMethodTime("Done this type ...", System.currentTimeMillis() - startTime);
            System.out.println("memory usage end haptype: " + Runtime.getRuntime().totalMemory()
                    / (1024 * 1024 * 1024.00));
            // cleanup this type
            cleanup(tmpFile);
        }
        // All per-locus tables are written in one call after the loop; a failure partway through
        // the loop leaves no table on disk.
        FileManager.writeTextFile(outputFile, builder.toString(), true);
        // Removes the masked-read FASTA, and its .log sibling if present, only after all reference
        // files have used it.
        cleanup(newFasta);
    }

    /**
     * Removes every 'X' from every reference sequence, not only the separator block, so statistics
     * use lengths without the ten separator characters. It must run after getCrossMatchRecords,
     * because resetTargetIndex and resetDisTargetIndex look up EXON_SEPERATOR in these same
     * strings and would skip their shifts if it were gone. Replacing values of existing keys is
     * not a structural change, so updating during keySet iteration does not fail.
     */
    private static void cleanSequences(Map<String, String> sequences) {
        for (String type : sequences.keySet()) {
            String seq = sequences.get(type).replaceAll("X", "");
            sequences.put(type, seq);
        }
    }

    /**
     * Deletes the file and also a sibling file with ".log" appended to its absolute path, if one
     * exists as a regular file.
     */
    private static void cleanup(File fn) {
        fn.delete();
        File log = new File(fn.getAbsolutePath() + ".log");
        if (log.exists() && log.isFile())
            log.delete();
    }

    /**
     * FILTER_LEVEL is the number of hash rounds, matched to round indexes 1 to 4 in the hash file;
     * CUT_OFF is the count a hash sequence must exceed in the read data.
     */
    static int FILTER_LEVEL = 4;
    static int CUT_OFF = 50;
    private static final String UTF_8 = "UTF-8";

    /**
     * Narrows the candidate types using the hash file. In round i only entries with round index
     * i+1 are used, and a type passes only if it appears in all four lists: exon 2 forward and
     * reverse, and exon 3 forward and reverse. Round 0 seeds the set and later rounds only remove
     * types that fail. For example, a type passing rounds 0 to 2 but missing from the round-3
     * exon-3 reverse list is dropped. If round 0 passes nothing, the set stays empty, which
     * downstream means no filtering.
     */
    private static void filterRuleSet(List<String> filteredRulesSet, File hashFile, File newFasta) {
        String data = FileManager.readTextFile(newFasta);
        // The data string is the whole masked FASTA text, headers included, so a hash sequence is
        // counted wherever it occurs within a line; newlines stop matches from crossing records.
        for (int i = 0; i < FILTER_LEVEL; i++) {
            Map<String, List<String>> fhashSeq2 = new HashMap<String, List<String>>();
            Map<String, List<String>> rhashSeq2 = new HashMap<String, List<String>>();
            Map<String, List<String>> fhashSeq3 = new HashMap<String, List<String>>();
            Map<String, List<String>> rhashSeq3 = new HashMap<String, List<String>>();
            List<String> ftypesExon2 = new ArrayList<String>();
            List<String> rtypesExon2 = new ArrayList<String>();
            List<String> ftypesExon3 = new ArrayList<String>();
            List<String> rtypesExon3 = new ArrayList<String>();
            getHashSeq(hashFile, fhashSeq2, rhashSeq2, i, 2);
            getHashSeq(hashFile, fhashSeq3, rhashSeq3, i, 3);
            testAndFilter(data, fhashSeq2, ftypesExon2);
            testAndFilter(data, rhashSeq2, rtypesExon2);
            testAndFilter(data, fhashSeq3, ftypesExon3);
            testAndFilter(data, rhashSeq3, rtypesExon3);
            // A type listed under several hash sequences may appear more than once in ftypesExon2,
            // so passTypes can hold duplicates; contains checks are unaffected.
            List<String> passTypes = new ArrayList<String>();
            for (String type : ftypesExon2) {
                if (rtypesExon2.contains(type) && ftypesExon3.contains(type) && rtypesExon3.contains(type))
                    passTypes.add(type);
            }

            //after first round, only filter
            if (i != 0) {
                // Removal through the iterator is needed here, because calling remove on the list
                // inside a for-each loop would throw ConcurrentModificationException.
                Iterator<String> it = filteredRulesSet.iterator();
                while (it.hasNext()) {
                    String t = it.next();
                    if (!passTypes.contains(t))
                        it.remove();
                }
            } else {
                filteredRulesSet.addAll(passTypes);
            }
            System.out.println("round " + i + " " + filteredRulesSet.size());
        }
        System.out.println("after hash filtering, ruleset size=" + filteredRulesSet.size());
    }

    /**
     * Adds every type linked to a hash sequence that occurs more than CUT_OFF times in the data;
     * the list parameter receives results for whichever strand and exon map is passed, not only
     * exon 2.
     */
    private static void testAndFilter(String data, Map<String, List<String>> hashSeq, List<String> ftypesExon2) {
        for (String seq : hashSeq.keySet()) {
            int c = count(data, seq);
            if (c > CUT_OFF)
                ftypesExon2.addAll(hashSeq.get(seq));
        }
    }

    /**
     * Counts occurrences, overlapping ones included because the search restarts one character
     * after each hit, so "AA" is found 3 times in "AAAA". Counting stops at CUT_OFF + 1, since
     * callers only test whether the count exceeds CUT_OFF.
     */
    public static int count(String string, String substring) {
        int count = 0;
        int idx = 0;
        while ((idx = string.indexOf(substring, idx)) != -1) {
            idx++;
            count++;
            if (count > CUT_OFF)
                break;
        }
        return count;
    }

    /**
     * Each hash line needs at least five whitespace-separated fields: the sequence, a comma list
     * of types, the round index, the exon number and a reverse-complement flag read with
     * Boolean.valueOf. A shorter line, such as a blank one in mid-file, throws. A repeated
     * sequence overwrites the earlier entry for that strand.
     */
    private static void getHashSeq(File hashFile, Map<String, List<String>> fhashSeq,
            Map<String, List<String>> rhashSeq, int i, int exon) {
        // The hash file is read and split again on every call, which is eight times per
        // filterRuleSet.
        for (String line : FileManager.readTextFile(hashFile).split("\n")) {
            String[] items = line.split("\\s+");
            int index = Integer.valueOf(items[2].trim()).intValue();
            int ex = Integer.valueOf(items[3].trim()).intValue();
            if (index == (i + 1) && exon == ex) {
                boolean isRevComp = Boolean.valueOf(items[4].trim()).booleanValue();
                if (isRevComp) {
                    rhashSeq.put(items[0].trim(), toList(items[1].trim()));
                } else {
                    fhashSeq.put(items[0].trim(), toList(items[1].trim()));
                }
            }
        }
    }

    /**
     * Splits on commas only, so names keep any surrounding spaces; only items that are blank after
     * trimming are skipped.
     */
    private static List<String> toList(String info) {
        List<String> names = new ArrayList<String>();
        String[] items = info.split(",");
        for (String name : items)
            if (name.trim().length() > 0)
                names.add(name);
        return names;
    }

    /**
     * Scans every input read for the motifs of the locus named by the file prefix and records the
     * read's pair key in the log. A flag is raised only after the scan, and only when the count
     * passes COUNT_CUTOFF, so a few chance matches do not switch on single-strand acceptance.
     */
    private static void populateAlleleDropOffLog(Map<String, String> sequences, AlleleDropOffLog alleleDropOffLog,
            String hapName) {
        String sequence = null;
        for (String read : sequences.keySet()) {
            sequence = sequences.get(read);
            // The group and special sets are filled only for reads that already contain one of the
            // three case motifs, so they are always subsets of the main drop-off set.
            if (hapName.startsWith("DPB1-exon2")) {
                if (sequence.indexOf(DPB1_DROP_CASE1) > -1 || sequence.indexOf(DPB1_DROP_CASE2) > -1
                        || sequence.indexOf(DPB1_DROP_CASE3) > -1) {
                    // The pair key is the generated name minus its last two characters, the same
                    // derivation populateAmatch uses, so names recorded here match keys in the
                    // result map.
                    String thisRead = ConvertFastaQdataMiSeq.generateName(read);
                    String name = thisRead.substring(0, thisRead.length() - 2);
                    alleleDropOffLog.addNamesDPBdrop(name);
                    if (sequence.indexOf(DPB1_DROP_GROUP1) > -1)
                        alleleDropOffLog.addNamesDPBdropGroup1(name);
                    if (sequence.indexOf(DPB1_DROP_GROUP2) > -1)
                        alleleDropOffLog.addNamesDPBdropGroup2(name);
                    if (sequence.indexOf(DPB1_DROP_SPECIAL1) > -1)
                        alleleDropOffLog.addNamesDPBdropSpecial1(name);
                    if (sequence.indexOf(DPB1_DROP_SPECIAL2) > -1)
                        alleleDropOffLog.addNamesDPBdropSpecial2(name);
                }
            } else if (hapName.startsWith("DRB1345-exon2")) {
                if (sequence.indexOf(DRB1_07_SPECIFIC) > -1) {
                    String thisRead = ConvertFastaQdataMiSeq.generateName(read);
                    String name = thisRead.substring(0, thisRead.length() - 2);
                    alleleDropOffLog.addNamesDRB07(name);
                    // The extended-coverage set requires both further motifs in the same read, and
                    // it is only checked for reads that already contain the first DRB1*07 motif.
                    if (sequence.indexOf(DRB1_07_SPECIFIC2) > -1 && sequence.indexOf(DRB1_07_SPECIFIC3) > -1)
                        alleleDropOffLog.addNameDRB07MoreCoverage(name);
                }
            }
        }
        // Counts come from the log's collections; if they are sets, a pair whose two mates both
        // match is counted once.
        if (alleleDropOffLog.getNamesDPBdrop().size() > COUNT_CUTOFF) {
            alleleDropOffLog.setDPBdropPresent(true);
            System.out.println("find DPB1 DROP off " + alleleDropOffLog.getNamesDPBdrop().size());
            System.out.println("DPB short reads group 1=" + alleleDropOffLog.getNamesDPBdropGroup1().size());
            System.out.println("DPB short reads group 2=" + alleleDropOffLog.getNamesDPBdropGroup2().size());
            System.out.println("DPB short reads special 1=" + alleleDropOffLog.getNamesDPBdropSpecial1().size());
            System.out.println("DPB short reads special 2=" + alleleDropOffLog.getNamesDPBdropSpecial2().size());
        }
        if (alleleDropOffLog.getNamesDRB07().size() > COUNT_CUTOFF) {
            alleleDropOffLog.setDRB107Present(true);
            System.out.println("find DRB1 07 DROP off " + alleleDropOffLog.getNamesDRB07().size());
        }
    }

    /**
     * Assumes strict two-line records: a header starting with '>' and a single sequence line. A
     * multi-line sequence keeps only its first line, and a header on the final line is skipped
     * because the loop stops one line early.
     */
    private static File getSequenceFromFastaAndMaskPrimer(File fastaFile, Map<String, String> inputSequences,
            boolean isPrimerMaskOff, int primerSize) throws Exception {
        // The temporary file is deleted on JVM exit as a fallback; startType also deletes it
        // explicitly.
        File tmpFile = File.createTempFile("seq", "fa");
        tmpFile.deleteOnExit();
        StringBuilder builder = new StringBuilder();
        String[] lines = FileManager.readTextFile(fastaFile).split("\n");
        // The header is tested on the untrimmed line, so a header preceded by spaces is not
        // recognized, while the stored key and the written header are trimmed.
        for (int i = 0; i < lines.length - 1; i++) {
            String line = lines[i].trim();
            if (lines[i].startsWith(">")) {
                builder.append(line);
                builder.append("\n");
                builder.append(isPrimerMaskOff ? maskOffPrimerSite(primerSize, lines[i + 1].trim())
                        : lines[i + 1].trim());
                builder.append("\n");
                // The map gets the same masked or unmasked sequence as the file, so later
                // positional comparisons agree with what cross_match aligned. Duplicate headers
                // keep the last sequence in the map but appear twice in the file.
                inputSequences.put(lines[i].trim().substring(1),
                        isPrimerMaskOff ? maskOffPrimerSite(primerSize, lines[i + 1].trim()) : lines[i + 1].trim());
            }
        }
        System.out.println("input size=" + inputSequences.size());

        FileManager.writeTextFile(tmpFile, builder.toString(), true);
        return tmpFile;
    }

    /**
     * Splits the masked reads into 2500-read chunks and, for each chunk in file-name order, runs
     * cross_match, keeps the best types per pair, and merges the parsed hits into one shared
     * result map. It stops as soon as enoughRecord is satisfied. In fast mode, the first time any
     * type has more than 75 full pairs, later chunks align against a smaller reference of
     * well-supported types.
     */
    private static Map<String, Map<String, OneMatch>> getCrossMatchRecords(File fastaFile, File hapFile,
            MatchParameters mp, AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes,
            List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types, Map<String, String> inputSequences,
            String name, boolean isUseFastMode, Map<String, String> hapSequences) throws Exception {
        Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
        // splitFile writes its pieces into the same directory as the masked FASTA, and they are
        // all removed after the loop whether or not they were aligned.
        List<File> splitedFiles = splitFile(fastaFile);
        System.out.println("split into " + splitedFiles.size());
        long startTime = System.currentTimeMillis();
        int i = 0;
        boolean fastModeReached = false;
        for (File smallFile : splitedFiles) {
            i++;
            File matchResult = runCrossMatch(smallFile, hapFile, mp);
            // Filtering sees only the lines of the current chunk, so strand pairing in
            // updateReadMap is decided per chunk.
            Map<String, List<String>> filteredResult = filterResult(matchResult, mp, name, alleleDropOffLog,
                    DPBdropTypes);
            System.out.println("done filteredResult... " + filteredResult.size());
            // ParseResult adds into result, so counts grow across chunks; the match file is
            // deleted right after parsing.
            ParseResult(result, matchResult, filteredResult, alleleDropOffLog, DPBdropTypes, DPBdropGroup1Types,
                    DPBdropGroup2Types, smallFile, inputSequences, name, hapSequences);
            matchResult.delete();
            System.out.println("done ParseResult...");

            //update hapFile
            if (isUseFastMode && !fastModeReached && enoughRecordForFastMode(result, name)) {
                // The flag makes the reference shrink at most once, even though the condition
                // stays true for later chunks.
                fastModeReached = true;
                hapFile = createNewHapFile(result, hapFile, name);
            }
            // Used reads are estimated from completed chunks; stopping after the third chunk gives
            // 3 * 5000 / 2 = 7500 reads.
            if (enoughRecord(result, name)) {
                mp.setReadsUsed(i * PARTITION_SIZE / 2);
                System.out.println("*********enough reads " + mp.getReadsUsed() + "/" + mp.getTotalReads());
                break;
            }
        }
        // When every chunk was used without reaching the threshold, all reads count as used, which
        // makes the percentage 100.
        if (!enoughRecord(result, name))
            mp.setReadsUsed(mp.getTotalReads());
        //clean all small files
        for (File smallFile : splitedFiles) {
            cleanup(smallFile);
        }
        logMethodTime("Done crossmatch and parsing ...", System.currentTimeMillis() - startTime);
        return result;
    }

    /**
     * Writes a temporary reference that keeps only types with at least
     * MIN_PAIRS_COMPLETE_COVERAGE_COUNT pairs in result; for two-exon loci a type also needs a
     * full pair on each side of EXON_BOUNDARY. Headers are copied as they are, so their names must
     * equal result keys for the lookup to succeed.
     */
    private static File createNewHapFile(Map<String, Map<String, OneMatch>> result, File hapFile, String locus)
            throws Exception {
        File tmpFn = File.createTempFile("seq", "fasta");
        tmpFn.deleteOnExit();
        StringBuilder builder = new StringBuilder();
        String[] lines = FileManager.readTextFile(hapFile).split("\n");
        int count = 0;
        int orgCount = 0;
        // Each header must be followed by its sequence line; a header on the last line throws.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0)
                continue;
            if (lines[i].trim().startsWith(">")) {
                orgCount++;
                String name = lines[i].trim().substring(1);
                String sequence = lines[i + 1].trim();
                if (result.containsKey(name) && result.get(name).size() >= MIN_PAIRS_COMPLETE_COVERAGE_COUNT) {
                    // Uses indexOf greater than -1 here, so a locus name that begins with "exon23"
                    // also takes the two-exon branch.
                    if (locus.indexOf(EXON23) > -1) {
                        if (coverBothExon(result.get(name))) {
                            builder.append(lines[i].trim()).append("\n");
                            builder.append(sequence).append("\n");
                            count++;
                        }
                    } else {
                        builder.append(lines[i].trim()).append("\n");
                        builder.append(sequence).append("\n");
                        count++;
                    }
                }
            }
        }
        System.out.println("trim file from " + orgCount + " to " + count);
        FileManager.writeTextFile(tmpFn, builder.toString(), true);
        return tmpFn;
    }

    /**
     * A full pair is exon 2 when both mate midpoints are below 270 and exon 3 when both are above.
     * A pair with one midpoint on each side, or exactly at 270, counts for neither. For example,
     * forward 10..160 (midpoint 85) with reverse 120..260 (midpoint 190) is exon 2. The method
     * returns as soon as both kinds have been seen.
     */
    private static boolean coverBothExon(Map<String, OneMatch> matches) {
        boolean exist2 = false;
        boolean exist3 = false;
        for (OneMatch match : matches.values()) {
            if (match.isForwardExist() && match.isReverseExist()) {
                if ((match.getForwardTargetStart() + match.getForwardTargetEnd()) / 2 < EXON_BOUNDARY
                        && (match.getReverseTargetStart() + match.getReverseTargetEnd()) / 2 < EXON_BOUNDARY) {
                    exist2 = true;
                } else if ((match.getForwardTargetStart() + match.getForwardTargetEnd()) / 2 > EXON_BOUNDARY
                        && (match.getReverseTargetStart() + match.getReverseTargetEnd()) / 2 > EXON_BOUNDARY) {
                    exist3 = true;
                }
                if (exist2 && exist3)
                    return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one non-by-product type has more than the fast-mode count of full,
     * non-bridging pairs; pairs from either exon count together.
     */
    private static boolean enoughRecordForFastMode(Map<String, Map<String, OneMatch>> result, String name) {
        for (String type : result.keySet()) {
            Map<String, OneMatch> matches = result.get(type);
            if (isByProduct(type))
                continue;
            int count = 0;
            for (OneMatch match : matches.values()) {
                if (match.isForwardExist() && match.isReverseExist()) {
                    if (!isBridgingReads(match))
                        count++;
                }
            }
            if (count > getFastaModeReadsRequired(name))
                return true;
        }
        return false;
    }

    /**
     * The locus name is accepted but the same fixed count is returned for every locus.
     */
    private static int getFastaModeReadsRequired(String name) {
        return FAST_MODE_COUNT;
    }

    /**
     * For two-exon loci the exon-2 and exon-3 flags carry over between types, so exon-2 support
     * from one type and exon-3 support from another can together end the alignment. Single-exon
     * loci need one type with more than SINGLE_EXON_ENOUGH_COUNT full, non-bridging pairs.
     */
    private static boolean enoughRecord(Map<String, Map<String, OneMatch>> result, String name) {
        if (name.indexOf(EXON23) > -1) {
            boolean exon2Enough = false;
            boolean exon3Enough = false;
            for (String type : result.keySet()) {
                Map<String, OneMatch> matches = result.get(type);
                if (isByProduct(type))
                    continue;
                int count2 = 0;
                int count3 = 0;
                for (OneMatch match : matches.values()) {
                    if (match.isForwardExist() && match.isReverseExist()) {
                        if (!isBridgingReads(match)) {
                            // Non-bridging pairs that are not exon-2 are all counted as exon 3,
                            // including pairs whose reverse midpoint is below 270 while the
                            // forward one is above, or exactly at the boundary.
                            if (isExon2Reads(match))
                                count2++;
                            else
                                count3++;
                        }
                    }
                }
                if (count2 > DOUBLE_EXON_ENOUGH_COUNT)
                    exon2Enough = true;
                if (count3 > DOUBLE_EXON_ENOUGH_COUNT)
                    exon3Enough = true;
                if (exon2Enough && exon3Enough)
                    return true;
            }
        } else {
            for (String type : result.keySet()) {
                Map<String, OneMatch> matches = result.get(type);
                if (isByProduct(type))
                    continue;
                int count = 0;
                for (OneMatch match : matches.values()) {
                    if (match.isForwardExist() && match.isReverseExist()) {
                        if (!isBridgingReads(match))
                            count++;
                    }
                }
                if (count > SINGLE_EXON_ENOUGH_COUNT)
                    return true;
            }
        }

        return false;
    }

    /**
     * Types containing "sudo" or starting with "H" are left out of the stopping and fast-mode
     * counts, though they still get statistics and output.
     */
    private static boolean isByProduct(String type) {
        if (type.indexOf("sudo") > -1)
            return true;
        if (type.startsWith("H"))
            return true;
        return false;
    }

    /**
     * Runs the system split command through bash, with PARTITION_SIZE lines per piece and the
     * FASTA's own name plus "sp" as prefix, in the FASTA's directory. It then collects every file
     * there with that prefix, sorted by name so the default split suffixes aa, ab and so on come
     * back in input order.
     */
    private static List<File> splitFile(File fastaFile) {
        List<File> splitedFiles = new ArrayList<File>();
        String namePrefix = fastaFile.getName() + "sp";
        // Because PARTITION_SIZE is even and each record is two lines, chunk boundaries fall
        // between records and never split a header from its sequence.
        String cmd = "split -l " + PARTITION_SIZE + " " + fastaFile.getAbsolutePath() + " " + namePrefix;
        String[] splitCommand = { "bash", "-c", cmd };
        SystemCommand command = new SystemCommand(splitCommand, fastaFile.getParentFile(), true);
        command.makeItSo();
        System.out.println(cmd + " " + command.getExitValue());

        // Any other file in that directory whose name starts with the prefix would be collected as
        // well.
        File files[] = fastaFile.getParentFile().listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(namePrefix))
                splitedFiles.add(file);
        }
        return splitedFiles;
    }

    /**
     * Replaces the first primerSize bases with N and keeps the rest, so "ACGTAC" with size 3
     * becomes "NNNTAC". A read shorter than primerSize throws StringIndexOutOfBoundsException.
     */
    private static String maskOffPrimerSite(int primerSize, String originalSeq) {
        String nString = "";
        for (int i = 0; i < primerSize; i++)
            nString += "N";
        return nString + originalSeq.substring(primerSize);
    }

    /**
     * Treats the elapsed milliseconds as a point in time in the default time zone, moves it back
     * four hours and prints the HOUR, MINUTE and SECOND fields; HOUR is the 12-hour field, so the
     * hour part wraps at 12.
     */
    protected static void logMethodTime(String message, long time) {
        Calendar deltaCalendar = Calendar.getInstance();
        deltaCalendar.setTimeInMillis(time);
        deltaCalendar.add(Calendar.HOUR, -4);
        System.out.println(message + deltaCalendar.get(Calendar.HOUR) + ":" + deltaCalendar.get(Calendar.MINUTE) + ":"
                + deltaCalendar.get(Calendar.SECOND));
    }

    /**
     * Classifies reference types by the same motifs as the reads: any of the three case motifs
     * puts a type in DPBdropTypes, while the group lists are filled independently of that check
     * and are exclusive, group 1 winning when both motifs occur.
     */
    private static void gatherDPB1DropTypes(Map<String, String> sequences, List<String> DPBdropTypes,
            List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types) {
        for (String name : sequences.keySet()) {
            String seq = sequences.get(name);
            if (seq.indexOf(DPB1_DROP_CASE1) > -1 || seq.indexOf(DPB1_DROP_CASE2) > -1
                    || seq.indexOf(DPB1_DROP_CASE3) > -1)
                DPBdropTypes.add(name);
            if (seq.indexOf(DPB1_DROP_GROUP1) > -1)
                DPBdropGroup1Types.add(name);
            else if (seq.indexOf(DPB1_DROP_GROUP2) > -1)
                DPBdropGroup2Types.add(name);

        }
    }

    /**
     * @return a set of acceptable type for each reads 
     */
    private static Map<String, List<String>> filterResult(File matchResult, MatchParameters mp, String name,
            AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes) throws Exception {
        // readsMap holds pair key, then type, then combined score; readsStrandMap holds pair key,
        // then type, then "F", "R" or "A" for forward only, reverse only, or both strands.
        Map<String, Map<String, Integer>> readsMap = new HashMap<String, Map<String, Integer>>();
        Map<String, Map<String, String>> readsStrandMap = new HashMap<String, Map<String, String>>();
        BufferedReader indexReader = new BufferedReader(new FileReader(matchResult));
        try {
            String line;
            int lineCount = 0;
            while ((line = indexReader.readLine()) != null) {
                lineCount++;
                // Header fields used here and in the parsers: 0 is the score, 1 to 3 are the three
                // error percentages, 4 is the read name, and 5 and 6 are the read's aligned start
                // and end. For complement hits field 8 is "C", the type is field 9, and the target
                // start and end are fields 12 and 11; otherwise the type is field 8, with the
                // target start and end in fields 9 and 10.
                if (line.indexOf(LABEL) > 0) {//this line need to parse, could be best match, or second match
                    if (line.trim().split("\\s+").length < 12)
                        continue;// all match has this length
                    String[] items = line.trim().split("\\s+");
                    // Only the sum of the three percentages matters, so the order in which they
                    // are passed does not change the outcome.
                    if (misMatchBelowThreshHold(Double.valueOf(items[1]).doubleValue(),
                            Double.valueOf(items[2]).doubleValue(), Double.valueOf(items[3]).doubleValue(),
                            mp.getMismatchAllowed(), name)) {
                        updateReadMap(readsMap, items, readsStrandMap);
                    }
                }
            }
        } finally {
            indexReader.close();
        }
        // Every pair key in readsMap gets a list, which can be empty when its top-scoring types
        // were single-strand and not rescued by a drop flag.
        Map<String, List<String>> readsMatches = new HashMap<String, List<String>>();
        for (String readName : readsMap.keySet()) {
            readsMatches.put(
                    readName,
                    getBestMatchingTypes(readName, readsMap.get(readName), readsStrandMap.get(readName),
                            alleleDropOffLog, DPBdropTypes));
        }

        return readsMatches;
    }

    /**
     * Groups types by combined score and looks only at the highest score. Of those types it keeps
     * the ones seen on both strands. A single-strand type is kept only when the DPB1 drop flag is
     * set and it is a drop type, or the DRB1*07 flag is set and its name contains DRB1*07. For
     * example, with T1 at 120 on both strands and T2 at 130 on one strand only, T2 is the only
     * candidate, so the list comes back empty.
     */
    private static List<String> getBestMatchingTypes(String name, Map<String, Integer> allMap,
            Map<String, String> strandMap, AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes) {
        Map<Integer, List<String>> mapByScore = new HashMap<Integer, List<String>>();
        for (String type : allMap.keySet()) {
            if (!mapByScore.containsKey(allMap.get(type))) {
                mapByScore.put(allMap.get(type), new ArrayList<String>());
            }
            mapByScore.get(allMap.get(type)).add(type);
        }
        List<String> results = new ArrayList<String>();
        Object num[] = mapByScore.keySet().toArray();
        Arrays.sort(num);
        // allMap is never empty here, because updateReadMap creates a pair's map only when adding
        // a type to it, so num has at least one element.
        List<String> types = mapByScore.get(num[num.length - 1]);
        for (String type : types) {
            if (strandMap.get(type).equals("A"))
                results.add(type);
            else {//seperated by one strand only
                if (alleleDropOffLog.isDPBdropPresent() && DPBdropTypes.contains(type))
                    results.add(type);
                else if (alleleDropOffLog.isDRB107Present() && type.indexOf("DRB1*07") > -1)
                    results.add(type);
            }
        }
        return results;
    }

    /**
     * Joins the first colon-separated field with the last two, so "a:b:c:d" becomes "a-c-d"; a
     * name with no colon throws because index length-2 is -1.
     */
    public static String generateName(String line) {
        String[] items1 = line.split(":");
        String name = items1[0] + "-" + items1[items1.length - 2] + "-" + items1[items1.length - 1];
        return name;
    }

    /**
     * Merges one header into the per-pair maps. The first hit for a type records its strand. A hit
     * on the opposite strand adds its score and marks the type "A". A further hit on the same
     * strand, or any hit once the type is "A", keeps the larger score. Trace: F 50 gives 50 "F", F
     * 60 gives 60 "F", R 40 gives 100 "A", and R 30 keeps 100 "A".
     */
    private static void updateReadMap(Map<String, Map<String, Integer>> readsMap, String items[],
            Map<String, Map<String, String>> readsStrandMap) {
        // Dropping the last two characters of the read name is what makes both mates share one
        // key.
        String name = items[4].trim().substring(0, items[4].trim().length() - 2);
        boolean isRevComp = items[8].trim().equals("C");
        String type = isRevComp ? items[9].trim() : items[8].trim();
        Integer score = Integer.valueOf(items[0].trim());
        if (!readsMap.containsKey(name)) {
            readsMap.put(name, new HashMap<String, Integer>());
            readsStrandMap.put(name, new HashMap<String, String>());
        }//if the type already there and read, it must from opp strand, sum the score.
        if (!readsMap.get(name).containsKey(type)) {
            readsMap.get(name).put(type, 0);
        }
        // insure the forward and reverse pair belong to same type, allow max score, so use countMap instead of scoreMap
        int newScore = readsMap.get(name).get(type) + score.intValue();
        String newStrandCount = null;
        // The strand state is checked before the score is updated, because the else branch
        // replaces the summed score with the maximum.
        if (readsStrandMap.get(name).get(type) == null) {
            newStrandCount = isRevComp ? "R" : "F";
        } else if ((readsStrandMap.get(name).get(type).equals("F") && isRevComp)
                || (readsStrandMap.get(name).get(type).equals("R") && !isRevComp)) {
            newStrandCount = "A";
        } else {//use max
            newStrandCount = readsStrandMap.get(name).get(type);
            newScore = readsMap.get(name).get(type);
            if (score.intValue() > readsMap.get(name).get(type)) {
                newScore = score;
            }
        }
        readsMap.get(name).put(type, newScore);
        readsStrandMap.get(name).put(type, newStrandCount);
    }

    private static boolean diffOnlyByBoundary(List<String> list, List<String> list2) {
        String[] items1 = list.get(0).trim().split("\\s+");
        String[] items2 = list2.get(0).trim().split("\\s+");
        int start1 = 0;
        int end1 = 0;
        int start2 = 0;
        int end2 = 0;

        boolean isRevComp = items1[8].trim().equals("C");
        double dis1 = Double.valueOf(items1[1]) + Double.valueOf(items1[2]) + Double.valueOf(items1[3]);
        double dis2 = Double.valueOf(items2[1]) + Double.valueOf(items2[2]) + Double.valueOf(items2[3]);
        if (dis2 > dis1)
            return false;
        if (isRevComp) {
            start1 = Integer.valueOf(items1[12].trim());
            end1 = Integer.valueOf(items1[11].trim());
            start2 = Integer.valueOf(items2[12].trim());
            end2 = Integer.valueOf(items2[11].trim());
        } else {
            start1 = Integer.valueOf(items1[9].trim());
            end1 = Integer.valueOf(items1[10].trim());
            start2 = Integer.valueOf(items2[9].trim());
            end2 = Integer.valueOf(items2[10].trim());
        }

        return true;
    }

    /**
     * Returns true as soon as any header in the list has its target span wholly at or below 270 or
     * wholly above it; an empty list gives false.
     */
    private static boolean isMatchWithinBoundary(List<String> list) {
        int start = 0;
        int end = 0;
        for (String line : list) {
            String[] items = line.trim().split("\\s+");
            boolean isRevComp = items[8].trim().equals("C");
            start = 0;
            end = 0;
            if (isRevComp) {
                start = Integer.valueOf(items[12].trim());
                end = Integer.valueOf(items[11].trim());
            } else {
                start = Integer.valueOf(items[9].trim());
                end = Integer.valueOf(items[10].trim());
            }
            if (start > EXON_BOUNDARY && end > EXON_BOUNDARY)
                return true;
            if (start <= EXON_BOUNDARY && end <= EXON_BOUNDARY)
                return true;
        }
        return false;
    }

    /**
     * Writes a temporary reference for cross_match. A type outside the group map is kept when
     * there is no filter or the filter lists it. Grouped types are written once under their group
     * name with the sequence of whichever member comes first in the file. For example, with group
     * line "G1 A B", A then B give ">G1" and A's sequence, and B is skipped.
     */
    public static File organizeFastaByHap(Map<String, String> hapAmbNames, File fastaFile,
            List<String> filteredRulesSet) throws Exception {
        File tmpFn = File.createTempFile("seq", "fasta");
        tmpFn.deleteOnExit();
        StringBuilder builder = new StringBuilder();
        // Tracks group names already written so later members of the same group add nothing.
        List<String> existAmbTypes = new ArrayList<String>();
        String[] lines = FileManager.readTextFile(fastaFile).split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0)
                continue;
            if (lines[i].trim().startsWith(">")) {
                String name = lines[i].trim().substring(1);
                String sequence = lines[i + 1].trim();
                // For grouped types the filter is checked against the group name, so the hash file
                // must list group names for those types.
                if (!hapAmbNames.containsKey(name)) {
                    if (filteredRulesSet.size() <= 0 || filteredRulesSet.contains(name)) {
                        builder.append(lines[i].trim()).append("\n");
                        builder.append(sequence).append("\n");
                    }
                } else {
                    String gname = hapAmbNames.get(name);

                    if ((filteredRulesSet.size() <= 0 || filteredRulesSet.contains(gname))
                            && !existAmbTypes.contains(gname)) {
                        builder.append(">").append(gname).append("\n");
                        builder.append(sequence).append("\n");
                        existAmbTypes.add(gname);
                    }
                }
            }
        }
        FileManager.writeTextFile(tmpFn, builder.toString(), true);
        return tmpFn;
    }

    /**
     * Each non-blank line is a group name followed by its members. A member listed on several
     * lines keeps the group from the last one. A line with only a group name adds nothing.
     */
    public static void populateHapAmbNames(Map<String, String> hapNames, File hapAmbFile) {
        for (String line : FileManager.readTextFile(hapAmbFile).split("\n")) {
            if (line.trim().length() == 0)
                continue;
            String[] items = line.trim().split("\\s+");
            String gname = items[0].trim();
            for (int i = 1; i < items.length; i++)
                hapNames.put(items[i].trim(), gname);
        }
    }

    /**
     * Turns the accumulated hits into statistics and all textual and image output for one pass. It
     * builds per-type effective match lists and MatchStatistics, lets summaryResult choose and
     * write the sample-level rows, then optionally writes alignments and the image. Last it
     * appends the per-locus table ordered by good-coverage positions. roundNum picks full pairs
     * (0) or any single mate (above 0).
     */
    private static boolean output(Map<String, Map<String, OneMatch>> result, File hapFile, int roundNum,
            StringBuilder builder, int exonSize, File outputImage, StringBuilder resultSummary, String locus,
            String sample, Map<String, String> inputSequences, Map<String, String> sequences, MatchParameters mp,
            AlleleDropOffLog alleleDropOffLog) throws Exception {
        // Keys are counts of well-covered positions, used only to order the per-locus table at the
        // end.
        Map<Integer, List<String>> orgnizedTypes = new HashMap<Integer, List<String>>();
        Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();
        Map<String, MatchStatistics> matchStatisticsList = new HashMap<String, MatchStatistics>();
        for (String type : result.keySet()) {
            Map<String, OneMatch> matches = result.get(type);
            List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();
            int count = 0;
            int count2 = 0;
            int count3 = 0;
            int perfectCount = 0;
            int bridgeCount = 0;
            int uniqueCount = 0;
            int uniqueCount2 = 0;
            int uniqueCount3 = 0;
            for (OneMatch match : matches.values()) {
                // For two-exon loci a bridging pair is still counted in total, unique and perfect
                // support, but the continue skips the per-exon counts.
                if (roundNum == 0 && match.isForwardExist() && match.isReverseExist()) {
                    effectiveMatches.add(match);
                    count++;
                    if (!match.isSharedMatch())
                        uniqueCount++;
                    if (match.getForDiscrepencies().size() == 0 && match.getRevDiscrepencies().size() == 0)
                        perfectCount++;
                    // Uses indexOf greater than zero, so a locus name that begins with "exon23" is
                    // not treated as two-exon here.
                    if (locus.indexOf(EXON23) > 0) {
                        if (isBridgingReads(match)) {
                            bridgeCount++;
                            continue;
                        }
                        if (isExon2Reads(match)) {
                            count2++;
                            if (!match.isSharedMatch())
                                uniqueCount2++;
                        } else {
                            count3++;
                            if (!match.isSharedMatch())
                                uniqueCount3++;
                        }
                    }
                } else if (roundNum > 0 && (match.isForwardExist() || match.isReverseExist())) {
                    effectiveMatches.add(match);
                    count++;
                }
            }
            // Types with no qualifying hits get no statistics, so every type in
            // matchStatisticsList has a non-empty match list and fillMatchStatistics never divides
            // by zero.
            if (count > 0) {
                effectiveMatchesByType.put(type, effectiveMatches);
                matchStatisticsList.put(type,
                        fillMatchStatistics(effectiveMatches, sequences.get(type).length(), roundNum, type, locus,
                                mp.getPrimerSize()));
                matchStatisticsList.get(type).setNumPairsSupport(count);
                matchStatisticsList.get(type).setNumPairsPerfect(perfectCount);
                matchStatisticsList.get(type).setNumPairsUnique(uniqueCount);
                if (locus.indexOf(EXON23) > 0) {
                    matchStatisticsList.get(type).setBridgeCount(bridgeCount);
                    matchStatisticsList.get(type).setNumPairsSupportExonA(count2);
                    matchStatisticsList.get(type).setNumPairsSupportExonB(count3);
                    matchStatisticsList.get(type).setNumPairsUniqueExonA(uniqueCount2);
                    matchStatisticsList.get(type).setNumPairsUniqueExonB(uniqueCount3);
                }
                // Groups types by well-covered position count for the per-locus table.
                int firmPosCount = matchStatisticsList.get(type).getNumPosGoodCoverage();
                if (!orgnizedTypes.containsKey(firmPosCount)) {
                    orgnizedTypes.put(firmPosCount, new ArrayList<String>());
                }
                orgnizedTypes.get(firmPosCount).add(type);
            }
        }
        // summaryResult both writes the sample-level rows and returns the types it chose, in rank
        // order; later alignment and image steps use only that list.
        List<String> outputTypes = summaryResult(resultSummary, matchStatisticsList, exonSize, locus, sample,
                alleleDropOffLog, mp);
        // The shown count is capped at the total with Math.min; the percentage uses integer
        // division, so 7500 of 30000 gives 25, and a total of zero reads would throw.
        resultSummary.append("usedTotaldata:" + Math.min(mp.getReadsUsed(), mp.getTotalReads()) + "/"
                + mp.getTotalReads() + "=" + (mp.getReadsUsed() * 100 / mp.getTotalReads()) + "%").append("\n");

        // Alignment text needs at least one chosen type, because the anchor and padding steps
        // index into those sequences.
        if (mp.isAlignType() && outputTypes.size() > 0) {
            outputAlignments(outputTypes, sequences, matchStatisticsList, locus, resultSummary);
            outputTypeAlignment(outputTypes, sequences, matchStatisticsList, effectiveMatchesByType, inputSequences,
                    locus, resultSummary, mp);
        }

        // One image holds all panels; type k of the chosen list is drawn into panel k, and the
        // file is written once after the loop.
        if (mp.isDrawImage()) {
            int imageCount = 0;
            BufferedImage bufferedImage = initializeBufferedImage(exonSize);
            Graphics2D graphics2D = initializeGraphics2D(bufferedImage);
            graphics2D.setColor(Color.BLACK);
            graphics2D.drawString("Sample : " + sample, 5, 15);
            for (String t : outputTypes) {
                if (imageCount > IMAGE_TO_DRAW)
                    break;
                drawImage(t, matchStatisticsList.get(t), effectiveMatchesByType.get(t), 0, sequences.get(t).length(),
                        bufferedImage, graphics2D, imageCount, inputSequences, sequences, mp);
                imageCount++;
            }
            writeImageToFile(bufferedImage, outputImage);
        }

        // Iterates coverage groups from most to fewest well-covered positions.
        Object num[] = orgnizedTypes.keySet().toArray();
        Arrays.sort(num);
        int outputCount = 0;
        for (int i = num.length - 1; i >= 0; i--) {
            int c = ((Integer) num[i]).intValue();
            // Stops once RESULT_NUM_OUTPUT rows are written, or when the next group alone holds
            // more than RESULT_NUM_OUTPUT types, so a large tied group ends the table.
            if (outputCount >= RESULT_NUM_OUTPUT || orgnizedTypes.get(c).size() > RESULT_NUM_OUTPUT)
                break;
            for (String t : orgnizedTypes.get(c)) {
                // Low-support types are skipped without using up a row number.
                if (matchStatisticsList.get(t).getNumPairsSupport() < MIN_HIT)
                    continue;
                if (roundNum == 0) {
                    String info = t + "\t" + matchStatisticsList.get(t).getNumPairsSupport() + "\t"
                            + matchStatisticsList.get(t).getNumPairsPerfect();
                    builder.append(info);
                    builder.append(getStatistics(matchStatisticsList.get(t)));
                    builder.append("\t").append(outputCount + 1);
                    builder.append("\n");
                    outputCount++;
                } else {
                    // In later rounds the second column is the group's well-covered position
                    // count, not a pair count.
                    String info = t + "\t" + c;
                    builder.append(info);
                    builder.append(getStatistics(matchStatisticsList.get(t)));
                    builder.append("\t").append(outputCount + 1);
                    builder.append("\n");
                    outputCount++;
                }

            }
        }

        return false;
    }

    private static void printoutInfo(OneMatch match, Map<String, String> inputSequences) {
        System.out.println(">" + match.getForwardFullName());
        System.out.println(inputSequences.get(match.getForwardFullName()));
        System.out.println(">" + match.getReverseFullName());
        System.out.println(inputSequences.get(match.getReverseFullName()));
    }

    /**
     * A pair bridges when the forward midpoint is below 270 and the reverse midpoint is above it;
     * the opposite arrangement is not counted as bridging.
     */
    private static boolean isBridgingReads(OneMatch match) {
        if (match.isForwardExist() && match.isReverseExist()
                && (match.getForwardTargetStart() + match.getForwardTargetEnd()) / 2 < EXON_BOUNDARY
                && (match.getReverseTargetStart() + match.getReverseTargetEnd()) / 2 > EXON_BOUNDARY)
            return true;
        return false;
    }

    /**
     * Both mates must be present and both midpoints below 270, using integer division of start
     * plus end.
     */
    private static boolean isExon2Reads(OneMatch match) {
        if (match.isForwardExist() && match.isReverseExist()
                && (match.getForwardTargetStart() + match.getForwardTargetEnd()) / 2 < EXON_BOUNDARY
                && (match.getReverseTargetStart() + match.getReverseTargetEnd()) / 2 < EXON_BOUNDARY)
            return true;
        return false;
    }

    /**
     * Draws one panel for a type: the reference bar with ticks, the depth histogram with a text
     * label, then up to AMPLICON_TO_DRAW pair rows with mismatch marks. rountNum is accepted but
     * not read.
     */
    private static void drawImage(String hap, MatchStatistics matchStatistics, List<OneMatch> list, int rountNum,
            int exonSize, BufferedImage bufferedImage, Graphics2D graphics2D, int imageCount,
            Map<String, String> inputSequences, Map<String, String> sequences, MatchParameters mp) {
        String label = " Support Reads Pairs =" + matchStatistics.getNumPairsSupport();
        label += ", #pos with >= 8x coverage =" + matchStatistics.getNumPosGoodCoverage() + " ";
        label += ", pos with >50% mismatch ="
                + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()) + " ";
        label += ", number of pairs unique for this type =" + matchStatistics.getNumPairsUnique();
        // Order matters only for overlap: amplicon rows and mismatch ticks are drawn after the bar
        // and histogram and so lie on top of them.
        drawSequence(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D, hap);
        drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D, label);
        drawAmplicons(list, exonSize, imageCount, bufferedImage, graphics2D, inputSequences, sequences.get(hap), mp);
    }

    /**
     * Appends an "alignmentObject" marker line and builds an AlignmentRecord for each chosen type
     * until the counter exceeds IMAGE_TO_DRAW, using the same limit as image drawing.
     */
    private static void outputTypeAlignment(List<String> outputTypes, Map<String, String> sequences,
            Map<String, MatchStatistics> matchStatisticsList, Map<String, List<OneMatch>> effectiveMatchesByType,
            Map<String, String> inputSequences, String locus, StringBuilder resultSummary, MatchParameters mp)
            throws Exception {
        resultSummary.append("\n");
        resultSummary.append("alignmentObject\n");
        int imageCount = 0;
        List<AlignmentRecord> alignmentRecords = new ArrayList<AlignmentRecord>();
        for (String t : outputTypes) {
            // The counter starts at 0 and the check comes before building, so records are made for
            // indexes 0 through IMAGE_TO_DRAW.
            if (imageCount > IMAGE_TO_DRAW)
                break;
            AlignmentRecord alignmentRecord = createAlignmentRecord(t, matchStatisticsList.get(t),
                    effectiveMatchesByType.get(t), sequences.get(t).length(), inputSequences, sequences, locus,
                    resultSummary, mp);
            alignmentRecord.setReadSize(mp.getReadSize());
            alignmentRecords.add(alignmentRecord);
            imageCount++;
        }
    }

    /**
     * Copies the type's summary statistics into a record, including coverage per position and its
     * maximum, and attaches up to AMPLICON_TO_DRAW read-length-extended matches with their
     * mismatches.
     */
    private static AlignmentRecord createAlignmentRecord(String type, MatchStatistics matchStatistics,
            List<OneMatch> readlist, int exonSize, Map<String, String> inputSequences, Map<String, String> sequences,
            String locus, StringBuilder resultSummary, MatchParameters mp) {
        AlignmentRecord alignmentRecord = new AlignmentRecord();
        alignmentRecord.setTypeName(type);
        alignmentRecord.setExonSize(exonSize);
        alignmentRecord.setSupportReadPairs(matchStatistics.getNumPairsSupport());
        alignmentRecord.setNumPosGoodCoverage(matchStatistics.getNumPosGoodCoverage());
        alignmentRecord.setQuestionPos(matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
        alignmentRecord.setUniquePairs(matchStatistics.getNumPairsUnique());
        alignmentRecord.setPrimerMasked(mp.isPrimerMaskOff());
        alignmentRecord.setCoverages(matchStatistics.getPosCount());
        alignmentRecord.setCoverageMax(getCountMax(matchStatistics.getPosCount()));
        System.out.println("    ---" + type);
        alignmentRecord.setMatches(collectMatches(readlist, exonSize, inputSequences, sequences.get(type), mp));
        return alignmentRecord;
    }

    /**
     * Builds display copies of the matches, ordered by coverage size, largest first. Each mate's
     * target span is widened to the full read length using the unaligned read ends. Full pairs
     * also get every mismatch, taken both from comparing the unaligned ends with the reference and
     * from the cross_match discrepancies.
     */
    private static List<OneMatch> collectMatches(List<OneMatch> alllist, int exonSize,
            Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {
        List<OneMatch> newMatches = new ArrayList<OneMatch>();
        // orgnizeMatches looks only at the first 101 matches of the input list before sorting.
        List<OneMatch> list = orgnizeMatches(alllist, exonSize);
        int index = 1;
        for (OneMatch match : list) {
            //newly created match only used for the forward targetstart and end, reversetarget start and revert
            OneMatch newMatch = new OneMatch();
            if (match.isForwardExist()) {
                newMatch.setForwardExist(true);
                // Forward mates extend left by the unaligned read start and right by the unaligned
                // read end; with read length 150, read bases 26..150 aligned to target 30..154
                // give 30-26+1=5 to 154+150-150=154.
                newMatch.setForwardTargetStart(match.getForwardTargetStart() - match.getForwardStart() + 1);
                newMatch.setForwardTargetEnd(match.getForwardTargetEnd() + mp.getReadSize() - match.getForwardEnd());
            }
            if (match.isReverseExist()) {
                newMatch.setReverseExist(true);
                // Reverse mates map the other way, because the read runs backwards along the
                // target; with read length 150, read bases 1..140 on target 200..339 give
                // 200-150+140=190 to 339+1-1=339.
                newMatch.setReverseTargetStart(match.getReverseTargetStart() - mp.getReadSize() + match.getReverseEnd());
                newMatch.setReverseTargetEnd(match.getReverseTargetEnd() + match.getReverseStart() - 1);
            }
            if (match.isForwardExist() && match.isReverseExist()) {
                int x1 = match.getForwardStart();
                int x2 = match.getForwardEnd();
                int x3 = match.getReverseStart();
                int x4 = match.getReverseEnd();
                // A full pair whose mate has equal read start and end is dropped entirely: it
                // neither gets a row nor advances the counter.
                if (x1 == x2 || x3 == x4)// some ame has same start and end, no idea
                    continue;
                String forwardSeq = getSeqFromFile(match.getForwardFullName(), inputSequences);
                String reverseSeq = getSeqFromFile(match.getReverseFullName(), inputSequences);
                int t1 = match.getForwardTargetStart();
                int t2 = match.getForwardTargetEnd();
                int t3 = match.getReverseTargetStart();
                int t4 = match.getReverseTargetEnd();
                Map<Integer, String> misMatches = new LinkedHashMap<Integer, String>();
                // Each mate's unaligned ends are compared only outside the other mate's aligned
                // target range, so the overlapping aligned part is not reported twice.
                findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2, false, mp, t3, t4);
                findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4, true, mp, t1, t2);
                // cross_match discrepancies are added after the end scan and overwrite any entry
                // at the same target position; reverse-mate bases are reverse-complemented first.
                addMismatches(misMatches, match.getForDiscrepencies(), false);
                addMismatches(misMatches, match.getRevDiscrepencies(), true);
                newMatch.setAllDiscrepencies(misMatches);

            }
            index++;
            newMatches.add(newMatch);
            // index starts at 1 and grows before the check, so at most AMPLICON_TO_DRAW records
            // are added.
            if (index > AMPLICON_TO_DRAW)
                break;
        }
        return newMatches;
    }

    /**
     * Writes the per-type base difference rows and coverage-digit rows for the chosen types,
     * against an anchor taken as the first entry the sequences map yields. Equal lengths allow a
     * direct column comparison; otherwise cross_match alignments supply the gap positions.
     */
    private static void outputAlignments(List<String> outputTypes, Map<String, String> sequences,
            Map<String, MatchStatistics> matchStatisticsList, String locus, StringBuilder resultSummary)
            throws Exception {
        resultSummary.append("\n");
        String anchorName = null;
        String anchor = null;
        //try to find reference seq, or just use first one
        for (String name : sequences.keySet()) {
            anchorName = name;
            anchor = sequences.get(name);
            break;
        }
        // The anchor itself is not required to be a chosen type; only the chosen types are
        // compared with its length.
        if (isAllSameSize(anchor, sequences, outputTypes)) {
            outputForSameLength(outputTypes, sequences, matchStatisticsList, locus, resultSummary);
            return;
        } else {
            outputForDiffLength(outputTypes, sequences, matchStatisticsList, locus, resultSummary);
            return;
        }
    }

    /**
     * Aligns each chosen type to the anchor with cross_match and builds a map of insertion widths
     * keyed by anchor position. It writes the anchor padded with dots at those positions, then
     * each type padded to the same columns, then coverage digits that skip the dot columns.
     */
    private static void outputForDiffLength(List<String> outputTypes, Map<String, String> sequences,
            Map<String, MatchStatistics> matchStatisticsList, String locus, StringBuilder resultSummary)
            throws Exception {
        // getCrossMatchResult picks the anchor by the same first-entry rule as this method, so
        // both use the same name.
        String matchRecord = getCrossMatchResult(outputTypes, sequences);

        String anchorName = null;
        String anchor = null;
        //try to find reference seq, or just use first one
        for (String name : sequences.keySet()) {
            anchorName = name;
            anchor = sequences.get(name);
            break;
        }

        // Matches are keyed by query name, which is the type name, because getCrossMatchResult
        // writes each type as its own query record.
        Map<String, OneMatch> matches = parseMatchRecord(anchorName, matchRecord);
        Map<Integer, Integer> insertionMap = new LinkedHashMap<Integer, Integer>();
        // When several types insert at the same anchor position, the last one processed sets the
        // width, so the padding may be narrower than some types' own insertion.
        for (String type : matches.keySet()) {
            List<Discrepancy> discrepancis = matches.get(type).getForDiscrepencies();
            for (Discrepancy dis : discrepancis) {
                if (dis.getType() == 'I')
                    insertionMap.put(dis.getTargetPosition(), dis.getCount());
            }
            // A query that starts aligning later on the anchor than on itself has extra leading
            // bases; these are recorded as an insertion at the target start, with width target
            // start minus query start.
            if (matches.get(type).getForwardTargetStart() < matches.get(type).getForwardStart())
                insertionMap.put(matches.get(type).getForwardTargetStart(), matches.get(type).getForwardStart()
                        - matches.get(type).getForwardTargetStart());
        }

        // Padding the anchor and every type with the same insertion map keeps all rows in the same
        // columns.
        String paddedAnchor = padAnchorSeq(anchor, insertionMap);
        resultSummary.append(anchorName).append("\t").append(paddedAnchor).append("\n");
        Map<String, String> padSeqMap = new LinkedHashMap<String, String>();

        for (String type : outputTypes) {
            String seq = sequences.get(type);
            String alignedSeq = padTypeSeq(anchor, seq, insertionMap, matches.get(type));
            resultSummary.append(type).append("\t");
            resultSummary.append(alignedSeq);
            resultSummary.append("\n");
            padSeqMap.put(type, alignedSeq);
        }

        for (String type : outputTypes) {
            int padCount = 0;
            MatchStatistics stats = matchStatisticsList.get(type);
            resultSummary.append(type).append("\t");
            // padCount counts dot columns seen so far, so i + 1 - padCount is the type's own
            // 1-based position in its coverage map.
            for (int i = 0; i < padSeqMap.get(type).length(); i++) {
                // Columns past the end of the type's coverage map produce no character, so
                // coverage rows can be shorter than the sequence rows.
                if (i - padCount >= stats.getPosCount().size())
                    continue;
                if (padSeqMap.get(type).charAt(i) == '.') {
                    resultSummary.append(".");
                    padCount++;
                    continue;
                }
                // Depth becomes one digit: below 10 gives 0, otherwise depth divided by 10 capped
                // at 9, so 37 gives 3 and 120 gives 9.
                if (stats.getPosCount().get(i + 1 - padCount) >= COVERAGE_CUTOFF) {
                    int coverage = stats.getPosCount().get(i + 1 - padCount) / COVERAGE_CUTOFF;
                    resultSummary.append(Math.min(coverage, 9));
                } else {
                    resultSummary.append("0");
                }
            }
            resultSummary.append("\n");
        }

    }

    /**
     * Walks the anchor and emits one row of the padded alignment for a type: '-' where its base
     * equals the anchor's, the base where it differs, and dots for gaps. At an insertion column
     * the type either supplies its own inserted bases, when it has that insertion, or dots. Its
     * deletions produce dots and skip anchor positions. i - deletionCount + insertionCount is
     * always the current index into the type's sequence.
     */
    private static String padTypeSeq(String anchor, String typeSeq, Map<Integer, Integer> insertionMap, OneMatch match) {
        List<Discrepancy> discrepancis = match.getForDiscrepencies();
        StringBuilder seq = new StringBuilder();
        int deletionCount = 0;
        int insertionCount = 0;
        Discrepancy dis = null;
        // Example with anchor "ACGT", type "ACGGT", insertionMap {3=1} and an 'I' discrepancy at
        // 3: i=0 and i=1 give "--"; at i=2 the inserted 'G' is written, insertionCount becomes 1,
        // and typeSeq[3]='G' equals anchor[2], giving '-'; at i=3 typeSeq[4]='T' gives '-'. The
        // row is "--G--", under the padded anchor "AC.GT".
        for (int i = 0; i < anchor.length(); i++) {
            if (insertionMap.containsKey(i + 1)) {
                // The own-insertion test also accepts the leading-offset position from
                // isInDiscrepancyList, so a type with extra leading bases writes those bases at
                // its target start.
                if (isInDiscrepancyList(discrepancis, i + 1, match)) {
                    for (int j = 0; j < insertionMap.get(i + 1); j++) {
                        if (i + j - deletionCount + insertionCount < typeSeq.length()) {
                            seq.append(typeSeq.charAt(i + j - deletionCount + insertionCount));
                        }
                    }
                    insertionCount = insertionCount + insertionMap.get(i + 1);
                    if (i - deletionCount + insertionCount < typeSeq.length()) {
                        if (typeSeq.charAt(i - deletionCount + insertionCount) == anchor.charAt(i)) {
                            seq.append("-");
                        } else {
                            seq.append(typeSeq.charAt(i - deletionCount + insertionCount));
                        }
                    }

                } else {
                    // For a type without this insertion, dots fill the insertion width first, and
                    // a deletion starting at the same position follows as more dots.
                    dis = getThisDeletion(discrepancis, i + 1);
                    for (int j = 0; j < insertionMap.get(i + 1); j++) {
                        seq.append("."); //add spaces for anchor insertion
                    }
                    if (dis != null) {
                        for (int j = 0; j < dis.getCount(); j++) {
                            seq.append(".");
                        }
                        i += dis.getCount() - 1;
                        deletionCount += dis.getCount();
                    } else if (i - deletionCount + insertionCount < typeSeq.length()) {
                        if (typeSeq.charAt(i - deletionCount + insertionCount) == anchor.charAt(i)) {
                            seq.append("-");
                        } else {
                            seq.append(typeSeq.charAt(i - deletionCount + insertionCount));
                        }
                    }
                }
            } else {
                // i is advanced past a whole deletion at once; with the loop's own increment, a
                // deletion of 3 consumes exactly 3 anchor positions.
                dis = getThisDeletion(discrepancis, i + 1);
                if (dis != null) {
                    for (int j = 0; j < dis.getCount(); j++) {
                        seq.append(".");
                    }

                    i += dis.getCount() - 1;
                    deletionCount += dis.getCount();
                } else {
                    // When the type runs out of bases before the anchor ends, the rest of the row
                    // is dots.
                    if (i - deletionCount + insertionCount >= typeSeq.length()) {
                        seq.append(".");
                    } else if (typeSeq.charAt(i - deletionCount + insertionCount) == anchor.charAt(i)) {
                        seq.append("-");
                    } else {
                        seq.append(typeSeq.charAt(i - deletionCount + insertionCount));
                    }
                }
            }
        }

        return seq.toString();
    }

    /**
     * True when any discrepancy at position i has type 'D'.
     */
    private static boolean isDeletion(List<Discrepancy> discrepancis, int i) {
        for (Discrepancy discrepancy : discrepancis)
            if (discrepancy.getTargetPosition() == i && discrepancy.getType() == 'D')
                return true;
        return false;
    }

    /**
     * Returns the first 'D' discrepancy at position i, or null; the caller uses its count as the
     * deletion length.
     */
    private static Discrepancy getThisDeletion(List<Discrepancy> discrepancis, int i) {
        for (Discrepancy discrepancy : discrepancis)
            if (discrepancy.getTargetPosition() == i && discrepancy.getType() == 'D')
                return discrepancy;
        return null;
    }

    /**
     * The first test mirrors the leading-offset insertion recorded in outputForDiffLength, so
     * padTypeSeq treats that position as this type's own insertion.
     */
    private static boolean isInDiscrepancyList(List<Discrepancy> discrepancis, int i, OneMatch match) {
        if (match.getForwardTargetStart() < match.getForwardStart() && match.getForwardTargetStart() == i)
            return true;
        for (Discrepancy discrepancy : discrepancis)
            if (discrepancy.getTargetPosition() == i && discrepancy.getType() == 'I')
                return true;
        return false;
    }

    /**
     * Inserts dots before the anchor base at each recorded position; {3=1} turns "ACGT" into
     * "AC.GT".
     */
    private static String padAnchorSeq(String anchor, Map<Integer, Integer> insertionMap) {
        StringBuilder seq = new StringBuilder();
        for (int i = 0; i < anchor.length(); i++) {
            if (insertionMap.containsKey(i + 1)) {
                for (int j = 0; j < insertionMap.get(i + 1); j++)
                    seq.append(".");
            }
            seq.append(anchor.charAt(i));
        }
        return seq.toString();
    }

    /**
     * Writes the anchor as the single target record and every chosen type as a query record in
     * temporary files, runs cross_match on them, and returns its standard output. The anchor
     * record has no trailing newline.
     */
    private static String getCrossMatchResult(List<String> outputTypes, Map<String, String> sequences) throws Exception {
        String anchorName = null;
        String anchor = null;
        //try to find reference seq, or just use first one
        for (String name : sequences.keySet()) {
            anchorName = name;
            anchor = sequences.get(name);
            break;
        }
        StringBuilder seqBuilder = new StringBuilder();
        seqBuilder.append(">").append(anchorName).append("\n");
        seqBuilder.append(anchor);
        // This target file has no delete-on-exit flag; it is removed explicitly after cross_match
        // returns, so an exception from the run leaves it on disk.
        File targetSeq = File.createTempFile("seq", "txt");
        FileManager.writeTextFile(targetSeq, seqBuilder.toString(), true);
        StringBuilder queryBuilder = new StringBuilder();
        for (String type : outputTypes) {
            queryBuilder.append(">").append(type).append("\n");
            queryBuilder.append(sequences.get(type)).append("\n");
        }
        File querySeq = File.createTempFile("seq", "txt");
        querySeq.deleteOnExit();
        FileManager.writeTextFile(querySeq, queryBuilder.toString(), true);
        // The query file is passed first and the anchor second, so the types are the queries and
        // the anchor is the target.
        String matchRecord = runCrossMatchForBackbones(querySeq, targetSeq);
        targetSeq.delete();
        querySeq.delete();
        return matchRecord;
    }

    /**
     * Parses anchor alignments. Every header is read as a forward hit, with the target start and
     * end in fields 9 and 10; a following line with exactly five fields is a discrepancy for the
     * most recent header. Another header for the same query replaces the earlier match, while the
     * LinkedHashMap keeps the first position in the order.
     */
    private static Map<String, OneMatch> parseMatchRecord(String anchorName, String matchRecord) {
        Map<String, OneMatch> matches = new LinkedHashMap<String, OneMatch>();
        String[] lines = matchRecord.split("\n");
        int lineCount = 0;
        boolean startRecord = false;
        OneMatch aMatch = null;
        String fullName = null;
        for (String line : lines) {
            lineCount++;
            // Lines are recognized by the anchor name appearing after the first character, which
            // is true of headers whose target field is the anchor.
            if (line.indexOf(anchorName) > 0) {//this line need to parse, could be best match, or second match
                if (line.trim().split("\\s+").length < 12)
                    continue;// all match has this length
                String[] items = line.trim().split("\\s+");
                startRecord = true;
                fullName = items[4].trim();
                aMatch = new OneMatch();
                aMatch.setForwardExist(true);
                aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
                aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
                aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
                aMatch.setForwardFullName(fullName);
                aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
                aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));

                // When the query starts later on the target than on itself, a synthetic 'D'
                // discrepancy is added, its count being the difference of the two starts, and it
                // is built from the query start and target start.
                if (aMatch.getForwardStart() < aMatch.getForwardTargetStart()) {//have inseretion on other seq.
                    Discrepancy dis = new Discrepancy('D', aMatch.getForwardTargetStart() - aMatch.getForwardStart(),
                            aMatch.getForwardStart(), " ", 20, aMatch.getForwardTargetStart()
                                    - (aMatch.getForwardTargetStart() - aMatch.getForwardStart()), " ");
                    aMatch.addForDiscrepencies(dis);//generate a row of insertion to show
                }
                // startRecord remains true after the first header, so any five-field line after
                // that is taken as a discrepancy of the last header seen.
                matches.put(fullName, aMatch);
            } else if (startRecord) {//handle discrepancies
                if (line.trim().split("\\s+").length == 5) {
                    populateDiscrepency(matches.get(fullName), line, fullName);
                }
            }
        }
        return matches;
    }

    /**
     * Runs cross_match with discrepancy lists through bash and returns its captured standard
     * output, not a file, as the caller parses the text directly.
     */
    private static String runCrossMatchForBackbones(File queryFile, File anchorFile) throws Exception {

        String cmd = "/genome/bin/cross_match -discrep_lists " + queryFile.getAbsolutePath() + " "
                + anchorFile.getAbsolutePath();
        String[] commandArray = { "bash", "-c", cmd };
        SystemCommand command = new SystemCommand(commandArray, null, true);
        System.out.println("running cross_match...");
        command.makeItSo();
        System.out.println("done cross_match...");
        return command.getStandardOut();
    }

    /**
     * True only when every chosen type has exactly the anchor's length; a missing type sequence
     * throws NullPointerException.
     */
    private static boolean isAllSameSize(String anchor, Map<String, String> sequences, List<String> outputTypes) {
        for (String type : outputTypes) {
            String seq = sequences.get(type);
            if (seq.length() != anchor.length())
                return false;
        }
        return true;
    }

    /**
     * With all lengths equal, columns line up without gaps. Each type row shows '-' where its base
     * matches the anchor and the base where it differs. Coverage rows map column i to coverage key
     * i+1 and stop at the shorter of anchor length and map size.
     */
    private static void outputForSameLength(List<String> outputTypes, Map<String, String> sequences,
            Map<String, MatchStatistics> matchStatisticsList, String locus, StringBuilder resultSummary) {
        resultSummary.append("\n");
        String anchorName = null;
        String anchor = null;
        //try to find reference seq, or just use first one
        for (String name : sequences.keySet()) {
            anchorName = name;
            anchor = sequences.get(name);
            break;
        }
        //output align
        resultSummary.append(anchorName).append("\t").append(anchor).append("\n");
        for (String type : outputTypes) {
            String seq = sequences.get(type);
            resultSummary.append(type).append("\t");
            // Both bounds are checked, so a longer sequence is truncated to the anchor length.
            for (int i = 0; i < anchor.length() && i < seq.length(); i++) {
                if (seq.charAt(i) == anchor.charAt(i))
                    resultSummary.append("-");
                else
                    resultSummary.append(seq.charAt(i));
            }
            resultSummary.append("\n");
        }
        //output coverage
        for (String type : outputTypes) {
            StringBuilder builder2 = new StringBuilder();
            MatchStatistics stats = matchStatisticsList.get(type);
            resultSummary.append(type).append("\t");
            // Coverage maps from initMap hold keys 1 to exonSize in order, so get(i + 1) never
            // returns null within the bound.
            for (int i = 0; i < anchor.length() && i < stats.getPosCount().size(); i++) {
                if (stats.getPosCount().get(i + 1) >= COVERAGE_CUTOFF) {
                    int coverage = stats.getPosCount().get(i + 1) / COVERAGE_CUTOFF;
                    resultSummary.append(Math.min(coverage, 9));
                } else {
                    resultSummary.append("0");
                }
                builder2.append(stats.getPosCount().get(i + 1)).append(",");
            }
            resultSummary.append("\n");
        }
    }

    /**
     * True when the type name contains neither "DQA1*01" nor "DQA1*03".
     */
    public static boolean isSpecialDQA1exon2Type(String type) {
        if (type.indexOf("DQA1*01") < 0 && type.indexOf("DQA1*03") < 0)
            return true;
        return false;
    }

    /**
     * Keeps a hit when the three percentages add up to at most the cutoff, including equality; 1.2
     * + 0.0 + 0.5 = 1.7 passes a cutoff of 2.0.
     */
    private static boolean misMatchBelowThreshHold(double sub, double ins, double del, double cutoff, String name) {
        double threshold = cutoff;
        if (sub + ins + del > threshold)
            return false;
        return true;
    }

    /**
     * Ranks types and writes the sample-level rows. The first key is uncovered positions (exon
     * size minus well-covered positions), fewest first. The second is support, most first, which
     * for two-exon loci is the smaller of the two exon counts. The third is fewest question
     * positions, or for two-exon loci most total exon pairs. Whole groups are taken until the stop
     * rule fires. If the DRB1*07 flag is set but no DRB1*07 type was chosen, one is forced in.
     */
    private static List<String> summaryResult(StringBuilder resultSummary,
            Map<String, MatchStatistics> matchStatisticsList, int exonSize, String locus, String sample,
            AlleleDropOffLog alleleDropOffLog, MatchParameters mp) {
        List<String> result = new ArrayList<String>();
        // Keys are uncovered-position counts, so 0 means every position of the type reached
        // COVERAGE_CUTOFF.
        Map<Integer, List<String>> orgnizedByExonCoverageTypes = new HashMap<Integer, List<String>>();
        for (String type : matchStatisticsList.keySet()) {
            MatchStatistics matchStatistics = matchStatisticsList.get(type);
            if (!orgnizedByExonCoverageTypes.containsKey(matchStatistics.getExonSize()
                    - matchStatistics.getNumPosGoodCoverage())) {
                orgnizedByExonCoverageTypes.put(matchStatistics.getExonSize() - matchStatistics.getNumPosGoodCoverage(),
                        new ArrayList<String>());
            }
            orgnizedByExonCoverageTypes.get(matchStatistics.getExonSize() - matchStatistics.getNumPosGoodCoverage())
                    .add(type);
        }
        int count = 0;
        int j = 0;
        // Sorting ascending puts fully covered types first.
        Object num[] = orgnizedByExonCoverageTypes.keySet().toArray();
        Arrays.sort(num);
        for (int i = 0; i < num.length; i++) {
            int c = ((Integer) num[i]).intValue();
            // Since && binds tighter than ||, this reads: stop at a group with no covered
            // positions at all, or once results exist, include a type outside DRB3, DRB4 and DRB5,
            // and either hold at least IMAGE_TO_DRAW types with this group not fully covered or
            // this group missing more than 15% of the exon. With exon size 270, a group missing 41
            // positions stops the loop, since 41 > 40.5. Groups are taken whole, so results can
            // pass IMAGE_TO_DRAW.
            if (c == exonSize || (result.size() >= IMAGE_TO_DRAW && c != 0 || c > 0.15 * exonSize) && result.size() > 0
                    && resultContainsLocus(result))
                break;
            Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
            for (String t : orgnizedByExonCoverageTypes.get(c)) {
                int keyNumber = matchStatisticsList.get(t).getNumPairsSupport();
                // For two-exon loci ranking uses the weaker exon's support, so a type strong on
                // one exon only ranks low.
                if (locus.indexOf(EXON23) > -1) {
                    keyNumber = Math.min(matchStatisticsList.get(t).getNumPairsSupportExonA(),
                            matchStatisticsList.get(t).getNumPairsSupportExonB());
                }
                if (!orgnizedByAmpliconSizeTypes.containsKey(keyNumber)) {
                    orgnizedByAmpliconSizeTypes.put(keyNumber, new ArrayList<String>());
                }
                orgnizedByAmpliconSizeTypes.get(keyNumber).add(t);
            }
            Object num3[] = orgnizedByAmpliconSizeTypes.keySet().toArray();
            Arrays.sort(num3);
            for (j = num3.length - 1; j >= 0; j--) {
                int z = ((Integer) num3[j]).intValue();
                Map<Integer, List<String>> detailedOrderedTypes = new HashMap<Integer, List<String>>();
                for (String tt : orgnizedByAmpliconSizeTypes.get(z)) {
                    // Negating the question-position count makes an ascending sort put types with
                    // fewer uncertain positions last, and the loop below reads keys from last to
                    // first.
                    int numOrder = matchStatisticsList.get(tt).getQuestionPos().size() * -1;
                    if (locus.indexOf(EXON23) > -1) {
                        numOrder = matchStatisticsList.get(tt).getNumPairsSupportExonA()
                                + matchStatisticsList.get(tt).getNumPairsSupportExonB();
                    }
                    if (!detailedOrderedTypes.containsKey(numOrder))
                        detailedOrderedTypes.put(numOrder, new ArrayList<String>());
                    detailedOrderedTypes.get(numOrder).add(tt);
                }
                Object num4[] = detailedOrderedTypes.keySet().toArray();
                Arrays.sort(num4);
                for (int x = num4.length - 1; x >= 0; x--) {
                    int y = ((Integer) num4[x]).intValue();
                    for (String ttt : detailedOrderedTypes.get(y)) {
                        // DRB1*07 rows get an extra dropOff column: flagged read count times the
                        // used-data percentage divided by 100, so 200 names at 25% gives 50.
                        if (alleleDropOffLog.isDRB107Present() && ttt.indexOf("DRB1*07") > -1) {
                            resultSummary
                                    .append(sample)
                                    .append("\t")
                                    .append(locus)
                                    .append("\t")
                                    .append(ttt)
                                    .append("\t")
                                    .append(matchStatisticsList.get(ttt).format())
                                    .append("\t")
                                    .append(count + 1)
                                    .append("\t")
                                    .append("dropOff=")
                                    .append(alleleDropOffLog.getNamesDRB07().size()
                                            * (mp.getReadsUsed() * 100 / mp.getTotalReads()) / 100).append("\n");
                        } else {
                            resultSummary.append(sample).append("\t").append(locus).append("\t").append(ttt)
                                    .append("\t").append(matchStatisticsList.get(ttt).format()).append("\t")
                                    .append(count + 1).append("\n");
                        }
                        result.add(ttt);
                        count++;
                    }
                }
            }
        }
        //enforce inclusion of type is normal type.
        if (alleleDropOffLog.isDRB107Present()) {
            // Forced inclusion runs only when the normal ranking chose no type containing DRB1*07.
            boolean findDropOffType = false;
            for (String type : result) {
                if (type.indexOf("DRB1*07") > -1) {
                    findDropOffType = true;
                    break;
                }
            }
            if (!findDropOffType) {
                // Scans coverage groups from best to worst, ordering only by total pair support.
                // It adds every DRB1*07 type in the first support bucket that holds one, then
                // leaves both loops through the outer label.
                outer: for (int u = 0; u < num.length; u++) {
                    int c = ((Integer) num[u]).intValue();
                    if (c == exonSize)
                        break;
                    boolean isFind = false;
                    Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
                    for (String t : orgnizedByExonCoverageTypes.get(c)) {
                        if (!orgnizedByAmpliconSizeTypes.containsKey(matchStatisticsList.get(t).getNumPairsSupport())) {
                            orgnizedByAmpliconSizeTypes.put(matchStatisticsList.get(t).getNumPairsSupport(),
                                    new ArrayList<String>());
                        }
                        orgnizedByAmpliconSizeTypes.get(matchStatisticsList.get(t).getNumPairsSupport()).add(t);
                    }
                    Object num3[] = orgnizedByAmpliconSizeTypes.keySet().toArray();
                    Arrays.sort(num3);
                    for (j = num3.length - 1; j >= 0; j--) {
                        int z = ((Integer) num3[j]).intValue();
                        // All DRB1*07 types in that bucket are added, so ties put more than one
                        // into the result.
                        for (String tt : orgnizedByAmpliconSizeTypes.get(z)) {
                            if (tt.indexOf("DRB1*07") > -1) {
                                System.out.println("force " + tt + " into result!!!"
                                        + alleleDropOffLog.getNamesDRB07().size());
                                resultSummary
                                        .append(sample)
                                        .append("\t")
                                        .append(locus)
                                        .append("\t")
                                        .append(tt)
                                        .append("\t")
                                        .append(matchStatisticsList.get(tt).format())
                                        .append("\t")
                                        .append(count + 1)
                                        .append("\t")
                                        .append("dropOff=")
                                        .append(alleleDropOffLog.getNamesDRB07().size()
                                                * (mp.getReadsUsed() * 100 / mp.getTotalReads()) / 100).append("\n");
                                result.add(tt);
                                isFind = true;
                            }
                        }
                        if (isFind)
                            break outer;
                    }
                }
            }
        }
        // Writes a "No Result" row when neither the ranking nor forced inclusion chose anything.
        if (result.size() == 0) {
            resultSummary.append(sample).append("\t").append(locus).append("\t").append("No Result").append("\n");
        }
        return result;
    }

    /**
     * True when any chosen type starts with something other than DRB3, DRB4 or DRB5; an empty list
     * gives false.
     */
    private static boolean resultContainsLocus(List<String> result) {
        for (String t : result) {
            if (t.startsWith("DRB3") || t.startsWith("DRB4") || t.startsWith("DRB5"))
                continue;
            return true;
        }
        return false;
    }

    /**
     * Builds per-position depth over 1..exonSize from each match's target spans. It subtracts one
     * per discrepancy past the primer and counts those separately as mismatches. It derives the
     * average covered size, the well-covered positions and the question positions, where
     * mismatches outnumber the remaining depth and that depth is at least COVERAGE_CUTOFF.
     */
    private static MatchStatistics fillMatchStatistics(List<OneMatch> list, int exonSize, int rountNum, String type,
            String locus, int primerSize) {
        MatchStatistics matchStatistics = new MatchStatistics();
        int totalSize = 0;
        int totalCount = 0;
        int pairsWithCompleteCoverage = 0;
        Map<Integer, Integer> posCount = initMap(exonSize);
        Map<Integer, Integer> misMatchPosCount = new HashMap<Integer, Integer>();
        for (OneMatch match : list) {
            int fstart = match.getForwardTargetStart();
            int fend = match.getForwardTargetEnd();
            int rstart = match.getReverseTargetStart();
            int rend = match.getReverseTargetEnd();
            // For two-exon loci, except the listed types, a forward mate starting before 250 and
            // ending past 270 is clipped to end at 270; otherwise a reverse mate ending past 290
            // and starting at or before 270 is moved to start at 271. This keeps exon-2 and exon-3
            // depth from spilling across the boundary.
            if (locus.indexOf(EXON23) > 0 && !specialType(type, locus)) {
                if (fstart < 250 && fend > EXON_BOUNDARY) {
                    fend = EXON_BOUNDARY;
                } else if (rend > 290 && rstart <= EXON_BOUNDARY) {
                    rstart = EXON_BOUNDARY + 1;
                }
            }
            // When the forward mate lies after the reverse mate, the spans are swapped using the
            // match's original reverse coordinates, so any reverse clipping above is lost in that
            // case.
            if (fstart > match.getReverseTargetStart()) {// in case of reversed in exon3
                fstart = match.getReverseTargetStart();
                fend = match.getReverseTargetEnd();
                rstart = match.getForwardTargetStart();
                rend = match.getForwardTargetEnd();
            }
            int size = 0;
            if (rountNum == 0) {
                // Overlapping mates count once as one span; forward 1..150 with reverse 120..270
                // adds one to each of 1..270 and gives size 270. Separate mates 1..100 and
                // 171..270 give size 200 and leave 101..170 uncovered.
                if (fend >= rstart) {
                    size = Math.max(rend, fend) - fstart + 1;
                    addToPosCount(posCount, fstart, Math.max(rend, fend));
                    // A pair covers the whole exon only when it starts at 1 and its reverse end
                    // equals exonSize.
                    if (fstart == 1 && rend == exonSize)
                        pairsWithCompleteCoverage++;
                } else {
                    size = fend - fstart + 1 + (rend - rstart + 1);
                    addToPosCount(posCount, fstart, fend);
                    addToPosCount(posCount, rstart, rend);
                }
                // Discrepancies are applied after the span counts, so a mismatched base turns one
                // count of depth into one count of mismatch rather than adding to the total.
                addInDiscrepenies(match.getForDiscrepencies(), posCount, misMatchPosCount, primerSize);
                addInDiscrepenies(match.getRevDiscrepencies(), posCount, misMatchPosCount, primerSize);
                match.setCoverageSize(size);
                totalSize += size;
                totalCount++;

            } else {
                // In later rounds each present mate counts separately towards the average, so
                // totalCount can be twice the number of pairs.
                int thisSize = 0;
                if (match.isForwardExist()) {
                    size = fend - fstart + 1;
                    addToPosCount(posCount, fstart, fend);
                    totalSize += size;
                    thisSize += size;
                    totalCount++;
                }
                if (match.isReverseExist()) {
                    size = rend - rstart + 1;
                    addToPosCount(posCount, rstart, rend);
                    totalSize += size;
                    thisSize += size;
                    totalCount++;
                }
                match.setCoverageSize(thisSize);
            }
        }
        // Integer division truncates the average; callers only pass non-empty lists, so totalCount
        // is positive.
        matchStatistics.setAverageAmpliconSize(totalSize / totalCount);
        List<Integer> firmPos = new ArrayList<Integer>();
        for (int pos : posCount.keySet()) {
            if (posCount.get(pos) >= COVERAGE_CUTOFF)
                firmPos.add(pos);
        }
        List<Integer> questionPos = new ArrayList<Integer>();
        // With 30 reads over a position and 18 of them mismatched, depth drops to 12; since 18 >
        // 12 and 12 >= 10, the position becomes a question position.
        for (int pos : misMatchPosCount.keySet()) {
            if (misMatchPosCount.get(pos) > posCount.get(pos) && posCount.get(pos) >= COVERAGE_CUTOFF)
                questionPos.add(pos);
        }
        matchStatistics.setMisMatchPosCount(misMatchPosCount);
        matchStatistics.setPosCount(posCount);
        matchStatistics.setQuestionPos(questionPos);
        matchStatistics.setNumPosGoodCoverage(firmPos.size());
        matchStatistics.setNumPairsCompletelyCoverExon(pairsWithCompleteCoverage);
        matchStatistics.setExonSize(exonSize);
        return matchStatistics;
    }

    /**
     * Returns true for a fixed list of type names; fillMatchStatistics exempts these from
     * exon-boundary clipping.
     */
    private static boolean specialType(String type, String locus) {
        if (type.equals("A*24:232N") || type.equals("A*23:11N") || type.equals("A*68:18N") || type.equals("A*26:25N")
                || type.equals("B*15:79N") || type.equals("C*08:36N") || type.equals("C*12:84N"))
            return true;
        if (type.equals("C*08:89N"))
            return true;
        return false;
    }

    /**
     * Applies each discrepancy that lies inside the coverage map and past the primer in read
     * coordinates: depth at the target position drops by one and the mismatch count there rises by
     * one. A multi-base insertion or deletion counts once, at its recorded position.
     */
    public static void addInDiscrepenies(List<Discrepancy> discrepencies, Map<Integer, Integer> posCount,
            Map<Integer, Integer> misMatchPosCount, int primerSize) {
        for (Discrepancy d : discrepencies) {
            // The primer test uses the read position, so it applies at the read's start for both
            // strands, whether or not masking was on.
            if (posCount.containsKey(d.getTargetPosition()) && d.getQueryPosition() > primerSize) {
                int count = posCount.get(d.getTargetPosition());
                count--;
                posCount.put(d.getTargetPosition(), count);
                if (!misMatchPosCount.containsKey(d.getTargetPosition()))
                    misMatchPosCount.put(d.getTargetPosition(), 0);
                count = misMatchPosCount.get(d.getTargetPosition());
                count++;
                misMatchPosCount.put(d.getTargetPosition(), count);
            }
        }

    }

    /**
     * Produces the last four statistics columns of the per-locus table, each preceded by a tab, in
     * header order: average size, well-covered positions, question positions, unique pairs.
     */
    private static String getStatistics(MatchStatistics matchStatistics) {
        String output = "\t" + matchStatistics.getAverageAmpliconSize();
        output += "\t" + matchStatistics.getNumPosGoodCoverage();
        output += "\t" + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos());
        output += "\t" + matchStatistics.getNumPairsUnique();

        return output;
    }

    /**
     * Plain map lookup by full read name; a name not in the input gives null, and callers that
     * index into the result then throw.
     */
    public static String getSeqFromFile(String hap, Map<String, String> inputSequences) {
        return inputSequences.get(hap);
    }

    /**
     * Draws up to AMPLICON_TO_DRAW pair rows for one panel, ordered by coverage size, in
     * alternating grays, each mate widened to the full read length as in collectMatches. With
     * masking on, the primer part of each mate is yellow: the left end of forward mates and the
     * right end of reverse mates.
     */
    private static void drawAmplicons(List<OneMatch> alllist, int exonSize, int count, BufferedImage bufferedImage,
            Graphics2D graphics2D, Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {
        int length = exonSize;
        Color colors[] = { Color.DARK_GRAY, Color.LIGHT_GRAY };
        List<OneMatch> list = orgnizeMatches(alllist, exonSize);
        // Panel k's bottom edge is height minus (IMAGE_TO_DRAW - k - 1) panel heights; with 10
        // panels of 1000, panel 0 ends at 1000 and panel 9 at 10000.
        int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;
        int index = 1;
        for (OneMatch match : list) {
            Color c = colors[index % 2];
            graphics2D.setColor(c);
            if (match.isForwardExist()) {
                // Target coordinates are scaled by image width over exon length and rounded to
                // whole pixels; 135 on a 270-base exon maps to x = 500.
                int x1 = Math.round((new Float((new Double(bufferedImage.getWidth())).doubleValue()
                        / (new Double(length)).doubleValue() * (match.getForwardTargetStart() - match.getForwardStart() + 1))).floatValue());
                int y1 = yBase - INDEX_POSITION + index * 4;
                int x2 = Math.round((new Float((new Double(bufferedImage.getWidth())).doubleValue()
                        / (new Double(length)).doubleValue() * (match.getForwardTargetEnd() + mp.getReadSize() - match.getForwardEnd())))
                        .floatValue());
                // The forward primer segment starts at the extended read start and spans
                // primerSize scaled to pixels; the forward mate's name and coordinates are also
                // printed to standard output.
                if (mp.isPrimerMaskOff()) {
                    int x0 = x1
                            + Math.round((new Float((new Double(bufferedImage.getWidth())).doubleValue()
                                    / (new Double(length)).doubleValue() * mp.getPrimerSize())).floatValue());
                    System.out.println(match.getForwardFullName() + " " + match.getForwardTargetStart() + " "
                            + match.getForwardTargetEnd() + " " + match.getForwardStart() + " " + match.getForwardEnd());

                    graphics2D.setColor(Color.YELLOW);
                    graphics2D.drawLine(x1, y1, x0, y1);//yellow for hit on primer region
                    graphics2D.setColor(c);
                    graphics2D.drawLine(x0, y1, x2, y1);//back for rest region
                } else {
                    graphics2D.drawLine(x1, y1, x2, y1);//all in primer cv
                }
            }
            if (match.isReverseExist()) {
                int x1 = Math.round((new Float((new Double(bufferedImage.getWidth())).doubleValue()
                        / (new Double(length)).doubleValue()
                        * (match.getReverseTargetStart() - mp.getReadSize() + match.getReverseEnd()))).floatValue());
                int y1 = yBase - INDEX_POSITION + index * 4;
                int x2 = Math.round((new Float((new Double(bufferedImage.getWidth())).doubleValue()
                        / (new Double(length)).doubleValue() * (match.getReverseTargetEnd() + match.getReverseStart() - 1)))
                        .floatValue());
                // For reverse mates the primer segment ends at the extended right end, because the
                // reverse read's start lies at the right on the target.
                if (mp.isPrimerMaskOff()) {
                    int x0 = x2
                            - Math.round((new Float((new Double(bufferedImage.getWidth())).doubleValue()
                                    / (new Double(length)).doubleValue() * mp.getPrimerSize())).floatValue());
                    graphics2D.setColor(c);
                    graphics2D.drawLine(x1, y1, x0, y1);//back for rest region
                    graphics2D.setColor(Color.YELLOW);
                    graphics2D.drawLine(x0, y1, x2, y1);//yellow for hit on primer region
                } else {
                    graphics2D.drawLine(x1, y1, x2, y1);//all in primer cv
                }
            }
            drawMismatchPos(yBase, exonSize, bufferedImage, match, graphics2D, index, inputSequences, hapSeq, mp);
            index++;
            if (index > AMPLICON_TO_DRAW)
                break;
        }
    }

    /**
     * Marks each mismatch of a full pair as a three-pixel vertical tick in the base's color, on
     * the same row as the pair; the mismatches are gathered exactly as in collectMatches.
     */
    private static void drawMismatchPos(int yBase, int exonSize, BufferedImage bufferedImage, OneMatch match,
            Graphics2D graphics2D, int index, Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {
        int y1 = yBase - INDEX_POSITION + index * 4;
        //calculate mismatches
        if (match.isForwardExist() && match.isReverseExist()) {
            int x1 = match.getForwardStart();
            int x2 = match.getForwardEnd();
            int x3 = match.getReverseStart();
            int x4 = match.getReverseEnd();
            // Pairs with a zero-length aligned read span are skipped, matching the rule in
            // collectMatches.
            if (x1 == x2 || x3 == x4)// some ame has same start and end, no idea
                return;
            String forwardSeq = getSeqFromFile(match.getForwardFullName(), inputSequences);
            String reverseSeq = getSeqFromFile(match.getReverseFullName(), inputSequences);
            int t1 = match.getForwardTargetStart();
            int t2 = match.getForwardTargetEnd();
            int t3 = match.getReverseTargetStart();
            int t4 = match.getReverseTargetEnd();
            Map<Integer, String> misMatches = new LinkedHashMap<Integer, String>();
            findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2, false, mp, t3, t4);
            findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4, true, mp, t1, t2);
            addMismatches(misMatches, match.getForDiscrepencies(), false);
            addMismatches(misMatches, match.getRevDiscrepencies(), true);
            for (Integer pos : misMatches.keySet()) {
                int y = yBase - INDEX_POSITION + index * 4;
                int x = Math.round((new Float((new Double(bufferedImage.getWidth())).doubleValue()
                        / (new Double(exonSize)).doubleValue() * (pos))).floatValue());
                graphics2D.setColor(getBaseColor(misMatches.get(pos)));
                graphics2D.drawLine(x, y - 1, x, y + 1);
            }
        }

    }

    /**
     * Writes each discrepancy's base at its target position, overwriting earlier entries;
     * reverse-mate bases are reverse-complemented so they read on the reference strand.
     */
    private static void addMismatches(Map<Integer, String> misMatches, List<Discrepancy> forDiscrepencies,
            boolean isRevComp) {
        for (Discrepancy d : forDiscrepencies) {
            if (isRevComp) {
                misMatches.put(d.getTargetPosition(), StringUtils.revCompSeq(d.getQueryBase()));
            } else {
                misMatches.put(d.getTargetPosition(), d.getQueryBase());
            }
        }

    }

    /**
     * True when the position lies strictly inside either mate's target span; the end positions
     * themselves do not count.
     */
    private static boolean isInMatchRegion(Integer pos, OneMatch match) {
        int t1 = match.getForwardTargetStart();
        int t2 = match.getForwardTargetEnd();
        int t3 = match.getReverseTargetStart();
        int t4 = match.getReverseTargetEnd();
        if (pos.intValue() > t1 && pos.intValue() < t2)
            return true;
        if (pos.intValue() > t3 && pos.intValue() < t4)
            return true;
        return false;
    }

    /**
     * Maps a single base letter to a color; anything else, including N, lowercase bases or several
     * letters, gets light gray.
     */
    public static Color getBaseColor(String base) {
        if (base.equals("A")) {
            return Color.GREEN;
        } else if (base.equals("T")) {
            return Color.RED;
        } else if (base.equals("C")) {
            return Color.BLUE;
        } else if (base.equals("G")) {
            return Color.ORANGE;
        } else {
            return Color.LIGHT_GRAY;
        }
    }

    /**
     * Compares the read bases cross_match left unaligned with the reference at the positions they
     * would occupy, skipping N on either side and the other mate's aligned range, and records
     * differences by 1-based target position. The forward head maps read index i to t1 - x1 + i,
     * so with t1=30 and x1=26 the last head base (i=24) lands on position 29. The read must be at
     * least readSize long, or the tail loop throws.
     */
    private static void findMismatches(Map<Integer, String> misMatches, String seq, String hapSeq, int x1, int x2,
            int t1, int t2, boolean isReverseComp, MatchParameters mp, int t3, int t4) {
        if (!isReverseComp) {
            // Stopping at x1 - 1 skips the base just before the aligned start; head indexes before
            // the reference start are skipped.
            for (int i = 0; i < x1 - 1;) {// the start and end count. do N and insert compare. so need to substract 1 on start and do nothing on end.
                char s = seq.charAt(i);
                int targetIndex = t1 - x1 + i;
                if (targetIndex < 0) {
                    i++;
                    continue;
                }
                char h = hapSeq.charAt(targetIndex);
                if (s != h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4))
                    misMatches.put(targetIndex + 1, String.valueOf(s));// target is base on 1
                i++;
            }
            // Read index x2, 0-based, is the first base after the aligned end, x2 being 1-based,
            // so it maps to target index t2, which is position t2 + 1.
            for (int i = x2; i < mp.getReadSize();) {// the end need compare. already parsed insertion 
                char s = seq.charAt(i);
                int targetIndex = t2 + (i - x2);
                if (targetIndex > hapSeq.length() - 1) {
                    i++;
                    continue;
                }
                char h = hapSeq.charAt(targetIndex);
                if (s != h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4)) {
                    misMatches.put(targetIndex + 1, String.valueOf(s));
                }
                i++;
            }
        } else {
            // Reverse reads run backwards on the target, so their head bases land after the
            // aligned end: index i maps to t2 + (x1 - i) - 2, and i = x1 - 2 gives index t2,
            // position t2 + 1. Bases are reverse-complemented before comparing.
            for (int i = 0; i < x1 - 1;) {
                char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
                int targetIndex = t2 + (x1 - i) - 2; // x1- i reveted. minus 2 since target is 0 based, and leave out the N
                if (targetIndex > hapSeq.length() - 1) {
                    i++;
                    continue; //out of index
                }
                char h = hapSeq.charAt(targetIndex);
                if (s != h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4))
                    misMatches.put(targetIndex + 1, String.valueOf(s)); // target is base on 1
                i++;
            }
            // Tail bases of a reverse read land before the aligned start: i = x2 maps to index t1
            // - 2, which is position t1 - 1, and later bases move further left until the index
            // would go below zero.
            for (int i = x2; i < mp.getReadSize();) {
                char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
                int targetIndex = t1 - (i - x2) - 2; //- 2 since N is not compared, and target is zero based
                if (targetIndex < 0) {
                    i++;
                    continue; //out of index
                }
                char h = hapSeq.charAt(targetIndex);
                if (s != h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4))
                    misMatches.put(targetIndex + 1, String.valueOf(s)); // target is base on 1
                i++;
            }
        }

    }

    /**
     * Converts the other mate's 1-based span to 0-based indexes and excludes them, so t3=100 and
     * t4=250 exclude indexes 99 through 249.
     */
    private static boolean outsideOtherStrandsMatchRegion(int targetIndex, int t3, int t4) {
        if (targetIndex >= t3 - 1 && targetIndex <= t4 - 1)
            return false;
        return true;
    }

    /**
     * Buckets matches by the coverage size set in fillMatchStatistics and returns them largest
     * size first, keeping input order within a size.
     */
    private static List<OneMatch> orgnizeMatches(List<OneMatch> list, int exonSize) {
        Map<Integer, List<OneMatch>> sortedMatches = new HashMap<Integer, List<OneMatch>>();
        List<OneMatch> sortedList = new ArrayList<OneMatch>();
        int count = 0;
        for (OneMatch match : list) {
            int size = match.getCoverageSize();
            if (!sortedMatches.containsKey(size))
                sortedMatches.put(size, new ArrayList<OneMatch>());
            sortedMatches.get(size).add(match);
            count++;
            // The count is checked after adding, so 101 matches are bucketed before the loop
            // stops.
            if (count > 100)
                break;
        }
        // Sorting the Integer keys and reading them backwards gives descending size.
        Object num[] = sortedMatches.keySet().toArray();
        Arrays.sort(num);
        for (int i = num.length - 1; i >= 0; i--) {
            sortedList.addAll(sortedMatches.get(num[i]));
        }
        return sortedList;
    }

    /**
     * Draws one light-gray vertical bar per position, rising from just above the sequence bar,
     * then prints the maximum depth and the caller's label above the panel.
     */
    public static void drawDeepth(Map<Integer, Integer> posCount, int exonSize, int count, BufferedImage bufferedImage,
            Graphics2D graphics2D, String output) {
        int length = exonSize;
        int countMax = getCountMax(posCount);
        double depthUnit = 0;
        // Above 50 the scale fits the maximum at two thirds of DEEPTH_HEIGHT, so a maximum of 120
        // gives 400/180 ≈ 2.22 pixels per read and a 267-pixel bar; at 50 or below a fixed 400/75
        // per read is used.
        if (countMax > 50)
            depthUnit = new Double(DEEPTH_HEIGHT) / new Double(countMax * 1.5);
        else
            depthUnit = new Double(DEEPTH_HEIGHT) / new Double(75);

        graphics2D.setColor(Color.LIGHT_GRAY);
        // Uses the same panel base formula as drawSequence and drawAmplicons, so all three layers
        // line up.
        int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;
        for (int pos : posCount.keySet()) {
            int x1 = Math.round((new Float((new Double(bufferedImage.getWidth())).doubleValue()
                    / (new Double(length)).doubleValue() * pos)).floatValue());
            int y1 = yBase - IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT;
            int y2 = Math.round((new Float(depthUnit * posCount.get(pos))).floatValue());
            graphics2D.drawLine(x1, y1 - y2, x1, y1);
        }
        graphics2D.setColor(Color.BLACK);
        graphics2D.drawString(" coverage max=" + countMax, 1, yBase - LABEL_POSITION);
        graphics2D.drawString(output, 1, yBase - LABEL_POSITION + 10);
    }

    /**
     * Largest value in the map; 0 for an empty map or when every depth is zero or negative.
     */
    public static int getCountMax(Map<Integer, Integer> posCount) {
        int max = 0;
        for (Integer count : posCount.values()) {
            if (count > max)
                max = count;
        }
        return max;
    }

    /**
     * Adds one to each position from start to end inclusive that exists in the map; positions
     * outside 1..exonSize are ignored, and start greater than end changes nothing.
     */
    public static void addToPosCount(Map<Integer, Integer> posCount, int start, int end) {
        for (int i = start; i < end + 1; i++) {
            if (posCount.get(i) != null) {
                int count = posCount.get(i);
                count++;
                posCount.put(i, count);
            }
        }
    }

    /**
     * Keys 1 to exonSize in ascending order; the LinkedHashMap keeps that order for drawing and
     * for the well-covered count. Zero or negative sizes give an empty map.
     */
    public static Map<Integer, Integer> initMap(int exonSize) {
        Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
        for (int i = 1; i < exonSize + 1; i++) {
            posCount.put(i, 0);
        }
        return posCount;
    }

    /**
     * Returns the first key whose value equals t, in the map's iteration order, or null.
     */
    private static Object getName(String t, Map<String, String> types) {
        for (String name : types.keySet()) {
            if (types.get(name).equals(t))
                return name;
        }
        return null;
    }

    /**
     * Maps the first header token to the second token, or to itself when the header has only one
     * token.
     */
    private static Map<String, String> getAllTypes(File hapFile) {
        Map<String, String> types = new HashMap<String, String>();
        for (String line : FileManager.readTextFile(hapFile).split("\n")) {
            if (line.startsWith(">")) {
                String[] items = line.substring(1).trim().split("\\s+");
                if (items.length == 1)
                    types.put(items[0], items[0]);
                else
                    types.put(items[0], items[1]);
            }
        }
        return types;
    }

    /**
     * Walks one chunk's cross_match output. A header that passes filteredResult creates or updates
     * the pair's OneMatch, and the following five-field lines attach discrepancies to it. A
     * rejected header clears the current state so its discrepancy lines are ignored instead of
     * being added to the previous hit.
     */
    private static void ParseResult(Map<String, Map<String, OneMatch>> result, File matchResult,
            Map<String, List<String>> filteredResult, AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes,
            List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types, File fastaFile,
            Map<String, String> inputSequences, String locus, Map<String, String> hapSequences) throws Exception {
        String[] lines = FileManager.readTextFile(matchResult).split("\n");
        int lineCount = 0;
        boolean startRecord = false;
        OneMatch aMatch = null;
        String fullName = null;
        boolean isRevComp = false;
        String type = null;
        for (String line : lines) {
            lineCount++;
            // Same header rule as filterResult, so both passes see the same set of hits.
            if (line.indexOf(LABEL) > 0) {//this line need to parse, could be best match, or second match
                if (line.trim().split("\\s+").length < 12)
                    continue;// all match has this length
                String[] items = line.trim().split("\\s+");
                // Membership is checked with the read name minus two characters, the key used by
                // updateReadMap.
                if (isInFilteredResult(filteredResult, items)) {
                    startRecord = true;
                    fullName = items[4].trim();
                    isRevComp = items[8].trim().equals("C");
                    type = isRevComp ? items[9].trim() : items[8].trim();
                    boolean isUnique = isUniqueMatch(filteredResult, items);
                    aMatch = populateAmatch(fastaFile, result, alleleDropOffLog, DPBdropTypes, DPBdropGroup1Types,
                            DPBdropGroup2Types, line, inputSequences, isUnique, locus, hapSequences);
                } else {
                    // Resetting every field, not only startRecord, keeps a stale name or type from
                    // reaching populateDiscrepency.
                    startRecord = false;
                    aMatch = null;
                    fullName = null;
                    type = null;
                    isRevComp = false;
                }
            } else if (startRecord) {//handle discrepencies
                // Only lines with exactly five fields become discrepancies; lines with another
                // field count, such as alignment text, are skipped.
                if (line.trim().split("\\s+").length == 5) {
                    populateDiscrepency(aMatch, line, fullName, locus, hapSequences.get(type));
                }
            }
        }
    }

    private static void populateDiscrepency(OneMatch match, String line, String fullName, String locus, String hapSeq) {
        String[] items = line.trim().split("\\s+");
        if (items[0].charAt(0) != 'S' && items[0].charAt(0) != 'I' && items[0].charAt(0) != 'D')
            return;
        Discrepancy dis = generateDiscrepancy(items);
        // The shift needs the reference sequence with the separator still present, which is why
        // cleanSequences runs only after alignment.
        if (locus.indexOf(EXON23) > 0)
            resetDisTargetIndex(dis, hapSeq);
        if (match.getForwardFullName() != null && match.getForwardFullName().equals(fullName)) {
            match.addForDiscrepencies(dis);
        } else if (match.getReverseFullName() != null && match.getReverseFullName().equals(fullName)) {
            match.addRevDiscrepencies(dis);
        } else {
            System.out.println("error in parsing discrep !!!!!!!!!!!!");
        }
    }

    /**
     * Positions after the separator's 0-based start index move down by its length; with the
     * separator starting at index 270, a discrepancy at 285 becomes 275.
     */
    private static void resetDisTargetIndex(Discrepancy dis, String hapSeq) {
        int index = hapSeq.indexOf(EXON_SEPERATOR);
        if (index < 0)
            return;
        if (dis.getTargetPosition() > index) {
            dis.setTargetPosition(dis.getTargetPosition() - EXON_SEPERATOR.length());
        }
    }

    /**
     * A pair is unique when exactly one type survived filtering for it; the caller has already
     * checked that the key exists.
     */
    private static boolean isUniqueMatch(Map<String, List<String>> filteredResult, String[] items) {
        String name = items[4].trim().substring(0, items[4].trim().length() - 2);
        if (filteredResult.get(name).size() == 1)
            return true;
        return false;
    }

    /**
     * Decides whether a header belongs to a kept type of its pair, using the same name trimming
     * and strand-dependent type column as updateReadMap.
     */
    private static boolean isInFilteredResult(Map<String, List<String>> filteredResult, String[] items) {
        String name = items[4].trim().substring(0, items[4].trim().length() - 2);
        boolean isRevComp = items[8].trim().equals("C");
        String type = isRevComp ? items[9].trim() : items[8].trim();
        if (filteredResult.containsKey(name) && filteredResult.get(name).contains(type))
            return true;
        return false;
    }

    //all count with 1, only get suche when specify.
    private static Discrepancy generateDiscrepancy(String[] item) {
        // A first field longer than one character gives a count from its third character on, so a
        // field such as "D-4" yields 4. The third field is a base followed by a quality in
        // parentheses, so "A(30)" gives base "A" and quality 30.
        int count = 1;
        if (item[0].trim().length() > 1)
            count = new Integer(item[0].trim().substring(2));
        // indexOf is taken on the untrimmed item, which contains no spaces anyway, since the line
        // was split on whitespace.
        String base = item[2].trim().substring(0, item[2].indexOf("("));
        int qual = new Integer(item[2].trim().substring(item[2].indexOf("(") + 1, item[2].indexOf(")")));

        Discrepancy dis = new Discrepancy(item[0].charAt(0), count, new Integer(item[1]), base, qual, new Integer(
                item[3]), item[4].trim());
        return dis;
    }

    /**
     * Same as the five-argument form but without the separator shift; parseMatchRecord uses it for
     * anchor alignments, whose coordinates need no shifting.
     */
    private static void populateDiscrepency(OneMatch match, String line, String fullName) {
        String[] items = line.trim().split("\\s+");
        if (items[0].charAt(0) != 'S' && items[0].charAt(0) != 'I' && items[0].charAt(0) != 'D')
            return;
        Discrepancy dis = generateDiscrepancy(items);
        if (match.getForwardFullName() != null && match.getForwardFullName().equals(fullName)) {
            match.addForDiscrepencies(dis);
        } else if (match.getReverseFullName() != null && match.getReverseFullName().equals(fullName)) {
            match.addRevDiscrepencies(dis);
        } else {
            System.out.println("error in parsing discrep !!!!!!!!!!!!");
        }
    }

    /**
     * Creates or updates the OneMatch for this read pair under its type and fills the forward or
     * reverse side from the header. For flagged drop-off pairs that have a reverse hit but no
     * forward hit, it synthesizes a short forward hit at the target start, named after the mate,
     * so the pair counts as complete.
     */
    private static OneMatch populateAmatch(File fastaFile, Map<String, Map<String, OneMatch>> result,
            AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes, List<String> DPBdropGroup1Types,
            List<String> DPBdropGroup2Types, String line, Map<String, String> inputSequences, boolean isUnique,
            String locus, Map<String, String> hapSequences) {
        String[] items = line.trim().split("\\s+");
        // The pair key comes from generateName minus two characters, the same derivation as
        // populateAlleleDropOffLog, so the drop-off name lookups below match.
        String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
        String name = thisRead.substring(0, thisRead.length() - 2);
        String fullName = items[4].trim();
        boolean isRevComp = items[8].trim().equals("C");
        String type = isRevComp ? items[9].trim() : items[8].trim();
        if (!result.containsKey(type))
            result.put(type, new HashMap<String, OneMatch>());
        Map<String, OneMatch> matches = result.get(type);
        if (!matches.containsKey(name)) {
            OneMatch aMatch = new OneMatch();
            aMatch.setName(name);
            matches.put(name, aMatch);
        }
        OneMatch aMatch = matches.get(name);
        // The shared flag reflects the most recent header processed for this pair; an earlier
        // mate's value is overwritten.
        if (isUnique) {
            aMatch.setSharedMatch(false);
        } else {
            aMatch.setSharedMatch(true);
        }

        // Complement hits fill the reverse side with target start from field 12 and end from field
        // 11, then shift past the separator for two-exon loci.
        if (isRevComp) {
            aMatch.setReverseExist(true);
            aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
            aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
            aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
            aMatch.setReverseFullName(fullName);
            aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
            aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
            if (locus.indexOf(EXON23) > 0)
                resetTargetIndex(hapSequences.get(type), aMatch, true);
            //add in some symbolic Value for DPB1 DROP OFF reads
            if (alleleDropOffLog.isDPBdropPresent() && alleleDropOffLog.getNamesDPBdrop().contains(name)
                    && DPBdropTypes.contains(type) && !aMatch.isForwardExist()) {
                // Synthesis needs the pair's read group and the type's group to agree; group 1
                // reads only rescue group 1 types, and likewise for group 2.
                if ((alleleDropOffLog.getNamesDPBdropGroup1().contains(name) && DPBdropGroup1Types.contains(type))
                        || (alleleDropOffLog.getNamesDPBdropGroup2().contains(name) && DPBdropGroup2Types
                                .contains(type))) {

                    // The synthesized forward hit spans target 1..30 with score 30; its name swaps
                    // a trailing '1' for '2', or puts '1' for any other last character, so it
                    // differs from the reverse mate's name.
                    aMatch.setForwardScore(30);
                    aMatch.setForwardTargetStart(1);
                    aMatch.setForwardTargetEnd(30);
                    aMatch.setForwardExist(true);
                    aMatch.setForwardFullName(fullName.substring(0, fullName.length() - 1)
                            + (fullName.charAt(fullName.length() - 1) == '1' ? "2" : "1")); //make sure have a different name

                    String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), inputSequences);
                    // The read start is set 12 bases before the stable motif in the mate's
                    // sequence, and the end 29 bases later; if the motif is absent, indexOf
                    // returns -1 and the start becomes -13. A missing mate sequence throws
                    // NullPointerException.
                    aMatch.setForwardStart(forwardSeq.indexOf(DPB1_DROP_STABLE) - 12);
                    aMatch.setForwardEnd(aMatch.getForwardStart() + 29);
                }
            }
            // Checked separately from the DPB1 case, and only when no forward hit exists yet,
            // including one just synthesized above.
            if (alleleDropOffLog.isDRB107Present() && alleleDropOffLog.getNamesDRB07().contains(name)
                    && type.indexOf("DRB1*07") > -1 && !aMatch.isForwardExist()) {
                aMatch.setForwardExist(true);
                aMatch.setForwardScore(alleleDropOffLog.getNameDRB07MoreCoverage().contains(name)
                        && !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
                aMatch.setForwardTargetStart(1);
                aMatch.setForwardTargetEnd(alleleDropOffLog.getNameDRB07MoreCoverage().contains(name)
                        && !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
                aMatch.setForwardFullName(fullName.substring(0, fullName.length() - 1)
                        + (fullName.charAt(fullName.length() - 1) == '1' ? "2" : "1")); //make sure have a different name

                String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), inputSequences);
                // The read start is the DRB1*07 motif index minus 4; with the motif at index 40
                // the span is 36..57, or 36..82 with the extended length.
                aMatch.setForwardStart(forwardSeq.indexOf(DRB1_07_SPECIFIC) - 5 + 1);// get a lower on, close to reverse that point
                if (aMatch.getForwardScore() == DRB1_07_STABLE_SIZE_EXTENSION)
                    aMatch.setForwardEnd(aMatch.getForwardStart() + DRB1_07_STABLE_SIZE_EXTENSION - 1);
                else
                    aMatch.setForwardEnd(aMatch.getForwardStart() + DRB1_07_STABLE_SIZE - 1);
            }
        } else {
            // A real forward hit overwrites any synthesized forward values, but a real forward hit
            // seen first stops synthesis later, so the result depends on header order.
            aMatch.setForwardExist(true);
            aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
            aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
            aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
            aMatch.setForwardFullName(fullName);
            aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
            aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
            if (locus.indexOf(EXON23) > 0)
                resetTargetIndex(hapSequences.get(type), aMatch, false);
        }
        return aMatch;
    }

    /**
     * Shifts both ends of one mate's target span down by the separator length when its start lies
     * past the separator; the other mate is left as it is.
     */
    private static void resetTargetIndex(String hapSeq, OneMatch match, boolean isRevComp) {
        int index = hapSeq.indexOf(EXON_SEPERATOR);
        if (index < 0)
            return;
        if (isRevComp && match.getReverseTargetStart() > index) {
            match.setReverseTargetStart(match.getReverseTargetStart() - EXON_SEPERATOR.length());
            match.setReverseTargetEnd(match.getReverseTargetEnd() - EXON_SEPERATOR.length());
        }
        if (!isRevComp && match.getForwardTargetStart() > index) {
            match.setForwardTargetStart(match.getForwardTargetStart() - EXON_SEPERATOR.length());
            match.setForwardTargetEnd(match.getForwardTargetEnd() - EXON_SEPERATOR.length());
        }

    }

    /**
     * Exact name comparison against the fixed exclusion list.
     */
    private static boolean inExcludingList(String type) {
        for (int i = 0; i < DRB1_07_SPECIFIC23_EXCLUDING.length; i++) {
            if (type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i]))
                return true;
        }
        return false;
    }

    /**
     * Collects pair keys from header lines of a log text, using the same generateName and
     * two-character trim as the scanners.
     */
    private static List<String> addDRB107SpecificReads(String[] log) {
        List<String> names = new ArrayList<String>();
        for (String line : log) {
            if (line.trim().startsWith(">")) {
                String thisRead = ConvertFastaQdataMiSeq.generateName(line.trim().substring(1));
                String name = thisRead.substring(0, thisRead.length() - 2);
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Collects header names, without '>', from a log text, untouched by any name conversion.
     */
    private static List<String> addDPBdropTypes(String[] log) {
        List<String> names = new ArrayList<String>();
        for (String line : log) {
            if (line.trim().startsWith(">")) {
                String name = line.trim().substring(1);
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Aligns one chunk of reads to the reference through bash, sending output to a temporary file
     * the caller deletes. The mask level and minimum match are fixed, while minimum score and
     * penalty come from mp. The exit status is not examined, so a failed run shows up as an empty
     * or partial output file.
     */
    private static File runCrossMatch(File fastaFile, File hapFile, MatchParameters mp) throws Exception {

        File tmpFile = File.createTempFile("out", "txt");
        tmpFile.deleteOnExit();
        // Paths are joined into a shell string unquoted, so a path containing spaces would split
        // into several arguments.
        String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 60 -minscore " + mp.getMatchMinScore()
                + " -discrep_lists "
                + " -penalty " + mp.misPenalty + " " + fastaFile.getAbsolutePath() + " " + hapFile.getAbsolutePath()
                + " > " + tmpFile.getAbsolutePath();

        String[] commandArray = { "bash", "-c", cmd };
        SystemCommand command = new SystemCommand(commandArray, null, false);
        System.out.println("running cross_match...");
        command.makeItSo();
        System.out.println("done cross_match...");
        return tmpFile;
    }

    /**
     * Runs the command and waits for it; an I/O error or interruption ends the whole JVM with
     * status 1. The process output is never read.
     */
    public static void excuteCommand(String[] cmd) {
        String data = null;
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            proc.waitFor();
            proc = null;
        } catch (IOException ioe) {
            System.err.println("an I/O error occurs" + ioe.toString());
            System.exit(1);
        } catch (InterruptedException e) {
            System.err.println("Interrupted waiting for process!");
            System.exit(1);
        }

    }

    /**
     * The image size is fixed at IMAGE_WIDTH by IMAGE_TO_DRAW panels, whatever the exon size; the
     * 555 RGB type stores 5 bits per channel.
     */
    public static BufferedImage initializeBufferedImage(int exonSize) {
        BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT * IMAGE_TO_DRAW,
                BufferedImage.TYPE_USHORT_555_RGB);
        return bufferedImage;
    }

    /**
     * Picks a tick spacing. Divide by powers of ten until the value is at most 10; above 5, use
     * that power of ten; otherwise use the power divided by the smallest even 2j with value times
     * 2j at least 5. For 270: 2.7, j=1, 100/2 = 50. For 546: 5.46, giving 100. For 12: 1.2 needs
     * j=3, giving 10/6.
     */
    public static double getUnit(int length) {
        double num = length;
        if (length <= 5)
            return 1;
        int i = 0;
        while (num > 10) {
            i++;
            num = new Double(length / Math.pow(10, i));
        }
        if (num > 5) {
            return Math.pow(10, i);
        } else {
            int j = 1;
            while (num * j * 2 < 5) {
                j++;
            }
            return Math.pow(10, i) / (new Double(j * 2));
        }
    }

    /**
     * Clears the whole image to white and clips to its bounds before any drawing; antialiasing
     * softens the thin amplicon lines.
     */
    public static Graphics2D initializeGraphics2D(BufferedImage bufferedImage) {

        Graphics2D graphics2D = bufferedImage.createGraphics();
        graphics2D.setBackground(Color.white);
        graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        return graphics2D;
    }

    /**
     * Draws the reference bar for one panel, a vertical mark at each end, "1" plus the type name
     * at the left, the length at the right offset by its digit count times LETTER_WIDTH, and ticks
     * every getUnit bases.
     */
    public static void drawSequence(Map<Integer, Integer> posCount, int exonSize, int count,
            BufferedImage bufferedImage, Graphics2D graphics2D, String hap) {
        int length = exonSize;
        graphics2D.setColor(Color.LIGHT_GRAY);
        int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;
        graphics2D.draw3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
        graphics2D.fill3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
        graphics2D.setColor(Color.BLACK);
        graphics2D.drawLine(1, yBase - IMAGE_SEQUENCE_POSITION, 1,
                bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION
                        + IMAGE_SEQUENCE_BAR_HEIGHT);
        graphics2D.drawString("1 " + hap, 1, yBase - INDEX_POSITION);
        graphics2D.drawLine(bufferedImage.getWidth() - 1, yBase - IMAGE_SEQUENCE_POSITION,
                bufferedImage.getWidth() - 1,
                bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION
                        + IMAGE_SEQUENCE_BAR_HEIGHT);
        graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth() - new Integer(length).toString()
                .length() * LETTER_WIDTH, yBase - INDEX_POSITION);
        // num is how many whole units fit; for 270 bases and unit 50 that is 5 ticks, at 50, 100,
        // 150, 200 and 250.
        double unit = getUnit(exonSize);
        int num = new Double(exonSize / unit).intValue();
        int x = 0;
        String index = null;
        for (int i = 1; i <= num; i++) {
            x = Math.round((new Float((new Double(bufferedImage.getWidth())).doubleValue()
                    / (new Double(length)).doubleValue() * unit * i)).floatValue());
            index = new Integer((new Double(unit * i)).intValue()).toString();
            graphics2D.drawLine(x, yBase - IMAGE_SEQUENCE_POSITION, x,
                    yBase - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
            // The last tick's label is drawn only if at least half a unit remains after it; 270 -
            // 250 = 20 < 25, so "250" is left off next to the end label "270", though its tick is
            // drawn.
            if (i < num || i == num && length - unit * num >= unit / 2) {
                //last one, only draw if distance is > 0.5unit.
                graphics2D.drawString(index, x, yBase - INDEX_POSITION);
            }

        }
    }

    /**
     * Writes the image as JPEG with the first writer ImageIO offers. I/O errors are printed, not
     * thrown, so the caller goes on as if the file were written. The stream is closed and the
     * writer disposed in every case.
     */
    public static void writeImageToFile(BufferedImage bufferedImage, File imageFile) {
        FileImageOutputStream fileImageOutputStream = null;
        ImageWriter imageWriter = null;
        try {
            fileImageOutputStream = new FileImageOutputStream(imageFile);
            // next() throws NoSuchElementException if no JPEG writer is installed; that exception
            // is not caught here.
            imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
            imageWriter.setOutput(fileImageOutputStream);
            imageWriter.write(bufferedImage);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileImageOutputStream != null) {
                try {
                    fileImageOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (imageWriter != null) {
                imageWriter.dispose();
            }
        }
    }

}
