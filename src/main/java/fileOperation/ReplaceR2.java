/*
 * For each ".fa" file in the input directory, writes a file of the same name to the output
 * directory in which every read-2 sequence is rebuilt as StringUtils.revCompSeq of its read-1
 * mate.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;
import misc.StringUtils;

public class ReplaceR2 {

    public static void main(String[] args) throws Exception {
        File inputDir = new File(args[0]);
        File outputDir = new File(args[1]);
        File[] files = inputDir.listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".fa")) {
                File newFile = new File(outputDir, file.getName());
                replaceR2(file, newFile);
            }
        }

    }

    private static void replaceR2(File file, File newFile) {
        StringBuilder newLines = new StringBuilder();
        String[] lines = FileManager.readTextFile(file).split("\n");
        String r1 = null;
        String r2 = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Only "/1" headers are acted on, so existing "/2" records are dropped. The mate
            // header swaps the final "1" for "2", so ">abc/1" becomes ">abc/2".
            if (line.startsWith(">") && line.endsWith("/1")) {
                r1 = lines[i + 1].trim();
                r2 = StringUtils.revCompSeq(r1);
                newLines.append(line).append("\n");
                newLines.append(r1).append("\n");
                newLines.append((line.substring(0, line.length() - 1) + "2")).append("\n");
                newLines.append(r2).append("\n");
            }
        }
        FileManager.writeTextFile(newFile, newLines.toString(), true);

    }

}
