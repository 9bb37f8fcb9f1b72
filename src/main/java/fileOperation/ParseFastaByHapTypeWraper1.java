/*
 * Runs ParseFastaByHapType.startType once for each ".fa" file in the input directory, in sorted
 * order, against one haplotype file. For each file it drops the last nine characters of the name
 * to get a base name. It passes a path with that name under the third directory and a "<base>.fq"
 * path under the fourth.
 */
package fileOperation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/**
 * A wrapper class batch process the alleles type
 * **/
public class ParseFastaByHapTypeWraper1{
	public static void main(String[] args) throws Exception {
		File fastaFileRoot = new File(args[0]);
		File hapFile = new File(args[1]);
		File assemblyRoot = new File(args[2]);
		File fastaqRoot = new File(args[3]);
		
		File[] fastaFiles = fastaFileRoot.listFiles();
		Arrays.sort(fastaFiles);
		for(File fastaFile: fastaFiles){
			if(!fastaFile.getName().endsWith(".fa"))
				continue;
			// A 14-character name keeps its first 5 characters, and a name shorter than nine
			// characters makes substring throw.
			System.out.println(">>>>>>>>>>>>>>>>>>>Typing for "+fastaFile.getName().substring(0, fastaFile.getName().length()-9)+"<<<<<<<<<<<<<<<<<<");
			ParseFastaByHapType.startType(fastaFile, hapFile, new File(assemblyRoot, fastaFile.getName().substring(0, fastaFile.getName().length()-9)),new File(fastaqRoot,fastaFile.getName().substring(0, fastaFile.getName().length()-9)+".fq"));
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
