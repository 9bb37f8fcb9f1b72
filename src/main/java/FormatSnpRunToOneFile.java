/*
 * Merges per-amplicon SNP tables into one file by placing their columns side by side. main loops
 * over the first seven rows, and for each row it walks every listed amplicon whose .txt file
 * exists under snpRoot, appending that row's columns after the first. Row 0 decides which columns
 * survive, and later rows reuse that decision through skipList, so row 0 must be processed first.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FormatSnpRunToOneFile {

	public static void main(String[] args) throws Exception {
		File amp_list = new File(args[0]);
		File snpRoot = new File(args[1]);		
		File oneFile = new File(args[2]);
		
		String[] amps = FileManager.readTextFile(amp_list).split("\n");
		File snpFile = null;
		File confirmedFile = null;
		
		new LinkedHashMap<>();
		
		List<Integer> keepList = null;
		
		String amplicon = null;
		StringBuilder builder = new StringBuilder();
		List<Integer> list = new ArrayList<Integer>();
		List<String> skipList = new ArrayList<String>();
		String[] names = null;
		int length;
		Integer pos = null;
		String name = null;
		String[] data = null;
		for(int i = 0; i < 7; i++){
			names = amps;
			length = amps.length;
			for(int k=0; k < length; k++){
				amplicon = names[k];
				snpFile = new File(snpRoot, amplicon + ".txt");
				if(!snpFile.exists()){
					continue;
				}
				// Every existing amplicon file needs at least seven lines; column 0 of each row is
				// read but not written.
				data = FileManager.readTextFile(snpFile).split("\n")[i].split("\t");
				name = data[0].trim();
				for(int j = 1; j < data.length; j++){
					if(i == 0){
						// Header cells carry the position before ':'. Because list is shared by
						// all amplicons, a position number already met in any earlier amplicon or
						// column is skipped, and its amplicon name plus column index is noted in
						// skipList.
						pos = new Integer(data[j].trim().split(":")[0]);					
						if(!list.contains(pos)){
							list.add(pos);
							builder.append(amplicon + "-" + pos).append("\t");
						}else{
							skipList.add(amplicon + j);
							System.out.println("skip " + pos);
						}
					}else{						
						// Data rows keep exactly the columns kept in the header row, so all rows
						// stay aligned.
						if(!skipList.contains(amplicon + j)){
							builder.append(data[j].trim()).append("\t");
						}
					}
				}
			}
			// Each row ends with a trailing tab before the newline.
			builder.append("\n");
		}
		FileManager.writeTextFile(oneFile, builder.toString(), true);
	}
	
	private static int locatePos(String data, File backbone, File overallBack){
		System.out.println(data);
		int position = new Integer(data.trim().split(":")[0]);
		if(backbone.getName().equals("KIR-AB-524F-KIR-AB-524R")){
			return (position + 68423 - 1);
		}else if(backbone.getName().equals("KIR-AB-533F-KIR-AB-533R")){
			return (position + 87137 - 1);
		}

		String seq1 = getSequenceFromFasta(backbone);
		String seq2 = getSequenceFromFasta(overallBack);
		int offset = seq2.indexOf(seq1);
		if(offset < 0){
			System.out.println("wrong " + backbone.getName());
		}
		return (position + offset);
	}
	
	private static List<Integer> getKeepList(File snpFile, File confirmedFile){
		List<Integer> keepList = new ArrayList<Integer>();
		String[] lines = FileManager.readTextFile(snpFile).split("\n");
		String[] confirmLines = FileManager.readTextFile(confirmedFile).split("\n");
		String[] snpPos = lines[0].split("\t");
		String[] confirmedSnpPos = confirmLines[0].split("\t");
		List<String> confirmedList = new ArrayList<String>();
		for(int i = 1; i < confirmedSnpPos.length; i++){
			confirmedList.add(confirmedSnpPos[i].trim());
		}
		String position = null;
		int quality = 0;
		for(int i = 1; i < snpPos.length; i++){
			position = snpPos[i].split(":")[0];
			quality = new Integer(snpPos[i].split(":")[1]);
			if(quality >= 30 || confirmedList.contains(position)){
				keepList.add(i);
			}
		}
		return keepList;
	}
	
	private static String getSequenceFromFasta(File fasta){
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i = 1; i < lines.length; i++){
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
}
