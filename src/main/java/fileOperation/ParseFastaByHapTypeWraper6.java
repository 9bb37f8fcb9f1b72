/*
 * Batch typing driver whose alignment settings come from the command line. Arguments four to eight
 * fill one MatchParameters object that every ParseFastaByHapType6.startType call shares. Each call
 * gets a new builder and a new map, and the builder's contents are appended to the stats file
 * before the next sample starts.
 */
package fileOperation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A wrapper class batch process the alleles type
 * **/
public class ParseFastaByHapTypeWraper6{
	public static void main(String[] args) throws Exception {
		File fastaFileRoot = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputRoot = new File(args[2]);
		File outputFile = new File(args[3]);
		// new Double and new Integer throw NumberFormatException on text that is not a number, so
		// a bad argument stops the run before the header is written.
		double mismatchAllowed = new Double(args[4]);
		int misPenalty =  new Integer(args[5]);
		int matchMinScore =  new Integer(args[6]);
		int readSize =  new Integer(args[7]);
		// new Boolean gives true only for "true" in any letter case; any other text gives false.
		boolean alignType = new Boolean(args[8]);
		StringBuilder result = new StringBuilder();
		result.append("Sample\t").append("locus\t").append("Hap Type\t").append("#Pairs Support Match\t").append("#Pairs Perfect Match\t").
		append("#Positions w >=8x Coverage\t").append("Positions w >30% mismatch\t").append("#Pairs Completely Cover Exon\n");
		appendToFile(result, outputFile);
		MatchParameters mp = new MatchParameters();
		mp.setMismatchAllowed(mismatchAllowed);
		mp.setMatchMinScore(matchMinScore);
		mp.setMisPenalty(misPenalty);
		mp.setReadSize(readSize); 
		mp.setAlignType(alignType);
		
		File[] fastaFiles = fastaFileRoot.listFiles();
		Arrays.sort(fastaFiles);
		for(File fastaFile: fastaFiles){
			if(!fastaFile.getName().endsWith(".fa"))
				continue;
			System.out.println(">>>>>>>>>>>>>>>>>>>Typing for "+fastaFile.getName().substring(0, fastaFile.getName().length()-9)+"<<<<<<<<<<<<<<<<<<");
			result = new StringBuilder();
			// A new map is created for each sample, so entries from one FASTA never mix with
			// another's.
			Map<String, List<String>> resultByType = new HashMap<String, List<String>> ();
			ParseFastaByHapType6.startType(fastaFile, hapTypeRoot, new File(outputRoot, fastaFile.getName().substring(0, fastaFile.getName().length()-9)+".txt"), outputRoot,fastaFile.getName().substring(0, fastaFile.getName().length()-9), result,resultByType, mp);
			appendToFile(result, outputFile);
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
		BufferedWriter bw = new BufferedWriter(new FileWriter(toFile, true));
		bw.write(result.toString());
		bw.close();
	}
	
	

}
