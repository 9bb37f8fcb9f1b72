package misc;

import java.io.File;

/**
 * Masks low-quality bases of a single FASTA record to N using a parallel quality file, then
 * smooths short called stretches between N runs.
 */
public class FixSequenceWithQuality {
	
	private static int MIN_Q = 45;
	
	
	public static void main(String[] args) throws Exception
	{
		File fastaFile = new File(args[0]);
		File qualityFile = new File(args[1]);
		File outputFile = new File(args[2]);
		
		String sequence = getSequenceFromFasta(fastaFile);
		String[] quality = getQualityFromQuality(qualityFile);
		StringBuilder fastaBuilder = new StringBuilder();
		// The header line of the input record is copied unchanged to the output.
		fastaBuilder.append(FileManager.readTextFile(fastaFile).split("\n")[0].trim()).append("\n");
		StringBuilder builder = new StringBuilder();
		//decide each base by its quality
		for(int i = 0; i < quality.length; i++)
		{
			int thisQ = new Integer(quality[i]);
			// Above 50 the base is kept, below 32 it becomes N; scores from 32 to 50 are decided
			// by their neighbours.
			if(thisQ > 50)
			{
				builder.append(sequence.charAt(i));
			}
			else if(thisQ < 32)
			{
				builder.append("N");
			}
			else
			{
				//borderline q score
				if(i < 5 || i >= quality.length - 5)
				{
					builder.append("N");
				}
				else
				{
					boolean leftok = false;
					boolean rightok = false;
					//check the left 5
					for(int j = i - 5; j < i; j++)
					{
						if(new Integer(quality[j]) > 50)
						{
							leftok = true;
							break;
						}
					}
					//check the right side
					for(int j = i + 1; j < i+5; j++)
					{
						if(new Integer(quality[j]) > 50)
						{
							rightok = true;
							break;
						}
					}
					
					if(leftok && rightok)
					{
						builder.append(sequence.charAt(i));
					}
					else
					{
						//check the 3x average of both side
						int leftAveq = 0;
						int rightAveq = 0;
						for(int j = i - 2; j <= i;j++)
						{
							leftAveq += new Integer(quality[j]);
						}
						// Integer division happens before Math.round, so the average is truncated:
						// 41+40+40 gives 121/3 = 40.
						leftAveq = Math.round(leftAveq / 3);
						for(int j = i; j <= i+2;j++)
						{
							rightAveq += new Integer(quality[j]);
						}
						rightAveq = Math.round(rightAveq / 3);
						
						if(leftAveq < 40 || rightAveq < 40)
						{
							builder.append("N");
						}
						else
						{
							builder.append(sequence.charAt(i));
						}
					}
				}
			}
		}
		
		fastaBuilder.append(postFixSequence(builder.toString()));
		FileManager.writeTextFile(outputFile, fastaBuilder.toString(), true);
		
		
	}

	/**
	 * Emits N characters as they come and buffers each non-N stretch until the next N, then writes
	 * the stretch either as Ns or unchanged. A trailing stretch with no N after it is always kept.
	 */
	private static String postFixSequence(String sequence)
	{
		StringBuilder builder = new StringBuilder();
		//postfix
		//1)isolated "N" calls
		//2) clusters of "N" calls which have "N" calls before and after
		boolean enter = false;
		int start = 0;
		int end = 0;
		for(int i = 0; i < sequence.length(); i++)
		{
			if(sequence.charAt(i) == 'N')
			{
				if(!enter)
				{
					//no operation
					//write now and leave
					builder.append(sequence.charAt(i));
				}
				else
				{
					//end of a chunk call
					end = i;
					if(isTurnToN(sequence, start, end))
					{
						//turn to N
						for(int j = start; j < end; j++)
						{
							builder.append("N");
						}
						
					}
					else
					{
						//keep original
						for(int j = start; j < end; j++)
						{
							builder.append(sequence.charAt(j));
						}
					}
					builder.append("N");
					//clean everything
					enter = false;
					start = 0;
					end = 0;
				}
			}
			else
			{
				if(!enter)
				{
					//start of a chunk
					//do not write now
					//first check how long it is
					start = i;
					enter = true;
				}
			}
		}
		//keep a trailing chunk that is not followed by an N
		if(enter)
		{
			builder.append(sequence.substring(start));
		}
		return builder.toString();
	}
	
	
	
	/**
	 * True when both the offset bases before start and the offset bases from end onward hold at
	 * least cutoff Ns; near the ends only the bases inside the sequence are looked at.
	 */
	private static boolean passCheck(String sequence, int start, int end, int offset, int cutoff)
	{
		//count the N calls in the offset bases on the left
		int leftcount = 0;
		int rightcount = 0;
		for(int i = Math.max(0, start - offset); i < start; i++)
		{
			if(sequence.charAt(i) == 'N')
			{
				leftcount++;
			}
		}
		//count the N calls in the offset bases on the right
		for(int i = end; i < Math.min(sequence.length(), end + offset); i++)
		{
			if(sequence.charAt(i) == 'N')
			{
				rightcount++;
			}
		}
		if( leftcount >= cutoff && rightcount >= cutoff)
		{
			return true;
		}
		return false;
	}
	
	private static boolean isTurnToN(String sequence, int start, int end)
	{
		//only chunks shorter than 8 can be turned to N
		if(end - start >= 8)
		{
			return false;
		}
		if(passCheck(sequence, start, end, 20, 10))
		{
			return true;
		}
		if(end - start < 5)
		{
			if(passCheck(sequence, start, end, 10, 5))
			{
				return true;
			}
		}
		
		return false;
		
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
		// Quality values may span lines; joining with spaces and splitting on whitespace yields
		// one token per base, in base order.
		return seq.toString().trim().split("\\s+");
	}
	

}
