/*
 * Builds the paths of the SNP pipeline's directories, data files and logs from fixed names.
 * Per-sample directories under an output root are named after the parent directory of a given
 * input path and are created on demand. Every other helper only joins a fixed name onto the given
 * directory and returns the absolute path without touching the disk.
 */
package misc;

import java.io.File;

public class FileHelper {

	/**
	 * Fixed directory and file names that the helpers below join onto a base directory.
	 */
	public static String SNP_DATA_DIR = "snp_data_dir";
	public static String ABI_POLY_DIR = "abi_poly_dir";
	public static String POLY_DIR = "poly_dir";
	public static String PHD_DIR = "abi_phd_dir";
	public static String FASTA = "allfasta";
	public static String QUAL = "allfasta.qual";
	public static String FASTA_TRIM = "allfasta_trim";
	public static String QUAL_TRIM = "allfasta_trim.qual";
	public static String SNP_CHROMAT_RAW_DATA = "snp_chromat_raw";
	public static String SNP_CELL_LINE_RAW_DATA = "snp_cell_line_raw";
	public static String SNP_ANALYSIS_DATA = "snp_analysis_data";
	public static String SNP_FILTERED_DATA = "snp_filtered_data";
	public static String SNP_OPTIMIZED_DATA = "snp_optimized_data";
	public static String SNP_FINAL_DATA = "snp_final_data";

	/**
	 * Log file names, each placed inside a directory passed to or derived by its helper.
	 */
	public static String OVERALL_LOG = "overall_log";
	public static String PHRED_LOG = "phred_log";
	public static String CROSS_MATCH_LOG = "cross_match_log";
	public static String SNP_POSITION_LOG = "snp_position_log";
	public static String SNP_MERGE_LOG = "snp_merge_log";

	public static String SNP_ANALYSIS_LOG = "snp_analysis_log";

	public static String SNP_FILTER_LOG = "snp_filter_log";

	public static String SNP_OPTIMIZE_LOG = "snp_optimize_log";

	/**
	 * For outputRoot "/out" and path "/data/run7/a.ab1" the result is "/out/run7/snp_data_dir".
	 * mkdir makes one level at a time, so outputRoot must already exist for the two directories to
	 * be created. The path itself need not exist, but it must have a parent component.
	 */
	public static String snpDataDir(String outputRoot, String path) {
		File parent = new File(path).getParentFile();
		File file = new File(new File(outputRoot), parent.getName());
		if (!file.isDirectory()) {
			file.mkdir();
		}
		File snpDir = new File(file, SNP_DATA_DIR);
		if (!snpDir.isDirectory()) {
			snpDir.mkdir();
		}
		return snpDir.getAbsolutePath();
	}
	
	/**
	 * The PHD directory sits beside the input path, in its parent, and is not created.
	 */
	public static String phdDir(String path) {
		File parent = new File(path).getParentFile();
		File file = new File(parent, PHD_DIR);
		return file.getAbsolutePath();
	}

	/**
	 * Same steps as snpDataDir but ends in the poly_dir subdirectory, so "/data/run7/a.ab1" under
	 * "/out" gives "/out/run7/poly_dir".
	 */
	public static String polyDir(String outputRoot, String path, SnpConfig config) {
		File parent = new File(path).getParentFile();
		File file = new File(new File(outputRoot), parent.getName());
		if (!file.isDirectory()) {
			file.mkdir();
		}
		File polyDir = new File(file, POLY_DIR);
		if (!polyDir.isDirectory()) {
			polyDir.mkdir();
		}
		return polyDir.getAbsolutePath();
	}
	
	/**
	 * Here path is taken as a directory, not a file, so "/out/run7/snp_data_dir" gives
	 * "/out/run7/snp_data_dir/allfasta".
	 */
	public static String fastaFile(String path){
		File fn = new File(new File(path), FASTA);
		return fn.getAbsolutePath();
	}
	
	/**
	 * The quality file is the FASTA name plus ".qual", so the pair stays together in one
	 * directory.
	 */
	public static String qualFile(String path){
		File fn = new File(new File(path), QUAL);
		return fn.getAbsolutePath();		
	}
	
	public static String fastaTrimFile(String path){
		File fn = new File(new File(path), FASTA_TRIM);
		return fn.getAbsolutePath();
	}
	
	public static String qualTrimFile(String path){
		File fn = new File(new File(path), QUAL_TRIM);
		return fn.getAbsolutePath();
	}
	
	public static String snpChromatRawDataFile(String path){
		File fn = new File(new File(path), SNP_CHROMAT_RAW_DATA);
		return fn.getAbsolutePath();
	}
	
	public static String snpCellLineRawDataFile(String path){
		File fn = new File(new File(path), SNP_CELL_LINE_RAW_DATA);
		return fn.getAbsolutePath();
	}
	
	public static String snpAnalysisDataFile(String path){
		File fn = new File(new File(path), SNP_ANALYSIS_DATA);
		return fn.getAbsolutePath();
	}
	
	public static String snpFilteredDataFile(String path){
		File fn = new File(new File(path), SNP_FILTERED_DATA);
		return fn.getAbsolutePath();
	}
	
	public static String snpOptimizedDataFile(String path){
		File fn = new File(new File(path), SNP_OPTIMIZED_DATA);
		return fn.getAbsolutePath();
	}
	
	public static String snpFinalDataFile(String path){
		File fn = new File(new File(path), SNP_FINAL_DATA);
		return fn.getAbsolutePath();
	}
	/**
	 * Calling this creates the sample's snp_data_dir as a side effect, as snpDataDir does; the log
	 * file itself is not created.
	 */
	public static String snpOverallLog(String outputRoot, String path) {
		String snpDir = snpDataDir(outputRoot, path);
		File file = new File(new File(snpDir), OVERALL_LOG);
		return file.getAbsolutePath();
	}

	/**
	 * The log helpers below take the directory directly, unlike snpOverallLog, which derives it
	 * from an input path.
	 */
	public static String phredLog(String path) {
		File fn = new File(new File(path), PHRED_LOG);
		return fn.getAbsolutePath();
	}

	public static String crossMatchLog(String path) {
		File fn = new File(new File(path), CROSS_MATCH_LOG);
		return fn.getAbsolutePath();
	}

	public static String snpPositionLog(String path) {
		File fn = new File(new File(path), SNP_POSITION_LOG);
		return fn.getAbsolutePath();
	}

	public static String snpMergeLog(String path) {
		File fn = new File(new File(path), SNP_MERGE_LOG);
		return fn.getAbsolutePath();
	}

	public static String snpAnalysisLog(String path) {
		File fn = new File(new File(path), SNP_ANALYSIS_LOG);
		return fn.getAbsolutePath();
	}

	public static String snpFilterLog(String path) {
		File fn = new File(new File(path), SNP_FILTER_LOG);
		return fn.getAbsolutePath();
	}

	public static String snpOptimizeLog(String path) {
		File fn = new File(new File(path), SNP_OPTIMIZE_LOG);
		return fn.getAbsolutePath();
	}
}
