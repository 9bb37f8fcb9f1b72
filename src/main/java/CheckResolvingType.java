/*
 * Command-line check over a comma-separated results file and an ambiguity list. For each row
 * flagged TRUE in field 10 whose type in field 3 is not 'No type', prints the row's first field
 * and type when that type is not at the start of the first ambiguity line that mentions it.
 * Reading stops at the first blank or short row.
 */
import java.io.File;

import misc.FileManager;

public class CheckResolvingType {

	public static void main(String[] args) {
		File gemsFile = new File(args[0]);
		File ambiguityFile = new File(args[1]);

		String[] ambiguities = FileManager.readTextFile(ambiguityFile)
				.split("\n");
		String[] gemsData = FileManager.readTextFile(gemsFile).split("\n");
		for (String line : gemsData) {
			if (line.trim().length() == 0)
				return;
			String[] items = line.trim().split(",");
			if (items.length < 3)
				return;

			String isUseAmb = items[9].trim();
			String type = items[2].trim();
			if (isUseAmb.equalsIgnoreCase("TRUE")
					&& !type.equalsIgnoreCase("No type")) {
				if (!isMostCommonType(type, ambiguities)) {
					System.out.println("Double check " + items[0] + " " + type);
				}
			}
		}
	}

	/**
	 * The first line containing the type decides: at the line's start it counts as most common;
	 * further in, that line's first field is printed and false is returned. No mention also
	 * returns false.
	 */
	private static boolean isMostCommonType(String type, String[] ambiguities) {
		for (String line : ambiguities) {
			if (line.trim().indexOf(type) == 0)
				return true;
			else if (line.trim().indexOf(type) > 0) {
				System.out.println("Most common: " + line.split(",")[0]);
				return false;
			}
		}
		return false;
	}
}
