/*
 * Merges per-chromat SNP calls into one call per cell line and backbone position. MergeCellLine
 * drives the run: it loads the sequence and quality dictionaries, takes cell-line names from the
 * sequence keys, groups raw-file rows by cell line, picks one read per cell line and position, and
 * writes a tab-separated table. Read choice goes through betterRead, which falls back to
 * passQualCutOff and checkBetterPeak; checkBetterPeak reads the per-chromat .poly peak files. The
 * list and map fields are filled by earlier steps and read by later ones, so the steps must run in
 * the order MergeCellLine calls them.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CellLineMerge 
{
	private String chromatDir;
	private String backbone;
	private String outputDir; // folder to hold output files
	private SnpConfig config;
	private LogUtil log;
	private FileHandler handler;
	private LogUtil snpMergeLog;
	
	// file directory
	private String snpDataDir;
	private String rawFile;
	private String rawClFile;
	private String polyDir;
	/**
	 * Both dictionaries are keyed by chromat name; only the keys of fastaDic are used (by
	 * getAllCellLines), while qualDic supplies the quality string handed to the averaging helpers
	 * for a chromat.
	 */
	private Map fastaDic;
	private Map qualDic;
	
	// data
	private List cellLineList;
	/**
	 * Cell lines read from the config's homo file; checkBetterPeak applies a separate rule to
	 * them, and the list stays empty when no such file is configured.
	 */
	private List homoClList;
	/**
	 * Backbone positions from the raw file header, in column order; element i here matches column
	 * i + 1 of each raw row.
	 */
	private List posList;
	/**
	 * Cell line to the raw rows (whole tab-separated lines) of its chromats.
	 */
	private Map chrToClMap;
	/**
	 * Cell line to a map from position to the chosen call, formatted
	 * allele/qual/chrPos/direction/chr.
	 */
	private Map callDic;
	
	public CellLineMerge ( String chrDir, String backboneFile, 
			String outDir, SnpConfig conf,LogUtil mainLog)
	{
		chromatDir = chrDir;
		backbone = backboneFile;
		outputDir = outDir;
		config = conf;
		log = mainLog;
		handler = new FileHandler();
		
		// Collects this step's log lines, which are written into snpDataDir at the end of
		// MergeCellLine.
		snpMergeLog=new LogUtil(FileHelper.SNP_MERGE_LOG);
		
		cellLineList = new ArrayList();
		homoClList = new ArrayList();
		posList = new ArrayList();
		chrToClMap = new HashMap();
		callDic = new HashMap();
		
	}
	
	public void MergeCellLine() throws IOException
	{
		System.out.println("\tMerge Cell Lines...");
		
		snpMergeLog.enter("<Script MergeCellLine>\n");

		snpDataDir = FileHelper.snpDataDir(outputDir, chromatDir);
		polyDir = FileHelper.polyDir(outputDir, chromatDir, config);
		
		rawFile = FileHelper.snpChromatRawDataFile(snpDataDir);
		rawClFile = FileHelper.snpCellLineRawDataFile(snpDataDir);
		
		String fastaFile = FileHelper.fastaFile(snpDataDir);
		
		fastaDic = FileHandler.getAllFasta(fastaFile);
		String qualFile = FileHelper.qualFile(snpDataDir);
		qualDic = FileHandler.getAllFasta(qualFile);
		// getAllCellLines needs fastaDic loaded first, and processRawFile needs cellLineList,
		// because it creates one group for each listed cell line.
		getAllCellLines();
		
		if( config.isHasHomoFile() )
	    {
			homoClList = SnpCommon.getHomoCellLines(config.getHomoFilePath());
	    }
		snpMergeLog.add(cellLineList.size() + " cell lines: [" +
						StringUtils.listToString(cellLineList) + "]\n");
		log.add("<INFO>" + cellLineList.size()
				+ "cell lines\n");
		
		// processRawFile fills posList and chrToClMap, which GenerateRawClData reads; that step
		// fills callDic, which writeRawClFile reads.
		processRawFile();
		// for each position, find the best read
		GenerateRawClData();
		writeRawClFile();
		
		snpMergeLog.exit("</Script MergeCellLine>\n");
		
		snpMergeLog.write(snpDataDir);
	}
	
	public void writeRawClFile() throws IOException
	{
		List data = new ArrayList();
		String header = "BackbonePosition";
		for( int i = 0; i < posList.size(); i++ )
		{
			header = header + "\t" + ((Integer)posList.get(i)).toString();
		}
		data.add(header + "\n");
		Object[] cls = callDic.keySet().toArray();
		// Sorting the keys puts the rows in cell-line name order; columns follow posList order so
		// they line up with the header.
		Arrays.sort(cls);
		for( int i = 0; i < cls.length; i++ )
		{
			String line = (String)cls[i];
			Map baseMap = (Map)callDic.get(cls[i]);
			for( int j = 0; j < posList.size(); j++ )
			{
				// Every position has an entry, because GenerateRawClData stores one for each
				// posList element, defaulting to X/-1/-1/X/X.
				line = line + "\t" + (String)baseMap.get((Integer)posList.get(j));
			}
			data.add(line + "\n");
		}
		handler.writeFile(rawClFile, data);
	}
	
	/**
	 * For each cell line and position, scans that cell line's rows and keeps the first usable
	 * read, then replaces it whenever betterRead prefers a later one. A read is usable when its
	 * position field is not negative and its base is not N.
	 */
	public void GenerateRawClData() throws IOException
	{
		snpMergeLog.enter("<Function GenerateRawClData>\n");
		snpMergeLog.add("picking best read for each position each cell line...\n");
		
		Iterator it = chrToClMap.keySet().iterator();
		while( it.hasNext() )
		{
			String cl = (String)it.next();
			List list = (List)chrToClMap.get(cl);
			Map baseMap = new HashMap();
			for( int i = 0; i < posList.size(); i++ )
			{
				Integer pos = (Integer)posList.get(i);
				String allele = "X";
				int qual = -1;
				int chrPos = -1;
				String direction = "X";
				String chr = "X";
				
				Iterator ait = list.iterator();
				while( ait.hasNext() )
				{
					String data = (String)ait.next();
					// Column i + 1, because column 0 holds the chromat name; the entry splits on
					// '/' into base, quality, position in the chromat and direction F or R.
					String entry = data.split("\t")[i + 1];
					String[] items = entry.split("/");
					// qual still at -1 means no read has been accepted yet for this position.
					if( qual == -1 && (new Integer(items[2])).intValue() > -1 && (!items[0].equals("N")))
					{ // update mutation result
						qual = new Integer(items[1]);
						if( items[3].equals("F") )
						{
							allele = items[0];
						}
						else
						{
							// Reverse reads are reverse-complemented so that F and R reads report
							// their base on the same strand.
							allele = StringUtils.revCompSeq(items[0]);
						}
						chrPos = (new Integer(items[2])).intValue();
						direction = items[3];
						chr = data.split("\t")[0];
					}
					else if( chrPos > -1 && ( new Integer(items[2])).intValue() > -1 && (!items[0].equals("N")) )
					{ // pick a better one
						// betterRead returns true when the new read should replace the kept one.
						if(betterRead(qual, chrPos, direction, chr, 
								   (new Integer(items[1])).intValue(),
								   (new Integer(items[2])).intValue(),
								   items[3], data.split("\t")[0], cl) )
						{
							qual = new Integer(items[1]);
							if( items[3].equals("F") )
							{
								allele = items[0];
							}
							else
							{
								allele = StringUtils.revCompSeq(items[0]);
							}
							chrPos = new Integer(items[2]);
							direction = items[3];
							chr = data.split("\t")[0];
						}
					}
				}
				// With no usable read this stays X/-1/-1/X/X; e.g. a kept reverse read with base A
				// and quality 30 at chromat position 120 from chromat c gives T/30/120/R/c.
				String entry = allele + "/" + qual + "/" + chrPos + "/" + direction + "/" + chr;
				baseMap.put(pos, entry);
			}
			callDic.put(cl, baseMap);
		}
		
		snpMergeLog.exit("</Function GenerateRawClData>\n");
	}
	
	// which read is better: the first or the second
	public boolean betterRead(int qual1, int chrPos1, String direction1,
							  String chr1, int qual2, int chrPos2, String direction2,
							  String chr2, String cl) throws IOException
	{
		// if both > high 
		if( qual1 >= config.getQualAssureHomo() && qual2 >= config.getQualAssureHomo() )
		{
			// Both reads at or above getQualAssureHomo: the higher quality wins and a tie keeps
			// the first; e.g. with that threshold at 40, 45 vs 50 returns true and 50 vs 50
			// returns false.
			if( qual1 < qual2 )
			{
				return true;
			}
			else
			{
				return false;
			}
		} // if one is higher than the qual high
		else if( qual1 >= config.getQualAssureHomo() )
		{
			// Exactly one read reaches the threshold, and that read wins whatever its other
			// traits.
			return false;
		}
		else if( qual2 >= config.getQualAssureHomo() )
		{
			return true;
		}
		
		// if quals before < qualHigh
		boolean passQ1 = passQualCutOff(qual1, chrPos1, (String)qualDic.get(chr1));
		boolean passQ2 = passQualCutOff(qual2, chrPos2, (String)qualDic.get(chr2));
		
		 boolean secondBetter = checkBetterPeak(qual1, chrPos1, direction1,
				 chr1, qual2, chrPos2, direction2, chr2, cl);
	
		// If either read is below getQualCutoff, raw quality alone decides; otherwise the
		// surrounding-quality check decides, and the peak comparison settles the case where both
		// pass.
		if( qual1 >= config.getQualCutoff() && qual2 >= config.getQualCutoff() )
		{ // none of the reads are qual < qualCutoff
			if( passQ1 && passQ2 )
			{ // if both passed quality check:take the good peak
				return secondBetter;
			}
			else if( passQ1 )
			{ // passed quality check
				return false;
			}
			else if( passQ2 )
			{ // passed quality check
				return true;
			}
			else
			{ // if both failed, chose with higher qual score
				return qual2 > qual1;
			}
		}
		else
		{
			return qual2 > qual1;
		}
		
	}
	
	/**
	 * Returns true when the second read is preferred. Reads each read's .poly file on every call
	 * and takes its line chrPos + 1; fields 0 and 3 give the primary base and area, fields 4 and 7
	 * the secondary base and area, and a secondary base of N means no second peak.
	 */
	public boolean checkBetterPeak(int qual1, int chrPos1, String direction1,
			 					   String chr1, int qual2, int chrPos2, String direction2,
			 					   String chr2, String cl) throws IOException
	{
		String polyFn1 = new File(new File(polyDir),
				chr1 + ".poly").getAbsolutePath();
		List polyData1 = handler.readFile(polyFn1);
		
		String polyFn2 = new File(new File(polyDir),
				chr2 + ".poly").getAbsolutePath();
		List polyData2 = handler.readFile(polyFn2);
		
		String[] data1 = ((String)polyData1.get(chrPos1 + 1)).trim().split("\\s+");
		float firstArea1 = new Float(data1[3]);
		float firstArea2 = new Float(data1[7]);
		String firstRead1 = data1[0];
		String firstRead2 = data1[4];
		
		String[] data2 = ((String)polyData2.get(chrPos2 + 1)).trim().split("\\s+");
		float secondArea1 = new Float(data2[3]);
		float secondArea2 = new Float(data2[7]);
		String secondRead1 = data2[0];
		String secondRead2 = data2[4];
		
		int[] aveQual1 = SnpCommon.getAveQualAround(chrPos1, (String)qualDic.get(chr1), 4);
		int[] aveQual2 = SnpCommon.getAveQualAround(chrPos2, (String)qualDic.get(chr2), 4);
		
		// Reverse reads are complemented so that bases from both reads compare on the same strand.
		if( direction1.equals("R") )
		{
			firstRead1 = StringUtils.revCompSeq(firstRead1);
			firstRead2 = StringUtils.revCompSeq(firstRead2);
		}
		if( direction2.equals("R") )
		{
			secondRead1 = StringUtils.revCompSeq(secondRead1);
			secondRead2 = StringUtils.revCompSeq(secondRead2);
		}
		
		// For listed homo cell lines with matching primary bases, the second read is chosen when
		// the first has the larger secondary area; differing bases go to the higher summed quality
		// around the position, with ties going to the second read.
		if( this.homoClList.contains(cl) )
		{ // if the cell line is homo cell line
			if( firstRead1.equals(secondRead1) )
			{
				if( firstArea2 > secondArea2 )
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{ // if two reads are different, choose the one with higher average quality
				if( (aveQual1[0] + aveQual1[1]) > (aveQual2[0] + aveQual2[1]) )
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		}
		else
		{
		
			// Neither read has a second peak, so quality decides and a tie keeps the first.
			if( firstRead2.equals("N") && secondRead2.equals("N") )
			{
				return (qual2 > qual1);
			}
			else if( (!firstRead2.equals("N")) && (!secondRead2.equals("N")) )
			{ // choose the one with higher 2nd peak and judge at last
				// Same base pair in either order: the read with the larger second peak is kept,
				// and equal areas pick the second read; different pairs fall back to quality.
				if( sameReads( firstRead1, firstRead2, 
							   secondRead1, secondRead2) )
				{
					if( firstArea2 > secondArea2 )
					{
						return false;
					}
					else
					{
						return true;
					}
				}
				else
				{
					return (qual2 > qual1);	
				}
			}
			else if( !firstRead2.equals("N") )
			{ // if first has  2nd peak
				// Only the first read shows a second peak. The second read wins outright when its
				// quality reaches getQualAssure, or when its primary area exceeds 0.5 while the
				// first's secondary area is under 0.2; e.g. 0.6 and 0.1 give true. A first
				// secondary area of 0.2 or more otherwise keeps the first read.
				if( qual2 >= config.getQualAssure() || (secondArea1 > .5 && firstArea2 < .2) )
				{
					return true;
				}
				else if( firstArea2 < .2 )
				{
					return (qual2 > qual1);
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Mirror of the case above, with the roles of the two reads swapped.
				if( qual1 >= config.getQualAssure() || (firstArea1 > .5 && secondArea2 < .2) )
				{
					return false;
				}
				else if( secondArea2 < .2 )
				{
					return (qual2 > qual1);
				}
				else
				{
					return true;
				}
			}
		}
	}
	
	/**
	 * True when the two base pairs hold the same bases in either order, e.g. (A,G) against (G,A).
	 */
	public boolean sameReads( String r1, String r2, String s1, String s2)
	{
		if( r1.equals(s1) && r2.equals(s2) )
		{
			return true;
		}
		else if( r1.equals(s2) && r2.equals(s1) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Uses two pairs of average qualities around chrPos, both with window 4. Passes when both
	 * getAveQualAround values exceed getQualAroundCutoff, or when the read's quality and either of
	 * those values exceed getQualAroundCutoffHigh, or when any of the four averages exceeds
	 * getQualAssure.
	 */
	public boolean passQualCutOff(int qual, int chrPos, String quals)
	{
		int[] aveQual = SnpCommon.getAveQualAround(chrPos, quals, 4);
		int[] aveQual3 = SnpCommon.getAveQualAround3(chrPos, quals, 4);
		
		if( (aveQual[0] > config.getQualAroundCutoff() && aveQual[1] > config.getQualAroundCutoff()) ||
			( qual > config.getQualAroundCutoffHigh() && 
				 (aveQual[0] > config.getQualAroundCutoffHigh() || aveQual[1] > config.getQualAroundCutoffHigh()) ) ||
			aveQual[0] > config.getQualAssure() || aveQual[1] > config.getQualAssure() ||
			aveQual3[0] > config.getQualAssure() || aveQual3[1] > config.getQualAssure() )
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	// read in raw files
	public void processRawFile() throws IOException
	{
		snpMergeLog.enter("<Function ProcessRawFile>\n");
		snpMergeLog.add("Read raw file ... \n");
		
		List data = handler.readFile(rawFile);
		chromatToCellLineMap(data);
		
		snpMergeLog.exit("</Function ProcessRawFile>\n");
		
	}
	
	/**
	 * Row 0 of data is a header whose columns after the first are positions; each later row is one
	 * chromat. The cell line comes from the chromat name by the same split-and-index rule
	 * getAllCellLines applies to the sequence keys.
	 */
	public void chromatToCellLineMap( List data ) throws IOException
	{
		// initialize data
		Iterator it = cellLineList.iterator();
		// Every cell line gets a list, even an empty one, so each listed cell line later receives
		// a row of calls.
		while( it.hasNext() )
		{
			String cl = (String)it.next();
			List list = new ArrayList();
			chrToClMap.put(cl, list);
		}
		
		// get mutation positions
		String[] pos = ((String)data.get(0)).split("\t");
		for( int i = 1; i < pos.length; i++ )
		{
			posList.add(new Integer(pos[i]) );
		}
		
		// assign each chromat to one cell line
		for( int i = 1; i < data.size(); i++ )
		{
			String line = (String)data.get(i);
			String chr = line.split("\t")[0];
			// getDelimeter is passed to String.split, so it is treated as a regular expression.
			String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
			List list = (List)chrToClMap.get(cl);
			list.add(line);
			
		}
		
		// Logs each cell line followed by the names of the chromats grouped under it.
		snpMergeLog.add("chromat to cell line map: \n");
		
		it = cellLineList.iterator();
		while(it.hasNext())
		{
			String cl = (String)it.next();
			snpMergeLog.add("\t" + cl + " : ");
			List list = (List)chrToClMap.get(cl);
			Iterator ait = list.iterator();
			while( ait.hasNext() )
			{
				String line = (String)ait.next();
				String chr = line.split("\t")[0];
				snpMergeLog.add(chr + ",");
			}
			snpMergeLog.add("\n");
		}
		
	}
	
	/**
	 * Collects distinct cell-line names in the key iteration order of fastaDic; a linear contains
	 * check skips repeats.
	 */
	public void getAllCellLines()
	{
		Iterator it = fastaDic.keySet().iterator();
		while( it.hasNext() )
		{
			String chr = (String)it.next();
			String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
			if( !cellLineList.contains(cl) )
			{
				cellLineList.add(cl);
			}
		}
	}
	
}
