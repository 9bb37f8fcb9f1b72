/*
 * Turns each whitespace-separated line of an Illumina text file into one PHD file under an output
 * root. main takes the bases, quality characters and two name fields from each line and passes
 * them to writePhdFile. writePhdFile writes a one-record FASTA temp file and runs an external Perl
 * script on it. It then rewrites the resulting PHD file with the read name and the line's own
 * quality scores. makeDirs runs first because it creates the phd_dir that writePhdFile works in.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import misc.FileManager;
import misc.SystemCommand;

public class ConvertIlluminaData {

	public static void main(String[] args) throws Exception{

		File IlluminaFile= new File(args[0]);
		File outputRoot= new File(args[1]);

		File phdDir= makeDirs(outputRoot);

		//open IlluminaFile
		BufferedReader reader= new BufferedReader(new FileReader(IlluminaFile));
		String line;	

		try{
			while((line= reader.readLine())!= null){

				String[] info= line.split("\\s+");
				String sequence= info[8].trim();
				String qualityChars= info[9].trim();
				// The name is the first 11 characters of the input file name plus fields 4 and 5
				// joined by "-". For example, fields "12" and "345" give prefix+"12-345". A file
				// name shorter than 11 characters throws here.
				String name= IlluminaFile.getName().substring(0,11)+info[4].trim()+"-"+info[5].trim();

				writePhdFile(phdDir, name, sequence, qualityChars);

			}//go to next line
		}
		
		finally{
			reader.close();
		}


	}//end main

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
			// The first line after BEGIN_DNA takes quality character 0, so qualityChars needs one
			// character per DNA line. The character code minus 64 becomes the score, so 'h' (104)
			// gives 40.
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

	/**
	 * Creates phd_dir, assembly and chromat_dir under the root when they are missing, and returns
	 * only phd_dir.
	 */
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
