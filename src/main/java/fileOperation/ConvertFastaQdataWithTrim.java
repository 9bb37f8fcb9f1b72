/*
 * Converts a FASTQ file into per-read PHD files under outputRoot/phd_dir, trimming each read to
 * its best-quality stretch first. main parses records line by line and passes each complete name,
 * sequence and quality triple to writePhdFile. It stops once more than limit reads have been
 * written. writePhdFile asks setTrimStartAndEnd for a window and skips reads whose window
 * collapses. For the rest it runs the external fasta2Phd.perl script on a temporary FASTA, then
 * rewrites the resulting PHD so each base line carries the read's own FASTQ quality.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import misc.FileManager;
import misc.SystemCommand;

public class ConvertFastaQdataWithTrim {
	/**
	 * Phred offset: a quality character's value is its character code minus 33.
	 */
	static int BASE = 33;

	public static void main(String[] args) throws Exception {
		File fastaqFile = new File (args[0]);
		File outputRoot = new File (args[1]);
		int limit = new Integer(args[2]);
		File phdDir = makeDirs(outputRoot);
		BufferedReader reader = new BufferedReader(new FileReader(fastaqFile));
		try {
			String name = null;
			String sequence = null;
			String qualityChars = null;
			boolean isSeq = false;
			int count = 0;
			int lineCount =0;
			String line;
			while ((line = reader.readLine()) != null){
				lineCount ++;
				// After a '+' line the next line is taken as quality. This test comes first so a
				// quality string that starts with '@' or '+' is not mistaken for a header.
				if (!isSeq && sequence != null){
					qualityChars = line.trim();
				}
				else if (line.startsWith("@")){
					// Header '@r1:5:7#0/1' becomes 'r1-5-7': the '@' and everything from '#' on
					// are dropped, and colons become hyphens, because the name becomes the PHD
					// file name.
					name = line.trim().substring(1).split("#")[0].replaceAll(":", "-");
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
				if (sequence != null && qualityChars != null) {
					// writePhdFile returns 1 when it writes a file and 0 when the read is too
					// short after trimming, so count tracks files written, not reads seen.
					count +=writePhdFile(phdDir, name, sequence, qualityChars);
					sequence = null;
					qualityChars = null;
					name = null;
				}
				// the read count is only reported when the limit is reached
				if (count > limit) {
					// lineCount/4 turns lines read into reads, assuming four lines per record.
					System.out.println(lineCount/4);
					break;
				}
			}
		} finally {
			reader.close();
		}
	}

	// finds the window with the highest cumulative quality score above the error cutoff
	private static MatchUnit setTrimStartAndEnd (String qualityChars, double trimCutoff){
		MatchUnit unit = new MatchUnit (0, 0);
		int start=0;
		int end =0;
		int trimBegin=0;
		double probScore=0;
		double maxScore = 0;
		int qualScore = 0;
		for (int i=0; i< qualityChars.length(); i++){
			int quality = qualityChars.charAt(i)-BASE;
			// Each base adds trimCutoff minus its error probability 10^(-q/10). With cutoff 0.025,
			// q=20 adds 0.015 and q=10 subtracts 0.075, so runs of good bases grow the score and
			// poor bases erode it.
			probScore += (trimCutoff - Math.pow(10, -quality/10.0));
			qualScore += quality;
			// Using >= lets a later window with an equal score replace an earlier one, so end
			// keeps moving forward while the score holds.
			if (probScore >= maxScore){
				start = trimBegin;
				end = i;
				maxScore = probScore;
			}
			// Once the running sum goes negative, the stretch so far cannot help any later window.
			// The sum restarts and the next candidate window begins after this base.
			if (probScore < 0){
				probScore = 0;
				qualScore =0;
				trimBegin = i+1;
			}
		}
		// end is made exclusive for substring, then clamped to the last index. For 30 bases all of
		// quality 20 the result is start 0, end 29.
		end++;
		if (end >= qualityChars.length())
			end = qualityChars.length()-1;
		// Windows shorter than 15 bases are returned as 0,0. writePhdFile sees equal start and end
		// and skips the read.
		if (end-start+1 < 15){
			start=0;
			end =0;
		}
		unit.setMatchStart(start);unit.setMatchEnd(end);
		return unit;
	}
	
	public static int writePhdFile (File phdDir, String name, String sequence, String qualityChars) throws Exception{
		// 0.025 is the per-base error cutoff: bases with error probability below it (quality above
		// about 16) raise the window score.
		MatchUnit unit = setTrimStartAndEnd (qualityChars, 0.025);
		if (unit.getMatchStart() == unit.getMatchEnd())
			return 0;
		// The temporary file's name is also the stem of the PHD file the script writes into
		// phdDir, which is how phdFile is found below.
		File tmpFile = File.createTempFile("chromat", "fa");
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(name).append("\n");
		builder.append(sequence.substring(unit.getMatchStart(), unit.getMatchEnd()));
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		SystemCommand command = new SystemCommand("/usr/local/bin/perl /genome/bin/fasta2Phd.perl "+tmpFile.getAbsolutePath(), 
				phdDir, false);
		command.makeItSo();
		File phdFile = new File (phdDir,tmpFile.getName()+".phd.1");
		int beginDNA=0;
		int endDNA=0;
		StringBuilder out = new StringBuilder();
		// The lines between the last BEGIN_DNA marker and the last END_DNA marker are the per-base
		// lines.
		String [] data = FileManager.readTextFile(phdFile).split("\n");
		for (int i=0; i< data.length; i++){
			if (data[i].indexOf("BEGIN_DNA")>=0)
				beginDNA = i;
			if (data[i].indexOf("END_DNA")>=0)
				endDNA=i;
		}
		// The script's first line is replaced by one carrying the read name, and the header lines
		// up to BEGIN_DNA are copied.
		out.append("BEGIN_SEQUENCE "+name);
		for (int i=1; i<=beginDNA; i++){
			out.append(data[i].trim()).append("\n");
		}
		for (int i=beginDNA+1; i< endDNA; i++){
			// In each base line the first column is the base, written as 'n' when the script emits
			// '.'. The third column is kept, and the second is replaced by the FASTQ quality.
			String [] info = data[i].trim().split("\\s+");
			if (!info[0].equals(new String("."))){
				out.append(info[0]).append(" ");
			}
			else
				out.append("n").append(" ");
			
			// i-beginDNA-1 maps the first base line to offset 0 of the trimmed quality string,
			// keeping qualities aligned with the trimmed sequence.
			int quality = qualityChars.substring(unit.getMatchStart(), unit.getMatchEnd()).charAt(i-beginDNA-1);
			out.append(quality-BASE).append(" ");
			out.append(info[2]).append("\n");
		}
		
		for (int i=endDNA; i< data.length; i++){
			out.append(data[i].trim()).append("\n");
		}
		FileManager.writeTextFile(phdFile, out.toString(), true);
		// Renaming gives the file the read's name; the path printed afterwards is still the
		// temporary name.
		phdFile.renameTo(new File (phdDir, name+".phd.1"));
		System.out.println(phdFile.getAbsolutePath());
		FileManager.delete(tmpFile);
		return 1;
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
