package misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BamboTools
 * SnpOptimize: Analyze the table to get SNP relative info
 */
public class SnpOptimize{

	private String chromatDir;
	private String backbone;
	private String outputDir;
	private SnpConfig config;
	private LogUtil log; //main log
	private FileHandler handler;
	private LogUtil snpOptimizeLog;
	
	private SnpConfig snpConfig;
	private String snpDataDir;
	private String filterFile;
	private List filterData;
	private String optimizedFile;
	private List posList; //store the position list in integer
	private Map callDic; //(key:position, element:(key:cellLine, element:base call))
	private List keepList; //store all the position that will be an SNP
	private List homoClList;
	private List newPosList; //store all the position label to show as result, with newPos info
	private Map optimizedMap; //final optimized data format: (key:cl, element:(ke:pos, element:call))
	
	
	public SnpOptimize(String chrDir, String fn, String outDir, SnpConfig conf, LogUtil mainLog){
		this.chromatDir = chrDir;
		this.backbone = fn;
		this.outputDir = outDir;
		this.config = conf;
		this.log = mainLog;
		this.handler = new FileHandler();
		homoClList = new ArrayList();
		this.snpOptimizeLog = new LogUtil(FileHelper.SNP_OPTIMIZE_LOG);
		this.snpConfig = new SnpConfig();
		this.posList = new ArrayList();
		this.callDic = new HashMap();
		this.keepList = new ArrayList();
		this.newPosList = new ArrayList();
		this.optimizedMap = new HashMap();
	}
	
	/**
	 * The order matters: optimizeData fills keepList and callDic, which formatOptimizedCalls and
	 * writeOptimizedDataFile both read.
	 */
	public void optimize() throws IOException{
		System.out.println("\tSnp Optimize...");
		snpOptimizeLog.enter("<Script Optimize>\n");
		snpDataDir = FileHelper.snpDataDir(outputDir, chromatDir);
		filterFile = FileHelper.snpFilteredDataFile(snpDataDir);
		this.filterData = handler.readFile(filterFile);
		optimizedFile = FileHelper.snpOptimizedDataFile(snpDataDir);
		if(config.isHasHomoFile()){
			this.homoClList = SnpCommon.getHomoCellLines(config.getHomoFilePath());
		}
		
		optimizeData();
		formatOptimizedCalls();
		writeOptimizedDataFile();
		snpOptimizeLog.exit("</Script Optimize>\n");
		snpOptimizeLog.write(snpDataDir);
	}
	
	//write keep dictionary to file
	public void writeOptimizedDataFile() throws IOException{
		List data = new ArrayList();
		Map tmpDic = new LinkedHashMap(); //key:position, element:base
		String header = "BackbonePosition";
		for(int i=0; i< newPosList.size(); i++){
			String newPos = (String)newPosList.get(i);
			header += "\t"+ newPos;
		}
		data.add(header+"\n");
		// Cell lines are sorted so the output row order is stable regardless of HashMap order.
		Object[] cls = optimizedMap.keySet().toArray();
		Arrays.sort(cls);
		for(int i=0; i< cls.length; i++){
			String cl = (String)cls[i];
			String line = cl;
			Map baseMap = (Map)optimizedMap.get(cl);
			// Columns follow keepList, which is in the same order as newPosList, so values line up
			// with the header labels.
			for(int j=0; j< keepList.size(); j++){
				Integer pos = (Integer)keepList.get(j);
				line += "\t"+ (String)baseMap.get(pos);
			}
			data.add(line+"\n");
		}
		handler.writeFile(optimizedFile, data);
		
		//write to main log file
		log.add("<INFO> "+newPosList.size()+" SNPs detected\n");
	}
	
