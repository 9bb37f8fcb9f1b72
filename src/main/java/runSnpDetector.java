/*
 * Runs an external detector script once for each amplicon name listed in the first argument. Each
 * run gets that amplicon's chromatogram folder, the primer file, its sequence folder and the
 * shared output directory, and each command is printed before it runs.
 */
import java.io.File;

public class runSnpDetector {
	public static void main(String[] args)	throws Exception{
		File amp_list = new File(args[0]);
		File ampRoot = new File(args[1]);
		File primerfile = new File(args[2]);
		File seqDir = new File(args[3]);
		File outputDir = new File(args[4]);
		
		String[] amps = FileManager.readTextFile(amp_list).split("\n");
		String cmd = "/home/groups/GeMS/TeamFiles/analyst/snpDetector/SNPdetector_2_linux/scripts/SNPdetector ";
		for (int i = 0; i < amps.length; i++){
			System.out.println(amps[i]);
			String thiscmd = cmd + amps[i] + " ACTG_trace 1 " + new File(new File(ampRoot,amps[i]),"chromat_dir") + " " + primerfile + " " + new File(seqDir,amps[i]) + " " + outputDir;
			System.out.println(thiscmd);
			OsHelper.excuteCommand(thiscmd);
		}
	}

}
