/*
 * For each reference FASTA in the second directory, runs cross_match of every query FASTA from the
 * first directory against it. It pulls ZMW numbers out of the hit lines and writes a log of those
 * lines and a ZMW list to the output directory. For each query, runMatchSearch makes a temp result
 * that parseCMresult reads into that query's list and the shared log. writeOutput flushes both
 * once per reference, before a fresh log and map are built for the next one.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class BatchMatchSearch {

    public static void main(String[] args) throws Exception {
        File fastaDir = new File(args[0]);
        File refDir = new File(args[1]);
        File outputDir = new File(args[2]);

        File[] files = fastaDir.listFiles();
        // Queries are sorted by path, so logs and ZMW lists follow file-name order; reference
        // files are not sorted and follow listFiles order.
        Arrays.sort(files);

        File[] refFiles = refDir.listFiles();
        for (File refFile : refFiles) {
            System.out.println(refFile.getName());
            if (refFile.getName().endsWith("fasta")) {
                StringBuilder log = new StringBuilder();
                Map<String, List<String>> hitMap = new LinkedHashMap<>();

                for (File file : files) {
                    if (file.getName().endsWith("fasta")) {
                        System.out.println(new StringBuilder("\t").append(file.getName()).toString());
                        log.append(new StringBuilder("----").append(file.getName()).append("\n").toString());
                        hitMap.put(file.getName(), new ArrayList<>());

                        File matchOutputFile = runMatchSearch(file, refFile);
                        parseCMresult(matchOutputFile, hitMap.get(file.getName()), log);
                    }
                }

                writeOutput(refFile.getName(), outputDir, log, hitMap);
            }
        }
    }

    private static void writeOutput(String name, File outputDir, StringBuilder log, Map<String, List<String>> hitMap) {
        // Output names come from the reference name with ".fasta" removed, e.g. "abc.fasta" gives
        // abc-log.txt and abc-zmw.txt.
        String gene = name.replace(".fasta", "");
        File logFile = new File(outputDir, new StringBuilder().append(gene).append("-log.txt").toString());
        File zmwFile = new File(outputDir, new StringBuilder().append(gene).append("-zmw.txt").toString());

        FileManager.writeTextFile(logFile, log.toString(), true);
        StringBuilder zmwBuilder = new StringBuilder();
        // ZMWs are deduplicated only within one query file, so a ZMW hit from two query files is
        // written and counted twice.
        int counter = 0;
        for (List<String> zmws : hitMap.values()) {
            for (String zmw : zmws) {
                zmwBuilder.append(zmw).append("\n");
            }
            counter += zmws.size();
        }
        FileManager.writeTextFile(zmwFile, zmwBuilder.toString(), true);
        System.out.println(new StringBuilder().append(zmwFile.getAbsolutePath()).append(" ").append(counter).toString());
    }

    public static void parseCMresult(File matchResult, List<String> zmws, StringBuilder log) {
        String content = FileManager.readTextFile(matchResult);
        String[] lines = content.split("\n");

        for (String line : lines) {
            String[] items = line.trim().split("\\s+");
            // Only lines containing "/ccs " after their first character count. The trimmed line
            // needs at least 12 whitespace-separated fields, and the fifth needs exactly three
            // slash-separated parts, e.g. "movie/123/ccs" yields ZMW "123".
            if (line.indexOf("/ccs ") > 0) {
                if (items.length >= 12) {
                    if (items[4].split("/").length == 3) {
                        String readsName = items[4].trim();
                        String zmw = readsName.split("/")[1];
                        if (!zmws.contains(zmw)) {
                            zmws.add(zmw);
                        }

                        // Every qualifying hit line is logged, even when its ZMW was already
                        // recorded.
                        log.append(line).append("\n");
                    }
                }
            }
        }
    }

    private static File runMatchSearch(File file, File refFile) throws Exception {
        // deleteOnExit removes these only when the JVM ends, so one result file per query stays on
        // disk for the whole run.
        File tempOutputFile = File.createTempFile("out", "txt");
        tempOutputFile.deleteOnExit();

        // Query file first, reference second; only alignments scoring at least 100 are reported,
        // and bash redirects standard output into the temp file.
        String cmd = "/home/labuser/software/phrap/cross_match -minscore 100 " + shellQuote(file.getAbsolutePath()) + " " + shellQuote(refFile.getAbsolutePath()) + " > " + shellQuote(tempOutputFile.getAbsolutePath());
        System.out.println(new StringBuilder("cmd= ").append(cmd).toString());

        String[] commandArray = {"bash", "-c", cmd};
        SystemCommand command = new SystemCommand(commandArray, null, false);
        command.makeItSo();
        return tempOutputFile;
    }

    // wraps a value in single quotes so bash treats it as one literal word
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
