/*
 * Runs cross_match on one chromat directory's trimmed reads against a backbone FASTA and logs the
 * command and its output. The log is written into that directory's SNP data directory.
 * runCrossMatch reads the FASTA at the FileHelper.fastaTrimFile path, the same path CustomPhred
 * passes to phred with -sa. The phred step must therefore run first for the same chromat and
 * output directories.
 */
package misc;

import java.io.IOException;

public class CustomCrossMatch {
	
	private String chromatDir;
	private String backbone;
	private String outputDir;
	private SnpConfig config;
	private LogUtil log;
	private LogUtil crossMatchLog;
	private SnpConfig snpConfig ;

	public CustomCrossMatch(String chrDir, String fn, String outDir, SnpConfig conf, LogUtil mainLog) {
		this.chromatDir = chrDir;
		this.backbone = fn;
		this.outputDir = outDir;
		this.config = conf;
		this.log = mainLog;
		
		this.crossMatchLog = new LogUtil(FileHelper.CROSS_MATCH_LOG);
		this.snpConfig = new SnpConfig();
	}

	public void runCrossMatch() throws IOException {
    	
    	System.out.println("\tcross match...");
    	crossMatchLog.enter("<Script CustomCrossMatch>\n");
    	
    	String snpDataDir = FileHelper.snpDataDir(outputDir, chromatDir);
    	
    	String fastaTrimFile = FileHelper.fastaTrimFile(snpDataDir);
		
    	crossMatchLog.add("Correct Backbone File Format...\n");
		// The backbone goes through fastaCorrect before cross_match reads it; the gap penalty
		// comes from the config passed to the constructor.
		FileHandler.fastaCorrect(backbone);
		
		String cmd = "/genome/bin/cross_match -gap_init "
			 					+ config.getGapInitPenalty() + " "
			 					+ fastaTrimFile + " "
			 					+ backbone + " "
			 					+ "-discrep_lists";
		
		String data = OsHelper.excuteCommand(cmd);
		crossMatchLog.add(cmd + "\n");
		crossMatchLog.add(data);

		crossMatchLog.exit("</Script CustomCrossMatch>\n");
		crossMatchLog.write(snpDataDir);
    }
}
