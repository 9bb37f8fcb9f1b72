/*
 * Reads three comma-separated exports (DPA1, DPB1 and DQB1), each with primer names in row 0 and,
 * on later rows, a cell line in column 0 and per-primer flags from column 2 on, and writes four
 * CSV files to an output directory. parseGemsData turns each export into a map from cell line to
 * flagged primer names. main passes those maps, a list of 96 wells and each file's primer header
 * to three row builders and an association builder. The builders each return a well counter that
 * main hands to the next amplicon section, so the call order DPA1, DPB1, DQB1-A fixes which well
 * each cell line gets. Each row asks PostgreSQL for that cell line's PCR plate and well, opening
 * one connection per lookup.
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

public class CreateAmbPrimerSetupFilesDPDQ
{
	/**
	 * Written in association.csv for plate i when a cell line has fewer than i+1 flagged primers.
	 */
	private static final String EMPTY_AMPLICON = "EmptyAmplicon";
	/**
	 * Filler primer name that pads GeMS.csv rows out to three primer slots.
	 */
	private static final String EMPTY_PRIMER = "EmptyF";
	/**
	 * These amplicon strings serve both as the substring that selects rows in parseGemsData and as
	 * the amplicon_name bound in the PCR lookup.
	 */
	private static final String DPA1 = "DPA-M";
	private static final String DPB1 = "DPB-M";
	private static final String DQB1_A = "HLA-DQB1-A";
	private static final String DQB1_B = "HLA-DQB1-B";
	/**
	 * Together with COORDINATE_Y this gives an 8 by 12 plate of 96 wells, listed by getCoordinates
	 * down each column: A01, B01 … H01, A02.
	 */
	private static String COORDINATE_X[] = new String[] {
			"A", "B", "C", "D", "E", "F", "G", "H"
	};
	private static String COORDINATE_Y[] = new String[] {
			"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"
	};
	/**
	 * Number of primer slots per cell line and of sequencing plates; GeMS.csv and seqMMCoord.csv
	 * rows always get three pairs, and buildAssociationData makes three passes.
	 */
	private static final int MAX_NUMBER = 3;
	/**
	 * Flag values that count as a primer being present; the match is exact after trimming, so
	 * lowercase letters do not count.
	 */
	private static final String GEMS_PRIMER_TRUE = "N";
	private static final String GEMS_PRIMER_TRUE2 = "A";
	/**
	 * Sent as pcr_protocol_name in the PCR lookup; DPA1 and DPB1 use the same protocol text.
	 */
	private static final String PROTOCOL_DPA1 = "GENERAL";
	private static final String PROTOCOL_DPB1 = "GENERAL";
	private static final String PROTOCOL_DQB1_A = "HLA-DQB1 (A)";
	private static final String PROTOCOL_DQB1_B = "HLA-DQB1 (B)";
	private static final String NO_HARP = "No HARP";

	public static String PRIMER_AVAILABLE = "1";
	public static String EMPTY = "";

	public static void main(String[] argv)
	{
		// Expected arguments, in order: project name, the DPA1, DPB1 and DQB1 exports, then the
		// output directory; fewer than five throws ArrayIndexOutOfBoundsException.
		String projectName = argv[0];
		File gemsFileDPA1 = new File(argv[1]);
		File gemsFileDPB1 = new File(argv[2]);
		File gemsFileDQB1 = new File(argv[3]);
		File outputDir = new File(argv[4]);
		File labSetUpFile = new File(outputDir, "labSetUp.csv");
		File gemsFile = new File(outputDir, "GeMS.csv");
		File seqMMCoordFile = new File(outputDir, "seqMMCoord.csv");
		File associationFile = new File(outputDir, "association.csv");
		String[] gemsDataDPA1 = FileManager.readTextFile(gemsFileDPA1).split("\n");
		String[] gemsDataDPB1 = FileManager.readTextFile(gemsFileDPB1).split("\n");
		String[] gemsDataDQB1 = FileManager.readTextFile(gemsFileDQB1).split("\n");

		List<String> coordLists = getCoordinates();
		Map<String, List<String>> gemsDPA1Map = parseGemsData(gemsDataDPA1, DPA1);
		Map<String, List<String>> gemsDPB1Map = parseGemsData(gemsDataDPB1, DPB1);
		// The single DQB1 export is parsed twice, and each row goes to the A or B map according to
		// which amplicon name it contains.
		Map<String, List<String>> gemsDQB1_A_Map = parseGemsData(gemsDataDQB1, DQB1_A);
		Map<String, List<String>> gemsDQB1_B_Map = parseGemsData(gemsDataDQB1, DQB1_B);

		List<String> allDPA1CellLinePresent = getAllCellLine(gemsDPA1Map);
		List<String> allDPB1CellLinePresent = getAllCellLine(gemsDPB1Map);
		List<String> allDQB1ACellLinePresent = getAllCellLine(gemsDQB1_A_Map);
		List<String> allDQB1BCellLinePresent = getAllCellLine(gemsDQB1_B_Map);

		// Row 0 of each export supplies the primer column headings used in labSetUp.csv.
		List<String> primerDPA1List = getPrimerList(gemsDataDPA1[0]);
		List<String> primerDPB1List = getPrimerList(gemsDataDPB1[0]);
		List<String> primerDQB1List = getPrimerList(gemsDataDQB1[0]);

		StringBuilder labSetUpData = new StringBuilder("");
		StringBuilder gemsData= new StringBuilder("");
		StringBuilder SeqMMCordData= new StringBuilder("");

		StringBuilder associationData= new StringBuilder("");
		// Only the first call of each builder writes the file-level header, and each returned
		// counter is the next well index. Example: 10 DPA1 cell lines use A01 through B02, so the
		// first DPB1 cell line gets index 10, which is C02.
		int counter = addLabSetUpPart(projectName, allDPA1CellLinePresent, coordLists, gemsDPA1Map, primerDPA1List, labSetUpData, DPA1, PROTOCOL_DPA1, 0, true);
		int counter2 = addGemsPart(projectName, allDPA1CellLinePresent, coordLists, gemsDPA1Map, primerDPA1List, gemsData, DPA1, PROTOCOL_DPA1, 0, true);
		int counter3 = addSeqCoordPart(projectName, allDPA1CellLinePresent, coordLists, gemsDPA1Map, primerDPA1List, SeqMMCordData, DPA1, PROTOCOL_DPA1, 0, true);

		counter = addLabSetUpPart(projectName, allDPB1CellLinePresent, coordLists, gemsDPB1Map, primerDPB1List, labSetUpData, DPB1, PROTOCOL_DPB1, counter, false);
		counter2 = addGemsPart(projectName, allDPB1CellLinePresent, coordLists, gemsDPB1Map, primerDPB1List, gemsData, DPB1, PROTOCOL_DPB1, counter2, false);
		counter3 = addSeqCoordPart(projectName, allDPB1CellLinePresent, coordLists, gemsDPB1Map, primerDPB1List, SeqMMCordData, DPB1, PROTOCOL_DPB1, counter3, false);

		// The counters returned here are not kept, since no later section reads them; DQB1-B cell
		// lines appear only in association.csv.
		addLabSetUpPart(projectName, allDQB1ACellLinePresent, coordLists, gemsDQB1_A_Map, primerDQB1List, labSetUpData, DQB1_A, PROTOCOL_DQB1_A, counter, false);
		addGemsPart(projectName, allDQB1ACellLinePresent, coordLists, gemsDQB1_A_Map, primerDQB1List, gemsData, DQB1_A, PROTOCOL_DQB1_A, counter2, false);
		addSeqCoordPart(projectName, allDQB1ACellLinePresent, coordLists, gemsDQB1_A_Map, primerDQB1List, SeqMMCordData, DQB1_A, PROTOCOL_DQB1_A, counter3, false);

		buildAssociationData(allDPA1CellLinePresent, allDPB1CellLinePresent, allDQB1ACellLinePresent, allDQB1BCellLinePresent, projectName, coordLists, gemsDPA1Map, gemsDPB1Map, gemsDQB1_A_Map, gemsDQB1_B_Map, associationData);

		FileManager.writeTextFile(labSetUpFile, labSetUpData.toString(), true);
		FileManager.writeTextFile(gemsFile, gemsData.toString(), true);
		FileManager.writeTextFile(seqMMCoordFile, SeqMMCordData.toString(), true);
		FileManager.writeTextFile(associationFile, associationData.toString(), true);

		System.out.println("done");
	}

	/**
	 * For plate i from 0 to 2, the plate name is the project name up to its first hyphen plus
	 * "-Resolving_", then i+1 and "F". Example: project "ABC-12" with i=1 gives
	 * "ABC-Resolving_2F".
	 */
	private static void buildAssociationData(List<String> allDPA1CellLinePresent, List<String> allDPB1CellLinePresent, List<String> allDQB1ACellLinePresent, List<String> allDQB1BCellLinePresent, String projectName, List<String> coordLists, Map<String, List<String>> gemsDPA1Map, Map<String, List<String>> gemsDPB1Map, Map<String, List<String>> gemsDQB1_A_Map, Map<String, List<String>> gemsDQB1_B_Map, StringBuilder associationData) {
		associationData.append("Cell Line,PCR Plate,PCR Coord,Sequencing Plate,Seq Coord,Lab Seq Primer\n");
		String plateName = null;
		List<String> ausPrimers = null;
		List<String> gemsPrimers = null;
		PcrPlateCoord pcrPlateCoord = null;
		for(int i=0; i < MAX_NUMBER; i++) {
			// coord_index restarts on each plate and runs on through all four amplicon lists, so a
			// cell line gets the same sequencing well on all three plates.
			int coord_index = 0;
			plateName = fixName(projectName) + "-" + "Resolving" + "_" + (i+1) + "F";
			for(String cellLine : allDPA1CellLinePresent) {
				// The lookup is repeated on every pass, so each cell line is queried three times
				// here, once per plate.
				pcrPlateCoord = getPCRCoordinate(projectName, cellLine, DPA1, PROTOCOL_DPA1);
				associationData.append(cellLine).append(",");
				associationData.append(pcrPlateCoord.getPlate()).append(",");
				associationData.append(pcrPlateCoord.getCoord()).append(",");
				associationData.append(plateName).append(",");
				associationData.append(getThisCoordinate(coordLists, coord_index)).append(",");
				gemsPrimers = gemsDPA1Map.get(cellLine);
				if(gemsPrimers == null)
					gemsPrimers = new ArrayList<String>();
				// Primers keep the export's column order. Plate i takes the i-th flagged primer,
				// so a cell line with two primers gets EmptyAmplicon on the third plate.
				if(gemsPrimers.size() > i) {
					associationData.append(gemsPrimers.get(i)).append(",");
				} else {
					associationData.append(EMPTY_AMPLICON).append(",");
				}
				// Every row ends with a comma before the newline, which gives it one more field
				// than the six header names.
				associationData.append("\n");
				coord_index++;
			}
			for(String cellLine: allDPB1CellLinePresent) {
				pcrPlateCoord = getPCRCoordinate(projectName, cellLine, DPB1, PROTOCOL_DPB1);
				associationData.append(cellLine).append(",");
				associationData.append(pcrPlateCoord.getPlate()).append(",");
				associationData.append(pcrPlateCoord.getCoord()).append(",");
				associationData.append(plateName).append(",");
				associationData.append(getThisCoordinate(coordLists, coord_index)).append(",");
				gemsPrimers = gemsDPB1Map.get(cellLine);
				if(gemsPrimers == null)
					gemsPrimers = new ArrayList<String>();
				if(gemsPrimers.size() > i) {
					associationData.append(gemsPrimers.get(i)).append(",");
				} else {
					associationData.append(EMPTY_AMPLICON).append(",");
				}
				associationData.append("\n");
				coord_index++;
			}
			for(String cellLine: allDQB1ACellLinePresent) {
				pcrPlateCoord = getPCRCoordinate(projectName, cellLine, DQB1_A, PROTOCOL_DQB1_A);
				associationData.append(cellLine).append(",");
				associationData.append(pcrPlateCoord.getPlate()).append(",");
				associationData.append(pcrPlateCoord.getCoord()).append(",");
				associationData.append(plateName).append(",");
				associationData.append(getThisCoordinate(coordLists, coord_index)).append(",");
				gemsPrimers = gemsDQB1_A_Map.get(cellLine);
				if(gemsPrimers == null)
					gemsPrimers = new ArrayList<String>();
				if(gemsPrimers.size() > i) {
					associationData.append(gemsPrimers.get(i)).append(",");
				} else {
					associationData.append(EMPTY_AMPLICON).append(",");
				}
				associationData.append("\n");
				coord_index++;
			}
			// The only place where DQB1-B cell lines and their protocol reach the PCR lookup.
			for(String cellLine: allDQB1BCellLinePresent) {
				pcrPlateCoord = getPCRCoordinate(projectName, cellLine, DQB1_B, PROTOCOL_DQB1_B);
				associationData.append(cellLine).append(",");
				associationData.append(pcrPlateCoord.getPlate()).append(",");
				associationData.append(pcrPlateCoord.getCoord()).append(",");
				associationData.append(plateName).append(",");
				associationData.append(getThisCoordinate(coordLists, coord_index)).append(",");
				gemsPrimers = gemsDQB1_B_Map.get(cellLine);
				if(gemsPrimers == null)
					gemsPrimers = new ArrayList<String>();
				if(gemsPrimers.size() > i) {
					associationData.append(gemsPrimers.get(i)).append(",");
				} else {
					associationData.append(EMPTY_AMPLICON).append(",");
				}
				associationData.append("\n");
				coord_index++;
			}
		}
	}

	/**
	 * Each cell line row gets three pairs of marker and well: "1" for each of its first three
	 * flagged primers, then empty markers. All three pairs repeat that cell line's one well.
	 * Returns index plus the number of cell lines; projectName, the primer list, amp and protocol
	 * are not read.
	 */
	private static int addSeqCoordPart(String projectName, List<String> allACellLinePresent, List<String> coordLists, Map<String, List<String>> gemsDPA1Map, List<String> primerDPA1List, StringBuilder seqCoordData, String amp, String protocol, int index, boolean is1stPart) {
		if(is1stPart) {
			// The first section adds two header rows: nine empty fields, then the plate labels.
			seqCoordData.append(",,,,,,,,").append("\n");
			seqCoordData.append(",Plate1,,plate2,,Plate3,").append("\n");
		}
		List<String> gemsPrimers = null;
		int counter = index;
		for(String cellLine: allACellLinePresent) {
			gemsPrimers = gemsDPA1Map.get(cellLine);
			// A cell line with no map entry gets three empty pairs.
			if(gemsPrimers == null) {
				gemsPrimers = new ArrayList<String>();
			}
			for(int i=0; i < Math.min(MAX_NUMBER, gemsPrimers.size()); i++) {
				seqCoordData.append(PRIMER_AVAILABLE).append(",");
				seqCoordData.append(getThisCoordinate(coordLists, counter)).append(",");
			}
			if(gemsPrimers.size() < MAX_NUMBER) {
				for(int i=0; i < (MAX_NUMBER - gemsPrimers.size()); i++) {
					seqCoordData.append(EMPTY).append(",");
					seqCoordData.append(getThisCoordinate(coordLists, counter)).append(",");
				}
			}
			seqCoordData.append("\n");
			counter++;
		}
		return counter;
	}

	/**
	 * Same layout as seqMMCoord.csv, but each row names the cell line, amplicon, PCR well, and the
	 * primer names padded with EmptyF. Example: primers [P1,P2] at counter 4 give
	 * "P1,E01,P2,E01,EmptyF,E01,".
	 */
	private static int addGemsPart(String projectName, List<String> allACellLinePresent, List<String> coordLists, Map<String, List<String>> gemsDPA1Map, List<String> primerDPA1List, StringBuilder gemsData, String amp, String protocol, int index, boolean is1stPart) {
		if(is1stPart) {
			gemsData.append("Lab,,PCR Coord,");
			for(int i=0; i < MAX_NUMBER; i++) {
				gemsData.append(",Seq Coord,");
			}
			gemsData.append("\n");
		}
		List<String> gemsPrimers = null;
		int counter = index;
		for(String cellLine: allACellLinePresent) {
			// main builds each cell line list from this same map's keys, so the lookup finds an
			// entry for those calls.
			gemsPrimers = gemsDPA1Map.get(cellLine);
			gemsData.append(cellLine).append(",");
			gemsData.append(amp).append(",");
			// Only the PCR well is written here; the PCR plate name appears only in
			// association.csv.
			gemsData.append(getPCRCoordinate(projectName, cellLine, amp, protocol).getCoord()).append(",");
			for(int i=0; i < Math.min(MAX_NUMBER, gemsPrimers.size()); i++) {
				gemsData.append(gemsPrimers.get(i)).append(",");
				gemsData.append(getThisCoordinate(coordLists, counter)).append(",");
			}
			if(gemsPrimers.size() < MAX_NUMBER) {
				for(int i=0; i < (MAX_NUMBER - gemsPrimers.size()); i++) {
					gemsData.append(EMPTY_PRIMER).append(",");
					gemsData.append(getThisCoordinate(coordLists, counter)).append(",");
				}
			}
			gemsData.append("\n");
			counter++;
		}
		return counter;
	}

	/**
	 * Unlike the other builders, this one writes a header row for every amplicon section, with one
	 * primer and "Seq Coord" column pair for each primer in that export's header. Each cell line
	 * row then repeats its well after every primer.
	 */
	private static int addLabSetUpPart(String projectName, List<String> allDPA1CellLinePresent, List<String> coordLists, Map<String, List<String>> gemsDPA1Map, List<String> primerDPA1List, StringBuilder labSetUpData, String amp, String protocol, int ind, boolean isFirst) {
		if(isFirst) {
			labSetUpData.append("Lab,,PCR Coord,");
		} else {
			labSetUpData.append(",,,");
		}

		for(String primer: primerDPA1List) {
			labSetUpData.append(primer).append(",Seq Coord,");
		}
		labSetUpData.append("\n");

		List<String> gemsPrimers = null;
		int counter = ind;
		for(String cellLine: allDPA1CellLinePresent) {
			gemsPrimers = gemsDPA1Map.get(cellLine);
			labSetUpData.append(cellLine).append(",");
			labSetUpData.append(amp).append(",");
			labSetUpData.append(getPCRCoordinate(projectName, cellLine, amp, protocol).getCoord()).append(",");
			int index = 0;
			for(String aPrimer: primerDPA1List) {
				// The value written is the primer's 1-based rank among the cell line's flagged
				// primers. Example: flagged [P2,P5,P7,P9] give P5 the value 2, while P9, at rank
				// 4, is left blank like an unflagged primer.
				if(gemsPrimers.contains(aPrimer)) {
					index = gemsPrimers.indexOf(aPrimer) + 1;
					if(index > MAX_NUMBER) {
						labSetUpData.append(",");
					} else {
						labSetUpData.append(index).append(",");
					}
				} else {
					labSetUpData.append(",");
				}
				labSetUpData.append(getThisCoordinate(coordLists, counter)).append(",");
			}
			labSetUpData.append("\n");
			counter++;
		}
		return counter;
	}


	/**
	 * Returns the text before the first hyphen; a name without a hyphen is returned whole.
	 */
	private static String fixName(String name) {
		return name.split("-")[0];
	}

	/**
	 * Because parseGemsData returns a LinkedHashMap, cell lines keep the row order of the export.
	 */
	private static List<String> getAllCellLine(Map<String, List<String>> gemsMap) {
		List<String> list = new ArrayList<String>();
		addToList(gemsMap, list);
		return list;
	}

	/**
	 * Appends keys not already in the list; contains is a linear scan, so the cost grows with the
	 * square of the list size.
	 */
	private static void addToList(Map<String, List<String>> map, List<String> list) {
		for(String cellLine: map.keySet()) {
			if(!list.contains(cellLine))
				list.add(cellLine);
		}
	}

	/**
	 * For each cell line this first writes one pair per ausCMap entry: an empty marker for "No
	 * HARP" or blank, "1" otherwise, and a missing entry counts as one blank slot. GeMS primers
	 * then fill the remaining slots up to three, and empty pairs pad the row. Example: aus ["No
	 * HARP"] with three GeMS primers gives one empty pair and two "1" pairs.
	 */
	private static void addSeqCoordCPart(List<String> allCCellLinePresent, String projectName, Map<String, List<String>> ausCMap, int maxAusSize, List<String> coordLists, Map<String, List<String>> gemsCMap, List<String> cPrimerList, StringBuilder seqCoordData, int counter) {
		List<String> ausPrimers = null;
		List<String> gemsPrimers = null;
		for(String cellLine: allCCellLinePresent) {
			gemsPrimers = gemsCMap.get(cellLine);
			if(gemsPrimers == null)
				gemsPrimers = new ArrayList<String>();
			ausPrimers = ausCMap.get(cellLine);
			if(ausPrimers == null) {
				ausPrimers = new ArrayList<String>();
				ausPrimers.add("");
			}
			for(String primer: ausPrimers) {
				if(primer.equalsIgnoreCase(NO_HARP) || primer.equalsIgnoreCase("")) {
					seqCoordData.append(EMPTY).append(",");
				} else {
					seqCoordData.append(PRIMER_AVAILABLE).append(",");
				}
				seqCoordData.append(getThisCoordinate(coordLists, counter)).append(",");
			}

			// With more than three aus entries, both bounds go negative, and the row holds only
			// those entries.
			for(int i=0; i < Math.min(MAX_NUMBER - ausPrimers.size(), gemsPrimers.size()); i++) {
				seqCoordData.append(PRIMER_AVAILABLE).append(",");
				seqCoordData.append(getThisCoordinate(coordLists, counter)).append(",");
			}

			if((ausPrimers.size() + gemsPrimers.size()) < MAX_NUMBER) {
				for(int i=0; i < (MAX_NUMBER - ausPrimers.size() - gemsPrimers.size()); i++) {
					seqCoordData.append(EMPTY).append(",");
					seqCoordData.append(getThisCoordinate(coordLists, counter)).append(",");
				}
			}

			seqCoordData.append("\n");
			// counter is a parameter copy, so the caller does not see this advance.
			counter++;
		}
	}

	private static String getThisCoordinate(List<String> coordLists, int counter) {
		// Indexes from 96 up return this text instead of a well, so from the 97th cell line on,
		// rows get "Unknown Coord".
		if(counter >= coordLists.size())
			return "Unknown Coord";
		return coordLists.get(counter);
	}

	/**
	 * The outer loop runs over the column numbers, so index 9 is B02 and index 95 is H12.
	 */
	private static List<String> getCoordinates() {
		List<String> coordLists = new ArrayList<String>();
		for(String y: COORDINATE_Y) {
			for(String x: COORDINATE_X) {
				coordLists.add(new StringBuilder(x).append(y).toString());
			}
		}
		return coordLists;
	}

	/**
	 * Three queries: the first finds the parent experiment and coordinate ids, and those ids then
	 * give the plate name and the well text. The URL and password come from the gems.db.url and
	 * gems.db.password system properties, with built-in defaults.
	 */
	private static PcrPlateCoord getPCRCoordinate(String projectName, String cellLine, String amplicon, String pcrProtocolName) {
		String url = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		// The cell line is compared with ilike, so the match ignores case, and any % or _ in the
		// name acts as a wildcard even though it is a bound parameter.
		String query1 = "select distinct parent_experiment_id, parent_coordinate_id from pcr.chromat_report_mv where cell_line_name ilike ? and project_name=? and amplicon_name=? and pcr_protocol_name=?";
		String query2 = "select plate_name from pcr.experiment where experiment_id=?";
		String query3 = "select coordinate from pcr.plate_coord where plate_coord_id = ?";
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		PreparedStatement preparedStatement2 = null;
		ResultSet resultSet2 = null;

		PreparedStatement preparedStatement3 = null;
		ResultSet resultSet3 = null;

		// If there is no match, this object is returned unfilled, and the caller writes whatever
		// its getters return. A database failure is printed and thrown, so no file is written.
		PcrPlateCoord pcrPlateCoord = new PcrPlateCoord();

		try
		{
			// A new connection is opened for every lookup and closed at the end of the method.
			Class.forName("org.postgresql.Driver");
			Connection db = DriverManager.getConnection(url,"gems",System.getProperty("gems.db.password", "DB_PASSWORD"));

			preparedStatement = db.prepareStatement(query1);
			preparedStatement.setString(1, cellLine);
			preparedStatement.setString(2, projectName);
			preparedStatement.setString(3, amplicon);
			preparedStatement.setString(4, pcrProtocolName);
			resultSet = preparedStatement.executeQuery();

			String parent_experiment_id = null;
			String parent_coordinate_id = null;
			if(resultSet.next()) // should only have one
			{
				// 1st query
				parent_experiment_id = resultSet.getString(1);
				parent_coordinate_id = resultSet.getString(2);

				// 2nd query
				preparedStatement2 = db.prepareStatement(query2);
				// The ids are bound as text, just as they were read with getString.
				preparedStatement2.setString(1, parent_experiment_id);
				resultSet2 = preparedStatement2.executeQuery();
				// 3rd query
				preparedStatement3 = db.prepareStatement(query3);
				preparedStatement3.setString(1, parent_coordinate_id);
				resultSet3 = preparedStatement3.executeQuery();

				if(resultSet2.next())
				{
					pcrPlateCoord.setPlate(resultSet2.getString(1));
				}

				if(resultSet3.next())
				{
					pcrPlateCoord.setCoord(resultSet3.getString(1));
				}
			} else {
				System.out.println(new StringBuilder("Error : no pcr coordinate record for ").append(cellLine).append(" ").append(amplicon).toString());
			}

			// This runs after the first row has been used, so a second match only prints a
			// message, and its values are ignored.
			if(resultSet.next()) {
				System.out.println(new StringBuilder("Error : multiple pcr coordinate record for ").append(cellLine).append(" ").append(amplicon).toString());
			}

			// cleanup DB resources
			closeResources(resultSet3, preparedStatement3, null);
			// Statements that were never opened are still null here when no row matched, and
			// closeResources skips nulls.
			closeResources(resultSet2, preparedStatement2, null);
			closeResources(resultSet, preparedStatement, db);
        }
        catch (Exception e)
        {
        	// Any failure, including a missing driver class, ends up as an unchecked exception
        	// that stops main.
        	System.err.println("Got an exception! ");
        	System.err.println(e.getMessage());
        	throw new RuntimeException(e);
      	}
		return pcrPlateCoord;
	}

	/**
	 * Each close runs in its own try, so a failure on one still lets the others close. Failures
	 * are chained onto sqle, but only a message is printed and nothing is thrown.
	 */
	public static void closeResources(ResultSet resultSet, Statement statement,
			Connection con) {

		SQLException sqle = new SQLException();
		boolean isSQLExceptionEncountered = false;

		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException e) {
			sqle.setNextException(e);
			isSQLExceptionEncountered = true;
		}

		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			sqle.setNextException(e);
			isSQLExceptionEncountered = true;
		}

		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			sqle.setNextException(e);
			isSQLExceptionEncountered = true;
		}

		if (isSQLExceptionEncountered) {
			System.out.println("error close resource");
		}
	}

	/**
	 * Compares only the counts of cell lines, not which cell lines are present.
	 */
	private static void sizeCheck(Map<String, List<String>> map1, Map<String, List<String>> map2, String type) {
		if(map1.size() != map2.size()) {
			System.out.println(new StringBuilder("Warning: sample size different in ").append(type).append(" ").append(map1.size()).append(" : ").append(map2.size()).toString());
		}
	}

	/**
	 * Every non-blank header cell becomes a primer name, including the first two columns if they
	 * hold text.
	 */
	private static List<String> getPrimerList(String headerLine) {
		List<String> primers = new ArrayList<String>();
		String[] info = headerLine.split(",");
		for(String primer: info) {
			if(primer.trim().length() > 0)
				primers.add(primer.trim());
		}
		return primers;
	}

	/**
	 * Row 0 is the header. A later row is kept only if its text contains the amplicon string
	 * anywhere, and blank lines print a warning. Example: header "Cell,Amp,P1,P2,P3" and row
	 * "X1,DPA-M,N,,A" map X1 to [P1,P3].
	 */
	private static Map<String, List<String>> parseGemsData(String[] gemsData, String amplicon) {
		Map<String, List<String>> gemsMap = new LinkedHashMap<String, List<String>>();
		String[] header = gemsData[0].split(",");
		for(int i=1; i < gemsData.length; i++) {
			if(gemsData[i].indexOf(amplicon)>=0) {
				String[] info = gemsData[i].split(",");
				// A repeated cell line replaces its earlier list but keeps its first position in
				// the LinkedHashMap.
				gemsMap.put(info[0].trim(), new ArrayList<String>());
				for(int j=2; j < info.length; j++) {
					if(info[j].trim().equals(GEMS_PRIMER_TRUE) || info[j].trim().equals(GEMS_PRIMER_TRUE2)) {
						// A row with more fields than the header throws
						// ArrayIndexOutOfBoundsException here.
						gemsMap.get(info[0].trim()).add(header[j].trim());
					}
				}
			} else {
				System.out.println(new StringBuilder("Warning skip b/c no ").append(amplicon).append(" find ").append(gemsData[i]).toString());
			}
		}
		return gemsMap;
	}


}
