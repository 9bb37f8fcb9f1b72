/*
 * For each comma-separated primer row, checks whether the forward primer and, after it, the
 * reverse complement of the reverse primer occur in a FASTA sequence. On a match it appends
 * ",type_start-end" to the row, where start and end are the start indexes of the two matches, and
 * it writes the rows back to the primer file.
 */
package misc;

import java.io.File;

public class TestPrimer {

	public static void main(String[] args) throws Exception {
		File primerFile = new File(args[0]);
		File fasta = new File (args[1]);
		String cellLineType = args[2];
		String sequence = getSequenceFromFasta (fasta);
		StringBuilder newData = new StringBuilder();
		String[] lines = FileManager.readTextFile(primerFile).split("\n");
		String[] data = null;
		String fPrimer = null;
		String rPrimer = null;
		for (String line: lines){
			newData.append(line.trim());
			data = line.split(",");
			fPrimer = data[1].trim();
			rPrimer = data[3].trim();
			// Both searches need an index above 0, so a match at position 0 does not count; the
			// second search starts at the forward match so the reverse site lies at or after it.
			if(sequence.indexOf(fPrimer) > 0 && (sequence.indexOf(StringUtils.revCompSeq(rPrimer), sequence.indexOf(fPrimer))> 0)){
				newData.append("," + cellLineType + "_" + sequence.indexOf(fPrimer) + "-" + sequence.indexOf(StringUtils.revCompSeq(rPrimer), sequence.indexOf(fPrimer)));
				System.out.println(data[0] + " " + data[2]);
			}
			newData.append("\n");
		}
		FileManager.writeTextFile(primerFile, newData.toString(), true);
	}
	private static String getSequenceFromFasta (File fasta){
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for (int i = 1; i < lines.length; i++){
			seq.append(lines[i].trim());
		}
		// Upper-cased so it can match revCompSeq output, which is upper case.
		return seq.toString().toUpperCase();
	}
}
