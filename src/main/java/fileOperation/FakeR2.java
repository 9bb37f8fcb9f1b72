package fileOperation;

import java.io.File;

import misc.FileManager;
import misc.StringUtils;

public class FakeR2 {

	public static void main(String[] args) throws Exception {

		File inputDir = new File(args[0]);
		File outputDir = new File(args[1]);
		int readlength = new Integer(args[2]);
		
		for (File file : inputDir.listFiles()){
			if (file.getName().endsWith(".fastq")){
				File newFile = new File(outputDir, generateR2name(file.getName()));
				replaceR2(file, newFile, readlength);
			}
		}
	}

	private static String generateR2name(String name) {
		return name.replace("R1_001", "R2_001");
	}

	private static void replaceR2(File file, File newFile, int len) {
		StringBuilder newLines = new StringBuilder();
		String[] lines = FileManager.readTextFile(file).split("\n");
		String r1 = null;
		String r2 = null;
		for (int i = 0; i < lines.length; i++){
			String line = lines[i].trim();
			// header lines are shorter than a read; the read is written reverse-complemented
			if (line.startsWith("@") && line.length() < len){
				// The record is read relative to its header: sequence at i+1 and quality at i+3.
				// The '+' line is written bare.
				r1 = lines[i+1].trim();
				r2 = StringUtils.revCompSeq(r1);
				newLines.append(generateR2header(line)).append("\n");
				newLines.append(r2).append("\n");
				newLines.append("+").append("\n");
				newLines.append(new StringBuilder(lines[i+3].trim()).reverse()).append("\n");
			}
		}
		System.out.println(newFile.getName());
		FileManager.writeTextFile(newFile, newLines.toString(), true);
	}

	private static Object generateR2header(String line) {
		String[] items = line.split("\\s+");
		if (items.length != 2){
			System.out.println("?? unexpected header line : " + line);
		}
		return items[0] + " 2" + items[1].substring(1);
	}

}
