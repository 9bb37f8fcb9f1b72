/*
 * Writes each "name,sequence" line of the input file to a file named after the name in the output
 * directory, as a one-record FASTA.
 */
package misc;

import java.io.File;

public class WriteBackboneSequence {

	public static void main(String [] args) throws Exception{
		File inputFile = new File(args[0]);
		File outputDir = new File (args[1]);
		String [] ampliconLists = FileManager.readTextFile(inputFile).split("\n");
		String [] items = null;
		for (String amplicon: ampliconLists){
			items  = amplicon.split(",");
			FileManager.writeTextFile(new File(outputDir, items[0].trim()), ">"+items[0].trim()+"\n"+items[1].trim(), true);
		}
	}
}
