/*
 * Compares where reads sit in an ACE assembly with expected primer start positions read from a
 * CSV, printing reads placed too far off. A CO line whose fourth field exceeds 100 turns checking
 * on, and each later AF line is compared with its primer's expected position. A CO line with 100
 * or fewer while checking ends the scan.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class checkAssembly {
	
	/**
	 * Half-width of the allowed window around the expected position.
	 */
	private static int MAX_DISTANCE  = 5000;
	/**
	 * Added to and subtracted from positions of complemented reads, which narrows their window.
	 */
	private static int REVERSE_OFFSET = 1500;

	public static void main(String[] args) throws Exception {

		File aceFile = new File(args[0]);
		File primerFile = new File(args[1]);
	
		Map<String, Integer> primerLocationMap = getPrimerLocationMap(primerFile);
		checkAceFile(aceFile, primerLocationMap);
		
	}

	private static Map<String,Integer> getPrimerLocationMap(
			File primerFile) {
		String[] lines = FileManager.readTextFile(primerFile).split("\n");
		String primer = null;
		
		Map<String, Integer> map = new HashMap<>();
		int start = 0;
		for(String line:lines){
			// Lines with fewer than three fields are reported and skipped; a non-numeric third
			// field throws, and a repeated primer name keeps the last value.
			if(line.split(",").length<3){
				System.out.println("wrong format " + line);
				continue;
			}
			
			primer = line.split(",")[0].trim();
			start = Integer.valueOf(line.split(",")[2].trim());
			map.put(primer, start);
		}
		return map;
	}

	private static void checkAceFile(File aceFile,
			Map<String, Integer> primerLocationMap) {
		String[] lines = FileManager.readTextFile(aceFile).split("\n");
		boolean startChecking = false;
		String primer = null;
		String direction = null;
		int idealPos = 0;
		for(String line:lines){
			
			/* two state:
			 * consensus check --> AF read check
			 */
			if(line.trim().startsWith("CO") && Integer.valueOf(line.trim().split("\\s+")[3])>100){
				System.out.println("check " + line);
				startChecking = true;
			}else if(startChecking && line.trim().startsWith("AF")){
				
				/*
				 *         1         2         3         
				 * 123456789012345678901234567890..
				 * AF   M201101181131_H04.p1k       C -47
				 */
				
				
				primer = line.trim().split("\\s+")[1];
				direction = line.trim().split("\\s+")[2];
				// AF fields after the tag are read name, U or C, and start position, which may be
				// negative as in the example above.
				int pos = Integer.valueOf(line.trim().split("\\s+")[3]);
				
				if(primerLocationMap.get(primer)==null){
					System.out.println("no info " + primer);
					continue;
				}
				idealPos = primerLocationMap.get(primer);
				// Example: expected 2000, pos 8000 exceeds 7000 and is reported.
				if(direction.equals("U")){
					if(pos > idealPos+MAX_DISTANCE || pos < idealPos-MAX_DISTANCE){
						System.out.println(primer+" ideal Position = " + idealPos + " real Position = " + pos);
					}
				}else if(direction.equals("C")){
					
					// Passes only when pos lies within expected ±3500; expected 2000, pos 6000
					// gives 7500 > 7000, reported, while pos -47 passes.
					if((pos+REVERSE_OFFSET) > (idealPos+MAX_DISTANCE) || (pos-REVERSE_OFFSET) < (idealPos-MAX_DISTANCE)){
						System.out.println(primer+" ideal Position = " + idealPos + " real Position = " + pos);
					}
					
				}else {
					System.out.println("unexpected " + primer);
				}
			}else if(line.trim().startsWith("CO") && startChecking){
				return;
			}
		}

	}

}
