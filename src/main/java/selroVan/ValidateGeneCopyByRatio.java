/*
 * Estimates KIR gene copy numbers from exon read counts, using 3DL3 as a control gene, and writes
 * them beside the copies already reported for each sample. Per-sample exon counts are built from a
 * count file and an n-mer ruleset. The copies and most common diploid type are then filled in from
 * a report. For each gene, each combined gene pair, and each of exons 3, 4, 5 and 9, the median
 * across samples of the per-copy 3DL3-to-gene count ratio becomes a correction factor. Each
 * sample's count is turned back into a copy estimate with that factor and written as a
 * tab-separated table whose columns follow the gene constant order.
 */
package selroVan;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class ValidateGeneCopyByRatio {
	/**
	 * Suffixes appended to gene and exon names to build the header column labels.
	 */
	static final String COPY="copy";
	static final String COUNT="count";
	static final String COPY_BY_CORRECTED_RATIO="copyBycorrectedRatio";
	static final String NO_RATIO="noRatio";
	/**
	 * Expects five paths in this order: count file, n-mer ruleset, haplotype ruleset, report,
	 * output file.
	 */
	public static void main(String[] args) throws Exception {
		File kirCountFile=new File(args[0]);
		File kirNmerRulesetFile=new File(args[1]);
		File kirHapRulesetFile=new File(args[2]);
		File kirReport=new File(args[3]);
		File output=new File(args[4]);
		validateGeneCopies(kirCountFile, kirNmerRulesetFile,kirHapRulesetFile, kirReport,output);
	}
	//orchestrator
	private static void validateGeneCopies(File kirCountFile, File kirNmerRulesetFile,File kirHapRulesetFile, File kirReport,File output){
		//read count file
		//get most common type and gene copies for each sample from the report
		//for each gene calculate the median 3DL3/gene count ratio per exon across all samples
		//for each gene calculate gene ratio/3DL3 ratio*2
		
		GeneContentRulesetTyper geneContentRulesetTyper=new GeneContentRulesetTyper(kirHapRulesetFile);
		String[] lines=FileManager.readTextFile(kirCountFile).split("\n");
		// Samples must be built and given their report copies before factors are computed, because
		// the factor steps skip samples by copy and divide by copy.
		Map<String, KirSample> samples=new HashMap<String, KirSample>();
		//each line is for a different sample, starts from 1 because 0 is title line
		for(int i=1; i<lines.length; i++){
			KirSample sample=readInGeneExonCounts(geneContentRulesetTyper,kirNmerRulesetFile,lines,i);
			// A later row with the same sample name replaces the earlier one.
			samples.put(sample.getName(),sample);
		}
		
		//read the gene copies
		readInGeneCopies(samples,kirReport);
		
		//calculate the 3DL3 correct factor for each exon
		Map<String, Map<String, Float>> geneFactor=calculateGeneFactor(samples);
		//output the copy and exon ratios 
		generateFactorOutput(samples,geneFactor,output);
		// Genes with no factor entry, such as 3DL3, are skipped; a gene whose factor map is empty
		// prints only its banner line.
		for(String gene:KirConstants.KIR_GENES){
			if(!geneFactor.containsKey(gene)){
				continue;
			}
			Map<String, Float> exonFactors=geneFactor.get(gene);
			System.out.println("--------------"+gene);
			for(String exon:exonFactors.keySet()){
				System.out.println(exon+" factor: "+exonFactors.get(exon));
			}
		}
		
		for(String gene:KirConstants.KIR_COMBINED_GENES){
			if(!geneFactor.containsKey(gene)){
				continue;
			}
			Map<String, Float> exonFactors=geneFactor.get(gene);
			System.out.println("--------------"+gene);
			for(String exon:exonFactors.keySet()){
				System.out.println(exon+" factor: "+exonFactors.get(exon));
			}
		}
	}
	
	/**
	 * Rows follow the HashMap iteration order of sample names, so sample order in the file is not
	 * fixed. Each row's cells must line up with generateHeader: both walk single genes and then
	 * combined genes, using the same exon key order from geneFactors.
	 */
	private static void generateFactorOutput(Map<String, KirSample> samples,
			Map<String, Map<String, Float>> geneFactors, File output) {
		StringBuilder builder=new StringBuilder();
		//print title
		generateHeader(geneFactors, builder);
		
		for(String sampleName: samples.keySet()){
			builder.append(sampleName).append("\t");
			// A sample with no most common type, for example one whose report row had fewer than
			// 23 columns, gets a row holding only its name.
			if(samples.get(sampleName).getMostCommonType()==null){
				builder.append("\n");
				continue;
			}
			builder.append(KirUtils.joinName(samples.get(sampleName).getMostCommonType(),true)).append("\t");
			for(String gene : KirConstants.KIR_GENES){
				outputCorrectedRatioForGene(samples, geneFactors, builder,sampleName, gene);
			}
			for(String gene : KirConstants.KIR_COMBINED_GENES){
				outputCorrectedRatioForGene(samples, geneFactors, builder,sampleName, gene);
			}
			builder.append("\n");
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}

	/**
	 * Writes the copy cell first. For 3DL3 it then writes the four raw exon counts. For other
	 * genes it writes, for each exon that has a factor, the raw count and the corrected copy; a
	 * gene with no factors gets a single "-" to match the header's placeholder.
	 */
	private static void outputCorrectedRatioForGene(
			Map<String, KirSample> samples,
			Map<String, Map<String, Float>> geneFactors, StringBuilder builder,
			String sampleName, String gene) {
		KirGeneResult geneResult=samples.get(sampleName).getGeneResult().get(gene);
		int copy=getGeneCopy(gene, samples.get(sampleName).getGeneResult());
		builder.append(copy).append("\t");
		if(gene.equals("3DL3")){
			builder.append(geneResult.getSupportingExonCounts().get("3DL3-exon3").getCount()).append("\t");
			builder.append(geneResult.getSupportingExonCounts().get("3DL3-exon4").getCount()).append("\t");
			builder.append(geneResult.getSupportingExonCounts().get("3DL3-exon5").getCount()).append("\t");
			builder.append(geneResult.getSupportingExonCounts().get("3DL3-exon9").getCount()).append("\t");
		} else{
			if(!geneFactors.containsKey(gene)||geneFactors.get(gene).size()==0){
				builder.append("-").append("\t");
			}else{
				// Exons come in insertion order (exon3, 4, 5, 9, and only those given a factor),
				// the same order generateHeader used.
				for(String exon: geneFactors.get(gene).keySet()){
					String key=gene+"-"+exon;
					// When the plain gene-exon key is absent, the first key that starts with the
					// gene and ends with the exon is used instead.
					if(!geneResult.getSupportingExonCounts().containsKey(key)){
						key=findAlternativeSite(geneResult.getSupportingExonCounts(), gene, exon);
					}
					builder.append(geneResult.getSupportingExonCounts().get(key).getCount()).append("\t");
				
					// A zero copy writes 0 in place of a ratio, so the number of cells stays the
					// same.
					if(copy==0){
						builder.append("0").append("\t");
					}else{
						float correctedCopy=correctRatio(geneResult.getSupportingExonCounts(),samples.get(sampleName).getGeneResult().get("3DL3"), exon, geneFactors.get(gene).get(exon),gene);
						DecimalFormat df=new DecimalFormat();
						// Values above 1 keep one decimal (2.46 prints 2.5), smaller ones keep two
						// (0.456 prints 0.46).
						if(correctedCopy>1){
							df.setMaximumFractionDigits(1);
						}else{
							df.setMaximumFractionDigits(2);
						}
						
						builder.append(df.format(correctedCopy)).append("\t");
					}
				}
			}
		}
	}

	/**
	 * A combined name split on "+" sums the report copies of its two parts; the plus sign is
	 * escaped because split takes a regular expression.
	 */
	private static int getGeneCopy(String gene,
			Map<String, KirGeneResult> geneResult) {
		int copy=0;
		if(Arrays.asList(KirConstants.KIR_COMBINED_GENES).contains(gene)){
			String gene1=gene.split("\\+")[0];
			String gene2=gene.split("\\+")[1];
			copy=geneResult.get(gene1).getCopy()+geneResult.get(gene2).getCopy();
		}else{
			copy=geneResult.get(gene).getCopy();
		}
		return copy;
	}

	/**
	 * Divides the gene's count by the 3DL3 count for the same exon, multiplies by the factor, then
	 * doubles it. Example: gene 300, 3DL3 200, factor 1.5 gives 300/200 × 1.5 × 2 = 4.5.
	 */
	private static float correctRatio(
			Map<String,KirGeneExonCountSummary> kirGeneExonCounts, KirGeneResult controlKirGeneResult, String exon,
			Float correctFactor, String gene) {
		String key=gene+"-"+exon;
		if(!kirGeneExonCounts.containsKey(key)){
			key=findAlternativeSite(kirGeneExonCounts, gene, exon);
		}
		int count=kirGeneExonCounts.get(key).getCount();
		int controlCount=controlKirGeneResult.getSupportingExonCounts().get("3DL3-"+exon).getCount();
		// Casting count to float before dividing keeps the quotient fractional.
		float correctedCopy=(float)count/controlCount     * correctFactor * 2;
		return correctedCopy;
	}

	/**
	 * The 3DL3 columns hold raw counts only. Each corrected-copy label embeds the factor value
	 * itself, e.g. gene-exon3-copyBycorrectedRatio(1.8).
	 */
	private static void generateHeader(
			Map<String, Map<String, Float>> geneFactors, StringBuilder builder) {
		builder.append("SamplenName").append("\t").append("MostCommon").append("\t");
		for(String gene:KirConstants.KIR_GENES){
			builder.append(gene+COPY).append("\t");
			if(gene.equals("3DL3")){
				builder.append(gene+"-exon3-count").append("\t");
				builder.append(gene+"-exon4-count").append("\t");
				builder.append(gene+"-exon5-count").append("\t");
				builder.append(gene+"-exon9-count").append("\t");
			}else{
				if(!geneFactors.containsKey(gene)||geneFactors.get(gene).size()==0){
					builder.append("NO_RATIO").append("\t");
				}else{
					for(String exon: geneFactors.get(gene).keySet()){
						builder.append(gene+"-"+exon+"-"+COUNT).append("\t");
						builder.append(gene+"-"+exon+"-"+ValidateGeneCopyByRatio.COPY_BY_CORRECTED_RATIO+"("+geneFactors.get(gene).get(exon)+")").append("\t");
					}
				}
			}
		}
		for(String gene:KirConstants.KIR_COMBINED_GENES){
			builder.append(gene+COPY).append("\t");
			if(!geneFactors.containsKey(gene)||geneFactors.get(gene).size()==0){
				builder.append("NO_RATIO").append("\t");
			}else{
				for(String exon: geneFactors.get(gene).keySet()){
					builder.append(gene+"-"+exon+"-"+COUNT).append("\t");
					builder.append(gene+"-"+exon+"-"+ValidateGeneCopyByRatio.COPY_BY_CORRECTED_RATIO+"("+geneFactors.get(gene).get(exon)+")").append("\t");
				}
			}
		}
		builder.append("\n");
	}

	/**
	 * 3DL3 is skipped because it is the control. A gene with no qualifying sample for any exon
	 * maps to an empty map, which the output and header treat as having no ratio. LinkedHashMap
	 * keeps gene order stable.
	 */
	private static Map<String, Map<String, Float>> calculateGeneFactor(
			Map<String, KirSample> samples) {
		Map<String, Map<String, Float>> geneFactor=new LinkedHashMap<String, Map<String, Float>>();
		for(String gene : KirConstants.KIR_GENES){
			if(gene.equals("3DL3")){
				continue;
			}
			Map<String, Float> exonFactors=getGeneControlRatio(samples, gene);
			geneFactor.put(gene, exonFactors);
		}
		for(String gene : KirConstants.KIR_COMBINED_GENES){
			Map<String, Float> combineGeneExonFactors=getGeneControlRatio(samples, gene);
			geneFactor.put(gene, combineGeneExonFactors);
		}
		return geneFactor;
	}

	/**
	 * An exon is added only when at least one sample contributed, so the map may hold fewer than
	 * four keys.
	 */
	private static Map<String, Float> getGeneControlRatio(
			Map<String, KirSample> samples, String gene) {
		Map<String, Float> exonFactors=new LinkedHashMap<String, Float>();
		String exon="exon3";
		getControlRatioForExon(samples, gene, exonFactors, exon);
		exon="exon4";
		getControlRatioForExon(samples, gene, exonFactors, exon);
		exon="exon5";
		getControlRatioForExon(samples, gene, exonFactors, exon);
		exon="exon9";
		getControlRatioForExon(samples, gene, exonFactors, exon);

		return exonFactors;
	}

	private static void getControlRatioForExon(Map<String, KirSample> samples,
			String gene, Map<String, Float> exonFactors, String exon) {
		if(gene.indexOf("+")>0){	//combined gene, e.g. "geneA+geneB"
			getControlRatioForCombinedGeneExon(samples, gene, exonFactors, exon);
		}else{
			getControlRatioForSingleGeneExon(samples, gene, exonFactors, exon);
		}
	}

	/**
	 * Works like the single-gene version, except that the copy used to qualify and divide is the
	 * sum of the two component genes' copies. The counts come from the combined gene's own
	 * supporting sites.
	 */
	private static void getControlRatioForCombinedGeneExon(
			Map<String, KirSample> samples, String gene,
			Map<String, Float> exonFactors, String exon) {
		float total=0;
		int divider=0;
		List<Float> values=new ArrayList<Float>();
		for(String sampleName:samples.keySet()){
			KirGeneResult geneResult=samples.get(sampleName).getGeneResult().get(gene);
			KirGeneResult controlResult=samples.get(sampleName).getGeneResult().get("3DL3");
			String gene1=gene.split("\\+")[0];
			String gene2=gene.split("\\+")[1];
			int copy=samples.get(sampleName).getGeneResult().get(gene1).getCopy()+samples.get(sampleName).getGeneResult().get(gene2).getCopy();
			// Samples where the gene pair or 3DL3 has no copies are left out, which also keeps the
			// copy divisors non-zero.
			if(copy<=0||controlResult.getCopy()<=0){
				continue;
			}
			Map<String,KirGeneExonCountSummary> geneCounts=geneResult.getSupportingExonCounts();
			Map<String,KirGeneExonCountSummary> controlCounts=controlResult.getSupportingExonCounts();
			if(geneCounts.containsKey(gene+"-"+exon)){
				int geneCount=geneCounts.get(gene+"-"+exon).getCount()/ copy ;	//remember to DIVIDE BY COPY
				int controlCount=controlCounts.get("3DL3-"+exon).getCount()/controlResult.getCopy();
				total+=((float)controlCount/geneCount);
				values.add((float)controlCount/geneCount);
				divider++;
			}else{
				String alternativeName=findAlternativeSite(geneCounts, gene, exon);
				if(alternativeName!=null){
					int geneCount=geneCounts.get(alternativeName).getCount()/ copy ;	//remember to DIVIDE BY COPY
					int controlCount=controlCounts.get("3DL3-"+exon).getCount()/controlResult.getCopy();
					total+=((float)controlCount/geneCount);
					values.add((float)controlCount/geneCount);
					divider++;
				}
			}
		}
		if(divider>0){
			// The median is taken the same way as for single genes.
			Object[] num=values.toArray();
			Arrays.sort(num);
			float average=total/divider;
			float median;
			if(values.size() %2 == 0) {    
			      median=((Float) num[values.size()/2] + (Float) num[values.size()/2 - 1])/2;
			}else{
			      median=(Float) num[values.size()/2];
			}
			exonFactors.put(exon, median);
		}
	}

	/**
	 * For each qualifying sample, the ratio is (3DL3 count / 3DL3 copy) / (gene count / gene
	 * copy), with both inner divisions done in integers. Example: 3DL3 400 over 2 copies gives
	 * 200, and gene 301 over 3 copies truncates to 100, so the ratio is 2.0.
	 */
	private static void getControlRatioForSingleGeneExon(
			Map<String, KirSample> samples, String gene,
			Map<String, Float> exonFactors, String exon) {
		float total=0;
		int divider=0;
		List<Float> values=new ArrayList<Float>();
		for(String sampleName:samples.keySet()){
			KirGeneResult geneResult=samples.get(sampleName).getGeneResult().get(gene);
			KirGeneResult controlResult=samples.get(sampleName).getGeneResult().get("3DL3");
			// Samples where the gene or 3DL3 has no copies are left out, which keeps the copy
			// divisors non-zero.
			if(geneResult.getCopy()<=0||controlResult.getCopy()<=0){
				continue;
			}
			Map<String,KirGeneExonCountSummary> geneCounts=geneResult.getSupportingExonCounts();
			Map<String,KirGeneExonCountSummary> controlCounts=controlResult.getSupportingExonCounts();
			if(geneCounts.containsKey(gene+"-"+exon)){
				int geneCount=geneCounts.get(gene+"-"+exon).getCount()/ geneResult.getCopy() ;	//remember to DIVIDE BY COPY
				int controlCount=controlCounts.get("3DL3-"+exon).getCount()/controlResult.getCopy();
				total+=((float)controlCount/geneCount);
				values.add((float)controlCount/geneCount);
				divider++;
			}else{
				// If neither the direct key nor an alternative site exists, the sample contributes
				// nothing for this exon.
				String alternativeName=findAlternativeSite(geneCounts, gene, exon);
				if(alternativeName!=null){
					int geneCount=geneCounts.get(alternativeName).getCount()/ geneResult.getCopy() ;	//remember to DIVIDE BY COPY
					int controlCount=controlCounts.get("3DL3-"+exon).getCount()/controlResult.getCopy();
					total+=((float)controlCount/geneCount);
					values.add((float)controlCount/geneCount);
					divider++;
				}
			}
		}
		// Median of the sorted ratios: four values 1.8, 2.0, 2.2, 2.4 give (2.0+2.2)/2 = 2.1, and
		// three values take the middle one. Only the median is stored.
		if(divider>0){
			Object[] num=values.toArray();
			Arrays.sort(num);
			
			float average=total/divider;
			float median;
			if(values.size() %2 == 0) { 
		      median=((Float) num[values.size()/2] + (Float) num[values.size()/2 - 1])/2;
			}else{
		      median=(Float) num[values.size()/2];
			}
			exonFactors.put(exon, median);
		}
	}

	/**
	 * Returns the first key, in the map's iteration order, that starts with the gene name and ends
	 * with the exon name, or null when none does. With several matches, the result depends on that
	 * order.
	 */
	private static String findAlternativeSite(
			Map<String, KirGeneExonCountSummary> geneCounts, String gene, String exon) {
		for(String exonName:geneCounts.keySet()){
			if(exonName.startsWith(gene)){
				if(exonName.endsWith(exon)){
					return exonName;
				}
			}
		}
		return null;
	}
	
	/**
	 * Row 0 is the header naming the gene columns; each later row is matched to a sample by its
	 * first column.
	 */
	private static void readInGeneCopies(Map<String, KirSample> samples, File kirReport) {
		String[] lines=FileManager.readTextFile(kirReport).split("\n");
		for(int i=1; i< lines.length; i++){
			String sampleName=lines[i].trim().split("\t")[0].trim();
			KirSample sample=samples.get(sampleName);
			loadData(sample, lines[i],lines[0]);
		}
	}


	/**
	 * Rows with fewer than 23 columns are ignored, which leaves the sample's type null and its
	 * copies unset. Column 4 holds the most common type, and gene copies start at column 6, named
	 * by the header.
	 */
	private static void loadData(KirSample sample, String data, String header) {
		String[] items=data.trim().split("\t");
		String[] genes=header.trim().split("\t");
		if(items.length<23){
			return;
		}
		List<KirDiploidType> mostCommonType=parseDiploidType(items[4].trim());
		sample.setMostCommonType(mostCommonType);
		for(int i=6;i<genes.length && i<items.length; i++){
			// Blank cells and the 2DS3/5 column are skipped. Every other header name is looked up
			// in the sample's gene results, and its cell is parsed with Integer.valueOf.
			if(items[i].trim().length()==0||genes[i].equals("2DS3/5")){
				continue;
			}
			sample.getGeneResult().get(genes[i]).setCopy( Integer.valueOf(items[i]));
		}
	}

	/**
	 * Splits on "/" so each alternative type becomes a KirDiploidType holding only its local name;
	 * an entry with no slash yields one type.
	 */
	private static List<KirDiploidType> parseDiploidType(String entry) {
		String[] items=entry.split("/");
		List<KirDiploidType> dTypes=new ArrayList<KirDiploidType>();
		for(String item:items){
			KirDiploidType dType=new KirDiploidType();
			dType.setLocalName(item);
			dTypes.add(dType);
		}
		return dTypes;
	}

	/**
	 * Builds one sample from count-file row i, using row 0 as the header for readInCount. The
	 * ruleset file is parsed again on each call. Counts are read into the freshly parsed list
	 * before the count points are calculated and then summarized per gene exon.
	 */
	public static KirSample readInGeneExonCounts(GeneContentRulesetTyper geneContentRulesetTyper, 
			File kirRulesetFile, String[] lines, int i) {
		List<KirCount> kirCounts=NmerRulesetParser.readInNmerRulesetFile(kirRulesetFile);
		List<KirGeneExonCountPoint> kirCountsPoints= NmerRulesetParser.correlateCountPositions(kirCounts);
		//get sample name
		String sampleName=lines[i].trim().split("\t")[0].trim();		//first column in count file is sample name
		
		KirUtils.readInCount(lines[0].trim(), lines[i].trim(), kirCounts);
		
		//convert number counts to summarized count
		KirUtils.calculateCountPoint(kirCountsPoints);
		
		List<KirGeneExonCountSummary> geneExonSummaries=KirUtils.summarizeCountPoints(kirCountsPoints);
		
		//collect counts for each gene type
		Map<String,KirGeneResult> KirGeneResults=collectCounts( geneExonSummaries);
		
		KirSample sample=new KirSample();
		sample.setName(sampleName);
		sample.setGeneResult(KirGeneResults);
		
		System.out.println("--------------"+sampleName);
		return sample;
	}
	
	/**
	 * Creates a result for every single and combined gene, in constant order, holding its
	 * supporting exon counts; the last argument to collectSupportingSites is true only for
	 * combined genes. Copies are not set here; loadData fills them in later.
	 */
	public static Map<String,KirGeneResult> collectCounts(List<KirGeneExonCountSummary> geneExonSummaries){
		Map<String,KirGeneResult> results=new LinkedHashMap<String,KirGeneResult>();
		for(String gene:KirConstants.KIR_GENES){
			KirGeneResult result=new KirGeneResult();
			result.setGeneName(gene);
			Map<String,KirGeneExonCountSummary> supportingsExons=KirUtils.collectSupportingSites(geneExonSummaries,gene,false);
			result.setSupportingExonCounts(supportingsExons);
			results.put(gene,result);
		}
		for(String gene:KirConstants.KIR_COMBINED_GENES){
			KirGeneResult result=new KirGeneResult();
			result.setGeneName(gene);
			Map<String,KirGeneExonCountSummary> supportingsExons=KirUtils.collectSupportingSites(geneExonSummaries,gene,true);
			result.setSupportingExonCounts(supportingsExons);
			results.put(gene,result);
		}
		
		//print the supporting exon counts of each gene
		for(String gene:KirConstants.KIR_GENES){
			KirGeneResult result=results.get(gene);
			System.out.println(gene+ " count: ");
			for(String name:result.getSupportingExonCounts().keySet()){
				System.out.println("\t"+name+" "+result.getSupportingExonCounts().get(name).getCount());
			}
		}
		for(String gene:KirConstants.KIR_COMBINED_GENES){
			KirGeneResult result=results.get(gene);
			System.out.println(gene+ " count: ");
			for(String name:result.getSupportingExonCounts().keySet()){
				System.out.println("\t"+name+" "+result.getSupportingExonCounts().get(name).getCount());
			}
		}
		
		
		return results;
	}

}
