/*
 * Holds the gene lists, thresholds and message strings shared by KIR counting and typing.
 * KIR_HAP_GENES is KIR_GENES with 2DS3 and 2DS5 merged into one 2DS3/5 slot, giving 15 entries
 * against 16, and its order fixes the character positions of the typing pattern keys.
 */
package selroVan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keep all constants being used in KIR counting and typing
 */
public class KirConstants {
	public final static String[] KIR_GENES = {"2DL1", "2DL2", "2DL3", "2DL4", "2DL5", "2DP1", "2DS1", "2DS2", "2DS3","2DS4", "2DS5", "3DL1", "3DL2", "3DL3", "3DP1", "3DS1"};
	public final static String[] KIR_HAP_GENES = {"2DL1", "2DL2", "2DL3", "2DL4", "2DL5", "2DP1", "2DS1", "2DS2", "2DS3/5","2DS4", "3DL1", "3DL2", "3DL3", "3DP1", "3DS1"};
	public final static String[] KIR_COMBINED_GENES = {"2DL2+2DL3", "2DS3+2DS5", "3DL1+3DS1"};
	public static String EXON = "exon";
	public static Integer COUNT_QC_MIN = 150;
	public static Integer COUNT_QC_MIN_EXON9 = 80;
	public static String INCONSISTANT_EXON_PN = "Inconsistant PN results on data points";
	public static String RATIO_CAN_NOT_DETERMIN = "can't determin ratio ";
	public static String RATIO_RARE_DETECTED = "rare ratio detected : ";
	public static String RATIO_ERROR_DETECTED = "error ratio detected : ";
	public static String UNKNOWN = "unknown";
	/**
	 * Haploid local names treated as common when choosing the preferred diploid type.
	 */
	public final static String[] KIR_COMMON_TYPES = {"A", "B", "AB", "BA1", "BA2", "Bdel"};
	
	public static String NO_TYPE_AND_COPY_AMBIGUITY = "0";
	public static String NO_COPY_AMBIGUITY = "1";
	public static String AMBIGUITY = "2";
	
	/**
	 * Builds a new map on each call, so one caller's changes do not reach another.
	 */
	public static Map<String, String> generateRefCountmap() {
		Map<String, String> refMap = new HashMap<String, String>();
		refMap.put("3", "3DL3");
		refMap.put("4", "3DL3");
		refMap.put("5", "3DL3");
		refMap.put("9", "2DL4");
		return refMap;
	}
	
	/**
	 * Returns a fresh list copy of KIR_COMMON_TYPES on each call.
	 */
	public static List<String> getCommonTypes(){
		List<String> types = new ArrayList<String>();
		for (String name:KIR_COMMON_TYPES){
			types.add(name);
		}
		return types;
	}
}
