/*
 * Sorts sequencing reads by how they align to backbone sequences and lays them out in per-group
 * folders for assembly. main has phred make a trimmed and an untrimmed FASTA of each chromatogram.
 * crossMatchChromat aligns each trimmed read with cross_match and adds its name to one of the
 * shared lists or maps: matched, no match or multiple match. Reads too short after trimming go to
 * low quality without being aligned. copyReads and copyFiles then build chromat_dir, phd_dir and
 * assembly folders for each group and copy the files in, while fixAndCopy and fixFile split
 * multiple-match reads into one masked copy per hit.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;

import lannoTor.GetBackbone;

public class CrossMatchForAssembly {
	/**
	 * Minimum trimmed read length: a read of 24 bases goes to lowQuality, while one of 25 is
	 * aligned.
	 */
	static int SIZE = 25;

	/**
	 * Every read with exactly one hit is filed under this key, whichever backbone it hit, so
	 * matched reads produce only this one folder and this one backbone phd file.
	 */
	static String KEY = "HIP09453_Target";

	public static void main(String[] args) throws Exception {
		// Arguments in order: the backbone FASTA given to cross_match, the chromatogram folder,
		// the output root and the folder holding the backbone phd files.
		File backBones = new File(args[0]);
		File chromatRoot = new File(args[1]);
		File outputRoot = new File(args[2]);
		File phdRoot = new File(args[3]);
		File crossMatchRoot = new File(args[4]);

		// The phred output folders sit beside the chromatogram folder; because phredChromat only
		// runs phred on an empty folder, a rerun reuses the FASTA files already there.
		File fasta = new File(chromatRoot.getParent(),"fasta");

		if(fasta == null || !fasta.isDirectory())
			fasta.mkdir();
		File fullFasta = new File(chromatRoot.getParent(),"fullFasta");
		if(fullFasta == null || !fullFasta.isDirectory())
			fullFasta.mkdir();

		// The same reads are called twice: trimmed sequences decide quality and are aligned, while
		// untrimmed ones let crossMatchChromat shift hit positions into full-read coordinates.
		Map<String, String> chromatFastas = phredChromat(chromatRoot, fasta,  " -trim_fasta -trim_alt 0.05");
		Map<String, String> chromatFullFastas = phredChromat(chromatRoot, fullFasta,  "");

		List<String> lowQualityReads = new ArrayList<String>();
		Map<String, List<String>> matchedReads = new HashMap<String, List<String>>();

		List<String> noMatchReads = new ArrayList<String>();
		List<String> multipleMatchReads = new ArrayList<String>();

		Map<String, List<MatchUnit>> multipleMatchUnits = new HashMap<String, List<MatchUnit>>();

		StringBuilder outputBuilder = new StringBuilder();
		for (String chromatName : chromatFastas.keySet()) {
			String seq = chromatFastas.get(chromatName);
			String fullSeq = chromatFullFastas.get(chromatName);
			if (seq.length() < SIZE)
				lowQualityReads.add(chromatName);
			else {
				crossMatchChromat(chromatName, seq, fullSeq, backBones,matchedReads, noMatchReads, multipleMatchReads, multipleMatchUnits,outputBuilder);
			}

		}

		// Builds backbone/chromat_dir, phd_dir and assembly; the two sibling folders are only
		// created together with a new chromat_dir.
		for (String backbone : matchedReads.keySet()) {
			// output the read
			File amplicon = new File(outputRoot, backbone);
			if (!amplicon.isDirectory())
				amplicon.mkdir();
			File chromat_dir = new File(amplicon, "chromat_dir");
			File phd_dir = new File(amplicon, "phd_dir");
			File assembly = new File(amplicon, "assembly");
			if (!chromat_dir.isDirectory()) {
				chromat_dir.mkdir();
				phd_dir.mkdir();
				assembly.mkdir();
			}


			copyFiles(chromat_dir,matchedReads.get(backbone),chromatRoot);
			// The backbone's own phd file is copied in as backbone.phd.1 next to the reads'
			// chromatograms.
			FileManager.copyFile(new File(phdRoot, backbone + ".phd.1"),new File(phd_dir,"backbone.phd.1"), true);
			System.out.println( "done for " + backbone);
		}

		// for non matches reads
		copyReads(outputRoot, noMatchReads, "noMatch",  chromatRoot);

		System.out.println( "done for no match reads ");

		copyReads(outputRoot, multipleMatchReads, "multipleMatch",  chromatRoot);
		// Multiple-match reads are written twice: unchanged under multipleMatch, and split into
		// one masked copy per hit under multipleMatchFix.
		fixAndCopy(outputRoot, multipleMatchUnits,"multipleMatchFix", chromatRoot);
		System.out.println( "done for multipleMatchReads reads ");

		// for low quality reads
		copyReads(outputRoot, lowQualityReads, "lowQuality",  chromatRoot);
		System.out.println( "done for lowQualityReads ");

		System.out.println( "lowQualityReads " + lowQualityReads.size());
		System.out.println( "noMatchReads " + noMatchReads.size());



	}

	/**
	 * For each multiple-match read, copies its chromatogram and its phd file once per hit and has
	 * fixFile mask each copy to that hit. The phd file comes from a phd_dir beside the
	 * chromatogram folder, not from phdRoot. Only the first copy keeps the bases before its hit,
	 * and only the last keeps the bases after it.
	 */
	private static void fixAndCopy(File outputRoot, Map<String, List<MatchUnit>> multipleMatchUnits, String name, File chromatRoot) {

			File amplicon = new File(outputRoot, name);
			if (!amplicon.isDirectory())
				amplicon.mkdir();
			File chromat_dir = new File(amplicon, "chromat_dir");
			File phd_dir = new File(amplicon, "phd_dir");
			File assembly = new File(amplicon, "assembly");
			if (!chromat_dir.isDirectory()) {
				chromat_dir.mkdir();
				phd_dir.mkdir();
				assembly.mkdir();
			}
			for (String cname : multipleMatchUnits.keySet()) {
				// get the phd file, fix it and save
				for (int i = 0; i < multipleMatchUnits.get(cname).size(); i++) {
					MatchUnit matchUnit = multipleMatchUnits.get(cname).get(i);
					// Copy i is numbered i+1, so a read r with three hits yields r-1, r-2 and r-3.
					String newName = cname + "-" + (i + 1);
					FileManager.copyFile(new File(chromatRoot, cname), new File(
							chromat_dir, newName), true);
					File phdSourceDir = new File(chromatRoot.getParentFile(),
							"phd_dir");
					File phdFile = new File(phdSourceDir, cname + ".phd.1");
					File newPhdFile = new File(phd_dir, newName + ".phd.1");
					FileManager.copyFile(phdFile, newPhdFile, true);

					fixFile(newPhdFile, cname, newName, matchUnit, i == 0, i == (multipleMatchUnits.get(cname).size()-1));
				}
			}

}

	/**
	 * Rewrites a copied phd file in place, turning every occurrence of the old read name into the
	 * new one; replaceAll treats cName as a regular expression. The first 19 lines are kept as the
	 * header, with index 18 expected to hold BEGIN_DNA; if it does not, a message is printed and
	 * processing goes on.
	 */
	private static void fixFile(File newPhdFile, String cName,
			String newName, MatchUnit matchUnit, boolean is1st, boolean isLast) {

		StringBuilder data = new StringBuilder();
		String info = FileManager.readTextFile(newPhdFile).replaceAll(cName, newName);

		String[] lines = info.split("\n");
		if(!lines[18].trim().startsWith("BEGIN_DNA"))
			System.out.println("wrong in phd file" + cName);
		int start = matchUnit.getMatchStart();
		int end = matchUnit.getMatchEnd();
		for (int i=0; i<19; i++)
			data.append(lines[i].trim()).append("\n");


		// Each three-field line after the header is a base line with 1-based position i-18. Bases
		// before matchStart (unless is1st) or after matchEnd (unless isLast) become n, with the
		// other two fields kept. Example: a middle hit 100..200 keeps lines i=118 to 218 and masks
		// the rest. Lines with other field counts pass through trimmed.
		for (int i = 19; i<lines.length; i++){
			String[] qs = lines[i].trim().split("\\s+");
			if(qs.length == 3) {

				if(i - 19 +1 < start && !is1st) {
					data.append("n ").append(qs[1]).append(" ").append(qs[2]).append("\n");
				} else if(i - 19 +1 > end && !isLast){
					data.append("n ").append(qs[1]).append(" ").append(qs[2]).append("\n");
				} else {
					data.append(lines[i].trim()).append("\n");
				}

			} else {
				data.append(lines[i].trim()).append("\n");
			}


		}
		FileManager.writeTextFile(newPhdFile, data.toString(), true);

	}

	/**
	 * Makes the same three-folder layout under outputRoot/name and copies each listed chromatogram
	 * into chromat_dir under its own name.
	 */
	private static void copyReads(File outputRoot,List<String> noMatchReads, String name,File chromatRoot) {

		File amplicon = new File(outputRoot, name);
		if (!amplicon.isDirectory())
			amplicon.mkdir();
		File chromat_dir = new File(amplicon, "chromat_dir");
		File phd_dir = new File(amplicon, "phd_dir");
		File assembly = new File(amplicon, "assembly");
		if (!chromat_dir.isDirectory()) {
			chromat_dir.mkdir();
			phd_dir.mkdir();
			assembly.mkdir();
		}

		copyFiles(chromat_dir, noMatchReads, chromatRoot);

	}

	private static void copyFiles(File chromat_dir, List<String> list,
			File chromatRoot){
		for (String name : list) {
			FileManager.copyFile(new File(chromatRoot, name), new File(chromat_dir, name), true);
		}
	}

	private static void crossMatchChromat(String chromatName, String sequence,  String fullSequence, File backBones,
			Map<String, List<String>> matchedReads, List<String> noMatchReads,
			List<String> multipleMatchReads,Map<String, List<MatchUnit>> multipleMatchUnits, StringBuilder outputBuilder) throws Exception {
        // The trimmed read is written as a one-record FASTA to a temp file and aligned against the
        // backbone file with a minimum score of 20.
        File tmpFile = File.createTempFile("crossm", "fa");
        StringBuilder builder = new StringBuilder();
		builder.append(">").append(chromatName).append("\n");
		builder.append(sequence);
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		// /genome/bin/cross_match -minscore 20 chromat_record backbones

		String cmd = "/genome/bin/cross_match -minscore 20 " + tmpFile.getAbsolutePath() + " " + backBones   ;
		String data = OsHelper.excuteCommand(cmd);
		// no match returns 0 matching entries
		if (data.indexOf("0 matching entries") > 0) {
			noMatchReads.add(chromatName);
			return ;
		}

		// The hit lines are read from the text between these two markers. Output lacking either
		// marker is only printed as unknown, and the read goes into no list.
		if (data.indexOf("Maximal single base matches") >= 0 && data.indexOf("1 matching entries") >= 0) {

			int start = data.indexOf("Maximal single base matches");
			int end = data.indexOf("1 matching entries");
			String[] out = data.substring(start,end).split("\n");

			int count = 0;
			System.out.println("----------------");

			List<MatchUnit> matches = new ArrayList<MatchUnit>();
			// This is where the trimmed read starts inside the untrimmed one; if it is absent,
			// indexOf gives -1. Example: a trimmed read starting at index 30 with a hit 5..120 is
			// stored as 35..150.
			int offset = fullSequence.indexOf(sequence);
			for(String line :  out){
				// A hit line is one where the read name appears after its first character; the two
				// fields after the name field are start and end.
				if(line.indexOf(chromatName) > 0){
					System.out.println(line);
					outputBuilder.append(line);
					++count;
					String[]ss =  line.split("\\s+");
					int index = 0;
					for(int i=0; i<ss.length; i++){
						if(ss[i].trim().equals(chromatName)){
							index = i;
							break;
						}
					}
					MatchUnit matchUnit = new MatchUnit(Integer.valueOf(ss[index+1]).intValue() + offset, Integer.valueOf(ss[index+2]).intValue() + offset);
					matches.add(matchUnit);
				}
			}
			// Several hits mark a multiple-match read and keep all its hits; a single hit files it
			// under KEY. A count of zero adds the read to no list.
			if(count > 1) {
				multipleMatchReads.add(chromatName);
				multipleMatchUnits.put(chromatName, matches);
				System.out.println("multipleMatchReads");
			}
			else if(count == 1) {
				if(!matchedReads.containsKey(KEY))
					matchedReads.put(KEY, new ArrayList<String>() );
				matchedReads.get(KEY).add(chromatName);

			}
		} else {
			 System.out.println("unknown " + chromatName  + " " + sequence);
		}

	}

	/**
	 * Runs phred from chromatDir into fasta only when that folder is empty, with option adding
	 * trimming flags or nothing. It then reads every file there into a map keyed by the file name
	 * minus its last four characters, so abc.seq becomes abc.
	 */
	private static Map<String, String> phredChromat(File chromatDir, File fasta,String option) {
		Map<String, String>  fastaMap = new HashMap<String, String>();
		if(fasta.listFiles().length == 0) {
			String cmd = "/genome/bin/phred -id " + chromatDir.getAbsolutePath() + " -sd "
					+ fasta.getAbsolutePath() + option;
			System.out.println(cmd);
			OsHelper.excuteCommand(cmd);
		}
		for (File file : fasta.listFiles()) {
			String seq = GetBackbone.getSequenceFromFasta(file);
			fastaMap.put(file.getName().substring(0,file.getName().length()-4), seq);
		}
		return fastaMap;
	}

}
