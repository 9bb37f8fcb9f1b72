/*
 * Types short paired reads against every reference FASTA file in a directory and reports which
 * reference types the read pairs support best. Reads are loaded and optionally masked, cut into
 * pieces, and aligned with the external cross_match aligner. Each hit is kept only if its mismatch
 * columns are under a threshold and its type has the highest summed score for that pair. Kept hits
 * become OneMatch pair records per type, which feed coverage statistics, a ranked summary,
 * optional alignment text and optional JPEG panels. Motif scans over the reads must run before
 * alignment parsing, because they decide when populateAmatch invents a missing forward hit for
 * certain DPB1 and DRB1*07 reads.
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
 * Holds no instance state: all methods are static. The per-call collections (the result map, the
 * AlleleDropOffLog and the builders) are handed down the call chain. The static fields below act
 * as shared tuning values for every phase.
 */
public class ParseFastaByHapType7 {

    /**
     * Number of leading read bases replaced by N when masking is on. The same count is the
     * query-position cutoff for ignoring discrepancies and the length of the yellow segment drawn
     * at a read's primer end.
     */
    private static final int PRIMER_SIZE = 18;

    private static final int MIN_HIT = 10;

    /**
     * Substring that marks a hit line in cross_match output: a line counts as a hit only when this
     * text occurs after its first character and the line has at least 12 whitespace-separated
     * fields.
     */
    static String LABEL = "000000";

    /**
     * Suffix of the optional grouping file next to each reference FASTA; it replaces the trailing
     * three characters of the FASTA name.
     */
    static String HAP_AMB_TXT = "-hap-amb.txt";

    /**
     * Depth a position needs, after mismatches are subtracted, to count as well covered. It also
     * divides depth into the single digits printed by outputAlignments.
     */
    static int COVERAGE_CUTOFF = 10;

    /**
     * Number of stacked panels in one image, and also the result count after which summaryResult
     * may stop adding types with uncovered positions.
     */
    static int IMAGE_TO_DRAW = 10;

    /**
     * Height in pixels of one panel; the full image is this times IMAGE_TO_DRAW.
     */
    private static final int IMAGE_HEIGHT = 1000;

    /**
     * Distance up from a panel's bottom edge to the top of the grey sequence bar.
     */
    private static final int IMAGE_SEQUENCE_POSITION = 450;

    private static final int IMAGE_WIDTH = 1000;

    private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;

    /**
     * Vertical offset above the panel bottom for tick labels and the first amplicon row, which
     * sits 4 pixels lower per row index.
     */
    private static final int INDEX_SPACE = 16;

    private static final int INDEX_POSITION = 424;

    /**
     * Pixels reserved per digit when right-aligning the sequence-length label.
     */
    private static final int LETTER_WIDTH = 8;

    /**
     * Pixel height available for depth bars above the sequence bar.
     */
    private static final int DEEPTH_HEIGHT = 400;

    private static final int LABEL_POSITION = 650;

    /**
     * Row limit for amplicons drawn per panel; orgnizeMatches and drawAmplicons both test against
     * it.
     */
    private static final int AMPLICON_TO_DRAW = 100;

    private static final int AMPLICON_HEIGHT = 400;

    /**
     * Read motif used by populateAlleleDropOffLog to flag DRB1*07 reads, and located again in the
     * mate read by populateAmatch to place the invented forward hit.
     */
    private static String DRB1_07_SPECIFIC = "TTCCTGTGGCAGGG";

    private static String DPB1_DROP_SPECIFIC = "GTG.ACCAGTT";

    /**
     * Three read motifs; a read holding any one of them is recorded as a DPB1 drop read, and
     * reference types holding any one are recorded as drop types.
     */
    private static String DPB1_DROP_CASE1 = "GTGTACCAGTT";

    private static String DPB1_DROP_CASE2 = "GTGCACCAGTT";

    private static String DPB1_DROP_CASE3 = "GTGGACCAGTT";

    /**
     * Motif searched in the mate read to set the invented DPB1 forward hit's read start, 12 bases
     * before the motif.
     */
    private static String DPB1_DROP_STABLE = "CCAGTT";

    /**
     * Group motifs: a pair joins a group when its read holds the motif, and a reference type joins
     * group 1 or, failing that, group 2. A forward hit is invented only when pair and type share a
     * group.
     */
    private static String DPB1_DROP_GROUP1 = "CGTGTACCAGTT";

    private static String DPB1_DROP_GROUP2 = "CGTGCACCAGTT";

    private static String DPB1_DROP_SPECIAL1 = "AGTGTACCAGTT";

    private static String DPB1_DROP_SPECIAL2 = "CGTGGACCAGTT";

    /**
     * Number of flagged reads that must be strictly exceeded before a drop-off flag is set.
     */
    private static final int COUNT_CUTOFF = 25;

    /**
     * Target length of the invented DRB1*07 forward hit in the ordinary case; the EXTENSION value
     * is used when the pair also holds both extra motifs below and the type is not in the
     * exclusion list.
     */
    private static final int DRB1_07_STABLE_SIZE = 22;

    private static String DRB1_07_SPECIFIC2 = "AAGTATAAGTGTCATTT";

    private static String DRB1_07_SPECIFIC3 = "TTCAACGGG";

    private static final int DRB1_07_STABLE_SIZE_EXTENSION = 47;

    /**
     * Type names that always receive the shorter invented forward hit, even when the pair
     * qualifies for the extension.
     */
    private static final String[] DRB1_07_SPECIFIC23_EXCLUDING = new String[]{"DRB1*07:22", "DRB1*07:01:02", "DRB1*07:21"};

    /**
     * Row limit for the per-locus table written by output.
     */
    private static final int RESULT_NUM_OUTPUT = 20;

    private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT = 5;

    private static final boolean INCLUDE_BRIDGE_READS = true;

    /**
     * Target position that divides hits for isMatchWithinBoundary: a hit passes when both ends
     * fall on the same side of it.
     */
    private static final int EXON_BOUNDARY = 270;

    /**
     * Line count per piece handed to the split command.
     */
    private static final int PARTITION_SIZE = 10000;

    /**
     * When true, addInDiscrepenies drops discrepancies within the first PRIMER_SIZE query bases,
     * so masked primer bases neither lower depth nor count as mismatches.
     */
    private static final boolean INGNORE_MISMATCH_AT_PRIMER_SITE = true;

    /**
     * Expects twelve positional arguments: read FASTA, reference directory, table output file,
     * image directory, sample name, mismatch limit, penalty, minimum score, read length and three
     * booleans (print alignments, mask primers, draw images). Any missing or unparsable argument
     * ends the run with an exception before work starts.
     */
    public static void main(String[] args) throws Exception {
        File fastaFile = new File(args[0]);

        File hapTypeRoot = new File(args[1]);

        File outputFile = new File(args[2]);

        File outputImageDir = new File(args[3]);

        String name = new String(args[4]);

        double mismatchAllowed = new Double(args[5]);

        int misPenalty = new Integer(args[6]).intValue();

        int matchMinScore = new Integer(args[7]).intValue();

        int readSize = new Integer(args[8]).intValue();

        boolean alignType = new Boolean(args[9]).booleanValue();

        boolean isPrimerMaskOff = new Boolean(args[10]).booleanValue();

        boolean drawImage = new Boolean(args[11]).booleanValue();

        // Gathers the run settings into one object that every later phase reads instead of taking
        // separate parameters.
        MatchParameters mp = new MatchParameters();
        mp.setMismatchAllowed(mismatchAllowed);
        mp.setMatchMinScore(matchMinScore);
        mp.setMisPenalty(misPenalty);
        mp.setReadSize(readSize);
        mp.setAlignType(alignType);
        mp.setPrimerMaskOff(isPrimerMaskOff);
        mp.setDrawImage(drawImage);

        StringBuilder result = new StringBuilder();
        long start = System.currentTimeMillis();
        // The per-type table goes to outputFile; the per-sample summary collected in result is
        // printed to standard output.
        startType(fastaFile, hapTypeRoot, outputFile, outputImageDir, name, result, mp);

        System.out.println(result.toString());
    }

