/*
 * Sorts a project's sequencing reads by the backbone sequence they align to, then copies each
 * read's chromat into a folder per backbone. Each read's metadata and sequence come from two
 * database queries. The trimmed good-quality region is aligned against the backbone FASTA with the
 * external cross_match program. A read is then marked too short, no match, matched to backbones
 * whose names contain the label, or unrecognised. A CSV summary row is built for every read as it
 * goes, and folders are created and filled only after all reads are classified.
 */
package fileOperation;

import dataFix.ChromatVO;
import dataFix.RenameCelllineByTable;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;

public class CrossMatchSeq {
	
	/**
	 * Minimum good-read length: a read whose goodEnd - goodStart is below this is reported as LowQ
	 * and never aligned. For example, 10 to 30 gives 20, which is below the limit.
	 */
	static int SIZE = 25;
	

	
	/**
	 * Arguments in order: the backbone FASTA, the project name, the output root directory, the CSV
	 * summary path, and the label a backbone name must contain to count as a hit.
	 */
	public static void main(String[] args) throws Exception {
		File backBones = new File(args[0]);
		String project = args[1];
		File outputRoot = new File(args[2]);
		File output = new File(args[3]);
		String label = args[4];
		
		//get chromat_id, cell line name, primer, coordinate, Q20, Q40 from db
		
		List<ChromatVO> chromats  = getChromatFromDB(project);
		
		//store chromat(s) whose good read is shorter than SIZE
		List<ChromatVO> lowQualityReads = new ArrayList<ChromatVO>();
				
		// Prints each backbone's name and sequence length as a check; the alignment step reads the
		// backbone file directly.
		getBackboneMap(backBones);
		
		// Maps a backbone name to the reads that hit it. A read can appear under several names if
		// its alignment row has several tokens containing the label.
		Map<String, List<ChromatVO>> matchedReads = new HashMap<String, List<ChromatVO>>();
		
		List<ChromatVO> noMatchReads = new ArrayList<ChromatVO>();
		
		StringBuilder outputBuilder = new StringBuilder();
		// The header has nine columns, but a row ends after its status or after its matched
		// name/score pairs, so rows can be shorter or longer than the header.
		outputBuilder.append("ChromatId,").append("Source,").append("Coord,").append("Seq primer,").append("Q20,").append("Q40,").append("Positive,").append("score,").append("possible,\n");
		
		for (ChromatVO chromatVO : chromats) {
			outputBuilder.append(chromatVO.getId()).append(",").append(chromatVO.getCellLineName()).append(",").append(chromatVO.getCoordinate()).
			append(",").append(chromatVO.getSequencingPrimerName()).append(",").append(chromatVO.getQ20()).append(",").append(chromatVO.getQ40()).append(",");
			// This check runs before alignment, so short reads never reach cross_match; their row
			// gets LowQ and a dash for score.
			if (chromatVO.getGoodEnd() - chromatVO.getGoodStart() < SIZE) {
				lowQualityReads.add(chromatVO);
				outputBuilder.append("LowQ").append(",").append("-,\n");
				continue;
			}
			crossMatchChromat(chromatVO, backBones, matchedReads, noMatchReads, outputBuilder, label);
			
		}
		
		//copy the reads to matched and no match folder with the label 
		
		for (String backbone : matchedReads.keySet()) {
			
			File amplicon = new File(outputRoot, backbone);
			// mkdir creates only the last path level, so outputRoot must already exist. phd_dir
			// and assembly are made only when chromat_dir is missing, giving each backbone the
			// same three-folder layout that copyReads builds.
			if (!amplicon.isDirectory()) amplicon.mkdir();
			//make new dirs for amplicon
			File chromat_dir = new File(amplicon, "chromat_dir");
			File phd_dir = new File(amplicon, "phd_dir");
			File assembly = new File(amplicon, "assembly");
			if (!chromat_dir.isDirectory()) {
				chromat_dir.mkdir();
				phd_dir.mkdir();
				assembly.mkdir();
			}
			
			copyFiles(chromat_dir, matchedReads.get(backbone));
					
		}
		
		// Unmatched and short reads go into fixed folders named noMatch and lowQuality under the
		// same root, next to the backbone folders.
		copyReads(outputRoot, noMatchReads, "noMatch");
		System.out.println("done for no match reads ");
		
		copyReads(outputRoot, lowQualityReads, "lowQuality");
		System.out.println("done for lowQualityReads ");
		System.out.println("lowQualityReads "+lowQualityReads.size());	
		System.out.println("noMatchReads "+noMatchReads.size());
	
		FileManager.writeTextFile(output, outputBuilder.toString(), true);
	}

