/*
 * Pairs reads from two files by a name cut from their headers and writes the pairs to one output
 * file in random order. getSeqMap scans each file for header lines and keeps the line after each
 * one as its sequence, keyed by the name that generateName takes from the header. main shuffles
 * the first file's names and writes each kept name as a "/1" record from the first file followed
 * by a "/2" record from the second.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import misc.FileManager;

/**
 * Randomize reads
 *
 */
public class RandomizeReads {

    /**
     * Header lines are recognized only by starting with one of these two prefixes, after trimming.
     */
    static String HEADER = "@M00474";
    static String HEADER2 = "@M00676";

    /**
     * generateName tries these in this order, and the first one found in the header's first token
     * decides where the name begins.
     */
    static String SEPARATER1 = "000000000-A7PBP";
    static String SEPARATER2 = "000000000-A6U3L";
    static String SEPARATER3 = "000000000-A7WBV";
    static String SEPARATER4 = "000000000-A6AN3";
    static String SEPARATER5 = "000000000-A8Y79";
    static String SEPARATER6 = "000000000-A87UJ";

    static String NEW_HEADER = ">000000";

    public static void main(String[] args) throws Exception {
        File r1File = new File(args[0]);
        File r2File = new File(args[1]);
        File outputFile = new File(args[2]);
        String[] lines1 = FileManager.readTextFile(r1File).split("\n");
        String[] lines2 = FileManager.readTextFile(r2File).split("\n");
        Map<String, String> seqMap1 = getSeqMap(lines1);
        Map<String, String> seqMap2 = getSeqMap(lines2);
        StringBuilder out = new StringBuilder();
        // The seed comes from the clock, so the output order differs between runs.
        long seed = System.nanoTime();
        List<String> names = new ArrayList<>();
        // Only names from the first file are iterated; a name missing from the second file is left
        // out.
        names.addAll(seqMap1.keySet());
        Collections.shuffle(names, new Random(seed));
        for (String name : names) {
            if (!seqMap2.containsKey(name)) {
                continue;
            }
            // Both mates get the same prefixed name and differ only in the "/1" or "/2" suffix.
            out.append(NEW_HEADER).append(name).append("/1").append("\n");
            out.append(seqMap1.get(name)).append("\n");
            out.append(NEW_HEADER).append(name).append("/2").append("\n");
            out.append(seqMap2.get(name)).append("\n");
        }
        FileManager.writeTextFile(outputFile, out.toString(), true);
    }

    private static Map<String, String> getSeqMap(String[] lines) {
        Map<String, String> seqMap = new HashMap<>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith(HEADER) || line.startsWith(HEADER2)) {
                String name = generateName(line);
                // The next line is taken as the sequence and skipped by i++, so a sequence line is
                // never itself tested as a header. A repeated name keeps the last sequence seen.
                seqMap.put(name, lines[i + 1].trim());
                i++;
            }
        }
        return seqMap;
    }

    private static String generateName(String line) {
        // Only the first whitespace-delimited token is split, and items[1] is the text between the
        // first occurrence of the separator and any second one; for example, "P" + SEPARATER1 +
        // ":1:5" gives ":1:5".
        String[] items = line.split("\\s+")[0].split(SEPARATER1);
        if (items.length == 1) {
            items = line.split("\\s+")[0].split(SEPARATER2);
        }
        if (items.length == 1) {
            items = line.split("\\s+")[0].split(SEPARATER3);
        }
        if (items.length == 1) {
            items = line.split("\\s+")[0].split(SEPARATER4);
        }
        if (items.length == 1) {
            items = line.split("\\s+")[0].split(SEPARATER5);
        }
        if (items.length == 1) {
            items = line.split("\\s+")[0].split(SEPARATER6);
        }
        String name = items[1].trim();
        return name;
    }

}
