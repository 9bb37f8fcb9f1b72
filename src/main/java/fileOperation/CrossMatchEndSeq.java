/*
 * Loads the chromat reads of one project from PostgreSQL, each with its sequence and good-read
 * bounds, and writes one CSV row per read. A read whose good region is shorter than SIZE is marked
 * LowQ. Every other read has its good region written to a temporary FASTA and aligned with the
 * external cross_match program against the backbone file. The program's report is parsed into
 * matchStart, matchEnd and score columns, or marked NoMatch or ?? when no hit lines can be taken.
 * Totals of low-quality and unmatched reads are printed to the console.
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

public class CrossMatchEndSeq {
	/**
	 * Minimum good-region length: a read with goodEnd - goodStart below 25 is not aligned. For
	 * example, bounds 80 and 100 give 20, so the row ends in LowQ.
	 */
	static int SIZE = 25;
	public static void main(String[] args) throws Exception {
		/**
		 * cross_match good region of each read to rhesus mhc, reports lower quality ones, 
		 * no match reads and matched regions as csv
		 * first argument is rhesus mhc, second argument is project name, third is output
		 */
		
		File backBones = new File(args[0]);
		String project = args[1];
		File output = new File(args[2]);
		
		List<ChromatVO> chromats = getChromatFromDB(project);
		List<ChromatVO> lowQualityReads = new ArrayList<ChromatVO>();
		Map<String, List<ChromatVO>> matchedReads = new HashMap<String, List<ChromatVO>>();
		List<ChromatVO> noMatchReads = new ArrayList<ChromatVO>();
		StringBuilder outputBuilder = new StringBuilder();
		// Eight header columns; a matched row with more than one hit adds three further columns
		// for each extra hit.
		outputBuilder.append("ChromatId,").append("Source,").append("Coord,").append("Q20,").append("Q40,").append("matchStart,").append("matchEnd,").append("score").append("\n");
		for (ChromatVO chromatVO: chromats ) {
			outputBuilder.append(chromatVO.getId()).append(",")
			.append(chromatVO.getExperimentName()).append(",")
			.append(chromatVO.getCoordinate()).append(",")
			.append(chromatVO.getQ20()).append(",")
			.append(chromatVO.getQ40()).append(",");
			
			if (chromatVO.getGoodEnd() - chromatVO.getGoodStart() < SIZE ) {
				lowQualityReads.add(chromatVO);
				// The status word lands in the matchStart column, followed by dashes and a
				// trailing empty field.
				outputBuilder.append("LowQ").append(",")
				.append("-,-,\n");
				continue;
			}
			crossMatchChromat(chromatVO, backBones, matchedReads, noMatchReads, outputBuilder);
		}
		System.out.println("done for no match reads ");
		System.out.println("done for lowQualityReads ");
		System.out.println("lowQualityReads " + lowQualityReads.size());
		System.out.println("noMatchReads " + noMatchReads.size());
		FileManager.writeTextFile(output, outputBuilder.toString(), true);
	}
	
	/**
	 * Maps each header, minus its leading >, to the line after it, then prints the count and each
	 * sequence length. The > test is made on the untrimmed line, so a header with leading spaces
	 * is skipped.
	 */
	private static Map<String, String> getBackboneMap(File backBones) {
		Map<String, String> backboneMap = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(backBones).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() != 0 && (lines[i].startsWith(">"))) {
				backboneMap.put(lines[i].trim().substring(1, lines[i].trim().length()), lines[i+1].trim());
			}
		}
		System.out.println(backboneMap.size() + " backbones total");
		for ( String name: backboneMap.keySet()) {
			System.out.println(name  + " " + backboneMap.get(name).length());
		}
		return backboneMap;
	}

	/**
	 * Creates the amplicon directory with chromat_dir, phd_dir and assembly inside it, then copies
	 * the reads in. mkdir creates one level only, so outputRoot must already exist. The other two
	 * subdirectories are created only when chromat_dir is missing.
	 */
	private static void copyReads(File outputRoot, List<ChromatVO> noMatchReads, String name) {
		File amplicon = new File(outputRoot, name);
		if ( !amplicon.isDirectory() ) {
			amplicon.mkdir();
		}
		File chromat_dir = new File(amplicon,"chromat_dir");
		File phd_dir = new File(amplicon,"phd_dir");
		File assembly = new File(amplicon,"assembly");
		if ( !chromat_dir.isDirectory() ) {
			chromat_dir.mkdir();
			phd_dir.mkdir();
			assembly.mkdir();
		}
		copyFiles(chromat_dir, noMatchReads);
	}

	/**
	 * Each read file is located by id under a fixed root directory and copied as
	 * cellLineName_sequencingPrimerName.
	 */
	private static void copyFiles(File chromat_dir, List<ChromatVO> list) {
		for (ChromatVO chromatVO: list) {
			FileManager.copyFile(FileManager.getFile(chromatVO.getId(), new File("/home/appuser/GeMS/GeMSFileSystem/")), 
					new File(chromat_dir, chromatVO.getCellLineName() + "_"+ chromatVO.getSequencingPrimerName()), true);			
		}
		
	}

	/**
	 * Appends the matchStart, matchEnd and score columns, or a status word, to the row already
	 * started for this read. An unmatched read is also added to noMatchReads.
	 */
	private static void crossMatchChromat(ChromatVO chromatVO, File backBones, Map<String, List<ChromatVO>> matchedReads, List<ChromatVO> noMatchReads, StringBuilder outputBuilder) throws Exception {
		File tmpFile = File.createTempFile("crossm", "fa");
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(chromatVO.getId()).append("\n");
		// goodEnd is exclusive, as in String.substring, so the record holds goodEnd - goodStart
		// bases.
		builder.append(chromatVO.getSequence().substring(chromatVO.getGoodStart(), chromatVO.getGoodEnd()));
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		// Options limit reported alignments to score at least 20 and minimum match 50; the
		// program's full standard output is parsed below.
		String cmd = "/genome/bin/cross_match -minscore 20 -minmatch 50 " + tmpFile.getAbsolutePath() + " " + backBones;
		String data = OsHelper.excuteCommand(cmd);
		// Text 0 matching entries found after the first character marks the read as unmatched.
		if (data.indexOf("0 matching entries") > 0) {
			outputBuilder.append("NoMatch").append(",")
			.append("-,-\n");
			noMatchReads.add(chromatVO);
		} else if (data.indexOf("Maximal single base matches") >= 0 && data.indexOf(" matching entries") >= 0) {
			// Hit lines are taken from the text between the two summary markers.
			int start = data.indexOf("Maximal single base matches");
			int end = data.indexOf(" matching entries");
			String[] out = data.substring(start, end).split("\n");
			int hits = 0;
			for ( String line: out ) {
				// A line counts as a hit when it contains the read id after its first character;
				// elems[0] is then the score.
				if (line.indexOf(chromatVO.getId()) > 0) {
					System.out.println(line);
					String[] elems = line.trim().split("\\s+");
					// The first hit writes no leading comma, and each later hit extends the same
					// row by three columns.
					if (hits++ > 0) {
						outputBuilder.append(",");
					}
					// complement matches list the positions in a different column order
					if ( line.indexOf("C rhesusMHC") > 0 ) {
						outputBuilder.append(elems[elems.length-1]).append(",")
						.append(elems[elems.length-2]).append(",")
						.append(elems[0]);
					} else {
						outputBuilder.append(elems[elems.length-3]).append(",")
						.append(elems[elems.length-2]).append(",")
						.append(elems[0]);
					}
				}
			}
			outputBuilder.append("\n");
		} else {
			// Output with neither summary marker is recorded as ?? and logged together with the
			// aligned bases.
			outputBuilder.append("??").append(",")
			.append("-,-\n");
			System.out.println("unknown "  + chromatVO.getId() + " " + chromatVO.getSequence().substring(chromatVO.getGoodStart(), chromatVO.getGoodEnd()));
		}
	}


	/**
	 * Loads every distinct report row for the project, plus its sequence and bounds. The URL comes
	 * from the gems.db.url system property, with a built-in default. Any exception prints its
	 * message and returns null.
	 */
	private static List<ChromatVO> getChromatFromDB(String project) {
		String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		
		try{
		    Class.forName("org.postgresql.Driver");
		    Connection srcDB = DriverManager.getConnection(destDBurl, "DB_USER", "DB_PASSWORD");
		    PreparedStatement preparedStatement = null;
		
		    
		    String selectSql = "select distinct chromat_id, experiment_name, coordinate, base_count_q20, base_count_default from pcr.chromat_report_mv where project_name = ?";
			preparedStatement = srcDB.prepareStatement(selectSql);
			preparedStatement.setString(1, project);
		
		    ResultSet resultSet = preparedStatement.executeQuery();
		    List<ChromatVO> chromats = new ArrayList<ChromatVO>();
		    ChromatVO chromatVO = null;
		    while(resultSet.next()){
		    	chromatVO = new ChromatVO();
		    	chromatVO.setId(resultSet.getString(1));
		    	chromatVO.setExperimentName(resultSet.getString(2));
		    	chromatVO.setCoordinate(resultSet.getString(3));
		    	chromatVO.setQ20(resultSet.getInt(4));
		    	chromatVO.setQ40(resultSet.getInt(5));
		    	// Runs one extra query per row on the same connection, so it has to happen before
		    	// the connection is closed below.
		    	addSequence(chromatVO, srcDB);
		    	chromats.add(chromatVO);
		    }
		    RenameCelllineByTable.closeResources(null, null, srcDB);
		    return chromats;
		}catch(Exception e){
		    System.err.println("Got an exception! ");
		    System.err.println(e.getMessage());
		    return null;
		}
	}

	/**
	 * Fills sequence and good-read bounds from the first matching row. With no row the fields stay
	 * unchanged, and any SQL error is printed and swallowed.
	 */
	private static void addSequence(ChromatVO chromatVO, Connection srcDB) {
		PreparedStatement preparedStatement = null;
		String selectSql = "select sequence, good_read_start, good_read_end from core.chromat where chromat_id = ?";
		ResultSet resultSet;
		try {
			preparedStatement = srcDB.prepareStatement(selectSql);
			preparedStatement.setString(1, chromatVO.getId());
			resultSet = preparedStatement.executeQuery();
			if(resultSet.next()){
					chromatVO.setSequence(resultSet.getString(1));
					chromatVO.setGoodStart(resultSet.getInt(2));
					chromatVO.setGoodEnd(resultSet.getInt(3));
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
