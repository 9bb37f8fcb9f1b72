/*
 * Builds four CSV sheets for a sequencing rerun of the HLA-A, HLA-B-Single and HLAC amplicons,
 * using one AUS primer file and one GeMS primer grid per amplicon. main parses each source into
 * insertion-ordered maps from cell line to primer list and merges the cell lines of both sources
 * per amplicon. It then has the A, B and C writers append rows, in that order, to shared
 * StringBuilders. A running row counter is passed forward so that each cell line gets the next
 * well from one 96-well coordinate list. Rows of the lab setup, GeMS and association sheets also
 * look up the cell line's PCR plate and well in a PostgreSQL database. The A writers must run
 * first because they write the column headers and start the counter at zero.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import misc.FileManager;

public class CreateAmbPrimerSetupFilesBatch037 {
	
	/**
	 * Written instead of a primer name in association rows when the plate's slot has no primer or
	 * holds the NO_HARP marker.
	 */
	private static final String EMPTY_AMPLICON = "EmptyAmplicon";
	/**
	 * Written in GeMS sheet slots whose AUS text is empty or that are padding beyond the AUS and
	 * GeMS primers.
	 */
	private static final String EMPTY_PRIMER = "EmptyF";
	/**
	 * The three amplicon names route AUS and GeMS lines to the right map, are passed as
	 * amplicon_name to the database, and pick which sequencing primer row getPCRCoordinate
	 * accepts.
	 */
	private static final String HLA_A = "HLA-A";
	private static final String HLA_B_SINGLE = "HLA-B-Single";
	private static final String HLAC = "HLAC";
	/**
	 * Row letters and column numbers of a 96-well plate; getCoordinates combines them column by
	 * column into 8 × 12 = 96 wells.
	 */
	private static String[] COORDINATE_X = new String[] {"A","B","C","D","E","F","G", "H"};
	private static String[] COORDINATE_Y = new String[]{"01", "02","03","04","05","06","07","08","09","10","11","12"};
	/**
	 * Sequencing slots per cell line, one per resolving plate: the association sheet writes this
	 * many plate blocks, and GeMS and seq coordinate rows are padded up to this count.
	 */
	private static final int MAX_NUMBER = 4;
	/**
	 * A GeMS grid cell whose trimmed value is exactly "N" or "A" marks that column's primer as
	 * chosen for the row's cell line; any other value, including blank, is ignored.
	 */
	private static final String GEMS_PRIMER_TRUE = "N";
	private static final String GEMS_PRIMER_TRUE2 = "A";
	/**
	 * Marker that an AUS entry may hold in place of a primer name; it is compared ignoring case
	 * and becomes an empty slot in the association and seq coordinate sheets.
	 */
	private static final String NO_HARP = "No HARP";
	/**
	 * Mark written in the seq coordinate sheet for a slot that holds a primer; EMPTY is written
	 * for a slot without one.
	 */
	public static String PRIMER_AVAILABLE = "1";
	public static String EMPTY ="";
	/**
	 * Passed as pcr_protocol_name whenever the PCR plate and well of a cell line are queried.
	 */
	private static final String PROTOCOL_HLA = "PCR-Rerun Sequencing";
	
	public static void main(String[] args) {
		
		// Arguments in order: project name, AUS file, the GeMS grids for HLA-A, HLA-B-Single and
		// HLAC, then the output folder; fewer than six arguments throws
		// ArrayIndexOutOfBoundsException.
		String projectName = args[0];
		File ausFile = new File(args[1]);
		File gemsAFile = new File(args[2]);
		File gemsBFile = new File(args[3]);
		File gemsCFile = new File(args[4]);
		File outputDir = new File(args[5]);

		File labSetUpFile = new File(outputDir, "labSetUp.csv");
		File gemsFile = new File(outputDir, "GeMS.csv");
		File seqMMCoordFile = new File(outputDir, "seqMMCoord.csv");
		File associationFile = new File(outputDir, "association.csv");
		
		// Input is split on "\n" only; any trailing "\r" stays on each line until the parsers trim
		// the individual cells.
		String[] ausData = FileManager.readTextFile(ausFile).split("\n");
		String[] gemsAData = FileManager.readTextFile(gemsAFile).split("\n");
		String[] gemsBData = FileManager.readTextFile(gemsBFile).split("\n");
		String[] gemsCData = FileManager.readTextFile(gemsCFile).split("\n");

		Map<String, List<String>> ausAMap = new LinkedHashMap<String, List<String>>();
		Map<String, List<String>> ausBMap = new LinkedHashMap<String, List<String>>();
		Map<String, List<String>> ausCMap = new LinkedHashMap<String, List<String>>();
		parseAUSData(ausData, ausAMap, ausBMap,ausCMap);
		// The largest AUS primer count over all three amplicons sets how many AUS column pairs
		// each lab setup section gets, so the A, B and C sections line up under one header.
		int maxASize = getMaxPrimerSize(ausAMap);
		int maxBSize = getMaxPrimerSize(ausBMap);
		int maxCSize = getMaxPrimerSize(ausCMap);
		int maxAusSize = Math.max(maxASize,Math.max(maxBSize, maxCSize));
		
		// All 96 well names, A01 to H12, shared by every writer.
		List<String> coordLists = getCoordinates();
		
		Map<String, List<String>> gemsAMap = parseGemsData(gemsAData, HLA_A);
		Map<String, List<String>> gemsBMap = parseGemsData(gemsBData, HLA_B_SINGLE);
		Map<String, List<String>> gemsCMap = parseGemsData(gemsCData, HLAC);
		
		// AUS cell lines come first in their file order, followed by GeMS-only lines. This order
		// fixes both the row order and the well each line receives.
		List<String> allACellLinePresent = getAllCellLine(ausAMap, gemsAMap);
		List<String> allBCellLinePresent = getAllCellLine(ausBMap, gemsBMap);
		List<String> allCCellLinePresent = getAllCellLine(ausCMap, gemsCMap);
		
		
		// A mismatch between the AUS and GeMS cell line counts is only printed as a warning;
		// processing goes on with the merged lists.
		sizeCheck(ausAMap, gemsAMap, "A Type");
		sizeCheck(ausBMap, gemsBMap, "B Type");
		sizeCheck(ausCMap, gemsCMap, "C Type");
		
		// The primer names in the first line of each GeMS grid become that amplicon's primer
		// columns in the lab setup sheet.
		List<String> aPrimerList = getPrimerList(gemsAData[0]);
		List<String> bPrimerList = getPrimerList(gemsBData[0]);
		List<String> cPrimerList = getPrimerList(gemsCData[0]);
		
		//add result
		StringBuilder labSetUpData = new StringBuilder();
		StringBuilder gemsData = new StringBuilder();
		StringBuilder SeqMMCordData = new StringBuilder();
		StringBuilder associationData = new StringBuilder();
		
		// Each A writer starts its counter at zero and returns the number of A rows. The matching
		// B writer continues numbering wells from there.
		int counter = addLabSetUpAPart(allACellLinePresent, projectName ,ausAMap, 
											maxAusSize, coordLists, gemsAMap, aPrimerList, labSetUpData);
		int counter2 = addGemsAPart(allACellLinePresent, projectName ,ausAMap, 
											maxAusSize, coordLists, gemsAMap, aPrimerList, gemsData);
		int counter3 = addSeqCoordAPart(allACellLinePresent, projectName ,ausAMap, 
											maxAusSize, coordLists, gemsAMap, aPrimerList, SeqMMCordData);
		
		
		
		// The B writers return their advanced counters so the C rows take the wells after the last
		// B row.
		counter = addLabSetUpBPart(allBCellLinePresent, projectName, ausBMap, 
				maxAusSize, coordLists, gemsBMap, bPrimerList, labSetUpData, counter);
		counter2 = addGemsBPart(allBCellLinePresent, projectName, ausBMap, 
									maxAusSize, coordLists, gemsBMap, bPrimerList, gemsData, counter2);
		counter3 = addSeqCoordBPart(allBCellLinePresent, projectName, ausBMap, 
										maxAusSize, coordLists, gemsBMap, bPrimerList, SeqMMCordData, counter3);
		
		// The C writers return nothing, because no section follows them.
		addLabSetUpCPart(allCCellLinePresent, projectName, ausCMap, 
				maxAusSize, coordLists, gemsCMap, cPrimerList, labSetUpData, counter);
		addGemsCPart(allCCellLinePresent, projectName, ausCMap, 
									maxAusSize, coordLists, gemsCMap, cPrimerList, gemsData, counter2);
		addSeqCoordCPart(allCCellLinePresent, projectName, ausCMap, 
										maxAusSize, coordLists, gemsCMap, cPrimerList, SeqMMCordData, counter3);
		
		// The association sheet keeps its own well numbering, which restarts for each resolving
		// plate.
		buildAssociationData(allACellLinePresent, allBCellLinePresent, allCCellLinePresent, projectName, ausAMap, ausBMap, ausCMap, coordLists, gemsAMap, gemsBMap, gemsCMap, associationData);
		
		
		// The builders are written only after all sections are complete, so a failure while
		// building leaves no output sheets.
		FileManager.writeTextFile(labSetUpFile, labSetUpData.toString(), true);
		FileManager.writeTextFile(gemsFile, gemsData.toString(), true);
		FileManager.writeTextFile(seqMMCoordFile, SeqMMCordData.toString(), true);
		FileManager.writeTextFile(associationFile, associationData.toString(), true);
		
		System.out.println("done");

	}
	
