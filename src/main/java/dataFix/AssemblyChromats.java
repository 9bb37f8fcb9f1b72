/*
 * Copies chromat files from each subdirectory of a source root into one folder per name prefix
 * under a destination root, then runs phredPhrap once per folder. assemble drives the flow:
 * parseDir keeps only file names ending in ab1, parseFile builds each folder's chromat_dir,
 * phd_dir and assembly layout and copies the file in, and runPhredPhrap runs only after every copy
 * is done.
 */
package dataFix;

import fileOperation.BatchConvertFastaQdataMiSeq;

import java.io.File;
import java.util.HashMap;

import misc.FileManager;

public class AssemblyChromats {
	public static void main(String args[]) throws Exception{
		File sourceRoot = new File(args[0]);
		File destRoot = new File(args[1]);
		assemble(sourceRoot, destRoot);
	}
	public static void assemble(File sourceRoot, File destRoot) {
		if(!destRoot.exists() || !destRoot.isDirectory()) {
			destRoot.mkdirs();
		}
		// sourceRoot must be an existing directory, because listFiles returns null otherwise and
		// the loop then throws.
		for(File sourceDir: sourceRoot.listFiles()) {
			if(sourceDir.isDirectory()) {
				parseDir(sourceDir, destRoot);
			}
		}
		// Runs last so that each folder already holds the chromats from every source subdirectory
		// before assembly starts.
		runPhredPhrap(destRoot);
	}

	private static void runPhredPhrap(File destRoot) {
		// Visits every directory under destRoot, including any that were already there before this
		// run, and passes its assembly subdirectory to runCmd.
		for(File dir: destRoot.listFiles()) {
			if(dir.isDirectory()) {
				File assemblydir = new File(dir, "assembly");
				BatchConvertFastaQdataMiSeq.runCmd("/genome/bin/phredPhrap ", assemblydir);
			}
		}
	}

	/**
	 * Passes every .ab1 chromat file found in sourceDir to parseFile.
	 * @param sourceDir
	 * @param destRoot
	 */
	private static void parseDir(File sourceDir, File destRoot) {
		
		File[] files = sourceDir.listFiles();
		System.out.println(files.length);
		for(File file:files) {
			if(file.getName().endsWith("ab1")) {
				parseFile(destRoot, file);
			}
		}
	}
	/**
	 * Splits the chromat file name on "_" and copies the file to
	 * [first part]/chromat_dir/[second part]_[third part] under destRoot,
	 * creating the chromat_dir, phd_dir and assembly directories if needed.
	 * @param destRoot
	 * @param chrFile
	 */
	public static void parseFile(File destRoot, File chrFile) {
		
		// For example, AMP1_CL7_F1.ab1 gives amp AMP1, cl CL7 and primer F1.ab1, so the copy goes
		// to AMP1/chromat_dir/CL7_F1.ab1; any parts after the third are dropped, and a name with
		// fewer than three parts throws.
		String[] name = chrFile.getName().split("_");
		String amp = name[0];
		File destDir = new File(destRoot, amp);
		File chrdir = new File(destDir,"chromat_dir");
		File phddir = new File(destDir, "phd_dir");
		File assemblydir = new File(destDir, "assembly");
		// The three subdirectories are made only when the prefix folder is new, so later files
		// with the same prefix reuse them.
		if(!destDir.exists()||!destDir.isDirectory()) {
			destDir.mkdirs();
			chrdir.mkdir();
			phddir.mkdir();
			assemblydir.mkdir();
		}
		String cl = name[1];
		String primer = name[2];
		String newName = cl+"_"+primer;
		File destfn = new File(chrdir, newName);
		
		FileManager.copyFile(chrFile, destfn, true);
		System.out.println(chrFile.getAbsolutePath()+" -> "+destfn.getAbsolutePath());
	}
	private static void getFastas(File fastaFile, File fastaRoot) {
		new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		String seqName = null;
		String seq = null;
		for(String line:lines){
			if(line.startsWith(">")) {
				if(seq == null){
					seqName = line.substring(1).trim();
					seqName = seqName.split("_")[0]+"_"+seqName.split("_")[1];
					seq = ">"+seqName+"\n";
				} else {
					FileManager.writeTextFile(new File(fastaRoot, seqName), seq, true);
					System.out.println(line+" "+seqName);
					seqName = line.substring(1).trim();
					seqName = seqName.split("_")[0]+"_"+seqName.split("_")[1];
					seq = ">"+seqName+"\n";
				}
			} else {
				if(line.trim().length() >0)
					seq = seq+ line.trim();
			}
			FileManager.writeTextFile(new File(fastaRoot, seqName), seq, true);
		}
	}
}
