/*
 * main annotates each CSV line of a primer file. When the forward primer (field 1) occurs in the
 * uppercased FASTA sequence and the reverse complement of the reverse primer (field 3) occurs at
 * or after its start, it appends ",type_start-end". It then passes the result to
 * FileManager.writeTextFile for the same file.
 */
import java.io.File;

public class TestPrimer {

	public static void main(String[] args) throws Exception {
		File primerFile = new File(args[0]);
		File fasta = new File(args[1]);
		String cellLineType = args[2];

		String sequence = getSequenceFromFasta(fasta);
		StringBuilder newData = new StringBuilder();
		String[] lines = FileManager.readTextFile(primerFile).split("\n");
		String[] data = null;
		String fPrimer = null;
		String rPrimer = null;
		for (String line: lines) {
			newData.append(line.trim());
			data = line.split(",");
			fPrimer = data[1].trim();
			rPrimer = data[3].trim();
			
			if ((sequence.indexOf(fPrimer) > 0) && (sequence.indexOf(StringUtils.revCompSeq(rPrimer), sequence.indexOf(fPrimer)) > 0)) {
				// Both offsets are 0-based starts; for example, forward at 120 and reverse
				// complement at 300 with type X append ",X_120-300".
				newData.append(",").append(cellLineType).append("_").append(sequence.indexOf(fPrimer)).append("-").append(sequence.indexOf(StringUtils.revCompSeq(rPrimer), sequence.indexOf(fPrimer)));
				System.out.println(data[0] + " " + data[2]);
			}
			newData.append("\n");
		}
		FileManager.writeTextFile(primerFile, newData.toString(), true);
	}
	private static String getSequenceFromFasta(File file) {
		String[] lines = FileManager.readTextFile(file).split("\n");
		@SuppressWarnings("unused")
		StringBuilder sb = new StringBuilder();
		StringBuilder newSeq = new StringBuilder();

		for (int i = 1; i < lines.length; i++) {
			newSeq.append(lines[i].trim());
		}

		return newSeq.toString().toUpperCase();
	}
}
