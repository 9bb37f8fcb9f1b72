/*
 * Adds the intron bases that border each exon to the allele sequences in FASTA files. First it
 * scans the intron FASTA files. For each locus and intron number, it records the alleles whose
 * intron does not start with GT (or **) and end with AG (or **). Every other allele gets the
 * default AG before an exon and GT after it. Each ruleset file is then routed by its locus and
 * region name to one padding method, which rebuilds every record and writes it under the same file
 * name in the output directory. The recorded map is built once and only read after that.
 */
package fenreTix;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class padEnd {
	/**
	 * Expects three directory arguments in order: ruleset FASTA files, intron FASTA files, output
	 * directory. Only ruleset names ending in "fa" are processed; other files are skipped.
	 */
	public static void main(String[] args) throws Exception{
		File rulesetDir = new File(args[0]);
		File intronDir = new File(args[1]);
		File outputDir = new File(args[2]);
		
		// The intron scan has to run before the loop, because every padding method looks up
		// boundaries in this map.
		Map<String,Map<Integer,Map<String,IntronBoundary>>> specialAlleles = recordSpecialAllele(intronDir);
		// If args[0] is not a directory, listFiles returns null and the loop throws a
		// NullPointerException.
		File[] files = rulesetDir.listFiles();
		for (File file:files){
			if (file.getName().endsWith("fa")){
				System.out.println("----work on "+file.getName());
				workOnePadding(file,specialAlleles,outputDir);
			}
		}
	}
	
	/**
	 * Builds a map from locus to intron number to allele name to boundary, holding only alleles
	 * with irregular intron ends. It reads files named like "A-intron2.fa": the locus comes before
	 * the first '-' and "intron" appears after position 0.
	 */
	private static Map<String,Map<Integer,Map<String,IntronBoundary>>> recordSpecialAllele(File intronDir){
		File[] allFiles = intronDir.listFiles();
		Map<String,Map<Integer,Map<String,IntronBoundary>>> specialAlleles = new LinkedHashMap<String,Map<Integer,Map<String,IntronBoundary>>>();
		for (File file:allFiles){
			// indexOf > 0 skips names without "intron" and also names that start with it.
			if (file.getName().indexOf("intron")>0){
				String locusName = file.getName().split("-")[0];
				if (locusName.equals("S") || locusName.equals("T")){
					continue;
				}
				// The key is the intron number, read from the single character four from the end.
				// For "A-intron2.fa" (length 12), charAt(8) is '2'. A non-digit there throws
				// NumberFormatException, and a two-digit number keeps only its last digit.
				Integer exonNumber = new Integer(file.getName().charAt(file.getName().length()-4)+"");
				if (!specialAlleles.containsKey(locusName)){
					specialAlleles.put(locusName, new LinkedHashMap<Integer,Map<String,IntronBoundary>>());
				}
				// A second file with the same locus and number replaces the earlier entry instead
				// of merging with it.
				specialAlleles.get(locusName).put(exonNumber, new LinkedHashMap<String,IntronBoundary>());
				Map<String,String> seq = Tools.getSequences(file);
				for (String type:seq.keySet()){
					String start="";
					String end="";
					// Sequences shorter than two bases get ".." at both ends. That never matches
					// the regular pattern, so such alleles are always recorded.
					if (seq.get(type).length()<2){
						start = "..";
						end = "..";
					}else{
						// For "GTAC...CCAG", start is "GT" and end is "AG", so the allele counts
						// as regular and is not stored.
						start = seq.get(type).substring(0,2);
						end = seq.get(type).substring(seq.get(type).length()-2,seq.get(type).length());
					}
					
					boolean cond = false;
					// For DQB1 intron 4 only the first two bases are tested. An allele starting
					// with GT is left unrecorded whatever its last two bases are.
					if (locusName.equals("DQB1")&&exonNumber==4){
						if (start.equals("GT")||start.equals("**")){
							// exception for ignore
						}else{
							cond = true;
							System.out.println(type+" intron"+exonNumber+" "+start+" "+end);
						}
					}else{
						// "**" at either end counts as regular, so such alleles fall back to the
						// default bases when padding.
						if ((start.equals("GT")||start.equals("**"))&&(end.equals("AG")||end.equals("**"))){
							// normal condition, ignore
						}else{
							cond = true;
							System.out.println(type+" intron"+exonNumber+" "+start+" "+end);	
						}
					}
					// Only irregular alleles are stored, so the map for a file may stay empty.
					if (cond==true){
						IntronBoundary intronBoundary = new IntronBoundary(start,end);
						specialAlleles.get(locusName).get(exonNumber).put(type,intronBoundary);
					}
				}
			}
		}
		return specialAlleles;
	}
	
	/**
	 * Branch order decides the method. MIC bridge45 is matched before the general bridge23 test,
	 * and exon1 for any locus pads only the end. For example, "B-exon2.fa" goes to
	 * padBeginningAndEnd.
	 */
	private static void workOnePadding(File file,Map<String,Map<Integer,Map<String,IntronBoundary>>> specialAlleles,File outputDir){
		String[] genesCI = {"A","B","C"};
		String[] genesCIIg1 = {"DPA1","DQA1"};
		String[] genesCIIg2 = {"DPB1","DQB1","DRB1"};
		String[] genesMIC = {"MICA","MICB"};
		String[] subTargetsCI = {"exon2","exon3","exon4","exon5"};
		String[] subTargetsCIIg1 = {"exon2","exon3"};
		String[] subTargetsCIIg2 = {"exon2","exon3","exon4"};
		String[] subTargetsMIC = {"exon2","exon3","exon4","exon5"};
		
		String locusName = file.getName().split("-")[0];
		// A name without '-' throws ArrayIndexOutOfBoundsException here. For "A-exon2.fa" the
		// region is "exon2".
		String region = file.getName().split("-")[1].replace(".fa", "");
		
		if (Arrays.asList(genesCI).contains(locusName) && Arrays.asList(subTargetsCI).contains(region)){
			// padding beginning and ending
			padBeginningAndEnd(file,specialAlleles,locusName,region,new File(outputDir,file.getName()));
		}else if (Arrays.asList(genesCIIg1).contains(locusName) && Arrays.asList(subTargetsCIIg1).contains(region)){
			// padding beginning and ending
			padBeginningAndEnd(file,specialAlleles,locusName,region,new File(outputDir,file.getName()));
		}else if (Arrays.asList(genesCIIg2).contains(locusName) && Arrays.asList(subTargetsCIIg2).contains(region)){
			// padding beginning and ending
			padBeginningAndEnd(file,specialAlleles,locusName,region,new File(outputDir,file.getName()));
		}else if (Arrays.asList(genesMIC).contains(locusName) && Arrays.asList(subTargetsMIC).contains(region)){
			// padding beginning and ending
			padBeginningAndEnd(file,specialAlleles,locusName,region,new File(outputDir,file.getName()));
		}else if (region.equals("exon1")){
			// only pad at end
			padStartExon(file,specialAlleles,locusName,region,new File(outputDir,file.getName()));	
		}else if (Arrays.asList(genesMIC).contains(locusName) && region.equals("bridge45")){
			// special case for MIC
			padMiddleSingleEnd(file,specialAlleles,locusName,region,new File(outputDir,file.getName()));
		}else if (region.equals("bridge23")){
			// Any locus reaching this branch is padded on both sides of the separator using intron
			// 2.
			padMiddleBothEnd(file,specialAlleles,locusName,region,new File(outputDir,file.getName()));
		}else if (Arrays.asList(genesCI).contains(locusName) && region.equals("exon67")){
			// The region is handled as exon 6, a separator, then exon 7. It needs intron 5's end
			// before exon 6 and intron 6's bases around the separator.
			padBeginningAndMiddleBothEnd(file,specialAlleles,locusName,region,new File(outputDir,file.getName()));
		}else if (Arrays.asList(genesMIC).contains(locusName) && region.equals("exon6")){
			// only pad at beginning
			padEndExon(file,specialAlleles,locusName,region,new File(outputDir,file.getName()));
		}else if (Arrays.asList(genesCIIg1).contains(locusName) && region.equals("exon4")){
			// only pad at beginning
			padEndExon(file,specialAlleles,locusName,region,new File(outputDir,file.getName()));
		}else{
			// Unmatched names are only reported, and no output file is written for them.
			System.out.println("??? How to padding for "+file.getName());
		}
	}
	
	/**
	 * For a final exon N, prepends the ending bases recorded for intron N-1 (default AG) and
	 * appends nothing. DPA1-exon4, for example, uses intron 3.
	 */
	private static void padEndExon(File input,Map<String,Map<Integer,Map<String,IntronBoundary>>> specialAlleles,String locusName,String region,File output){
		System.out.println("padEndExon for "+locusName+"-"+region);
		
		Map<String,String> sequences = Tools.getSequences(input);
		Integer exonNumber = new Integer(region.replace("exon", ""));
		Integer intronNumber = exonNumber-1;
		StringBuilder builder = new StringBuilder();
		for (String name:sequences.keySet()){
			builder.append(">"+name+"\n");
			
			
			// The locus is the header text before the first '*'. The full header must equal the
			// allele name from the intron file for a recorded boundary to apply.
			String thisLocusName = name.split("\\*")[0];
			if (!specialAlleles.containsKey(thisLocusName) ||
					!specialAlleles.get(thisLocusName).containsKey(intronNumber)){
				System.out.println("no record for intron "+intronNumber);
			}
			// The missing-record check above only prints; if the locus or intron is absent, this
			// lookup returns an empty map, so the default bases below are used.
			Map<String,IntronBoundary> boundaries = boundariesOf(specialAlleles,thisLocusName,intronNumber);
			// The default is used whenever the allele was not recorded as irregular.
			String prepend = "AG";
			if (boundaries.containsKey(name)){
				prepend = boundaries.get(name).getEndingBases();
			}
			builder.append(prepend+sequences.get(name)+"\n");
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}
	
	/**
	 * Uses the first digit of "45", which is intron 4. The intron's ending bases (default AG) are
	 * inserted after every non-overlapping run of ten X, so only the side after the separator is
	 * padded.
	 */
	private static void padMiddleSingleEnd(File input,Map<String,Map<Integer,Map<String,IntronBoundary>>> specialAlleles,String locusName,String region,File output){
		System.out.println("padMiddleSingleEnd for "+locusName+"-"+region);
		
		Map<String,String> sequences = Tools.getSequences(input);
		String combinedNumber = region.replace("exon", "").replace("bridge","");
		Integer intronNumber = new Integer(combinedNumber.substring(0,1));

		StringBuilder builder = new StringBuilder();
		for (String name:sequences.keySet()){
			builder.append(">"+name+"\n");
			
			
			String thisLocusName = name.split("\\*")[0];
			if (!specialAlleles.containsKey(thisLocusName) ||
					!specialAlleles.get(thisLocusName).containsKey(intronNumber)){
				System.out.println("no record for intron "+intronNumber);
			}
			Map<String,IntronBoundary> boundaries = boundariesOf(specialAlleles,thisLocusName,intronNumber);
			String right = "AG";
			if (boundaries.containsKey(name)){
				right = boundaries.get(name).getEndingBases();
			}
			String newSeparator = "XXXXXXXXXX"+right;
			// replaceAll takes a regex, but ten literal X contain no metacharacters. In the
			// replacement only '$' and '\' are special, so bases, '.' and '*' are copied
			// literally.
			builder.append(sequences.get(name).replaceAll("XXXXXXXXXX", newSeparator)+"\n");
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}
	
	/**
	 * For "exon67", combinedNumber is "67". Intron 6 supplies the bases around the separator, and
	 * intron 5 supplies the prefix.
	 */
	private static void padBeginningAndMiddleBothEnd(File input,Map<String,Map<Integer,Map<String,IntronBoundary>>> specialAlleles,String locusName,String region,File output){
		System.out.println("padBeginningAndMiddleBothEnd for "+locusName+"-"+region);
		
		Map<String,String> sequences = Tools.getSequences(input);
		String combinedNumber = region.replace("exon", "").replace("bridge","");
		Integer intronNumber = new Integer(combinedNumber.substring(0,1));
		// Despite its name, this holds the preceding intron number (5 for exon67) and is used only
		// as an intron key.
		Integer exonNumber = intronNumber-1;
		StringBuilder builder = new StringBuilder();
		for (String name:sequences.keySet()){
			builder.append(">"+name+"\n");
			
			
			String thisLocusName = name.split("\\*")[0];
			if (!specialAlleles.containsKey(thisLocusName) ||
					!specialAlleles.get(thisLocusName).containsKey(intronNumber) ||
					!specialAlleles.get(thisLocusName).containsKey(exonNumber)){
				System.out.println("no record for intron "+intronNumber+" or "+exonNumber);
			}
			Map<String,IntronBoundary> boundaries = boundariesOf(specialAlleles,thisLocusName,intronNumber);
			Map<String,IntronBoundary> previousBoundaries = boundariesOf(specialAlleles,thisLocusName,exonNumber);
			String start = "AG";
			String left = "GT";
			String right = "AG";
			if (boundaries.containsKey(name)){
				left = boundaries.get(name).getBeginningBases();
				right = boundaries.get(name).getEndingBases();
			}
			if (previousBoundaries.containsKey(name)){
				start = previousBoundaries.get(name).getEndingBases();
			}
			
			String newSeparator = left+"XXXXXXXXXX"+right;
			// With defaults, "ACXXXXXXXXXXTG" becomes "AGACGTXXXXXXXXXXAGTG": the prefix AG, then
			// GT before the separator and AG after it.
			builder.append(start+sequences.get(name).replaceAll("XXXXXXXXXX", newSeparator)+"\n");
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}
	
	/**
	 * For bridge23, intron 2's beginning bases go before each ten-X run and its ending bases go
	 * after it, with defaults GT and AG. Nothing is added at the sequence ends.
	 */
	private static void padMiddleBothEnd(File input,Map<String,Map<Integer,Map<String,IntronBoundary>>> specialAlleles,String locusName,String region,File output){
		System.out.println("padMiddleBothEnd for "+locusName+"-"+region);
		
		Map<String,String> sequences = Tools.getSequences(input);
		String combinedNumber = region.replace("exon", "").replace("bridge","");
		Integer intronNumber = new Integer(combinedNumber.substring(0,1));
		
		StringBuilder builder = new StringBuilder();
		for (String name:sequences.keySet()){
			builder.append(">"+name+"\n");
			
			
			String thisLocusName = name.split("\\*")[0];
			if (!specialAlleles.containsKey(thisLocusName) ||
					!specialAlleles.get(thisLocusName).containsKey(intronNumber)){
				System.out.println("no record for intron "+intronNumber);
			}
			Map<String,IntronBoundary> boundaries = boundariesOf(specialAlleles,thisLocusName,intronNumber);
			String left = "GT";
			String right = "AG";
			if (boundaries.containsKey(name)){
				left = boundaries.get(name).getBeginningBases();
				right = boundaries.get(name).getEndingBases();
			}
			String newSeparator = left+"XXXXXXXXXX"+right;
			builder.append(sequences.get(name).replaceAll("XXXXXXXXXX", newSeparator)+"\n");
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}

	/**
	 * For exon1 only the following intron matters. Its beginning bases (default GT) are appended
	 * and nothing is prepended.
	 */
	private static void padStartExon(File input,Map<String,Map<Integer,Map<String,IntronBoundary>>> specialAlleles,String locusName,String region,File output){
		System.out.println("padOnlyAtEnd for "+locusName+"-"+region);
		
		Map<String,String> sequences = Tools.getSequences(input);
		Integer exonNumber = new Integer(region.replace("exon", ""));
		// The intron after exon N shares number N, so exon1 uses intron 1.
		Integer intronNumber = exonNumber;
		StringBuilder builder = new StringBuilder();
		for (String name:sequences.keySet()){
			builder.append(">"+name+"\n");
			
			
			String thisLocusName = name.split("\\*")[0];
			if (!specialAlleles.containsKey(thisLocusName) ||
					!specialAlleles.get(thisLocusName).containsKey(intronNumber)){
				System.out.println("no record for intron "+intronNumber);
			}
			Map<String,IntronBoundary> boundaries = boundariesOf(specialAlleles,thisLocusName,intronNumber);
			String postpend = "GT";
			if (boundaries.containsKey(name)){
				postpend = boundaries.get(name).getBeginningBases();
			}
			builder.append(sequences.get(name)+postpend+"\n");
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}
	
	/**
	 * For an inner exon N, prepends intron N-1's ending bases and appends intron N's beginning
	 * bases. Exon3 uses introns 2 and 3, giving "AG" + sequence + "GT" for an allele recorded in
	 * neither.
	 */
	private static void padBeginningAndEnd(File input,Map<String,Map<Integer,Map<String,IntronBoundary>>> specialAlleles,String locusName,String region,File output){
		System.out.println("paddBeginningAndEnd for "+locusName+"-"+region);
		
		Map<String,String> sequences = Tools.getSequences(input);
		Integer exonNumber = new Integer(region.replace("exon", ""));
		Integer firstIntronNumber = exonNumber-1;
		Integer secondIntronNumber = exonNumber;
		StringBuilder builder = new StringBuilder();
		for (String name:sequences.keySet()){
			builder.append(">"+name+"\n");
			
			
			String thisLocusName = name.split("\\*")[0];
			if (!specialAlleles.containsKey(thisLocusName) ||
					!specialAlleles.get(thisLocusName).containsKey(firstIntronNumber) ||
					!specialAlleles.get(thisLocusName).containsKey(secondIntronNumber)){
				System.out.println("no record for intron "+firstIntronNumber+" "+secondIntronNumber);
			}
			Map<String,IntronBoundary> firstBoundaries = boundariesOf(specialAlleles,thisLocusName,firstIntronNumber);
			Map<String,IntronBoundary> secondBoundaries = boundariesOf(specialAlleles,thisLocusName,secondIntronNumber);
			String prepend = "AG";
			String postpend = "GT";
			if (firstBoundaries.containsKey(name)){
				prepend = firstBoundaries.get(name).getEndingBases();
			}
			if (secondBoundaries.containsKey(name)){
				postpend = secondBoundaries.get(name).getBeginningBases();
			}
			builder.append(prepend+sequences.get(name)+postpend+"\n");
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}
	
	/**
	 * Returns the stored allele map for the locus and intron, or a new empty map when either key
	 * is absent. Callers can therefore call containsKey without checking for null; the stored map
	 * itself is returned, not a copy.
	 */
	private static Map<String,IntronBoundary> boundariesOf(Map<String,Map<Integer,Map<String,IntronBoundary>>> specialAlleles,String locusName,Integer intronNumber){
		if (!specialAlleles.containsKey(locusName) || !specialAlleles.get(locusName).containsKey(intronNumber)){
			return new LinkedHashMap<String,IntronBoundary>();
		}
		return specialAlleles.get(locusName).get(intronNumber);
	}
}
