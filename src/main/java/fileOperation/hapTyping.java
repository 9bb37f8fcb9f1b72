/*
 * Counts, per sample id, how often each gene-exon key and each sub-type match string occur in that
 * sample's FASTA file. match loads the keys with getKeyMap and picks a file for each info line
 * with getFastaFile. createGeneExonFile copies the read pairs containing the key into a temp file,
 * and getCount counts there with grep and wc run through bash. Counts are kept in overallResult by
 * sample id, then by gene or sub-type name, and are written as one tab-separated row per sample.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class hapTyping {
	
	public static void main(String args[]) throws Exception{
		File filedir = new File(args[0]);
		File keyFile = new File(args[1]);
		File allInfoFile = new File(args[2]);
		File outputFile = new File(args[3]);
		
		Map<String, Map<String, Integer>> overallResult = new LinkedHashMap<>();
		match(filedir, keyFile, allInfoFile, overallResult,outputFile);
		
	}

	
	public static void match(File filedir, File keyFile, File allInfoFile, Map<String, Map<String, Integer>> overallResult,File outputFile) throws Exception{
		Map<String, String> keyMap = getKeyMap(keyFile);
		String[] data = FileManager.readTextFile(allInfoFile).split("\n");
		
		for(String line : data){
			String[] items = line.trim().split("\\s+");
			// Lines with fewer than five columns are skipped. Column 0 is the sample id, column 1
			// the sub-type name and column 2 its match string.
			if(items.length < 5){
				continue;
			}
			
			// Dropping the last two characters gives the key-file name, e.g. "G-exon3-1" becomes
			// "G-exon3".
			String gene = items[1].substring(0, items[1].length()-2);
			
			if(!overallResult.containsKey(items[0])){
				overallResult.put(items[0], new LinkedHashMap<String, Integer>());
			}
			
			File aFile = createGeneExonFile(getFastaFile(filedir,items[0]), keyMap.get(gene));
			
			// The zero entry makes getCount compute the gene total on its first call for this
			// sample.
			if(!overallResult.get(items[0]).containsKey(gene)){
				overallResult.get(items[0]).put(gene, 0);
			}
			
			getCount(aFile,gene,keyMap.get(gene),items[1],items[2],overallResult.get(items[0]));
			
		}
		
		// fill in counts for gene exons not listed for a cell line
		for(String gene : keyMap.keySet()){
			for(String ckey : overallResult.keySet()){
				// These genes get a total over their own read subset, with no sub-type entries.
				if(overallResult.get(ckey).get(gene) == null){
					File aFile = createGeneExonFile(getFastaFile(filedir,ckey), keyMap.get(gene));
					String cmd = "grep -o \""+keyMap.get(gene)+"\" "+aFile.getAbsolutePath()+ " | wc -l" ;
					String[] cmdData = new String[]{"bash", "-c", cmd};
					SystemCommand sh = new SystemCommand(cmdData, null,true);
					sh.makeItSo();
					overallResult.get(ckey).put(gene, Integer.valueOf(sh.getStandardOut().trim()));
				}
			}
		}
		
		StringBuilder build = new StringBuilder();
		
		for(String ckey : overallResult.keySet()){
			build.append(ckey).append("\t");
			for(String gene : keyMap.keySet()){
				// Each gene cell reads like "G-exon3=12(G-exon3-1=5,)" and lists every other entry
				// whose name contains the gene name. Column order follows the HashMap of keys.
				build.append(gene+"="+(overallResult.get(ckey).get(gene) == null ? 0 : overallResult.get(ckey).get(gene))).append("(");
				for(String secGene : overallResult.get(ckey).keySet()){
					if(!secGene.equals(gene) && secGene.indexOf(gene) >= 0){
						build.append(secGene+"="+overallResult.get(ckey).get(secGene)).append(",");
					}
				}
				build.append(")").append("\t");
			}
			build.append("\n");
		}
		
		FileManager.writeTextFile(outputFile, build.toString(), true);

	}
	
	/**
	 * grep -B1 prints each line holding the key plus the line before it, which for a matched
	 * sequence is its header.
	 */
	private static File createGeneExonFile(File fastaFile, String key) throws Exception{
		File output = File.createTempFile("abc", "fa");
		output.deleteOnExit();
		System.out.println(fastaFile.getAbsolutePath()+" "+key);
		String cmd = "grep -R -B1 \""+key+"\" "+fastaFile.getAbsolutePath();
		String[] cmdData = new String[]{"bash", "-c", cmd};
		SystemCommand sh = new SystemCommand(cmdData, null,true);
		sh.makeItSo();
		if(sh.getStandardOut() == null){
			return output;
		}
		List<String> fNames = getAllNames(sh.getStandardOut().trim());
		StringBuilder build = new StringBuilder();
		String[] data = FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0;i<data.length;i++){
			String line = data[i];
			// compare read names without the trailing pair suffix
			if(line.startsWith(">") && fNames.contains(line.trim().substring(1,line.trim().length()-2))){
				build.append(line.trim()).append("\n");
				build.append(data[i+1].trim()).append("\n");
			}
		}
		FileManager.writeTextFile(output, build.toString(),true);
		return output;
		
	}
	
	static String PREFIX = "000000";
	
	/**
	 * Takes from each grep output line the first token starting with PREFIX, with or without ">",
	 * and drops its last two characters. The "--" group separator lines yield no name.
	 */
	private static List<String> getAllNames(String fnames){
		List<String> names = new ArrayList<String>();
		String[] data = fnames.split("\n");
		for(String line : data){
			String[] items = line.split("\\s+");
			for(String item : items){
				if(item.startsWith(PREFIX)){
					names.add(item.trim().substring(0, item.trim().length()-2));
					break;
				}else if(item.startsWith(">"+PREFIX)){
					names.add(item.trim().substring(1, item.trim().length()-2));
					break;
				}
			}
		}
		System.out.println("total "+names.size());
		return names;
	}
	
	/**
	 * The gene total is counted only while it is 0, so a later info line for the same gene reuses
	 * it. The sub-type count is always recounted and overwrites any earlier value under secGene.
	 */
	private static void getCount(File aFile, String gene,String key, String secGene, String matchKey,Map<String, Integer> result){
		
		if(result.get(gene) == 0){
			String cmd = "grep -o \""+key+"\" "+aFile.getAbsolutePath()+ " | wc -l" ;
			String[] cmdData = new String[]{"bash", "-c", cmd};
			SystemCommand sh = new SystemCommand(cmdData, null,true);
			sh.makeItSo();
			result.put(gene, Integer.valueOf(sh.getStandardOut().trim()));
		}

		String cmd1 = "grep -o \""+matchKey.toUpperCase()+"\" "+aFile.getAbsolutePath()+ " | wc -l" ;
		String[] cmdData1 = new String[]{"bash", "-c", cmd1};
		SystemCommand sh1 = new SystemCommand(cmdData1, null,true);
		sh1.makeItSo();
		System.out.println("search "+matchKey+"="+sh1.getStandardOut());
		result.put(secGene, Integer.valueOf(sh1.getStandardOut().trim()));
		
	}
	
	/**
	 * Only the eight listed sample ids have a file; any other id gives null.
	 */
	private static File getFastaFile(File dir, String key){
		if(key.equals("0001")){
			return new File(dir,"KIR-0001-1036-5-47000.fa");
		}else if(key.equals("0041")){
			return new File(dir,"KIR-0041-8010-5-47000.fa");
		}else if(key.equals("0071")){
			return new File(dir,"KIR-0071-9101-9-47000.fa");
		}else if(key.equals("5057")){
			return new File(dir,"KIR-5057-0197-9-47000.fa");
		}else if(key.equals("0010")){
			return new File(dir,"KIR-0010-5217-3-47000.fa");
		}else if(key.equals("0116")){
			return new File(dir,"KIR-0116-9149-4-47000.fa");
		}else if(key.equals("0619")){
			return new File(dir,"KIR-0619-4656-5-47000.fa");
		}else if(key.equals("5029")){
			return new File(dir,"KIR-5029-6000-8-47000.fa");
		}
		return null;
	}
	
	/**
	 * Each line with at least four columns maps column 0 plus "-exon" plus column 3 to the key in
	 * column 1, e.g. "G ACGT x 3" gives "G-exon3" to "ACGT". A repeated name keeps the last key.
	 */
	private static Map<String, String> getKeyMap(File keyFile){
		String[] data = FileManager.readTextFile(keyFile).split("\n");
		Map<String, String> map = new HashMap<>();
		for(String line : data){
			String[] items = line.trim().split("\\s+");
			if(items.length >= 4){
				String gene = items[0]+"-exon"+items[3];
				map.put(gene, items[1].trim());
			}
		}
		return map;
	}
	

}
