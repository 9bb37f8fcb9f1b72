/*
 * Types each ".fa" file against the haplotype directory, using a MatchParameters object built once
 * from arguments four to ten and reused for every sample. Besides the alignment settings, it
 * carries the primer-masking and image-drawing flags. For each sample it passes
 * ParseFastaByHapType7.startType the FASTA, a per-sample ".txt" path, the output directory, the
 * name and an empty builder. It then appends the builder to the stats file and prints the heap
 * size before and after.
 */
package fileOperation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/**
 * A wrapper class batch process the alleles type
 * **/
public class ParseFastaByHapTypeWraper7{
	public static void main(String[] args) throws Exception {
		File fastaFileRoot = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputRoot = new File(args[2]);
		File outputFile = new File(args[3]);
		double mismatchAllowed = new Double(args[4]);
		int misPenalty =  new Integer(args[5]);
		int matchMinScore =  new Integer(args[6]);
		int readSize =  new Integer(args[7]);
		boolean alignType = new Boolean(args[8]);
		boolean isPrimerMaskOff = new Boolean(args[9]);
		boolean drawImage = new Boolean(args[10]);
		StringBuilder result = new StringBuilder();
		// The header is written once per run, and the file is opened in append mode, so rerunning
		// on an existing stats file adds a second header.
		result.append("Sample\t").append("locus\t").append("Hap Type\t").append("#Pairs Support Match\t").append("#Pairs Perfect Match\t").
		append("#Positions w >=10x Coverage\t").append("Positions w >50% mismatch\t").append("#Pairs Completely Cover Exon\t").append("#Bridge Reads\t")
		.append("index\n");
		appendToFile(result, outputFile);
		MatchParameters mp = new MatchParameters();
		mp.setMismatchAllowed(mismatchAllowed);
		mp.setMatchMinScore(matchMinScore);
		mp.setMisPenalty(misPenalty);
		mp.setReadSize(readSize); 
		mp.setAlignType(alignType);
		mp.setPrimerMaskOff(isPrimerMaskOff);
		mp.setDrawImage(drawImage);
		
		File[] fastaFiles = fastaFileRoot.listFiles();
		Arrays.sort(fastaFiles);
		for(File fastaFile: fastaFiles){
			if(!fastaFile.getName().endsWith(".fa"))
				continue;
			System.out.println(">>>>>>>>>>>>>>>>>>>Typing for "+fastaFile.getName().substring(0, fastaFile.getName().length()-9)+"<<<<<<<<<<<<<<<<<<");

			// totalMemory is the heap the JVM has currently reserved, not the part in use;
			// dividing by 1024*1024*1024 shows it in gibibytes, so 2147483648 bytes prints 2.0.
			System.out.println("memory usage start one fasta: " + (double)(Runtime.getRuntime().totalMemory())/(1024*1024*1024));
			result = new StringBuilder();
			ParseFastaByHapType7.startType(fastaFile, hapTypeRoot, new File(outputRoot, fastaFile.getName().substring(0, fastaFile.getName().length()-9)+".txt"), outputRoot,fastaFile.getName().substring(0, fastaFile.getName().length()-9), result,mp);
			appendToFile(result, outputFile);
			System.out.println("memory usage finish one fasta: " + (double)(Runtime.getRuntime().totalMemory())/(1024*1024*1024));

		}
		System.out.println("Typing Done");
	}
	
	/**
	 * append the string to the file
	 * @param result
	 * @param toFile
	 * @throws Exception
	 */
	private static void appendToFile(StringBuilder result, File toFile)
			throws Exception {
		// Append mode keeps earlier content, and closing the writer on each call flushes every
		// sample's rows before the next sample starts.
		BufferedWriter bw = new BufferedWriter(new FileWriter(toFile, true));
		bw.write(result.toString());
		bw.close();
	}
	
	

}
