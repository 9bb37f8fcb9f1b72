/*
 * Splits one sample's clustered reads by the types in its typing results. For each typed locus it
 * finds the sample's cluster FASTA files for that locus. With one type, the file is copied under
 * the type's name. With several types, it builds n-mers from reference sequences that tell the
 * types apart, then routes each read pair to the first type whose n-mers it contains. Output for
 * each locus-exon goes to its own subfolder of outputDir.
 */
package telreTo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class SeparateByType {
	
	public static void main(String[] args) throws Exception{
		File typingFile = new File(args[0]);//typing file to figure out the type of the sample
		File clusterDir = new File(args[1]);//this is the cluster dir
		File rulesetDir = new File(args[2]);//this contains the set of fasta that has the nmers 
		File outputDir = new File(args[3]);
		
		// The cluster folder's name serves as the sample name, both to select typing lines and as
		// the prefix of the cluster files.
		Map<String, List<String>> types = getSampleType(typingFile, clusterDir.getName());//get typing results for the sample
		separateByTypeReadsByType(types, clusterDir, rulesetDir, outputDir);
		
	}
	
	//take the typing results, go to cluster dir, search for the corresponding fasta
	private static void separateByTypeReadsByType(Map<String, List<String>> types, File clusterDir, File rulesetDir, File outputDir) throws IOException{
		if(!outputDir.exists() || !outputDir.isDirectory()) {
			outputDir.mkdirs();
		}
		
		
		for(String locus : types.keySet()){
			List<File> locusFastas = getLocusFastas(clusterDir, locus);
			
			System.out.println(types.get(locus).toString());
			
			for(File locusFasta : locusFastas){
				// Drops the last three characters and takes the part after the last "-" as the
				// exon: "s1-A-exon2.fa" gives "exon2", locusExon "A-exon2" and reference file
				// "A-exon2.fa".
				String[] n = locusFasta.getName().substring(0, locusFasta.getName().length()-3).split("-");
				String exon = n[n.length-1];
				String locusExon = locus+"-"+exon;
				
				File rulesetFile = new File(rulesetDir, locusExon+".fa");
				System.out.println(rulesetFile.getName());
				
				separateByTypeForExon(types.get(locus), locusFasta, rulesetFile, outputDir, locusExon, clusterDir.getName(), locus);
			}
		}
	}
	
	
	/* take all unique sequences and constructs nmers, then use the nmers to separate reads
	 * If the types are homozygotes, just write the file out with type name.
	 * If heterozygous, then we need the extra step.
	 */
	private static String separateByTypeForExon(List<String> typeList, File locusFasta, File rulesetFile, File outputDir, String locusExon, String sampleName, String locus) throws IOException{
		// The tab-separated summary of locusExon, file name and type is filled only on the
		// single-type paths; on the clustered path it stays empty.
		StringBuilder builder = new StringBuilder();
		
		if(typeList.size()==0) {
			return builder.toString();
		}
		
		// With one type, the whole cluster file is copied unfiltered under that type's name.
		if(typeList.size()==1){
			File file = writeFileWithTypeName(typeList.get(0), locusFasta, outputDir, locusExon, sampleName);
			System.out.println("\tWrite Homo file "+file.getName());
				
			builder.append(locusExon).append("\t").append(file.getName()).append("\t").append(typeList.get(0)).append("\n");
			
			return builder.toString();
		}
		
		System.out.println("\tNeed separate file ");
		// Any DRB locus searches headers starting with ">DRB", so every DRB entry in the reference
		// file is a candidate.
		Map<String, String> sequences = getSequences(rulesetFile, locus.startsWith("DRB")? "DRB" : locus);//rulesetFile is the one that holds all the names and sequences
		
		Map<String, String> typeSequences = loadTypeSequences(typeList, sequences);
		
		//combine same sequences
		Map<String, String> uniqueSequences = combineSameSequences(typeSequences);
		
		// Empty when every type mapped to "?" because no reference matched; then nothing is
		// written.
		if(uniqueSequences.size()==0) {
			return builder.toString();
		}
		
		// Types with identical sequences were merged into one comma-joined key such as "T1,T2", so
		// a single file is written. Its name keeps only the text before the first ":" of that key.
		if(uniqueSequences.size()==1){
			String type=null;
			for(String name : uniqueSequences.keySet()){
				type = name;
				break;
			}
			
			
			File file = writeFileWithTypeName(type, locusFasta, outputDir, locusExon, sampleName);
			System.out.println("\tWrite One file "+file.getName());
			builder.append(locusExon).append("\t").append(file.getName()).append("\t").append(type).append("\n");
			
			System.out.println(builder.toString());
			return builder.toString();
		}
		
		
		Map<String, List<ruleset.Nmer>> clusterNmers = new LinkedHashMap<String, List<ruleset.Nmer>>();
		
		// A type for which no n-mers can be found gets no entry, so no reads are written for it.
		computeClusterNmers(locusExon, uniqueSequences, clusterNmers);
		
		writeClusteredFile(clusterNmers, uniqueSequences, locusFasta, outputDir, locusExon, sampleName);
		
		return builder.toString();
	}
	
	/**
	 * Rereads the cluster FASTA and files each pair under the first type, in clusterNmers order,
	 * where read A or read B contains that type's first or last n-mer in either orientation. Pairs
	 * that match nothing are not written.
	 */
	private static void writeClusteredFile(Map<String, List<ruleset.Nmer>> clusterNmers, Map<String, String> uniqueSequences,
			File locusFasta, File outputDir, String locusExon, String sampleName) throws IOException {
		
		FastaReader fastaReader = new FastaReader();
		fastaReader.fastaRead(locusFasta);
		
		Map<String, List<RawReadPair>> destMap = new LinkedHashMap<String, List<RawReadPair>>();
		for(RawReadPair pair : fastaReader.readPairList){
			for(String type : clusterNmers.keySet()){
				List<ruleset.Nmer> nmers = clusterNmers.get(type);
				// The lists are built in increasing start order, so these are the n-mers with the
				// lowest and highest start; a one-element list tests the same n-mer twice.
				String nmerSeq1 = nmers.get(0).getSequence();
				String nmerSeq2 = nmers.get(nmers.size()-1).getSequence();
				
				String sequenceA = pair.sequences[0];
				String sequenceB = pair.sequences[1];
				//check nmer1
				if(sequenceA.indexOf(nmerSeq1)>-1 || sequenceA.indexOf(TelreTo.revComp(nmerSeq1))>-1){
					addToDestMap(type, destMap, pair);
					// Breaking at the first hit means a pair lands in at most one type's file.
					break;
				}
				else if(sequenceB.indexOf(nmerSeq1)>-1 || sequenceB.indexOf(TelreTo.revComp(nmerSeq1))>-1){
					addToDestMap(type, destMap, pair);
					break;
				}
				//check nmer2
				else if(sequenceA.indexOf(nmerSeq2)>-1 || sequenceA.indexOf(TelreTo.revComp(nmerSeq2))>-1){
					addToDestMap(type, destMap, pair);
					break;
				}
				else if(sequenceB.indexOf(nmerSeq2)>-1 || sequenceB.indexOf(TelreTo.revComp(nmerSeq2))>-1){
					addToDestMap(type, destMap, pair);
					break;
				}
			}
		}
		
		System.out.println("Total read pairs="+fastaReader.readPairList.size());
		for(String type : destMap.keySet()){
			System.out.println("\t"+type+" "+destMap.get(type).size());
		}
		
		System.out.println("outputDir="+outputDir.getAbsolutePath()+" "+locusExon);
		writeToFile(destMap, new File(outputDir, locusExon), sampleName);
		
	}
	
	/**
	 * Writes one file per type named <sample>-<type>.fa, with commas in merged type names turned
	 * into "-". Each list is shuffled in place, and each pair is written as id/1 and id/2 records.
	 */
	private static void writeToFile(Map<String, List<RawReadPair>> destMap, File outputDir, String sampleName) throws IOException {
		if(!outputDir.exists() || !outputDir.isDirectory()) outputDir.mkdirs();
		
		for(String type : destMap.keySet()){
			File fastaFile = new File(outputDir, sampleName+"-"+type.replace(",", "-")+".fa");
			System.out.println(fastaFile.getName());
			
			BufferedWriter writer = new BufferedWriter(new FileWriter(fastaFile));
			List<RawReadPair> readPairList = destMap.get(type);
			Collections.shuffle(readPairList);
			
			for(RawReadPair readPair : readPairList){
				writer.write(">"+readPair.id+"/1"+"\n");
				writer.write(readPair.sequences[0]+"\n");
				writer.write(">"+readPair.id+"/2"+"\n");
				writer.write(readPair.sequences[1]+"\n");
			}
			writer.flush();
			writer.close();
		}
		
	}
	
	/**
	 * Creates the list on first use of a type, then appends; the key here is a single type string,
	 * unlike the destination list in TelreTo.
	 */
	private static void addToDestMap(String destinations, Map<String, List<RawReadPair>> destMap, RawReadPair pair){
		
			if(!destMap.containsKey(destinations)){
				destMap.put(destinations, new ArrayList<RawReadPair>());
			}
			destMap.get(destinations).add(pair);
		
	}
	
	private static void computeClusterNmers(String locusExon, Map<String, String> uniqueSequences, Map<String, List<ruleset.Nmer>> clusterNmers){
		// first try 30-mers for every type, then 20-mers for the types left uncovered
		int offset = getOffset(locusExon);
		
		// coveredTypes grows as types succeed. Later types exclude only the sequences of types not
		// yet covered, so their n-mers may still occur in an earlier type's sequence.
		List<String> coveredTypes = new ArrayList<String>();
		List<String> unCoveredTypes = new ArrayList<String>();
		
		for(String type : uniqueSequences.keySet()){
			
			
			String sequence = uniqueSequences.get(type);
			
			List<ruleset.Nmer> nMerList = constructNmers(sequence, type, uniqueSequences, 30, offset, coveredTypes);
			if(nMerList.size()>0){
				coveredTypes.add(type);
				clusterNmers.put(type, nMerList);
			}
			else{
				unCoveredTypes.add(type);
			}
		}
		
		// The 20-mer pass runs after every 30-mer attempt, so it sees the full covered list; a
		// type still without n-mers is left out of clusterNmers.
		for(String type : unCoveredTypes){
			
			String sequence = uniqueSequences.get(type);
			List<ruleset.Nmer> nMerList = constructNmers(sequence, type, uniqueSequences, 20, offset, coveredTypes);
			if(nMerList.size()>0){
				coveredTypes.add(type);
				clusterNmers.put(type, nMerList);
			}
			else {
				System.out.println("give up "+type);
			}
		}
		
	}
	
	/**
	 * Bases skipped at each end of the reference before n-mers are taken: 70 when the name
	 * contains "A-bridge", 60 for "B-bridge" or "C-bridge", otherwise 0.
	 */
	private static int getOffset(String locusExon){
		int offset = 0;
		if(locusExon.indexOf("A-bridge")>-1){
			offset = 70;
		}
		else if(locusExon.indexOf("B-bridge")>-1 || locusExon.indexOf("C-bridge")>-1 ){
			offset = 60;
		}
		
		return offset;
	}
	
	/**
	 * Plain substring search in the given orientation only; an empty map gives false.
	 */
	private static boolean findMatch(String nmer, Map<String, String> uniqueSequences){
		for(String type : uniqueSequences.keySet()){
			String sequence = uniqueSequences.get(type);
			if(sequence.indexOf(nmer)>-1){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Slides a window of nmerSize over starts offset through length-nmerSize-offset inclusive,
	 * storing 1-based positions. For example, length 300, size 30 and offset 70 give starts 70 to
	 * 200. A sequence shorter than nmerSize plus twice the offset yields an empty list. Windows
	 * containing X, repeats and windows found in other uncovered types are dropped.
	 */
	private static List<ruleset.Nmer> constructNmers(String sequence, String thisType, Map<String, String> allSequences, int nmerSize, int offset, List<String> coveredTypes){
		List<ruleset.Nmer> nMerList = new ArrayList<ruleset.Nmer>();
		List<String> nMerSeq = new ArrayList<String>();
		for(int i=offset; i<=sequence.length()-nmerSize-offset; i++){
			ruleset.Nmer nMer = new ruleset.Nmer(sequence.substring(i, i+nmerSize), i+1);
			
			//eliminate nmers that contain X
			//eliminate nmers that are found in other sequences
			if(nMer.getSequence().indexOf("X")<0
					&& !nMerSeq.contains(nMer.getSequence())
					&& ! findMatch(nMer.getSequence(), getOtherUniqueSequences(thisType, allSequences, coveredTypes))
					){
				nMerList.add(nMer);
				nMerSeq.add(nMer.getSequence());
			}
		}
		System.out.println("nMerList.size()="+nMerList.size());
		return nMerList;
	}
	
	/**
	 * Keeps each type other than thisType that is not yet covered, in the original order.
	 */
	private static Map<String, String> getOtherUniqueSequences(String thisType, Map<String, String> allSequences, List<String> coveredTypes){
		Map<String, String> otherSequences = new LinkedHashMap<String, String>();
		
		
		for(String type : allSequences.keySet()){
			if( !thisType.equals(type) && !coveredTypes.contains(type) ){
				otherSequences.put(type, allSequences.get(type));
			}
		}
		return otherSequences;
	}
	
	
	/**
	 * Inverts type-to-sequence so identical sequences share one key of comma-joined names in
	 * first-seen order, and drops "?" entries. For example, {T1:s, T2:s, T3:t} gives {"T1,T2":s,
	 * "T3":t}.
	 */
	private static Map<String, String> combineSameSequences(Map<String, String> typeSequences){
		Map<String, String> uniquenceSequences = new LinkedHashMap<String, String>();
		Map<String, String> sequenceToName = new LinkedHashMap<String, String>();
		
		for(String type : typeSequences.keySet()){
			String seq = typeSequences.get(type);
			if(seq.equals("?")) continue;
			
			if(sequenceToName.containsKey(seq)){
				String collectionName = sequenceToName.get(seq)+","+type;
				sequenceToName.put(seq, collectionName);
			}
			else{
				sequenceToName.put(seq, type);
			}
		}
		
		for(String seq : sequenceToName.keySet()){
			uniquenceSequences.put(sequenceToName.get(seq), seq);
		}
		
		return uniquenceSequences;
	}
	
	/**
	 * Each type takes the first reference name that equals it or starts with type+":", so "A*01"
	 * matches "A*01:01:01" but not "A*011:01". Types starting with DRB4*01:03 that find no match
	 * use the DRB4*01:03:01:01 entry, and other misses map to "?".
	 */
	private static Map<String, String> loadTypeSequences(List<String> typeList, Map<String, String> sequences){
		Map<String, String> typeSequences = new LinkedHashMap<String, String>();
		
		for(String type : typeList){
			for(String rulesetType : sequences.keySet()){
				if(rulesetType.startsWith(type+":") || rulesetType.equals(type)){
					typeSequences.put(type, sequences.get(rulesetType));
					System.out.println(type+" -> "+rulesetType);
					break;
				}
			}
			if(!typeSequences.containsKey(type)){
				if(type.startsWith("DRB4*01:03")){
					typeSequences.put(type, sequences.get("DRB4*01:03:01:01"));
					System.out.println(type+" -> "+"DRB4*01:03:01:01");
				}
				else{
					typeSequences.put(type, "?");
					System.out.println(type+" -> "+"?");
				}
			}
		}
		return typeSequences;
	}
	
	
	/**
	 * Keeps records whose header begins with ">"+header, naming each by the header without ">".
	 * Only the single line after the header is taken as the sequence.
	 */
	private static Map<String, String> getSequences(File fastaFile, String header){
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		
		for(int i=0; i<lines.length; i++){
			if(lines[i].trim().length()==0 || !lines[i].trim().startsWith(">"+header)) continue;
			
			String name = lines[i].trim().substring(1);
			
			String sequence = lines[i+1].trim();
			
			sequences.put(name, sequence);
		}
		return sequences;
	}
	
	/**
	 * Copies the cluster FASTA unchanged into the <locusExon> subfolder of outputDir under
	 * <sample>-<type prefix>.fa.
	 */
	private static File writeFileWithTypeName(String type, File locusFasta, File outputDir, String locusExon, String sampleName){
		File outputLocusExonDir = new File(outputDir, locusExon);
		if(!outputLocusExonDir.exists() || !outputLocusExonDir.isDirectory()){
			outputLocusExonDir.mkdirs();
		}
		
		String fileName = constructName(type, sampleName);
		
		File newFile = new File(outputLocusExonDir, fileName+".fa");
		FileManager.copyFile(locusFasta, newFile, true);
		
		return newFile;
	}
	
	/**
	 * Keeps the type only up to its first ":", so sample "s1" and type "B*07:02" give "s1-B*07".
	 */
	private static String constructName(String type, String sampleName){
		String[] items = type.split(":");
		
		return sampleName+"-"+items[0];
	}
	
	/**
	 * Picks files whose names start with the cluster folder name, "-" and the locus, and end in
	 * "fa"; listFiles returns them in no guaranteed order.
	 */
	private static List<File> getLocusFastas(File clusterDir, String locus){
		List<File> locusFastas = new ArrayList<File>();
		
		for(File file : clusterDir.listFiles()){
			if(file.getName().startsWith(clusterDir.getName()+"-"+locus) && file.getName().endsWith("fa")){
				locusFastas.add(file);
			}
		}
		
		return locusFastas;
	}
	
	
	/**
	 * Reads tab-separated lines of sample, locus, first type and second type, needing at least
	 * four fields, for the given sample only. Every DRB locus is filed under DRB1. Types
	 * containing "Not_Present" are skipped, and the second type is added only when it differs from
	 * the first, so a homozygous line yields one type.
	 */
	private static Map<String, List<String>> getSampleType(File typingFile, String sampleName){
		Map<String, List<String>> types= new LinkedHashMap<String, List<String>>();
		
		String[] lines = FileManager.readTextFile(typingFile).split("\n");
		
		for(String line : lines){
			String[] items = line.trim().split("\t");
			
			if(items.length<4) continue;
			
			String name = items[0].trim();
			
			if(!name.equals(sampleName)) continue;
			
			String locus = items[1].trim();
			
			if(locus.startsWith("DRB")) {
				locus = "DRB1";
			}
			
			// The locus key is created even if both types are then dropped, which leaves an empty
			// list.
			if(!types.containsKey(locus)) {
				types.put(locus, new ArrayList<String>());
			}
			
			//dropout
			if(items[2].trim().indexOf("Not_Present")<0) {
				types.get(locus).add(items[2].trim());
			}
			
			if(!items[2].trim().equals(items[3].trim()) && items[3].trim().indexOf("Not_Present")<0) {
				types.get(locus).add(items[3].trim());
			}
		}
		
		
		return types;
	}
	

}
