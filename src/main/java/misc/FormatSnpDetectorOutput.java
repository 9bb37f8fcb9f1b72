/*
 * Turns each listed amplicon's good SNP genotype file into a table of backbone positions, 20-base
 * flanks and per-cell-line calls. main reads the backbone FASTA from the sequence directory and
 * uses checkDirection on contig.out to learn whether the calls are on the reverse strand.
 * parseOutput then fills the position list and the cell line → position → call map, and drops
 * positions without differing calls. cutFlanking cuts flanks around the kept positions, and
 * writeOutput writes formatedGoodSNPgenotype.txt beside the input.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormatSnpDetectorOutput {
	
	
	public static void main(String[] args) throws Exception
	{
		File amp_list = new File(args[0]);
		File outpuRoot = new File(args[1]);
		File seqDir = new File(args[2]);
		
		String[] amps = FileManager.readTextFile(amp_list).split("\n");
		File output = null;
		File newOutput = null;
		
		File backbone = null;
		File contigOut = null;
		File editDir = null;
		String backboneSequence = null;
		for(int i = 0; i < amps.length; i++)
		{
			System.out.println(amps[i]);
			editDir = new File(new File(outpuRoot, amps[i]), "edit_dir");
			output = new File(editDir, "goodSNPgenotype.txt");
			newOutput = new File(editDir, "formatedGoodSNPgenotype.txt");
			contigOut = new File(editDir, "contig.out");
			if(!output.exists())
			{
				System.out.println("no good snp");
			}
			else
			{
				backbone = new File(seqDir, amps[i]);
				backboneSequence = getBackboneSequence(backbone);
				//check if need rev_comp
				boolean isRevComp = checkDirection(contigOut, backboneSequence);
				
				List<Integer> positions = new ArrayList<Integer>();
				Map<String, Map> callMap = new HashMap<String, Map>();
			
				parseOutput(output, positions, callMap, backboneSequence.length(), isRevComp);
				List<String[]> flankings = cutFlanking(backboneSequence, positions);
				writeOutput(newOutput, positions, flankings, callMap);
			}
		}
	}
	
	/**
	 * Reads the string from its end and complements A, T, C and G in either case to upper case. N
	 * and W map to their upper-case selves, a dot stays, and any other character such as / passes
	 * unchanged, so A/G becomes C/T.
	 */
	public static String revCompSeq(String seq)
	{
		String ret = "";
		String base = "";
		for(int i=seq.length()-1; i>=0;i--)
		{
			if("Aa".indexOf(seq.charAt(i)) > -1)
			{
				base = "T";
			}
			else if("Tt".indexOf(seq.charAt(i)) > -1)
			{
				base = "A";
			}
			else if("Cc".indexOf(seq.charAt(i)) > -1)
			{
				base = "G";
			}
			else if("Gg".indexOf(seq.charAt(i)) > -1)
			{
				base = "C";
			}
			else if("Nn".indexOf(seq.charAt(i)) > -1)
			{
				base = "N";
			}
			else if("Ww".indexOf(seq.charAt(i)) > -1)
			{
				base = "W";
			}
			else if(".".indexOf(seq.charAt(i)) > -1)
			{
				base = ".";
			}
			else
			{
				base = String.valueOf(seq.charAt(i));
			}
			ret = ret + base;
		}
		
		return ret;
	
	}
	
	private static boolean checkDirection(File contigOut, String backboneSequence)
	{
		boolean isRevComp = false;
		String[] data = FileManager.readTextFile(contigOut).split("\n");
		int index = 4;
		if(data.length > 1)
		{
			// Lines starting with SNP carry the flanking text one column later; anything from the
			// first ( onward is cut off.
			if(!data[1].trim().startsWith("SNP"))
			{
				index = 3;
			}
			
			String flanking = data[1].trim().split("\\s+")[index].split("\\(")[0];
			// A flank found as is means forward strand, and one found only as its reverse
			// complement means reverse. If neither is found, or contig.out has fewer than two
			// lines, the result is false.
			if(backboneSequence.indexOf(flanking) > -1)
			{
				return false;
			}
			if(backboneSequence.indexOf(revCompSeq(flanking)) > -1)
			{
				return true;
			}
		
			System.out.println("unknow format " + flanking);
			
		}
		else
		{	
			System.out.print("uunknow direction");
			
		}
		
		System.out.print(isRevComp);
		return isRevComp;
	}
	
	
	
	public static void parseOutput(File output, List<Integer> positions, Map<String, Map> callMap, int seqLength, boolean isRevComp)
	{
		String[] data = FileManager.readTextFile(output).split("\n");
		Integer pos = null;
		String cellLine = null;
		String read = null;
		for(int i = 0; i < data.length; i++)
		{
			// Each line needs at least four whitespace-separated columns; columns 1 to 3 hold the
			// position (a trailing * is removed), the cell line and the call.
			String[] items = data[i].trim().split("\\s+");
			if(items[1].charAt(items[1].length() -1)  == '*')
			{
				pos = new Integer(items[1].substring(0,items[1].length() -1));
			}
			else
			{
				pos = new Integer(items[1]);
			}
			
			if(isRevComp)
			{
				// Mirrors the position onto the forward backbone: with length 100, position 1
				// becomes 100 and position 100 becomes 1.
				pos = (seqLength-pos + 1);
			}
			
			// Positions keep the order in which they are first seen and are stored once.
			if(!positions.contains(pos))
			{
				positions.add(pos);
			}
			cellLine = items[2];
			//the read is given as A>A
			read = formatRead(items[3], isRevComp);
			if(!callMap.containsKey(cellLine))
			{
				callMap.put(cellLine, new HashMap<Integer, String>());
			}
			
			// A repeated cell line and position pair overwrites the earlier call.
			callMap.get(cellLine).put(pos, read);
		}
		//filter out the postions
		boolean validSnp = false;
		Map<Integer, String> cMap = null;
		String call = null;
		String acall = null;
		// A position is kept only if some non-N call differs, by isSameCall, from the first non-N
		// call at that position. Positions with at most one non-N call, or where all calls agree,
		// are removed. Their calls stay in callMap but are never written.
		Iterator<Integer> it = positions.iterator();
		while(it.hasNext())
		{
			pos = it.next();
			call = null;
			validSnp = false;
			//compare the call for this position
			for(Iterator<Map> cit = callMap.values().iterator(); cit.hasNext();)
			{
				cMap = cit.next();
				if(!cMap.containsKey(pos))
				{
					continue;
				}
				acall = cMap.get(pos);
				if(call == null && !acall.equals("N"))
				{
					call = acall;
				}
				else if(call != null && !acall.equals("N") && !FormatSnpDetectorOutput.isSameCall(call, acall))
				{
					validSnp = true;
					break;
				}
			}
			if(!validSnp)
			{	
				it.remove();
			}
		}
	}
	
	/**
	 * Calls of unequal length differ, and two different single bases differ. Three-character calls
	 * also match when their two alleles are swapped, so A/G equals G/A.
	 */
	public static boolean isSameCall(String a, String b)
	{
		if(a.length() != b.length())
		{
			return false;
		}
		else if(a.equals(b))
		{
			return true;
		}
		else if(a.length() == b.length() && a.length() == 1)
		{
			return false;
		}
		else if(a.length() == b.length() && a.length() == 3)
		{
			if(a.charAt(0) == b.charAt(2) && a.charAt(2) == b.charAt(0))
			{
				return true;
			}
		}
		return false;
	}
	
	public static String formatRead(String entry, boolean isRevComp)
	{
		// Only the last three characters are read, such as A>G. The call is N when there is no >,
		// and also when both sides are -.
		String read = entry.substring(entry.length()-3, entry.length());
		if(read.trim().indexOf(">") == -1)
		{
			
			return "N";
		}
		if(read.charAt(0) == '-' && read.charAt(2)=='-')
		{
			return "N";
		}
		else if(read.charAt(0) == '-' || read.charAt(2) == '-')
		{
			// A call with one - side is reported but is still formatted below.
			System.out.println("format this call !!!" + entry);
		}
		// Equal sides give one base, so A>A gives A. Different sides give a pair, so A>G gives
		// A/G, or C/T when isRevComp is set.
		if(read.charAt(0) == read.charAt(2))
		{
			return isRevComp ? revCompSeq(read.substring(0, 1)) : read.substring(0, 1);
		}
		return isRevComp ? revCompSeq(String.valueOf(read.charAt(0))+"/"+read.charAt(2)) : String.valueOf(read.charAt(0))+"/"+read.charAt(2);
		
	}
	
	
	private static String getBackboneSequence(File backbone)
	{
		StringBuilder builder = new StringBuilder();
		String[] data = FileManager.readTextFile(backbone).split("\n");
		for(int i = 1; i < data.length; i++)
		{
			builder.append(data[i].trim());
		}
		
		return builder.toString();
	}
	
	
	public static List<String[]> cutFlanking(String seq, List<Integer> positions)
	{
		List<String[]> list = new ArrayList<String[]>();
		String leftFlank = null;
		String rightFlank = null;
		Iterator<Integer> it = positions.iterator();
		while(it.hasNext())
		{
			Integer pos = it.next();
			// Positions are 1-based, so the SNP base is at index pos-1; for pos 50 the flanks
			// cover indexes 29 to 48 and 50 to 69. pos must be at least 21 and pos+20 at most the
			// sequence length, or substring throws StringIndexOutOfBoundsException.
			leftFlank = seq.substring(pos - 21, pos - 1);
			rightFlank = seq.substring(pos,pos + 20);
			String[] flanks = {leftFlank,rightFlank};
			list.add(flanks);
		}
		return list;
	}
	
	public static void writeOutput(File output, List<Integer> positions, List<String[]> flankings, Map<String, Map> callMap)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("BackbonePosition");
		for(Iterator<Integer> it = positions.iterator(); it.hasNext();)
		{
			Integer pos = it.next();
			builder.append("\t").append(pos);
		}
		builder.append("\n");
		//5 prime flanks
		builder.append("5_end_flanking");
		for(Iterator<String[]> it = flankings.iterator(); it.hasNext();)
		{
			String[] flanks= it.next();
			builder.append("\t").append(flanks[0]);
		}
		builder.append("\n");
		//3 prime flanks
		builder.append("3_end_flanking");
		for(Iterator<String[]> it = flankings.iterator(); it.hasNext();)
		{
			String[] flanks= it.next();
			builder.append("\t").append(flanks[1]);
		}
		builder.append("\n");
		
		
		String cellLine = null;
		String call = null;
		Map<Integer, String> posCallMap = null;
		
		// Cell lines come in the HashMap's unspecified order. A cell line with no call at a kept
		// position writes the text null in that column, as StringBuilder does for a null String.
		for(Iterator<String> it = callMap.keySet().iterator(); it.hasNext();)
		{
			cellLine = it.next();
			builder.append(cellLine);
			posCallMap = callMap.get(cellLine);
			for(Iterator<Integer> pit = positions.iterator(); pit.hasNext();)
			{
				call = posCallMap.get(pit.next());
				builder.append("\t").append(call);
			}
			builder.append("\n");
		}
		
		
		FileManager.writeTextFile(output, builder.toString().trim(), true);
		
	}
}
