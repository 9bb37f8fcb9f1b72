/*
 * Gathers per-task amplicon results from a run directory into one output directory. Each
 * subdirectory whose name starts with pblaa.tasks.laa- and holds both a consensus FASTQ and a
 * summary CSV has its FASTQ copied under a barcode-based name. Its summary rows, minus their
 * header, are appended under one fixed header in info.csv.
 */
package peldaVo;

import java.io.File;

import misc.FileManager;

public class ConsolidateRunResult {
	public static void main(String args[]) throws Exception {
		File inputDir=new File(args[0]);
		File outputDir=new File(args[1]);
		
		File[] laaDirs= inputDir.listFiles();
		StringBuilder info=new StringBuilder();
		info.append("BarcodeName,FastaName,CoarseCluster,Phase,TotalCoverage,SequenceLength,PredictedAccuracy,ConsensusConverged,NoiseSequence,IsDuplicate,DuplicateOf,IsChimera,ChimeraScore,ParentSequenceA,ParentSequenceB,CrossoverPosition");
		info.append("\n");
		for (File laaDir:laaDirs){
			if (!laaDir.isDirectory()){
				continue;
			}
			if (!laaDir.getName().startsWith("pblaa.tasks.laa-")){
				continue;
			}
			File consensusFile=new File(laaDir, "amplicon_analysis.fastq");
			File summaryFile=new File(laaDir, "amplicon_analysis_summary.csv");
			if (!consensusFile.exists() || !summaryFile.exists()){
				System.out.println("no result found "+laaDir.getName());
				continue;
			}
			String name=getBarcodeName(consensusFile);
			File fullName=new File(outputDir,"consensus."+name+"."+name+".fastq");
			FileManager.copyFile(consensusFile, fullName,true);
			System.out.println(laaDir.getName()+" -> "+fullName.getName());
			info.append(getSeqInfo(summaryFile));
		}
		FileManager.writeTextFile(new File(outputDir,"info.csv"), info.toString(), true);
	}

	private static String getSeqInfo(File summaryFile) {
		StringBuilder content=new StringBuilder();
		String[] lines=FileManager.readTextFile(summaryFile).split("\n");
		// Starts at 1 to skip each summary's own header row, since info.csv already has one.
		for (int i=1;i<lines.length;i++){
			content.append(lines[i].trim());
			content.append("\n");
		}
		return content.toString();
	}

	private static String getBarcodeName(File consensusFile) {
		String line=FileManager.readTextFile(consensusFile).split("\n")[0].trim();
		// first header line looks like "@Barcode<name>_..."
		String name=line.split("_")[0].replace("@Barcode", "");
		return name;
	}
	
}
