/*
 * Reads a plate layout and a sample list, then prints which wells hold the listed samples.
 * loadSampleMap turns the layout into a map from plate number to a map from well coordinate to
 * sample name. loadSamplePlateCoord then resolves each sample-list line through findCoord, which
 * also records each matched well in the shared hit map. Finally main prints a comma-separated grid
 * per plate that shows a sample name only in wells that were hit.
 */
package melveNia;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class checkIndexFile {
	/**
	 * These are the row letters A to H. Combined with columns 1 to 12 they form the 96 well
	 * coordinates, such as A1 or H12.
	 */
	public static String[] index= {"A","B","C","D","E","F","G","H"};
	
	
	public static void main(String[] args) throws Exception {
		File inputFile = new File(args[0]);
		File sampleFile = new File(args[1]);
		
		Map<Integer,Map<String,String>> plateSampleMap=loadSampleMap(inputFile);
		for(Integer plate:plateSampleMap.keySet()){
			System.out.println("Plate "+plate);
			Map<String,String> sampleMap=plateSampleMap.get(plate);
			for(String coord:sampleMap.keySet()){
				System.out.println(coord+" "+sampleMap.get(coord));
			}	
		}

		Map<Integer,Map<String,Boolean>> plateSampleHitMap=new LinkedHashMap<>();
		Map<String,String> samplePlateCoord=loadSamplePlateCoord(sampleFile,plateSampleMap,plateSampleHitMap);
		
		for(String s:samplePlateCoord.keySet()) {
			System.out.println(s+" "+samplePlateCoord.get(s));
		}
		
		StringBuilder ret=new StringBuilder();
		for(Integer plate:plateSampleMap.keySet()){
			Map<String,String> sampleMap=plateSampleMap.get(plate);
			Map<String,Boolean> sampleHitMap=plateSampleHitMap.get(plate);
			ret.append("Plate ").append(plate).append(",").append(",");
			
			for(int i=1;i<=12;i++) {
				ret.append(i).append(",");
			}
			
			ret.append("\n");
			
			for(int i=0;i<index.length;i++) {
				ret.append(",").append(index[i]).append(",");
				for(int j=1;j<=12;j++) {
					String coord=index[i]+j;
					// A plate with no matched sample has no entry in the hit map, so its whole
					// grid prints blank.
					if(sampleHitMap!=null && sampleHitMap.containsKey(coord)) {
						ret.append(sampleMap.get(coord)).append(",");
					}else {
						ret.append(",");
					}
				}
				ret.append("\n");
			}
			
			ret.append("\n");
			
		}
		System.out.println(ret.toString());
	}
	

	private static Map<String,String> loadSamplePlateCoord(File sampleFile,Map<Integer,Map<String,String>> plateSampleMap, Map<Integer,Map<String,Boolean>> plateSampleHitMap) {
		Map<String,String> samplePlateCoord=new LinkedHashMap<>();
		String[] lines=FileManager.readTextFile(sampleFile).split("\n");
		for(String line:lines) {
			// The sample name is the second comma field up to its first hyphen, so 7,S12-a gives
			// S12. A line without a comma throws ArrayIndexOutOfBoundsException.
			String sample=line.trim().split(",")[1].split("-")[0];
			String plateCoord=findCoord(sample,plateSampleMap,plateSampleHitMap);
			// Results are keyed by the trimmed line, so duplicate lines keep a single entry, and
			// an unmatched sample maps to null.
			samplePlateCoord.put(line.trim(), plateCoord);
		}
		return samplePlateCoord;
	}


	private static String findCoord(String sample, Map<Integer, Map<String, String>> plateSampleMap,Map<Integer,Map<String,Boolean>> plateSampleHitMap) {
		for(Integer plate:plateSampleMap.keySet()){
			Map<String,String> sampleMap=plateSampleMap.get(plate);
			for(String coord:sampleMap.keySet()){
				// Only the first well holding the sample is returned and marked as hit, searching
				// plates and then coordinates in insertion order. The result looks like Plate2-B7.
				if(sample.equals(sampleMap.get(coord))) {
					if(!plateSampleHitMap.containsKey(plate)) {
						plateSampleHitMap.put(plate, new LinkedHashMap<>());
					}
					plateSampleHitMap.get(plate).put(coord,true);
					return "Plate"+plate+"-"+coord;
				}
			}	
		}
		System.out.println("can't find "+sample);
		return null;
	}


	public static Map<Integer,Map<String,String>> loadSampleMap(File inputFile) {
		Map<Integer,Map<String,String>> plateSampleMap=new LinkedHashMap<>();
		String[] lines=FileManager.readTextFile(inputFile).split("\n");
		
		int plateNumber=0;
		Map<String,String> sampleMap=null;
		for(int i=0;i<lines.length;i++) {
			String line=lines[i].trim();
			String[] items=line.split(",");
			if(line.startsWith("Plate")) {
				// Each plate's map is stored when the next header arrives, and the last plate is
				// stored after the loop.
				if(plateNumber>0) {
					plateSampleMap.put(plateNumber, sampleMap);
				}
				// A header such as Plate 3 gives plate number 3, while a non-numeric token throws
				// NumberFormatException.
				plateNumber=new Integer(items[0].split("\\s+")[1]);
				sampleMap= new LinkedHashMap<>();
				
				// a plate header is followed by 8 rows of 12 sample columns
				for(int j=i+1;j<=i+8;j++){
					String line2=lines[j].trim();
					System.out.println(line2);
					String[] items2=line2.split(",");
					String row=items2[1].trim();
					System.out.println("row="+row);
					
					for(int x=1;x<=12;x++) {
						String coord=row+x;
						
						String sample="";
						// Sample cells start at the third field, after the first field and the row
						// letter. Missing trailing cells give an empty sample name.
						if(1+x<items2.length) {
							sample=items2[1+x].trim();
						}
						
						sampleMap.put(coord, sample);
					}
					
				}
				
				// Skips the eight rows just read so they are not checked again as headers.
				i=i+8;
			}
			
		}
		plateSampleMap.put(plateNumber, sampleMap);
		
		return plateSampleMap;
	} 


}
