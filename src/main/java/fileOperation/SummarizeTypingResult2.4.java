package fileOperation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

@SuppressWarnings({"PMD.AvoidInstantiatingObjectsInLoops",
        "PMD.SignatureDeclareThrowsException"})
public class SummarizeTypingResult2 {
    static int ABC23_BOUNDARY = 343;
    static String EXON23 = "exon23";

    private static final int LINE_WIDTH = 2;
    private static final int TABLE_NAME_WIDTH = 180;

    private static void drawCoverageTable(Graphics2D graphics2D,
                        BufferedImage bufferedImage,
                        Map<String, MatchStatistics> matches,
                                        LocusExonResult sampleExonResult,
                                        String refString,
                                        LocusExon locusExon) {
    	
        graphics2D.setColor(Color.BLACK);
        int alignmentOffset = 10 + ((int)matches.size()) * 2 + 1;
        graphics2D.drawString("Coverage: ", 20, 220 + 20 * alignmentOffset + 2 * alignmentOffset);
        // print out alignment
        Font font = new Font("Monospaced",Font.PLAIN,12);
        graphics2D.setFont(font);
        String[] ref = refString.split("\t");
        FontMetrics fm = graphics2D.getFontMetrics();
        int width = 180 + fm.stringWidth(ref[1].trim() + " ") * 3;
        alignmentOffset ++;

        int sperationLineIndex = alignmentOffset;
        graphics2D.setColor(Color.GRAY);
        graphics2D.drawLine(20, 220 + 20 * (alignmentOffset-1) + 2 * alignmentOffset,
        		width, 220 + 20 * (alignmentOffset-1) + 2 * alignmentOffset);

        graphics2D.drawString("Position", 20, 220 + 20 * alignmentOffset + 2 * alignmentOffset);
        drawPositions(graphics2D, ref[1], 200, 220 + 20 * (alignmentOffset) + 2 * alignmentOffset, locusExon);
        alignmentOffset ++;
        int ybase = 220 + 20 * alignmentOffset + 2 * alignmentOffset;
        int i=0;
        for (String type : matches.keySet()) {
        	drawAlignment(graphics2D, bufferedImage,
                    type, matches.get(type),
                    sampleExonResult, i++, matches.size(), ybase, width, ref[1].trim(), false);
        }
        alignmentOffset += i;
        graphics2D.drawLine(20, 220 + 20 * (alignmentOffset-1) + 2 * alignmentOffset,
        		width, 220 + 20 * (alignmentOffset-1) + 2 * alignmentOffset);

        drawSeparationLine(graphics2D, 220 + 20 * (sperationLineIndex-1) + 2 * sperationLineIndex,
        		matches.size(), ref[1].length(), false);

    }

