/*
 * Runs an external base caller on each file of the input directory and saves its standard output
 * under the same file name in the output directory.
 */
import java.io.File;

public class basecallwraper {

	public static void main(String[] args) throws Exception {
		
		File file1 = new File(args[0]);
		File outputDir = new File(args[1]);
		File[] files = file1.listFiles();
		SystemCommand systemCommand = null;
		String cmd = "/home/groups/CGRL/newMHC/phredReplaceTest/gemsBaseCaller ";
		File outf = null;
		
		// skip chromatograms that already have output
		for(int i=0; i<files.length; i++){
			 outf = new File(
					 outputDir, files[i].getName());
			if(!outf.exists()){
				// The trailing space in cmd separates the program from the path, which is the
				// input directory joined with the file name.
				systemCommand = new SystemCommand(
						cmd + files[i], true);
	
				systemCommand.makeItSo();
				System.out.println(files[i].getName());
				FileManager.writeTextFile(
						outf,
						systemCommand.getStandardOut(), true);			
			}
			
		}
		
	}

}
