/*
 * Converts each FASTQ file in an input directory by passing it to one of two converter classes,
 * with output going to a per-file subdirectory of an output root. The arguments are the input
 * directory, the output root, an integer limit passed through unchanged, and a flag that selects
 * the trimming converter or the no-trim one. A file is skipped when its name does not end in "fq"
 * or when its target subdirectory already exists, so a rerun continues where an earlier run
 * stopped. runCmd is a process runner that waits for the command and drains both of its output
 * streams.
 */
package fileOperation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import misc.StreamReaderThread;

public class BatchConvertFastaQdataMiSeq {

	static int BASE = 33; 
	public static void main(String[] args) throws Exception {
		File fastaqFileDir = new File(args[0]);
		File topOutputRoot = new File(args[1]);
		// new Integer throws NumberFormatException for non-numeric text; new Boolean gives true
		// only for "true" in any letter case, so any other value selects the no-trim converter.
		int limit = new Integer(args[2]);
		boolean isTrim = new Boolean(args[3]);		
		
		for (File fastaqFile : fastaqFileDir.listFiles()){
			// The existence test uses the same derived name as outputRoot, so an output left by an
			// earlier run causes that input to be skipped.
			if (!(fastaqFile.getName().endsWith("fq")) || (new File(topOutputRoot, generateDirName(fastaqFile.getName())).exists())) {
				System.out.println("Skip " + fastaqFile.getName());
				continue;
			} else{
				System.out.println(fastaqFile.getName());
				File outputRoot = new File(topOutputRoot, generateDirName(fastaqFile.getName()));
				if (!(outputRoot.exists() && outputRoot.isDirectory())) {
					if (isTrim) {
						ConvertFastaQdataMiSeq.convert(fastaqFile, outputRoot, limit);
					} else {
						ConvertFastaQdataMiSeqNoTrim.convert(fastaqFile, outputRoot, limit);
					}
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

        try {

            // run command
            Process proc = Runtime.getRuntime().exec(cmd, null, dir);
            inputStream = proc.getInputStream();
            errorStream = proc.getErrorStream();

            // Both pipes are drained concurrently so that a chatty child cannot fill one pipe and
            // stall while waitFor is blocking.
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
            // Failure ends the JVM with status 1, not just this call.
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
    
    /**
     * Keeps the text before the first dot, so "S1_L001.R1.fq" gives "S1_L001"; inputs that share
     * that prefix map to the same directory, and once it exists the later ones are skipped.
     */
    private static String generateDirName(String name){
    	return name.split("\\.")[0];
    }
}
