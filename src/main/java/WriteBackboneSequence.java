/*
 * Turns a file of name,sequence lines into one FASTA file per line in the output directory, named
 * after the amplicon.
 */
import java.io.File;

public class WriteBackboneSequence {

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		File outputDir = new File(args[1]); 
		
		String[] ampliconLists = FileManager.readTextFile(file).split("\n");
		String[] items = null;
		// each line: name,sequence -> one FASTA file per amplicon
		for(String amplicon: ampliconLists){			
			// A line without a comma, such as a trailing blank line, throws on items[1] and ends
			// the run.
			items = amplicon.split(",");		
			FileManager.writeTextFile(new File(outputDir,items[0].trim()),
					new StringBuilder(">").append(items[0].trim()).append("\n").append(items[1].trim()).toString(), true);
		}
	}
}
