/*
 * Counts how often a given sequence occurs in each "fa" file in a directory and reports the files
 * with at least 15 matches. Each count comes from running grep -o piped into wc -l through bash,
 * using SystemCommand, and the sequence is upper-cased before the search. runCmd is a process
 * runner that drains both output streams and is not called by main.
 */
package fileOperation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import misc.StreamReaderThread;
import misc.SystemCommand;

public class BatchSearchForsmid {

	public static void main(String[] args) throws Exception {
		
		File fastaFileDir = new File(args[0]);
		String seq = new String(args[1]);
		for (File fastaFile : fastaFileDir.listFiles()){
			if (!fastaFile.getName().endsWith("fa")) {
				System.out.println("Skip " + fastaFile.getName());
				continue;
			} else {
				// sequence and path go in as positional parameters so the shell does not interpret them
				String cmd = "grep -o \"$1\" \"$2\" | wc -l";
				// With bash -c, the word after the script becomes $0, so the upper-cased sequence
				// is $1 and the file path is $2.
				String[] commandArray = {"bash", "-c", cmd, "bash", seq.toUpperCase(), fastaFile.getAbsolutePath()};
				SystemCommand command = new SystemCommand(commandArray, null, true);
				command.makeItSo();
				// grep -o prints each non-overlapping match on its own line and works line by
				// line, so a match that crosses a line break in the FASTA is not counted; the
				// trimmed output must be a plain integer, or valueOf throws and ends main.
				int count = Integer.valueOf(command.getStandardOut().trim());
				// Files with fewer than 15 matches print nothing.
				if (count >= 15) {
					System.out.println("find " + count + " " + fastaFile.getName());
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

        // Failure here ends the JVM with status 1.
        try {

            // run command
            Process proc = Runtime.getRuntime().exec(cmd, null, dir);
            inputStream = proc.getInputStream();
            errorStream = proc.getErrorStream();

            // Concurrent draining keeps the child from blocking on a full output pipe while
            // waitFor is waiting.
            StreamReaderThread outThread = new StreamReaderThread(inputStream, out, true);
            StreamReaderThread errThread = new StreamReaderThread(errorStream, err, true);

            // start threads to drain process output stream
            outThread.start();
            errThread.start();

            // wait for process to end and threads to drain
            proc.waitFor();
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

            closeInputStream(inputStream);
            closeInputStream(errorStream);
        }
    }
    private static void closeInputStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }	

    
    private static String generateFileName(String name){
    	return name.split("\\.")[0] + "_contigs.fa";
    }

}
