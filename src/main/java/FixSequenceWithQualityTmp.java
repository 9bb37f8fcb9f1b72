/*
 * Prints the 1-based start and inclusive end of every run of N in a FASTA sequence, one
 * tab-separated pair per line, to standard output.
 */
import java.io.File;

public class FixSequenceWithQualityTmp {
	
	private static int MIN_Q = 50;
	
	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		
		String sequence = getSequenceFromFasta(fastaFile);
		
		StringBuilder builder = new StringBuilder();
		boolean isStart = false;
		for(int i = 0; i < sequence.length(); i++){
			if(sequence.charAt(i) == 'N'){
				if(!isStart){
					isStart = true;
					builder.append((i+1));
				}
			}else{
				if(isStart){
					isStart = false;
					// i is the first non-N index after the run, which equals the run's 1-based
					// inclusive end; e.g. ACNNNG prints 3 and 5.
					builder.append("\t").append(i).append("\n");
				}
			}
		}
		
		// Closes a run that reaches the end of the sequence; the sequence must be non-empty for
		// this check.
		if(sequence.charAt(sequence.length() - 1) == 'N'){
			builder.append("\t").append(sequence.length()).append("\n");
		}
		
		System.out.println(builder.toString());
	}
	
	private static String getSequenceFromFasta(File fasta){
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i = 1; i < lines.length; i++){
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
	
	private static String[] getQualityFromQuality(File fasta){
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i = 1; i < lines.length; i++){
			seq.append(lines[i].trim()).append(" ");
		}
		return (seq.toString().trim().split("\\s+"));
	}
}
