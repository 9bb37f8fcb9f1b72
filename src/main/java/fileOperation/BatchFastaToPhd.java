/*
 * For each "fa" file in a directory, runs a Perl FASTA-to-PHD script at quality 90 through
 * SystemCommand, passing the output directory to it, and waits in makeItSo. Files with other
 * endings are reported and skipped. runCmd is a stand-alone process runner that drains both output
 * streams while waiting for the command.
 */
package fileOperation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import misc.StreamReaderThread;
import misc.SystemCommand;

public class BatchFastaToPhd {

	public static void main(String[] args) throws Exception {
		
		File fastaFileDir = new File(args[0]);
		File phdFileDir = new File(args[1]);
		
		for (File fastaFile : fastaFileDir.listFiles()){
			if (!fastaFile.getName().endsWith("fa")) {
				System.out.println("Skip " + fastaFile.getName());
				continue;
			} else {
				System.out.println(fastaFile.getName());
				// The FASTA path is absolute, so the script can find it whatever directory is
				// handed to SystemCommand.
				SystemCommand command = new SystemCommand("/usr/bin/perl /genome/bin/fasta2Phd.perl --quality=90 " + fastaFile.getAbsolutePath(), phdFileDir, false);
				command.makeItSo();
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

        // An IOException or interruption ends the whole JVM with status 1.
        try {

            // run command
            Process proc = Runtime.getRuntime().exec(cmd, null, dir);
            inputStream = proc.getInputStream();
            errorStream = proc.getErrorStream();

            // Separate reader threads keep both pipes empty, so the child never blocks on a full
            // buffer while waitFor is waiting.
            StreamReaderThread outThread = new StreamReaderThread(inputStream, out, true);
            StreamReaderThread errThread = new StreamReaderThread(errorStream, err, true);

            // start threads to drain process output stream
            outThread.start();
            errThread.start();

            // wait for process to end and threads to drain
            proc.waitFor();
            // The joins make sure all output has been copied into the buffers before the streams
            // are closed in finally.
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
    /**
     * Accepts null, since the streams are unset if exec fails, and only prints close errors.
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

    
    private static String generateFileName(String name){
    	return name.split("\\.")[0] + "_contigs.fa";
    }

}
