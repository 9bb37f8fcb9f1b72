/*
 * Runs phred twice on one chromat directory and keeps the results in its SNP data directory. The
 * first run writes full-length sequence and quality files plus the -dd output into polyDir. The
 * second writes trimmed files using the configured trim cutoff. Both commands finish before either
 * output is logged; then all four files go through the FileHandler correctors and the log is
 * written. The trimmed FASTA is the query file CustomCrossMatch later uses.
 */
package misc;

import java.io.IOException;

public class CustomPhred {
	
	private String chromatDir;
	private String outputDir;
	private SnpConfig config;
	private LogUtil phredLog;

	public CustomPhred(String chrDir, String outDir, SnpConfig conf) {
		this.chromatDir = chrDir;
		this.outputDir = outDir;
		this.config = conf;
		this.phredLog = new LogUtil(FileHelper.PHRED_LOG);
	}
	
	public void runPhred() throws IOException {

		System.out.println("\tphred...");
		phredLog.enter("<Script CustomPhred>\n");
		String snpDataDir = FileHelper.snpDataDir(outputDir, chromatDir);
		String polyDir = FileHelper.polyDir(outputDir, chromatDir, config);
		String fastaFile = FileHelper.fastaFile(snpDataDir);
		String qualFile = FileHelper.qualFile(snpDataDir);
		String fastaTrimFile = FileHelper.fastaTrimFile(snpDataDir);
		String qualTrimFile = FileHelper.qualTrimFile(snpDataDir);

		// Run phred
		String cmd1 = "/genome/bin/phred -id "
			 					+ chromatDir
			 					+ " -sa " + fastaFile
			 					+ " -qa " + qualFile
			 					+ " -dd " + polyDir;

		// Trimmed output goes to separate files, so the untrimmed files from cmd1 are kept
		// alongside.
		String cmd2 = "/genome/bin/phred -id "
			 					+ chromatDir  
			 					+ " -sa " + fastaTrimFile
			 					+ " -qa " + qualTrimFile
			 					+ " -trim_alt \"\""
			 					+ " -trim_cutoff " + config.getTrimCutoff()
			 					+ " -trim_fasta";

		String data1 = OsHelper.excuteCommand(cmd1);
		String data2 = OsHelper.excuteCommand(cmd2);
		
		phredLog.add(cmd1 + "\n");
		phredLog.add(data1);
		phredLog.add(cmd2 + "\n");
		phredLog.add(data2);

		// Corrections run only after both phred runs, since each of these files is written by one
		// of them.
		FileHandler.fastaCorrect(fastaFile);
		FileHandler.qualCorrect(qualFile);
		FileHandler.fastaCorrect(fastaTrimFile);
		FileHandler.qualCorrect(qualTrimFile);
		phredLog.add("Correct File Format...\n");
		phredLog.exit("</Script CustomPhred>\n");
		phredLog.write(snpDataDir);
	}
}
