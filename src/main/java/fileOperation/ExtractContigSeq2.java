/*
 * Builds per-animal FASTA files from fosmid sequences, and separately turns an assembly's longest
 * consensus contig into a FASTA file and a phd file. main reads a whitespace table that maps each
 * fosmid to an animal and a submission name. orgnizeSeq loads each fosmid's FASTA into an
 * animal-to-submission map, which main then writes out in insertion order. parseConsense picks the
 * highest-numbered ace file, and readAceFile extracts the bases and quality values of that file's
 * largest contig. writeSeq then writes the bases, while writePhd builds a phd file with an
 * external perl script and rewrites its qualities with the ace values.
 */
package fileOperation;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class ExtractContigSeq2 {

	/**
	 * Arguments in order: FASTA directory, info table, output directory for the per-animal files,
	 * and log file.
	 */
	public static void main(String[] args) throws Exception {
		File fastaDir = new File(args[0]);
		File infoFile = new File(args[1]);
		File outputDir = new File(args[2]);
		File outputFile = new File(args[3]);
		StringBuilder logOut = new StringBuilder();
		String[] lines = FileManager.readTextFile(infoFile).split("\n");
		// animal -> submission -> sequence
		Map<String, Map<String, String>> sequences = new LinkedHashMap<String, Map<String, String>>();
		// Every table line is resolved before any output is written, so each animal gets exactly
		// one file holding all of its submissions.
		orgnizeSeq(fastaDir, lines, sequences, logOut);
		for(String name : sequences.keySet()) {
			File out = new File(outputDir, name + ".fa");
			StringBuilder seqOut = new StringBuilder();
			for(String subName : sequences.get(name).keySet()) {
				seqOut.append(">" + subName).append("\n");
				seqOut.append(sequences.get(name).get(subName)).append("\n");
			}
			FileManager.writeTextFile(out, seqOut.toString(), true);
		}
		// The log lists each fosmid that came as a -1/-2 pair, with the extra submission name
		// given to its second half.
		FileManager.writeTextFile(outputFile, logOut.toString(), true);
	}
	
	/**
	 * Fields are read by position: field 1 is the fosmid, field 2 the animal and field 3 the
	 * submission; field 0 is ignored. For example, "x F1 cow S9" stores F1.fa's sequence as
	 * cow/S9. A non-blank line with fewer than four fields throws ArrayIndexOutOfBoundsException.
	 */
	private static void orgnizeSeq(File fastaDir, String[] lines,
			Map<String, Map<String, String>> sequences, StringBuilder logOut) {
		for(String line : lines) {
			if(line.trim().length() == 0) continue;
			String[] items = line.trim().split("\\s+");
			String fosmidName = items[1].trim();
			String submissionName = items[3].trim();
			String animalName = items[2].trim();
			// The animal entry is created before any file is checked, so an animal whose fosmids
			// are all missing still gets an empty output file.
			if(!sequences.containsKey(animalName)) {
				sequences.put(animalName, new LinkedHashMap<String, String>());
			}
			File fastaFile = new File(fastaDir, fosmidName + ".fa");
			File fastaFile1 = new File(fastaDir, fosmidName + "-1.fa");
			File fastaFile2 = new File(fastaDir, fosmidName + "-2.fa");
			// A single F.fa takes priority over an F-1.fa/F-2.fa pair, and the pair is used only
			// when both halves exist. A repeated submission name under one animal replaces the
			// earlier sequence but keeps its original position in the map.
			if(fastaFile.exists()) {
				sequences.get(animalName).put(submissionName, getSequence(fastaFile));
			} else if(fastaFile1.exists() && fastaFile2.exists()) {
				sequences.get(animalName).put(submissionName, getSequence(fastaFile1));
				sequences.get(animalName).put(submissionName + "-2", getSequence(fastaFile2));
				logOut.append(fosmidName).append("\t").append(submissionName + "-2").append("\n");
			} else {
				System.out.println("ERROR + " + fosmidName);
			}
		}
	}

	/**
	 * The first line is taken as the header and all later lines are trimmed and joined, so the
	 * file is assumed to hold one record; any further '>' line would be joined in too.
	 */
	private static String getSequence(File fasta) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
	

	/**
	 * The ace file is looked up in assemblyTopDir/assembly. Output goes to
	 * newAssemblyDir/fasta/name.fa and newAssemblyDir/phd_dir/name.phd.1. The printed line gives
	 * the directory name, the consensus length and the read count.
	 */
	public static void parseConsense(File assemblyTopDir, File newAssemblyDir, String name) throws Exception {
		File phdDir = new File(newAssemblyDir, "phd_dir");
		File fastaDir = new File(newAssemblyDir, "fasta");
		File aceFile = getLatestAceFile(new File(assemblyTopDir, "assembly"));
		if(aceFile == null) {
			System.out.println(assemblyTopDir.getName() + ", No Ace File");
			return;
		}
		// A missing ace file is reported and nothing is written for this assembly.
		ConsensusSeq consensusSeq = readAceFile(aceFile);
		System.out.println(assemblyTopDir.getName() + " " + consensusSeq.getSequence().getPadded().length() + " " + consensusSeq.getReadSequences().size());
		writeSeq(consensusSeq, fastaDir, name);
		writePhd(consensusSeq, phdDir, name);
	}
	
	private static void writeSeq(ConsensusSeq consensusSeq, File fastaDir,
			String name) {
		if(!fastaDir.exists() || !fastaDir.isDirectory()) {
			fastaDir.mkdirs();
		}
		StringBuilder seqOut = new StringBuilder();
		seqOut.append(">" + name).append("\n");
		// readAceFile has already removed every '*' from this string, so the FASTA gets the
		// unpadded bases.
		seqOut.append(consensusSeq.getSequence().getPadded()).append("\n");
		FileManager.writeTextFile(new File(fastaDir, name + ".fa"), seqOut.toString(), true);
		
	}

	private static void writePhd(ConsensusSeq consensusSeq, File phdDir,
			String name) throws Exception {
		if(!phdDir.exists() || !phdDir.isDirectory()) {
			phdDir.mkdirs();
		}
		writePhdFile(phdDir, name, consensusSeq.getSequence().getPadded(), consensusSeq.getSequence().getQual());
	}


	/**
	 * Requires the perl script to write tmpName.phd.1 into phdDir. A length mismatch between
	 * sequence and qualities is only printed, and the method always returns 1.
	 */
	public static int writePhdFile(File phdDir, String name, String sequence, String[] qualityChars) throws Exception {
		if (sequence.length() != qualityChars.length) {
			System.out.println("diff");
			System.out.println(name + " " + sequence.length() + " " + qualityChars.length);
		}

		// Because the suffix has no dot, the temporary name looks like chromat123fa, and the
		// script's output is expected as chromat123fa.phd.1.
		File tmpFile = File.createTempFile("chromat", "fa");
		StringBuilder builder = new StringBuilder();
		builder.append(">" + name).append("\n");
		builder.append(sequence);
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		
		SystemCommand command = new SystemCommand("/usr/bin/perl /genome/bin/fasta2Phd.perl " + tmpFile.getAbsolutePath(), phdDir, false);
		command.makeItSo();
		File phdFile = new File(phdDir, tmpFile.getName() + ".phd.1");
		int beginDNA = 0;
		int endDNA = 0;
		StringBuilder out = new StringBuilder();
		String[] data = FileManager.readTextFile(phdFile).split("\n");
		// Both markers keep the last line index on which they appear; if a marker is absent, its
		// index stays 0.
		for(int i = 0; i < data.length; i++) {
			if(data[i].indexOf("BEGIN_DNA") >= 0) {
				beginDNA = i;
			}
			if(data[i].indexOf("END_DNA") >= 0) {
				endDNA = i;
			}
		}
		out.append("BEGIN_SEQUENCE " + name);
		for(int i = 1; i <= beginDNA; i++) {
			out.append(data[i].trim()).append("\n");
		}
		// Each DNA line is split into base, quality and third field. Its quality is replaced by
		// qualityChars[k], where k counts from 0 after BEGIN_DNA, so the first base line takes
		// qualityChars[0].
		for(int i = (beginDNA + 1); i < endDNA; i++) {
			String[] info = data[i].trim().split("\\s+");
			out.append(info[0]).append(" ");
			String quality = qualityChars[ i - beginDNA - 1 ];
			out.append(quality).append(" ");
			out.append(info[2]).append("\n");
		}
		for(int i = endDNA; i < data.length; i++) {
			out.append(data[i].trim()).append("\n");
		}		
		FileManager.writeTextFile(phdFile, out.toString(), true);
		phdFile.renameTo(new File(phdDir, name + ".phd.1"));
		FileManager.delete(tmpFile);
		return 1;
	}	
	
	/**
	 * The first pass picks the contig whose CO line has the largest third field. Because the
	 * comparison is >=, ties go to the later contig: Contig1 500 and Contig2 500 yield Contig2. If
	 * no CO Contig line exists, contig stays null and the method returns an empty ConsensusSeq.
	 */
	private static ConsensusSeq readAceFile(File aceFile) {
		ConsensusSeq consensusSeq = new ConsensusSeq();
		String[] lines = FileManager.readTextFile(aceFile).split("\n");
		// find longest contig
		int size = 0;
		String contig = null;
		for(String line: lines) {
			if(line.startsWith("CO Contig")) {
				String[] items = line.trim().split("\\s+");
				if(Integer.valueOf(items[2]) >= size) {
					size = Integer.valueOf(items[2]);
					contig = items[1].trim();
				}
			}
		}
		StringBuilder seq = new StringBuilder();
		StringBuilder qualSeq = new StringBuilder();
		boolean inParsingBlock = false;
		for(int i = 0; i < lines.length; i++) {
			// The !inParsingBlock test lets only the first matching CO line start the block.
			// Setting i to j-1 makes the loop's i++ land on the BQ line, which the next branch
			// then handles.
			if( lines[i].startsWith("CO " + contig + " ") && !inParsingBlock) {
				System.out.println("> " + contig);
				inParsingBlock = true;
				for(int j = i + 1; j < lines.length; j++) {
					if(lines[j].trim().startsWith("BQ")) {
						i = j - 1;
						break;
					}
					seq.append(lines[j].trim());
				}
				consensusSeq.getSequence().setPadded(seq.toString().replaceAll("\\*", ""));
			} else if(lines[i].trim().startsWith("BQ") && inParsingBlock) {
				for(int j = i + 1; j < lines.length; j++) {
					if(lines[j].trim().startsWith("AF")) {
						i = j - 1;
						break;
					}
					qualSeq.append(" ").append(lines[j].trim());
				}
				// Quality tokens are gathered up to the AF line and split on whitespace, one entry
				// per value.
				consensusSeq.getSequence().setQual(qualSeq.toString().trim().split("\\s+"));
			} else if(lines[i].startsWith("CO ") && inParsingBlock) {
				return consensusSeq;
			}
		}
		return consensusSeq;
	}



	/**
	 * Only names containing ".fasta.screen.ace." whose last dot-field has at most two characters
	 * are considered; the highest numeric suffix wins. For example, between F1.fasta.screen.ace.3
	 * and F1.fasta.screen.ace.12, the .12 file is chosen, and a .123 file is skipped. Returns null
	 * when listFiles gives null or no suffix above 0 is found.
	 */
	public static File getLatestAceFile(File assemblyDir) {
		File[] listed = assemblyDir.listFiles();
		if(listed == null) return null;
		int index = 0;
		String name = null;
		for(File afn : listed) {
			if(afn.getName().indexOf(".fasta.screen.ace.") > -1) {
				String[] items = afn.getName().split("\\.");
				if(items[items.length - 1].length() > 2) continue;
				int thisIndex = Integer.valueOf(items[items.length - 1]);
				if(thisIndex > index) {
					index = thisIndex;
					name = items[0];
				}
			}
		}
		if(index == 0) return null;
		// The path is rebuilt from the first dot-field of the winning name plus its suffix.
		File lastestAce = new File(assemblyDir, name + ".fasta.screen.ace." + index);
		return lastestAce;
	}

}
