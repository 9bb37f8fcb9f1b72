/*
 * Masks low-confidence bases in a FASTA sequence using a parallel quality file, and writes the
 * result under the FASTA's original header line. main reads the sequence (header skipped, lines
 * joined) and the whitespace-separated quality values. It then decides for each position whether
 * to keep the base or write N, and hands the masked string to postFixSequence, which also masks
 * short base runs squeezed between N-rich stretches. The sequence must be at least as long as the
 * quality list, because both are read by the same index.
 */
import java.io.File;

public class FixSequenceWithQuality {
	
	private static int MIN_Q = 45;
	
	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		File qualityFile = new File(args[1]);
		File outputFile = new File(args[2]);
		
		String sequence = getSequenceFromFasta(fastaFile);
		String[] quality = getQualityFromQuality(qualityFile);
		
		StringBuilder fastaBuilder = new StringBuilder();
		fastaBuilder.append(FileManager.readTextFile(fastaFile).split("\n")[0].trim()).append("\n");
		
		StringBuilder builder = new StringBuilder();
		// Qualities above 50 keep the base and qualities below 32 become N; values from 32 to 50
		// are judged by their neighbours.
		for(int i = 0; i < quality.length; i++){
			int thisQ = new Integer(quality[i]);
			if(thisQ > 50){
				builder.append(sequence.charAt(i));
				continue;
			}else if(thisQ < 32){
				builder.append("N");
			}else{
				// Middle-band values in the first or last five positions are masked because the
				// neighbour windows would run off the ends.
				if(i < 5 || i >= quality.length - 5){
					builder.append("N");	
				}else{
					boolean leftok = false;
					boolean rightok = false;
					for(int j = (i - 5); j < i; j++){
						if(new Integer(quality[j]) > 50){
							leftok = true;
							break;
						}
					}
					// The right window covers i+1 to i+4. A strong base on both sides keeps the
					// position without the averaging step.
					for(int j = (i + 1); j < (i + 5); j++){
						if(new Integer(quality[j]) > 50){
							rightok = true;
							break;
						}
					}
					if(leftok && rightok){
						builder.append(sequence.charAt(i));
						continue;
					}
					int leftAveq = 0;
					int rightAveq = 0;
					for(int j = (i - 2); j <= i; j++){
						leftAveq += new Integer(quality[j]);
					}
					// Integer average of the qualities at i-2 to i; e.g. 40, 41 and 42 sum to 123,
					// giving 41. The right window from i to i+2 also includes position i.
					leftAveq = Math.round(leftAveq/3);
					for(int j = i; j <= (i + 2); j++){
						rightAveq += new Integer(quality[j]);
					}
					rightAveq = Math.round(rightAveq/3);
					if(leftAveq >= 40 && rightAveq >= 40){
						builder.append(sequence.charAt(i));
					}else{
						builder.append("N");	
					}
				}
			}
		}
		fastaBuilder.append(postFixSequence(builder.toString()));
		
		FileManager.writeTextFile(outputFile, fastaBuilder.toString(), true);
	}
	
	// masks short called stretches that sit between N-rich regions
	private static String postFixSequence(String sequence){
		StringBuilder builder = new StringBuilder();
		boolean enter = false;
		int start = 0;
		int end = 0;
		for(int i = 0; i < sequence.length(); i++){
			if(sequence.charAt(i) == 'N'){
				if(!enter){
					builder.append(sequence.charAt(i));
				}else{
					end = i;
					// passCheck counts Ns in the unmasked input string, so masking one run never
					// changes the decision for the next run.
					if(isTurnToN(sequence, start, end)){
						for(int j = start; j < end; j++){
							builder.append("N");
						}
					}else{
						for(int j = start; j < end; j++){
							builder.append(sequence.charAt(j));
						}
					}
					builder.append("N");
					enter = false;
					start = 0;
					end = 0;
				}
			}else{
				if(!enter){
					start = i;
					enter = true;
				}
			}
		}
		// A run that reaches the end with no N after it is copied unchanged.
		if(enter){
			builder.append(sequence.substring(start));
		}
		return builder.toString();
	}
	
	private static boolean passCheck(String sequence, int start, int end, int offset, int cutoff){
		int leftcount = 0;
		int rightcount = 0;
		// Both windows are clipped at the string ends, so a run near an end can fail the check for
		// lack of room.
		for(int i = Math.max(0, start - offset); i < start; i++){
			if(sequence.charAt(i) == 'N'){
				leftcount ++;
			}
		}
		for(int i = end; i < Math.min(sequence.length(), end + offset); i++){
			if(sequence.charAt(i) == 'N'){
				rightcount ++;
			}
		}
		if(leftcount >= cutoff && rightcount >= cutoff){
			return true;
		}else{
			return false;
		}
	}
		  
	/**
	 * Runs of 8 or more bases are never masked. Otherwise a run needs at least 10 Ns in the 20
	 * bases on each side, or, if it is shorter than 5, at least 5 Ns in the 10 bases on each side;
	 * e.g. a 4-base run with 6 Ns in the 10 bases before it and 5 in the 10 after it is masked.
	 */
	private static boolean isTurnToN(String sequence, int start, int end){
		if((end - start) >= 8){
			return false;
		}
		if(passCheck(sequence, start, end, 20, 10)){
			return true;
		}
		if((end - start) < 5){
			if(passCheck(sequence, start, end, 10, 5)){
				return true;
			}
		}
		return false;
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
