/*
 * Prints the 1-based start and end of each run of N bases in the sequence of a FASTA file, one
 * tab-separated range per line.
 */
package misc;

import java.io.File;

public class FixSequenceWithQualityTmp {
	
	private static int MIN_Q = 50;
	
	
	public static void main(String[] args) throws Exception
	{
		File fastaFile = new File(args[0]);
		String sequence = getSequenceFromFasta(fastaFile);
		StringBuilder builder = new StringBuilder();
		boolean isStart = false;
		for(int i = 0; i < sequence.length(); i++)
		{
			if(sequence.charAt(i) == 'N')
			{
				if(!isStart)
				{
					isStart = true;
					// The first N of a run, at 0-based index i, opens the range at position i+1.
					builder.append(i+1);
				}
			}
			else
			{
				if(isStart)
				{
					isStart = false;
					// The first non-N base at index i closes the run, whose last N is at 1-based
					// position i; for ACNNG this gives 3 then 4.
					builder.append("\t").append(i).append("\n");
				}
			}
		}
		// A run that reaches the end of the sequence has no closing base, so the sequence length
		// is its end.
		if(sequence.charAt(sequence.length() - 1) == 'N')
		{
			builder.append("\t").append(sequence.length()).append("\n");
		}
		
		System.out.println(builder.toString());
		
	}

	
	private static String getSequenceFromFasta(File fasta)
	{
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i = 1; i < lines.length; i++)
		{
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
	
	private static String[] getQualityFromQuality(File fasta)
	{
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i = 1; i < lines.length; i++)
		{
			seq.append(lines[i].trim()).append(" ");
		}
		return seq.toString().trim().split("\\s+");
	}
	

}