    /**
     * Reads and masks the input once, then handles each reference file ending in "fa" in turn. For
     * each it sets drop-off flags, applies hap grouping, aligns and parses, and appends the table
     * section to builder. Only after all references are done is builder written to outputFile, so
     * a failure midway leaves the file unwritten.
     */
    public static void startType(File fastaFile, File hapTypeRoot, File outputFile, File outputImageDir, String name, StringBuilder resultSummary, MatchParameters mp) throws Exception {
        // Prints the JVM's reserved heap in GiB (bytes divided by 2 to the 30th).
        System.out.println("memory usage 000: " + ((double)Runtime.getRuntime().totalMemory() / (double)1073741824));

        Map<String, String> inputSequences = new HashMap<String, String>();

        // inputSequences is filled here and keyed by read header without the '>'; later steps look
        // up mate sequences in it by full read name.
        File newFasta = getSequenceFromFastaAndMaskPrimer(fastaFile, inputSequences, mp.isPrimerMaskOff());

        StringBuilder builder = new StringBuilder();

        // listFiles order is not defined, so reference files may be processed in any order; each
        // iteration only appends to the shared builders.
        for (File hapFile : hapTypeRoot.listFiles()) {
            if (hapFile.getName().endsWith("fa")) {
                long startTime = System.currentTimeMillis();
                System.out.println("memory usage start haptype: " + ((double)Runtime.getRuntime().totalMemory() / (double)1073741824));

                // A new log per reference file, so drop-off flags found for one locus never carry
                // over to another.
                AlleleDropOffLog alleleDropOffLog = new AlleleDropOffLog();

                // Only DPB1-exon2 and DRB1345-exon2 references trigger the motif scan; for others
                // the log stays empty and no forward hit is ever invented.
                if (hapFile.getName().startsWith("DPB1-exon2") || hapFile.getName().startsWith("DRB1345-exon2")) {
                    populateAlleleDropOffLog(inputSequences, alleleDropOffLog, hapFile.getName());
                }

                // Strips the last three characters of the FASTA name, e.g. "DPB1-exon2.fa" gives
                // "DPB1-exon2-hap-amb.txt".
                File hapAmbFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length() - 3) + HAP_AMB_TXT);
                Map<String, String> hapNames = new HashMap<String, String>();
                if (hapAmbFile.exists()) {
                    System.out.println("parse hap amb file " + hapAmbFile.getName());
                    populateHapAmbNames(hapNames, hapAmbFile);
                }

                builder.append("\n---------" + hapFile.getName());
                resultSummary.append("\n");

                // The aligner runs against this regrouped copy, so hit type names are group names
                // where the grouping file applies.
                File tmpFile = organizeFastaByHap(hapNames, hapFile);

                tmpFile.deleteOnExit();

                // sequences is keyed the same way as the type names cross_match reports, and
                // output looks up each hit type in it for its length, so the two maps must agree.
                Map<String, String> sequences = SummarizeTypingResult.organizeSequenceFromFasta(hapNames, hapFile);

                List<String> DPBdropTypes = new ArrayList<String>();
                List<String> DPBdropGroup1Types = new ArrayList<String>();
                List<String> DPBdropGroup2Types = new ArrayList<String>();
                // Drop types are gathered only when enough drop reads were seen; otherwise the
                // lists stay empty and populateAmatch cannot invent DPB1 forward hits.
                if (alleleDropOffLog.isDPBdropPresent()) {
                    gatherDPB1DropTypes(sequences, DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types);
                }

                String[] fastaContent = FileManager.readTextFile(tmpFile).split("\n");

                // Takes the second line of the regrouped FASTA, the sequence of the first record,
                // as the exon length for this locus; this assumes single-line sequences.
                int exonSize = fastaContent[1].trim().length();

                builder.append(" exon size=" + exonSize + "\n");

                builder.append("Hap Type" + "\t" + "#Pairs Support Match" + "\t" + "#Pairs Perfect Match" + "\t"
                        + "Average Amplicon Size" + "\t" + "#Positions w >=8x Coverage" + "\t"
                        + "Positions w >30% mismatch" + "\t"
                        + "#Pairs Completely Cover Exon" + "\t" + "index" + "\n");

                // Image name is the sample, a dash, and the reference file name up to its first
                // dot, e.g. sample "S1" and "DQA1-exon2.fa" give "S1-DQA1-exon2.jpg".
                File outputImage = new File(outputImageDir, name + "-" + hapFile.getName().split("\\.")[0] + ".jpg");

                System.out.println("memory usage 1 before cross_match: " + ((double)Runtime.getRuntime().totalMemory() / (double)1073741824));

                // Returns type name mapped to pair name mapped to that pair's merged forward and
                // reverse hits, gathered over all input pieces.
                Map<String, Map<String, OneMatch>> result = getCrossMatchRecords(newFasta, tmpFile, mp, alleleDropOffLog, DPBdropTypes,
                        DPBdropGroup1Types, DPBdropGroup2Types, inputSequences, hapFile.getName());

                System.out.println("memory usage 2 after cross_match: " + ((double)Runtime.getRuntime().totalMemory() / (double)1073741824));

                // Round 0 counts only pairs with both mates aligned; round 1 would count pairs
                // with either mate aligned.
                boolean needMoreTyping = output(result, hapFile, 0, builder, exonSize, outputImage, resultSummary, hapFile.getName(), name, inputSequences, sequences, mp, alleleDropOffLog);

                // Reruns output in round 1 over the same hits; it writes a second table section
                // and a second set of summary rows, and redraws the same image file.
                if (needMoreTyping) {
                    builder.append("******* further typing based on single direction match \n");
                    output(result, hapFile, 1, builder, exonSize, outputImage, resultSummary, hapFile.getName(), name, inputSequences, sequences, mp, alleleDropOffLog);

                }

                logMethodTime("Done this type ...", System.currentTimeMillis() - startTime);

                System.out.println("memory usage end haptype: " + ((double)Runtime.getRuntime().totalMemory() / (double)1073741824));
            }
        }

        // Writes every locus section at once, after the loop.
        FileManager.writeTextFile(outputFile, builder.toString(), true);
    }

    /**
     * Scans every input read for locus-specific motifs and records the pair names of matching
     * reads in the log. The flags that populateAmatch tests are set only when more than
     * COUNT_CUTOFF reads matched, so a few stray reads never trigger invented hits.
     */
    private static void populateAlleleDropOffLog(Map<String, String> sequences, AlleleDropOffLog alleleDropOffLog, String hapName) {
        String sequence = null;
        for (String read : sequences.keySet()) {

            sequence = sequences.get(read);

            if (hapName.startsWith("DPB1-exon2")) {
                if (sequence.indexOf(DPB1_DROP_CASE1) > -1 || sequence.indexOf(DPB1_DROP_CASE2) > -1 || sequence.indexOf(DPB1_DROP_CASE3) > -1) {
                    // Names are passed through generateName and lose their last two characters,
                    // giving the same pair key populateAmatch builds, so both mates of a pair map
                    // to one entry.
                    String thisRead = ConvertFastaQdataMiSeq.generateName(read);
                    String name = thisRead.substring(0, thisRead.length() - 2);
                    alleleDropOffLog.addNamesDPBdrop(name);

                    // Group and special tests are independent, so one read can join several of
                    // these lists.
                    if (sequence.indexOf(DPB1_DROP_GROUP1) > -1) {
                        alleleDropOffLog.addNamesDPBdropGroup1(name);
                    }

                    if (sequence.indexOf(DPB1_DROP_GROUP2) > -1) {
                        alleleDropOffLog.addNamesDPBdropGroup2(name);
                    }

                    if (sequence.indexOf(DPB1_DROP_SPECIAL1) > -1) {
                        alleleDropOffLog.addNamesDPBdropSpecial1(name);
                    }

                    if (sequence.indexOf(DPB1_DROP_SPECIAL2) > -1) {
                        alleleDropOffLog.addNamesDPBdropSpecial2(name);
                    }

                }

            } else if (hapName.startsWith("DRB1345-exon2")) {
                if (sequence.indexOf(DRB1_07_SPECIFIC) > -1) {
                    String thisRead = ConvertFastaQdataMiSeq.generateName(read);
                    String name = thisRead.substring(0, thisRead.length() - 2);
                    alleleDropOffLog.addNamesDRB07(name);
                    // A DRB1*07 read goes on the extended list only if it holds both extra motifs
                    // as well.
                    if ((sequence.indexOf(DRB1_07_SPECIFIC2) > -1) && (sequence.indexOf(DRB1_07_SPECIFIC3) > -1)) {
                        alleleDropOffLog.addNameDRB07MoreCoverage(name);
                    }
                }

            }

        }

        // Example: 26 drop reads set the DPB1 flag, while 25 do not.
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
     * Copies the input FASTA to a temp file, replacing each read's first PRIMER_SIZE bases with N
     * when masking is on, and fills inputSequences with the same text. Each header must be
     * followed by exactly one sequence line: the line after a header is always taken as its
     * sequence.
     */
    private static File getSequenceFromFastaAndMaskPrimer(File fastaFile, Map<String, String> inputSequences, boolean isPrimerMaskOff) throws Exception {
        File tmpFile = File.createTempFile("seq", "fa");
        tmpFile.deleteOnExit();
        StringBuilder builder = new StringBuilder();
        String[] sequences = FileManager.readTextFile(fastaFile).split("\n");
        // Stops one line short so sequences[i + 1] always exists; a header on the last line is
        // skipped.
        for (int i = 0; i < sequences.length - 1; i++) {
            String line = sequences[i].trim();
            if (sequences[i].startsWith(">")) {
                builder.append(line);
                builder.append("\n");
                // A read shorter than PRIMER_SIZE makes maskOffPrimerSite throw, ending the run.
                builder.append(isPrimerMaskOff ? maskOffPrimerSite(PRIMER_SIZE, sequences[i + 1].trim()) : sequences[i + 1].trim());
                builder.append("\n");
                // The key drops only the leading '>', so it is the full read name cross_match
                // reports in column 4.
                inputSequences.put(sequences[i].trim().substring(1), isPrimerMaskOff ? maskOffPrimerSite(PRIMER_SIZE, sequences[i + 1].trim()) :
                        sequences[i + 1].trim());
            }
        }

        System.out.println("input size=" + inputSequences.size());

        FileManager.writeTextFile(tmpFile, builder.toString(), true);

        return tmpFile;
    }

    /**
     * Splits the reads, runs cross_match on each piece against the reference, filters hits per
     * pair and merges them into one result map. Pieces are processed one after another and all
     * write into the same map, so a pair seen in several pieces still ends up in one OneMatch per
     * type.
     */
    private static Map<String, Map<String, OneMatch>> getCrossMatchRecords(File fastaFile, File hapFile, MatchParameters mp, AlleleDropOffLog alleleDropOffLog,
                                                                           List<String> DPBdropTypes, List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types,
                                                                           Map<String, String> inputSequences, String name) throws Exception {
        Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();

        // Pieces come from the shell split command; if it fails, no piece matches the prefix and
        // the result stays empty.
        List<File> splitedFiles = splitFile(fastaFile);

        System.out.println("split into " + splitedFiles.size());

        long startTime = System.currentTimeMillis();

        // Filtering chooses best types per pair from the hits within this piece only.
        for (File smallFile : splitedFiles) {
            File matchResult = runCrossMatch(smallFile, hapFile, mp);

            Map<String, List<String>> filteredResult = filterResult(matchResult, mp, name);

            System.out.println("done filteredResult... " + filteredResult.size());

            // ParseResult rereads the same cross_match output and keeps only hits whose pair and
            // type survived filterResult.
            ParseResult(result, matchResult, filteredResult, alleleDropOffLog, DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types, smallFile, inputSequences);

            System.out.println("done ParseResult...");
        }

        // Pieces are deleted only after all are parsed; the cross_match outputs are temp files
        // removed when the JVM exits.
        for (File smallFile : splitedFiles) {
            smallFile.delete();
        }

        logMethodTime("Done crossmatch and parsing ...", System.currentTimeMillis() - startTime);

        return result;
    }

    /**
     * Calls the shell split command to write pieces next to the input file, named by the input
     * name plus "sp", then lists the directory to find them.
     */
    private static List<File> splitFile(File fastaFile) {
        List<File> splitedFiles = new ArrayList<File>();
        String namePrefix = fastaFile.getName() + "sp";
        // The input is split every PARTITION_SIZE lines. This is an even number, so headers and
        // sequences stay together. Pieces are found again by the prefix given to split.
        String cmd = "split -l " + PARTITION_SIZE + " " + fastaFile.getAbsolutePath() + " " + namePrefix;
        String[] commandArray2 = new String[]{"bash", "-c", cmd};
        SystemCommand command = new SystemCommand(commandArray2, fastaFile.getParentFile(), true);
        command.makeItSo();
        System.out.println(cmd + " " + command.getExitValue());

        // Any other file in that directory starting with the same prefix would be taken as a piece
        // too.
        for (File file : fastaFile.getParentFile().listFiles()) {
            if (file.getName().startsWith(namePrefix)) {
                splitedFiles.add(file);
            }
        }

        return splitedFiles;
    }

    /**
     * Returns a string of the same length: PRIMER_SIZE N's followed by the rest. Example: size 18
     * on a 150-base read keeps bases 19 to 150 behind 18 N's.
     */
    private static String maskOffPrimerSite(int primerSize, String originalSeq) {
        String nString = "";
        for (int i = 0; i < primerSize; i++) {
            nString += "N";
        }
        return nString + originalSeq.substring(primerSize);
    }

    /**
     * Shows an elapsed time by loading the milliseconds into a Calendar, shifting it back four
     * hours and printing its hour, minute and second fields; the hour printed depends on the
     * default time zone.
     */
    protected static void logMethodTime(String message, long time) {
        Calendar deltaCalendar = Calendar.getInstance();
        deltaCalendar.setTimeInMillis(time);
        deltaCalendar.add(Calendar.HOUR, -4);
        System.out.println(message + deltaCalendar.get(Calendar.HOUR) + ":" + deltaCalendar.get(Calendar.MINUTE) + ":"
                + deltaCalendar.get(Calendar.SECOND));
    }

    /**
     * Sorts reference types by the same motifs used for reads: any case motif puts a type in the
     * drop list, and the group 1 motif takes priority over the group 2 motif, so a type joins at
     * most one group.
     */
    private static void gatherDPB1DropTypes(Map<String, String> sequences, List<String> DPBdropTypes, List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types) {
        for (String name : sequences.keySet()) {
            String seq = sequences.get(name);
            if (seq.indexOf(DPB1_DROP_CASE1) > -1 || seq.indexOf(DPB1_DROP_CASE2) > -1 || seq.indexOf(DPB1_DROP_CASE3) > -1) {
                DPBdropTypes.add(name);
            }

            if (seq.indexOf(DPB1_DROP_GROUP1) > -1) {
                DPBdropGroup1Types.add(name);
            } else if (seq.indexOf(DPB1_DROP_GROUP2) > -1) {
                DPBdropGroup2Types.add(name);
            }
        }
    }

    /**
     * Reads one cross_match output line by line and returns, for each pair name, the types with
     * the highest summed score among hits that pass the mismatch limit. Pairs whose hits all fail
     * the limit are absent from the result.
     */
    private static Map<String, List<String>> filterResult(File matchResult, MatchParameters mp, String name) throws Exception {
        Map<String, Map<String, Integer>> readsMap = new HashMap<String, Map<String, Integer>>();

        BufferedReader indexReader = new BufferedReader(new FileReader(matchResult));
        int lineCount = 0;
        try {
            String line;
            while ((line = indexReader.readLine()) != null) {

                lineCount++;

                // Hit lines are recognised by LABEL plus a field count of at least 12; discrepancy
                // and other lines are ignored here.
                if (line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12) {
                    // this is a new read match info
                    String[] items = line.trim().split("\\s+");
                    // Columns 1 to 3 of the hit line are summed and compared with the limit.
                    if (misMatchBelowThreshHold(Double.valueOf(items[1]), Double.valueOf(items[2]),
                            Double.valueOf(items[3]), mp.getMismatchAllowed(), name)) {
                        updateReadMap(readsMap, items);
                    }
                }

            }

        } finally {
            indexReader.close();
        }

        // Every pair in readsMap has at least one type with a score, so getBestMatchingTypes never
        // sees an empty map here.
        Map<String, List<String>> readsMatches = new HashMap<String, List<String>>();

        for (String readName : readsMap.keySet()) {
            readsMatches.put(readName, getBestMatchingTypes(readsMap.get(readName)));
        }

        return readsMatches;
    }

    /**
     * Groups types by score and returns every type tied at the top. Example: {A=195, B=100, C=195}
     * returns A and C in map order. An empty map would fail on num[-1].
     */
    private static List<String> getBestMatchingTypes(Map<String, Integer> allMap) {
        Map<Integer, List<String>> mapByScore = new HashMap<Integer, List<String>>();

        for (String type : allMap.keySet()) {
            if (!mapByScore.containsKey(allMap.get(type))) {
                mapByScore.put(allMap.get(type), new ArrayList<String>());
            }
            mapByScore.get(allMap.get(type)).add(type);
        }

        List<String> results = new ArrayList<String>();
        // Keys are Integers, so Arrays.sort orders the array by natural integer order and the last
        // entry is the maximum.
        Object[] num = mapByScore.keySet().toArray();
        Arrays.sort(num);

        results.addAll(mapByScore.get(num[num.length - 1]));

        return results;

    }

    /**
     * Adds a hit's score (column 0) to the running total for its pair and type, so a pair whose
     * two mates both hit type A scores the sum of both mates' hits.
     */
    private static void updateReadMap(Map<String, Map<String, Integer>> readsMap, String[] items) {
        // The pair key is the raw column-4 name minus its last two characters, with no
        // generateName step.
        String name = items[4].trim().substring(0, items[4].trim().length() - 2);

        // for a reverse-complement hit the type name is one column further
        boolean isRevComp = items[8].trim().equals("C");

        String type = isRevComp ? items[9].trim() : items[8].trim();

        Integer score = Integer.valueOf(items[0].trim());

        if (!readsMap.containsKey(name)) {
            readsMap.put(name, new HashMap<String, Integer>());
        }

        if (!readsMap.get(name).containsKey(type)) {
            readsMap.get(name).put(type, 0);
        }

        // Example: mate 1 scores 100 and mate 2 scores 95 on the same type, giving 195 for the
        // pair on that type.
        int newScore = readsMap.get(name).get(type) + score;
        readsMap.get(name).put(type, newScore);
    }

    /**
     * Compares the first hit line of each list: returns false when the second's summed columns 1
     * to 3 exceed the first's, and true otherwise.
     */
    private static boolean diffOnlyByBoundary(List<String> list, List<String> list2) {
        String[] items1 = list.get(0).trim().split("\\s+");
        String[] items2 = list2.get(0).trim().split("\\s+");

        int start1 = 0;
        int end1 = 0;
        int start2 = 0;
        int end2 = 0;
        // For complement hits the target start and end sit in columns 12 and 11; for forward hits
        // they sit in columns 9 and 10.
        boolean isRevComp = items1[8].trim().equals("C");
        double dis1 = Double.valueOf(items1[1]) + Double.valueOf(items1[2]) + Double.valueOf(items1[3]);
        double dis2 = Double.valueOf(items2[1]) + Double.valueOf(items2[2]) + Double.valueOf(items2[3]);
        if (dis2 > dis1) {
            return false;
        }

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
     * Returns true as soon as one hit in the list has both target ends on the same side of
     * EXON_BOUNDARY. Example: a hit spanning 200 to 260 passes, while 250 to 300 does not.
     */
    private static boolean isMatchWithinBoundary(List<String> list) {
        for (String line : list) {
            String[] items = line.trim().split("\\s+");
            boolean isRevComp = items[8].trim().equals("C");
            int start = 0;
            int end = 0;
            if (isRevComp) {
                start = Integer.valueOf(items[12].trim());
                end = Integer.valueOf(items[11].trim());
            } else {
                start = Integer.valueOf(items[9].trim());
                end = Integer.valueOf(items[10].trim());
            }
            if ((start > EXON_BOUNDARY && end > EXON_BOUNDARY) || (start <= EXON_BOUNDARY && end <= EXON_BOUNDARY)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes a copy of a reference FASTA in which records named in hapAmbNames are renamed to
     * their group name, and only the first record met for each group is kept. Records outside any
     * group pass through unchanged. Each header must be followed by one sequence line.
     */
    public static File organizeFastaByHap(Map<String, String> hapAmbNames, File fastaFile) throws Exception {
        File tmpFn = File.createTempFile("seq", "fasta");
        tmpFn.deleteOnExit();

        StringBuilder builder = new StringBuilder();
        List<String> existAmbTypes = new ArrayList<String>();
        String[] lines = FileManager.readTextFile(fastaFile).split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0) {
                continue;
            }

            if (lines[i].trim().startsWith(">")) {
                String name = lines[i].trim().substring(1);
                // Reads the next line as the sequence; a header on the file's last line would
                // throw.
                String sequence = lines[i + 1].trim();
                if (!hapAmbNames.containsKey(name)) {
                    builder.append(lines[i].trim()).append("\n");
                    builder.append(sequence).append("\n");
                } else {
                    String gname = hapAmbNames.get(name);
                    // A linear list check; later members of an already written group are dropped
                    // along with their sequences.
                    if (!existAmbTypes.contains(gname)) {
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
     * Each nonblank line lists a group name followed by member names; every member maps to the
     * group. If a member appears on several lines, the last line wins.
     */
    public static void populateHapAmbNames(Map<String, String> hapNames, File hapAmbFile) {
        for (String line : FileManager.readTextFile(hapAmbFile).split("\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            String[] items = line.trim().split("\\s+");
            String gname = items[0].trim();
            for (int k = 1; k < items.length; k++) {
                hapNames.put(items[k].trim(), gname);
            }
        }
    }

    /**
     * Builds statistics per type from the parsed pairs, writes summary rows, optional alignments
     * and an optional image, then appends up to RESULT_NUM_OUTPUT table rows ranked by
     * well-covered positions. The table rows and summary rows are ranked differently: the table by
     * well-covered position count, the summary by uncovered count and pair support.
     */
    private static boolean output(Map<String, Map<String, OneMatch>> result, File hapFile, int roundNum, StringBuilder builder,
                                  int exonSize, File outputImage, StringBuilder resultSummary, String locus, String sample,
                                  Map<String, String> inputSequences, Map<String, String> sequences, MatchParameters mp, AlleleDropOffLog alleleDropOffLog) {
        Map<Integer, List<String>> orgnizedTypes = new HashMap<Integer, List<String>>();

        Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();

        Map<String, MatchStatistics> matchStatisticsList = new HashMap<String, MatchStatistics>();

        for (String type : result.keySet()) {
            Map<String, OneMatch> matches = result.get(type);

            List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();

            int count = 0;
            int perfectCount = 0;
            int bridgeCount = 0;

            for (OneMatch match : matches.values()) {
                // Round 0 keeps only pairs where both mates aligned to this type.
                if (roundNum == 0 && match.isForwardExist() && match.isReverseExist()) {
                    effectiveMatches.add(match);
                    count++;

                    // A perfect pair has no parsed discrepancy on either mate; invented forward
                    // hits carry none, so they never lower this count.
                    if (match.getForDiscrepencies().size() == 0 && match.getRevDiscrepencies().size() == 0) {
                        perfectCount++;
                    }

                    // Bridge count: forward target start in 101 to 149 and reverse target end in
                    // 401 to 449, both bounds exclusive.
                    if (match.getForwardTargetStart() > 100 && match.getForwardTargetStart() < 150 && match.getReverseTargetEnd() > 400
                            && match.getReverseTargetEnd() < 450) {
                        bridgeCount++;
                    }

                } else if (roundNum > 0 && (match.isForwardExist() || match.isReverseExist())) {
                    // Later rounds keep a pair when either mate aligned.
                    effectiveMatches.add(match);
                    count++;
                }
            }
            // Types with no qualifying pair get no statistics and are left out of every report.
            if (count > 0) {
                effectiveMatchesByType.put(type, effectiveMatches);
                // Uses the reference sequence length as the coverage range; a type missing from
                // sequences would throw here.
                matchStatisticsList.put(type, fillMatchStatistics(effectiveMatches, sequences.get(type).length(), roundNum));
                matchStatisticsList.get(type).setNumPairsSupport(count);
                matchStatisticsList.get(type).setNumPairsPerfect(perfectCount);
                matchStatisticsList.get(type).setBridgeCount(bridgeCount);

                // Types are bucketed by their count of well-covered positions for the ranked table
                // below.
                int firmPosCount = matchStatisticsList.get(type).getNumPosGoodCoverage();
                if (!orgnizedTypes.containsKey(firmPosCount)) {
                    orgnizedTypes.put(firmPosCount, new ArrayList<String>());
                }

                orgnizedTypes.get(firmPosCount).add(type);
            }
        }

        // summaryResult decides which types are reported and in what order; the alignments and
        // image follow that same order.
        List<String> outputTypes = summaryResult(resultSummary, matchStatisticsList, exonSize, locus, sample, alleleDropOffLog, sequences);

        if (mp.isAlignType() && outputTypes.size() > 0) {
            outputAlignments(outputTypes, sequences, matchStatisticsList, locus, resultSummary);
        }

        if (mp.isDrawImage()) {
            int imageCount = 0;
            BufferedImage bufferedImage = initializeBufferedImage(exonSize);
            Graphics2D graphics2D = initializeGraphics2D(bufferedImage);

            for (String t : outputTypes) {
                // Stops once imageCount has passed IMAGE_TO_DRAW; each drawn type takes the panel
                // numbered by imageCount.
                if (imageCount > IMAGE_TO_DRAW) {
                    break;
                }

                drawImage(t, matchStatisticsList.get(t), effectiveMatchesByType.get(t), 0, sequences.get(t).length(),
                        bufferedImage, graphics2D, imageCount, inputSequences, sequences, mp);
                imageCount++;
            }

            writeImageToFile(bufferedImage, outputImage);

        }

        // Bucket keys sorted ascending and walked from the end, so types with the most
        // well-covered positions come first.
        Object[] num = orgnizedTypes.keySet().toArray();
        Arrays.sort(num);

        int outputCount = 0;

        for (int i = num.length - 1; i >= 0; i--) {
            int c = (Integer) num[i];
            // Stops at RESULT_NUM_OUTPUT rows, and also on meeting a bucket holding more than that
            // many types, so a large tie produces no rows from that bucket onward.
            if (outputCount >= RESULT_NUM_OUTPUT || orgnizedTypes.get(c).size() > RESULT_NUM_OUTPUT) {
                break;
            }
            for (String t : orgnizedTypes.get(c)) {
                // Types backed by fewer than 10 pairs are skipped and take no row number.
                if (matchStatisticsList.get(t).getNumPairsSupport() < 10) {
                    continue;
                }

                // Round 0 rows hold support and perfect-pair counts to match the header; later
                // rounds put the well-covered position count in their place.
                if (roundNum == 0) {
                    String info = t + "\t" + matchStatisticsList.get(t).getNumPairsSupport()
                            + "\t" + matchStatisticsList.get(t).getNumPairsPerfect();
                    builder.append(info);
                    builder.append(getStatistics(matchStatisticsList.get(t)));
                    builder.append("\t" + (outputCount + 1));
                    builder.append("\n");
                    outputCount++;
                } else {
                    String info = t + "\t" + c;
                    builder.append(info);
                    builder.append(getStatistics(matchStatisticsList.get(t)));
                    builder.append("\t" + (outputCount + 1));
                    builder.append("\n");
                    outputCount++;
                }

            }

        }

        return false;
    }

    /**
     * True when both mates aligned, the forward target start lies in 101 to 199, the reverse
     * target end in 401 to 499, and the reverse hit starts after the forward hit ends.
     */
    private static boolean isBridgingReads(OneMatch match) {
        if (match.isForwardExist() && match.isReverseExist() && match.getForwardTargetStart() > 100 && match.getForwardTargetStart() < 200
                && match.getReverseTargetEnd() > 400 && match.getReverseTargetEnd() < 500 && match.getReverseTargetStart() > match.getForwardTargetEnd()) {
            return true;
        }
        return false;
    }

    /**
     * Draws one type's panel in three layers, all placed by imageCount: the position bar with
     * ticks, depth bars with a text label, and up to AMPLICON_TO_DRAW read pairs with mismatch
     * ticks.
     */
    private static void drawImage(String hap, MatchStatistics matchStatistics, List<OneMatch> list, int rountNum, int exonSize,
                                  BufferedImage bufferedImage, Graphics2D graphics2D, int imageCount, Map<String, String> inputSequences,
                                  Map<String, String> sequences, MatchParameters mp) {

        // The label repeats the pair count, well-covered position count, questioned positions and
        // complete-cover count from the statistics.
        String label = " Support Reads Pairs =" + matchStatistics.getNumPairsSupport();
        label += ", #pos with >= 8x coverage =" + matchStatistics.getNumPosGoodCoverage() + " ";
        label += ", pos with >30% mismatch =" + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()) + " ";
        label += ", number of pairs complete covered exon =" + matchStatistics.getNumPairsCompletelyCoverExon();

        drawSequence(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D, hap);

        drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D, label);

        drawAmplicons(list, exonSize, imageCount, bufferedImage, graphics2D, inputSequences,
                sequences.get(hap), mp);

    }

    /**
     * Appends an alignment view to the summary. The first sequence the map yields serves as the
     * anchor; each reported type follows as a row of '-' where it agrees with the anchor and its
     * own base where it differs. A second block prints one coverage digit per position for each
     * type.
     */
    private static void outputAlignments(List<String> outputTypes, Map<String, String> sequences, Map<String, MatchStatistics> matchStatisticsList, String locus,
                                         StringBuilder resultSummary) {
        resultSummary.append("\n");
        String anchorName = null;
        String anchor = null;
        // sequences is a HashMap, so the anchor is whichever entry its iteration yields first, not
        // a chosen reference.
        for (String name : sequences.keySet()) {
            anchorName = name;
            anchor = sequences.get(name);
            break;
        }
        resultSummary.append(anchorName).append("\t").append(anchor).append("\n");

        for (String type : outputTypes) {
            String seq = sequences.get(type);
            resultSummary.append(type).append("\t");

            for (int i = 0; i < anchor.length(); i++) {
                // DQA1-exon2 types holding neither DQA1*01 nor DQA1*03 are drawn with a
                // three-column gap: columns 152 to 154 print '.', and from column 155 on the
                // type's base i-3 is set under anchor column i.
                if (locus.indexOf("DQA1-exon2") >= 0 && isSpecialDQA1exon2Type(type)) {
                    if (i < 152) {
                        if (seq.charAt(i) == anchor.charAt(i)) {
                            resultSummary.append("-");
                        } else {
                            resultSummary.append(seq.charAt(i));
                        }
                    } else if (i < 152 || i > 154) {
                        if (i > 154) {
                            // The row ends once i-3 runs past the type's sequence. Example: a
                            // sequence of 263 bases stops printing at i = 266.
                            if (i >= seq.length() + 3) {
                                break;
                            }
                            // Example: anchor column 160 shows the type's base at index 157.
                            if (seq.charAt(i - 3) == anchor.charAt(i)) {
                                resultSummary.append("-");
                            } else {
                                resultSummary.append(seq.charAt(i - 3));
                            }
                        }

                    } else {
                        resultSummary.append(".");
                    }

                } else {

                    // Rows stop at the shorter of anchor and type, so a shorter type leaves its
                    // row short.
                    if (i >= seq.length()) {
                        break;
                    }

                    if (seq.charAt(i) == anchor.charAt(i)) {
                        resultSummary.append("-");
                    } else {
                        resultSummary.append(seq.charAt(i));
                    }
                }

            }

            resultSummary.append("\n");
        }

        for (String type : outputTypes) {

            MatchStatistics stats = matchStatisticsList.get(type);
            resultSummary.append(type).append("\t");

            for (int i = 0; i < anchor.length(); i++) {
                if (locus.indexOf("DQA1-exon2") >= 0 && isSpecialDQA1exon2Type(type)) {
                    if (i < 152) {
                        // posCount is keyed from 1, hence i + 1 for the zero-based column.
                        if (stats.getPosCount().get(i + 1) >= COVERAGE_CUTOFF) {
                            // Depth divided by COVERAGE_CUTOFF, capped at 9. Example: depth 57
                            // prints 5, depth 120 prints 9, depth 9 prints 0.
                            int coverage = stats.getPosCount().get(i + 1) / COVERAGE_CUTOFF;
                            resultSummary.append(Math.min(coverage, 9));
                        } else {
                            resultSummary.append("0");
                        }
                    } else if (i < 152 || i > 154) {
                        if (i > 154) {
                            // posCount has one entry per base of the type, so the same
                            // three-column shift as above applies.
                            if (i >= stats.getPosCount().size() + 3) {
                                break;
                            }
                            if (stats.getPosCount().get(i + 1 - 3) >= COVERAGE_CUTOFF) {
                                int coverage = stats.getPosCount().get(i + 1 - 3) / COVERAGE_CUTOFF;
                                resultSummary.append(Math.min(coverage, 9));
                            } else {
                                resultSummary.append("0");
                            }
                        }
                    } else {
                        resultSummary.append(".");
                    }

                } else {
                    if (i >= stats.getPosCount().size()) {
                        break;
                    }

                    if (stats.getPosCount().get(i + 1) >= COVERAGE_CUTOFF) {
                        int coverage = stats.getPosCount().get(i + 1) / COVERAGE_CUTOFF;
                        resultSummary.append(Math.min(coverage, 9));
                    } else {
                        resultSummary.append("0");
                    }

                }

            }

            resultSummary.append("\n");

        }

    }

    /**
     * True when the type name contains neither "DQA1*01" nor "DQA1*03"; such types get the
     * three-column gap in outputAlignments.
     */
    public static boolean isSpecialDQA1exon2Type(String type) {
        if (type.indexOf("DQA1*01") < 0 && type.indexOf("DQA1*03") < 0) {
            return true;
        }
        return false;
    }

    /**
     * Passes a hit when its three summed columns stay within the cutoff, doubled for names
     * containing "DRB1345-exon3". Example: cutoff 2 and sum 3.5 pass for that locus, since 3.5 is
     * at most 4, and fail for any other.
     */
    private static boolean misMatchBelowThreshHold(double sub, double ins, double del, double cutoff, String name) {
        double threshold = cutoff;
        if (name.indexOf("DRB1345-exon3") > -1) {
            threshold = 2 * cutoff;
        }
        if (sub + ins + del > threshold) {
            return false;
        }
        return true;
    }

    /**
     * Ranks types first by uncovered positions ascending, then by supporting pairs descending,
     * appends a summary row for each reported type, and returns them in that order. Afterwards it
     * may force in a DRB1*07 type and finally writes "No Result" when nothing was reported.
     */
    private static List<String> summaryResult(StringBuilder resultSummary,
                                              Map<String, MatchStatistics> matchStatisticsList, int exonSize, String locus, String sample,
                                              AlleleDropOffLog alleleDropOffLog, Map<String, String> sequences) {
        List<String> result = new ArrayList<String>();

        Map<Integer, List<String>> orgnizedByExonCoverageTypes = new HashMap<Integer, List<String>>();
        for (String type : matchStatisticsList.keySet()) {

            MatchStatistics matchStatistics = matchStatisticsList.get(type);

            // Uncovered means below COVERAGE_CUTOFF after mismatches are subtracted. Example: 270
            // positions with 262 well covered gives 8.
            int unCoveredPos = matchStatistics.getPosCount().size() - matchStatistics.getNumPosGoodCoverage();
            if (!orgnizedByExonCoverageTypes.containsKey(unCoveredPos)) {
                orgnizedByExonCoverageTypes.put(unCoveredPos, new ArrayList<String>());
            }
            orgnizedByExonCoverageTypes.get(unCoveredPos).add(type);
        }

        int count = 0;

        Object[] num = orgnizedByExonCoverageTypes.keySet().toArray();
        Arrays.sort(num);

        // Walks uncovered counts from best (0) upward, each bucket reported whole before the test
        // is repeated.
        for (int i = 0; i < num.length; i++) {
            int c = (Integer) num[i];
            // && binds tighter than ||: stop on any bucket with c at least exonSize, or when
            // results exist, at least one is not DRB3/4/5, and either 10 results are in with c
            // above 0 or c exceeds 15% of the exon. Example: exon 270, c 45 is above 40.5, so this
            // bucket stops once a DRB1 type is listed.
            if (c >= exonSize || ((result.size() >= IMAGE_TO_DRAW && c != 0) || c > 0.15 * exonSize) && result.size() > 0 && resultContainsLocus(result)) {
                break;
            }

            // Within one uncovered bucket, types are regrouped by supporting pair count, and each
            // pair-count group is emitted whole in map order.
            Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();

            for (String t : orgnizedByExonCoverageTypes.get(c)) {
                if (!orgnizedByAmpliconSizeTypes.containsKey(matchStatisticsList.get(t).getNumPairsSupport())) {
                    orgnizedByAmpliconSizeTypes.put(matchStatisticsList.get(t).getNumPairsSupport(), new ArrayList<String>());
                }

                orgnizedByAmpliconSizeTypes.get(matchStatisticsList.get(t).getNumPairsSupport()).add(t);
            }

            Object[] num3 = orgnizedByAmpliconSizeTypes.keySet().toArray();
            Arrays.sort(num3);

            // Highest pair support first.
            for (int j = num3.length - 1; j >= 0; j--) {
                int z = (Integer) num3[j];

                for (String tt : orgnizedByAmpliconSizeTypes.get(z)) {
                    // Types with gaps print their consensus-corrected sequence to standard output.
                    if (c != 0) {
                        getNewAllele(tt, matchStatisticsList.get(tt), sequences.get(tt));
                    }

                    // Each row holds sample, locus, type, the statistics' own format and a running
                    // rank starting at 1.
                    resultSummary.append(sample).append("\t").append(locus).append("\t").append(tt).append("\t").append(matchStatisticsList.get(tt).format())
                            .append("\t").append(count + 1).append("\n");
                    result.add(tt);
                    count++;
                }
            }

        }
        // When DRB1*07 reads passed the threshold but no DRB1*07 type was reported, a row is added
        // for the most plausible one and marked "dropOff".
        if (alleleDropOffLog.isDRB107Present()) {
            boolean findDropOffType = false;
            for (String type : result) {
                if (type.indexOf("DRB1*07") > -1) {
                    findDropOffType = true;
                    break;
                }
            }
            if (!findDropOffType) {
                // Searches from the worst uncovered bucket toward the best and stops before bucket
                // 0; the first bucket holding any DRB1*07 type ends the search.
                for (int i = num.length - 1; i >= 0; i--) {
                    int c = (Integer) num[i];
                    if (c == 0) {
                        break;
                    }
                    boolean isFind = false;
                    Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();

                    for (String t : orgnizedByExonCoverageTypes.get(c)) {
                        if (!orgnizedByAmpliconSizeTypes.containsKey(matchStatisticsList.get(t).getNumPairsSupport())) {
                            orgnizedByAmpliconSizeTypes.put(matchStatisticsList.get(t).getNumPairsSupport(), new ArrayList<String>());
                        }

                        orgnizedByAmpliconSizeTypes.get(matchStatisticsList.get(t).getNumPairsSupport()).add(t);
                    }

                    Object[] num3 = orgnizedByAmpliconSizeTypes.keySet().toArray();
                    Arrays.sort(num3);

                    for (int j = num3.length - 1; j >= 0; j--) {
                        int z = (Integer) num3[j];

                        // All DRB1*07 types within the first pair-count group that holds any are
                        // added together.
                        for (String tt : orgnizedByAmpliconSizeTypes.get(z)) {
                            if (tt.indexOf("DRB1*07") > -1) {
                                System.out.println("force " + tt + " into result!!!");
                                resultSummary.append(sample).append("\t").append(locus).append("\t")
                                        .append(tt).append("\t").append(matchStatisticsList.get(tt).format())
                                        .append("\t").append(count + 1).append("\t").append("dropOff").append("\n");
                                result.add(tt);
                                isFind = true;
                            }
                        }
                        if (isFind) {
                            break;
                        }
                    }

                    if (isFind) {
                        break;
                    }
                }
            }

        }

        // Only an empty result after both passes writes the "No Result" row.
        if (result.size() == 0) {
            resultSummary.append(sample).append("\t").append(locus).append("\t")
                    .append("No Result").append("\n");
        }

        return result;
    }

    /**
     * Prints the type with each recorded consensus base put in at its position in lower case, then
     * lists those positions. Example: sequence "ACGT" with {3="T"} prints "ACtT". The result goes
     * only to standard output.
     */
    private static char[] getNewAllele(String type, MatchStatistics matchStatistics, String sequence) {

        System.out.println("-----------allele: " + type);
        String newType = "";
        // actualBaseMap is keyed by 1-based position, hence i + 1.
        for (int i = 0; i < sequence.length(); i++) {
            if (matchStatistics.getActualBaseMap().containsKey(i + 1)) {
                newType += matchStatistics.getActualBaseMap().get(i + 1).toLowerCase();
            } else {
                newType += sequence.charAt(i);
            }

        }

        System.out.println(newType);

        for (Integer pos : matchStatistics.getActualBaseMap().keySet()) {
            System.out.print(pos + "=" + matchStatistics.getActualBaseMap().get(pos) + ",");
        }
        System.out.println();

        return null;
    }

    /**
     * True if at least one result is not DRB3, DRB4 or DRB5, which lets summaryResult stop early
     * only after a main-locus type is in.
     */
    private static boolean resultContainsLocus(List<String> result) {
        for (String t : result) {
            if (!t.startsWith("DRB3") && !t.startsWith("DRB4") && !t.startsWith("DRB5")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns one type's effective pairs into depth per position, mismatch tallies, average covered
     * size and questioned positions. Round 0 counts a pair's union of mates once; later rounds
     * count each aligned mate on its own. The list must be non-empty, since the average divides by
     * the number of counted items.
     */
    private static MatchStatistics fillMatchStatistics(List<OneMatch> list, int exonSize, int rountNum) {
        MatchStatistics matchStatistics = new MatchStatistics();

        int totalSize = 0;
        int totalCount = 0;
        int pairsWithCompleteCoverage = 0;
        Map<Integer, Integer> posCount = initMap(exonSize);

        Map<Integer, Integer> misMatchPosCount = new HashMap<Integer, Integer>();

        Map<Integer, Map<String, Integer>> misMatchPosRecord = new HashMap<Integer, Map<String, Integer>>();

        Map<Integer, String> actualBaseMap = new HashMap<Integer, String>();
        for (OneMatch match : list) {
            int fstart = match.getForwardTargetStart();
            int fend = match.getForwardTargetEnd();

            int rstart = match.getReverseTargetStart();
            int rend = match.getReverseTargetEnd();

            // Swaps so that the mate starting further left is treated as forward, making fstart
            // the pair's leftmost target position.
            if (fstart > match.getReverseTargetStart()) {
                fstart = match.getReverseTargetStart();
                fend = match.getReverseTargetEnd();

                rstart = match.getForwardTargetStart();
                rend = match.getForwardTargetEnd();
            }

            int size = 0;

            if (rountNum == 0) {
                // Overlapping mates are counted once over their union. Example: 1-150 and 121-270
                // give size 270, positions 1 to 270 counted once, and a complete-cover pair when
                // the exon is 270.
                if (fend >= rstart) {
                    size = Math.max(rend, fend) - fstart + 1;
                    addToPosCount(posCount, fstart, Math.max(rend, fend));

                    if (fstart == 1 && rend == exonSize) {
                        pairsWithCompleteCoverage++;
                    }
                } else {
                    // Disjoint mates: the gap is not counted. Example: 1-100 and 171-270 give size
                    // 200, with 101 to 170 left untouched.
                    size = (fend - fstart + 1) + (rend - rstart + 1);
                    addToPosCount(posCount, fstart, fend);
                    addToPosCount(posCount, rstart, rend);
                }
                // Discrepancies are applied after depth is added, so each one takes back one count
                // at its position.
                addInDiscrepenies(match.getForDiscrepencies(), posCount, misMatchPosCount, misMatchPosRecord, false);
                addInDiscrepenies(match.getRevDiscrepencies(), posCount, misMatchPosCount, misMatchPosRecord, true);
                match.setCoverageSize(size);
                totalSize += size;
                totalCount++;
            } else {
                // Later rounds count each present mate separately, so both size and item count
                // rise per mate.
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

        // Integer division, e.g. 5 pairs totalling 1352 give 270.
        matchStatistics.setAverageAmpliconSize((totalSize / totalCount));

        List<Integer> firmPos = new ArrayList<Integer>();

        // posCount is a LinkedHashMap from initMap, so positions are walked in order 1 to
        // exonSize.
        for (int pos : posCount.keySet()) {
            if (posCount.get(pos) >= COVERAGE_CUTOFF) {
                firmPos.add(pos);
            } else {
                // For a weakly covered position the most frequent mismatching base, if any was
                // tallied, is kept as the consensus guess.
                String actual = getActualBase(misMatchPosRecord.get(pos));
                if (!actual.equals("N")) {
                    actualBaseMap.put(pos, actual);
                }
            }
        }

        List<Integer> questionPos = new ArrayList<Integer>();

        for (int pos : misMatchPosCount.keySet()) {
            // A position is questioned when mismatches outnumber the remaining depth and that
            // depth still reaches COVERAGE_CUTOFF. Example: 30 reads, 18 disagreeing, leave 12, so
            // 18 > 12 and 12 >= 10 make it questioned.
            if (misMatchPosCount.get(pos) > posCount.get(pos) && posCount.get(pos) >= COVERAGE_CUTOFF) {
                questionPos.add(pos);
                String actual = getActualBase(misMatchPosRecord.get(pos));
                if (!actual.equals("N")) {
                    actualBaseMap.put(pos, actual);
                }
            }
        }

        matchStatistics.setMisMatchPosCount(misMatchPosCount);

        matchStatistics.setPosCount(posCount);

        matchStatistics.setQuestionPos(questionPos);

        matchStatistics.setNumPosGoodCoverage(firmPos.size());

        matchStatistics.setNumPairsCompletelyCoverExon(pairsWithCompleteCoverage);

        matchStatistics.setExonSize(exonSize);

        matchStatistics.setActualBaseMap(actualBaseMap);
        return matchStatistics;
    }

    /**
     * Returns the base with the highest tally; ties keep the first met in map order, and "N" comes
     * back when the map is missing or all counts are 0.
     */
    private static String getActualBase(Map<String, Integer> baseMap) {
        if (baseMap == null) {
            return "N";
        }
        int count = 0;
        String base = "N";
        for (String b : baseMap.keySet()) {
            if (baseMap.get(b) > count) {
                base = b;
                count = baseMap.get(b);
            }
        }

        return base;
    }

    /**
     * Applies one mate's discrepancies: each one inside the exon and past the primer lowers that
     * position's depth by one, raises its mismatch count, and tallies the read's base,
     * complemented first for reverse mates. Only single A, C, G or T bases are tallied; the
     * mismatch count still rises for any other base.
     */
    public static void addInDiscrepenies(List<Discrepancy> discrepencies, Map<Integer, Integer> posCount, Map<Integer, Integer> misMatchPosCount, Map<Integer, Map<String, Integer>> misMatchPosRecord,
                                         boolean recomp) {
        for (Discrepancy d : discrepencies) {
            // Target positions outside 1 to exonSize are skipped, so the maps never gain keys
            // beyond the exon.
            if (!posCount.containsKey(d.getTargetPosition())) {
                continue;
            }

            // Query position at most PRIMER_SIZE means the discrepancy lies in the masked or
            // primer bases of the read.
            if (INGNORE_MISMATCH_AT_PRIMER_SITE && (d.getQueryPosition() <= PRIMER_SIZE)) {
                continue;
            }

            // The read covering this position disagrees, so it no longer counts toward depth
            // there.
            int count = posCount.get(d.getTargetPosition()) - 1;
            posCount.put(d.getTargetPosition(), count);

            if (!misMatchPosCount.containsKey(d.getTargetPosition())) {
                misMatchPosCount.put(d.getTargetPosition(), 0);
                misMatchPosRecord.put(d.getTargetPosition(), initBaseMap());
            }

            count = misMatchPosCount.get(d.getTargetPosition()) + 1;
            misMatchPosCount.put(d.getTargetPosition(), count);

            // Reverse mates aligned as the complement, so their base is reverse complemented to
            // read on the reference strand.
            String base = recomp ? StringUtils.revCompSeq(d.getQueryBase()).toUpperCase() : d.getQueryBase().toUpperCase();
            if (base.equals("A") || base.equals("T") || base.equals("G") || base.equals("C")) {
                int baseCount = misMatchPosRecord.get(d.getTargetPosition()).get(base) + 1;
                misMatchPosRecord.get(d.getTargetPosition()).put(base, baseCount);
            }

        }

    }

    /**
     * Starts every base tally at zero so the tally in addInDiscrepenies can read and increment
     * without a null check.
     */
    private static Map<String, Integer> initBaseMap() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("A", 0);
        map.put("C", 0);
        map.put("G", 0);
        map.put("T", 0);

        return map;
    }

    /**
     * Four tab-led columns: average size, well-covered positions, questioned positions as the
     * statistics class formats them, and complete-cover pairs.
     */
    private static String getStatistics(MatchStatistics matchStatistics) {
        String output = "\t" + matchStatistics.getAverageAmpliconSize();
        output += "\t" + matchStatistics.getNumPosGoodCoverage();
        output += "\t" + matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos());
        output += "\t" + matchStatistics.getNumPairsCompletelyCoverExon();
        return output;
    }

    /**
     * Plain lookup by full read name; returns null for a name not in the input.
     */
    public static String getSeqFromFile(String hap, Map<String, String> inputSequences) {
        return inputSequences.get(hap);
    }

    /**
     * Draws up to AMPLICON_TO_DRAW pairs as horizontal lines, longest coverage first, in
     * alternating greys, one row 4 pixels below the previous. Each mate line is widened to include
     * the read's unaligned ends, so the whole read is shown against the reference scale.
     */
    private static void drawAmplicons(List<OneMatch> alllist, int exonSize, int count, BufferedImage bufferedImage,
                                      Graphics2D graphics2D, Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {

        int length = exonSize;

        Color[] colors = {Color.DARK_GRAY, Color.LIGHT_GRAY};

        // Reorders by coverage size as set in fillMatchStatistics, keeping only the first
        // AMPLICON_TO_DRAW + 1 pairs of the list.
        List<OneMatch> list = orgnizeMatches(alllist, exonSize);

        // Bottom edge of this panel. Example: height 10000 and panel 0 give 10000 - 9000 = 1000,
        // so panel n spans n*1000 to (n+1)*1000.
        int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;
        int index = 1;
        for (OneMatch match : list) {
            // index starts at 1, so the first row is light grey and rows then alternate.
            Color c = colors[index % 2];
            graphics2D.setColor(c);

            if (match.isForwardExist()) {
                // Left end is the target start minus the read bases before the alignment. Example:
                // width 1000 over 270 bases is about 3.70 px per base; target start 5 with read
                // start 3 gives 3 bases, x1 = 11.
                int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()) / new Double(length) * (match.getForwardTargetStart() - match.getForwardStart() + 1)).floatValue());
                int y1 = yBase - INDEX_POSITION + index * 4;
                // Right end adds the read bases after the alignment. Example: target end 140, read
                // length 150, read end 138 give 152 bases, x2 = 563.
                int x2 = Math.round(new Float(new Double(bufferedImage.getWidth()) / new Double(length) * (match.getForwardTargetEnd() + mp.getReadSize() - match.getForwardEnd())).floatValue());

                // With masking on, the first PRIMER_SIZE bases of the forward read are drawn
                // yellow, the rest in the row colour.
                if (mp.isPrimerMaskOff()) {
                    int x0 = x1
                            + Math.round(new Float(new Double(bufferedImage.getWidth()) / new Double(length) * (double)PRIMER_SIZE).floatValue());
                    graphics2D.setColor(Color.YELLOW);
                    graphics2D.drawLine(x1, y1, x0, y1);
                    graphics2D.setColor(c);
                    graphics2D.drawLine(x0, y1, x2, y1);
                } else {
                    graphics2D.drawLine(x1, y1, x2, y1);
                }

            }
            if (match.isReverseExist()) {
                // A reverse mate aligns as the complement, so its unaligned tail extends to the
                // left and its unaligned head to the right of the target span.
                int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()) / new Double(length) * (match.getReverseTargetStart() - mp.getReadSize()
                        + match.getReverseEnd())).floatValue());
                int y1 = yBase - INDEX_POSITION + index * 4;
                int x2 = Math.round(new Float(new Double(bufferedImage.getWidth()) / new Double(length) * (match.getReverseTargetEnd() + match.getReverseStart()
                        - 1)).floatValue());

                if (mp.isPrimerMaskOff()) {
                    // The masked primer of a reverse mate sits at its right end in target terms,
                    // so the yellow part is drawn there.
                    int x0 = x2
                            - Math.round(new Float(new Double(bufferedImage.getWidth()) / new Double(length) * (double)PRIMER_SIZE).floatValue());
                    graphics2D.setColor(c);
                    graphics2D.drawLine(x1, y1, x0, y1);
                    graphics2D.setColor(Color.YELLOW);
                    graphics2D.drawLine(x0, y1, x2, y1);
                } else {
                    graphics2D.drawLine(x1, y1, x2, y1);
                }

            }

            // Mismatch ticks are drawn on the same row after the lines, so they sit on top.
            drawMismatchPos(yBase, exonSize, bufferedImage, match, graphics2D, index, inputSequences, hapSeq, mp);

            index++;

            // Stops after AMPLICON_TO_DRAW rows even if orgnizeMatches returned one more.
            if (index > AMPLICON_TO_DRAW) {
                break;
            }

        }

    }

    /**
     * Draws a coloured 3-pixel tick at each mismatch of a pair with both mates: mismatches in the
     * reads' unaligned ends found by findMismatches, then cross_match discrepancies. Pairs with a
     * single mate, or with a mate whose read start equals its read end, get no ticks.
     */
    private static void drawMismatchPos(int yBase, int exonSize, BufferedImage bufferedImage, OneMatch match, Graphics2D graphics2D, int index,
                                        Map<String, String> inputSequences, String hapSeq, MatchParameters mp) {

        int y1 = yBase - INDEX_POSITION + index * 4;
        if (match.isForwardExist() && match.isReverseExist()) {
            int x1 = match.getForwardStart();
            int x2 = match.getForwardEnd();
            int x3 = match.getReverseStart();
            int x4 = match.getReverseEnd();

            if (x1 == x2 || x3 == x4) {
                return;
            }

            // Mate sequences come from the masked input, so masked bases are N and findMismatches
            // skips them.
            String forwardSeq = getSeqFromFile(match.getForwardFullName(), inputSequences);
            String reverseSeq = getSeqFromFile(match.getReverseFullName(), inputSequences);

            int t1 = match.getForwardTargetStart();
            int t2 = match.getForwardTargetEnd();
            int t3 = match.getReverseTargetStart();
            int t4 = match.getReverseTargetEnd();

            Map<Integer, String> misMatches = new LinkedHashMap<Integer, String>();
            // Each mate's unaligned ends are tested only outside the other mate's target span.
            findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2, false, mp, t3, t4);
            findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4, true, mp, t1, t2);

            // Discrepancies are put last, so at a shared position the discrepancy base replaces
            // the overhang base.
            addMismatches(misMatches, match.getForDiscrepencies(), false);
            addMismatches(misMatches, match.getRevDiscrepencies(), true);

            for (Integer pos : misMatches.keySet()) {
                int y = yBase - INDEX_POSITION + index * 4;
                // Same scale as the amplicon lines; the position is 1-based, giving the tick a
                // 1-base shift relative to the line starts.
                int x = Math.round(new Float(new Double(bufferedImage.getWidth()) / new Double(exonSize) * pos).floatValue());
                graphics2D.setColor(getBaseColor(misMatches.get(pos)));
                graphics2D.drawLine(x, y - 1, x, y + 1);
            }

            return;
        }
    }

    /**
     * Puts each discrepancy's query base at its target position, reverse complemented for reverse
     * mates so colours refer to the reference strand.
     */
    private static void addMismatches(Map<Integer, String> misMatches, List<Discrepancy> forDiscrepencies, boolean isRevComp) {
        for (Discrepancy d : forDiscrepencies) {
            if (isRevComp) {
                misMatches.put(d.getTargetPosition(), StringUtils.revCompSeq(d.getQueryBase()));
            } else {
                misMatches.put(d.getTargetPosition(), d.getQueryBase());
            }

        }

    }

    /**
     * True when pos lies strictly inside either mate's target span; the end positions themselves
     * do not count.
     */
    private static boolean isInMatchRegion(Integer pos, OneMatch match) {
        int t1 = match.getForwardTargetStart();
        int t2 = match.getForwardTargetEnd();
        int t3 = match.getReverseTargetStart();
        int t4 = match.getReverseTargetEnd();

        if (pos > t1 && pos < t2) {
            return true;
        }

        if (pos > t3 && pos < t4) {
            return true;
        }

        return false;
    }

    /**
     * Base colour for ticks; anything other than a single A, T, C or G, such as N or a multi-base
     * string, is light grey.
     */
    private static Color getBaseColor(String base) {
        if (base.equals("A")) {
            return Color.GREEN;
        } else if (base.equals("T")) {
            return Color.RED;
        } else if (base.equals("C")) {
            return Color.BLUE;
        } else if (base.equals("G")) {
            return Color.ORANGE;
        }
        return Color.LIGHT_GRAY;
    }

    /**
     * Compares the unaligned read bases before x1 and after x2 (1-based read positions) with the
     * reference at the positions they would occupy if the alignment extended. It records bases
     * that differ, skipping N on either side and positions inside the other mate's target span (t3
     * to t4). Keys are 1-based target positions.
     */
    private static void findMismatches(Map<Integer, String> misMatches, String seq, String hapSeq, int x1, int x2, int t1, int t2, boolean isReverseComp,
                                       MatchParameters mp, int t3, int t4) {
        if (!isReverseComp) {
            // i is a 0-based read index, so i < x1 - 1 covers read bases 1 to x1-1.
            for (int i = 0; i < x1 - 1; i++) {
                char s = seq.charAt(i);
                // Example: x1 = 4 and t1 = 10 map read indices 0 to 2 to target indices 6 to 8,
                // positions 7 to 9, just left of the aligned start.
                int targetIndex = t1 - x1 + i;
                if (targetIndex < 0) {
                    continue;
                }
                char h = hapSeq.charAt(targetIndex);
                if (s != h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4)) {
                    misMatches.put(targetIndex + 1, String.valueOf(s));
                }
            }

            // Starts at 0-based index x2, the first base after the aligned end, and runs to the
            // configured read length, which the sequence must reach.
            for (int i = x2; i < mp.getReadSize(); i++) {
                char s = seq.charAt(i);
                // Example: t2 = 200 and i = x2 give target index 200, position 201, right after
                // the aligned end.
                int targetIndex = t2 + (i - x2);
                if (targetIndex > hapSeq.length() - 1) {
                    continue;
                }
                char h = hapSeq.charAt(targetIndex);
                if (s != h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4)) {
                    misMatches.put(targetIndex + 1, String.valueOf(s));
                }
            }
        } else {
            // The read runs opposite the reference, so its head lies past the target end and each
            // base is complemented before comparison.
            for (int i = 0; i < x1 - 1; i++) {
                char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
                // Example: x1 = 3 and t2 = 200 map i = 0 to target index 201 (position 202) and i
                // = 1 to index 200 (position 201).
                int targetIndex = t2 + (x1 - i) - 2;
                if (targetIndex > hapSeq.length() - 1) {
                    continue;
                }
                char h = hapSeq.charAt(targetIndex);
                if (s != h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4)) {
                    misMatches.put(targetIndex + 1, String.valueOf(s));
                }
            }

            for (int i = x2; i < mp.getReadSize(); i++) {
                char s = StringUtils.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
                // The reverse read's tail falls left of the target start. Example: i = x2 maps to
                // target index t1 - 2, position t1 - 1.
                int targetIndex = t1 - (i - x2) - 2;
                if (targetIndex < 0) {
                    continue;
                }
                char h = hapSeq.charAt(targetIndex);
                if (s != h && s != 'N' && h != 'N' && outsideOtherStrandsMatchRegion(targetIndex, t3, t4)) {
                    misMatches.put(targetIndex + 1, String.valueOf(s));
                }
            }
        }

    }

    /**
     * Converts the 1-based span t3 to t4 to 0-based and returns false for indices inside it, ends
     * included.
     */
    private static boolean outsideOtherStrandsMatchRegion(int targetIndex, int t3, int t4) {
        if (targetIndex >= t3 - 1 && targetIndex <= t4 - 1) {
            return false;
        }
        return true;
    }

    /**
     * Takes the list in order until AMPLICON_TO_DRAW + 1 matches are gathered, groups them by
     * coverage size, and returns them largest first; equal sizes keep list order.
     */
    private static List<OneMatch> orgnizeMatches(List<OneMatch> list, int exonSize) {
        Map<Integer, List<OneMatch>> sortedMatches = new HashMap<Integer, List<OneMatch>>();
        List<OneMatch> sortedList = new ArrayList<OneMatch>();

        int count = 0;
        for (OneMatch match : list) {
            int size = match.getCoverageSize();
            if (!sortedMatches.containsKey(size)) {
                sortedMatches.put(size, new ArrayList<OneMatch>());
            }

            sortedMatches.get(size).add(match);
            count++;
            // The check runs after adding, so one match beyond AMPLICON_TO_DRAW gets in.
            if (count > AMPLICON_TO_DRAW) {
                break;
            }
        }

        // Integer keys sort numerically; walking from the end gives descending size.
        Object[] num = sortedMatches.keySet().toArray();
        Arrays.sort(num);
        for (int i = num.length - 1; i >= 0; i--) {
            sortedList.addAll(sortedMatches.get(num[i]));
        }

        return sortedList;
    }

    /**
     * Draws one grey vertical bar per position, rising from the sequence bar with height
     * proportional to its depth, then writes the maximum depth and the label text above the panel.
     */
    public static void drawDeepth(Map<Integer, Integer> posCount, int exonSize, int count, BufferedImage bufferedImage,
                                  Graphics2D graphics2D, String output) {
        int length = exonSize;
        int countMax = getCountMax(posCount);

        double depthUnit = 0;

        // Above depth 50 the scale makes the tallest bar two thirds of DEEPTH_HEIGHT; otherwise a
        // fixed scale of 400/75 px per read is used. Example: max 200 gives 400/300 px per read,
        // so the bar for 200 is about 267 px.
        if (countMax > 50) {
            depthUnit = new Double(DEEPTH_HEIGHT) / new Double(countMax * 1.5);
        } else {
            depthUnit = new Double(DEEPTH_HEIGHT) / new Double(75);
        }

        graphics2D.setColor(Color.LIGHT_GRAY);

        // Same panel bottom as drawSequence and drawAmplicons, so all three layers line up.
        int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;

        for (int pos : posCount.keySet()) {
            int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()) / new Double(length) * pos).floatValue());
            // Bars start just above the sequence bar, at 460 px over the panel bottom, and grow
            // upward.
            int y1 = yBase - IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT;

            int y2 = Math.round(new Float(depthUnit * posCount.get(pos)).floatValue());

            graphics2D.drawLine(x1, y1 - y2, x1, y1);
        }

        graphics2D.setColor(Color.BLACK);
        graphics2D.drawString(" coverage max=" + countMax, 1, (yBase - LABEL_POSITION));
        graphics2D.drawString(output, 1, (yBase - LABEL_POSITION + 10));

    }

    /**
     * Largest depth in the map; 0 for an empty map or all-zero depths.
     */
    public static int getCountMax(Map<Integer, Integer> posCount) {
        int max = 0;
        for (int count : posCount.values()) {
            if (count > max) {
                max = count;
            }
        }
        return max;
    }

    /**
     * Adds one to every position from start to end inclusive; positions with no entry, i.e.
     * outside 1 to exonSize, are skipped, which clips spans at the exon ends.
     */
    public static void addToPosCount(Map<Integer, Integer> posCount, int start, int end) {
        for (int i = start; i < end + 1; i++) {
            if (posCount.get(i) != null) {
                int count = posCount.get(i) + 1;
                posCount.put(i, count);
            }
        }
    }

    /**
     * Ordered map of positions 1 to exonSize, all zero; later code relies on the order when
     * walking positions and on the keys to bound the exon.
     */
    public static Map<Integer, Integer> initMap(int exonSize) {
        Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
        for (int i = 1; i < exonSize + 1; i++) {
            posCount.put(i, 0);
        }
        return posCount;
    }

    /**
     * Reverse lookup: returns the first key whose value equals t in map iteration order, or null
     * when none does.
     */
    private static Object getName(String t, Map<String, String> types) {
        for (String name : types.keySet()) {
            if (types.get(name).equals(t)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Maps each header's first token to its second token, or to itself when the header has one
     * token.
     */
    private static Map<String, String> getAllTypes(File hapFile) {
        Map<String, String> types = new HashMap<String, String>();
        for (String line : FileManager.readTextFile(hapFile).split("\n")) {
            if (line.startsWith(">")) {
                String[] items = line.substring(1).trim().split("\\s+");
                if (items.length == 1) {
                    types.put(items[0], items[0]);
                } else {
                    types.put(items[0], items[1]);
                }

            }
        }
        return types;
    }

    /**
     * Second pass over one cross_match output: each hit line that survived filtering starts a
     * record and updates the pair's OneMatch, and the five-field discrepancy lines after it are
     * attached to that hit. A hit line that fails the filter ends the record, so its discrepancy
     * lines are ignored.
     */
    private static void ParseResult(Map<String, Map<String, OneMatch>> result, File matchResult, Map<String, List<String>> filteredResult,
                                    AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes, List<String> DPBdropGroup1Types,
                                    List<String> DPBdropGroup2Types, File fastaFile, Map<String, String> inputSequences) throws Exception {

        List<String> names07 = null;
        List<String> name07MoreCoverage = null;
        List<String> namesDPBdrop = null;

        List<String> namesDPBdropGroup1 = new ArrayList<String>();
        List<String> namesDPBdropGroup2 = new ArrayList<String>();

        List<String> namesDPBdropSpecial1 = new ArrayList<String>();
        List<String> namesDPBdropSpecial2 = new ArrayList<String>();

        String[] lines = FileManager.readTextFile(matchResult).split("\n");
        int lineCount = 0;
        boolean startRecord = false;
        OneMatch aMatch = null;
        String fullName = null;

        for (String line : lines) {
            lineCount++;
            if (line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12) {
                // this is a new read match info
                String[] items = line.trim().split("\\s+");
                // Uses the same pair key and type rule as filterResult, so only hits on a pair's
                // best types are parsed.
                if (isInFilteredResult(filteredResult, items)) {
                    startRecord = true;
                    fullName = items[4].trim();

                    // fullName keeps the mate suffix so populateDiscrepency can tell which mate
                    // the following lines belong to.
                    aMatch = populateAmatch(fastaFile, result, alleleDropOffLog, DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types, line, inputSequences);
                } else {
                    startRecord = false;
                    aMatch = null;
                    fullName = null;
                }

            } else if (startRecord && line.trim().split("\\s+").length == 5) {
                // Only lines with exactly five fields while a record is open are taken as
                // discrepancies.
                populateDiscrepency(aMatch, line, fullName);
            }

        }

    }

    /**
     * True when the hit's type is among the best types filterResult kept for its pair; the type
     * comes from column 9 for complement hits and column 8 otherwise.
     */
    private static boolean isInFilteredResult(Map<String, List<String>> filteredResult, String[] items) {
        String name = items[4].trim().substring(0, items[4].trim().length() - 2);
        boolean isRevComp = items[8].trim().equals("C");
        String type = isRevComp ? items[9].trim() : items[8].trim();

        if (filteredResult.containsKey(name) && filteredResult.get(name).contains(type)) {
            return true;
        }

        return false;

    }

    /**
     * Builds one discrepancy from a five-field line: column 0 gives the kind from its first
     * character and a count, column 2 a base followed by a quality in parentheses, and columns 1,
     * 3 and 4 pass through. Example: column 2 "A(30)" gives base "A" and quality 30.
     */
    private static Discrepancy generateDiscrepancy(String[] item) {
        int count = 1;
        // With more than one character, everything from the third character on is parsed as the
        // count; a single character means a count of 1.
        if (item[0].trim().length() > 1) {
            count = new Integer(item[0].trim().substring(2));
        }

        String base = item[2].trim().substring(0, item[2].indexOf("("));

        int qual = new Integer(item[2].trim().substring(item[2].indexOf("(") + 1, item[2].indexOf(")")));

        Discrepancy dis = new Discrepancy(item[0].charAt(0), count, new Integer(item[1]), base, qual,
                new Integer(item[3]), item[4].trim());

        return dis;
    }

    /**
     * Attaches substitution, insertion or deletion lines to the mate whose full name matches the
     * current hit; other kinds are dropped, and a name matching neither mate only prints a
     * message.
     */
    private static void populateDiscrepency(OneMatch match, String line, String fullName) {
        String[] items = line.trim().split("\\s+");
        if (items[0].charAt(0) == 'S' || items[0].charAt(0) == 'I' || items[0].charAt(0) == 'D') {
            Discrepancy dis = generateDiscrepancy(items);
            if (match.getForwardFullName() != null && match.getForwardFullName().equals(fullName)) {
                match.addForDiscrepencies(dis);
            } else if (match.getReverseFullName() != null && match.getReverseFullName().equals(fullName)) {
                match.addRevDiscrepencies(dis);
            } else {
                System.out.println("error in parsing discrep !!!!!!!!!!!!");
            }
        }
    }

    /**
     * Finds or creates the OneMatch for this type and pair and fills the forward or reverse side
     * from the hit line. For a complement hit with no forward side yet it may add an invented
     * forward hit at target 1 when the drop-off conditions hold. A real forward hit read later
     * replaces the invented one, since forward fields are set unconditionally.
     */
    private static OneMatch populateAmatch(File fastaFile, Map<String, Map<String, OneMatch>> result, AlleleDropOffLog alleleDropOffLog, List<String> DPBdropTypes,
                                           List<String> DPBdropGroup1Types, List<String> DPBdropGroup2Types, String line, Map<String, String> inputSequences) {
        String[] items = line.trim().split("\\s+");

        // The pair key here goes through generateName before the mate suffix is removed, matching
        // populateAlleleDropOffLog's keys.
        String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
        String name = thisRead.substring(0, thisRead.length() - 2);

        String fullName = items[4].trim();

        boolean isRevComp = items[8].trim().equals("C");

        String type = isRevComp ? items[9].trim() : items[8].trim();
        // Creates the per-type map on the first hit for that type.
        if (!result.containsKey(type)) {
            result.put(type, new HashMap<String, OneMatch>());
        }
        Map<String, OneMatch> matches = result.get(type);

        if (!matches.containsKey(name)) {
            OneMatch aMatch = new OneMatch();
            aMatch.setName(name);
            matches.put(name, aMatch);
        }

        OneMatch aMatch = matches.get(name);

        // Complement hits are the reverse mate: target start and end come from columns 12 and 11,
        // read start and end from columns 5 and 6.
        if (isRevComp) {
            aMatch.setReverseExist(true);
            aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
            aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
            aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
            aMatch.setReverseFullName(fullName);
            aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
            aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));

            // The DPB1 forward hit is invented only when the flag is set, this pair was a drop
            // read, the type is a drop type, no forward side exists yet, and pair and type share
            // group 1 or group 2.
            if (alleleDropOffLog.isDPBdropPresent() && alleleDropOffLog.getNamesDPBdrop().contains(name) && DPBdropTypes.contains(type) && !aMatch.isForwardExist()
                    && ((alleleDropOffLog.getNamesDPBdropGroup1().contains(name) && DPBdropGroup1Types.contains(type)) || (alleleDropOffLog.getNamesDPBdropGroup2().contains(name) && DPBdropGroup2Types
                    .contains(type)))) {
                aMatch.setForwardScore(30);
                aMatch.setForwardTargetStart(1);
                aMatch.setForwardTargetEnd(30);
                aMatch.setForwardExist(true);
                // Mate name: a name ending in '1' gets '2' as its last character, any other ending
                // gets '1'.
                aMatch.setForwardFullName(fullName.substring(0, fullName.length() - 1) + (fullName.charAt(fullName.length() - 1) == '1' ? 2 : 1));
                String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), inputSequences);
                // Read start is 12 bases before the stable motif in the mate; the invented hit
                // spans 30 read bases to match target 1 to 30.
                aMatch.setForwardStart(forwardSeq.indexOf(DPB1_DROP_STABLE) - 12);
                aMatch.setForwardEnd(aMatch.getForwardStart() + 29);

            }

            // The DRB1*07 forward hit requires the flag, a flagged pair, a DRB1*07 type and no
            // existing forward side.
            if (alleleDropOffLog.isDRB107Present() && alleleDropOffLog.getNamesDRB07().contains(name) && type.indexOf("DRB1*07") > -1 && !aMatch.isForwardExist()) {
                aMatch.setForwardExist(true);
                // Score and target length are 47 for pairs with both extra motifs on non-excluded
                // types, otherwise 22.
                aMatch.setForwardScore(alleleDropOffLog.getNameDRB07MoreCoverage().contains(name) && !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
                aMatch.setForwardTargetStart(1);
                aMatch.setForwardTargetEnd(alleleDropOffLog.getNameDRB07MoreCoverage().contains(name) && !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
                aMatch.setForwardFullName(fullName.substring(0, fullName.length() - 1) + (fullName.charAt(fullName.length() - 1) == '1' ? 2 : 1));
                String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), inputSequences);
                // indexOf is 0-based, so the 1-based read start is 4 bases before the motif.
                // Example: motif at index 20 gives start 16 and end 37, or 62 for the extended
                // length.
                aMatch.setForwardStart(forwardSeq.indexOf(DRB1_07_SPECIFIC) - 5 + 1);
                if (aMatch.getForwardScore() == DRB1_07_STABLE_SIZE_EXTENSION) {
                    aMatch.setForwardEnd(aMatch.getForwardStart() + DRB1_07_STABLE_SIZE_EXTENSION - 1);
                } else {
                    aMatch.setForwardEnd(aMatch.getForwardStart() + DRB1_07_STABLE_SIZE - 1);
                }

            }

        } else {
            // Forward hits take target start and end from columns 9 and 10 and read start and end
            // from columns 5 and 6.
            aMatch.setForwardExist(true);
            aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
            aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
            aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
            aMatch.setForwardFullName(fullName);
            aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
            aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
        }

        return aMatch;

    }

    /**
     * Exact name comparison against DRB1_07_SPECIFIC23_EXCLUDING.
     */
    private static boolean inExcludingList(String type) {
        for (int i = 0; i < DRB1_07_SPECIFIC23_EXCLUDING.length; i++) {
            if (type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i])) {
                return true;
            }

        }
        return false;
    }

    /**
     * Collects pair keys from FASTA header lines, using the same generateName and two-character
     * trim as the drop-off scan.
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
     * Collects header names from FASTA header lines, with only the '>' removed.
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
     * Runs cross_match through bash with output redirected to a temp file and returns that file.
     * The file is read afterwards without checking the exit status, so a failed run yields an
     * empty or partial file.
     */
    private static File runCrossMatch(File fastaFile, File hapFile, MatchParameters mp) throws Exception {
        File tmpFile = File.createTempFile("out", "txt");
        tmpFile.deleteOnExit();

        // -discrep_lists makes cross_match list discrepancy lines under each hit, which
        // ParseResult reads; -minscore and -penalty come from the run settings.
        String cmd = "/genome/bin/cross_match -masklevel 101 -minscore " + mp.getMatchMinScore() + " -discrep_lists "
                + " -penalty " + mp.misPenalty + " " + fastaFile.getAbsolutePath() + " "
                + hapFile.getAbsolutePath() + " > " + tmpFile.getAbsolutePath();
        String[] commandArray = new String[]{"bash", "-c", cmd};
        SystemCommand command = new SystemCommand(commandArray, null, false);
        System.out.println("running cross_match...");
        command.makeItSo();
        System.out.println("done cross_match...");
        return tmpFile;
    }

    /**
     * Runs a command and waits for it; an I/O error or interruption ends the whole JVM with status
     * 1.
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
     * One image holds IMAGE_TO_DRAW panels stacked vertically, each IMAGE_WIDTH by IMAGE_HEIGHT,
     * stored with 5 bits per colour channel.
     */
    public static BufferedImage initializeBufferedImage(int exonSize) {
        BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT * IMAGE_TO_DRAW,
                BufferedImage.TYPE_USHORT_555_RGB);
        return bufferedImage;
    }

    /**
     * Picks a tick spacing of a power of ten, or a power of ten divided by an even number, aiming
     * for a handful of ticks. Examples: length 80 gives 10; 270 reduces to 2.7 with i = 2, j stays
     * 1, giving 100 / 2 = 50; lengths up to 5 give 1.
     */
    public static double getUnit(int length) {
        double num = length;
        int i = 0;
        if (length <= 5.0) {
            return 1.0;
        } else {
            // Divides by growing powers of ten until the value is at most 10.
            while (num > 10.0) {
                i++;
                num = new Double(length / Math.pow(10.0, i));
            }
            // Values in (5, 10] use the plain power of ten as spacing.
            if (num > 5.0) {
                return Math.pow(10.0, i);
            } else {
                int j = 1;
                // Grows j until num * 2j reaches 5. Example: 1200 gives num 1.2, j = 3, spacing
                // 1000 / 6, about 166.7.
                while (num * j * 2.0 < 5.0) {
                    j++;
                }

                return Math.pow(10.0, i) / (new Double(j * 2));
            }
        }
    }

    /**
     * Clears the whole image to white and turns on antialiasing; every panel is drawn through the
     * returned context.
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
     * Draws the grey position bar for one panel, black end marks labelled "1 " plus the type name
     * and the exon length, and ticks every getUnit bases.
     */
    public static void drawSequence(Map<Integer, Integer> posCount, int exonSize, int count, BufferedImage bufferedImage,
                                    Graphics2D graphics2D, String hap) {
        int length = exonSize;
        graphics2D.setColor(Color.LIGHT_GRAY);
        // Panel bottom edge; panel n spans n*1000 to (n+1)*1000.
        int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;

        // The bar runs the full image width, so position p sits at p * width / exonSize.
        graphics2D.draw3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
        graphics2D.fill3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);

        graphics2D.setColor(Color.BLACK);
        graphics2D.drawLine(1, yBase - IMAGE_SEQUENCE_POSITION, 1,
                bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
        graphics2D.drawString("1 " + hap, 1, yBase - INDEX_POSITION);

        graphics2D.drawLine(bufferedImage.getWidth() - 1, yBase - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1,
                bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
        // Right-aligned by giving each digit LETTER_WIDTH pixels.
        graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH,
                yBase - INDEX_POSITION);

        // Example: exon 270 gives unit 50 and num 5, so ticks fall at 50, 100, 150, 200 and 250.
        double unit = getUnit(exonSize);

        int num = new Double(exonSize / unit).intValue();

        int x = 0;
        String index = null;
        for (int i = 1; i <= num; i++) {
            x = Math.round(new Float(new Double(bufferedImage.getWidth()) / new Double(length) * unit * i).floatValue());
            index = new Double(unit * i).intValue() + "";
            graphics2D.drawLine(x, yBase - IMAGE_SEQUENCE_POSITION, x,
                    yBase - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
            // The last tick is labelled only when at least half a unit remains before the end.
            // Example: 270 - 250 = 20 is under 25, so 250 goes unlabelled and cannot clash with
            // the "270" label.
            if (i < num || (i == num && (length - unit * num >= unit / 2.0))) {
                graphics2D.drawString(index, x, yBase - INDEX_POSITION);
            }
        }
    }

    /**
     * Writes the image as JPEG with the first writer ImageIO offers for "jpg"; I/O errors are
     * printed rather than thrown, so a failed write leaves the run going.
     */
    public static void writeImageToFile(BufferedImage bufferedImage, File imageFile) {
        FileImageOutputStream fileImageOutputStream = null;
        ImageWriter imageWriter = null;
        try {
            fileImageOutputStream = new FileImageOutputStream(imageFile);

            // next() throws if no JPEG writer is registered, which is not an IOException and so
            // escapes this method.
            imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
            imageWriter.setOutput(fileImageOutputStream);
            imageWriter.write(bufferedImage);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream and disposes the writer in finally, so both are released even when
            // writing fails.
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
