/*
 * Runs ConvertFastaqToFastaTrim.covert on every .fq file in the input directory with the same
 * limit, offset and trim size, writing one FASTA per input into the output directory.
 */
package fileOperation;

import java.io.File;

public class ConvertFastaqToFastaTrimWraper {

	public static void main(String[] args) throws Exception {
		File IlluminaFileDir = new File (args[0]);
		File OutputFileDir = new File (args[1]);
		int limit = new Integer(args[2]);
		int offset = new Integer(args[3]);
		int trimSize = new Integer(args[4]);
		File [] iFiles = IlluminaFileDir.listFiles();
		for (File iFile: iFiles){
			if (iFile.getName().endsWith(".fq")){
				System.out.println(iFile.getName());
				// Dropping the last three characters removes '.fq', so 'run1.fq' with trimSize 50
				// becomes 'run1-50.fa'.
				File outputFile = new File (OutputFileDir, iFile.getName().substring(0, iFile.getName().length() - 3)+"-"+trimSize+".fa");
				ConvertFastaqToFastaTrim.covert(iFile, outputFile, limit, offset, trimSize);
			}
		}
	}

}
