package fileOperation;

import java.io.File;

import misc.FileManager;

public class FastaToFastq {

	static String PREFIX = "@M00474:181:000000000-BN7T9:";
	static String TAIL =":N:0:111";
	static int LENGTH = 301;
	
	public static void main(String[] args) throws Exception {

		File inputDir = new File(args[0]);
		File outputDir = new File(args[1]);
		
		File[] files = inputDir.listFiles();
		String qualityString = makeQstring();
		
		for (File file : files){
			if (file.getName().endsWith(".fa")){
				String sampleName = extractName(file.getName());
				File r1File = new File(outputDir, sampleName+"_L001_R1_001.fastq");
				File r2File = new File(outputDir, sampleName+"_L001_R2_001.fastq");
				String[] in = FileManager.readTextFile(file).split("\n");
				StringBuilder r1 = new StringBuilder();
				StringBuilder r2 = new StringBuilder();
				String baseName = null;
				// each group of four lines holds header and sequence of read 1, then of read 2
				for (int lineIndex = 0; lineIndex < in.length; lineIndex++){
					if (lineIndex%4 == 0){
						baseName = getBaseName(in[lineIndex].trim());
						r1.append(PREFIX).append(baseName).append(" 1").append(TAIL).append("\n");
					}
					else if (lineIndex%4 == 1){
						r1.append(in[lineIndex].trim()).append("\n");
						r1.append("+").append("\n");
						r1.append(qualityString).append("\n");
					}
					else if (lineIndex%4 == 2){
						// Read 2 reuses the base name from the group's first header, so its own
						// header line is not read.
						r2.append(PREFIX).append(baseName).append(" 2").append(TAIL).append("\n");
					}
					else if (lineIndex%4 == 3){
						r2.append(in[lineIndex].trim()).append("\n");
						r2.append("+").append("\n");
						r2.append(qualityString).append("\n");
					}
				}
				
				FileManager.writeTextFile(r1File, r1.toString(), true);
				FileManager.writeTextFile(r2File, r2.toString(), true);
			}
			else {
				System.out.println("Skip " + file.getName());
			}
		}

	}

	private static String makeQstring() {
		
		String qualityString = "AAAAAFBCCCBBGGGGGGGGGGGHGGGGGGGGGGHHHHHHHGHHHHFGGHHGHGHGGGEFEFEGGGGHHHFHGHGCGGCGHEGFFHGFEGFGEGCGGGHHHHEHGDEHGHHHHHHHHHFADFGCGFFDEHHGGHEGGGGGCEEFCAD-A?BGGAGA;FFFFFFAAFFA@D?BDCFFFFFFFFFFFACDFFFFFFFCCFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFF";
		
		return qualityString;
	}

	private static String getBaseName(String line) {
		// Drops the first eight characters and the last two; e.g. a 20-character header yields its
		// characters 8 through 17.
		return line.substring(8, line.length()-2);
	}

	private static String extractName(String name) {
		// replaceAll treats the argument as a regular expression, so '.' matches any character;
		// 'S1_R1.fa' gives 'S1'.
		return name.replaceAll("_R1.fa", "");
	}

}
