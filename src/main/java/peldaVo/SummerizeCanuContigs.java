/*
 * Builds a comma-separated summary with one block per FASTA file, taking the .fasta files in name
 * order. For each file it counts the reads and averages their length with
 * RemoveAmpicillin.getSequenceFromFasta. It then reads <name>.contigs.layout.tigInfo from the
 * contig directory and keeps contigs with more than MIN_CHILDREN_COUNT children. Each fosmid row
 * is followed by one indented row per kept contig.
 */
package peldaVo;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class SummerizeCanuContigs {
	/**
	 * A contig needs strictly more children than this, so a contig with exactly 5 is left out.
	 */
	static int MIN_CHILDREN_COUNT = 5;
	
	public static void main(String[] args)throws Exception{
		File demultiplexFastaDir = new File(args[0]);
		File canuContigDir = new File(args[1]);
		File outputFile = new File(args[2]);//summary
		File[] demultiplexFastas = demultiplexFastaDir.listFiles();
		// LinkedHashMap keeps the sorted file order for the summary.
		Map<String, CanuResult> canuResultsMap = new LinkedHashMap<String, CanuResult>();
		System.out.println(demultiplexFastas.length);
		Arrays.sort(demultiplexFastas);
		for(File demultiplexFasta: demultiplexFastas)
		{
			if(!demultiplexFasta.getName().endsWith("fasta"))
			{
				continue;
			}
			// For example, 'F12.fasta' gives the fosmid name 'F12'.
			String fosmidName = demultiplexFasta.getName().replace(".fasta", "");
			canuResultsMap.put(fosmidName, new CanuResult(fosmidName));
			loadInputSeqInfo(demultiplexFasta, canuResultsMap.get(fosmidName));
			loadCanuResults(canuContigDir, canuResultsMap.get(fosmidName));
		}
		FileManager.writeTextFile(outputFile, outputSummary(canuResultsMap), true);
	}

	private static String outputSummary(Map<String, CanuResult> canuResultsMap) {
		StringBuilder builder = new StringBuilder();
		builder.append("fosmid").append(",").append("demultiplexCount").append(",").append("averageSeqLen").append("\n");
		// The contig header and rows start with a tab and a comma, which leaves the first column
		// empty under the fosmid column.
		builder.append("\t,tigID").append(",").append("tigLen").append(",").append("coverage").append(",").append("numChildren").append("\n");
		for(String fosmid: canuResultsMap.keySet())
		{
			builder.append(fosmid).append(",").append(canuResultsMap.get(fosmid).getInputSeqCount()).
			append(",").append(canuResultsMap.get(fosmid).getAverageSeqLength()).append("\n");
			for(Contig contig: canuResultsMap.get(fosmid).getContigs())
			{
				builder.append("\t,").append(contig.getId()).append(",").append(contig.getLength())
				.append(",").append(contig.getCoverage()).append(",").append(contig.getChild()).append("\n");
			}
		}
		return builder.toString();
	}

	private static void loadCanuResults(File canuContigDir, CanuResult canuResult) {
		String rootName = getRootName(canuResult.getFosmidName());
		File canuContigInfoFile = new File(canuContigDir, rootName+".contigs.layout.tigInfo");
		if(canuContigInfoFile.exists())
		{
			loadCanuContigInfo(canuResult, canuContigInfoFile);
		}
		else
		{
			// A missing tigInfo file leaves the fosmid in the summary with its counts but no
			// contig rows.
			System.out.println("No output for " + rootName);
		}
	}

	private static void loadCanuContigInfo(CanuResult canuResult, File canuContigInfoFile) {
		String[] lines = FileManager.readTextFile(canuContigInfoFile).split("\n");
		// Starts at 1 to skip the header line; fields 0, 1, 2 and 7 give the id, length, coverage
		// and child count.
		for(int i=1;i<lines.length;i++)
		{
			String[] fields = lines[i].split("\\s+");
			int count = Integer.valueOf(fields[7].trim());
			if(count>MIN_CHILDREN_COUNT)
			{
				Contig contig = new Contig();
				contig.setId(fields[0].trim());
				contig.setLength(Integer.valueOf(fields[1].trim()));
				contig.setCoverage(Double.valueOf(fields[2].trim()));
				contig.setChild(Integer.valueOf(fields[7].trim()));
				canuResult.getContigs().add(contig);
			}
		}
		
	}

	private static String getRootName(String fosmidName) {
		return fosmidName;
	}

	private static void loadInputSeqInfo(File demultiplexFasta, CanuResult canuResult) {
		Map<String, String> sequenceMap = new HashMap<String, String>();
		Map<String, String> nameIdMap = new HashMap<String, String>();
		// Uses the same header parsing, so a repeated read name is counted once and a header
		// without a second token throws.
		RemoveAmpicillin.getSequenceFromFasta(demultiplexFasta, sequenceMap, nameIdMap);
		canuResult.setInputSeqCount(sequenceMap.size());
		canuResult.setAverageSeqLength(getAverageSeqLength(sequenceMap));
		
	}

	private static int getAverageSeqLength(Map<String, String> sequenceMap) {
		int total = 0;
		for(String seq: sequenceMap.values())
		{
			total+=seq.length();
		}
		// Integer average, truncated. An empty FASTA gives 0, and a total above
		// Integer.MAX_VALUE overflows.
		if(sequenceMap.isEmpty())
		{
			return 0;
		}
		return total/sequenceMap.size();
	}
}
