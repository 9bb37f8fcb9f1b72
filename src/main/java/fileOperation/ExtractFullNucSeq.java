/*
 * Reads every qualifying *_nuc.txt file in the input directory and writes one LOCUS.fa per locus
 * to the output directory. For each file, main runs the same steps in order: load the alleles,
 * translate them, optionally pad them, then write them. Loading joins each allele's sequence
 * pieces in file order. Translation replaces every '-' with the base at the same position of the
 * first allele that starts with neither '-' nor '*'. With padding on, '*' bases are filled from
 * the pad file's allele or from a fixed anchor allele, and '.' is removed when writing.
 */
package fileOperation;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

/**
 * This class takes *_nuc.txt files, joins the sequence lines of every allele,
 * resolves '-' against the first full sequence and writes one fasta file per locus.
 * Unknown bases ('*') can optionally be padded from the allele given in the pad file.
 *
 * nuc.txt file has the format
 * A*01:01:01:01 -100 ATGGGGGGGGG....
 *               50  TGCCCCCCCCC
 *               100 ATTTTTTTTTTT...
 *
 * Exception: DOA, DOB, DPA2, DPB2 are ignored
 *
 */
public class ExtractFullNucSeq {

	public static void main(String[] args) throws Exception {
		File inputDir=new File(args[0]);
		File outputDir=new File(args[1]);
		File padFile=new File(args[2]);
		// Any argument other than "true" (case-insensitive) turns padding off.
		boolean doPadding=new Boolean(args[3]);
		// The pad table is read once and shared by every locus; getPadInfo stops at the first
		// blank line.
		Map<String, String> pad=getPadInfo(FileManager.readTextFile(padFile).split("\n"));
		
		for(File input:inputDir.listFiles()){
			if(input.getName().indexOf("_nuc.txt")<0) continue;
			if(input.getName().startsWith("DOA") || input.getName().startsWith("DOB") 
					|| input.getName().startsWith("DPA2") || input.getName().startsWith("DPB2")) continue; 
			// Once the excluded loci are gone, only names starting with D, A, B or C are
			// processed; any other file is skipped without output.
			if(input.getName().startsWith("D")||
					input.getName().startsWith("A")||
					input.getName().startsWith("B")||
					input.getName().startsWith("C")){
				Map<String, String> seq=new LinkedHashMap<String, String>();
				// The locus name is the file prefix in upper case, e.g. "dpa1_nuc.txt" gives
				// "DPA1". Its length picks the line filter in loadAllSequence.
				String locusName=createLocusName(input.getName()); // DPA1 means DPA1*, DRB means all DRB lines
				loadAllSequence(input, locusName, seq);
				Map<String, String> translatedSeq=translateSequences(seq);
				// padUnknown looks up the anchor allele using locusName as the key, so "DRB"
				// stands for every DRB line.
				Map<String, String> anchorSeqMap=initAnchorSeq();
				if(doPadding){
					Map<String, String> paddedSeq=padUnknown(translatedSeq, pad,anchorSeqMap, locusName);
					writeSeqFiles(paddedSeq,outputDir, locusName,true);
				}else{
					writeSeqFiles(translatedSeq,outputDir, locusName, false);
				}
			}
		}
	}
	private static Map<String, String> initAnchorSeq(){
		Map<String, String> anchorSeqMap= new HashMap<String, String>();
		anchorSeqMap.put("A", "A*01:01:01:01");
		anchorSeqMap.put("B", "B*07:02:01:01");
		anchorSeqMap.put("C", "C*01:02:01:01");
		anchorSeqMap.put("DPA1", "DPA1*01:03:01:01");
		anchorSeqMap.put("DPB1", "DPB1*01:01:01:01");
		anchorSeqMap.put("DQA1", "DQA1*01:01:01:01");
		anchorSeqMap.put("DQB1", "DQB1*05:01:01:01");
		anchorSeqMap.put("DRB", "DRB1*01:01:01");
		return anchorSeqMap;
	}
	private static void writeSeqFiles(Map<String, String> seq, File outputDir,String locusName,boolean doReplace) {
		StringBuilder builder=new StringBuilder();
		File output=new File(outputDir, locusName+".fa");
		for(String name:seq.keySet()){
			builder.append(">").append(name).append("\n");
			if(doReplace){
				// '|' is removed in both branches; only the padded output also drops '.'.
				String sequence=seq.get(name).replaceAll("\\|", "");
				builder.append(sequence.replaceAll("\\.", "")).append("\n");
			}else{
				String sequence=seq.get(name).replaceAll("\\|", "");
				builder.append(sequence).append("\n");
			}
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}

	private static Map<String, String> padUnknown(
			Map<String, String> translatedSeq, Map<String, String> pad,Map<String, String> anchorSeqMap, String locusName) {
		Map<String, String> paddedSeq=new LinkedHashMap<String, String>();
		for(String name:translatedSeq.keySet()){
			String s=translatedSeq.get(name);
			// Only sequences that contain '*' are rebuilt; all others are copied unchanged.
			if(s.indexOf("*")>=0){
				String newseq="";
				String padSeqName=null;
				padSeqName=findPaddingName(name, pad);
				if(padSeqName==null) System.out.println(name + " ???  no padding info ");
				String padSeq=translatedSeq.get(padSeqName);
				if(padSeq==null){
					// If the exact pad name is not loaded, ":01" is appended, e.g. "A*02:01:01"
					// becomes "A*02:01:01:01".
					padSeq=translatedSeq.get(padSeqName+":01");
				}
				if(padSeq ==null) System.out.println(name+","+padSeqName);
				String anchorSeq=translatedSeq.get(anchorSeqMap.get(locusName));
				for(int i=0;i<s.length();i++){
					char c=s.charAt(i);
					// A pad base is used unless the pad sequence is absent or also has '*' there;
					// otherwise the anchor base is used. Example: s="A*C" with pad "AGC" gives
					// "AGC".
					if(c=='*'){
						if(padSeq==null || padSeq.charAt(i)=='*'){
							c=anchorSeq.charAt(i);
						}else{
							c=padSeq.charAt(i);
						}
					}
					newseq=newseq+c;
				}
				paddedSeq.put(name, newseq);
			}else{
				paddedSeq.put(name, s);
			}
		}
		return paddedSeq;
	}

	private static String findPaddingName(String name,
			Map<String, String> pad) {
		// The pad key is the text before the first ':', e.g. "B*07:02:01" gives "B*07". DPB1
		// alleles without their own entry use "DPB1*allOther".
		String[] items=name.split(":");
		String gName=items[0];
		if(!pad.containsKey(gName)){
			if(gName.startsWith("DPB1"))
				gName="DPB1*allOther";
		}
		return pad.get(gName);
	}

	private static Map<String, String> translateSequences(Map<String, String> seqs) {
		Map<String, String> actualSeq=new LinkedHashMap<String, String>();
		String headerSeq="";
		String anchorType="";
		for(String type:seqs.keySet()){
			String seq=seqs.get(type);
			// The reference is the first allele in load order. If none qualifies, headerSeq stays
			// empty and every other allele becomes an empty string.
			if(!seq.startsWith("-") && !seq.startsWith("*")){
				headerSeq=seq;
				anchorType=type;
				break;
			}
		}
		for(String type:seqs.keySet()){
			if(type.equals(anchorType)){
				actualSeq.put(type, headerSeq);
				continue;
			}
			String rawSeq=seqs.get(type);
			String translatedSeq="";
			// Output stops at the shorter of the two sequences, e.g. header "ACGT" and raw "-T-"
			// give "ATG".
			for(int i=0;i<headerSeq.length() && i<rawSeq.length();i++){
				if(rawSeq.charAt(i)=='-'){
					translatedSeq=translatedSeq+headerSeq.charAt(i);
				}
				else{
					translatedSeq=translatedSeq+rawSeq.charAt(i);
				}
			}
			actualSeq.put(type, translatedSeq);
		}
		return actualSeq;
	}

	private static void loadAllSequence(File input, String header, Map<String, String> seq) {
		for(String line: FileManager.readTextFile(input).split("\n")){
			// One-letter and four-letter loci keep only lines starting with name+"*". The
			// three-letter DRB keeps DRB lines but drops DRB2 and DRB6 to DRB9. Any other length
			// keeps every line.
			if(header.length()==1 && !(line.trim().length()!=0 && line.trim().startsWith(header+"*")))
				continue;
			if(header.length()==4 && !(line.trim().length()!=0 && line.trim().startsWith(header+"*")))
				continue;
			if(header.length()==3 && !(line.trim().length()!=0 && line.trim().startsWith(header)))
				continue;
			if(header.length()==3 && (line.trim().length()==0 ||
					line.trim().startsWith("DRB2") || line.trim().startsWith("DRB6")
							|| line.trim().startsWith("DRB7")
							|| line.trim().startsWith("DRB8")
							|| line.trim().startsWith("DRB9")))
				continue;
			//MHCRTN*70:01:01	GGCTTGGGGA	AGGCCACAT...
			String[] info=line.trim().split("\\s+");
			String name=info[0].trim();
			// Repeated names append to the existing sequence, and the LinkedHashMap keeps
			// first-seen order.
			if(!seq.containsKey(name)){
				seq.put(name, "");
			}
			String thisSeq=seq.get(name);
			for(int k=1;k<info.length;k++){
				thisSeq=thisSeq+info[k].trim();
			}
			seq.put(name, thisSeq);
		}

	}
	private static Map<String, String> getPadInfo(String[] data){

		Map<String, String> pad=new LinkedHashMap<String, String>();
		for(String line: data){

			// Everything after the first blank line is ignored.
			if(line.trim().length()==0) break;
			String[] items=line.trim().split("\\s+");
			// If a name appears twice, the later line overwrites the earlier one.
			pad.put(items[0].trim(),items[1].trim());
			System.out.println(items[0].trim()+" \t "+items[1].trim());
		}
		return pad;
	}
	private static String createLocusName(String name){

		return name.replace("_nuc.txt", "").toUpperCase();
	}

}
