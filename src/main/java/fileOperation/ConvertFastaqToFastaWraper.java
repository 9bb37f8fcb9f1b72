/*
 * Runs ConvertFastaqToFasta.covert on every .fastq file in the input directory with the same limit
 * and offset, writing a FASTA and a .fa.qual file for each input into the output directory.
 */
package fileOperation;

import java.io.File;

public class ConvertFastaqToFastaWraper {

	public static void main(String[] args) throws Exception {
		File IlluminaFileDir = new File (args[0]);
		File OutputFileDir = new File (args[1]);
		int limit = new Integer(args[2]);
		int offset = new Integer(args[3]);
		File [] iFiles = IlluminaFileDir.listFiles();
		for (File iFile: iFiles){
			if (iFile.getName().endsWith(".fastq")){
				System.out.println(iFile.getName());
				// Dropping six characters removes '.fastq', so 'run1.fastq' yields 'run1.fa' and
				// 'run1.fa.qual'.
				File outputFastaFile = new File (OutputFileDir, iFile.getName().substring(0, iFile.getName().length() - 6)+".fa");
				File outputQualityFile = new File (OutputFileDir, iFile.getName().substring(0, iFile.getName().length() - 6)+".fa.qual");
				ConvertFastaqToFasta.covert(iFile, outputFastaFile, outputQualityFile, limit, offset);
			}
		}
	}

}
