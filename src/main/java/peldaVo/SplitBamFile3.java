/*
 * Lists the ZMWs of the input BAM with bamsieve --show-zmws, one per line, and cuts the list into
 * consecutive chunks. Each chunk goes into its own BAM through bamsieve --whitelist. The arguments
 * are the input BAM, the output directory, the chunk count and the first chunk number. Each chunk
 * gets its own temp whitelist, and all temp files are deleted when the JVM exits.
 */
package peldaVo;

import java.io.File;

import misc.FileManager;
import misc.SystemCommand;

//split bam file into chunks, numbered from a given start number
public class SplitBamFile3 {

	public static void main(String[] args) throws Exception {
		File inputBam = new File(args[0]);
		File outputDir = new File(args[1]);
		int splicNumber = new Integer(args[2]).intValue();
		int startNumber = new Integer(args[3]).intValue();
		File zmwList =getZMWlist(inputBam);
		String[] zmws = FileManager.readTextFile(zmwList).split("\n");
		// Chunk size is rounded up so every ZMW lands in a chunk; the last chunk may be smaller.
		int unit = (zmws.length + splicNumber - 1)/splicNumber;
		System.out.println("total zmws count = " + zmws.length + " split into " + splicNumber + " chunks each w " + unit + " zmws");
		// For example, 10 ZMWs in 4 chunks give unit 3 and chunks of 3, 3, 3 and 1. With 5 ZMWs in
		// 4 chunks, unit is 2 and the chunks hold 2, 2, 1 and 0, so the last whitelist is empty. A
		// chunk count of 0 fails in the division with ArithmeticException.
		for(int i=0;i<splicNumber;i++)
		{
			System.out.println("chunk " + i);
			// Every '.bam' in the input name is removed and the number is offset by startNumber,
			// so 'run.bam' with start 5 gives run-5.bam, run-6.bam and so on.
			String fileName = inputBam.getName().replace(".bam", "") + "-"+(startNumber+i)+".bam";
			File outputFile = new File(outputDir, fileName);
			File whiteList = makeWhiteList(zmws, unit, i);
			sliceBamFile(inputBam, whiteList, outputFile);
		}
	}

	private static void sliceBamFile(File inputBam, File whiteList, File outputFile) {
		String cmd = "/smrttools/smrtcmds/bin/bamsieve --whitelist " + whiteList.getAbsolutePath()
	+ " " + inputBam.getAbsolutePath() + " " + outputFile.getAbsolutePath();
		System.out.println("cmd= " + cmd);
		String[] commandArray = {"bash","-c", cmd};
		SystemCommand command = new SystemCommand(commandArray, null, false);
		command.makeItSo();
		
	}

	/**
	 * Same whitelist slice as in SplitBamFile, for the half-open range [unit*index,
	 * unit*(index+1)), clipped to the number of ZMWs.
	 */
	private static File makeWhiteList(String[] zmws, int unit, int index) throws Exception {
		File tempOutputFile=File.createTempFile("unit", "txt");
		tempOutputFile.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		for(int i=unit*index;i<Math.min(unit*index+unit, zmws.length);i++)
		{
			builder.append(zmws[i]).append("\n");
		}
		FileManager.writeTextFile(tempOutputFile, builder.toString(), true);
		return tempOutputFile;
	}

	public static File getZMWlist(File inputBam) throws Exception
	{
		System.out.println("createTempFile ");
		File tempOutputFile=File.createTempFile("zmw", "txt");
		tempOutputFile.deleteOnExit();
		String cmd = "/smrttools/smrtcmds/bin/bamsieve --show-zmws " + inputBam.getAbsolutePath()  + " > " + tempOutputFile.getAbsolutePath();
		System.out.println("cmd= " + cmd);
		String[] commandArray = {"bash","-c", cmd};
		SystemCommand command = new SystemCommand(commandArray, null, false);
		command.makeItSo();
		return tempOutputFile;
		
	}
}
