/*
 * Sorts chromatogram files from args[0] into one folder per amplicon under args[1]. The cell line
 * is taken from the source folder's own name, not from the file names. Each file is copied to
 * <amplicon>/chromat_dir/<padded cell line>_<primer>.ab1. A cp-style line is printed for each copy
 * as a record only, and the copy itself is done by Files.copy.
 */
package misc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * BamboTools
 * SortExternalChromatsForPolyphredTmp: copy external chromats into per-amplicon directory structures
 * only for tmp
 */
public class SortExternalChromatsForPolyphredTmp{

	public static void main(String[] args) throws Exception{
		File chromatRoot = new File(args[0]);
		File outputRoot = new File(args[1]);
		File[] chromats = chromatRoot.listFiles();
		String name = null;
		String ampliconName = null;
		String newName = null;
		String cellLine = null;
		String primer = null;
		File ampliconDir = null;

		for(File chromat : chromats){
			name = chromat.getName();
			if(name.startsWith("finishing")){
				//has overlap information 
				name = name.split("__")[1];
				ampliconName = name.split("_")[0]+"-"+name.split("_")[1];
				primer = name.split("_")[3];
			}else{
				//has no chance to have overlap information
				ampliconName = name.split("_")[0];
				// Here, "AMP_x_F_01.ab1" gives amplicon "AMP" and primer "F".
				primer = name.split("_")[2];
			}
			cellLine = chromatRoot.getName();
			newName = formatCellLine(cellLine)+"_"+primer+".ab1";
			ampliconDir = new File(outputRoot, ampliconName);
			checkFileStructure(ampliconDir);
			File target = new File(new File(ampliconDir, "chromat_dir"), newName);
			String cmd = "cp "+chromat.getAbsolutePath()+" "+target.getAbsolutePath();
			Files.copy(chromat.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println(cmd);
		}
	}
	
	//pad the cell line name with 'X' up to 10 characters
	private static String formatCellLine(String name){
		String ret = name;
		// The bound uses the unpadded name, so the result is exactly 10 characters unless the name
		// is longer.
		for(int i=0;i< 10-name.length(); i++){
			ret += "X";
		}
		return ret;
	}
	
	private static void checkFileStructure(File ampDir){
		// An amplicon folder that already exists is not checked for its subfolders.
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