	public void formatOptimizedCalls(){
		snpOptimizeLog.enter("<Function organizeFilteredData>\n");
		for(int i=0; i< keepList.size(); i++){
			Integer pos = (Integer)keepList.get(i);
			Map baseMap = (Map)callDic.get(pos);
			for(Iterator it=baseMap.keySet().iterator(); it.hasNext();){
				String cl = (String)it.next();
				if(! optimizedMap.containsKey(cl)){
					optimizedMap.put(cl, new HashMap());
				}
				Map posMap = (Map)optimizedMap.get(cl);
				String call = (String)baseMap.get(cl);
				// Calls starting with '?' keep their quality text; others drop the quality only
				// when it exceeds the configured assurance level.
				if(call.charAt(0) != '?'){
					String[] value = SnpCommon.formatBaseCall(call);
					if((new Integer(value[1])).intValue() > config.getQualAssure()){
						call = value[0];
					}
				}
				posMap.put(pos, call);
			}
		}
		snpOptimizeLog.exit("</Function organizeFilteredData>\n");
	}
	
	//format the position label, adding flag characters when flagging is enabled
	public String formatPositionData(Integer pos, Map firmDic, List heteList, List baseList){
		String tmpPos = pos.toString();
		if(config.isFlag()){
			Map baseMap = (Map)callDic.get(pos);
			double odd = countOdd(baseMap);
			// A high odd means the heterozygous excess is unlikely under Hardy-Weinberg, so the
			// position gets the strongest flag, three characters on each side.
			if(odd > SnpConfig.ODD_LIMIT){
				//it is a pure homozygous from heterozygous peak overspill
				tmpPos = formatFlag(SnpConfig.FLAG_CHAR, 3)+pos.toString()+formatFlag(SnpConfig.FLAG_CHAR, 3);
			}else if(firmDic.keySet().size() == 1 && (heteList.size() == 1 || heteList.size() == 0)){
				tmpPos = formatFlag(SnpConfig.FLAG_CHAR, 2)+pos.toString()+formatFlag(SnpConfig.FLAG_CHAR, 2);
			}else if(firmDic.keySet().size() == 1 && heteList.size() > 1){
				tmpPos = formatFlag(SnpConfig.FLAG_CHAR, 1)+pos.toString()+formatFlag(SnpConfig.FLAG_CHAR, 1);
			}
			if(baseList.size() > 2){
				snpOptimizeLog.add("<WARNING> more than 2 alleles at position "+pos+" "+StringUtils.listToString(baseList)+"\n");
				log.add("<WARNING> more than 2 alleles at position "+pos+"\n");
			}
		}
		return tmpPos;
	}
	
	//format the flag character for flagged position 
	public String formatFlag(String flag, int num){
		String ret = "";
		for(int i=0; i< num; i++){
			ret += flag;
		}
		return ret;
	}
	
	//get probability about whether the position is a heterozygous spill of single peak homozygous 
	public double countOdd(Map map){
		// Returning 1.0 disables the probability test, since 1.0 stays within the limit only if
		// ODD_LIMIT is at least 1.
		if(! config.isProbablityFilter()){
			return 1.0;
		}
		List list = collectCallInfo(map);
		Map homoMap = (Map)list.get(0); //{key=>base, ele=>count}
		List heteList = (List)list.get(1);
		// More than two homozygous bases is outside a biallelic model, so no odd is computed.
		if(homoMap.keySet().size() > 2){
			return 1.0;
		}
		//count the homozygous frequency
		int n1 = 0;
		int n2 = 0;
		Object[] o = homoMap.keySet().toArray();
		if(homoMap.keySet().size() == 2){
			n1 = (Integer)homoMap.get(o[0]);
			n2 = (Integer)homoMap.get(o[1]);
		}else if(homoMap.keySet().size() == 1){
			n1 = (Integer)homoMap.get(o[0]);
			n2 = 0;
		}else if(homoMap.keySet().size() == 0){
			n1 = 0;
			n2 = 0;
		}
		// The odd is computed only when heterozygous calls make up more than half of all counted
		// calls.
		if(heteList.size() > (n1+n2+heteList.size())/2){
			return calculateOdd(n1, n2, heteList.size());
		}else{
			return 1.0;
		}
	} 
	