	/**
	 * Expects each '>' header to be followed by its whole sequence on the next line, since only
	 * that one line is taken. A repeated name keeps the later sequence.
	 */
	private static Map<String, String> getBackboneMap(File backBones) {
		Map<String, String> backboneMap = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(backBones).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0) continue;
			if (lines[i].startsWith(">")) {
				backboneMap.put(lines[i].trim().substring(1, lines[i].trim().length()), lines[i+1].trim());
			}
		}
		
		//display the backbone counts and size
		System.out.println(backboneMap.size()+" backbones total");
		for (String name : backboneMap.keySet()) {
			System.out.println(name+" "+backboneMap.get(name).length());
		}
		return backboneMap;
	}

	/**
	 * Builds the chromat_dir/phd_dir/assembly layout under outputRoot/name, matching the backbone
	 * folders made in main, and copies the given reads into chromat_dir.
	 */
	private static void copyReads(File outputRoot,
			List<ChromatVO> noMatchReads, String name) {
		File amplicon = new File(outputRoot, name);
		if (!amplicon.isDirectory()) amplicon.mkdir();
		//make new dirs for amplicon
		File chromat_dir = new File(amplicon, "chromat_dir");
		File phd_dir = new File(amplicon, "phd_dir");
		File assembly = new File(amplicon, "assembly");
		if (!chromat_dir.isDirectory()) {
			chromat_dir.mkdir();
			phd_dir.mkdir();
			assembly.mkdir();
		}
		
		copyFiles(chromat_dir, noMatchReads);
	}

	/**
	 * Each read's file is located by chromat id under a fixed root and saved as
	 * cellLineName_primerName. Two reads with the same cell line and primer therefore map to one
	 * destination name.
	 */
	private static void copyFiles(File chromat_dir, List<ChromatVO> list) {
		for (ChromatVO chromatVO : list) {
			FileManager.copyFile(FileManager.getFile(chromatVO.getId(), new File("/home/gemsd/GeMS/GeMSFileSystem/")), 
					new File(chromat_dir, chromatVO.getCellLineName()+"_"+chromatVO.getSequencingPrimerName()), true);
		}
		
	}
	
	
	/**
	 * try to cross match chromat with the backbone
	 * @param chromatVO
	 * @param backBones
	 * @param matchedReads
	 * @param noMatchReads
	 * @param outputBuilder
	 * @param label
	 * @throws Exception
	 */

	private static void crossMatchChromat(ChromatVO chromatVO,File backBones, 
			Map<String, List<ChromatVO>> matchedReads,
			List<ChromatVO> noMatchReads, StringBuilder outputBuilder, String label) throws Exception {
		//write the chromat into temp file
		File tmpFile = File.createTempFile("crossm", "fa");
		// Writes only the good region, sequence[goodStart, goodEnd), as a one-record FASTA named
		// by the chromat id. For example, goodStart 12 and goodEnd 400 give 388 bases.
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(chromatVO.getId()).append("\n");
		builder.append(chromatVO.getSequence().substring(chromatVO.getGoodStart(), chromatVO.getGoodEnd()));
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		//then run crossmatch
		String cmd = "/genome/bin/cross_match -minscore 20 "+tmpFile.getAbsolutePath()+" "+backBones;
		// cross_match runs with a minimum score of 20 against the whole backbone file, and its
		// report text is searched for entry-count lines to decide the outcome.
		String data = OsHelper.excuteCommand(cmd);
		// The no-match test comes first. The parsing branch needs both the alignment-table heading
		// and a single-entry count; any other report falls to the ?? branch, where the read joins
		// neither list and is never copied.
		if (data.indexOf("0 matching entries") > 0) {
			outputBuilder.append("NoMatch").append(",").append("-,\n");
			noMatchReads.add(chromatVO);
			return;
		} else if (data.indexOf("Maximal single base matches") >=0 && data.indexOf("1 matching entries") >=0) {
			int start = data.indexOf("Maximal single base matches");
			int end = data.indexOf("1 matching entries");
			// Only text between the table heading and the entry-count line is scanned. A line
			// counts as an alignment row only if it contains the chromat id after its first
			// character.
			String[] out = data.substring(start, end).split("\n");
			for (String line: out) {
				if (line.indexOf(chromatVO.getId())>0) {
					System.out.println(line);
					String[] elems = line.trim().split("\\s+");
					for (String elem : elems) {
				
						// Every token containing the label is taken as a backbone name and paired
						// with the row's first token, the alignment score.
						if (elem.trim().indexOf(label) >=0) {
								//match
								//							PositiveNumber	Score	Possibility
								//					G	R1_195_Plate1_B12	100	0
								//					G	R3_28_Plate1_C24	400	1
								outputBuilder.append(elem.trim()).append(",").append(elems[0].trim()).append(",");
								if (!matchedReads.containsKey(elem.trim())){
									matchedReads.put(elem.trim(), new ArrayList<ChromatVO>());
								}
								matchedReads.get(elem.trim()).add(chromatVO);
							}	
					}
				}
			}
			
			// Ends the row even when no token contained the label, which leaves the Positive
			// column empty.
			outputBuilder.append("\n");
		} else {

			//for debug
			outputBuilder.append("??").append(",").append("-,\n");
			
			System.out.println("unknown "+chromatVO.getId()+" "+chromatVO.getSequence().substring(chromatVO.getGoodStart(), chromatVO.getGoodEnd()));
			
			
			
		}
		
		
	}

	
	
	/**
	 * Returns one ChromatVO per distinct report row for the project, each completed by addSequence
	 * on the same connection. Connection settings come from the gems.db system properties, with
	 * built-in defaults. If any step throws, the message is printed and null is returned.
	 */
	private static List<ChromatVO> getChromatFromDB(String project) {
		
		String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		
    	// Initialize the database
        try {
			// Register JDBC driver
        	Class.forName("org.postgresql.Driver");
			// Open a connection
			Connection srcDB = DriverManager.getConnection(destDBurl, System.getProperty("gems.db.user", "gems"), System.getProperty("gems.db.password", "DB_PASSWORD"));
			
			PreparedStatement preparedStatement = null;
			String selectSql = "select distinct chromat_id, cell_line_name, seq_primer_name, coordinate, " +
					"base_count_q20, base_count_default from pcr.chromat_report_mv where project_name = ?";
			preparedStatement = srcDB.prepareStatement(selectSql);
			preparedStatement.setString(1, project);
			
			ResultSet resultSet = preparedStatement.executeQuery();
			
			List<ChromatVO> chromats = new ArrayList<ChromatVO>();
			
			ChromatVO chromatVO = null;
			while (resultSet.next()) {
				chromatVO = new ChromatVO();
				
				chromatVO.setId(resultSet.getString(1));
				chromatVO.setCellLineName(resultSet.getString(2));
				chromatVO.setSequencingPrimerName(resultSet.getString(3));
				chromatVO.setCoordinate(resultSet.getString(4));
				chromatVO.setQ20(resultSet.getInt(5));
				chromatVO.setQ40(resultSet.getInt(6));
				
				//get sequence and good_start, good_end from db
				addSequence(chromatVO, srcDB);
				
				chromats.add(chromatVO);
			}
			
			// The connection is closed only after the loop because addSequence reuses it for every
			// row.
			RenameCelllineByTable.closeResources(null, null, srcDB);
			
			return chromats;
			
		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		} 
        return null;
	}
	/**
	 * get sequence and good_start, good_end from db
	 * @param chromatVO
	 * @param srcDB
	 */
	private static void addSequence(ChromatVO chromatVO, Connection srcDB) {
		
		PreparedStatement preparedStatement = null;
		
		String selectSql = "select sequence, good_read_start, good_read_end from core.chromat where chromat_id = ?";
		
		try {
			preparedStatement = srcDB.prepareStatement(selectSql);
			preparedStatement.setString(1, chromatVO.getId());
			ResultSet resultSet = preparedStatement.executeQuery();
			
			// At most one row is read. If the id has no row, the sequence and good-region fields
			// are left as they were, and SQL errors are printed and swallowed.
			if (resultSet.next()) {
				chromatVO.setSequence(resultSet.getString(1));
				chromatVO.setGoodStart(resultSet.getInt(2));
				chromatVO.setGoodEnd(resultSet.getInt(3));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
}
