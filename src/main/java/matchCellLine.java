/*
 * For each name in the first file, writes a line to the third file. The line holds the name, then
 * the first column of every line in the second file whose second tab-separated column matches that
 * name.
 */
import java.io.File;

import misc.FileManager;

public class matchCellLine {

	public static void main(String[] args) {

		File allfile = new File(args[0]);
		File donefile = new File(args[1]);
		File outfile = new File(args[2]);
		
		String[] all = FileManager.readTextFile(allfile).split("\n");
		String[] done = FileManager.readTextFile(donefile).split("\n");
		StringBuilder builder = new StringBuilder();
		for (String cl : all) {
			builder.append(cl.trim()).append("\t");
			for (String doneCl : done) {
				// Every line of the second file needs at least two tab-separated fields. Names
				// that are equal as integers also match, so "007" matches "7".
				String name = doneCl.trim().split("\t")[1].trim();
				if (name.equals(cl.trim())) {
					builder.append(doneCl.trim().split("\t")[0].trim()).append(
							"\t");
					continue;
				} else if (toInt(name) != null && toInt(name).equals(
						toInt(cl.trim()))) {
					builder.append(doneCl.trim().split("\t")[0].trim()).append(
							"\t");
				}
			}
			builder.append("\n");
		}
		FileManager.writeTextFile(outfile, builder.toString(), true);
	}

	/**
	 * Returns null instead of throwing when the text is not a whole integer.
	 */
	private static Integer toInt(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
