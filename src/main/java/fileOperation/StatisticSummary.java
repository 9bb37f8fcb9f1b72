package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import misc.FileManager;

public class StatisticSummary {
	//MiSeq read folder
	//Assembly folder(top) - "*-Phred"
	//Velvet folder
	//output summary
	public static void main(String[] args) throws Exception{
		//prepare input files
		//MiSeq read folder
		File fastaDir=new File(args[0]);
		//Assembly folder(top) - "*-Phred"
		File topAssemblyRoot=new File(args[1]);
		//Velvet folder
		File velvetDir=new File(args[2]);
		//output summary
		File summaryFile=new File(args[3]);
		
		//search for fasta file
		File[] fastaFiles=fastaDir.listFiles();
		// Sorting by path keeps summary rows in file-name order; listFiles gives no fixed order. A
		// missing or unreadable folder yields null and fails here.
		Arrays.sort(fastaFiles);

		StringBuilder sb=new StringBuilder();

		//one fosmid per instance
		List<Fosmid> fosmids=new ArrayList<Fosmid>();
		
		for(File fastaFile:fastaFiles){
			// Only names ending in "fa" count as reads, so ".fa" and ".fasta"-less files like
			// "xfa" both pass.
			if(!fastaFile.getName().endsWith("fa")){
				System.out.println("Skip "+fastaFile.getName());
				continue;
			}
			System.out.println(fastaFile.getName());
			//setup fosmid name and miseq feature
			Fosmid fosmid=new Fosmid();
			// The fosmid name is the part before the first dot minus its last three characters,
			// e.g. "F12_R1.fa" gives "F12".
			fosmid.setName(extractName(fastaFile.getName()));
			setMiseqFeature(fastaFile, fosmid);

			//fill in velvet
			setVelvetSize(velvetDir, fosmid);
			
			//fill in assembly
			setAssemblySize(topAssemblyRoot, fosmid);
			
			fosmids.add(fosmid);
		}
		
		generateSummary(fosmids, summaryFile);
	}
	/*
	 * Phred ACE	
	 	• Contig count ≥ 500 bp
		• Overall size
		• Length of the largest five contigs
*/
	private static void setAssemblySize(File topAssemblyRoot, Fosmid fosmid) {
		//scan
		File[] topFiles=topAssemblyRoot.listFiles();
		for(File f:topFiles){
			if(!f.getName().equals(fosmid.getName()))
				continue;
			if(!f.isDirectory())
				continue;
			//found
			File assemblyDir=new File(f,"assembly");
			//find latest version
			int latestVersion=0;
			// Ace files end in a numeric version, e.g. "F12.fasta.screen.ace.3"; work and view
			// files share the prefix and are skipped before parsing the number.
			for(File latest:assemblyDir.listFiles()){
				if(!latest.getName().startsWith(fosmid.getName()+".fasta.screen.ace."))
					continue;
				if(latest.getName().endsWith("wrk"))
					continue;
				if(latest.getName().endsWith("aview"))
					continue;
				String[] items=latest.getName().split("\\.");
				int index=Integer.valueOf(items[items.length-1]);
				if(index>latestVersion)
					latestVersion=index;
			}
			// Version 0 means no numbered ace file was found, so the Phred fields keep their
			// defaults.
			if(latestVersion==0){
				//no assembly result
				break;
			}
			File lastestAce=new File(assemblyDir,fosmid.getName()+
					".fasta.screen.ace."+latestVersion);
			setAceProperty(lastestAce, fosmid);
			// Only the first directory whose name equals the fosmid name is used.
			break;
		}
		
	}
	private static void setAceProperty(File lastestAce, Fosmid fosmid) {
		
		String[] lines=FileManager.readTextFile(lastestAce).split("\n");
		int nodeN=0;
		int size=0;
		List<Integer> sizeList=new ArrayList<Integer>();
		for(String line:lines){
			// In a "CO ContigN length reads ..." line, the third field is the contig length and
			// the fourth its read count.
			if(!line.startsWith("CO Contig"))
				continue;
			String[] items=line.trim().split("\\s+");
			// Contigs under 500 bp or with fewer than 25 reads are left out of count, total and
			// sizes.
			if(Integer.valueOf(items[2])<500)//node size
				continue;
			if(Integer.valueOf(items[3])<25)//read count
				continue;
			nodeN++;
			int t=Integer.valueOf(items[2]);//add size
			size+=t;
			sizeList.add(t);
		}
		//get sizeList
		Object[] array=sizeList.toArray();
		// Sorted ascending, then read from the end so the largest come first.
		Arrays.sort(array);
		
		String s="";
		int cc=0;
		// Builds up to five sizes largest first, each followed by "/", e.g. "2400/1800/900/";
		// empty when no contig passed.
		for(int i=sizeList.size()-1;i>=0;i--){
			s+=array[i]+"/";
			cc++;
			if(cc>=5)
				break;
		}
		fosmid.setPhredContigCount(nodeN);
		fosmid.setPhredOverallSize(size);
		fosmid.setPhredContigSizes(s);
	}
	private static void setVelvetSize(File velvetDir, Fosmid fosmid) {
		//scan
		File[] velvetFiles=velvetDir.listFiles();
		Arrays.sort(velvetFiles, new Comparator<File>(){
			public int compare(File a, File b){
				return a.getName().length()-b.getName().length();
			}
		});
		for(File f:velvetFiles){
			// The shortest-named file starting with the fosmid name and ending in "contigs.fa" is
			// used; others are ignored.
			if(!f.getName().startsWith(fosmid.getName()))
				continue;
			if(!f.getName().endsWith("contigs.fa"))
				continue;
			String[] lines=FileManager.readTextFile(f).split("\n");
			
			int size=0;
			int nodeN=0;
			for(String line:lines){
				if(!line.startsWith(">"))
					continue;
				nodeN++;
				// Headers are split on "_" and the fourth field is taken as contig length, e.g.
				// ">NODE_3_length_812_cov_9" gives 812.
				String[] items=line.split("_");
				int t=Integer.valueOf(items[3]);//length
				size+=t;
			}
			fosmid.setVelvetContigCount(nodeN);
			fosmid.setVelvetOverallSize(size);
			break;
		}
	}
	/*
	 * Fasta file(Miseq read)
		• The number of reads
	 */
	private static void setMiseqFeature(File fastaFile, Fosmid fosmid) {
		// Reads are counted by splitting on the file's first seven characters, taken as the prefix
		// every header shares.
		String s=FileManager.readTextFile(fastaFile);
		String pattern=null;
		if(s.length()>=7)
			pattern=s.substring(0,7);
		else{
			fosmid.setReadCount(0);
			return;
		}
		//get count
		int n=s.split(pattern).length-1;
		fosmid.setReadCount(n);
	}
	private static String extractName(String name) {
		String item=name.split("\\.")[0];
		// Names shorter than three characters before the first dot throw here.
		return item.substring(0,item.length()-3);
	}
/*
 	filename
 	Phred node≥500bp
 	(read count≥25)
 	Phred Overall size
 	Phred size of largest five contigs
 	Velvet node≥500bp
 	Velvet Overall size
 	MiSeq data(sequence count)
 */
	private static void generateSummary(List<Fosmid> fosmids, File summaryFile) {
		StringBuilder sb=new StringBuilder();
		sb.append("FosmidName\t");
		sb.append("PhredContigs>=500bpN>=25\t");
		sb.append("PhredOverallSize\t");
		sb.append("PhredIndivitualContigSize\t");
		sb.append("VelvetContigs>=500bp\t");
		sb.append("VelvetOverallSize\t");
		sb.append("MiSeqReadCount\n");
		//fosmids
		for(Fosmid fosmid:fosmids){
			sb.append(fosmid.getName()).append("\t");
			sb.append(fosmid.getPhredContigCount()).append("\t");
			sb.append(fosmid.getPhredOverallSize()).append("\t");
			sb.append(fosmid.getPhredContigSizes()).append("\t");
			sb.append(fosmid.getVelvetContigCount()).append("\t");
			sb.append(fosmid.getVelvetOverallSize()).append("\t");
			sb.append(fosmid.getReadCount()).append("\n");
		}
		// The last argument is passed as true on every call, in all five tools.
		FileManager.writeTextFile(summaryFile, sb.toString(),true);
	}

}
