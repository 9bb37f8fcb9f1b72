/*
 * Writes up to limit FASTQ reads to a FASTA file after skipping offset reads (four lines each),
 * cutting each sequence to its first trimSize bases. Any line starting with '@' is a header, and a
 * record is written as soon as both name and sequence are set. Quality lines are parsed but never
 * written. writePhdFile and makeDirs match the PHD helpers of ConvertFastaqToFasta.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import misc.FileManager;
import misc.SystemCommand;

public class ConvertFastaqToFastaTrim {

	public static void main(String[] args) throws Exception {
		File IlluminaFile = new File (args[0]);
		File OutputFile = new File (args[1]);
		int limit = new Integer(args[2]);
		int offset = new Integer(args[3]);
		int trimSize = new Integer(args[4]);
		covert(IlluminaFile, OutputFile, limit, offset, trimSize);
	}
	public static void covert(File IlluminaFile, File OutputFile, int limit, int offset, int trimSize) throws FileNotFoundException, IOException {
		BufferedReader reader = new BufferedReader(new FileReader(IlluminaFile));
		BufferedWriter writer = new BufferedWriter (new FileWriter(OutputFile));
		try {
			int count = 0;
			int lineCount =0;
			String name = null;
			String sequence = null;
			String qualityChars = null;
			boolean isSeq = false;
			String line;
			while ((line = reader.readLine()) != null){
				// This check runs before each line, so at most limit records are written.
				if (count >= limit)
					break;
				// lineCount only grows while skipping, so after offset*4 lines this test stays
				// false.
				if (lineCount<offset*4) {
					lineCount ++;
					continue;
				}
				if (line.startsWith("@")){
					name = line.trim().substring(1);
					isSeq = true;
				}
				else if (line.startsWith("+")){
					isSeq = false;
				}
				else if (isSeq){
					sequence = line.trim();
				}
				else{
					qualityChars = line.trim();
				}
				
				// Only name and sequence are required, so a record is written on its sequence
				// line, and the following '+' and quality lines only update state.
				if (name != null && sequence != null ){
					writer.write(">");
					writer.write(name);
					writer.newLine();
					// A read shorter than trimSize makes substring throw, which ends the
					// conversion. A trimSize of 50 keeps bases 0 to 49.
					writer.write(sequence.substring(0, trimSize));
					writer.newLine();
					name = null;
					sequence = null;
					count ++;
				}
			}
		} finally {
			reader.close();
			writer.flush();writer.close();
		}
	}

	/**
	 * Turns one read into a named PHD file through fasta2Phd.perl, replacing each base's second
	 * column with its quality decoded at offset 64.
	 */
	private static void writePhdFile (File phdDir, String name, String sequence, String qualityChars) throws Exception{
		File tmpFile = File.createTempFile("chromat", "fa");
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(name).append("\n");
		builder.append(sequence);
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		SystemCommand command = new SystemCommand("/usr/local/bin/perl /genome/bin/fasta2Phd.perl "+tmpFile.getAbsolutePath(), 
				phdDir, false);
		command.makeItSo();
		File phdFile = new File (phdDir,tmpFile.getName()+".phd.1");
		int beginDNA=0;
		int endDNA=0;
		StringBuilder out = new StringBuilder();
		String [] data = FileManager.readTextFile(phdFile).split("\n");
		for (int i=0; i< data.length; i++){
			if (data[i].indexOf("BEGIN_DNA")>=0)
				beginDNA = i;
			if (data[i].indexOf("END_DNA")>=0)
				endDNA=i;
		}
		out.append("BEGIN_SEQUENCE "+name);
		for (int i=1; i<=beginDNA; i++){
			out.append(data[i].trim()).append("\n");
		}
		for (int i=beginDNA+1; i< endDNA; i++){
			String [] info = data[i].trim().split("\\s+");
			if (!info[0].equals(new String("."))){
				out.append(info[0]).append(" ");
			}
			else
				out.append("n").append(" ");
			
			// The quality character is found by the base's offset in the read and decoded with
			// offset 64.
			int quality = qualityChars.charAt(i-beginDNA-1);
			out.append(quality-64).append(" ");
			out.append(info[2]).append("\n");
		}
		
		for (int i=endDNA; i< data.length; i++){
			out.append(data[i].trim()).append("\n");
		}
		FileManager.writeTextFile(phdFile, out.toString(), true);
		phdFile.renameTo(new File (phdDir, name+".phd.1"));
		FileManager.delete(tmpFile);
	}


	private static File makeDirs(File outputRoot) {
		File phdDir = new File (outputRoot, "phd_dir");
		File assemblyDir = new File (outputRoot, "assembly");
		File chromatDir = new File (outputRoot, "chromat_dir");
		if (!phdDir.isDirectory())
			phdDir.mkdirs();
		if (!assemblyDir.isDirectory())
			assemblyDir.mkdirs();
		if (!chromatDir.isDirectory())
			chromatDir.mkdirs();
		return phdDir;
	}

}