	//calculate odd by Hardy-Weinberg law
	public double calculateOdd(int n1, int n2, int n12){
		// tot counts alleles, two per sample; e.g. n1=1, n2=0, n12=3 gives tot=8, p1=5/8 and
		// p2=3/8.
		int tot = (n1+n2+n12)*2;
		double p1 = (2*n1+n12)*1.0/tot;
		double p2 = (2*n2+n12)*1.0/tot;
		double ph1 = Math.pow(p1, 2);
		double ph2 = Math.pow(p2, 2);
		double p12 = p1*p2+p2*p1;
		// The multinomial probability of the observed genotype counts under Hardy-Weinberg; the
		// odd is its reciprocal, so rarer counts give larger odds.
		double prob = ((fact(tot/2))/(fact(n1)*fact(n2)*(fact(n12))))*(Math.pow(ph1,n1)*Math.pow(ph2,n2)*Math.pow(p12,n12));
		return 1.0/prob;
	}
	
	//get factorial
	public double fact(int num){
		double ret = 1.0;
		for(int i=0; i< num; i++){
			ret *= (i+1);
		}
		return ret;
	}
	
	//return a homozygous count map (key:base, ele:count) and a heterozygous call list from a call map
	public List collectCallInfo(Map map){
		List heteList = new ArrayList();
		Map homoMap = new HashMap();
		
		for(Iterator it=map.keySet().iterator(); it.hasNext();){
			String cl = (String)it.next();
			// Cell lines listed in the homozygous file are left out of the genotype counts.
			if(homoClList.contains(cl)){
				continue;
			}
			String call = (String)map.get(cl);
			if(call.indexOf('/') > -1){
				//heterozygous call
				heteList.add(call);
			}else{
				//homozygous call
				String tmpCall = SnpCommon.formatBaseCall(call)[0];
				if(tmpCall.length()>0 && "ATCG".indexOf(tmpCall) > -1){
					if(! homoMap.containsKey(tmpCall)){
						homoMap.put(tmpCall, new Integer(0));
					}
					int num = ((Integer)homoMap.get(tmpCall)).intValue();
					homoMap.put(tmpCall, new Integer(num+1));
				}
			}
		}
		List ret = new ArrayList();
		ret.add(homoMap);
		ret.add(heteList);
		return ret;
	}
	
	//design filter to get proper SNPs
	public void optimizeData(){
		snpOptimizeLog.enter("<Function optimizeData>\n");
		// Row 0 is the header of positions; rows 1.. are cell lines, each starting with its name
		// in column 0.
		String[] positions = ((String)filterData.get(0)).split("\t");
		for(int i=1; i < positions.length; i++){
			posList.add(new Integer(positions[i]));
			if(checkRowData(i, new Integer(positions[i]))){
				keepList.add(new Integer(positions[i]));
			}
		}
		snpOptimizeLog.exit("</Function optimizeData>\n");
	}
	
	//check the list in each row to determine if it is an SNP
	public boolean checkRowData(int i, Integer pos){
		int unknown = 0; //count the number of unknown call
		Map firmDic = new HashMap(); //key:base, element:ArrayList of strings with base call and quality score, with no heterozygous calls
		List baseList = new ArrayList(); //all bases passing over filter standard both with homo/hete calls
		List heteList = new ArrayList(); //all hetero calls
		Map baseMap = new HashMap(); //{key:cl, ele:call}
		//gather the calls of homozygous calls
		for(int j=1; j< filterData.size(); j++){
			String[] items = ((String)filterData.get(j)).trim().split("\t");
			String call = items[i];
			String cl = items[0];
			if(call.indexOf('/') > -1){
				//heterozygous call, do not save now
			}else{
				//homozygous call, save in firmDic variable
				if(call.charAt(0) == '?' || call.charAt(0) == 'E'){
					unknown++;
					baseMap.put(cl, call);
					continue;
				}
				String base = call.substring(0, 1);
				if(! firmDic.containsKey(base)){
					firmDic.put(base, new ArrayList());
				}
				//store the real call 
				List list = (List)firmDic.get(base);
				list.add(call);
				firmDic.put(base, list);
				baseMap.put(cl, call);
			}
		}
		
		//get the heterozygous call in each cell line
		for(int j=1; j< filterData.size(); j++){
			String[] items = ((String)filterData.get(j)).trim().split("\t");
			String call = items[i];
			String cl = items[0];
			if(call.indexOf('/') > -1){
				String allele1 = null;
				String allele2 = null;
				
				//first get the two alleles of this hetero call
				if(call.charAt(0) == '?'){
					allele1 = call.substring(1, 2);
					allele2 = call.substring(3, 4);
				}else{
					allele1 = call.substring(0, 1);
					allele2 = call.substring(2, 3);
				}
				// When two homozygous bases are already present and the second allele is not one
				// of them, the call is treated as a spill and reduced to its higher peak, marked
				// uncertain.
				if(firmDic.keySet().size() >= 2 && ! firmDic.containsKey(allele2)){
					//discard the low peak at this position
					call = "?"+takeHigherPeak(call);
				}else{
					//make sure uncertain call is not added in heteList
					if(call.charAt(0) != '?'){
						heteList.add(call);
					}
				}
				// Only allele1 is added to baseList, so allele2 of a heterozygous call does not
				// count as a base.
				if(! baseList.contains(allele1)){
					baseList.add(allele1);
				}
				baseMap.put(cl, call);
			}else{
				String tmpCall = SnpCommon.formatBaseCall(call)[0];
				if(tmpCall.length() > 0 && ! tmpCall.equals("E") && ! baseList.contains(tmpCall)){
					baseList.add(tmpCall);
				}
			}
		}
		
		boolean keep = isKeepPosition(unknown, firmDic, heteList, baseList, pos);
		
		//put the position in callDic and newPosList
		if(keep){
			// Only kept positions go into callDic; formatOptimizedCalls relies on every keepList
			// entry being present here.
			callDic.put(pos, baseMap);  //callDic is a data storage format of {key:position, ele:(key:cl, ele:call)}
			newPosList.add(formatPositionData(pos, firmDic, heteList, baseList));
		}
		return keep;
	}	
	
