/*
 * For each .fa file in fastaDir, in name order, prepares a per-sample directory under outputRoot
 * and copies the vector file into it as vector.seq. It clears that directory's phd_dir NODE_*
 * files and the fasta and assembly contents. It then converts the FASTA to PHD files through
 * ConvertFastaToPhds.convert and runs phredPhrap in the assembly directory.
 */
package fileOperation;

import java.io.File;
import java.util.Arrays;

import misc.FileManager;
import misc.SystemCommand;

public class ConvertFastaToPhdsWraper {

	public static void main(String[] args) throws Exception {
		File fastaDir = new File (args[0]);
		File outputRoot = new File (args[1]);
		File vectorFn = new File (args[2]);
		File []  fastaFiles = fastaDir.listFiles();
		Arrays.sort(fastaFiles);
		for (File fastaFile: fastaFiles){
			if (fastaFile.getName().endsWith(".fa")){
				System.out.println("--- "+fastaFile.getName());
				String name = generateName(fastaFile.getName());
				File forsmidDir = new File(outputRoot, name);
				File vector = new File(forsmidDir, "vector.seq");
				FileManager.copyFile(vectorFn, vector, true);
				File fastaOutput = new File (forsmidDir, "fasta");
				File phdOutput = new File (forsmidDir, "phd_dir");
				File assembly = new File (forsmidDir, "assembly");
				if (!assembly.exists() || !assembly.isDirectory())
					assembly.mkdirs();
				String cmd = "rm "+phdOutput.getAbsolutePath()+"/NODE_*";
				String [] commandArray = new String [3];
				// rm runs through bash -c so the shell expands the wildcard. Clearing matters
				// because convert processes every file left in the fasta directory.
				commandArray [0]="bash";commandArray[1] ="-c";commandArray[2] = cmd; 
				SystemCommand command = new SystemCommand(commandArray, null, true);
				command.makeItSo();
				
				if (fastaOutput.exists()){
					cmd = "rm "+fastaOutput.getAbsolutePath()+"/*";
					String [] cmdArray = {"bash", "-c", cmd};
					command = new SystemCommand(cmdArray, null, true);
					command.makeItSo();
				}
				cmd = "rm "+assembly.getAbsolutePath()+"/*";
				String [] cmdArray = {"bash", "-c", cmd};
				command = new SystemCommand(cmdArray, null, true);
				command.makeItSo();
				
				ConvertFastaToPhds.convert(fastaFile,fastaOutput, phdOutput);
				System.out.println("phredPhrap...");
				BatchConvertFastaQdataMiSeq.runCmd("/genome/bin/phredPhrap -minmatch 100", assembly);
			}
		}
	}
	private static String generateName(String name) {
		// replaceAll treats the pattern as a regular expression, and three more characters are
		// then cut, so 'sampleXY1_contigs.fa' yields 'sample'.
		String tname = name.replaceAll("_contigs.fa", "");
		tname = tname.substring(0, tname.length()-3);
		return tname;
	}
}
