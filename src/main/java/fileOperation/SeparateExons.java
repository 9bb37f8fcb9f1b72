/*
 * Cuts subsequences out of a FASTA file at coordinates listed in a whitespace-separated text file,
 * and writes each one as a FASTA record under its full original header. getFastas first fills two
 * maps keyed by the first token of each header. startProcess then reads the coordinate lines and
 * appends the extracted records to the shared builder that main writes out.
 */
package fileOperation;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class SeparateExons {

    public static void main(String[] args) throws Exception {

        File fastaFile = new File(args[0]);
        File logFile = new File(args[1]);
        File outputFile = new File(args[2]);
        StringBuilder builder = new StringBuilder();
        startProcess(fastaFile, logFile, builder);
        FileManager.writeTextFile(outputFile, builder.toString(), true);
    }

    private static void startProcess(File fastaFile, File logFile, StringBuilder builder) {
        Map<String, String> seqMap = new LinkedHashMap<>();
        Map<String, String> nameMap = new LinkedHashMap<>();
        getFastas(fastaFile, seqMap, nameMap);
        String[] lines = FileManager.readTextFile(logFile).split("\n");
        for (String data : lines) {
            String[] item = data.trim().split("\\s+");
            // Only lines with at least 11 fields are used. Field 7 names the sequence, and fields
            // 8 and 9 give a 1-based start and end. Field 6, with its first and last characters
            // removed, gives an extension; for example, "(5)" gives 5.
            if (item.length >= 11) {
                String name = item[7].trim();
                int start = Integer.valueOf(item[8].trim());
                int end = Integer.valueOf(item[9].trim());
                int ext = Integer.valueOf(item[6].trim().substring(1, item[6].trim().length() - 1));
                builder.append(">").append(nameMap.get(name)).append("\n");
                // The end is extended by ext but capped at the sequence length; for example, start
                // 100, end 200 and ext 5 in a 203-base sequence yield bases 100..203.
                builder.append(seqMap.get(name).substring(start - 1, Math.min(end + ext, seqMap.get(name).length()))).append("\n");
            }
        }
    }

    private static void getFastas(File fastaFile, Map<String, String> backboneMap, Map<String, String> nameMap) {
        String[] lines = FileManager.readTextFile(fastaFile).split("\n");
        String name = null;
        String fullName = null;
        String sequence = "";
        for (String data : lines) {
            if (data.startsWith(">")) {
                if (sequence.length() == 0) {
                    fullName = data.substring(1).trim();
                    name = fullName.split("\\s+")[0];
                } else {
                    backboneMap.put(name, sequence);
                    nameMap.put(name, fullName);
                    System.out.println(data + " " + name);
                    fullName = data.substring(1).trim();
                    name = fullName.split("\\s+")[0];
                    sequence = "";
                }
            } else if (data.trim().length() > 0) {
                sequence += data.trim();
            }
            // Storing after every line keeps the final record, which no following header would
            // flush.
            backboneMap.put(name, sequence);
            nameMap.put(name, fullName);
        }
    }

}
