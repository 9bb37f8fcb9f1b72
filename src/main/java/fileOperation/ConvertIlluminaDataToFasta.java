/*
 * Writes the first limit lines of an Illumina text file as FASTA records: a ">" header built from
 * the file name and fields 4 and 5, followed by the bases from field 8. The quality field is not
 * read by main. The class also holds writePhdFile and makeDirs, helpers that build a rescored,
 * renamed PHD file through an external Perl script and create the output folders.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import misc.FileManager;
import misc.SystemCommand;

public class ConvertIlluminaDataToFasta {

	public static void main(String[] args) throws Exception{

		File IlluminaFile= new File(args[0]);
		File OutputFile= new File(args[1]);
		// A non-numeric limit throws a NumberFormatException.
		int limit= new Integer(args[2]);


		//open IlluminaFile
		BufferedReader reader= new BufferedReader(new FileReader(IlluminaFile));
		// FileWriter replaces any existing output file.
		BufferedWriter writer= new BufferedWriter(new FileWriter(OutputFile));
		
		String line;	

		int count= 0;

		try{
			while((line= reader.readLine())!= null){

				// The limit is tested before parsing, so a limit of 3 writes exactly three
				// records.
				if(count>=limit) break;

				String[] info= line.split("\\s+");
				String sequence= info[8].trim();
				// Fields come from splitting on runs of whitespace: index 8 holds the bases. The
				// name takes the first 11 characters of the file name, and a shorter file name
				// throws.
				String name= IlluminaFile.getName().substring(0,11)+info[4].trim()+"-"+info[5].trim();

				// Each record is two lines, the header and then the whole sequence on one line.
				writer.write(">");
				writer.write(name);
				writer.newLine();
				writer.write(sequence);
				writer.newLine();

				count++;
			}//go to next line
		}

		finally{
			reader.close();
			writer.flush();
			writer.close();

		}


	}//end main

	/**
	 * Expects the script to leave <tempname>.phd.1 in phdDir. It then writes that file back with a
	 * BEGIN_SEQUENCE header naming the read, turns '.' bases into 'n' and puts qualityChars scores
	 * (code minus 64) in column 1.
	 */
	private static void writePhdFile(File phdDir, String name, String sequence, String qualityChars) throws Exception {

		//write as temporary fasta file
		File tmpFile= File.createTempFile("chromat", "fa");
		StringBuilder builder= new StringBuilder();
		builder.append(">").append(name).append("\n");
		builder.append(sequence);
		FileManager.writeTextFile(tmpFile, builder.toString(), true);

		//convert to phd
		SystemCommand command= new SystemCommand("/usr/local/bin/perl /genome/bin/fasta2Phd.perl "+tmpFile.getAbsolutePath(), phdDir, false);
		command.makeItSo();

		//edit phd to have fasta name as name, and edit quality scores to correspond to quality chars
		File phdFile= new File(phdDir, tmpFile.getName()+".phd.1");

		int beginDNA=0;
		int endDNA=0;
		StringBuilder out= new StringBuilder();

		String[] data= FileManager.readTextFile(phdFile).split("\n");
		for(int i=0; i< data.length; i++){
			if(data[i].indexOf("BEGIN_DNA")>=0) beginDNA= i;
			if(data[i].indexOf("END_DNA")>=0) endDNA= i;
		}

		out.append("BEGIN_SEQUENCE "+name);

		//add up to beginDNA
		for(int i=1; i<=beginDNA; i++){
			out.append(data[i].trim()).append("\n");
		}

		//add until endDNA
		for(int i=beginDNA+1; i< endDNA; i++){
			String[] info= data[i].trim().split("\\s+");
			if(!(info[0].equals(new String(".")))) out.append(info[0]).append(" ");
			else out.append("n").append(" ");
			int quality= (int) qualityChars.charAt(i-beginDNA-1);
			out.append(quality-64).append(" ");
			out.append(info[2]).append("\n");
		}

		//add from end
		for(int i=endDNA; i<data.length; i++){
			out.append(data[i].trim()).append("\n");
		}

		FileManager.writeTextFile(phdFile, out.toString(), true);
		phdFile.renameTo(new File(phdDir, name+".phd.1"));



		FileManager.delete(tmpFile);


	}

	private static File makeDirs(File outputRoot) {
		File phdDir= new File(outputRoot, "phd_dir");
		File assemblyDir= new File(outputRoot, "assembly");
		File chromatDir= new File(outputRoot, "chromat_dir");
		if(!(phdDir.isDirectory())) phdDir.mkdirs();
		if(!(assemblyDir.isDirectory())) assemblyDir.mkdirs();
		if(!(chromatDir.isDirectory())) chromatDir.mkdirs();
		return phdDir;
	}

}
