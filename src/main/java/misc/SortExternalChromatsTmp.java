/*
 * Holds an empty main and a private helper that, when the given path is not an existing directory,
 * creates it and six named subdirectories inside it.
 */
package misc;

import java.io.File;

public class SortExternalChromatsTmp {
	
	public static void main (String[] args) throws Exception{
		
	}

	private static void checkFileStructure (File ampDir){
		if (ampDir.exists() && ampDir.isDirectory())
			return;
		else {
			ampDir.mkdirs();
			new File (ampDir, "chromat_dir").mkdir();
			new File (ampDir, "phd_dir").mkdir();
			new File (ampDir, "assembly").mkdir();
			new File (ampDir, "edit_dir").mkdir();
			new File (ampDir, "manager").mkdir();
			new File (ampDir, "poly_dir").mkdir();
		}
	}
}
