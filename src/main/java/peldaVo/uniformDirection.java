/*
 * Rewrites every .fasta file in a directory so that its reads share the orientation of a
 * reference. Files are handled in name order. For each one, the reads are loaded, cross_match is
 * run against the reference, and whether each read's hit was complementary is recorded. The file
 * is then written under the same name to the output directory, with flagged reads
 * reverse-complemented. Reads with no parsed hit are written unchanged.
 */
package peldaVo;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

/**
 * 使用参考序列跑 crossmatch，根据match的方向统一fasta文件里序列的方向。
 */
public class uniformDirection {

	public static void main(String[] args) throws Exception
	{
		File fastaDir = new File(args[0]);
		File refFile = new File(args[1]);
		File outputDir = new File(args[2]);
		
		// listFiles returns null when the path is not a readable directory, and the sort then
		// throws.
		File[] files = fastaDir.listFiles();
		
		Arrays.sort(files);
		
		for(File file: files)
		{
			// The suffix test is on "fasta" without a dot.
			if ( ! file.getName().endsWith("fasta"))
				continue; 
			System.out.println("\t"+file.getName());

			Map<String, String> sequenceMap = new LinkedHashMap<String, String>(); 
			getSequenceFromFasta(file, sequenceMap); // 从fasta得到name和序列
			File matchOutputFile = runMatchSearch(file, refFile); // 得到match结果
			Map<String, Boolean> direction = parseCMresult(matchOutputFile); // 解析match方向
			File correctedFile = new File(outputDir, file.getName()); // 根据match结果修改fasta序列方向
			FileManager.writeTextFile(correctedFile, getCorrectedSeq(sequenceMap, direction), true);
			
		}
	}
	
	private static String getCorrectedSeq(
			Map<String, String> sequenceMap,
			Map<String, Boolean> direction) {

		StringBuilder builder = new StringBuilder(); 
		for(String name: sequenceMap.keySet())
		{
			builder.append(">").append(name).append("\n"); 
			
			// True means the hit was on the complementary strand, so the read is flipped.
			if (direction.containsKey(name) && direction.get(name))
			{
				builder.append(FileManager.revCompSeq(sequenceMap.get(name))).append("\n"); 
			}
			else
			{
				builder.append(sequenceMap.get(name)).append("\n"); 
			}
		}
		return builder.toString(); 
	}

	public static void getSequenceFromFasta(File fasta, Map<String, String> sequenceMap) 
	{
		String[] lines = FileManager.readTextFile(fasta).split("\n"); 
		
		for(int i = 0 ; i < lines.length; i++)
		{
			if ( lines[i].startsWith(">"))
			{
				// The name is the header's first whitespace token, and only the single line after
				// the header is kept as the sequence.
				String[] items = lines[i].trim().substring(1).split("\\s+"); 
				String seqName = items[0]; 
				sequenceMap.put(seqName, lines[i+1].trim()); 
			}
		}
	}

	public static Map<String, Boolean> parseCMresult(File matchResult)
	{
		Map<String, Boolean> direction = new HashMap<String, Boolean>(); 

		String[] lines = FileManager.readTextFile(matchResult).split("\n"); 

		for(String line: lines)
		{
			String[] items = line.trim().split("\\s+"); 

			// Keeps lines containing "/ccs " after their first character, with at least 12 fields,
			// whose fifth field has exactly three '/'-separated parts, like a/b/c.
			if (line.indexOf("/ccs ") > 0 && 
					items.length >= 12 && 
					items[4].split("/").length == 3)
			{
				String readsName = items[4].trim(); 
				boolean isReverseComp = items[8].trim().equals("C"); 

				// When a read has several hit lines, the last one parsed decides its direction.
				direction.put(readsName, isReverseComp); 
			}

		}

		return direction; 
	}

	/**
	 * @param file
	 * @param refFile
	 * @throws Exception 
	 */
	private static File runMatchSearch(File file, File refFile) throws Exception 
	{
		File tempOutputFile;
		tempOutputFile = File.createTempFile("out", "txt");
		// The report file is removed when the JVM exits.
		tempOutputFile.deleteOnExit(); 
		// Only alignments scoring at least 100 are reported.
		String cmd = "/home/researcher/software/phrap/cross_match -minscore 100 "+shellQuote(file.getAbsolutePath())+" "+shellQuote(refFile.getAbsolutePath())+" > "+shellQuote(tempOutputFile.getAbsolutePath()); 
		System.out.println("cmd= "+cmd); 
		String[] commandArray = new String[]{"bash", "-c", cmd}; 
		SystemCommand command = new SystemCommand(commandArray,null, false);
		command.makeItSo();
		return tempOutputFile; 
	}

	private static String shellQuote(String s)
	{
		return "'" + s.replace("'", "'\\''") + "'"; 
	}
}
