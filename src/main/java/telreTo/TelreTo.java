/*
 * Files each read pair under the destinations of the first n-mer rule, in list order, that occurs
 * in either read near the rule's position. Pairs matching no rule are dropped, and each group is
 * written as a shuffled paired FASTA. revComp is also used by SeparateByType.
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

import ruleset.Nmer;

public class TelreTo {	
	
	/**
	 * Number of bases either side of a rule's position within which a hit still counts.
	 */
	private static int BUFFER_SIZE = 40;
	
	
	public static void doNmerClustering(List<RawReadPair> readPairList, List<Nmer> nmerList, File outputDir, String outputNameBase) throws IOException{
		Map<String, List<RawReadPair>> destMap = new LinkedHashMap<String, List<RawReadPair>>();
		int count = 0;
		for(RawReadPair pair : readPairList){
			
			String sequenceA = pair.sequences[0];
			String sequenceB = pair.sequences[1];
			
			OUTER:for(Nmer nmer : nmerList){
				String targetNmer = nmer.getSequence();
				// Rules marked "R" are searched as their reverse complement.
				if(nmer.getDirection().equals("R")) targetNmer = revComp(targetNmer);
				//check if we have recognition.
				
				if( sequenceA.indexOf(targetNmer)>-1 && withinRange(sequenceA.indexOf(targetNmer), nmer.getPosition()) ){
					addToDestMap(nmer.getDestination(), destMap, pair);
					count++;
					break OUTER;
				}
				
				if( sequenceB.indexOf(targetNmer)>-1 && withinRange(sequenceB.indexOf(targetNmer), nmer.getPosition()) ){
					addToDestMap(nmer.getDestination(), destMap, pair);
					
					count++;
					break OUTER;
				}
				
			}
		}
		
		
		System.out.println("Total read pairs="+readPairList.size());
		System.out.println("Number of pairs clustered="+count);
		for(String exon : destMap.keySet()){
			System.out.println("\t"+exon+" "+destMap.get(exon).size());
		}
		
		writeToFile(destMap, outputDir, outputNameBase);
	}
	
	
	private static void writeToFile(Map<String, List<RawReadPair>> destMap, File outputDir, String outputNameBase) throws IOException {
		
		File clusterFastaDir = new File(outputDir, outputNameBase);
		if(!clusterFastaDir.exists()){
			clusterFastaDir.mkdirs();
		}
		
		for(String locus : destMap.keySet()){
			// For example, base "s1" and key "A-2" give "s1-A-exon2.fa".
			File fastaFile = new File(clusterFastaDir, outputNameBase+"-"+renameLocusExon(locus)+".fa");
			
			BufferedWriter writer = new BufferedWriter(new FileWriter(fastaFile));
			List<RawReadPair> readPairList = destMap.get(locus);
			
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
	 * Splits on "-" and inserts "bridge" when the second part is 23 or 45, and "exon" otherwise,
	 * so "B-45" becomes "B-bridge45". A key without "-" throws ArrayIndexOutOfBoundsException.
	 */
	public static String renameLocusExon(String locusExon){
		String[] items = locusExon.split("-");
		String fix = "exon";
		if(items[1].equals("23")){
			fix = "bridge";
		}
		else if(items[1].equals("45")){
			fix = "bridge";
		}
		
		return items[0]+"-"+fix+items[1];
	}
	
	private static void addToDestMap(List<String> destinations, Map<String, List<RawReadPair>> destMap, RawReadPair pair){
		for(String dest : destinations){
			if(!destMap.containsKey(dest)){
				destMap.put(dest, new ArrayList<RawReadPair>());
			}
			destMap.get(dest).add(pair);
		}
	}
	
	/**
	 * Accepts hits up to BUFFER_SIZE away, inclusive: with target 100, hits 60 through 140 pass.
	 */
	private static boolean withinRange(int hit, int targetPosition){
		if(hit==targetPosition) return true;
		if(hit>targetPosition && hit<=targetPosition+BUFFER_SIZE) return true;
		if(hit<targetPosition && hit>=targetPosition-BUFFER_SIZE) return true;
		
		return false;
	}
	
	public static String revComp(String seq){
		// Swaps A/T and C/G through the temporary letters B and D, then reverses, so "AACG"
		// becomes "CGTT"; lowercase letters pass through unchanged.
		String revcomp = new StringBuilder(seq.replace('A', 'B').replace('T', 'A').replace('B', 'T').replace('C', 'D').replace('G', 'C').replace('D', 'G'))
				.reverse().toString();
		
		return revcomp;
	}
}
