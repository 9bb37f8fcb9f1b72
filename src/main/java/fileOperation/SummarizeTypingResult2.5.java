package fileOperation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class SummarizeTypingResult2 {

	static int STROKE_SIZE = 4;

	private static void describeMatchType(LocusExonResult sampleExonResult, String type, 
			Map<String, MatchStatistics> matches, Graphics2D graphics2D, int xbase, 
			int ybase, float yunit, float xunit, int start, int end) {

		// Every candidate's alignment string is cut to the same [start, end) window, so position i
		// means the same column for all of them; each must be at least end characters long.
		String aliString = matches.get(type).getAlignmentString().substring(start, end);
		
		List<String> testTypes = new ArrayList<String>();
		testTypes.add(sampleExonResult.getType1());
		if(!sampleExonResult.getType1().equals(sampleExonResult.getType2()))
			testTypes.add(sampleExonResult.getType2());
		if(sampleExonResult.getOtherTypes() != null ){
			for(String otherType: sampleExonResult.getOtherTypes().split(","))
				testTypes.add(otherType);
		}

		// length of the matching prefix for each candidate type
		Map<Integer, List<String>> scoreMap1 = new HashMap<Integer, List<String>>();
		// Each candidate is filed under the length of its identical leading run. The loop breaks
		// at the first mismatch, so a candidate identical over the whole window is filed under the
		// full length.
		for(String testType: testTypes){
			String aAliString = matches.get(testType).getAlignmentString().substring(start, end);
			int i=0, score = 0;
			for(i=0;  i< aliString.length(); i++) {
				if(aliString.charAt(i) == aAliString.charAt(i)){
					score++;
					if(!scoreMap1.containsKey(score)){
						scoreMap1.put(score, new ArrayList<String>());
					}
					scoreMap1.get(score).add(testType);
				}else{
					if(!scoreMap1.containsKey(score)){
						scoreMap1.put(score, new ArrayList<String>());
					}
					scoreMap1.get(score).add(testType);
					break;
				}
			}
		}

		Object[] scores1 = scoreMap1.keySet().toArray();
		Arrays.sort(scores1);
		// Highest prefix score wins; on a tie the first candidate added under that score is taken,
		// which follows the order type1, type2, then otherTypes.
		String cType1 = scoreMap1.get(scores1[scores1.length-1]).get(0);

		// matches after the best prefix
		Map<Integer, List<String>> scoreMap2 = new HashMap<Integer, List<String>>();
		for(String testType: testTypes){
			String aAliString = matches.get(testType).getAlignmentString().substring(start, end);
			int i=0, score = 0;
			// Counting starts at the column where the best prefix ended. Example: window length
			// 50, best prefix 30, so columns 30..49 are compared and at most 20 can match.
			for(i=(int)scores1[scores1.length-1];  i< aliString.length(); i++) {
				if(aliString.charAt(i) == aAliString.charAt(i)){
					score++;
				}
			}
			if(!scoreMap2.containsKey(score)){
				scoreMap2.put(score, new ArrayList<String>());
			}
			scoreMap2.get(score).add(testType);

		}

		Object[] scores2 = scoreMap2.keySet().toArray();
		Arrays.sort(scores2);
		String cType2 = scoreMap2.get(scores2[scores2.length-1]).get(0);

		// matches over the whole range
		Map<Integer, List<String>> scoreMap3 = new HashMap<Integer, List<String>>();
		for(String testType: testTypes){
			String aAliString = matches.get(testType).getAlignmentString().substring(start, end);
			int i=0, score = 0;
			for(i=0;  i< aliString.length(); i++) {
				if(aliString.charAt(i) == aAliString.charAt(i)){
					score++;
				}
			}
			if(!scoreMap3.containsKey(score)){
				scoreMap3.put(score, new ArrayList<String>());
			}
			scoreMap3.get(score).add(testType);
		}

		Object[] scores3 = scoreMap3.keySet().toArray();
		Arrays.sort(scores3);
		String cType3 = scoreMap3.get(scores3[scores3.length-1]).get(0);

		String coverage = matches.get(type).getCoverageString().substring(start, end);
		// Prefix plus suffix covering the whole window means the window is explained exactly by
		// cType1 up to the break and cType2 after it. Example: 30 + 20 == 50.
		if((int)scores2[scores2.length-1] + (int)scores1[scores1.length-1]== aliString.length()) {

			System.out.println("find recomb " + type + " = " + cType1 +"+"+cType2+" "+(int)scores1[scores1.length-1]+" "+(int)scores2[scores2.length-1]);

			graphics2D.setColor(getTypeColor(sampleExonResult, cType1));
			// The line is drawn in cType1's colour and switches to cType2's colour at the break
			// column; segments touching a '.' in coverage are skipped, so the switch is missed if
			// that column has no drawn segment.
			for(int i=0; i<coverage.length()-1; i++){
				if(coverage.charAt(i) != '.' && coverage.charAt(i+1) != '.'){
					if(i== (int)scores1[scores1.length-1]){
						graphics2D.setColor(getTypeColor(sampleExonResult, cType2));
					}

					graphics2D.setStroke(new BasicStroke(STROKE_SIZE));
					// Each coverage character must be a single digit 0-9 outside of '.', since it
					// is parsed as one digit and scaled by yunit above ybase.
					graphics2D.drawLine(xbase + Math.round( (i+start )*xunit), 
							Math.round(ybase - yunit *  Integer.valueOf(String.valueOf(coverage.charAt(i)))),
							xbase + Math.round((i+start+1)*xunit), 
							Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i+1)))));
				}
			}


		}else if((int)scores2[scores2.length-1] + (int)scores1[scores1.length-1] > (int)scores3[scores3.length-1]){
			System.out.println("find ~recomb " + type + " ~= " + cType1+"+"+cType2);

			graphics2D.setColor(getTypeColor(sampleExonResult, cType1));
			for(int i=0; i<coverage.length()-1; i++){
				if(coverage.charAt(i) != '.' && coverage.charAt(i+1) != '.'){

					if(i== (int)scores1[scores1.length-1]){
						graphics2D.setColor(getTypeColor(sampleExonResult, cType2));
					}

					graphics2D.setStroke(new BasicStroke(STROKE_SIZE));
					graphics2D.drawLine(xbase + Math.round((i+start)*xunit), 
							Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))),
							xbase + Math.round((i+start+1)*xunit), 
							Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i+1)))));
				}
			}

			// Short vertical ticks mark columns that match neither of the two types, so the reader
			// sees where the two-part explanation fails.
			for(int i=0; i<coverage.length()-1; i++){
				if(coverage.charAt(i) != '.' && coverage.charAt(i+1) != '.'){
					if(aliString.charAt(i) != matches.get(cType1).getAlignmentString().substring(start, end).charAt(i) &&
							aliString.charAt(i) != matches.get(cType2).getAlignmentString().substring(start, end).charAt(i)){
						graphics2D.setColor(Color.DARK_GRAY);
						graphics2D.setStroke(new BasicStroke(1));
						graphics2D.drawLine(xbase + Math.round( (i+start ) * xunit), 
								Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))) - 2 ,
								xbase + Math.round( (i+start) * xunit), 
								2 + Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))));
					}

				}
			}


		}else{
			// Printed number is how many columns in the window differ from the best whole-range
			// match.
			System.out.println("not recomb " + type + " ~= " + cType3+" "+(aliString.length()-(int)scores3[scores3.length-1]));
			Color color = getTypeColor(sampleExonResult, cType3);
			graphics2D.setColor(color);

			for(int i=0; i<coverage.length()-1; i++){
				if(coverage.charAt(i) != '.' && coverage.charAt(i+1) != '.') {
					graphics2D.setStroke(new BasicStroke(STROKE_SIZE));
					graphics2D.drawLine(xbase + Math.round((i+start)*xunit), 
							Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))),
							xbase + Math.round((i+start+1)*xunit), 
							Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i+1)))));

				}
			}

			// Ticks mark columns where the sample differs from the chosen best type.
			for(int i=0; i<coverage.length()-1; i++){
				if(coverage.charAt(i) != '.' && coverage.charAt(i+1) != '.'){
					if(aliString.charAt(i) != matches.get(cType3).getAlignmentString().substring(start, end).charAt(i)){
						graphics2D.setColor(Color.DARK_GRAY);
						graphics2D.setStroke(new BasicStroke(1));
						graphics2D.drawLine(xbase + Math.round( (i+start ) * xunit), 
								Math.round(ybase - yunit * getValue(coverage, i)) - 2 ,
								xbase + Math.round( (i+start) * xunit), 
								2 + Math.round(ybase - yunit * getValue(coverage, i)) );
					}

				}
			}



		}
	}

	/**
	 * Coverage digit at i, or, when it is '.', the next digit to the right; returns 0 when only
	 * dots remain.
	 */
	private static int getValue(String coverage, int i){
		if(coverage.charAt(i) != '.')
			return Integer.valueOf(String.valueOf(coverage.charAt(i)));
		else{
			for(int x=i+1; x<coverage.length(); x++){
				if(coverage.charAt(x) != '.')
					return Integer.valueOf(String.valueOf(coverage.charAt(x)));
			}
		}
		return 0;

	}
	/**
	 * Colour priority: type1 green, type2 red, then other types, blue for names starting with DRB
	 * and orange otherwise; anything else is gray. The otherTypes test is a substring search, so a
	 * name contained in a longer listed name also matches.
	 */
	private static Color getTypeColor(LocusExonResult sampleExonResult, String type) {

		if(sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type)){
			return Color.GREEN;
		}

		if(sampleExonResult.getType2() != null  && sampleExonResult.getType2().equals(type)){
			return Color.RED;
		}
		if(type.startsWith("DRB") && 
				sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().indexOf(type)>-1)
			return Color.BLUE;

		if(sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().indexOf(type)>-1)
			return Color.ORANGE;

		return Color.GRAY;
	}


	private static void drawCoverageString(Graphics2D graphics2D,
			String coverage, int xbase, int ybase, float yunit, float xunit) {

		// Every character, '.' included, is parsed as a digit here, so the string must hold digits
		// only; one fewer segment is drawn than there are characters.
		for(int i=0; i<coverage.length()-1; i++){
			graphics2D.setStroke(new BasicStroke(STROKE_SIZE));
			graphics2D.drawLine(xbase + Math.round(i*xunit), 
					Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))),
					xbase + Math.round((i+1)*xunit), 
					Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i+1)))));
		}
	}

	private static String formatStatistics(MatchStatistics matchStatistics) {
		String ret = "(" +  matchStatistics.getNumPosGoodCoverage()  + "/"
				+ matchStatistics.getExonSize() + ")";
		return ret;
	}

	public static void writeImageToFile(BufferedImage bufferedImage, File imageFile) {
		ImageWriter imageWriter = null;
		FileImageOutputStream fileImageOutputStream = null;

		try {
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			// Always writes JPEG, whatever extension the file has; next() throws if no JPEG writer
			// is registered.
			imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fileImageOutputStream != null){
				try {
					fileImageOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(imageWriter != null){
				imageWriter.dispose();
			}
		}
	}

	private static void drawGrid(Graphics2D graphics2D, BufferedImage bufferedImage, int numberToDraw, 
			String sample, LocusExon locusExon){
		int cellWidth = 200, cellHeight = 200, pixelsInValue = 20, gridWidth=2, wrap;

		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Sample : " +sample+ ", Locus : " + locusExon.getLocus() + ", "+locusExon.getExon(), 5, 15);

		graphics2D.setColor(Color.LIGHT_GRAY);
		// Charts are laid out five per row; wrap is the row count rounded up, e.g. 12 charts give
		// 3 rows.
		wrap = numberToDraw % 5 == 0 ? numberToDraw/5 : numberToDraw/5+1;

		int xanchor=20, yanchor=200+20;
		for(int i=0; i<wrap; i++){

			graphics2D.setColor(Color.LIGHT_GRAY);
			// Each row is 260 pixels tall: a 200-pixel chart plus spacing; the last row may hold
			// fewer than five cells.
			graphics2D.draw3DRect(xanchor, yanchor + i*260,
					cellWidth*Math.min(5, numberToDraw-i*5), gridWidth, true);
			graphics2D.fill3DRect(xanchor, yanchor+ i*260, 
					cellWidth*Math.min(5, numberToDraw-i*5), gridWidth, true);

			graphics2D.draw3DRect(20, 20 + i*260, gridWidth, cellHeight, true);
			graphics2D.fill3DRect(20, 20+ i*260, gridWidth, cellHeight, true);

			graphics2D.setColor(Color.BLACK);
			int ybase = yanchor + i*260;
			// Y-axis ticks 0-9 at 20 pixels per unit match the single-digit coverage scale.
			for(int x=0; x<10; x++){
				graphics2D.drawLine(20, ybase - x*pixelsInValue, 20+gridWidth, ybase - x* pixelsInValue);
				graphics2D.drawString(x+"", 5, ybase - x*pixelsInValue);	
			}

			for(int x=0; x<Math.min(5, numberToDraw - i * 5); x++){
				graphics2D.drawLine(20+cellWidth*(x+1), ybase, 20+cellWidth*(x+1), ybase-cellHeight);	
			}
		}
	}

	public static Graphics2D initializeGraphics2D(BufferedImage bufferedImage){
		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);

		return graphics2D;
	}

	public static BufferedImage initializeBufferedImage(int numberToDraw, LocusExon locusExon, String refString){
		BufferedImage bufferedImage = new BufferedImage(getImageWidth(numberToDraw, locusExon), 
				getImageHeight(numberToDraw, refString),
				BufferedImage.TYPE_USHORT_555_RGB); 	
		return bufferedImage;
	}


	private static int getChartHeight(int numberToDraw) {
		int wrap = numberToDraw % 5 == 0 ? numberToDraw/5 : numberToDraw/5+1;
		int height = 260 * wrap;
		return height;
	}

	private static int getImageHeight(int numberToDraw, String refString) {
		int wrap = numberToDraw % 5 == 0 ? numberToDraw/5 : numberToDraw/5+1;
		// Height covers the chart rows, per-sample lines, and text blocks of about 100 reference
		// characters per line at 21 pixels each, plus a 200-pixel margin.
		int height = 260 * wrap 
				+ 2*20 * (numberToDraw+1)
				+ 2* 2* (numberToDraw+1)
				+ (refString.length()/100 + 1) * (numberToDraw+6)*21
				+ 200;

		return height;
	}


	private static int getImageWidth(int numberToDraw, LocusExon locusExon) {
		int width = 1110;
		return width ;
	}

	private static String getImageName(String sample, LocusExon locusExon){
		String ret = sample+"-"+locusExon.getLocus()+"-"+locusExon.getExon()+".jpg";
		return ret;
	}

	private static void determinDRB345types(LocusExonResult sampleExonResult, Map<String, MatchStatistics> perfectMatches,
			LocusExon locusExon) {
		// Nothing to resolve when there are no other types.
		if(sampleExonResult.getOtherTypes() == null 
				|| sampleExonResult.getOtherTypes().trim().length() == 0)
			return;

		String[] types = sampleExonResult.getOtherTypes().split(",");
		if(types.length == 1){
			checkIfConfirm(types, perfectMatches, sampleExonResult, locusExon);
			return;
		}
		Map<String, List<String>> typeMap = new LinkedHashMap<String, List<String>>();
		for(String type: types){
			// Types are grouped by the locus name before '*'; LinkedHashMap keeps first-seen order
			// so "first" below is stable.
			String name = type.split("\\*")[0];
			if(!typeMap.containsKey(name)){
				typeMap.put(name, new ArrayList<String>());
			}
			typeMap.get(name).add(type);
		}

		// Several loci keep one type each; one locus is reduced by read-pair support.
		if(typeMap.size() > 1){
			sampleExonResult.setOtherTypes(formatAndOrder(typeMap));
		}else{
			sampleExonResult.setOtherTypes(formatSingleLocus(typeMap, perfectMatches));
		}
		checkIfConfirm(sampleExonResult.getOtherTypes().split(","), perfectMatches, sampleExonResult, locusExon);
	}

	private static void checkIfConfirm(String[] types,
			Map<String, MatchStatistics> perfectMatches, LocusExonResult sampleExonResult, LocusExon locusExon) {
		// Starts confirmed and is cleared by any type with too little support, a questionable
		// position, or by three or more types.
		sampleExonResult.setOtherTypeFirm(true);
		for(String type: types){
			boolean isEnoughPopulation = checkFirmPopulation(type, perfectMatches.get(type), sampleExonResult, true);
			boolean isContainQuestionPos = checkQuestionPosition(type, perfectMatches.get(type), locusExon, sampleExonResult,true);
			if(!isEnoughPopulation ||  isContainQuestionPos){
				sampleExonResult.setOtherTypeFirm(false);
			}	
		}
		if(types.length >=3){
			addToOtherLog(sampleExonResult, "more than 2 types exist,");
			sampleExonResult.setOtherTypeFirm(false);
		}
	}

	private static String formatSingleLocus(Map<String, List<String>> typeMap,
			Map<String, MatchStatistics> perfectMatches) {
		String types = "";

		List<String> topNames = new ArrayList<String>();
		int count=0;
		int topCount=0;
		for(String name: typeMap.keySet()){
			List<String> thistypes = typeMap.get(name);
			for(String tt: thistypes){
				MatchStatistics stats = perfectMatches.get(tt);
				if(stats == null)
					continue;
				// The first type with statistics sets the reference count; later ones are kept
				// while their support times 2.5 exceeds it, e.g. reference 100 keeps 41 but stops
				// at 40. At most two are kept.
				if(count == 0){
					topNames.add(tt);
					count++;
					topCount = stats.getNumPairsSupport();
				}
				else{
					if(stats.getNumPairsSupport() * 2.5 > topCount){
						topNames.add(tt);
						count++;
						if(count >=2)
							break;
						
					}else
						break;
				}
			}
		}
		// When no type has statistics, the first listed type is returned alone.
		if(topNames.size() == 0){
			for(String name: typeMap.keySet()){
				List<String> thistypes = typeMap.get(name);
				for(String tt: thistypes){
					return tt;
				}
			}
		}


		Object[] names = topNames.toArray();
		Arrays.sort(names);

		for(Object name:  names){
			types += name + ",";
		}

		// The trailing comma is dropped; the list must be non-empty here.
		return types.substring(0, types.length()-1);
	}

	private static String formatAndOrder(Map<String, List<String>> typeMap) {
		//type1, type2 sort here
		List<String> tt = new ArrayList<String>();
		for(String name: typeMap.keySet()){
			List<String> thistypes = typeMap.get(name);
			tt.add(thistypes.get(0));
		}

		Object[] names = tt.toArray();
		Arrays.sort(names);

		String types = "";
		for(Object name: names){
			types += name + ",";
		}
		return types.substring(0, types.length()-1);
	}

	private static void resetResultWithNatureOrder(LocusExon locusExon, LocusExonResult sampleExonResult,
			Map<String, MatchStatistics> matches) {
		sampleExonResult.setLog("useNatureOrder");

		sampleExonResult.setType1(null);
		sampleExonResult.setType2(null);

		List<String> otherTypeNames = locusExon.getOtherTypeNames();
		int topCount=0;
		int typeCount = 0;
		for(String type:matches.keySet()){

			// Other-locus types are skipped, so type1 and type2 come only from the main locus, in
			// the map's iteration order.
			if(otherTypeNames.contains(type.split("\\*")[0]))
				continue;


			if(sampleExonResult.getType1() == null){
				sampleExonResult.setType1(type);
				typeCount++;
				topCount=matches.get(type).getNumPairsSupport();
			}
			else if(sampleExonResult.getType2() == null){

				// A second type is accepted only with more than a fifth of the first type's
				// support, e.g. 21 against 100.
				if(matches.get(type).getNumPairsSupport() * 5 > topCount) {
					sampleExonResult.setType2(type);
					typeCount++;
				}
			}

			if(typeCount >= 2)
				break;
		}
		// A single qualifying type means homozygous: type2 copies type1.
		if(sampleExonResult.getType2() == null){
			sampleExonResult.setType2(sampleExonResult.getType1());
		}

		if(sampleExonResult.getType1() == null && sampleExonResult.getType2() == null)
			return;
		logWarnings(locusExon, sampleExonResult, matches);

	}

	private static void logWarnings(LocusExon locusExon, LocusExonResult sampleExonResult,
			Map<String, MatchStatistics> mainMatches) {

		logForType(sampleExonResult.getType1(), locusExon, sampleExonResult, mainMatches);
		// getType1 is called before the null test on type2, so type1 must not be null here.
		if(!sampleExonResult.getType1().equals(sampleExonResult.getType2())
				&& sampleExonResult.getType2() != null){

			logForType(sampleExonResult.getType2(), locusExon, sampleExonResult, mainMatches);


			passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()),
					sampleExonResult.getType2(),  mainMatches.get(sampleExonResult.getType2()), sampleExonResult);
		}
	}

	private static void logForType(String type, LocusExon locusExon, LocusExonResult sampleExonResult, 
			Map<String, MatchStatistics> mainMatches){

		checkFirmPopulation(type, mainMatches.get(type), sampleExonResult, false);
		checkQuestionPosition(type, mainMatches.get(type), locusExon, sampleExonResult, false);
		checkDropOff(type, mainMatches.get(type), sampleExonResult);
	}

}
