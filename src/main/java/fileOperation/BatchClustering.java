/*
 * Runs an external clustering jar once for each FASTA file in an input directory, giving each file
 * its own output subdirectory. main takes the input directory, the output root and a region flag
 * that picks which primer CSV goes on the command line. For each name ending in "fa" it derives a
 * subdirectory name, creates that directory with a shell mkdir if needed, and then calls runCmd.
 * runCmd blocks until the child process exits, while two StreamReaderThread instances drain its
 * standard output and error.
 */
package fileOperation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import misc.StreamReaderThread;

public class BatchClustering {

	public static void main(String[] args) throws Exception {
		
		File fastaFileDir = new File(args[0]);
		File outputDir = new File(args[1]);
		String region = new String(args[2]);
		
		for (File fastaFile : fastaFileDir.listFiles()){
			if (!fastaFile.getName().endsWith("fa")) {
				System.out.println("Skip " + fastaFile.getName());
				continue;
			} else {
				System.out.println(fastaFile.getName());
				// The subdirectory name drops the last three characters, so "sample1.fa" (10
				// chars) becomes "sample1"; mkdir below runs with outputDir as its working
				// directory, so it creates this same path.
				File tmpDir = new File(outputDir, fastaFile.getName().substring(0, fastaFile.getName().length() - 3));
				if (!(tmpDir.exists() && tmpDir.isDirectory())) {
					runCmd("mkdir " + fastaFile.getName().substring(0, fastaFile.getName().length() - 3), outputDir);
				}
				// The comparison is case-sensitive, and any value other than exactly "c1" selects
				// the CII primer file.
				if (region.equals("c1")) {
					// Input and output paths are passed as absolute paths, so the jar does not
					// depend on the working directory given to runCmd.
					runCmd("java -jar /asclepius/groups/GeMS/jdoeTest/dev/PrimerClusteringCLI.jar -c -l 0 -p /asclepius/groups/GeMS/jdoeTest/dev/CI-AmpliconPrimers.csv -a -f " + fastaFile.getAbsolutePath() +" -o " + tmpDir.getAbsolutePath(), outputDir);
				} else {
					runCmd("java -jar /asclepius/groups/GeMS/jdoeTest/dev/PrimerClusteringCLI.jar -c -l 0 -p /asclepius/groups/GeMS/jdoeTest/dev/CII-AmpliconPrimers.csv -a -f " + fastaFile.getAbsolutePath() +" -o " + tmpDir.getAbsolutePath(), outputDir);
				}
			}
		}
	}
	/**
     * execute a command.
     *
     * @param cmd the command and arguments
     */
    public static void runCmd(String cmd, File dir) {

        String data = null;
        InputStream inputStream = null;
        InputStream errorStream = null;
        StringBuffer err = new StringBuffer();
        StringBuffer out = new StringBuffer();

        // Any IOException or interruption prints a message and ends the whole JVM with status 1,
        // so one failing command stops the rest of the batch.
        try {

            // run command
            Process proc = Runtime.getRuntime().exec(cmd, null, dir);
            inputStream = proc.getInputStream();
            errorStream = proc.getErrorStream();

            // Each stream gets its own reader thread because a child whose output pipe fills up
            // and is never read can block, and then waitFor would never return.
            StreamReaderThread outThread = new StreamReaderThread(inputStream, out, true);
            StreamReaderThread errThread = new StreamReaderThread(errorStream, err, true);

            // start threads to drain process output stream
            outThread.start();
            errThread.start();

            // wait for process to end and threads to drain
            proc.waitFor();
            // Joining after waitFor makes sure both buffers hold all of the output before the
            // method goes on.
            outThread.join();
            errThread.join();

            data = out.toString();

        } catch (IOException ioe) {
            System.err.println("an I/O error occurs" + ioe.toString());
            System.exit(1);
        } catch (java.lang.InterruptedException e) {
            System.err.println("Interrupted waiting for process!");
            System.exit(1);
        } finally {

            // The streams are still null if exec threw, and closeInputStream skips null, so this
            // cleanup is valid on every path.
            closeInputStream(inputStream);
            closeInputStream(errorStream);
        }
    }
    /**
     * Close failures are only printed, not rethrown, so cleanup in finally never replaces the
     * outcome of the command.
     */
    private static void closeInputStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }	

}