    private static void drawAlignmentTable(Graphics2D graphics2D,
            BufferedImage bufferedImage,
            Map<String, MatchStatistics> matches,
            LocusExonResult sampleExonResult,
            String refString,
            LocusExon locusExon) {
    	 int TYPE_NAME_WIDTH = 180;

    	graphics2D.setColor(Color.BLACK);
        int alignmentOffset = 6 + ((int)matches.size()) + 1;
        int yanchor = getChartHeight(matches.size());
        graphics2D.drawString("Alignments: ", 20, yanchor + 20 * alignmentOffset + 2 * alignmentOffset);
        alignmentOffset ++;
        graphics2D.drawString("Coverage Color key: ", 20, yanchor + 20 * alignmentOffset + 2 * alignmentOffset);
        for(int i = 0; i < 10; i++){
	        graphics2D.draw3DRect(TYPE_NAME_WIDTH+i*50,
	        		yanchor + 20 * alignmentOffset + 2 * alignmentOffset - 10,
	        		50,
	        		10,
	        		true);
	       
	        graphics2D.setColor(getBackGroundColor(String.valueOf(i).charAt(0)));
	        graphics2D.fill3DRect(TYPE_NAME_WIDTH+i*50,
	        		yanchor + 20 * alignmentOffset + 2 * alignmentOffset - 10,
	        		50,
	        		10,
	        		true);
	        
	        graphics2D.setColor(Color.GRAY);
	        graphics2D.drawString(i+"", TYPE_NAME_WIDTH+i*50 + 25, yanchor + 20 * alignmentOffset + 2 * alignmentOffset - 20);
        }
        // print out alignment
        Font font = new Font("Monospaced",Font.PLAIN,12);
        graphics2D.setFont(font);
        String[] ref = refString.split("\t");
        FontMetrics fm = graphics2D.getFontMetrics();
        alignmentOffset ++;
        int cDNAypos = yanchor + 20 * alignmentOffset + 2 * alignmentOffset;
        graphics2D.setColor(Color.GRAY);
        graphics2D.drawString("cDNA", 20, cDNAypos);
        alignmentOffset ++;
        int refIndex = alignmentOffset;
        graphics2D.drawString(ref[0].trim() +"-REF", 20, yanchor + 20 * (alignmentOffset) + 2 * alignmentOffset);
        int lineIndex = alignmentOffset;
        int c = 1;
        int ybase = yanchor + 20 * lineIndex + 2 * lineIndex;
        for (String type : matches.keySet()) {
        	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
        		Color customColor = new Color(204, 255, 204);
        		graphics2D.setColor(customColor);
        		graphics2D.fill3DRect(20, ybase + 20 * c + 2 * c - 20, fm.stringWidth(type), 20, true);
        		
        	}
        	
        	if(type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
        			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
        		Color customColor = new Color(175, 238, 238);
        		graphics2D.setColor(customColor);
        		graphics2D.fill3DRect(20, ybase + 20 * c + 2 * c - 20, fm.stringWidth(type), 20, true);
        		
        	}
        	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
        		graphics2D.setColor(Color.BLACK);
        	} else {
        		graphics2D.setColor(Color.GRAY);
        	}
        	
