/*
 * Merges the per-amplicon tab-separated SNP tables named in the list into one file of seven rows,
 * placing every amplicon's columns side by side. For each row index 0 to 6, it walks the amplicons
 * in list order and skips those without a .txt file. Each row's first cell is dropped, and every
 * kept cell is followed by a tab.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormatSnpRunToOneFile {

	public static void main(String[] args) throws Exception
	{
		File amp_list = new File(args[0]);
		File snpRoot = new File(args[1]);
		File oneFile = new File(args[2]);
		String[] amps = FileManager.readTextFile(amp_list).split("\n");
		File snpFile = null;
		File confirmedFile = null;
		
		Map<String, String> backbones = new LinkedHashMap<String, String>();
		List<Integer> keepList = null;
		
		
		StringBuilder builder = new StringBuilder();
		
		
		List<Integer> list = new ArrayList<Integer>();
		List<String> skipList = new ArrayList<String>();
		String name = null;
		for(int i = 0; i < 7; i++)
		{
			for(String amplicon : amps)
			{
				snpFile = new File(snpRoot, amplicon + ".txt");
				if(!snpFile.exists())
				{
					continue;
				}
				// Every existing .txt file must have at least seven lines.
				String[] data = FileManager.readTextFile(snpFile).split("\n")[i].split("\t");
				name = data[0].trim();
				for(int j = 1; j < data.length; j++)
				{
					// Row 0 turns each position:quality cell into an amplicon-position label. A
					// position number already used by an earlier column, from any amplicon, is
					// left out, and its amplicon and column index are recorded so that the later
					// rows drop the same column.
					if(i == 0)
					{
						Integer pos = new Integer(data[j].trim().split(":")[0]);
						if(!list.contains(pos))
						{
							list.add(pos);
							builder.append(new StringBuilder(String.valueOf(amplicon)).append("-").append(pos).toString()).append("\t");
						}
						else
						{
							skipList.add(new StringBuilder(String.valueOf(amplicon)).append(j).toString());
							System.out.println(new StringBuilder("skip ").append(pos).toString());
						}
					}
					else if(!skipList.contains(new StringBuilder(String.valueOf(amplicon)).append(j).toString()))
					{
						builder.append(data[j].trim()).append("\t");;
					}
				}
		
			}
			builder.append("\n");
		}
		
		
		FileManager.writeTextFile(oneFile, builder.toString(), true);
		
	}
	
	
	/**
	 * Maps a position:quality cell onto an overall sequence. Two backbone names get a fixed
	 * position + constant - 1. Any other backbone adds the 0-based index where its sequence starts
	 * in the overall sequence, so position 5 at index 100 gives 105; a sequence that is not found
	 * gives index -1.
	 */
	private static int locatePos(String data, File backbone, File overallBack)
	{
		System.out.println(data);
		int position = new Integer(data.trim().split(":")[0]);
		if(backbone.getName().equals("KIR-AB-524F-KIR-AB-524R"))
		{
			return position + 68423 - 1;
		}
		if(backbone.getName().equals("KIR-AB-533F-KIR-AB-533R"))
		{
			return position + 87137 - 1;
		}
		String seq1 = getSequenceFromFasta(backbone);
		String seq2 = getSequenceFromFasta(overallBack);
		
		int offset = seq2.indexOf(seq1);
		if(offset < 0)
		{
			System.out.println("wrong " +backbone.getName());
		}
		 
		return position + offset;
	}
	
	/**
	 * Returns the 1-based column indexes in snpFile's first row whose quality is at least 30, or
	 * whose position appears among the cells after the label in confirmedFile's first row; 120:25
	 * is kept only if 120 is confirmed.
	 */
	private static List<Integer> getKeepList(File snpFile, File confirmedFile)
	{
		List<Integer> keepList = new ArrayList<Integer>();
		String[] lines = FileManager.readTextFile(snpFile).split("\n");
		String[] confirmLines = FileManager.readTextFile(confirmedFile).split("\n");
		
		String[] snpPos = lines[0].split("\t");
		String[] confirmedSnpPos = confirmLines[0].split("\t");
		List<String> confirmedList = new ArrayList<String>();
		for(int i = 1; i < confirmedSnpPos.length; i++)
		{
			confirmedList.add(confirmedSnpPos[i].trim());
		}
		
		String position = null;
		int quality = 0;
		for(int i = 1; i < snpPos.length; i++)
		{
			position = snpPos[i].split(":")[0];
			quality = new Integer(snpPos[i].split(":")[1]);
			if(quality >= 30 || confirmedList.contains(position))
			{
				keepList.add(i);
			}
		}
		
		return keepList;
		
	}
	
	
	
	private static String getSequenceFromFasta(File fasta)
	{
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i = 1; i < lines.length; i++)
		{
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
}
