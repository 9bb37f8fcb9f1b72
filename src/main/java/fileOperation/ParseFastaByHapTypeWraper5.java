/*
 * Types each ".fa" file in the input directory against the haplotype directory and collects
 * per-sample rows into one tab-separated stats file. The header is appended once. Each sample then
 * gets an empty builder that is handed to ParseFastaByHapType5.startType, and the builder's
 * contents are appended right after that call, so rows follow sorted file order.
 */
package fileOperation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/**
 * A wrapper class batch process the alleles type
 * **/
public class ParseFastaByHapTypeWraper5{
	public static void main(String[] args) throws Exception {
		File fastaFileRoot = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputRoot = new File(args[2]);
		File outputFile = new File(args[3]);
		StringBuilder result = new StringBuilder();
		result.append("Sample\t").append("locus\t").append("Hap Type\t").append("#Pairs Support Match\t").append("#Pairs Perfect Match\t").
		append("#Positions w >=8x Coverage\t").append("Positions w >30% mismatch\t").append("#Pairs Completely Cover Exon\n");
		appendToFile(result, outputFile);
		
		// listFiles returns null when the path is not a readable directory, and the sort then
		// throws.
		File[] fastaFiles = fastaFileRoot.listFiles();
		Arrays.sort(fastaFiles);
		for(File fastaFile: fastaFiles){
			if(!fastaFile.getName().endsWith(".fa"))
				continue;
			// The sample name is the file name without its last nine characters; it names the
			// per-sample ".txt" file and labels the sample's rows.
			System.out.println(">>>>>>>>>>>>>>>>>>>Typing for "+fastaFile.getName().substring(0, fastaFile.getName().length()-9)+"<<<<<<<<<<<<<<<<<<");
			result = new StringBuilder();
			ParseFastaByHapType5.startType(fastaFile, hapTypeRoot, new File(outputRoot, fastaFile.getName().substring(0, fastaFile.getName().length()-9)+".txt"), outputRoot,fastaFile.getName().substring(0, fastaFile.getName().length()-9), result);
			appendToFile(result, outputFile);
		}
	}
	
	/**
	 * append the string to the file
	 * @param result
	 * @param toFile
	 * @throws Exception
	 */
	private static void appendToFile(StringBuilder result, File toFile)
			throws Exception {
		BufferedWriter bw = new BufferedWriter(new FileWriter(toFile, true));
		bw.write(result.toString());
		bw.close();
	}
	
	

}
