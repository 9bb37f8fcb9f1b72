/*
 * Copies chromatogram files into per-sheet folders under names taken from plate sample sheets.
 * main picks each ".txt" sheet in the first folder and makes a destination folder named after it.
 * rename then gets a map from name prefixes to new names through getNameMaps. For each prefix it
 * copies the first chromat in the chromat folder whose name starts with that prefix, or the
 * placeholder empty chromat when none does. File reading and copying are done here through NIO
 * file channels.
 */
package dataFix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class RenameBySS {

	private static final String UTF_8 = "UTF-8";

	public static void main(String[] args) {
		File ssfolder = new File(args[0]);
		File destfolder = new File(args[1]);
		File chrfolder = new File(args[2]);
		File emptyChromat = new File(args[3]);
		if (!destfolder.exists() || !destfolder.isDirectory()) {
			destfolder.mkdirs();
		}
		File chromatDestDir = null;
		for (File file : ssfolder.listFiles()) {
			String name = file.getName();
			// Any name that contains "txt" anywhere after its first character qualifies. Dropping
			// the last four characters turns "plate1.txt" into "plate1".
			if (name.indexOf("txt") > 0) {
				chromatDestDir = new File(destfolder, name.substring(0, name.length()-4));
				if (!chromatDestDir.exists() || !chromatDestDir.isDirectory()) {
					chromatDestDir.mkdir();
				}
				System.out.println("rename by " + name);
				rename(file, chromatDestDir,chrfolder, emptyChromat);
			}

		}
	}

	private static void rename(File sampleSheet, File chromatDestDir,
			File chrfolder, File emptyChromat) {
		String[] info = readTextFile(sampleSheet).split("\n");
		// A sheet without 99 lines only triggers a warning, and processing goes on.
		if(info.length != 99){
			System.out.println("wrong sample sheet format " + sampleSheet.getAbsolutePath());
		}
		File[] chromats = chrfolder.listFiles();
		Map<String,String> coordNames = getNameMaps(info);
		for(String oldName: coordNames.keySet()){
			boolean isFound = false;
			for(File chromat : chromats){
				String fName = chromat.getName();
				// The first match in listFiles order wins, and that order is not guaranteed by the
				// platform.
				if(fName.startsWith(oldName)){
					File newFile = new File(chromatDestDir,coordNames.get(oldName));
					copyFile(chromat,newFile,true);
					isFound = true;
					break;
				}
			}
			if(!isFound){
				System.out.println(" fake " + coordNames.get(oldName));
				File newFile = new File(chromatDestDir,coordNames.get(oldName));
				copyFile(emptyChromat,newFile,true);
			}
		}
	}

	public static String readTextFile(File src) {
		return readAnyFile(src, true);
	}

	/**
	 * Reads the whole file into one buffer sized to the channel and decodes it as UTF-8. On an
	 * IOException it prints the trace and returns null.
	 */
	private static String readAnyFile(File src, boolean isTextOnly) {
		FileChannel srcFileChannel = null;
		ByteBuffer byteBuffer = null;
		String data = null;
		try {
			srcFileChannel = new FileInputStream(src).getChannel();
			byteBuffer = ByteBuffer.allocate((int) srcFileChannel.size());
			srcFileChannel.read(byteBuffer);
			data = new String(byteBuffer.array(), UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeFileDestination(srcFileChannel);
		}

		return data;
	}
	/**
	 * Returns false only when dest is an existing file and overwriting is off. Otherwise it
	 * creates any missing parent folders.
	 */
	private static boolean isFileReadyForWrite(File dest, boolean isOverWrite) {
		if (dest.exists() && dest.isFile()) {
			if (!isOverWrite) {
				return false;
			}
		} else {
			if (!dest.getParentFile().isDirectory()) {
				dest.getParentFile().mkdirs();
			}
		}
		return true;
	}
	/**
	 * Copies the whole source from byte 0 into dest through a channel transfer, and closes both
	 * channels in finally.
	 */
	public static boolean copyFile(File src, File dest, boolean isOverWrite) {
		FileChannel srcFileChannel = null;
		FileChannel destFileChannel = null;
		if (!isFileReadyForWrite(dest, isOverWrite)) {
			return false;
		}

		try {
			if (!dest.exists()) {
				dest.createNewFile();
			}
			srcFileChannel = new FileInputStream(src).getChannel();
			destFileChannel = new FileOutputStream(dest).getChannel();
			srcFileChannel.transferTo(0, srcFileChannel.size(),
					destFileChannel);
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		} finally {
			closeFileDestination(srcFileChannel);
			closeFileDestination(destFileChannel);
		}

		return true;
	}

	private static void closeFileDestination(FileChannel fileChannel) {
		if (fileChannel != null) {
			try {
				fileChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sheet lines from the fourth on hold a coordinate and an optional sample id. A blank or
	 * "Empty" id, or one starting with "___", gives a "FAKE" key, so the empty chromat is copied
	 * unless some chromat name starts with that key. Otherwise "S1_HLA-DPA1_F" at A01 maps the key
	 * "S1_DPA-M_F" to "S1_HLA-DPA1_F_A01.ab1". Such an id needs at least three
	 * underscore-separated fields.
	 */
	private static Map<String, String> getNameMaps(String[] info) {
		Map<String, String> coordNames = new HashMap<String, String>();
		for (int i = 3; i < info.length; i++) {
			String[] items = info[i].trim().split("\\s+");
			String coord = items[0].trim();
			if (coord.length() == 0) {
				continue;
			}
			String ssId = items.length > 1 ? items[1].trim() : "";
			if (ssId.trim().length() == 0 || ssId.trim().equals("Empty")) {
				coordNames.put("FAKE" + coord, coord + ".ab1");
				continue;
			}
			String newName = ssId + "_" + coord + ".ab1";
			if (ssId.startsWith("___")) {
				coordNames.put("FAKE" + ssId, newName);
			} else {
				String[] fields = ssId.split("_");
				String amplicon = fields[1].trim();
				if (amplicon.equals("HLA-DRB1-Combine2")) {
					amplicon = "DRB1-Combined";
				} else if (amplicon.equals("HLA-DRB1-03")) {
					amplicon = "DRB1-03";
				} else if (amplicon.equals("HLA-DRB1-05")) {
					amplicon = "DRB1-05";
				} else if (amplicon.equals("HLA-DRB1-13")) {
					amplicon = "DRB1-13";
				} else if (amplicon.equals("HLA-DRB1-15")) {
					amplicon = "DRB1-15";
				} else if (amplicon.equals("HLA-DPA1")) {
					amplicon = "DPA-M";
				} else if (amplicon.equals("HLA-DPB1")) {
					amplicon = "DPB-M";
				}
				String primer = fields[2].trim();
				coordNames.put(
						fields[0] + "_" + amplicon + "_" + primer, newName);
			}

		}
		return coordNames;
	}

}
