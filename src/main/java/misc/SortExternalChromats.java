/*
 * Copies chromatogram files from the folder in args[0] into args[1]/chromat_dir under new names.
 * Names containing "Empty" are skipped. The other names are split on '_', and "A_B_C_D.ab1"
 * becomes "A-B_C_D.ab1". Tokens past the fourth are dropped. A name with fewer than four tokens
 * throws and stops the run. Existing targets are overwritten.
 */
package misc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * BamboTools
 * SortExternalChromats: copy external chromats into chromat_dir with renamed cell lines
 */
public class SortExternalChromats{

	public static void main(String[] args) throws Exception{
		File chromatRoot = new File(args[0]);
		File outputRoot = new File(args[1]);
		File[] chromats = chromatRoot.listFiles();
		String[] name = null; //[0] is cell line, [1] is exp name,
		String cellLine = null; //orginal cell line name;
		String newName = null;
		File ampliconDir = null;

		for(File chromat : chromats){
			if(chromat.getName().indexOf("Empty") > -1){
				continue;
			}
			name = chromat.getName().split("_");

			cellLine = name[0]+"-"+name[1];

			newName = cellLine+"_"+name[2]+"_"+name[3];
			
			// The chromat_dir folder must already exist, or Files.copy throws.
			Files.copy(chromat.toPath(), new File(new File(outputRoot, "chromat_dir"), newName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	private static String formatCellLineName(String name){
		String cellLine = name.split("_")[0];
		String newCellLine = cellLine;
		// The match ignores case and is made on the first '_' token only. "fh1_x" becomes
		// "FH01_x", and any other prefix is kept as is.
		if(cellLine.equalsIgnoreCase("FH1")){
			newCellLine = "FH01";
		}else if(cellLine.equalsIgnoreCase("FH2")){
			newCellLine = "FH02";
		}else if(cellLine.equalsIgnoreCase("FH6")){
			newCellLine = "FH06";
		}else if(cellLine.equalsIgnoreCase("FH8")){
			newCellLine = "FH08";
		}
		return newCellLine+name.substring(cellLine.length(), name.length());
	}
	
	private static void checkFileStructure(File ampDir){
		// The six subfolders are made only when the folder is missing, so an existing folder is
		// left unchanged.
		if((! ampDir.exists()) || (! ampDir.isDirectory())){
			ampDir.mkdirs();
			(new File(ampDir, "chromat_dir")).mkdir();
			(new File(ampDir, "phd_dir")).mkdir();
			(new File(ampDir, "assembly")).mkdir();
			(new File(ampDir, "edit_dir")).mkdir();
			(new File(ampDir, "manager")).mkdir();
			(new File(ampDir, "poly_dir")).mkdir();
		}
	}
	
}
