/*
 * Reads a whitespace table in which fields 0 and 1 locate
 * assemblyRoot/field0/temAssemblies/field1. For each existing directory it calls
 * ExtractContigSeq.parseConsense with field 4 as the output name; other lines are printed as
 * skipped.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;

public class ExtractContigSeqWraper {

	public static void main(String[] args) throws Exception {
		File input = new File(args[0]);
		File assemblyRoot = new File(args[1]);
		File newAssemblyDir = new File(args[2]);
		StringBuilder out = new StringBuilder();
		String[] lines = FileManager.readTextFile(input).split("\n");
		for(String line : lines) {
			if(line.trim().length() == 0) continue;
			// Non-blank lines need at least five fields.
			String[] items = line.trim().split("\\s+");
			File fosmidDir = new File(new File(new File(assemblyRoot, items[0].trim()), "temAssemblies"), items[1].trim());
			if(fosmidDir.exists() && fosmidDir.isDirectory()) {
				ExtractContigSeq.parseConsense(fosmidDir, newAssemblyDir, items[4].trim());
			} else {
				System.out.println("skip " + line + " " + fosmidDir.getAbsolutePath());
			}
		}
	}


}
