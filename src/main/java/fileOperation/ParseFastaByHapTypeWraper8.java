/*
 * Batch typing driver that reads twelve arguments into one shared MatchParameters, including a
 * flag passed to setUseHash. It runs ParseFastaByHapType8.startType on each ".fa" file in sorted
 * order. Sample names come from getSampleName, which cuts at the last hyphen instead of dropping a
 * fixed number of characters. The header is appended first, and each sample's builder is appended
 * right after its typing call, with the heap size printed around it.
 */
package fileOperation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/**
 * A wrapper class batch process the allele type.
 * **/
public class ParseFastaByHapTypeWraper8{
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
		// This value reaches MatchParameters only through setUseHash.
		boolean useUnique = new Boolean(args[11]);
		StringBuilder result = new StringBuilder();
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
		mp.setUseHash(useUnique);
		
		File[] fastaFiles = fastaFileRoot.listFiles();
		Arrays.sort(fastaFiles);
		for(File fastaFile: fastaFiles){
			if(!fastaFile.getName().endsWith(".fa"))
				continue;
			// getSampleName is called three times per file and depends only on the name, so the
			// log line, the ".txt" file name and the row label always agree.
			System.out.println(">>>>>>>>>>>>>>>>>>>Typing for "+getSampleName(fastaFile)+"<<<<<<<<<<<<<<<<<<");

			System.out.println("memory usage start one fasta: " + (double)(Runtime.getRuntime().totalMemory())/(1024*1024*1024));
			result = new StringBuilder();
			ParseFastaByHapType8.startType(fastaFile, hapTypeRoot, new File(outputRoot, getSampleName(fastaFile)+".txt"), outputRoot,getSampleName(fastaFile), result,mp);
			appendToFile(result, outputFile);
			System.out.println("memory usage finish one fasta: " + (double)(Runtime.getRuntime().totalMemory())/(1024*1024*1024));

		}
		System.out.println("Typing Done");
	}
	
	/**
	 * Get the sample name based on the file name, i.e. everything before the last '-'
	 * @param fastaFile
	 * @return
	 */
	private static String getSampleName(File fastaFile){
		// String.split drops trailing empty tokens, and a name with no '-' gives one item that
		// holds the whole name.
		String[] items =  fastaFile.getName().split("-");
		String del = items[items.length-1];
		// For "S01-run-R1.fa" the last token "R1.fa" has length 5, so 13-5-1 = 7 keeps "S01-run".
		// With no hyphen the count is -1, which is clamped to 0 and gives an empty name.
		return fastaFile.getName().substring(0, Math.max(0, fastaFile.getName().length()-del.length()-1));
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
