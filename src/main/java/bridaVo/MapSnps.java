/*
 * Maps amplicon SNP positions to record ids in a tab-separated SNP list by matching SIZE bases of
 * flank on each side. getSnpInfo reads each position with its flanks, and mapSnps then scans the
 * records for each position. For each position it prints the id of the first record that matches
 * on either strand, or an empty id.
 */
package bridaVo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;
import misc.StringUtils;

public class MapSnps {
	
	static int SIZE = 10;
	public static void main (String[] args) throws Exception{
		File geneSnpsFn = new File(args[0]);
		File ampliconSnpFn = new File (args[1]);
		String geneSnpsStr = FileManager.readTextFile(geneSnpsFn);
		String[] lines = geneSnpsStr.split("\n");
		System.out.println ("total snp record seaching "+ lines.length);
		Map<Integer, FlankingSeq> snpInfo = getSnpInfo(ampliconSnpFn);
		mapSnps (lines, snpInfo);
		
	}

	
	
	private static void mapSnps(String[] lines,
			Map<Integer, FlankingSeq> snpInfo) {
		for (Integer pos : snpInfo.keySet()) {
			
			 
			String flank5 = snpInfo.get(pos).getSeq5End();
			// Keeps the SIZE bases next to the SNP on each side; a flank shorter than SIZE throws.
			flank5 = flank5.substring(flank5.length()-SIZE, flank5.length());
			String flank5rev = StringUtils.revCompSeq(flank5);
			String flank3 = snpInfo.get(pos).getSeq3End();
			flank3 = flank3.substring(0, SIZE);
			String flank3rev = StringUtils.revCompSeq(flank3);
			String rs = "";
			
			for (String line : lines) {
				
				if (line.trim().length() == 0) {
					continue;
				}
				String[] items = line.trim().split("\t");
				String record5end = items[2].trim();
				record5end = record5end.substring(record5end.length() - SIZE, record5end.length());
				String record3end = items[4].trim();
				record3end = record3end.substring(0, SIZE);
				
				// The indexOf tests only pre-filter the whole line; the exact comparisons against
				// columns 2 and 4 decide the match.
				if (line.indexOf(flank5) > 0 
							&& line.indexOf(flank3) > 0) {	
					//plus/plus
					if (record5end.equals(flank5)
							&& record3end.equals(flank3)){
						rs = items[0].trim();
						break;
					}
				} else if (line.indexOf(flank5rev) > 0 
						&& line.indexOf(flank3rev) > 0) {
					//minus/minus
					if ( record5end.equals(flank3rev)
							&& record3end.equals(flank5rev)) {
						rs = items[0].trim();
						break;
					}					
				}

			}	
			System.out.println(pos + "\t" + rs);
		}
	
	}



	private static Map<Integer, FlankingSeq> getSnpInfo(File ampliconSnpFn) {
		Map<Integer, FlankingSeq> snpInfo = new LinkedHashMap<Integer, FlankingSeq> ();
		String snpStr = FileManager.readTextFile(ampliconSnpFn);
		String[] lines = snpStr.split("\n");
		// Row one holds the positions and rows two and three the flanks. Column 0 is a label and
		// is skipped, and the first blank header cell stops parsing.
		String[] header = lines[0].trim().split(",");
		String[] flanking5 = lines[1].trim().split(",");
		String[] flanking3 = lines[2].trim().split(",");
		
		if (header.length <= 1) {
			return snpInfo;
		}
		
		for (int i = 1; i < header.length; i++) {
			if (header[i].trim().length() == 0) {
				break;
			}
			FlankingSeq af = new FlankingSeq();
			af.setSeq5End(flanking5[i].trim());
			af.setSeq3End(flanking3[i].trim());
			snpInfo.put(Integer.valueOf(header[i]), af);
		}	
	
		return snpInfo;
	}

}
