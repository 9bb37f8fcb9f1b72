package peldaVo;

import java.io.File;

import misc.FileManager;
import misc.SystemCommand;

public class SplitBamFile {

	public static void main(String[] args) throws Exception {
		File inputBam = new File(args[0]);
		File outputDir = new File(args[1]);
		int splicNumber = new Integer(args[2]).intValue();
		File zmwList =getZMWlist(inputBam);
		String[] zmws = FileManager.readTextFile(zmwList).split("\n");
		// Rounded-up division: every chunk but the last takes this many ZMWs and the last takes
		// what remains. For example, 1003 ZMWs in 10 chunks gives 101 per chunk and 94 in the
		// last. A chunk count of zero throws ArithmeticException.
		int unit = (zmws.length + splicNumber - 1)/splicNumber;
		System.out.println("total zmws count = " + zmws.length + " split into " + splicNumber + " chunks each w " + unit + " zmws");
		for(int i=0;i<splicNumber;i++)
		{
			System.out.println("chunk " + i);
			// Chunk files are named from the input name with ".bam" removed, then "-i.bam", e.g.
			// movie.bam gives movie-0.bam.
			String fileName = inputBam.getName().replace(".bam", "") + "-"+i+".bam";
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
	 * Writes ZMWs from index unit*index up to, but not including, unit*(index+1) or the end of the list, into a temp file,
	 * one per line, as a bamsieve whitelist.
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
		// The shell redirect captures the ZMW list that bamsieve prints to stdout.
		String cmd = "/smrttools/smrtcmds/bin/bamsieve --show-zmws " + inputBam.getAbsolutePath()  + " > " + tempOutputFile.getAbsolutePath();
		System.out.println("cmd= " + cmd);
		String[] commandArray = {"bash","-c", cmd};
		SystemCommand command = new SystemCommand(commandArray, null, false);
		command.makeItSo();
		return tempOutputFile;
		
	}
}
