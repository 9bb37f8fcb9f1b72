/*
 * Copies the files of each listed sequence folder into a scratch folder, renaming them with IDs
 * from a sample sheet. The scratch folder is then renamed after the experiment ID read from that
 * sheet. Each index line names the sequence folder and the sample sheet's base name.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import misc.FileManager;

public class RenameBySampleSheet {

	public static void main(String[] args) throws Exception{
		
		File index = new File(args[0]);
		
		File sampleSheetDir = new File(args[1]);
		
		File seqDir = new File(args[2]);
		
		File newDir = new File(args[3]);
		
		String[] lines = FileManager.readTextFile(index).split("\n");
		
		for(String line: lines){
			
			String folderName = line.split("\\s+")[0];
			
			String sampleSheetName = line.split("\\s+")[1]+".txt";
			
			String[] names = folderName.split("_");
			
			// Files are copied into a shared "test" folder, which is then renamed. If the rename
			// fails, processing stops.
			File tempFolder = new File(newDir, "test");
			
			// The previous iteration's rename moves the scratch folder away, so it is recreated
			// for each index line.
			if(!tempFolder.exists()){
				
				tempFolder.mkdir();		
				
			}
			
			String getExperimentId = renameChromatFiles(new File(seqDir, folderName), new File(sampleSheetDir, sampleSheetName), tempFolder);
			
			// The folder name needs at least three underscore-separated parts; A_B_C with
			// experiment 42 becomes A_42_C_1.
			String newFolderNames = names[0]+"_"+getExperimentId+"_"+names[2]+"_1";
			
			if(!tempFolder.renameTo(new File(newDir, newFolderNames))){
				throw new Exception("Could not rename " + tempFolder + " to " + newFolderNames);
			}
			
		}

	}
	
	private static String renameChromatFiles(File seqDir, File sampleSheet, File tempFolder){
		
		String experimentId = null;
		String[] lines = FileManager.readTextFile(sampleSheet).split("\n");
		
		// The sheet's second line holds the experiment ID as its second whitespace token. From the
		// fourth line on, each non-blank line maps a coordinate to a new ID, or to an empty ID
		// when none is given.
		experimentId = lines[1].split("\\s+")[1].trim();
		
		Map<String, String> coordMap = new HashMap<String, String>();
		
		for(int i = 3; i<lines.length; i++){
		
			if(lines[i].trim().length() != 0){
				String[] items = lines[i].split("\\s+");
				coordMap.put(items[0].trim(), items.length > 1 ? items[1].trim() : "");	
			}
				
		}
		
		File[] files = seqDir.listFiles();
		
		for(File file: files){
			
			String name = file.getName();
			// Characters 33 to 35 of every file name must hold the coordinate; a coordinate absent
			// from the sheet yields the prefix null.
			String coord = name.substring(33,36);
			String newId = coordMap.get(coord);
			System.out.println(coord+"->"+newId);
			
			String newName = newId+"_"+coord+".ab1";
			FileManager.copyFile(file, new File(tempFolder, newName), true);
		}
		
		System.out.println(experimentId);
		
		return experimentId;
	}
	
}