/**
 * Keeps the text before the first "-": "ABC-2" gives "ABC", and a name without "-" is returned
 * unchanged.
 */
private static String fixName(String name) {
	String[] s = name.split("-");
	return s[0];
}

	/**
	 * Writes one block for each of the MAX_NUMBER resolving plates. Each block lists every A cell
	 * line, then every B, then every C, with its PCR plate and well, the resolving plate name, its
	 * well on that plate, and the primer for that plate's slot. coord_index restarts at zero for
	 * each plate and runs on across A, B and C. For example, with 40 A lines, the first B line
	 * gets index 40, which is "A06".
	 */
	private static void buildAssociationData(List<String> allACellLinePresent,
			List<String> allBCellLinePresent,
			List<String> allCCellLinePresent, String projectName, Map<String, List<String>> ausAMap,
			Map<String, List<String>> ausBMap,
			Map<String, List<String>> ausCMap, List<String> coordLists,
			Map<String, List<String>> gemsAMap,
			Map<String, List<String>> gemsBMap,
			Map<String, List<String>> gemsCMap, StringBuilder associationData) {
		associationData.append("Cell Line,PCR Plate,PCR Coord,Sequencing Plate,Seq Coord,Lab Seq Primer\n");
		
		
		
		String plateName = null; List<String> ausPrimers=null; List<String> gemsPrimers = null;
		PcrPlateCoord pcrPlateCoord = null;
		for(int i=0; i< MAX_NUMBER; i++) {
			int coord_index = 0;
			// For projectName "ABC-2" and i = 0 this gives "ABC-Resolving_1F".
			plateName = fixName(projectName) + "-" + "Resolving" + "_" + (i+1) + "F";
			for(String cellLine: allACellLinePresent) {
				
				// The database is queried again for every plate, so each cell line costs four
				// lookups here.
				pcrPlateCoord =getPCRCoordinate( projectName,  cellLine,  HLA_A,  PROTOCOL_HLA);
				
				associationData.append(cellLine).append(",");
				associationData.append(pcrPlateCoord.getPlate()).append(",");
				associationData.append(pcrPlateCoord.getCoord()).append(",");
				associationData.append(plateName).append(",");
				associationData.append(getThisCoordinate(coordLists,coord_index)).append(",");
				
				ausPrimers = ausAMap.get(cellLine);
				// A cell line missing from AUS counts as one NO_HARP slot. That slot becomes
				// EmptyAmplicon on the first plate, and its GeMS primers start on the second
				// plate.
				if(ausPrimers == null) {
					ausPrimers = new ArrayList<String>();
					ausPrimers.add(NO_HARP);
				}
				
				gemsPrimers = gemsAMap.get(cellLine);
				if(gemsPrimers == null) {
					gemsPrimers = new ArrayList<String>();
				}
				
				int ausSize = ausPrimers.size(); 
						
				// Slot i takes the i-th AUS entry, then GeMS primers after the AUS ones, then
				// EmptyAmplicon. With AUS [P1] and GeMS [G1, G2], plates 1 to 4 get P1, G1, G2,
				// EmptyAmplicon.
				if( ausSize > i) {
					associationData.append(ausPrimers.get(i).equalsIgnoreCase(NO_HARP) ? EMPTY_AMPLICON : ausPrimers.get(i)).append(",");
				} else if (ausSize + gemsPrimers.size() > i) {
					associationData.append(gemsPrimers.get(i-ausSize)).append(",");
				} else {
					associationData.append(EMPTY_AMPLICON).append(",");
				}
				
				associationData.append("\n");
				coord_index ++;
			}
			
			// Same slot rules as the A block, using the B maps and HLA-B-Single for the PCR
			// lookup.
			for(String cellLine: allBCellLinePresent) {
				
pcrPlateCoord =getPCRCoordinate( projectName,  cellLine,  HLA_B_SINGLE,  PROTOCOL_HLA);
				
				associationData.append(cellLine).append(",");
				associationData.append(pcrPlateCoord.getPlate()).append(",");
				associationData.append(pcrPlateCoord.getCoord()).append(",");
				associationData.append(plateName).append(",");
				associationData.append(getThisCoordinate(coordLists,coord_index)).append(",");
				
				ausPrimers = ausBMap.get(cellLine);
				if(ausPrimers == null) {
					ausPrimers = new ArrayList<String>();
					ausPrimers.add(NO_HARP);
				}
				
				gemsPrimers = gemsBMap.get(cellLine);
				if(gemsPrimers == null) {
					gemsPrimers = new ArrayList<String>();
				}
				
				int ausSize = ausPrimers.size(); 
						
				if( ausSize > i) {
					associationData.append(ausPrimers.get(i).equalsIgnoreCase(NO_HARP) ? EMPTY_AMPLICON : ausPrimers.get(i)).append(",");
				} else if (ausSize + gemsPrimers.size() > i) {
					associationData.append(gemsPrimers.get(i-ausSize)).append(",");
				} else {
					associationData.append(EMPTY_AMPLICON).append(",");
				}
				
				associationData.append("\n");
				coord_index++;
			}
			
			// Same slot rules as the A block, using the C maps and HLAC for the PCR lookup.
			for(String cellLine: allCCellLinePresent) {
				
pcrPlateCoord =getPCRCoordinate( projectName,  cellLine,  HLAC,  PROTOCOL_HLA);
				
				associationData.append(cellLine).append(",");
				associationData.append(pcrPlateCoord.getPlate()).append(",");
				associationData.append(pcrPlateCoord.getCoord()).append(",");
				associationData.append(plateName).append(",");
				associationData.append(getThisCoordinate(coordLists,coord_index)).append(",");
				
				ausPrimers = ausCMap.get(cellLine);
				if(ausPrimers == null) {
					ausPrimers = new ArrayList<String>();
					ausPrimers.add(NO_HARP);
				}
				
				gemsPrimers = gemsCMap.get(cellLine);
				if(gemsPrimers == null) {
					gemsPrimers = new ArrayList<String>();
				}
				
				int ausSize = ausPrimers.size(); 
						
				if( ausSize > i) {
					associationData.append(ausPrimers.get(i).equalsIgnoreCase(NO_HARP) ? EMPTY_AMPLICON : ausPrimers.get(i)).append(",");
				} else if (ausSize + gemsPrimers.size() > i) {
					associationData.append(gemsPrimers.get(i-ausSize)).append(",");
				} else {
					associationData.append(EMPTY_AMPLICON).append(",");
				}
				
				associationData.append("\n");
				coord_index++;
			}

		}
		
	}

	/**
	 * Returns the union of both maps' keys without duplicates, in first-seen order, with AUS keys
	 * before GeMS keys.
	 */
	private static List<String> getAllCellLine(Map<String, List<String>> ausMap,
			Map<String, List<String>> gemsMap) {
		List<String> list = new ArrayList<String>();
		addToList(ausMap, list);
		addToList(gemsMap, list);
		return list;
	}

	/**
	 * contains scans the whole list for each key, so the cost grows with the square of the number
	 * of cell lines.
	 */
	private static void addToList(Map<String, List<String>> map,
			List<String> list) {
		for(String cellLine : map.keySet()) {
			if(list.contains(cellLine)){
				//do nothing
			} else {
				list.add(cellLine);
			}
		}
	}

	/**
	 * Writes the C rows of the seq coordinate sheet, continuing the well counter from the B rows.
	 * It follows the same slot rules as addSeqCoordBPart.
	 */
	private static void addSeqCoordCPart(List<String> allCCellLinePresent, String projectName,
			Map<String, List<String>> ausCMap, int maxAusSize,
			List<String> coordLists, Map<String, List<String>> gemsCMap,
			List<String> cPrimerList, StringBuilder seqCoordData,
			int counter) {
		List<String> ausPrimers=null;
		List<String> gemsPrimers = null;
		// Every slot in a row carries the same well, the one at this row's counter.
		for(String cellLine: allCCellLinePresent) {
				
			gemsPrimers = gemsCMap.get(cellLine);
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
			}
			
			ausPrimers = ausCMap.get(cellLine); 
			if(ausPrimers == null) {
				ausPrimers = new ArrayList<String>();
				ausPrimers.add(EMPTY);
			}
		
			for(String primer: ausPrimers) {
				if(primer.equalsIgnoreCase(NO_HARP) || primer.equalsIgnoreCase(EMPTY)) {
					seqCoordData.append(EMPTY).append(",");
				} else {
					seqCoordData.append(PRIMER_AVAILABLE).append(",");
				}
				seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			
			for (int i=0; i< Math.min(MAX_NUMBER-ausPrimers.size(), gemsPrimers.size()); i++) {
				seqCoordData.append(PRIMER_AVAILABLE).append(",");
				seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			if(ausPrimers.size()+gemsPrimers.size() < MAX_NUMBER) {
				for (int i=0; i< MAX_NUMBER-ausPrimers.size() - gemsPrimers.size(); i++) {
					seqCoordData.append(EMPTY).append(",");
					seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
				}
			} 
			
			

			seqCoordData.append("\n");
			counter++;
		}

	}

	/**
	 * Writes the C rows of the GeMS sheet, with the same columns and slot rules as addGemsBPart,
	 * using HLAC and continuing the B counter.
	 */
	private static void addGemsCPart(List<String> allCCellLinePresent, String projectName,
			Map<String, List<String>> ausCMap, int maxAusSize,
			List<String> coordLists, Map<String, List<String>> gemsCMap,
			List<String> cPrimerList, StringBuilder gemsData,
			int counter) {
		List<String> ausPrimers=null;
		List<String> gemsPrimers = null;
		for(String cellLine: allCCellLinePresent) {
				
			gemsPrimers = gemsCMap.get(cellLine);
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
				gemsData.append(",");
			} else {
				gemsData.append(cellLine).append(",");
			}
			
			ausPrimers = ausCMap.get(cellLine);
			if(ausPrimers == null) {
				ausPrimers = new ArrayList<String>();
				ausPrimers.add("");
				gemsData.append(",");
			} else {
				gemsData.append(cellLine).append(",");
			}
			
			gemsData.append(cellLine).append(",");
			gemsData.append(HLAC).append(",");
			gemsData.append(getPCRCoordinate( projectName,  cellLine,  HLAC,  PROTOCOL_HLA).getCoord()).append(",");		
			
			for(String primer: ausPrimers) {
				gemsData.append(primer.equals("") ? EMPTY_PRIMER : primer).append(",");
				gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			for (int i=0; i< Math.min(MAX_NUMBER-ausPrimers.size(), gemsPrimers.size()); i++) {
				gemsData.append(gemsPrimers.get(i)).append(",");
				gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			if(ausPrimers.size()+gemsPrimers.size() < MAX_NUMBER) {
				for (int i=0; i< MAX_NUMBER-ausPrimers.size() - gemsPrimers.size(); i++) {
					gemsData.append(EMPTY_PRIMER).append(",");
					gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
				}
			}

			gemsData.append("\n");
			counter++;
		}

	}

	/**
	 * Appends a sub-header row of C primer names, padded so each name sits over its own index
	 * column. It then writes one lab setup row per C cell line, using the same layout as the A
	 * section.
	 */
	private static void addLabSetUpCPart(List<String> allCCellLinePresent, String projectName,
			Map<String, List<String>> ausCMap, int maxAusSize,
			List<String> coordLists, 
			Map<String, List<String>> gemsCMap,
			List<String> cPrimerList, StringBuilder labSetUpData,
			int counter) {
		List<String> ausPrimers=null;
		List<String> gemsPrimers = null;
		// Five commas skip the Lab, AUS, Combined, amplicon and PCR Coord columns. Each AUS slot
		// and each primer then spans two columns: a value and its Seq Coord.
		labSetUpData.append(",,,,,");
		for (int i=0; i< maxAusSize; i++) {
			labSetUpData.append(",,");
		}
		for (String primer : cPrimerList) {
			labSetUpData.append(primer).append(",,");
		}
		labSetUpData.append("\n");
		for(String cellLine: allCCellLinePresent) {
				
			gemsPrimers = gemsCMap.get(cellLine);
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
				labSetUpData.append(",");
			} else {
				labSetUpData.append(cellLine).append(",");
			}
			
			ausPrimers = ausCMap.get(cellLine);
			if(ausPrimers == null) {
				ausPrimers = new ArrayList<String>();
				ausPrimers.add("");
				labSetUpData.append(",");
			} else {
				labSetUpData.append(cellLine).append(",");
			}
			
			labSetUpData.append(cellLine).append(",");
			labSetUpData.append(HLAC).append(",");
			labSetUpData.append(getPCRCoordinate( projectName,  cellLine,  HLAC,  PROTOCOL_HLA).getCoord()).append(",");
			
			for(int i=0; i<maxAusSize; i++) {
				labSetUpData.append(ausPrimers.size()>i? ausPrimers.get(i) : "" ).append(",");
				labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			gemsPrimers = gemsCMap.get(cellLine);
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
			}
			
			for(String cPrimer: cPrimerList) {
				if(gemsPrimers.contains(cPrimer)) {
					// The slot number of a chosen GeMS primer follows the AUS slots. With two AUS
					// primers and GeMS [G1, G2, G3], G2 gives 2 + 1 + 1 = 4, and G3 gives 5, which
					// exceeds MAX_NUMBER and is left blank.
					int index = getAusPrimerSize(ausPrimers) + gemsPrimers.indexOf(cPrimer) + 1;
					if(index > MAX_NUMBER ) {
						labSetUpData.append(",");
					} else {
					    labSetUpData.append(index).append(",");
					}
				} else {
					labSetUpData.append(",");
				}
				labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
	
			labSetUpData.append("\n");
			counter++;
		}

	}

	/**
	 * For each B cell line, writes a "1" or a blank plus the row's well for each AUS entry. It
	 * then writes "1" for the GeMS primers that fit in the remaining slots, and blanks up to four
	 * slots. Returns the counter advanced by the number of B rows, for the C writer.
	 */
	private static int addSeqCoordBPart(List<String> allBCellLinePresent, String projectName,
			Map<String, List<String>> ausBMap, int maxAusSize,
			List<String> coordLists, Map<String, List<String>> gemsBMap,
			List<String> bPrimerList, StringBuilder seqCoordData,
			int counter) {
		List<String> ausPrimers=null;
		List<String> gemsPrimers = null;
		for(String cellLine: allBCellLinePresent) {
				
			gemsPrimers = gemsBMap.get(cellLine);
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
			}
			
			ausPrimers = ausBMap.get(cellLine); 
			// A cell line missing from AUS still takes one blank slot, so its GeMS primers start
			// at the second slot.
			if(ausPrimers == null) {
				ausPrimers = new ArrayList<String>();
				ausPrimers.add(EMPTY);
			}
		
			for(String primer: ausPrimers) {
				if(primer.equalsIgnoreCase(NO_HARP) || primer.equalsIgnoreCase(EMPTY)) {
					seqCoordData.append(EMPTY).append(",");
				} else {
					seqCoordData.append(PRIMER_AVAILABLE).append(",");
				}
				seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			
			// GeMS slots fill whatever AUS leaves, capped at four. With AUS 1 and GeMS 1 the row
			// is 1 AUS, 1 GeMS and 2 blank slots. With AUS 2 and GeMS 3, only 2 GeMS slots are
			// written and no padding is added.
			for (int i=0; i< Math.min(MAX_NUMBER-ausPrimers.size(), gemsPrimers.size()); i++) {
				seqCoordData.append(PRIMER_AVAILABLE).append(",");
				seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			if(ausPrimers.size()+gemsPrimers.size() < MAX_NUMBER) {
				for (int i=0; i< MAX_NUMBER-ausPrimers.size() - gemsPrimers.size(); i++) {
					seqCoordData.append(EMPTY).append(",");
					seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
				}
			} 
			
			

			seqCoordData.append("\n");
			counter++;
		}
		return counter;
	}

	/**
	 * Writes one GeMS sheet row per B cell line: the Lab and AUS columns, combined name, amplicon,
	 * PCR well, and then the primer slots with their well. Returns the counter advanced by the
	 * number of B rows.
	 */
	private static int addGemsBPart(List<String> allBCellLinePresent, String projectName,
			Map<String, List<String>> ausBMap, int maxAusSize,
			List<String> coordLists, Map<String, List<String>> gemsBMap,
			List<String> bPrimerList, StringBuilder gemsData,
			int counter) {
		List<String> ausPrimers=null;
		List<String> gemsPrimers = null;
		for(String cellLine: allBCellLinePresent) {
				
			gemsPrimers = gemsBMap.get(cellLine);
			// The Lab column shows the cell line only when GeMS lists it, and the AUS column only
			// when AUS lists it, so a blank cell shows which source lacks it.
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
				gemsData.append(",");
			} else {
				gemsData.append(cellLine).append(",");
			}
			
			ausPrimers = ausBMap.get(cellLine);
			if(ausPrimers == null) {
				ausPrimers = new ArrayList<String>();
				ausPrimers.add("");
				gemsData.append(",");
			} else {
				gemsData.append(cellLine).append(",");
			}
			
			gemsData.append(cellLine).append(",");
			gemsData.append(HLA_B_SINGLE).append(",");
			gemsData.append(getPCRCoordinate( projectName,  cellLine,  HLA_B_SINGLE,  PROTOCOL_HLA).getCoord()).append(",");		
			
			for(String primer: ausPrimers) {
				// Empty AUS text is written as EmptyF, while a NO_HARP entry is written as it
				// stands.
				gemsData.append(primer.equals("") ? EMPTY_PRIMER : primer).append(",");
				gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			// A row with more than four AUS entries writes all of them and no GeMS primers, so it
			// has more than MAX_NUMBER slots.
			for (int i=0; i< Math.min(MAX_NUMBER-ausPrimers.size(), gemsPrimers.size()); i++) {
				gemsData.append(gemsPrimers.get(i)).append(",");
				gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			if(ausPrimers.size()+gemsPrimers.size() < MAX_NUMBER) {
				for (int i=0; i< MAX_NUMBER-ausPrimers.size() - gemsPrimers.size(); i++) {
					gemsData.append(EMPTY_PRIMER).append(",");
					gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
				}
			}


			gemsData.append("\n");
			counter++;
		}
		return counter;
	}

	/**
	 * Appends a sub-header row of B primer names, then one lab setup row per B cell line. Each row
	 * holds maxAusSize AUS columns and one slot number per header primer, every slot paired with
	 * the row's well. Returns the counter advanced by the number of B rows.
	 */
	private static int addLabSetUpBPart(List<String> allBCellLinePresent, String projectName,
			Map<String, List<String>> ausBMap, int maxAusSize,
			List<String> coordLists, 
			Map<String, List<String>> gemsBMap,
			List<String> bPrimerList, StringBuilder labSetUpData,
			int counter) {
		List<String> ausPrimers=null;
		List<String> gemsPrimers = null;
		labSetUpData.append(",,,,,");
		for (int i=0; i< maxAusSize; i++) {
			labSetUpData.append(",,");
		}
		for (String primer : bPrimerList) {
			labSetUpData.append(primer).append(",,");
		}
		labSetUpData.append("\n");
		for(String cellLine: allBCellLinePresent) {
				
			gemsPrimers = gemsBMap.get(cellLine);
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
				labSetUpData.append(",");
			} else {
				labSetUpData.append(cellLine).append(",");
			}
			
			ausPrimers = ausBMap.get(cellLine);
			if(ausPrimers == null) {
				ausPrimers = new ArrayList<String>();
				ausPrimers.add("");
				labSetUpData.append(",");
			} else {
				labSetUpData.append(cellLine).append(",");
			}
			
			labSetUpData.append(cellLine).append(",");
			labSetUpData.append(HLA_B_SINGLE).append(",");
			labSetUpData.append(getPCRCoordinate( projectName,  cellLine,  HLA_B_SINGLE,  PROTOCOL_HLA).getCoord()).append(",");
			
			// Cell lines with fewer AUS primers than maxAusSize get blank AUS columns, so every
			// row has the same width.
			for(int i=0; i<maxAusSize; i++) {
				labSetUpData.append(ausPrimers.size()>i? ausPrimers.get(i) : "" ).append(",");
				labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			
			// Primers from the grid header that this cell line did not choose leave an empty value
			// but still get the well column.
			for(String bPrimer: bPrimerList) {
				if(gemsPrimers.contains(bPrimer)) {
					int index = getAusPrimerSize(ausPrimers) + gemsPrimers.indexOf(bPrimer) + 1;
					if(index > MAX_NUMBER) {
						labSetUpData.append(",");
					} else {
						labSetUpData.append(index).append(",");
					}
				} else {
					labSetUpData.append(",");
				}
				labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
	
			labSetUpData.append("\n");
			counter++;
		}
		return counter;
	}

	/**
	 * Writes the two header lines of the seq coordinate sheet, then one A row per cell line with
	 * wells counted from zero. Returns the row count so the B section can continue from it.
	 */
	private static int addSeqCoordAPart(List<String> allACellLinePresent, String projectName,
			Map<String, List<String>> ausAMap, int maxAusSize,
			List<String> coordLists, Map<String, List<String>> gemsAMap,
			List<String> aPrimerList, StringBuilder seqCoordData) {
		seqCoordData.append(",,,,,,,,\n");
		seqCoordData.append(",Plate1,,plate2,,Plate3,,Plate4,\n");
		
		List<String> ausPrimers=null;
		List<String> gemsPrimers = null;
		int counter = 0;
		for(String cellLine: allACellLinePresent) {
				
			gemsPrimers = gemsAMap.get(cellLine);
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
			}
			
			ausPrimers = ausAMap.get(cellLine); 
			if(ausPrimers == null) {
				ausPrimers = new ArrayList<String>();
				ausPrimers.add("");
			}
			
			// A cell line that is listed in AUS with no primers and has no GeMS primers becomes
			// one NO_HARP slot, so it still uses the first slot.
			if(ausPrimers.size()==0 && gemsPrimers.size()==0) {
				ausPrimers.add(NO_HARP);
			}
		
			for (int i=0; i< ausPrimers.size(); i++) {
				if(ausPrimers.get(0).equalsIgnoreCase(NO_HARP) || ausPrimers.get(0).equalsIgnoreCase(EMPTY)) {
					seqCoordData.append(EMPTY).append(",");
				} else {
					seqCoordData.append(PRIMER_AVAILABLE).append(",");
				}
				seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			
			for (int i=0; i< Math.min(MAX_NUMBER-ausPrimers.size(), gemsPrimers.size()); i++) {
				seqCoordData.append(PRIMER_AVAILABLE).append(",");
				seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			if(ausPrimers.size()+gemsPrimers.size() < MAX_NUMBER) {
				for (int i=0; i< MAX_NUMBER-ausPrimers.size() - gemsPrimers.size(); i++) {
					seqCoordData.append(EMPTY).append(",");
					seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
				}
			} 
			
			

			seqCoordData.append("\n");
			counter++;
		}
		return counter;
	}

	/**
	 * Writes the GeMS sheet header, with four Seq Coord column pairs, and then one row per A cell
	 * line using the same slot rules as addGemsBPart. Returns the number of rows written.
	 */
	private static int addGemsAPart(List<String> allACellLinePresent, String projectName,
			Map<String, List<String>> ausAMap, int maxAusSize,
			List<String> coordLists, Map<String, List<String>> gemsAMap,
			List<String> aPrimerList, StringBuilder gemsData) {
		gemsData.append("Lab,AUS,Combined,,PCR Coord,");
		for (int i=0; i< MAX_NUMBER; i++) {
			gemsData.append(",Seq Coord,");
		}
		gemsData.append("\n");
		
		List<String> ausPrimers=null;
		List<String> gemsPrimers = null;
		String aPrimer = null;
		int counter = 0;
		for(String cellLine: allACellLinePresent) {
				
			gemsPrimers = gemsAMap.get(cellLine);
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
				gemsData.append(",");
			} else {
				gemsData.append(cellLine).append(",");
			}
			
			ausPrimers = ausAMap.get(cellLine);
			if(ausPrimers == null) {
				ausPrimers = new ArrayList<String>();
				ausPrimers.add("");
				gemsData.append(",");
			} else {
				gemsData.append(cellLine).append(",");
			}
			
			gemsData.append(cellLine).append(",");
			gemsData.append(HLA_A).append(",");
			gemsData.append(getPCRCoordinate( projectName,  cellLine,  HLA_A,  PROTOCOL_HLA).getCoord()).append(",");		
			
			for (int i=0; i< ausPrimers.size(); i++) {
				gemsData.append(ausPrimers.get(i).equals("") ? EMPTY_PRIMER : ausPrimers.get(i)).append(",");
				gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			for (int i=0; i< Math.min(MAX_NUMBER-ausPrimers.size(), gemsPrimers.size()); i++) {
				gemsData.append(gemsPrimers.get(i)).append(",");
				gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			if(ausPrimers.size()+gemsPrimers.size() < MAX_NUMBER) {
				for (int i=0; i< MAX_NUMBER-ausPrimers.size() - gemsPrimers.size(); i++) {
					gemsData.append(EMPTY_PRIMER).append(",");
					gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
				}
			}

			gemsData.append("\n");
			counter++;
		}
		return counter;
	}

	/**
	 * Writes the lab setup header and one row per A cell line. The header has maxAusSize AUS Seq
	 * Coord pairs, followed by one name/Seq Coord pair per primer from the HLA-A grid header.
	 * Returns the number of rows, from which the B section continues.
	 */
	private static int addLabSetUpAPart(List<String> allACellLinePresent, String projectName,
			Map<String, List<String>> ausAMap, int maxAusSize,
			List<String> coordLists, 
			Map<String, List<String>> gemsAMap,
			List<String> aPrimerList, StringBuilder labSetUpData) {
		labSetUpData.append("Lab,AUS,Combined,,PCR Coord,");
		for (int i=0; i< maxAusSize; i++) {
			labSetUpData.append(",Seq Coord,");
		}
		for (String primer : aPrimerList) {
			labSetUpData.append(primer).append(",Seq Coord,");
		}
		labSetUpData.append("\n");
		List<String> ausPrimers=null;
		List<String> gemsPrimers = null;
		int counter = 0;
		for(String cellLine: allACellLinePresent) {
				
			gemsPrimers = gemsAMap.get(cellLine);
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
				labSetUpData.append(",");
			} else {
				labSetUpData.append(cellLine).append(",");
			}
			
			ausPrimers = ausAMap.get(cellLine);
			if(ausPrimers == null) {
				ausPrimers = new ArrayList<String>();
				ausPrimers.add("");
				labSetUpData.append(",");
			} else {
				labSetUpData.append(cellLine).append(",");
			}
			
			labSetUpData.append(cellLine).append(",");
			labSetUpData.append(HLA_A).append(",");
			labSetUpData.append(getPCRCoordinate( projectName,  cellLine,  HLA_A,  PROTOCOL_HLA).getCoord()).append(",");
			
			for(int i=0; i<maxAusSize; i++) {
				labSetUpData.append(ausPrimers.size()>i? ausPrimers.get(i) : "" ).append(",");
				labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
			
			// Each header primer cell holds the slot number at which the row's GeMS list places
			// that primer, or stays blank. The B and C sections use the same rule.
			for(String aPrimer: aPrimerList) {
				if(gemsPrimers.contains(aPrimer)) {
					int index = getAusPrimerSize(ausPrimers) + gemsPrimers.indexOf(aPrimer) + 1;
					if(index > MAX_NUMBER) {
						labSetUpData.append(",");
					} else {
					    labSetUpData.append(index).append(",");
					}
				} else {
					labSetUpData.append(",");
				}
				labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
			}
	
			labSetUpData.append("\n");
			counter++;
		}
		return counter;
	}

	/**
	 * An index past the 96 wells yields "Unknown Coord". Rows beyond the 96th in one numbering run
	 * therefore all share that text.
	 */
	private static String getThisCoordinate(List<String> coordLists, int counter) {
		if(counter >= coordLists.size()) {
			return "Unknown Coord"; 
		}
		return coordLists.get(counter);
	}

	/**
	 * Returns the list size; a list holding only the NO_HARP marker counts as one slot.
	 */
	private static int getAusPrimerSize(List<String> primers) {
		if(primers.size() == 1 && primers.get(0).equalsIgnoreCase(NO_HARP)) {
			return 1;
		} 
		return primers.size();
	}

	/**
	 * Column by column: index 0 is "A01", index 7 is "H01", index 8 is "A02", and index 95 is
	 * "H12".
	 */
	private static List<String> getCoordinates() {
		List<String> coordLists = new ArrayList<String>();
		for (String y : COORDINATE_Y) {
			for (String x : COORDINATE_X) {
				coordLists.add(new StringBuilder(x).append(y).toString());
			}
		}

		return coordLists; 
	}

	/**
	 * Finds the PCR plate name and well of one cell line, amplicon and protocol in the database.
	 * It opens a new connection for each call and follows the first matching report row to the
	 * experiment and plate-coordinate tables.
	 */
	private static PcrPlateCoord getPCRCoordinate(String projectName, String cellLine,
			String amplicon, String pcrProtocolName) {
		// The JDBC URL is read from the gems.db.url system property, with a built-in default when
		// that property is unset.
		String url = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		// The cell line is matched with ilike, a case-insensitive pattern match, while project,
		// amplicon and protocol must match exactly.
		String query1 = "select distinct parent_experiment_id, parent_coordinate_id, SEQ_PRIMER_NAME from pcr.chromat_report_mv where cell_line_name ilike ? and project_name=? and amplicon_name=? and pcr_protocol_name=?";
		String query2 = "select plate_name from pcr.experiment where experiment_id=?";
		String query3 = "select coordinate from pcr.plate_coord where plate_coord_id = ?";
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement2 = null;
		ResultSet resultSet2 = null;
		PreparedStatement preparedStatement3 = null;
		ResultSet resultSet3 = null;
		PcrPlateCoord pcrPlateCoord = new PcrPlateCoord();
		try {
			Class.forName("org.postgresql.Driver");
			Connection db = DriverManager.getConnection(url, "gems",
					"DB_PASSWORD_PLACEHOLDER");
			preparedStatement = db.prepareStatement(query1);
			preparedStatement.setString(1, cellLine);
			preparedStatement.setString(2, projectName);
			preparedStatement.setString(3, amplicon);
			preparedStatement.setString(4, pcrProtocolName);
			resultSet = preparedStatement.executeQuery();
			String parent_experiment_id = null;
			String parent_coordinate_id = null;
			boolean isFind = false;
			// A report row is accepted only if its primer column matches the amplicon. The first
			// accepted row decides the plate and well, and the loop then stops.
			while (resultSet.next()) {
				// only the row sequenced with the amplicon's designated primer is used
				if(amplicon.equals(HLA_A) && resultSet.getString(3).equals("ASEQ3")) {
				} else if (amplicon.equals(HLA_B_SINGLE) && resultSet.getString(3).equals("M13R")) {
				} else if (amplicon.equals(HLAC) && resultSet.getString(3).equals("M13F")) {
				} else {
					continue;
				}	
				parent_experiment_id = resultSet.getString(1);
				parent_coordinate_id = resultSet.getString(2);
				preparedStatement2 = db.prepareStatement(query2);
				preparedStatement2.setString(1, parent_experiment_id);
				resultSet2 = preparedStatement2.executeQuery();

				preparedStatement3 = db.prepareStatement(query3);
				preparedStatement3.setString(1, parent_coordinate_id);
				resultSet3 = preparedStatement3.executeQuery();

				// If the experiment or coordinate lookup returns no row, the corresponding field
				// of the result stays unset.
				if (resultSet2.next())
				{
					pcrPlateCoord.setPlate(resultSet2.getString(1));
				}
				if (resultSet3.next())
				{
					pcrPlateCoord.setCoord(resultSet3.getString(1));
				}
				isFind = true;
				break;
			}
			// If no row matches, the returned object keeps whatever values were set so far, and
			// callers write those values directly into the CSV. A database failure is thrown below.
			if(!isFind) {
				System.out.println("Error : no pcr coordinate record for " + cellLine + " " + amplicon);
			}

			closeResources(resultSet3, preparedStatement3, null);
			closeResources(resultSet2, preparedStatement2, null);
			closeResources(resultSet, preparedStatement, db);
		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
			if (e instanceof SQLException) throw new RuntimeException(e);
		}
		return pcrPlateCoord;

	}
	
	/**
	 * Closes each non-null argument in order: result set, statement, connection. A failure on one
	 * does not stop the others. Failures are chained onto a local SQLException that is never
	 * thrown, so callers see only a printed message.
	 */
	public static void closeResources(ResultSet resultSet, Statement statement, Connection connection) {
		SQLException sqlException = new SQLException();
		boolean isSQLExceptionEncountered = false;
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if (isSQLExceptionEncountered) {
			System.out.println("error close resource");
		}

	}

	/**
	 * Compares only the number of cell lines in the two maps, not their names. A difference is
	 * printed and nothing else happens.
	 */
	private static void sizeCheck(Map<String, List<String>> map1, Map<String, List<String>> map2, String type) {
		if(map1.size() != map2.size()) {
			System.out.println("Warning: sample size different in " + type + " " + map1.size() + " : " + map2.size());
		}

	}

	/**
	 * Returns every non-blank, trimmed cell of the header line in column order. Blank cells are
	 * dropped, so the list can be shorter than the number of columns.
	 */
	private static List<String> getPrimerList(String headerLine) {
		List<String> primers = new ArrayList<String>();
		String[] info = headerLine.split(",");
		for(String primer: info) {
			if(primer.trim().length()>0) {
				primers.add(primer.trim());
			}
		}
		return primers;
	}

	/**
	 * Returns the longest primer list in the map, or 0 for an empty map.
	 */
	private static int getMaxPrimerSize(Map<String, List<String>> ausMap) {
		int max = 0;
		for(List<String> list : ausMap.values()) {
			if(list.size() > max) {
				max = list.size();
			}
		}
		return max;
	}

	/**
	 * Sends each AUS line to the A, B or C map by the amplicon name it contains. The name must
	 * occur after the line's first character. The checks run in the order HLA-A, HLA-B-Single,
	 * HLAC, and the first hit wins.
	 */
	private static void parseAUSData(String[] ausData,
			Map<String, List<String>> ausAMap,
			Map<String, List<String>> ausBMap,
			Map<String, List<String>> ausCMap) {
		String[] info;
		for(String line : ausData) {
			// Blank lines are skipped without notice, while lines with fewer than two cells are
			// printed as skipped.
			if(line.trim().length()==0) {
				continue;
			}
			info = line.split(",");
			if(info.length < 2) {
				System.out.println("skip line in aus file: " + line);
				continue;
			}
			
			if(line.indexOf(HLA_A)>0 ) {
				addAusEntry(info,ausAMap);
			} else if (line.indexOf(HLA_B_SINGLE) > 0) {
				addAusEntry(info,ausBMap);
			} else if (line.indexOf(HLAC) >0) {
				addAusEntry(info,ausCMap);
			} else {
				System.out.println("Error : unknown HLA type > " + line.indexOf(HLA_B_SINGLE) + " " + line);
			}
			
			
		}

	}

	/**
	 * Column 0 is the cell line, column 1 is not read, and the non-blank trimmed cells from column
	 * 2 on are its primers. "L1,HLA-A,P1, ,P2" maps L1 to [P1, P2]. A repeated cell line replaces
	 * its earlier list.
	 */
	private static void addAusEntry(String[] info, Map<String, List<String>> ausMap) {
		ausMap.put(info[0].trim(), new ArrayList<String>());
		if(info.length < 3) {
			return;
		}
		for(int i=2; i<info.length; i++) {
			if(info[i].trim().length()>0) {
				ausMap.get(info[0].trim()).add(info[i].trim());
			}
		}
	}

	private static Map<String, List<String>> parseGemsData(String[] gemsData, String amplicon) {
		Map<String, List<String>> gemsMap = new LinkedHashMap<String, List<String>>();
		String[] header = gemsData[0].split(",");
		String[] info;
		for(int i=1; i<gemsData.length; i++) {
			// The amplicon name may appear anywhere in the line. Lines without it, blank lines
			// included, are only reported and left out of the map.
			if(gemsData[i].indexOf(amplicon) >= 0) {
				info = gemsData[i].split(",");
				gemsMap.put(info[0].trim(), new ArrayList<String>());
				for(int j=2; j<info.length; j++) {
					// With header "Cell,Amp,P1,P2,P3" and row "L1,HLA-A,N,,A", L1 maps to [P1,
					// P3].
					if(info[j].trim().equals(GEMS_PRIMER_TRUE) || info[j].trim().equals(GEMS_PRIMER_TRUE2) ) {
						gemsMap.get(info[0].trim()).add(header[j].trim());
					}
				}
			} else {
				System.out.println("Warning skip b/c no " + amplicon + " find " + gemsData[i]);
			}
		}
		return gemsMap;
	}

}
