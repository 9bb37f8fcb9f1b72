/*
 * Joins a list of names, one per line, against a tab-separated table and writes one output line
 * per name: the trimmed name, then the second-column value of every table row whose third column
 * equals it ignoring case.
 */
package dataFix;

import java.io.File;

import misc.FileManager;

public class AnnotateCellLine {
	public static void main(String[] args) {
		File inFile = new File(args[0]);
		File allFile = new File(args[1]);
		File outFile = new File(args[2]);
		String[] in = FileManager.readTextFile(inFile).split("\n");
		String[] all = FileManager.readTextFile(allFile).split("\n");
		FileManager.writeTextFile(outFile, creatOutput(in, all), true);
	}
	private static String creatOutput(String[] in, String[] all) {
		StringBuilder sb = new StringBuilder();
		for(String cellLine: in) {
			sb.append(cellLine.trim()).append("\t");
			for(String line: all) {
				String[] items = line.trim().split("\t");
				// Every table row needs at least three tab-separated fields, or items[2] throws.
				if(cellLine.trim().equalsIgnoreCase(items[2])) {
					sb.append(items[1].trim()).append("\t");
				}
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
