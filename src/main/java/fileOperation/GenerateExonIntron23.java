/*
 * Builds, for each name that starts with the given header, a joined exon 2 + intron 2 + exon 3
 * sequence and a shorter bridge copy, reading three one-line FASTA files from the input directory
 * plus a pad table. main loads every input into an insertion-ordered map, and
 * combineAndCutSequences fills the two result maps. outputAmb then reports names whose bridge
 * sequences are identical, and both maps are written as FASTA. Output order follows the order of
 * names in the exon 2 file, because every map here is a LinkedHashMap.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class GenerateExonIntron23 {

	/**
	 * Bases dropped from the start of exon 2 and from the end of exon 3 when the bridge is cut;
	 * each exon must be at least this long or substring throws.
	 */
	static int TRIM_SIZE = 80;
	
	public static void main(String[] args)
	throws Exception
	{
		File input=new File(args[0]);
		File output=new File(args[1]);
		String header=args[2];
		File padFile=new File(args[3]);
		File exon2=new File(input, header+"-exon2.fa");
		File exon3=new File(input, header+"-exon3.fa");
		File intron2File=new File(input, header+"-intron2.fa");
		File exon23=new File(output, header+"-exon23.fa");
		File bridge23=new File(output, header+"-bridge.fa");
		File bridge23amb=new File(output, header+"-bridge-hap-amb.txt");
		// The pad table maps a name to another name whose intron 2 it borrows; it is only
		// consulted when a name has no intron 2 entry of its own.
		Map<String, String> pad=getPadInfo(FileManager.readTextFile(padFile).split("\n"));
		Map<String, String> seq2=getSequences(exon2);
		Map<String, String> seq3=getSequences(exon3);
		Map<String, String> intron2=getSequences(intron2File);
		
		Map<String, String> seq23 = new LinkedHashMap<String, String>();
		Map<String, String> bridgeSeq23 = new LinkedHashMap<String, String>();
		// Both result maps are filled in place, so they must exist before the call and are read
		// afterwards for all three outputs.
		combineAndCutSequences(seq2, seq3, intron2, seq23, bridgeSeq23, pad,header);
		outputAmb(bridgeSeq23, bridge23amb);
		writeFastaOutput(seq23,exon23);
		writeFastaOutput(bridgeSeq23,bridge23);
		
	}
  
	/**
	 * Maps the first whitespace-separated token of each line to the second. Reading stops at the
	 * first blank line, so anything after it is ignored; a line with a single token throws, and a
	 * repeated name keeps its last value.
	 */
	public static Map<String, String> getPadInfo(String[] data)
	{
		Map<String, String> pad = new LinkedHashMap<String, String>();
		for(String line : data){
			if(line.trim().length()==0) break;
			String[] items = line.trim().split("\\s+");
			pad.put(items[0].trim(), items[1].trim());
		}
		return pad;
	}
	/**
	 * Writes each entry as a header line followed by a single sequence line, in the map's
	 * iteration order.
	 */
	private static void writeFastaOutput(Map<String, String> seq, File outfile){
		StringBuilder sb = new StringBuilder();
		for(String name: seq.keySet()){
			sb.append(">").append(name).append("\n");
			sb.append(seq.get(name)).append("\n");
		}
		FileManager.writeTextFile(outfile, sb.toString(), true);
		
	}
  
	/**
	 * Picks an intron 2 for each kept name in three steps: its own entry in intron2, else the
	 * entry of the name the pad table maps it to, else the fixed entry chosen by its prefix. For
	 * example, a name with neither, starting with B*15, borrows the intron of B*15:01:01:01. The
	 * joined record is exon2 + intron + exon3, and the bridge is the same with TRIM_SIZE bases cut
	 * from each outer end.
	 */
	private static void combineAndCutSequences(Map<String, String> seq2,
			Map<String, String> seq3, Map<String, String> intron2, Map<String, String> seq23,
			Map<String, String> bridgeSeq23, Map<String, String> pad, String header
			) {
		for(String name : seq2.keySet()){
			// indexOf greater than zero skips names containing sudo after the first character, but
			// a name that begins with sudo passes this test.
			if(name.indexOf("sudo")>0 || !name.startsWith(header)) continue;
			String intron =null;
			// The fallback table is used only when the name has neither its own intron 2 nor a pad
			// entry. A name that matches none of the prefixes, or whose reference has no intron 2,
			// gets no intron and is left out of both outputs.
			if(!intron2.containsKey(name) && !pad.containsKey(name)){
				if(name.startsWith("A*01")){
					intron = intron2.get("A*01:01:01:01");
				}
				else if(name.startsWith("A*02")){
					intron = intron2.get("A*02:01:01:01");
				}
				else if(name.startsWith("A*03")){
					intron = intron2.get("A*03:01:01:01");
				}
				else if(name.startsWith("A*11")){
					intron = intron2.get("A*11:01:01:01");
				}
				else if(name.startsWith("A*23")){
					intron = intron2.get("A*23:01:01");
				}
				else if(name.startsWith("A*24")){
					intron = intron2.get("A*24:02:01:01");
				}
				else if(name.startsWith("A*25")){
					intron = intron2.get("A*25:01:01");
				}
				else if(name.startsWith("A*26")){
					intron = intron2.get("A*26:01:01:01");
				}
				else if(name.startsWith("A*29")){
					intron = intron2.get("A*29:01:01:01");
				}
				else if(name.startsWith("A*30")){
					intron = intron2.get("A*30:01:01");
				}
				else if(name.startsWith("A*31")){
					intron = intron2.get("A*31:01:02:01");
				}
				else if(name.startsWith("A*32")){
					intron = intron2.get("A*32:01:01");
				}
				else if(name.startsWith("A*33")){
					intron = intron2.get("A*33:01:01");
				}
				else if(name.startsWith("A*34")){
					intron = intron2.get("A*34:01:01");
				}
				else if(name.startsWith("A*36")){
					intron = intron2.get("A*36:01");
				}
				else if(name.startsWith("A*66")){
					intron = intron2.get("A*66:01:01");
				}
				else if(name.startsWith("A*68")){
					intron = intron2.get("A*68:01:01:01");
				}
				else if(name.startsWith("A*69")){
					intron = intron2.get("A*69:01");
				}
				else if(name.startsWith("A*74")){
					intron = intron2.get("A*74:01:01");
				}
				else if(name.startsWith("A*80")){
					intron = intron2.get("A*80:01:01:01");
				}
				else if(name.startsWith("B*07")){
					intron = intron2.get("B*07:02:01");
				}
				else if(name.startsWith("B*08")){
					intron = intron2.get("B*08:01:01");
				}
				else if(name.startsWith("B*13")){
					intron = intron2.get("B*13:01:01");
				}
				else if(name.startsWith("B*14")){
					intron = intron2.get("B*14:01:01");
				}
				else if(name.startsWith("B*15")){
					intron = intron2.get("B*15:01:01:01");
				}
				else if(name.startsWith("B*18")){
					intron = intron2.get("B*18:01:01:01");
				}
				else if(name.startsWith("B*27")){
					intron = intron2.get("B*27:02:01");
				}
				else if(name.startsWith("B*35")){
					intron = intron2.get("B*35:01:01:01");
				}
				else if(name.startsWith("B*37")){
					intron = intron2.get("B*37:01:01");
				}
				else if(name.startsWith("B*38")){
					intron = intron2.get("B*38:01:01");
				}
				else if(name.startsWith("B*39")){
					intron = intron2.get("B*39:01:01:01");
				}
				else if(name.startsWith("B*40")){
					intron = intron2.get("B*40:01:01");
				}
				else if(name.startsWith("B*41")){
					intron = intron2.get("B*41:01:01");
				}
				else if(name.startsWith("B*42")){
					intron = intron2.get("B*42:01:01");
				}
				else if(name.startsWith("B*44")){
					intron = intron2.get("B*44:02:01:01");
				}
				else if(name.startsWith("B*45")){
					intron = intron2.get("B*45:01:01");
				}
				else if(name.startsWith("B*46")){
					intron = intron2.get("B*46:01:01");
				}
				else if(name.startsWith("B*47")){
					intron = intron2.get("B*47:01:01:01");
				}
				else if(name.startsWith("B*48")){
					intron = intron2.get("B*48:01:01");
				}
				else if(name.startsWith("B*49")){
					intron = intron2.get("B*49:01:01");
				}
				else if(name.startsWith("B*50")){
					intron = intron2.get("B*50:01:01");
				}
				else if(name.startsWith("B*51")){
					intron = intron2.get("B*51:01:01:01");
				}
				else if(name.startsWith("B*52")){
					intron = intron2.get("B*52:01:01:01");
				}
				else if(name.startsWith("B*53")){
					intron = intron2.get("B*53:01:01");
				}
				else if(name.startsWith("B*54")){
					intron = intron2.get("B*54:01:01");
				}
				else if(name.startsWith("B*55")){
					intron = intron2.get("B*55:01:01");
				}
				else if(name.startsWith("B*56")){
					intron = intron2.get("B*56:01:01:01");
				}
				else if(name.startsWith("B*57")){
					intron = intron2.get("B*57:01:01");
				}
				else if(name.startsWith("B*58")){
					intron = intron2.get("B*58:01:01:01");
				}
				else if(name.startsWith("B*59")){
					intron = intron2.get("B*59:01:01:01");
				}
				else if(name.startsWith("B*67")){
					intron = intron2.get("B*67:01:01");
				}
				else if(name.startsWith("B*73")){
					intron = intron2.get("B*73:01");
				}
				else if(name.startsWith("B*78")){
					intron = intron2.get("B*78:01:01");
				}
				else if(name.startsWith("B*81")){
					intron = intron2.get("B*81:01");
				}
				else if(name.startsWith("B*82")){
					intron = intron2.get("B*82:02:01");
				}
				else if(name.startsWith("C*01")){
					intron = intron2.get("C*01:02:01");
				}
				else if(name.startsWith("C*02")){
					intron = intron2.get("C*02:02:02:01");
				}
				else if(name.startsWith("C*03")){
					intron = intron2.get("C*03:02:01");
				}
				else if(name.startsWith("C*04")){
					intron = intron2.get("C*04:01:01:01");
				}
				else if(name.startsWith("C*05")){
					intron = intron2.get("C*05:01:01:01");
				}
				else if(name.startsWith("C*06")){
					intron = intron2.get("C*06:02:01:01");
				}
				else if(name.startsWith("C*07")){
					intron = intron2.get("C*07:01:01:01");
				}
				else if(name.startsWith("C*08")){
					intron = intron2.get("C*08:01:01");
				}
				else if(name.startsWith("C*12")){
					intron = intron2.get("C*12:02:02");
				}
				else if(name.startsWith("C*14")){
					intron = intron2.get("C*14:02:01:01");
				}
				else if(name.startsWith("C*15")){
					intron = intron2.get("C*15:02:01:01");
				}
				else if(name.startsWith("C*16")){
					intron = intron2.get("C*16:01:01:01");
				}
				else if(name.startsWith("C*17")){
					intron = intron2.get("C*17:01:01:01");
				}
				else if(name.startsWith("C*18")){
					intron = intron2.get("C*18:01");
				}
				
			}
			else{
				// A name with its own intron 2 uses it even when a pad entry exists. Otherwise the
				// pad target is looked up, and a target missing from intron2 gives null, so the
				// name is dropped below.
				intron = intron2.containsKey(name)?intron2.get(name):intron2.get(pad.get(name));
			}
			if(intron == null) continue;
			seq23.put(name, seq2.get(name)+intron+seq3.get(name));
			// Example: an exon 2 of 270 bases, an intron of 240 and an exon 3 of 276 give a
			// 786-base joined record and a bridge of 190 + 240 + 196 = 626 bases.
			bridgeSeq23.put(name, seq2.get(name).substring(TRIM_SIZE)+ intron+ seq3.get(name).substring(0,seq3.get(name).length()-TRIM_SIZE));
		}
		
	}

	/**
	 * Expects each header to be followed by its whole sequence on one line. The name is the header
	 * without its >, and only the next line is taken as the sequence, so a wrapped sequence keeps
	 * just its first line. Blank lines are skipped, and a repeated name keeps its last record.
	 */
	private static Map<String, String> getSequences(File fastaFile) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		String [] lines=FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0;i<lines.length;i++){
			if(lines[i].trim().length()==0) continue;
			if(lines[i].trim().startsWith(">")){
				String name=lines[i].trim().substring(1);
				String sequence=lines[i+1].trim();
				sequences.put(name, sequence);
			}
			
			
		}
		return sequences;
	}

	/**
	 * Groups names by identical bridge sequence, using the sequence text as the key. One line is
	 * written per sequence shared by two or more names, so unique sequences produce nothing and
	 * the file may be empty.
	 */
	private static void outputAmb(Map<String, String> seq, File outfile) {
		StringBuilder sb = new StringBuilder();
		Map<String, List<String>> seqName = new LinkedHashMap<String, List<String>>();
		for(String name : seq.keySet()){
			if(!seqName.containsKey(seq.get(name))) seqName.put(seq.get(name), new ArrayList<String>());
			seqName.get(seq.get(name)).add(name);
		}
		for(String sequence : seqName.keySet()){
			if(seqName.get(sequence).size()>1){
			  sb.append(createOutput(seqName.get(sequence))).append("\n");	
			}
		}
		FileManager.writeTextFile(outfile, sb.toString(), true);
		
	}

	/**
	 * The line is the first name followed by R, then a tab before every name in the group
	 * including the first; names X and Y give XR, tab, X, tab, Y.
	 */
	private static String createOutput(List<String> list) {
		String out = list.get(0)+"R";
		for(String n : list){
			out+="\t"+n;
		}
		return out;
	}

}
