/*
 * Splits a BAM by a directory of ZMW list files. For each file, bamsieve copies the listed ZMWs
 * from the input BAM into outputDir/<name>.bam. summary.txt then gets one tab-separated row per
 * file, with the name and its line count. Each command runs through bash -c via SystemCommand.
 */
package peldaVo;

import java.io.File;
import java.util.Arrays;

import misc.FileManager;
import misc.SystemCommand;

public class SplitBamFile2 {

	public static void main(String[] args) throws Exception {
		File inputBam = new File(args[0]);
		File zmwFileDir = new File(args[1]);
		File outputDir = new File(args[2]);
		File[] zmwFiles =zmwFileDir.listFiles();
		// Sorting by name fixes the order of the chunk BAMs and of the summary rows.
		Arrays.sort(zmwFiles);
		System.out.println("total zmws files = " + zmwFiles.length);
		StringBuilder builder = new StringBuilder();
		for(File zmwFile: zmwFiles)
		{
			String name = formatName(zmwFile.getName());
			// Counts lines by splitting on newlines. split drops trailing empty strings, and an
			// empty file still counts as 1.
			int count = FileManager.readTextFile(zmwFile).split("\n").length;
			File outputFile = new File(outputDir, name+".bam");
			System.out.println(zmwFile.getName()+"-->"+outputFile.getName() + " " + count);
			sliceBamFile(inputBam, zmwFile, outputFile);	
			builder.append(name).append("\t").append(count).append("\n");
		}
		File summaryFile = new File(outputDir, "summary.txt");
		FileManager.writeTextFile(summaryFile,builder.toString(), true);
	}

	/**
	 * Takes the text between the first and second dots and cuts it before any '--', so
	 * 'x.B01--B01.txt' gives 'B01'. A name without a dot throws ArrayIndexOutOfBoundsException.
	 */
	private static String formatName(String name) {
		return name.split("\\.")[1].split("--")[0];
	}

	private static void sliceBamFile(File inputBam, File whiteList, File outputFile) {
		String cmd = "/smrttools/smrtcmds/bin/bamsieve --whitelist " + whiteList.getAbsolutePath()
	+ " " + inputBam.getAbsolutePath() + " " + outputFile.getAbsolutePath();
		System.out.println("cmd= " + cmd);
		String[] commandArray = {"bash","-c", cmd};
		SystemCommand command = new SystemCommand(commandArray, null, false);
		command.makeItSo();
		
	}

	private static File makeWhiteList(String[] zmws, int unit, int index) throws Exception {
		File tempOutputFile=File.createTempFile("unit", "txt");
		tempOutputFile.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		for(int i=unit*index;i<unit*index+unit;i++)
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
