/*
 * Assembles every FASTA file in an input directory with the Velvet tools and then writes a
 * tab-separated summary of the contig files produced. For each file, main runs velveth and velvetg
 * in a temp directory under the output root, which all inputs share. It then moves contigs.fa out
 * under a name derived from the input and empties temp before the next input. Every command goes
 * through runCmd with the output root as its working directory. Once all inputs are done,
 * generateSummary scans the output root for the moved contig files.
 */
package fileOperation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import misc.FileManager;
import misc.StreamReaderThread;

public class BatchVelvet {
	public static void main(String[] args) throws Exception {
		File fastaFileDir = new File(args[0]);
		File topOutputRoot = new File(args[1]);
		File summaryFile = new File(args[2]);

		for (File fastaFile : fastaFileDir.listFiles()) {
			// Only names ending in "fa" are assembled: "s1.fa" passes, while "s1.fastq" is
			// skipped.
			if (!fastaFile.getName().endsWith("fa")) {
				System.out.println("Skip " + fastaFile.getName());
				continue;
			}

			System.out.println(fastaFile.getName());
			File output = new File(topOutputRoot,
					generateFileName(fastaFile.getName()));
			File tmpDir = new File(topOutputRoot, "temp");
			if (!tmpDir.exists() || !tmpDir.isDirectory()) {
				runCmd("mkdir temp", topOutputRoot);
			}

			runCmd("/genome/bin/velveth ./temp/ 29 -fasta -shortPaired "
					+ fastaFile.getAbsolutePath(), topOutputRoot);
			runCmd(
					"/genome/bin/velvetg ./temp/ -cov_cutoff 20 -ins_length auto -min_contig_lgth 500",
					topOutputRoot);

			// The contigs must be moved out before temp is cleared, or the next step would delete
			// the result.
			runCmd("mv ./temp/contigs.fa " + output.getAbsolutePath(),
					topOutputRoot);
			runCmd("rm ./temp/*", topOutputRoot);

		}

		generateSummary(topOutputRoot, summaryFile);
	}

	private static void generateSummary(File topOutputRoot, File summaryFile) {
		File[] fastaFiles = topOutputRoot.listFiles();
		StringBuilder sb = new StringBuilder();
		for (File fastaFile : fastaFiles) {
			if (!fastaFile.getName().endsWith("contigs.fa")) {
				System.out.println("Skip " + fastaFile.getName());
				continue;
			}

			// Strips the 11-character "_contigs.fa" suffix, so "s1_contigs.fa" gives "s1".
			sb.append(
					fastaFile.getName().subSequence(0,
							fastaFile.getName().length() - 11))
					.append("\t");

			// Each header line counts as one contig, and its length comes from the fourth
			// underscore-separated token: ">NODE_1_length_812_cov_30.5" adds 812.
			int node = 0;
			int total_bases = 0;
			String[] lines = FileManager.readTextFile(fastaFile).split("\n");
			for (String line : lines) {
				if (!line.startsWith(">"))
					continue;

				node++;
				int bases = Integer.valueOf(line.split("_")[3]);
				total_bases = total_bases + bases;
			}

			// Each row holds the sample name, the contig count and the total bases.
			sb.append(node).append("\t");
			sb.append(total_bases).append("\n");
		}

		FileManager.writeTextFile(summaryFile, sb.toString(), true);
	}

	public static void runCmd(String cmd, File dir) {
		String data = null;
		InputStream inputStream = null;
		InputStream errorStream = null;

		StringBuffer err = new StringBuffer();
		StringBuffer out = new StringBuffer();

		try {
			// Execute Command
			Process proc = Runtime.getRuntime().exec(cmd, null, dir);

			// Get Output Stream Before Starting
			// otherwise if it generates large amounts of output, the stream
			// will stall.
			inputStream = proc.getInputStream();
			errorStream = proc.getErrorStream();

			// Use StringBuffers to store the process's stderr and stdout
			StreamReaderThread outThread = new StreamReaderThread(inputStream,
					out, true);
			StreamReaderThread errThread = new StreamReaderThread(errorStream,
					err, true);

			outThread.start();
			errThread.start();
			// The reader threads are joined after the process ends so that both buffers hold all
			// of its output before the streams close in finally.
			proc.waitFor();
			outThread.join();
			errThread.join();
			data = out.toString();
		} catch (IOException ioe) {
			System.err.println("an I/O error occurs" + ioe.toString());
			System.exit(1);
		} catch (InterruptedException e) {
			System.err.println("Interrupted waiting for process!");
			System.exit(1);
		} finally {
			closeInputStream(inputStream);
			closeInputStream(errorStream);
		}
	}

	private static void closeInputStream(InputStream stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String generateFileName(String name) {
		// Only the text before the first dot is kept, so "s1.R1.fa" becomes "s1_contigs.fa".
		return name.split("\\.")[0] + "_contigs.fa";
	}
}
