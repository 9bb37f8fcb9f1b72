import java.io.File;

/**
 * All output file names are hard-coded and defined in this file
 * helper class.
 */
public class FileHelper {

    //subdirectories
    //for SNP pipeline
    public static String SNP_DATA_DIR = "snp_data_dir";
    /**
     * These names are public and mutable, so changing one at runtime changes every path built
     * after it.
     */
    public static String ABI_POLY_DIR = "abi_poly_dir";
    public static String POLY_DIR = "poly_dir";
    public static String PHD_DIR = "abi_phd_dir";

    //filenames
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
    //log file for process running
    public static String OVERALL_LOG = "overall_log";
    public static String PHRED_LOG = "phred_log";
    public static String CROSS_MATCH_LOG = "cross_match_log";
    public static String SNP_POSITION_LOG = "snp_position_log";
    public static String SNP_MERGE_LOG = "snp_merge_log";
    public static String SNP_ANALYSIS_LOG = "snp_analysis_log";
    public static String SNP_FILTER_LOG = "snp_filter_log";
    public static String SNP_OPTIMIZE_LOG = "snp_optimize_log";

    /** Construct the file path of SNPs data directory. **/
    public static String snpDataDir(String outputRoot, String path){
        // Only the name of the immediate parent of path is used, so "/a/run1/x.ab1" puts output
        // under outputRoot/run1.
        File parent = new File(path).getParentFile();
        File file = new File(new File(outputRoot), parent.getName());
        if (!file.isDirectory()) {
            // mkdir creates just one level, so outputRoot must already exist.
            file.mkdir();
        }
        File snpDir = new File(file, SNP_DATA_DIR);
        // Its return value is ignored; the path is returned even if creation failed.
        if (!snpDir.isDirectory()) snpDir.mkdir();

        return snpDir.getAbsolutePath();
    }

    /** Construct the file path of phd directory. **/
    public static String phdDir(String path){
        // The phd directory is a sibling of the given file; it is not created here.
        File parent = new File(path).getParentFile();
        File file = new File(parent, PHD_DIR);

        return file.getAbsolutePath();
    }

    /** Construct the file path of SNPs polymorphic data directory. **/
    public static String polyDir(String outputRoot, String path, SnpConfig config){
        // Same layout as snpDataDir but ends in poly_dir; the config argument is not read.
        File parent = new File(path).getParentFile();
        File file = new File(new File(outputRoot), parent.getName());
        if (!file.isDirectory()) {
            file.mkdir();
        }
        File polyDir = new File(file, POLY_DIR);
        if (!polyDir.isDirectory()) polyDir.mkdir();

        return polyDir.getAbsolutePath();
    }

    /** Construct the file path of combined FASTA files. **/
    public static String fastaFile(String path){
        // All file helpers below treat path as the directory and append a fixed file name without
        // creating it.
        File fn = new File(new File(path), FASTA);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of combined QUALITY files. **/
    public static String qualFile(String path){
        File fn = new File(new File(path), QUAL);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of combined trimmed FASTA files. **/
    public static String fastaTrimFile(String path){
        File fn = new File(new File(path), FASTA_TRIM);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of combined trimmed QUALITY files. **/
    public static String qualTrimFile(String path){
        File fn = new File(new File(path), QUAL_TRIM);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of raw chromat level data. **/
    public static String snpChromatRawDataFile(String path){
        File fn = new File(new File(path), SNP_CHROMAT_RAW_DATA);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of raw cell_line level data. **/
    public static String snpCellLineRawDataFile(String path){
        File fn = new File(new File(path), SNP_CELL_LINE_RAW_DATA);

        return fn.getAbsolutePath();
    }

    /** Construct the file paths of snp analysis data files. **/
    public static String snpAnalysisDataFile(String path){
        File fn = new File(new File(path), SNP_ANALYSIS_DATA);

        return fn.getAbsolutePath();
    }

    /** Construct the file paths of snp filtered data files. **/
    public static String snpFilteredDataFile(String path){
        File fn = new File(new File(path), SNP_FILTERED_DATA);

        return fn.getAbsolutePath();
    }

    /** Construct the file paths of snp optimized data files. **/
    public static String snpOptimizedDataFile(String path){
        File fn = new File(new File(path), SNP_OPTIMIZED_DATA);

        return fn.getAbsolutePath();
    }

    /** Construct the file paths of snp final data files. **/
    public static String snpFinalDataFile(String path){
        File fn = new File(new File(path), SNP_FINAL_DATA);

        return fn.getAbsolutePath();
    }

    //log analysis
    /** Construct the file path of overall log file. **/
    public static String snpOverallLog(String outputRoot, String path){
        // Unlike the other log helpers, this one creates the snp data directory as a side effect.
        String snpDir = snpDataDir(outputRoot, path);
        File file = new File(new File(snpDir), OVERALL_LOG);

        return file.getAbsolutePath();
    }

    /** Construct the file path of phred log file. **/
    public static String phredLog(String path){
        File fn = new File(new File(path), PHRED_LOG);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of cross_match log file. **/
    public static String crossMatchLog(String path){
        File fn = new File(new File(path), CROSS_MATCH_LOG);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of snp position log file. **/
    public static String snpPositionLog(String path){
        File fn = new File(new File(path), SNP_POSITION_LOG);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of snp merge log file. **/
    public static String snpMergeLog(String path){
        File fn = new File(new File(path), SNP_MERGE_LOG);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of snp analysis log file. **/
    public static String snpAnalysisLog(String path){
        File fn = new File(new File(path), SNP_ANALYSIS_LOG);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of snp filter log file. **/
    public static String snpFilterLog(String path){
        File fn = new File(new File(path), SNP_FILTER_LOG);

        return fn.getAbsolutePath();
    }

    /** Construct the file path of snp optimize log file. **/
    public static String snpOptimizeLog(String path){
        File fn = new File(new File(path), SNP_OPTIMIZE_LOG);

        return fn.getAbsolutePath();
    }
}
