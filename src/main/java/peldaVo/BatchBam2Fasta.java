/*
 * Converts each file in the directory given as the first argument whose name ends in "bam" to
 * FASTA. It runs bam2fasta through bash one file at a time, in name order, and uses the file name
 * minus "-ccs.bam" as the output prefix.
 */
package peldaVo;

import java.io.File;
import java.util.Arrays;

import misc.SystemCommand;

public class BatchBam2Fasta {

    public static void main(String[] args) throws Exception {
        File bamDir = new File(args[0]);

        File[] files = bamDir.listFiles();
        Arrays.sort(files);

        for (File file : files) {
            if (file.getName().endsWith("bam")) {
                System.out.println(file.getName());
                runBam2Fasta(file);
            }
        }
    }

    private static void runBam2Fasta(File file) {
        String cmd = "/home/labuser/smrtlink/smrtcmds/bin/bam2fasta -o " + shellQuote(formatName(file.getName())) + " " +
                shellQuote(file.getAbsolutePath());

        System.out.println(new StringBuilder("cmd= ").append(cmd).toString());

        String[] commandArray = {"bash", "-c", cmd};
        SystemCommand command = new SystemCommand(commandArray, null, false);
        command.makeItSo();
    }

    private static String formatName(String name) {
        // "s1-ccs.bam" becomes "s1"; a name without that suffix, such as "s1.bam", is passed
        // through unchanged.
        return name.replace("-ccs.bam", "");
    }

    // wraps a value in single quotes so bash treats it as one literal word
    private static String shellQuote(String value) {
        // it's becomes 'it'\''s': the quote closes, an escaped quote follows, and quoting reopens.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
