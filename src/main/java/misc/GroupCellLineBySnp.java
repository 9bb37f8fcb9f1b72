package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * snp of amplicon of each cell line
 *
 *
 */
public class GroupCellLineBySnp {
//	stej1-chr14-21682342-21696486_amplicon_00262.txt
	
//	chrM	C	C	C	C	C	C	C	C	C	C	C	C	C	C	C	C	C	C	C	A	A	A	A	G	G	G	G	A	A	A	A	A	G
//	2393-2393:24	41-41:39	92-92:46	110-110:20	126-126:22	150-150:36	211-211:42	215-215:42	231-231:42	239-239:42	243-243:42	263-263:47	263+1-263+1:7	268-268:44	269-269:42	269-269:7	270-270:43	271-271:42	272-272:42	301-301:36	301-301:49	310-310:31	310-310:28	371-371:31	371-371:19	386-386:15	386-386:21	393-393:43	393-393:47	397-397:35	397-397:28	397-397:27
//	stej1	N	N(1095)	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	A/G(28)	A/G(28)	C	C	C	C
//	stej2	N	N(1095)	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	A/G(25)	A	C(29)	C(29)	C(29)	C(29)
//	stej3	N	N(1095)	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	N	A/G(26)	A/G	C(27)	C(27)	C(27)	C(27)
	
	private static int VARIATION_LIMIT=2;
	/**
	 * Not used in the code shown.
	 */
	private static int GROUP_NUMBER=4;
	/**
	 * Header columns whose quality, the number after ':', is below this are left out of the
	 * comparison.
	 */
	private static int SNP_MIN_QUALITY=30;
	
	public static void main(String[] args) throws Exception{
		File ampliconList=new File(args[0]);
		File snpOutputDir=new File(args[1]);
		File cellLineFile=new File(args[2]);	//one cell line per line
		
		CompareNote note=null;
		
		String[] amplicons=FileManager.readTextFile(ampliconList).split("\n");
		Map<String, List> majorSnpMap=getCommonSnpPositionList(amplicons,snpOutputDir);
		
		String[] cellLines=FileManager.readTextFile(cellLineFile).split("\n");
		String cellLine1=cellLines[0];
		System.out.println(cellLine1);
		// The comparator orders notes through CompareNote; notes it judges equal collapse into one
		// in the set.
		TreeSet<CompareNote> treeSet=new TreeSet<CompareNote>(new CompareNote("header", 0, 0));
		// Index 0 is the reference line, so it is also compared with itself.
		for(int i=0;i<cellLines.length;i++){
			 note=compareSnps(cellLine1,cellLines[i],majorSnpMap,snpOutputDir);
			 treeSet.add(note);
		}
		for(CompareNote compareNote:treeSet){
			System.out.println(compareNote.getCellLine()+"\t"+compareNote.getMatchCount()+"\t"+compareNote.getMismatchCount());
		}
		
		
		
		
		
	}
	
