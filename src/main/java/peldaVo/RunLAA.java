/*
 * Reads the file named by the first argument and splits each of its lines on whitespace; the other
 * two arguments become directory File objects.
 */
package peldaVo;

import java.io.File;

import misc.FileManager;

public class RunLAA {

	public static void main(String[] args) throws Exception
	{
		File countFile = new File(args[0]);
		File bamDir = new File(args[1]);
		File outputDir = new File(args[2]);
		String[] lines = FileManager.readTextFile(countFile).split("\n");
		for(String line: lines)
		{
			String[] items = line.split("\\s+");
		}
	}
}
