/*
 * Rewrites a FASTA file as its trimmed header line followed by all sequence lines, trimmed and
 * joined into one unbroken line.
 */
import java.io.File;

public class FormatFastaFiles {
	
	public static int LIMIT = 100;
	
	public static void main(String[] args) throws Exception{
		File input = new File(args[0]);
		File output = new File(args[1]);
		
		StringBuilder stringBuilder = new StringBuilder();
		String[] data = FileManager.readTextFile(input).split("\n");
		stringBuilder.append(data[0].trim()).append("\n");
		for(int i = 1; i < data.length; i++){
			String line = data[i].trim();
			for(int j = 0; j < line.length(); j++){
				stringBuilder.append(line.charAt(j));
			}
		}
		FileManager.writeTextFile(output, stringBuilder.toString(), true);
		
	}
	
	
}