	private static CompareNote compareSnps(String cellLine1,String cellLine2,Map<String, List> majorSnpMap,File snpOutputDir){
		CompareNote compareNote=new CompareNote(cellLine2,0,0);
		List<Integer> posList=null;
		String[] data=null;
		String[] data1=null;
		String[] data2=null;
		int matchScore=0;
		int misMatchScore=0;
		char read1=0;
		char read2=0;
		char read3=0;
		char read4=0;
		String call1=null;
		String call2=null;
		// Only amplicons that passed the header and row-count checks appear in the map, so other
		// files are never read here.
		for(String amplicon:majorSnpMap.keySet()){
			posList=majorSnpMap.get(amplicon);
			data=FileManager.readTextFile(new File(snpOutputDir,amplicon+".txt")).split("\n");
			data1=getDataByCellLine(data,cellLine1);
			data2=getDataByCellLine(data,cellLine2);
			if(data1==null||data2==null)System.out.println("no cell line info "+cellLine1+" or "+cellLine2+" in "+amplicon);
			else{
				for(int pos:posList){
					call1=data1[pos];
					call2=data2[pos];

					read1=call1.charAt(0);
					read2=call2.charAt(0);
					// Positions where either call starts with 'N' or '?' add to no score.
					if(read1=='N'||read1=='?'||read2=='N'||read2=='?')continue;
					
					// The second allele of "X/Y" is at char 2, and a plain call counts as
					// homozygous.
					if(call1.indexOf("/")>0)read3=call1.charAt(2);
					else read3=call1.charAt(0);
					
					if(call2.indexOf("/")>0)read4=call2.charAt(2);
					else read4=call2.charAt(0);
					
					// Each position is worth 2 points split between match and mismatch. Example:
					// A/G against A/A gives 1 and 1.
					if((read1==read2&&read3==read4)||(read1==read4&&read3==read2)) {
						matchScore+=2;
					}
					else if(read1==read2||read1==read4||read3==read4||read3==read2){
						matchScore++;misMatchScore++;
					}
					else{ 
						misMatchScore+=2; 
					}
				}
				
			}
		}
		compareNote.setMatchCount(matchScore);
		compareNote.setMismatchCount(misMatchScore);
		return compareNote;
		
	}
	private static String[] getDataByCellLine(String[]data,String cellLine){
		String[] ret=null;
		for(String info:data){
			// The first whitespace token is the cell line name, and the first row whose name
			// matches wins.
			ret=info.split("\\s+");
			if(ret[0].equals(cellLine))
				return ret;
		}
		return null;
	}
	private static Map<String, List> getCommonSnpPositionList(
			String[] amplicons,File snpOutputDir) {
		File snpFile=null;
		String[] data=null;
		String[] header=null;
		String[] snps=null;
		List<Integer> posList=null;
		
		int totalCount=0;
		
		Map<String, List> majorSnpMap=new HashMap<String, List>();
		for(String amplicon:amplicons){
			System.out.println(amplicon);
			snpFile=new File(snpOutputDir,amplicon+".txt");
			data=FileManager.readTextFile(snpFile).split("\n");
			
			header=data[0].split("\\s+");
			// Needs at least one SNP column and more than the three header lines.
			if(header.length>1&&data.length>3){
				posList=new ArrayList<Integer>();
				for(int col=1;col<header.length;col++){	//skip first column
					// Header cells look like "pos-pos:quality", so a cell without ':' throws here.
					final int quality=new Integer(header[col].split(":")[1]);
					if(quality<SNP_MIN_QUALITY)continue;
					if(!isRareSnp(data,col))posList.add(col);
				}
				majorSnpMap.put(amplicon, posList);
				totalCount+=posList.size();
			}
			
		}
		System.out.println("total common snp "+totalCount);
		return majorSnpMap;
		
		
	}
	private static boolean isRareSnp(String[] data,int pos){
		String[] snps=null;
		String call=null;
		String read1=null;
		String read2=null;
		Map<String,Integer> countMap=new HashMap<String,Integer>();
		// The allele count is taken across all cell-line rows for this column, and any "(depth)"
		// suffix is removed first.
		for (int i = 3; i < data.length; i++) {//skip first 3 line
			call=data[i].split("\\s+")[pos].trim();
				
			if(call.indexOf("(")>0)call=call.split("\\(")[0];
			read1=String.valueOf(call.charAt(0));
			if(read1.equals("N")||read1.equals("?"))continue;
			
			if(!countMap.containsKey(read1))countMap.put(read1, 0);
			countMap.put(read1, countMap.get(read1)+1);
			if(call.indexOf("/")>0){
				read2=String.valueOf(call.charAt(2));
				if(!countMap.containsKey(read2))countMap.put(read2, 0);
				countMap.put(read2, countMap.get(read2)+1);
			}
		}
		int maxCount=0;
		String maxRead=null;
		Integer count=0;
		for(String read:countMap.keySet()){
			count=countMap.get(read);
			if(count>maxCount){
				maxCount=count;
				maxRead=read;
			}
		}
		// A column counts as common if any allele other than the top one reaches VARIATION_LIMIT.
		// Ties for the top pick the first key reached in the map.
		for(String read:countMap.keySet()){
			if(read.equals(maxRead))continue;
			if(countMap.get(read)>=VARIATION_LIMIT)
				return false;
		}
		System.out.println("rare snp "+pos);
		return true;
	}

}
