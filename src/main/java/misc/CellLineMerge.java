/*
 * Merges per-chromatogram SNP calls into one call per cell line and backbone position, then writes
 * them as a table. MergeCellLine drives the steps in a fixed order: load the fasta and quality
 * dictionaries, collect cell-line names from the chromatogram names, read the raw file into
 * chrToClMap and posList, pick the best read per position in GenerateRawClData, then write
 * callDic. Each later step depends on state filled by an earlier one, so the call order inside
 * MergeCellLine must be kept. Read choice runs through betterRead, which uses the quality
 * thresholds in the config, quality near the position (passQualCutOff) and peak data in the .poly
 * files (checkBetterPeak).
 */
package misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CellLineMerge {
	private String chromatDir;
	private String backbone;
	private String outputDir;
	private SnpConfig config;
	private LogUtil log;	// the main log
	private FileHandler handler;
	private LogUtil snpMergeLog;
	private String snpDataDir;
	private String rawFile;
	private String rawClFile;
	private String polyDir;
	private Map fastaDic;	// all chromatogram and its fasta sequence
	private Map qualDic;	// all chromatogram and its quality score sequence
	private List cellLineList;	// all cell line names
	private List homoClList;	// homozygous cell lines
	private List posList;	// all base positions
	private Map chrToClMap;	// cell line -- List{ raw data line}
	private Map callDic;	// finalSNPCall{CellLine -- call data}
 		
	public CellLineMerge(String chrDir, String fn, String outDir, SnpConfig conf, LogUtil mainLog) { 
		chromatDir = chrDir;
		backbone = fn;
		outputDir = outDir;
		config = conf;
		log = mainLog;
		handler = new FileHandler();
		snpMergeLog = new LogUtil(FileHelper.SNP_MERGE_LOG);
		cellLineList = new ArrayList();
		homoClList = new ArrayList();
		posList = new ArrayList();
		chrToClMap = new HashMap();
		callDic = new HashMap();
	 }
	 
	 /**
	  * Runs the whole merge. getAllCellLines needs fastaDic, and processRawFile needs the
	  * cell-line list, because chromatToCellLineMap creates one list per known cell line before it
	  * assigns raw lines to them.
	  */
	 public void MergeCellLine() throws IOException {
				System.out.println("	Merge Cell Lines...");
				snpMergeLog.enter("<Script MergeCellLine>\n");
				snpDataDir = FileHelper.snpDataDir(outputDir, chromatDir);
				polyDir = FileHelper.polyDir(outputDir, chromatDir, config);
				rawFile = FileHelper.snpChromatRawDataFile(snpDataDir);
				rawClFile = FileHelper.snpCellLineRawDataFile(snpDataDir);
				String fastaFile = FileHelper.fastaFile(snpDataDir);
				fastaDic = FileHandler.getAllFasta(fastaFile);	// chromat --> fasta sequence
				String qualFile = FileHelper.qualFile(snpDataDir);
				qualDic = FileHandler.getAllFasta(qualFile);	// chromat --> quality score seq
				
				getAllCellLines();
				// Reading the homozygous list is optional. When no homo file is set, homoClList
				// stays empty and checkBetterPeak always takes its heterozygous branch.
				if(config.isHasHomoFile()) {
					this.homoClList = SnpCommon.getHomoCellLines(config.getHomoFilePath());
				}
				snpMergeLog.add(cellLineList.size() + " cell lines: [" + StringUtils.listToString(cellLineList) + "]\n");
				log.add("<INFO>" + cellLineList.size() + "cell lines" + "\n");
				processRawFile();
				GenerateRawClData();
			
				// write to cell line raw file
				writeRawClFile();
				snpMergeLog.exit("</Script MergeCellLine>\n");
				snpMergeLog.write(this.snpDataDir);
			}
			
			/**
			 * Writes a header row of backbone positions, then one row per cell line in sorted
			 * order. Each cell is an entry in the form allele/qual/chrPos/direction/chromat. A
			 * cell line with no usable read gets "X/-1/-1/X/X" at every position.
			 */
			public void writeRawClFile() throws IOException {
				List data = new ArrayList();
				String header = "BackbonePosition";
				for(int i=0; i<posList.size(); i++) {
					header += "\t" + ((Integer) posList.get(i)).toString();
				}
				data.add(header + "\n");
				
				Object[] cls = callDic.keySet().toArray();
				Arrays.sort(cls);
				for(int i=0; i<cls.length; i++) {
					String line = (String) cls[i];
					Map baseMap = (Map) callDic.get(cls[i]);
					for(int j=0; j<posList.size(); j++) {
						line += "\t" + (String) baseMap.get((Integer) posList.get(j));
					}
					data.add(line + "\n");
				}
				handler.writeFile(rawClFile, data);
			} 
			
			/**
			 * For each cell line and each position in posList, picks one read among that cell
			 * line's raw lines. Column i+1 of a raw line belongs to posList index i, because
			 * column 0 holds the chromatogram name. Sub-fields are base/qual/chromat
			 * position/direction.
			 */
			public void GenerateRawClData() throws IOException {
				snpMergeLog.enter("<Function GenerateRawClData>\n");
				snpMergeLog.add("picking best read for each position each cell line...\n");
				Iterator it = chrToClMap.keySet().iterator();
				while(it.hasNext()) {
					String cl = (String) it.next();
					List list = (List) chrToClMap.get(cl);	// data line list for a cell line
					Map baseMap = new HashMap();	// 1 -> A/23/100/F/5134
					for(int i=0; i<posList.size(); i++) {
						Integer pos = (Integer) posList.get(i);
						// choose data line to determine snp base
						String allele = "X";
						int qual = -1;
						int chrPos = -1;
						String direction = "X";
						String chr = "X";
						Iterator ait = list.iterator();
						while(ait.hasNext()) {
							String data = (String) ait.next();
							String entry = data.split("\t")[i+1];
							String[] items = entry.split("/");
							// The first usable read is taken as it is. A later read replaces it
							// only when betterRead prefers it. Reverse reads are
							// reverse-complemented so alleles are compared on the forward strand.
							if(qual == -1 && new Integer(items[2]).intValue() > -1 && !items[0].equals("N")) {
								qual = new Integer(items[1]);
								if(items[3].equals("F")) {
									allele = items[0];
								}else {
									allele = StringUtils.revCompSeq(items[0]);
								}
								chrPos = new Integer(items[2]);
								direction = items[3];
								chr = data.split("\t")[0];
							}else{
								if(chrPos > -1 && new Integer(items[2]).intValue() > -1 && !items[0].equals("N")) {
									// find a better read?
									if(betterRead(qual, chrPos, direction, chr, 
											new Integer(items[1]), new Integer(items[2]), items[3], data.split("\t")[0], cl)) {
										qual = new Integer(items[1]);
										if(items[3].equals("F")) {
											allele = items[0];
										}else {
											allele = StringUtils.revCompSeq(items[0]);
										}
										chrPos = new Integer(items[2]);
										direction = items[3];
										chr = data.split("\t")[0];
									}
								}
							}
						}
						String entry = allele + "/" + qual + "/" + chrPos + "/" + direction + "/" + chr;
						baseMap.put(pos, entry);
					}
					callDic.put(cl, baseMap);
				}
				
				snpMergeLog.exit("</Function GenerateRawClData>\n");
			}
			
			/**
			 * Returns true if read 2 should replace read 1. Reads at or above qualAssureHomo win
			 * outright; if both are that high, the higher quality wins. For example, with a
			 * threshold of 30, quals 35 and 40 choose read 2, and quals 35 and 20 keep read 1.
			 */
			public boolean betterRead(int qual1, int chrPos1, String direction1, String chr1,
					int qual2, int chrPos2, String direction2, String chr2, String cl) throws IOException {
				if(qual1 >= config.getQualAssureHomo() && qual2 >= config.getQualAssureHomo()) {
					return qual1 < qual2;
				}
				if(qual1 >= config.getQualAssureHomo()) {
					return false;
				}
				if(qual2 >= config.getQualAssureHomo()) {
					return true;
				}
				boolean passQ1 = passQualCutOff(qual1, chrPos1, (String)qualDic.get(chr1));
				boolean passQ2 = passQualCutOff(qual2, chrPos2, (String)qualDic.get(chr2));
				// The peak check reads two .poly files, and it runs even when one of the branches
				// below returns without using its result.
				boolean secondBetter = checkBetterPeak(qual1, chrPos1, direction1, chr1, qual2, chrPos2, direction2, chr2, cl);
				// If either quality is under qualCutoff, plain quality decides. Otherwise a read
				// that passes the surrounding-quality test beats one that does not. When both
				// pass, peak data decides, and when neither passes, quality decides.
				if(qual1 < config.getQualCutoff() || qual2 < config.getQualCutoff()){
					return qual2 > qual1;
				}else{
					if(passQ1 && passQ2) {
						return secondBetter;
					}else{
						if(passQ1) {
							return false;
						}else{
							if(passQ2) {
								return true;
							}else{
								return qual2 > qual1;
							}
						}
					}
				}
			}
			
			/**
			 * Compares the peak data of the two reads at their chromat positions. A .poly line is
			 * split on whitespace: fields 0 and 4 are the first and second base, and fields 3 and
			 * 7 are the values kept as their areas. A second base of N marks a single (homozygous)
			 * peak.
			 */
			public boolean checkBetterPeak(int qual1, int chrPos1, String direction1, String chr1,
					int qual2, int chrPos2, String direction2, String chr2, String cl) throws IOException {
				String polyFn1 = new File(new File(this.polyDir), chr1+".poly").getAbsolutePath();
				List polyData1 = handler.readFile(polyFn1);
				String polyFn2 = new File(new File(this.polyDir), chr2+".poly").getAbsolutePath();
				List polyData2 = handler.readFile(polyFn2);
				// Index chrPos+1 skips the title line, so chromat position 0 is on the second line
				// of the file.
				String data1 = (String) polyData1.get(chrPos1+1);	// plus 1 because it has a title line
				data1 = data1.trim();
				String[] arrData1 = data1.split("\\s+");
				float firstArea1 = new Float(arrData1[3]);
				float firstArea2 = new Float(arrData1[7]);
				String firstRead1 = arrData1[0];
				String firstRead2 = arrData1[4];
				String data2 = (String) polyData2.get(chrPos2+1);
				data2 = data2.trim();
				String[] arrData2 = data2.split("\\s+");
				float secondArea1 = new Float(arrData2[3]);
				float secondArea2 = new Float(arrData2[7]);
				String secondRead1 = arrData2[0];
				String secondRead2 = arrData2[4];
				
				int[] aveQual1 = SnpCommon.getAveQualAround(chrPos1, (String) qualDic.get(chr1), 4);
				int[] aveQual2 = SnpCommon.getAveQualAround(chrPos2, (String) qualDic.get(chr2), 4);
				
				// Bases from reverse reads are complemented first, so the string comparisons below
				// are made on the same strand.
				if(direction1.equals("R")) {
					firstRead1 = StringUtils.revCompSeq(firstRead1);
					firstRead2 = StringUtils.revCompSeq(firstRead2);
				}
				if(direction2.equals("R")) {
					secondRead1 = StringUtils.revCompSeq(secondRead1);
					secondRead2 = StringUtils.revCompSeq(secondRead2);
				}
				
				// check if it is in homozygous list
				if(this.homoClList.contains(cl)) {
					if(firstRead1.equals(secondRead1)) {
						if(firstArea2 > secondArea2) {
							return true;
						}else{
							return false;
						}
					}else{
						if(aveQual1[0]+aveQual1[1] > aveQual2[0]+aveQual2[1]) {
							return false;
						}else{
							return true;
						}
					}
				}else{
					if(firstRead2.equals("N") && secondRead2.equals("N")) {
						return qual2 > qual1;	// homo peak
					}else if(!firstRead2.equals("N") && !secondRead2.equals("N")){	// het peak for both
						if(sameReads(firstRead1, firstRead2, secondRead1, secondRead2)) {	// same reads, choose the one with highest polymorphic ratio
							if(firstArea2 > secondArea2) {
								return false;
							}else{
								return true;
							}
						}else{
							return qual2 > qual1;	// different reads, choose the one with larger qual value
						}
					}else{	// one hom, one het peak
						// The first read has the second peak here. The second, single-peak read
						// wins if its quality reaches qualAssure, or if its field-3 value is over
						// 0.5 while the first read's field-7 value is under 0.2.
						if(!firstRead2.equals("N")) {	// the first is het
							if(qual2 < config.getQualAssure()) {
								if(secondArea1 > 0.5 && firstArea2 < 0.2) {
									return true;
								}else{
									if(firstArea2 < 0.2) {	// strong peak else is bad peak which probably is caused by noise
										return qual2 > qual1;
									}else{
										return false;
									}
								}
							}else{
								return true;
							}
						}else{	// first is hom
							// This mirrors the case above: the first read is single-peak and the
							// second has a second peak.
							if(qual1 < config.getQualAssure()) {
								if(firstArea1 > 0.5 && secondArea2 < 0.2) {
									return false;
								}else{
									if(secondArea2 >= 0.2) {
										return true;
									}else{
										return qual2 > qual1;
									}
								}
							}else{
								return false;
							}
						}
					}
				}
			}
			
			/**
			 * Returns true when both base pairs match in either order; for example, A,G matches
			 * G,A.
			 */
			public boolean sameReads(String r1, String r2, String s1, String s2) {
				if(r1.equals(s1) && r2.equals(s2)) {
					return true;
				}else {
					if(r1.equals(s2) && r2.equals(s1)) {
						return true;
					}else{
						return false;
					}
				}
			}
			
			/**
			 * Passes if any one of four tests holds. Both surrounding averages are above
			 * qualAroundCutoff. The read's own quality and one average are above
			 * qualAroundCutoffHigh. Either average from getAveQualAround is above qualAssure.
			 * Either average from getAveQualAround3 is above qualAssure.
			 */
			public boolean passQualCutOff(int qual, int chrPos, String quals) {
				int[] aveQual = SnpCommon.getAveQualAround(chrPos, quals, 4);
				int[] aveQual3 = SnpCommon.getAveQualAround3(chrPos, quals, 4);
				if((aveQual[0] > config.getQualAroundCutoff() && aveQual[1] > config.getQualAroundCutoff()) ||
						(qual > config.getQualAroundCutoffHigh() && 
								(aveQual[0] > config.getQualAroundCutoffHigh() || aveQual[1] > config.getQualAroundCutoffHigh())) ||
						(aveQual[0] > config.getQualAssure() || aveQual[1] > config.getQualAssure()) ||
						(aveQual3[0] > config.getQualAssure() || aveQual3[1] > config.getQualAssure())) {
					return true;
				}else{
					return false;
				}
			}
			
			public void processRawFile() throws IOException{
				snpMergeLog.enter("<Function ProcessRawFile>\n");
				snpMergeLog.add("Read raw file ... \n");
				List data = handler.readFile(this.rawFile);
				chromatToCellLineMap(data);
				snpMergeLog.exit("</Function ProcessRawFile>\n");
			}
			
			/**
			 * The first row of the raw file holds the backbone positions after a label column.
			 * Each later row is added to the list of the cell line parsed from its chromatogram
			 * name, so that name must give one of the names found in getAllCellLines.
			 */
			public void chromatToCellLineMap(List data) throws IOException {
				Iterator it = cellLineList.iterator();
				while(it.hasNext()) {
					String cl = (String) it.next();
					List list = new ArrayList();
					chrToClMap.put(cl, list);
				}
				String[] pos = ((String)data.get(0)).split("\t");
				for(int i=1; i<pos.length; i++) {
					posList.add(new Integer(pos[i]));
				}
				for(int i=1; i<data.size(); i++) {
					String line = (String) data.get(i);
					String chr = line.split("\t")[0];
					// The delimiter is used as a regular expression by split. The config position
					// picks which piece is the cell-line name.
					String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
					List list = (List) chrToClMap.get(cl);
					list.add(line);
				}
				snpMergeLog.add("chromat to cell line map: \n");
				it = cellLineList.iterator();
				while(it.hasNext()) {
					String cl = (String) it.next();
					snpMergeLog.add("\t" + cl + " : ");
					List list = (List) chrToClMap.get(cl);
					Iterator ait = list.iterator();
					while(ait.hasNext()) {
						String line = (String) ait.next();
						String chr = line.split("\t")[0];
						snpMergeLog.add(chr + ",");
					}
					snpMergeLog.add("\n");
				}
			}

			/**
			 * Collects distinct cell-line names from the fasta keys in the order they are first
			 * met. Duplicates are skipped with a linear contains check.
			 */
			public void getAllCellLines() {
				Iterator it = fastaDic.keySet().iterator();
				while(it.hasNext()) {
					String chr = (String) it.next();
					String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
					if(!cellLineList.contains(cl)) {
						cellLineList.add(cl);
					}
				}
			}  

}
