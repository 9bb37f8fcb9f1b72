/*
 * Runs cross_match of every query FASTA in the first directory against the single reference file
 * named in the second argument. It collects ZMW numbers from the hit lines and writes one log and
 * one ZMW list to the output directory. For each query, runMatchSearch makes a temp result that
 * parseCMresult reads into that query's list and the shared log; writeOutput runs once at the end.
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

public class BatchProbMatchSearch {

    public static void main(String[] args) throws Exception {
        File fastaDir = new File(args[0]);
        File refFile = new File(args[1]);
        File outputDir = new File(args[2]);

        File[] files = fastaDir.listFiles();
        // Sorting by path makes the log and the ZMW list follow query file-name order, which the
        // LinkedHashMap keeps.
        Arrays.sort(files);

        System.out.println(refFile.getName());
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

    private static void writeOutput(String name, File outputDir, StringBuilder log, Map<String, List<String>> hitMap) {
        // Every occurrence of ".fa" is removed from the reference name, e.g. "probe.fa" gives
        // probe-log.txt and probe-zmw.txt.
        String gene = name.replace(".fa", "");
        File logFile = new File(outputDir, new StringBuilder().append(gene).append("-log.txt").toString());
        File zmwFile = new File(outputDir, new StringBuilder().append(gene).append("-zmw.txt").toString());

        FileManager.writeTextFile(logFile, log.toString(), true);
        StringBuilder zmwBuilder = new StringBuilder();
        // Duplicates are removed only within one query file, so a ZMW found in two query files is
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
            // A line counts only if "/ccs " appears after its first character, its trimmed form
            // has at least 12 fields, and the fifth field splits into exactly three parts on "/",
            // e.g. "movie/123/ccs" gives ZMW "123".
            if (line.indexOf("/ccs ") > 0) {
                if (items.length >= 12) {
                    if (items[4].split("/").length == 3) {
                        String readsName = items[4].trim();
                        String zmw = readsName.split("/")[1];
                        if (!zmws.contains(zmw)) {
                            zmws.add(zmw);
                        }

                        // The line is logged even when its ZMW was already in the list.
                        log.append(line).append("\n");
                    }
                }
            }
        }
    }

    private static File runMatchSearch(File file, File refFile) throws Exception {
        File tempOutputFile = File.createTempFile("out", "txt");
        // The file is deleted only when the JVM exits, so one result file per query remains until
        // the run ends.
        tempOutputFile.deleteOnExit();

        // The minimum score is 75 here; bash sends cross_match's standard output into the temp
        // file that is returned.
        String cmd = "/home/labuser/software/phrap/cross_match -minscore 75 " + shellQuote(file.getAbsolutePath()) + " " + shellQuote(refFile.getAbsolutePath()) + " > " + shellQuote(tempOutputFile.getAbsolutePath());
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
