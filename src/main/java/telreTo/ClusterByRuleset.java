/*
 * Reads paired reads from the FASTA in the first argument and n-mer rules from the second, then
 * writes the reads grouped by rule into a subfolder of the third.
 */
package telreTo;

import java.io.File;
import java.io.IOException;

public class ClusterByRuleset {

	public static void main(String[] args) throws Exception{
		
		File fasta = new File(args[0]);
		File nmerFile = new File(args[1]);
		File outputDir = new File(args[2]);
		
		FastaReader fastaReader = new FastaReader();
		fastaReader.fastaRead(fasta);
		
		// Only a trailing ".fa" is stripped; the result names both the subfolder and every output
		// file.
		String outputNameBase = fasta.getName().replaceAll("\\.fa$", "");
		if(!outputDir.exists()){
			outputDir.mkdirs();
		}
		
		
		NmerReader nmerReader = new NmerReader();
		try {
			nmerReader.nmerRead(nmerFile);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		TelreTo.doNmerClustering(fastaReader.readPairList, nmerReader.nmerList, outputDir, outputNameBase);
		
	}

}
