package melveNia;

import java.io.File;

import misc.FileManager;

public class SortChromats {

	/**
	 * These are the folder names under the output directory. The name with its hyphens removed is
	 * what is searched for in file names, so 2DS3-5-001 is searched as 2DS35001.
	 */
	private static final String[] amplicons = { "2DL2-001", "2DL3-001",
			"2DP1-002", "2DS2-002", "2DS3-5-001", "2DS3-5-002", "3DL1-002",
			"3DL1-005" };

	public static void main(String[] args) {
		File inDir = new File(args[0]);
		File outDir = new File(args[1]);

		File[] inFiles = inDir.listFiles();

		File destDir = null;
		String name = null;
		for (File file : inFiles) {
			name = file.getName();

			// Because indexOf must be greater than zero, the token has to appear after the first
			// character of the name.
			if (name.indexOf("2DPI002") > 0) {
				destDir = new File(new File(outDir, "2DP1-002"), "chromat_dir");
				if (!destDir.exists())
					destDir.mkdirs();
				FileManager.copyFile(file, new File(destDir, formatName(name)),
						true);
				continue;
			} else if (name.indexOf("3DLI002") > 0) {
				destDir = new File(new File(outDir, "3DL1-002"), "chromat_dir");
				if (!destDir.exists())
					destDir.mkdirs();
				FileManager.copyFile(file, new File(destDir, formatName(name)),
						true);
				continue;
			} else if (name.indexOf("3DLI005") > 0) {
				destDir = new File(new File(outDir, "3DL1-005"), "chromat_dir");
				if (!destDir.exists())
					destDir.mkdirs();
				FileManager.copyFile(file, new File(destDir, formatName(name)),
						true);
				continue;
			} else {
				// Amplicon folders are created up to the first match; the count loop below makes
				// any still missing.
				for (String amplicon : amplicons) {
					destDir = new File(new File(outDir, amplicon),
							"chromat_dir");
					if (!destDir.exists())
						destDir.mkdirs();

					if (name.indexOf(amplicon.replaceAll("-", "")) > 0) {
						FileManager.copyFile(file, new File(destDir,
								formatName(name)), true);
						break;
					}
				}
			}
		}

		for (String amplicon : amplicons) {
			destDir = new File(new File(outDir, amplicon), "chromat_dir");
			destDir.mkdirs();
			// mkdirs runs first because listFiles returns null for a missing directory. The count
			// covers every entry in the folder, not only files copied in this run.
			System.out.println(amplicon + " : " + destDir.listFiles().length);
		}
	}

	// "<prefix>_<cellLine>-<a>-<b>.<ext>" -> "<cellLine>_<a>-<b>.ab1"
	private static String formatName(String name) {
		StringBuffer buffer = new StringBuffer();

		String[] fields1 = name.split("\\.");
		// Only the text before the first dot is used, and of that the part between the first and
		// second underscore. For example, run_CL7-F-3.ab1 gives cellLine CL7 and primer F-3, so
		// the result is CL7_F-3.ab1.
		String clPrimer = fields1[0].split("_")[1];
		String cellLine = clPrimer.split("-")[0];
		String primer = clPrimer.split("-")[1] + "-" + clPrimer.split("-")[2];

		return buffer.append(cellLine).append("_").append(primer).append(".ab1")
				.toString();
	}
}
