/*
 * Cuts the region matched by a reference sequence out of reads. getSequenceFromFasta fills two
 * maps keyed by read name, one for the sequence and one for the header id. alignByCrossmatch
 * leaves the cross_match output in a temp file, and parseCMresult groups the AMP_LABEL hits by
 * read. trimAmpicillin then cuts each read, and writeFastaFile writes the results. Only reads with
 * exactly one usable hit reach the output, so reads with no hit are dropped as well.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class RemoveAmpicillin {
	/**
	 * Text, followed by a space, that a cross_match line must contain after its first character
	 * for parseCMresult to keep it.
	 */
	public static String AMP_LABEL = "Ampicillin-promoter";
	public static String VECTOR_LABEL = "pCCFos1_vector";
	static int MIN_SIZE = 10000;

	public static void main(String[] args) throws Exception {
		File inputFasta = new File(args[0]);
		File ampFasta = new File(args[1]);
		File outputFasta =  new File(args[2]);
		Map<String, String> sequenceMap = new HashMap<String, String>();
		Map<String, String> nameIdMap = new HashMap<String, String>();
		// Each read's sequence is joined from all lines after its header up to the next header.
		getSequenceFromFasta(inputFasta, sequenceMap, nameIdMap);
		System.out.println("alignByCrossmatch ");
		File matchResult = alignByCrossmatch(inputFasta, ampFasta);
		System.out.println("parseCMresult ");
		Map<String, List<OneMatch>> hitMap = parseCMresult(matchResult, AMP_LABEL);
		System.out.println("trimAmpicillin ");
		Map<String, String> trimedSequenceMap = trimAmpicillin(sequenceMap, hitMap);
		System.out.println("input sequence size=" + sequenceMap.size());
		System.out.println("cleaned and filtered sequence size=" + trimedSequenceMap.size());
		System.out.println("writeFastaFile ");
		writeFastaFile(nameIdMap, trimedSequenceMap, outputFasta);
	}

	private static void writeFastaFile(Map<String, String> nameIdMap, Map<String, String> trimedSequenceMap,
			File outputFasta) {
		StringBuilder builder = new StringBuilder();
		for(String seqName: trimedSequenceMap.keySet())
		{
			builder.append(">").append(seqName).append(" id=").append(nameIdMap.get(seqName)).append("\n");
			builder.append(trimedSequenceMap.get(seqName)).append("\n");
		}
		FileManager.writeTextFile(outputFasta, builder.toString(), true);
	}

	private static Map<String, String> trimAmpicillin(Map<String, String> sequenceMap,
			Map<String, List<OneMatch>> hitMap) {
		Map<String, String> trimedSequenceMap = new HashMap<String, String>();
		for(String readName: sequenceMap.keySet())
		{
			if(!hitMap.containsKey(readName))
			{
				continue;
			}
			List<OneMatch> matches = hitMap.get(readName);
			if(matches.size()>1)
			{
				System.out.println("can't use " + readName + " matches count=" + matches.size());
				continue;
			}
			OneMatch aMatch = matches.get(0);
			// Length of the hit on the query side, from fields 5 and 6 of the alignment line. For
			// example, start 1 and end 960 give 959, which is not below 940, so the read goes to
			// the full-match branch that cuts the hit out of the middle.
			int matchSize = aMatch.getQueryEnd()-aMatch.getQueryStart();
			if(matchSize<940)//partial match: only trimmed when it sits at a read end
			{
				int seqLen = sequenceMap.get(readName).length();
				// Here the hit reaches query position 940 or beyond, so only its start side is
				// short. Which read end the hit must touch then depends on the strand.
				if(aMatch.getQueryEnd()>=940)
				{
					// A reverse hit ending within 10 bases of the read's end keeps only the part
					// before the hit. For example, targetStart 30001 keeps the first 30000
					// characters.
					if(aMatch.isReverseComp && aMatch.getTargetEnd()>=seqLen-10)
					{
						//amp should be at end
						String newSequence = sequenceMap.get(readName).substring(0, (aMatch.getTargetStart()-1));
						System.out.println("amp at end A" + readName + " afterTrimSize=" + newSequence.length());
						trimedSequenceMap.put(readName, newSequence);
					}
					else if(!aMatch.isReverseComp && aMatch.getTargetStart()<=10)
					{
						//amp should be at beginning
						String newSequence = sequenceMap.get(readName).substring((aMatch.getTargetEnd()));
						// A forward hit starting within the first 10 bases keeps the read from
						// index targetEnd on, so targetEnd 1200 drops characters 0 through 1199.
						System.out.println("amp at beginning A" + readName + " afterTrimSize=" + newSequence.length());
						trimedSequenceMap.put(readName, newSequence);
					}
					else
					{
						System.out.println("can't use " + readName + " matchSize=" + matchSize);
					}
				}
				else
				{
					// Otherwise the hit must start within the first 10 query positions. Here a
					// reverse hit must touch the read's start and a forward hit its end, the
					// reverse of the branch above.
					if(aMatch.getQueryStart()<10)
					{
						if(aMatch.isReverseComp && aMatch.getTargetStart()<=10)
						{
							//amp should be at beginning
							String newSequence =sequenceMap.get(readName).substring((aMatch.getTargetEnd()));
							System.out.println("amp at beginning B" + readName + " afterTrimSize=" + newSequence.length());
							trimedSequenceMap.put(readName, newSequence);
						}
						else if(!aMatch.isReverseComp && aMatch.getTargetEnd()>=seqLen-10)
						{
							//amp should be at end
							String newSequence = sequenceMap.get(readName).substring(0, (aMatch.getTargetStart()-1));
							System.out.println("amp at end B" + readName + " afterTrimSize=" + newSequence.length());
							trimedSequenceMap.put(readName, newSequence);
						}
						else
						{
							System.out.println("can't use " + readName + " matchSize=" + matchSize);
						}
					}
					else
					{
						System.out.println("can't use " + readName + " matchSize=" + matchSize);
					}
				}
				
			}
			else
			{
				// For a full-length hit, the parts before and after it are joined. For example, a
				// 40000-base read with targetStart 20001 and targetEnd 21000 keeps 20000 + 19000 =
				// 39000 bases.
				String newSequence = sequenceMap.get(readName).substring(0, (aMatch.getTargetStart()-1)) + sequenceMap.get(readName).substring((aMatch.getTargetEnd()));
				if(readName.endsWith("177246_214162"))
				{
					System.out.println(readName + " original size " + sequenceMap.get(readName).length() + " newSize=" + newSequence.length());
					System.out.println(" aMatch.getTargetStart()= " + aMatch.getTargetStart() +
							" aMatch.getTargetEnd()=" + aMatch.getTargetEnd());
					
				}
				trimedSequenceMap.put(readName, newSequence);
			}
		}
		return trimedSequenceMap;
	}

	/**
	 * Reads the whole alignment text at once. A line is kept only if the label plus a space
	 * appears after its first character, the line has at least 12 whitespace-separated fields, and
	 * field 4 is longer than two characters. Hits for the same read name build up in file order.
	 */
	public static Map<String, List<OneMatch>> parseCMresult(File matchResult, String label) {
		Map<String, List<OneMatch>> hitMap = new HashMap<String, List<OneMatch>>();
		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		for (String line : lines) {
			if (line.indexOf(label + " ") > 0 && line.trim().split("\\s+").length >= 12
					&& line.trim().split("\\s+")[4].length() > 2) {
				String[] items = line.trim().split("\\s+");
				// A 'C' in field 8 marks a reverse hit. The read name then moves to field 9, and
				// the read start and end come from fields 12 and 11, in that order.
				boolean isReverseComp = items[8].trim().equals("C");
				String readsName = isReverseComp ? items[9].trim() : items[8].trim();
				if (!hitMap.containsKey(readsName)) {
					hitMap.put(readsName, new ArrayList<OneMatch>());
				}
				OneMatch aMatch = null;
				if (isReverseComp) {
					aMatch = new OneMatch(Integer.valueOf(items[5].trim()), Integer.valueOf(items[6].trim()),
							Integer.valueOf(items[12].trim()), Integer.valueOf(items[11].trim()), true);
				} else {
					aMatch = new OneMatch(Integer.valueOf(items[5].trim()), Integer.valueOf(items[6].trim()),
							Integer.valueOf(items[9].trim()), Integer.valueOf(items[10].trim()), false);
				}
				hitMap.get(readsName).add(aMatch);
			}
		}
		return hitMap;
	}

	/**
	 * Fills both caller-supplied maps, keyed by the first token after '>', and a repeated name
	 * overwrites the earlier entry. The id is the second header token minus its first three
	 * characters, so 'id=42' gives '42'. A header with no second token throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void getSequenceFromFasta(File fasta, Map<String, String> sequenceMap, Map<String, String> nameIdMap) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(">")) {
				String[] items = lines[i].trim().substring(1).split("\\s+");
				String seqName = items[0];
				String id = items[1].trim().substring(3);
				builder.setLength(0);
				for (int j = i + 1; j < lines.length && !lines[j].startsWith(">"); j++) {
					builder.append(lines[j].trim());
				}
				sequenceMap.put(seqName, builder.toString());
				nameIdMap.put(seqName, id);
			}
		}
	}

	/**
	 * Passes the reference FASTA first and the reads second. The command runs through bash -c so
	 * that the '>' redirect into the temp file works, and the temp file is deleted when the JVM
	 * exits.
	 */
	public static File alignByCrossmatch(File inputFasta, File ampFasta) throws Exception {
		System.out.println("createTempFile ");
		File tempOutputFile = File.createTempFile("out", "txt");
		tempOutputFile.deleteOnExit();
		String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 50 -minscore 50 " + ampFasta.getAbsolutePath()
				+ " " + inputFasta.getAbsolutePath() + " > " + tempOutputFile.getAbsolutePath();
		System.out.println("cmd= " + cmd);
		String[] commandArray = { "bash", "-c", cmd };
		SystemCommand command = new SystemCommand(commandArray, null, false);
		command.makeItSo();
		return tempOutputFile;
	}

}
