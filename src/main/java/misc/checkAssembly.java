/*
 * Checks an ACE assembly against expected primer locations. Primer names are mapped to the start
 * in the third column of the primers file, and read placements in the first large contig are
 * reported when too far from that start.
 */
package misc;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class checkAssembly {

	private static int MAX_DISTANCE = 5000;
	private static int REVERSE_OFFSET=1500;
	
	public static void main(String [] args) throws Exception{
		File aceFile = new File(args[0]);
		File primerFile = new File(args[1]);
		Map<String, Integer> primerLocationMap = getPrimerLocationMap(primerFile);
		checkAceFile(aceFile, primerLocationMap);

	}



	/**
	 * Lines with fewer than three comma-separated fields are reported and skipped; a repeated name
	 * keeps its last start.
	 */
	private static Map<String, Integer> getPrimerLocationMap(File primerFile) {
		String [] lines = FileManager.readTextFile(primerFile).split("\n");
		String primer = null;
		Map <String, Integer> map = new HashMap<String, Integer>();
		for (String line: lines){
			if (line.split(",").length < 3) {
				System.out.println("wrong format "+line);
				continue;
			}
			primer = line.split(",")[0].trim();
			int start = Integer.valueOf(line.split(",")[2].trim());
			map.put(primer, start);
		}
		return map;
	}



	private static void checkAceFile(File aceFile, Map<String,Integer> primerLocationMap) {
		String [] lines = FileManager.readTextFile(aceFile).split("\n");
		boolean startChecking = false;
		String primer = null;
		String direction = null;
		int pos = 0;
		int idealPos = 0;
		for (String line: lines){
			// The fourth field of a CO line is read as its size, and only a contig over 100 starts
			// checking. continue keeps this line from triggering the stop check below.
			if (line.trim().startsWith("CO") && (Integer.valueOf(line.trim().split("\\s+")[3]) >100)){
				startChecking = true;
				System.out.println("check "+line);
				continue;
			}
			
			if (startChecking && line.trim().startsWith("AF")){
				primer = line.trim().split("\\s+")[1];
				direction = line.trim().split("\\s+")[2];
				pos  = Integer.valueOf(line.trim().split("\\s+")[3]);
			
				if (primerLocationMap.get(primer)==null){
					System.out.println("no info "+primer);
					continue;
				}
				idealPos = primerLocationMap.get(primer);
				// U reads pass within 5000 of the ideal start; C reads are shifted by 1500 both
				// ways, which narrows their window to 3500. Example: ideal 10000 and position
				// 14000 pass as U but are reported as C, since 15500 exceeds 15000.
				if (direction.equals("U")){
					if ((pos > (idealPos+MAX_DISTANCE)) || (pos < idealPos-MAX_DISTANCE))
						System.out.println(primer+" ideal Position = "+idealPos+" real Position = "+pos);
				}else if (direction.equals("C")){
					if (((pos+REVERSE_OFFSET) > (idealPos+MAX_DISTANCE)) || (((pos-REVERSE_OFFSET)) < idealPos-MAX_DISTANCE))
						System.out.println(primer+" ideal Position = "+idealPos+" real Position = "+pos);
				}else
					System.out.println("unexpected "+primer);				
			}
			// Stops at the next contig, so only the first qualifying contig is checked.
			if (line.trim().startsWith("CO") && (startChecking))
				break;
				
		}
	}
}
