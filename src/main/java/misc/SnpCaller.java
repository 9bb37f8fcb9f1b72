package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the SNP caller on one folder of chromatograms and runs its stages in order; they all
 * work in <output dir>/<name of the chromat dir's parent>/snp_data_dir.
 * Arguments: chromat dir, backbone FASTA, output dir, then the SnpConfig options: -f -u -t -s -p
 * -i -l -c -g take a number, -d a delimiter, -m a homozygous cell line file, the others are
 * flags. With -a the reads come from the phd files in the chromat dir's sibling abi_phd_dir
 * instead of phred; with -n the cell lines are not merged, so the run ends with the per-chromat
 * snp_analysis_data. Without a chromat dir the reads (allfasta, allfasta_trim, their .qual files
 * and poly_dir) must be there already, as SnpCallerPrepForKir writes them.
 */
public class SnpCaller {

	/**
	 * Every option is one letter: these take an integer in the next argument, and TEXT_OPTIONS
	 * letters take a string.
	 */
	private static String NUMBER_OPTIONS = "futspilcg";
	private static String TEXT_OPTIONS = "dm";

	public static void main(String[] args) throws Exception {
		List<String> files = new ArrayList<String>();
		Map opts = new HashMap();
		for (int i = 0; i < args.length; i++) {
			// Only two-character arguments such as "-f" are options; "-ab" is taken as a file
			// path.
			if (args[i].startsWith("-") && args[i].length() == 2) {
				String op = args[i].substring(1);
				if (NUMBER_OPTIONS.indexOf(op) > -1) {
					// ++i uses up the next argument. A missing value throws an index error, and a
					// value that is not a number throws NumberFormatException.
					opts.put(op, new Integer(args[++i]));
				} else if (TEXT_OPTIONS.indexOf(op) > -1) {
					opts.put(op, args[++i]);
				} else {
					// Any other letter becomes a flag.
					opts.put(op, Boolean.TRUE);
				}
			} else {
				// Made absolute, so later stages do not rest on the working directory.
				files.add(new File(args[i]).getAbsolutePath());
			}
		}
		// The first three arguments that are not options, in order; fewer than three throws.
		String chromatDir = files.get(0);
		String backbone = files.get(1);
		String outputDir = files.get(2);

		SnpConfig config = new SnpConfig();
		config.init(opts);
		LogUtil mainLog = new LogUtil(FileHelper.OVERALL_LOG);

		// -a wins over phred, and phred runs only when the chromat dir is a directory.
		if (config.isUseAbi()) {
			new TranslatePhd(chromatDir, outputDir, config).translate();
		} else if (new File(chromatDir).isDirectory()) {
			new CustomPhred(chromatDir, outputDir, config).runPhred();
		}
		new CustomCrossMatch(chromatDir, backbone, outputDir, config, mainLog).runCrossMatch();
		new PositionCaller(chromatDir, backbone, outputDir, config, mainLog).runPositionCall();
		if (config.isMerge()) {
			new CellLineMerge(chromatDir, backbone, outputDir, config, mainLog).MergeCellLine();
		}
		new SnpAnalysis(chromatDir, backbone, outputDir, config, mainLog).analyze();
		if (config.isMerge()) {
			new SnpFilter(chromatDir, backbone, outputDir, config, mainLog).filter();
			new SnpOptimize(chromatDir, backbone, outputDir, config, mainLog).optimize();
			new SnpFinalOutput(chromatDir, backbone, outputDir, config, mainLog).finalOutput();
		}
		// Written only after the last stage, so a stage that throws leaves no overall log.
		mainLog.write(FileHelper.snpDataDir(outputDir, chromatDir));
	}
}
