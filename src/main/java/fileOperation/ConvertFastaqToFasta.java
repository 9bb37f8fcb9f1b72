/*
 * Converts FASTQ reads into a FASTA file plus a parallel quality file of space-separated Phred
 * scores. covert skips the first offset reads, assuming four lines per read, then writes at most
 * limit reads. A record is written once its header, sequence and quality have all been seen, and
 * all three are reset afterwards. writePhdFile builds a PHD file from a read, decoding qualities
 * at offset 64.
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

public class ConvertFastaqToFasta {

	public static void main(String[] args) throws Exception {
		File IlluminaFile = new File (args[0]);
		File OutputFastaFile = new File (args[1]);
		int limit = new Integer(args[2]);
		int offset = new Integer(args[3]);
		// The quality file path is the FASTA path plus '.qual'.
		covert(IlluminaFile, OutputFastaFile, new File(OutputFastaFile.getPath() + ".qual"), limit, offset);
	}
	public static void covert(File IlluminaFile, File OutputFastaFile, File outputQualityFile, int limit, int offset) throws FileNotFoundException, IOException {
		BufferedReader reader = new BufferedReader(new FileReader(IlluminaFile));
		BufferedWriter fastaWriter = new BufferedWriter (new FileWriter(OutputFastaFile));
		BufferedWriter qualityWriter = new BufferedWriter (new FileWriter(outputQualityFile));
		try {
			int count = 0;
			int lineCount =0;
			String name = null;
			String sequence = null;
			String qualityChars = null;
			boolean isSeq = false;
			String line;
			while ((line = reader.readLine()) != null){
				// This check runs before each line, so at most limit records are written and a
				// limit of 0 writes none.
				if (count >= limit)
					break;
				// lineCount only grows while skipping, so once offset*4 lines have passed this
				// test stays false.
				if (lineCount<offset*4) {
					lineCount ++;
					continue;
				}
				// Only headers starting with '@Barcode' start a record. Other '@' lines fall
				// through to the sequence or quality branches.
				if (line.startsWith("@Barcode")){
					name = line.trim().substring(1);
					isSeq = true;
				}
				else if (line.trim().equals("+")){
					isSeq = false;
				}
				else if (isSeq){
					sequence = line.trim();
				}
				else{
					qualityChars = line.trim();
				}
				
				if (name != null && sequence != null && qualityChars != null){
					fastaWriter.write(">");
					fastaWriter.write(name);
					fastaWriter.newLine();
					fastaWriter.write(sequence);
					fastaWriter.newLine();
					qualityWriter.write(">");qualityWriter.write(name);
					qualityWriter.newLine();
					qualityWriter.write(translateQuality(qualityChars));
					qualityWriter.newLine();
					name = null;
					sequence = null;
					qualityChars = null;
					count ++;
				}
			}
		} finally {
			reader.close();
			fastaWriter.flush();fastaWriter.close();
			qualityWriter.flush();qualityWriter.close();
		}
	}

	private static String translateQuality(String qualityChars) {
		StringBuilder ret = new StringBuilder ();
		for (int i=0; i< qualityChars.length(); i++){
			// Phred+33 decoding: 'I' gives 40 and '5' gives 20, so 'I5' becomes '40 20'.
			int quality = qualityChars.charAt(i)-33;
			ret.append(quality).append(" ");
		}
		return ret.toString().trim();
	}

	/**
	 * Performs the same PHD rewrite as ConvertFastaQdataWithTrim.writePhdFile, but on the whole
	 * untrimmed sequence.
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
			
			// i-beginDNA-1 is the base's offset in the read, and the quality character is decoded
			// with offset 64 instead of 33.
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


	/**
	 * Creates phd_dir, assembly and chromat_dir under outputRoot when absent, and returns phd_dir.
	 */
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
