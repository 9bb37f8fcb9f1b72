/*
 * Sorts chromatogram files from args[0] into one folder per amplicon under args[1]. The first
 * three '_' tokens of each name are taken as amplicon, cell line and primer. Each file is copied
 * to <amplicon>/chromat_dir/<cell line padded to 10>_<primer>.ab1. For example, "AMP1_CL7_F_x.ab1"
 * goes to AMP1/chromat_dir/CL7XXXXXXX_F.ab1. The amplicon folder structure is created on first
 * use, and existing targets are overwritten.
 */
package misc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * BamboTools
 * SortExternalChromatsForPolyphred: copy external chromats into per-amplicon directory structures
 */
public class SortExternalChromatsForPolyphred{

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

			ampliconName = name.split("_")[0];
			cellLine = name.split("_")[1];
			primer = name.split("_")[2];
			newName = formatCellLine(cellLine)+"_"+primer+".ab1";
			ampliconDir = new File(outputRoot, ampliconName);
			// This must run before the copy, which needs chromat_dir to exist.
			checkFileStructure(ampliconDir);
			Files.copy(chromat.toPath(), new File(new File(ampliconDir, "chromat_dir"), newName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	//pad the cell line name with 'X' up to 10 characters
	private static String formatCellLine(String name){
		String ret = name;
		// The bound uses the unpadded name, so "CL7" gets seven X's. Names of 10 or more
		// characters come back unchanged.
		for(int i=0;i< 10-name.length(); i++){
			ret += "X";
		}
		return ret;
	}
	
	private static void checkFileStructure(File ampDir){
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
