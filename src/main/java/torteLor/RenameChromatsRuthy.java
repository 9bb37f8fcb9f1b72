package torteLor;

import java.io.File;

import misc.FileManager;

/**
	Rename the experimental chromatograms after their cell line name,
	append the primer and ab1 extension and copy them into the amplicon directory.
	   1st Argument: Forward Chromat directory 	
	   2nd Argument: Rev Chromat directory 	
	   3rd Argument: Amplicon name
	   4th Argument: Root Directory to be  	
	   5th Argument: Cell Line Field Position -1
*/

public class RenameChromatsRuthy {

	public static void main(String[] args) {

		File forwardDir = new File(args[0]);
		File reverseDir = new File(args[1]);
		String ampliconName = args[2];
		File newDir = new File(args[3]);
		// This is a zero-based index into the underscore-separated fields of the file name.
		int cellLineField = new Integer(args[4]);
		File destDir = new File(newDir, ampliconName);
		// Forward files go in first, so a reverse file is never the one given a "_2" suffix
		// because of a clash with a forward file of the same name; the primer suffix already keeps
		// them apart.
		renameAndTransfer(destDir, forwardDir, cellLineField, ampliconName+"F" );
		renameAndTransfer(destDir, reverseDir, cellLineField, ampliconName+"R" );
	}

	private static void renameAndTransfer(File destDir, File inputDir, int cellLineField, String primerName) {
		File[] files = inputDir.listFiles();
		for (File file : files) {			
			if (file.getName().endsWith("ab1")) {
				String cellLine = getClName(file.getName(), cellLineField);
				String chrName = cellLine+"_"+primerName+".ab1" ;
				System.out.println(file.getName()+" -> "+chrName);
				// Example: "AB_XF.ab1" is taken, so it becomes "AB_XF_2.ab1". If that is also
				// taken, cutting the six characters "_2.ab1" gives "AB_XF_3.ab1". If that is taken
				// too, it becomes "AB_XF_3_2.ab1".
				if (new File(destDir, chrName).exists())
					chrName = chrName.substring(0,chrName.length()-4) + "_2.ab1";
				if (new File(destDir, chrName).exists())
					chrName = chrName.substring(0,chrName.length()-6) + "_3.ab1";
				while (new File(destDir, chrName).exists()) {
					System.out.println("!!!!!!!!!!");
					chrName = chrName.substring(0,chrName.length()-4) + "_2.ab1";
				}
				FileManager.copyFile(file, new File(destDir, chrName), true);
			}
		}	
	}
	
	// joins the non-empty fields after the cell line field with dashes, leaving out the last two
	private static String getClName(String fileName, int index) {
		// The last four characters are dropped, assuming a ".ab1" extension. Example:
		// "a_b_c_d_e.ab1" at index 1 gives "b-c".
		String[] fields = fileName.substring(0, fileName.length() - 4).split("_");
		String clName = fields[index];
		if (index < fields.length - 3) {
			for (int i = index+1; i < (fields.length - 2) ; i++) {
				if (fields[i].length() > 0)
					clName = clName+"-"+fields[i];
			}
			return clName;
		}
		return clName;
	}	
}