	//determine whether any homo or hetero call passes over the quality filter
	public boolean passOverAllQuall(Map firmDic, List heteList){
		boolean passOnBase = false;
		for(Iterator it=firmDic.keySet().iterator(); it.hasNext();){
			String base = (String)it.next();
			List list = (List)firmDic.get(base);
			for(Iterator ait=list.iterator(); ait.hasNext();){
				String call = (String)ait.next();
				Integer qual = new Integer(SnpCommon.formatBaseCall(call)[1]);
				// A fixed quality threshold of 25, independent of config.
				if(qual.intValue() > 25){
					passOnBase = true;
					break;
				}
			}
		}
		
		//if some homo calls are higher than 25 or some hetero calls are higher than 25
		if(passOnBase){
			return true;
		}else{
			for(Iterator it=heteList.iterator(); it.hasNext();){
				String call = (String)it.next();
				Integer qual = new Integer(SnpCommon.formatBaseCall(call)[1]);
				if(qual.intValue() > 25){
					return true;
				}
			}
		}
		return false;
	}
	
	//determine wheter the position passing over the filter
	public boolean isKeepPosition(int unknown, Map firmDic, List heteList, List baseList, Integer pos){
		if(! passOverAllQuall(firmDic, heteList)){
			snpOptimizeLog.add("discard position : "+pos+", reason = fail overall quality\n");
			return false;
		}

		if(baseList.size() == 1 && heteList.size() == 0){
			snpOptimizeLog.add("discard position : "+pos+", reason = no enough variation\n");
			return false;
		}
		
		//if error proof, the position in which most bases are homozygous, excuding N
		if(config.isErrorProof() && baseList.size() == 1 && ! passHeteOverAllQual(heteList)){
			snpOptimizeLog.add("discard position : "+pos+", reason = error proof\n");
			return false;
		}

		//normal SNP
		return true;
	}
	
	//true if any hetero call has a quality of 30 or above
	public boolean passHeteOverAllQual(List heteList){
		for(Iterator it=heteList.iterator(); it.hasNext();){
			String call = (String)it.next();
			Integer qual = new Integer(SnpCommon.formatBaseCall(call)[1]);
			if(qual.intValue() >= 30){
				return true;
			}
		}
		return false;
	}
	
	// select the higher peak between two alleles in one call
	public String takeHigherPeak(String call){
		String[] tmp = SnpCommon.formatBaseCall(call);
		// Produces "B(q)" from the first allele letter and the call quality.
		return tmp[0].substring(0, 1)+"("+tmp[1]+")";
	}
	

}
