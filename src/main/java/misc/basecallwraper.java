/*
 * Runs an external base caller on every file in the chromatogram directory and saves its standard
 * output under the same name in the output directory. Files whose output already exists are
 * skipped, so a rerun picks up where it stopped.
 */
package misc;

import java.io.File;

public class basecallwraper {

	public static void main (String [] args) throws Exception{
		File chromatDir = new File(args[0]);
		File outputDir = new File(args[1]);
		File [] chromats = chromatDir.listFiles();
		SystemCommand systemCommand = null;
		String cmd = "/home/groups/CGRL/newMHC/phredReplaceTest/gemsBaseCaller ";
		File outf = null;
		for (int i = 0; i < chromats.length; i++){
			outf = new File (outputDir,chromats[i].getName());
			if (!outf.exists()){
				systemCommand = new SystemCommand(cmd+ chromats[i], true);
				systemCommand.makeItSo();
				System.out.println(chromats[i].getName());
				FileManager.writeTextFile(outf, systemCommand.getStandardOut(), true);
			}
		}
	}
}