        	graphics2D.drawString(type, 20, ybase + 20 * c + 2 * c);
        	c++;
        }
        
        int blockCount = 0;
        int start = locusExon.getStartNumber();
        int unit = fm.stringWidth("A");
        int yAnchor = yanchor + 20 * refIndex + 2 * refIndex;
        int lineCounter = 0;
        for (int i = 0; i < ref[1].length(); i ++) {

        	graphics2D.drawString(String.valueOf(ref[1].charAt(i)), TYPE_NAME_WIDTH + 20 + (lineCounter + blockCount)*unit, yAnchor);
        	drawBase(matches, TYPE_NAME_WIDTH + 20 + (lineCounter + blockCount)*unit, yAnchor, i, graphics2D);
        	if (start % 10 == 0) {
        		blockCount ++;
        		graphics2D.drawString(" ", TYPE_NAME_WIDTH + 20 + (lineCounter + blockCount)*unit, yAnchor);
        		graphics2D.drawString(String.valueOf(start), 
                		TYPE_NAME_WIDTH + 20 + (lineCounter + blockCount)*unit - String.valueOf(start).length()*unit, 
                		cDNAypos);
        		
        	}
        	if (ref[1].charAt(i) != '.') {
        		start ++;
        	}
        	if (locusExon.getExon().endsWith(EXON23) && start + 1 == ABC23_BOUNDARY) {
            	graphics2D.drawString("|", TYPE_NAME_WIDTH + 20 + (lineCounter + blockCount)*unit + 18, 
                		cDNAypos);
            }
        	lineCounter ++;
        	if (blockCount>0 && blockCount%10 == 0) {
        		yAnchor += (matches.size() + 3) * 22;
        		graphics2D.drawString("cDNA", 20, yAnchor);
        		cDNAypos = yAnchor;
        		graphics2D.drawString(ref[0].trim() +"-REF", 20, yAnchor + 22);
        		int x = 2;
        		for (String type : matches.keySet()) {
        			if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
		        		Color customColor = new Color(204, 255, 204);
		        		graphics2D.setColor(customColor);
		        		graphics2D.fill3DRect(20, yAnchor + 20 * x + 2 * x + 2 - 20, fm.stringWidth(type), 20, true);
		        		
		        	}
		        	
		        	if(type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
		        			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
		        		Color customColor = new Color(175, 238, 238);
		        		graphics2D.setColor(customColor);
		        		graphics2D.fill3DRect(20, yAnchor + 20 * x + 2 * x + 2 - 20, fm.stringWidth(type), 20, true);
		        		
		        	}
		        	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
		        		graphics2D.setColor(Color.BLACK);
		        	} else {
		        		graphics2D.setColor(Color.GRAY);
		        	}
		        	
		        	graphics2D.drawString(type, 20, yAnchor + 20 * x + 2 * x);
		        	x++;
        		}
        		
        		yAnchor += 22;
        		blockCount = 0;
        		lineCounter = 0;
        	}
        	
        }
    }

    private static void drawBase(Map<String, MatchStatistics> matches, int x, int anchor, int index, Graphics2D graphics2D) {
        int line = 1;

        FontMetrics fm = graphics2D.getFontMetrics();
        for (String type : matches.keySet()) {
        	if (index >= matches.get(type).getCoverageString().length()) {
        		line++;
        		continue;
        	}
        	graphics2D.setColor(getBackGroundColor(matches.get(type).getCoverageString().charAt(index)));
        	graphics2D.fillRect(x, anchor + 22*line - 8, fm.stringWidth("1"), 10);
            graphics2D.setColor(Color.BLACK);
            graphics2D.drawString(String.valueOf(matches.get(type).getAlignmentString().charAt(index)), x,
                    anchor + 22*line);
            line++;
        }
        graphics2D.setColor(Color.GRAY);
    }

    private static Color getBackGroundColor(char coverage) {
        Color customColor = new Color(255, 255, 255);
        if (coverage == '0') {
            customColor = new Color(255, 51, 51);
        }
        if (coverage == '1') {
            customColor = new Color(255, 178, 102);
        }
        if (coverage == '2') {
            customColor = new Color(255, 255, 51);
        }
        if (coverage == '3') {
            customColor = new Color(255, 255, 153);
        }
        if (coverage == '4') {
            customColor = new Color(255, 255, 204);
        }
	    if (coverage == '5') {
	        customColor = new Color(204, 255, 204);
	    }
	    if (coverage == '6') {
	        customColor = new Color(153, 255, 153);
	    }
	    if (coverage == '7') {
	        customColor = new Color(102, 255, 102);
	    }
	    if (coverage == '8') {
	        customColor = new Color(51, 255, 51);
	    }
	    if (coverage == '9') {
	        customColor = new Color(0, 255, 0);
	    }
    
		return customColor;
	}

	private static void drawSeparationLine(Graphics2D graphics2D, int yStart, int MatchTypeNumber,
            int refStringLength, boolean isAlignment) {
        FontMetrics fm = graphics2D.getFontMetrics();
        int unit = fm.stringWidth("123");
        // left border
        graphics2D.drawLine(BOADER_WIDTH, yStart, BOADER_WIDTH,
                yStart + (STRING_HEIGHT + LINE_WIDTH) * (MatchTypeNumber+1));
        // per base position
        for (int i = 0; i <= refStringLength; i ++) {
        	graphics2D.drawLine(TYPE_NAME_WIDTH + BOADER_WIDTH + i*unit, yStart, 
        			TYPE_NAME_WIDTH + BOADER_WIDTH + i*unit,
        			yStart + (STRING_HEIGHT + LINE_WIDTH) * (MatchTypeNumber + (isAlignment?2:1)));
        }
	}

    static int POS_NUMBER_LENGTH = 3;
	private static void drawPositions(Graphics2D graphics2D,
                                        String ref,
                                        int x, int y,
                                        LocusExon locusExon) {
        FontMetrics fm = graphics2D.getFontMetrics();
        int unit = fm.stringWidth("123");

        for (int i = 0; i < ref.length(); i++){
        	String val = String.valueOf(locusExon.getStartNumber() + i);
        	for (int j=0; j < POS_NUMBER_LENGTH-val.length(); j++) {
        		val += (" ");
        	}
            graphics2D.drawString(val, x + unit * i, y);
            if (locusExon.getExon().endsWith(EXON23) && locusExon.getStartNumber() + i == ABC23_BOUNDARY) {
            	graphics2D.drawLine(x + unit * (i+1), y - 40, x + unit * (i+1), y);
                graphics2D.drawString("Exon Boundry", x + unit * i, y - 40);
            }
        }
	}

	private static String formatAlignmentForImage(String alignment) {
        StringBuilder ret = new StringBuilder();
        for(int i = 0; i<alignment.length();i++){
            ret.append(" ").append(alignment.charAt(i)).append(" ");
        }
        return ret.toString();
    }

	private static String[] HEADERS_CLASSI = {"Hap Type", "Exon2 Match Pairs",
    											"Exon3 Match Pairs",
    											"Coverage",
    											"Positions w >50% mismatch",
    											"#Bridge Reads"};
	private static String[] HEADERS_CLASSII = {"Hap Type", "Exon Match Pairs",
		"Coverage",
		"Positions w >50% mismatch",
		"Unique Pairs"};
	private static final int TYPE_NAME_WIDTH = 180;
	private static final int IMAGE_WIDTH = 200;
	private static final int ALIGNMENT_WIDTH = 1110;
	private static final int IMAGE_HEIGHT = 200;
	private static final int BOADER_WIDTH = 20;
	private static final int STRING_HEIGHT = 20;
	private static final int MARKER_SIZE = 2;
	private static final int OFFSET = 0;
	   
    private static void drawRankingTable(Graphics2D graphics2D,
										BufferedImage bufferedImage,
										Map<String, MatchStatistics> matches,
										LocusExonResult sampleExonResult,
										LocusExon locusExon) {
    	
        graphics2D.setColor(Color.BLACK);
        int yanchor = getChartHeight(matches.size());
        graphics2D.drawString("Detailed Result: ", 20, yanchor + 100);
        int ybase = yanchor + 100 + LINE_WIDTH + STRING_HEIGHT;
        
        String[] header = HEADERS_CLASSII;
    	if (locusExon.getExon().equals(EXON23)) {
    		header = HEADERS_CLASSI;
    	}
        for (int j=0; j < header.length; j++) {
        	int xbase = (BOADER_WIDTH + LINE_WIDTH + TYPE_NAME_WIDTH*j + LINE_WIDTH*j);
        	graphics2D.drawString(header[j], xbase, ybase);

        }
        
        ybase = yanchor + 100 + LINE_WIDTH*2 + STRING_HEIGHT*2;
        int ycount = 0;
        for (String type : matches.keySet()) {
        	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
        		Color customColor = new Color(204, 255, 204);
        		graphics2D.setColor(customColor);
        		graphics2D.fill3DRect(BOADER_WIDTH,
        				ybase + (ycount-1) * STRING_HEIGHT + (ycount + 1) *LINE_WIDTH,
        				TYPE_NAME_WIDTH*header.length,
        				STRING_HEIGHT,
        				true
        	        	);
        	        
        	}
        	
        	if(type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
        			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
        		Color customColor = new Color(175, 238, 238);
        		graphics2D.setColor(customColor);
        		graphics2D.fill3DRect(BOADER_WIDTH,
        				ybase + (ycount-1) * STRING_HEIGHT + (ycount + 1) * LINE_WIDTH,
        				TYPE_NAME_WIDTH*header.length,
        				STRING_HEIGHT,
        				true
        	        	);
        	        
        	}
        	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
        		graphics2D.setColor(Color.BLACK);
        	} else {
        		graphics2D.setColor(Color.GRAY);
        	}
            graphics2D.drawString(type, OFFSET + LINE_WIDTH + BOADER_WIDTH, ybase + ycount*22);
            
            if (locusExon.getExon().equals(EXON23)) {
            	graphics2D.drawString(String.valueOf(matches.get(type).getNumPairsSupportExonA()),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*1 + LINE_WIDTH*2, ybase + ycount*22);
            	graphics2D.drawString(String.valueOf(matches.get(type).getNumPairsSupportExonB()),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*2 + LINE_WIDTH*3, ybase + ycount*22);
                graphics2D.drawString(String.valueOf(matches.get(type).getNumPosGoodCoverage()) + "/"
                		+ matches.get(type).getExonSize(),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*3 + LINE_WIDTH*4, ybase + ycount*22);
                graphics2D.drawString(matches.get(type).formatQuestionPostion(matches.get(type).getQuestionPos()),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*4 + LINE_WIDTH*5, ybase + ycount*22);
                graphics2D.drawString(getBridgeCount(matches.get(type), locusExon),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*5 + LINE_WIDTH*6, ybase + ycount*22);
            } else {
            	graphics2D.drawString(getNumberPairSupport(matches.get(type), locusExon),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*1 + LINE_WIDTH*2, ybase + ycount*22);
                graphics2D.drawString(String.valueOf(matches.get(type).getNumPosGoodCoverage()) + "/"
                		+ matches.get(type).getExonSize(),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*2 + LINE_WIDTH*3, ybase + ycount*22);
                graphics2D.drawString(matches.get(type).formatQuestionPostion(matches.get(type).getQuestionPos()),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*3 + LINE_WIDTH*4, ybase + ycount*22);
                graphics2D.drawString(String.valueOf(matches.get(type).getNumPairsUnique()),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*4 + LINE_WIDTH*5, ybase + ycount*22);
                
            }
            
            ycount++;
        }
        
        for (int i = 0; i < matches.size() + 2; i++) {
        	ybase = yanchor + 100 + LINE_WIDTH + i*STRING_HEIGHT + i*LINE_WIDTH;
            if (i<matches.size()+1) {
		        for (int j=0; j<header.length+1; j++) {
		        	int xbase = OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*j;
		        	graphics2D.drawLine(xbase,
		                    ybase,
		                    xbase,
		                    ybase + STRING_HEIGHT + LINE_WIDTH);
		        }
            }
            graphics2D.drawLine(OFFSET + BOADER_WIDTH,
	                    ybase,
	                    OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*(header.length),
	                    ybase);
        }
        
        
    }
    
    private static String getBridgeCount(MatchStatistics matchStatistics,
			LocusExon locusExon) {
    	if (locusExon.getExon().equals(EXON23)) {
    		return String.valueOf(matchStatistics.getBridgeCount());
    	} else {
    		return "-";
    	}
	}

	private static String getNumberPairSupport(MatchStatistics matchStatistics,
			LocusExon locusExon) {
		if (locusExon.getExon().equals(EXON23)) {
    		return String.valueOf(matchStatistics.getNumPairsSupportExonA()) + "/" + matchStatistics.getNumPairsSupportExonB();
    	} else {
    		return String.valueOf(matchStatistics.getNumPairsSupport());
    	}
		
	}

	
    private static void drawAlignment(Graphics2D graphics2D,
                        BufferedImage bufferedImage,
                        String type,
                        MatchStatistics matchStatistics,
                        LocusExonResult sampleExonResult,
                        int i, int numberToDraw, int ybase, int width, String refString, boolean isAlignment) {
    	FontMetrics fm = graphics2D.getFontMetrics();
    	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
    		Color customColor = new Color(204, 255, 204);
    		graphics2D.setColor(customColor);
    		graphics2D.fill3DRect(20, ybase + (i-1) * 20 + (i + 1) *2, fm.stringWidth(refString)*3+180, 20, true);
    		
    	}
    	
    	if(type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
    			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
    		Color customColor = new Color(175, 238, 238);
    		graphics2D.setColor(customColor);
    		graphics2D.fill3DRect(20, ybase + (i-1) * 20 + (i + 1) *2, fm.stringWidth(refString)*3+180, 20, true);
    		
    	}
    	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
    		graphics2D.setColor(Color.BLACK);
    	} else {
    		graphics2D.setColor(Color.GRAY);
    	}
    	String alignment = formatAlignmentForImage(isAlignment?matchStatistics.getAlignmentString():matchStatistics.getCoverageString());
    	
    	graphics2D.drawString(type, 20, ybase + 20 * i + 2 * i);
        graphics2D.drawString(alignment, 200, ybase + 20 * i + 2 * i);
        graphics2D.drawLine(20, ybase + 20 * (i-1) + 2 * i, width, ybase + 20 * (i-1) + 2 * i);

    }
    
    private static void drawType(Graphics2D graphics2D,
                        BufferedImage bufferedImage,
                        String type,
                        MatchStatistics matchStatistics,
                        LocusExonResult sampleExonResult,
                        int index,
                        int numberToDraw,
                        Map<String, MatchStatistics> matches,
                        LocusExon locusExon) {
    	
        graphics2D.setColor(Color.GRAY);
        
        String coverage = matchStatistics.getCoverageString().replaceAll("\\.", "");
        // draw image box by box
        int row = index / 5;
        int rowIndex = index % 5;

        int xbase = 20 + rowIndex * 200;
        int ybase = 220 + row * 260;

        float yunit = 20;
        float xunit = (float)IMAGE_WIDTH/(float)coverage.length();
        
        // green if it is the winner
        if (sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type)) {
            graphics2D.setColor(Color.GREEN);
            drawCoverageString(graphics2D, coverage, xbase, ybase, yunit, xunit);
        } else if (sampleExonResult.getType2() != null && sampleExonResult.getType2().equals(type)){
            graphics2D.setColor(Color.RED);
            drawCoverageString(graphics2D, coverage, xbase, ybase, yunit, xunit);
        } 
    	else if (type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
            			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
            graphics2D.setColor(Color.BLUE);
            drawCoverageString(graphics2D, coverage, xbase, ybase, yunit, xunit);
        } 
        else if (sampleExonResult.getOtherTypes()!=null
        			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
        	graphics2D.setColor(Color.ORANGE);
        	drawCoverageString(graphics2D, coverage, xbase, ybase, yunit, xunit);
        	
        } else if (sampleExonResult.getType1() != null && sampleExonResult.getType2() != null) {

        	if (locusExon.getExon().equals(EXON23)) {
        		describeMatchType(sampleExonResult, type, matches, graphics2D, xbase, ybase, yunit, xunit, 0, 270);
                describeMatchType(sampleExonResult, type, matches, graphics2D, xbase, ybase, yunit, xunit, 270, matchStatistics.getCoverageString().length());
        	} else {
        		describeMatchType(sampleExonResult, type, matches, graphics2D, xbase, ybase, yunit, xunit, 0, matchStatistics.getCoverageString().length());
        	}
        	
        } else {
        	drawCoverageString(graphics2D, coverage, xbase, ybase, yunit, xunit);
        }
        graphics2D.setStroke(new BasicStroke(1.0f));
        if((sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type))
        		|| (sampleExonResult.getType2() != null && sampleExonResult.getType2().equals(type) )){
            graphics2D.setColor(Color.BLACK);
        } else {
        	graphics2D.setColor(Color.GRAY);
        }
        if((sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type))
        		|| (sampleExonResult.getType2() != null && sampleExonResult.getType2().equals(type) )){
        	FontMetrics fm = graphics2D.getFontMetrics();
        	int width = fm.stringWidth(type);
        	Color customColor = new Color(204, 255, 204);
    		graphics2D.setColor(customColor);
    		graphics2D.fill3DRect(xbase, ybase + 4, width + 2, 20, true);
            graphics2D.setColor(Color.BLACK);
        }
        if(type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
        			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
        	FontMetrics fm = graphics2D.getFontMetrics();
        	int width = fm.stringWidth(type);
        	Color customColor = new Color(175, 238, 238);
    		graphics2D.setColor(customColor);
    		graphics2D.fill3DRect(xbase, ybase + 4, width + 2, 20, true);
            graphics2D.setColor(Color.BLACK);
        }
        graphics2D.drawString(type, xbase, ybase + 20);
        graphics2D.drawString(formatStatistics(matchStatistics), xbase,
                ybase + 40);
        graphics2D.setColor(Color.GRAY);

    }
}
