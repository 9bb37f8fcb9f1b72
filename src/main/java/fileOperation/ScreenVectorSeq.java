/*
 * Masks regions listed in a CSV hit table out of the sequences of the matching FASTA file and
 * writes the result to a destination directory. main pairs each "X.fa" with "X-HitTable.csv" in
 * the same directory. screenVectors parses the table into merged hit intervals per sequence name
 * through parseHitTable and addToRecords. fixSequence then rewrites each affected sequence through
 * fixSeq, and writeOutput drops short sequences. One StringBuilder collects every replaced region
 * across all files and is written once to vectors.log at the end.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class ScreenVectorSeq {

    static int buffer = 25;

    public static void main(String[] args) throws Exception {

        File root = new File(args[0]);
        File destRoot = new File(args[1]);

        File[] files = root.listFiles();
        StringBuilder log = new StringBuilder();
        for (File file : files) {
            if (file.getName().endsWith(".fa")) {
                // Strips the three-character ".fa" suffix to build the hit table name. A FASTA
                // with no hit table is skipped entirely and produces no output file.
                String name = file.getName().substring(0, file.getName().length() - 3);
                File genbankFile = new File(root, name + "-HitTable.csv");
                if (genbankFile.exists()) {
                    System.out.println(">>>>>>>>>>>>>>>>>>>" + file.getName());
                    Map<String, List<MatchUnit>> records = screenVectors(file, root);
                    fixSequence(records, file, root, destRoot, log);
                }
            }
        }

        File logFile = new File(destRoot, "vectors.log");
        FileManager.writeTextFile(logFile, log.toString(), true);

    }

    private static void fixSequence(Map<String, List<MatchUnit>> records, File fasta,
            File root, File destRoot, StringBuilder log) {
        // Sequences without any accepted hit are copied unchanged.
        Map<String, String> fastas = getSequences(fasta);

        Map<String, String> newfastas = new HashMap<>();
        for (String fosmid : fastas.keySet()) {
            if (records.containsKey(fosmid)) {
                newfastas.put(fosmid, fixSeq(fastas.get(fosmid), records.get(fosmid), log, fosmid));
            } else {
                newfastas.put(fosmid, fastas.get(fosmid));
            }
        }

        writeOutput(newfastas, destRoot, fasta.getName());

    }

    private static void writeOutput(Map<String, String> newfastas, File destRoot, String name) {
        File out = new File(destRoot, name);
        StringBuilder seq = new StringBuilder();
        Object[] fosmids = newfastas.keySet().toArray();
        Arrays.sort(fosmids);
        for (Object fosmid : fosmids) {
            // Sequences of 200 characters or fewer after trimming are reported and left out of the
            // output. The others are written in sorted name order.
            if (newfastas.get((String) fosmid).trim().length() <= 200) {
                System.out.println("short seq " + (String) fosmid);
            } else {
                seq.append(">").append((String) fosmid).append("\n");
                seq.append(newfastas.get((String) fosmid)).append("\n");
            }
        }
        FileManager.writeTextFile(out, seq.toString(), true);
    }

    /**
     * Replaces each hit interval, given as 1-based inclusive coordinates, with the same number of
     * "N" characters. The string length therefore never changes, so later intervals still index
     * the same positions.
     */
    private static String fixSeq(String fasta, List<MatchUnit> list, StringBuilder log,
            String fosmid) {

        String newFasta = fasta;
        for (MatchUnit unit : list) {
            int start = unit.getMatchStart();
            int end = unit.getMatchEnd();
            // Hits that start within the first 50 bases or end within the last 50 are stretched to
            // the sequence end; for example, in a 1000-base sequence a hit at 30..960 becomes
            // 1..1000.
            if (start <= 50) {
                start = 1;
            }
            if ((fasta.length() - 50) <= end) {
                end = fasta.length();
            }
            // substring(0, start - 1) keeps the bases before the 1-based start, and substring(end)
            // keeps the bases after the inclusive end.
            newFasta = newFasta.substring(0, start - 1) + getX(end - start + 1)
                    + newFasta.substring(end);
            log.append(">").append(fosmid).append("-").append(start).append(end).append("\n");
            // The log records the region as taken from the unchanged input sequence.
            log.append(fasta.substring(start - 1, end)).append("\n");
            System.out.println("fix " + fosmid);
        }
        // remove X
        return newFasta.replaceAll("X", "");
    }

    /**
     * Builds a string of i "N" characters; a zero or negative i gives an empty string.
     */
    private static String getX(int i) {

        String ret = "";
        for (int j = 0; j < i; j++) {
            ret = ret + "N";
        }
        return ret;
    }

    /**
     * Builds the hit table path the same way main does and prints every merged interval for each
     * sequence.
     */
    private static Map<String, List<MatchUnit>> screenVectors(File fasta, File root) {

        String name = fasta.getName().substring(0, fasta.getName().length() - 3);
        File genbankFile = new File(root, name + "-HitTable.csv");
        Map<String, String> fastas = getSequences(fasta);
        Map<String, List<MatchUnit>> records = parseHitTable(genbankFile, fastas);

        for (String fosmid : records.keySet()) {
            System.out.println("------------" + fosmid);
            for (MatchUnit unit : records.get(fosmid)) {
                System.out.println(unit.getMatchStart() + " " + unit.getMatchEnd());
            }
        }

        return records;
    }

    /**
     * Reads comma-separated rows with at least 12 fields. Field 0 is the sequence name, 3 the
     * alignment size, 4 and 5 two mismatch counts, and 6 and 7 the hit coordinates, which are
     * swapped into ascending order if given reversed. Rows with fewer fields are printed and
     * skipped. Each named sequence must be present in the FASTA, because its length is looked up.
     */
    private static Map<String, List<MatchUnit>> parseHitTable(File genbankFile,
            Map<String, String> fastas) {
        Map<String, List<MatchUnit>> records = new LinkedHashMap<>();
        String[] lines = FileManager.readTextFile(genbankFile).split("\n");
        getAllRecord(lines);
        for (String line : lines) {
            String[] items = line.split(",");
            if (items.length < 12) {
                System.out.println("skip " + line);
                continue;
            }
            String name = items[0].trim();
            int size = Integer.valueOf(items[3]);
            int start = Integer.valueOf(items[6]);
            int end = Integer.valueOf(items[7]);
            int misMatch1 = Integer.valueOf(items[4]);
            int misMatch2 = Integer.valueOf(items[5]);
            if (start > end) {
                int swap = end;
                end = start;
                start = swap;
            }
            boolean isTerminal = checkPosition(start, end, fastas.get(name).length());

            // A hit near either end needs a size of 16 or more. An internal hit needs the size
            // minus both mismatch counts to be at least 23; for example, 30 - 4 - 2 = 24 passes.
            boolean isMatch = false;
            if (isTerminal && size >= 16) {
                isMatch = true;
            } else if ((!isTerminal) && (size - misMatch1 - misMatch2) >= 23) {
                isMatch = true;
            }

            if (isMatch) {
                addToRecords(records, name, isMatch, start, end);
            }
        }
        return records;
    }

    /**
     * Groups every row's ascending interval by name, with no filtering or merging.
     */
    private static Map<String, List<MatchUnit>> getAllRecord(String[] lines) {
        Map<String, List<MatchUnit>> records = new LinkedHashMap<>();
        for (String line : lines) {
            String[] items = line.split(",");
            if (items.length < 12) {
                System.out.println("skip " + line);
                continue;
            }
            String name = items[0].trim();
            int start = Integer.valueOf(items[6]);
            int end = Integer.valueOf(items[7]);
            if (start > end) {
                int swap = end;
                end = start;
                start = swap;
            }
            if (!records.containsKey(name)) {
                records.put(name, new ArrayList<MatchUnit>());
            }
            MatchUnit newMatch = new MatchUnit(start, end);
            records.get(name).add(newMatch);
        }
        return records;
    }

    /**
     * Merges the new interval into the first stored interval it overlaps, or appends it if it
     * overlaps none. For a stored 10..50, a new 40..80 gives 10..80 and 5..20 gives 5..50, while
     * 20..30 or an exact repeat changes nothing. Only that first overlapping interval is widened,
     * and the others are not checked again.
     */
    private static void addToRecords(Map<String, List<MatchUnit>> records, String name,
            boolean isMatch, int start, int end) {

        if (!records.containsKey(name)) {
            records.put(name, new ArrayList<MatchUnit>());
            MatchUnit newMatch = new MatchUnit(start, end);
            records.get(name).add(newMatch);
            return;
        }

        boolean doAdd = false;
        for (MatchUnit unit : records.get(name)) {
            // same coordinate
            if (start == unit.getMatchStart() && end == unit.getMatchEnd()) {
                doAdd = false;
                break;
            } else if (start <= unit.getMatchStart() && end >= unit.getMatchStart()) {
                unit.setMatchStart(start);
                unit.setMatchEnd(Math.max(end, unit.getMatchEnd()));
                doAdd = false;
                break;
            } else if (start <= unit.getMatchEnd() && end >= unit.getMatchEnd()) {
                unit.setMatchStart(Math.min(start, unit.getMatchStart()));
                unit.setMatchEnd(end);
                doAdd = false;
                break;
            } else if (start >= unit.getMatchStart() && end <= unit.getMatchEnd()) {
                doAdd = false;
                break;
            }
            // Reached only when the current unit did not overlap, so doAdd ends true only if the
            // loop finishes without a break.
            doAdd = true;
        }
        if (doAdd) {
            MatchUnit newMatch = new MatchUnit(start, end);
            records.get(name).add(newMatch);
        }

    }

    /**
     * A hit counts as terminal if it starts at 100 or less or ends after size - 100; for example,
     * with size 5000 an end of 4950 is terminal.
     */
    private static boolean checkPosition(int start, int end, int size) {
        if (start <= 100) {
            return true;
        }
        if (size - 100 < end) {
            return true;
        }
        return false;
    }

    /**
     * Maps each header, without its ">", to its joined sequence lines in file order. A repeated
     * header keeps the last sequence.
     */
    private static Map<String, String> getSequences(File fastaFile) {
        Map<String, String> sequences = new LinkedHashMap<>();
        String[] lines = FileManager.readTextFile(fastaFile).split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0) {
                continue;
            }
            if (lines[i].trim().startsWith(">")) {
                String name = lines[i].trim().substring(1);
                String sequence = getSeq(i + 1, lines);
                sequences.put(name, sequence);
            }
        }
        return sequences;
    }

    /**
     * Collects trimmed lines from index up to the next line starting with ">"; blank lines add
     * nothing.
     */
    private static String getSeq(int index, String[] lines) {
        StringBuilder seq = new StringBuilder();
        for (int i = index; i < lines.length; i++) {
            if (lines[i].startsWith(">")) {
                break;
            }
            seq.append(lines[i].trim());
        }
        return seq.toString();
    }

}
