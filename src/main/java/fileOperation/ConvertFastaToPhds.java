/*
 * Splits a multi-record FASTA into one file per record under fastaRoot, then runs the external
 * fasta2Phd.perl script on every file in that directory to produce PHD files in phdRoot. convert
 * creates both directories, and the split must finish before generatePhd lists fastaRoot.
 */
package fileOperation;

import java.io.File;
import java.util.HashMap;

import misc.FileManager;
import misc.SystemCommand;

public class ConvertFastaToPhds {

	public static void main(String[] args) throws Exception{
		File fastaFile = new File (args[0]);
        File fastaRoot = new File (args[1]);
        File phdRoot = new File (args[2]);
        convert(fastaFile, fastaRoot, phdRoot);
	}
	public static void convert(File fastaFile, File fastaRoot, File phdRoot) {
			if (!fastaRoot.exists() || !fastaRoot.isDirectory())
				fastaRoot.mkdirs();
			if (!phdRoot.exists() || !phdRoot.isDirectory())
				phdRoot.mkdirs();
			getFastas(fastaFile, fastaRoot);
			generatePhd(fastaRoot, phdRoot);
	}
	private static void generatePhd (File fastaRoot, File phdRoot){
		File [] files = fastaRoot.listFiles();
		// Every file in fastaRoot is converted, not only those split from this input, so files
		// left from earlier runs are processed too.
		for (File file: files){
			fasta2Phd (phdRoot, file);			
		}
	}
	public static void fasta2Phd (File phdRoot, File file){
		String cmd = " "+file.getAbsolutePath();
		System.out.println(cmd);
		// The script runs with phdRoot as its working directory and a fixed quality of 40 for
		// every base.
		SystemCommand command = new SystemCommand("/usr/bin/perl /genome/bin/fasta2Phd.perl -quality 40 "+file.getAbsolutePath(), phdRoot, false);
		command.makeItSo();
	}
	private static void getFastas (File fastaFile, File fastaRoot) {
		HashMap<String, MatchUnit> map = new HashMap<String, MatchUnit> ();
		String [] lines = FileManager.readTextFile(fastaFile).split("\n");
		String name = null;
		String sequence = null;
		for (String data: lines){
			if (data.startsWith(">")) {
				if (sequence == null){
					name = data.substring(1).trim();
					// Header 'A_1_x' gives the name 'A_1', which is also the record's file name. A
					// header with no underscore makes the index-1 lookup throw.
					name = name.split("_")[0]+"_"+name.split("_")[1];
					sequence = ">" + name + "\n";
				}
				else {
					FileManager.writeTextFile(new File (fastaRoot, name), sequence, true);
					System.out.println(data + " "+name);
					name = data.substring(1).trim();
					name = name.split("_")[0]+"_"+name.split("_")[1];
					sequence = ">" + name + "\n";
				}
			}
			else {
				if (data.trim().length()>0)
					sequence += data.trim();
			}
			// The current record is passed to writeTextFile after every line, which is how the
			// final record, with no header after it, reaches disk.
			if (sequence != null)
				FileManager.writeTextFile(new File (fastaRoot, name), sequence, true);
		}
	}
}
