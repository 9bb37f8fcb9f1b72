/*
 * Moves every entry of the first directory into the second, replacing each "_S1_L001" in its name
 * with "_L001", and prints each old and new name. Names without that text keep their names.
 */
package fileOperation;

import java.io.File;

public class RenameFiles {

    public static void main(String[] args) throws Exception {

        File inputDir = new File(args[0]);
        File outputDir = new File(args[1]);

        File[] inputFiles = inputDir.listFiles();
        for (File inputFile : inputFiles) {
            String name = inputFile.getName();

            String outputName = name.replace("_S1_L001", "_L001");
            File outputFile = new File(outputDir, outputName);
            inputFile.renameTo(outputFile);
            System.out.println(inputFile.getName() + "->" + outputName);
        }
    }

}
