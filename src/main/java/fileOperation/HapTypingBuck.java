/*
 * Counts, for each FASTA file in a directory, grep matches of a gene-exon key sequence and of
 * per-line secondary sequences, then writes one tab-separated row per file. getKeyMap maps
 * gene-exon names to key sequences. match walks the second table, narrows each matching file to
 * records near a key hit with createGeneExonFile, and counts with getCount. A second pass counts
 * keys that no table line reached; both passes share the per-file count map.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class HapTypingBuck {
	public static void main(String[] args)
	throws Exception
	{
		File fastaDir= new File(args[0]);
		File kirKeyFile=new File(args[1]);
		File kirHapFile=new File(args[2]);
		File outputFile=new File(args[3]);
		Map<String, Map<String, Integer>> overallResult = new LinkedHashMap<String, Map<String, Integer>>();
		match(fastaDir, kirKeyFile, kirHapFile, overallResult,  outputFile);
	}
	public static void match(File fastaDir, File kirKeyFile, File kirHapFile, Map<String, Map<String, Integer>> overallResult,  File outputFile)
	throws Exception
	{
		Map<String, String> keyMap = getKeyMap(kirKeyFile);
        String [] lines=FileManager.readTextFile(kirHapFile).split( "\n" );
        for ( String data : lines ) {
        	String [] info=data.trim().split("\\s+");
        	if(info.length<5) continue;
        	// Column 2 minus its last two characters must equal a gene-exon name in the key map.
        	String geneExon=info[1].substring(0, info[1].length()-2);
        	List<File> files = getCelllines(fastaDir, info[0]);
        	for(File file : files){
        		// Strips nine characters, so a file named X-47000.fa gives X, the name
        		// getFastaFile rebuilds later.
        		String outName = file.getName().substring(0, file.getName().length()-9); 
            	if(!overallResult.containsKey(outName))  overallResult.put(outName, new LinkedHashMap<String, Integer>());
            	File geneExonFile = createGeneExonFile(file, keyMap.get(geneExon));
    			// A starting count of zero tells getCount that the key has not yet been counted
    			// for this file.
    			if(!overallResult.get(outName).containsKey(geneExon)) overallResult.get(outName).put(geneExon,0 );
    			getCount(geneExonFile, geneExon, keyMap.get(geneExon), info[1], info[2], overallResult.get(outName));
        	}
        }
        // Only cell lines already found in the first pass get rows, but each of them receives a
        // count for every key here.
        for(String gene : keyMap.keySet()){
        	for(String cellLine : overallResult.keySet()){
        		if(overallResult.get(cellLine).get(gene)==null){
        			File geneExonFile = createGeneExonFile(getFastaFile(fastaDir, cellLine), keyMap.get(gene));
        			// pattern and path are passed as positional parameters, not spliced into the shell text
        			String cmd="grep -o \"$1\" \"$2\" | wc -l";
    				String[] commandArray = new String[]{ "bash", "-c", cmd, "bash", String.valueOf(keyMap.get(gene)), geneExonFile.getAbsolutePath()};
    				SystemCommand command=new SystemCommand(commandArray, null,true);
    				command.makeItSo();
    				overallResult.get(cellLine).put(gene, Integer.valueOf(command.getStandardOut().trim()));
        		}
        		
        	}
        }
        StringBuilder builder = new StringBuilder();
        for(String cellLine : overallResult.keySet()){
         	 builder.append(cellLine).append("\t");
			 for(String gene : keyMap.keySet()){
					// Genes follow the key map's HashMap order; the parentheses hold every other
					// entry whose name contains the gene-exon name, each followed by a comma.
					builder.append(gene+"=" + (overallResult.get(cellLine).get(gene)==null?0:overallResult.get(cellLine).get(gene)) ).append("(");
					for(String hapType : overallResult.get(cellLine).keySet()){
						if(hapType.equals(gene)) continue;
						if(hapType.indexOf(gene)>=0){
						builder.append(hapType +"="+overallResult.get(cellLine).get(hapType)+",");
							
						}
					}
					builder.append(")");
					builder.append("\t");
				}
				builder.append("\n");
			}
		 FileManager.writeTextFile(outputFile, builder.toString(), true);
        
	}

	private static List<File> getCelllines(File fastaDir, String name) {
		List<File> files = new ArrayList<File> ();
		File [] all = fastaDir.listFiles();
		Arrays.sort(all);
		for(File file : all){
			if(file.getName().indexOf(name)>=0 && file.getName().endsWith("fa")) files.add(file);
		}
		return files;
	}

	/**
	 * grep -B1 prints each matching line plus the line before it, and getAllNames pulls record
	 * names from that output. Each FASTA header whose name minus its last two characters is in the
	 * list is copied along with its next line. Without grep output, the empty temp file is
	 * returned.
	 */
	private static File createGeneExonFile(File fastaFile, String key)
	throws Exception
	{
		File tempFile = File.createTempFile("abc", "fa");
		tempFile.deleteOnExit();
		System.out.println(fastaFile.getAbsolutePath() + " " + key);
		String cmd="grep -R -B1 \"$1\" \"$2\"";
		String[] commandArray = new String[]{ "bash", "-c", cmd, "bash", String.valueOf(key), fastaFile.getAbsolutePath()};
		SystemCommand command=new SystemCommand(commandArray, null,true);
		command.makeItSo();
		if(command.getStandardOut()==null) return tempFile;
		List<String> fNames = getAllNames(command.getStandardOut().trim());
		StringBuilder builder = new StringBuilder();
		String [] data = FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0;i<data.length;i++){
			String line = data[i];
			if(line.startsWith(">") && fNames.contains(line.trim().substring(1, line.trim().length()-2))){
				builder.append(line.trim()).append("\n");
				builder.append(data[i+1].trim()).append("\n");
			}
		}
		FileManager.writeTextFile(tempFile, builder.toString(), true);
		return tempFile;
	}
	static String PREFIX = "000000";
	/**
	 * Takes, from each grep output line, the first token starting with PREFIX, with or without a
	 * leading >, and drops its last two characters.
	 */
	private static List<String> getAllNames(String fnames) {
		List<String> names = new ArrayList<String> ();
		String [] lines = fnames.split("\n");
		for(String line : lines){
			String [] data = line.split("\\s+");
			for(String item : data){
				
				if(item.startsWith(PREFIX)) {
					names.add(item.trim().substring(0, item.trim().length()-2));
					break;
				}
				if(item.startsWith(">"+PREFIX)){
					names.add(item.trim().substring(1, item.trim().length()-2));
					break;
				}
			}
		}
		System.out.println("total " + names.size());
		return names;
	}
	/**
	 * grep -o piped to wc -l gives the number of matches, not the number of records. The key is
	 * recounted only while its stored value is 0, and the uppercased secondary sequence's count is
	 * stored under the full column 2 name.
	 */
	private static void getCount(File fastaFile, String geneExon, String key, String gene, String secKey,
		Map<String, Integer> result)
	{
		
		if(result.get(geneExon)==0){
			String cmd="grep -o \"$1\" \"$2\" | wc -l";
			String[] commandArray = new String[]{ "bash", "-c", cmd, "bash", String.valueOf(key), fastaFile.getAbsolutePath()};
			SystemCommand command=new SystemCommand(commandArray, null,true);
			command.makeItSo();
			result.put(geneExon, Integer.valueOf(command.getStandardOut().trim()));
		}
		String cmd="grep -o \"$1\" \"$2\" | wc -l";
		String[] commandArray = new String[]{ "bash", "-c", cmd, "bash", secKey.toUpperCase(), fastaFile.getAbsolutePath()};
		SystemCommand command=new SystemCommand(commandArray, null,true);
		command.makeItSo();
		System.out.println("search " +secKey +"="+ command.getStandardOut());
		result.put(gene, Integer.valueOf(command.getStandardOut().trim()));
	}
	private static File getFastaFile(File fastaDir, String name) {	
		return new File(fastaDir, name+ "-47000.fa");	
	}
	private static Map<String, String> getKeyMap(File kirKeyFile) {
		String [] lines = FileManager.readTextFile(kirKeyFile).split("\n");
		Map<String,String > keys = new HashMap<String, String>();
		for(String line : lines){
			String [] info=line.trim().split("\\s+");
			if(info.length<4) continue;
			String geneExon=info[0]+"-exon"+info[3];
			keys.put(geneExon, info[1].trim());
		}
		return keys;
	}
	
}
