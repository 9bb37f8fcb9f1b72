package fileOperation;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

public class SummarizeTypingResult {
	
	static String EXON23 = "exon23";
	static int ABC23_BOUNDARY = 343;

	private static void drawCoverageTable(Graphics2D graphics2D, BufferedImage image, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, String refString, LocusExon locusExon) {
		graphics2D.setColor(Color.BLACK);
		// The row index starts below the rows used by the earlier sections. These rows scale with
		// the number of types, two lines each here.
		int lineOffset = 10 + matches.size() * 2 + 1;
		graphics2D.drawString("Coverage: ", BOADER_WIDTH,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset);
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		graphics2D.setFont(font);
		// refString must hold a name and a sequence separated by a tab. ref[0] is the label and
		// ref[1] the bases; without a tab, ref[1] throws.
		String[] ref = refString.split("\t");
		FontMetrics fm = graphics2D.getFontMetrics();
		// The table is as wide as the name column plus three times the sequence width, matching
		// the three-character cell per base.
		int width = TYPE_NAME_WIDTH + fm.stringWidth(ref[1].trim() + " ") * 3;
		lineOffset++;
		int sperationLineIndex=lineOffset;
		
		// draw top line
		graphics2D.setColor(Color.GRAY);
		graphics2D.drawLine(2 * OFFSET + BOADER_WIDTH,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * (lineOffset - 1)
						+ MARKER_SIZE * (lineOffset),
				width, 2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * (lineOffset - 1)
						+ MARKER_SIZE * (lineOffset));

		// write position
		graphics2D.drawString("Position", 2 * OFFSET + BOADER_WIDTH,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset);

		// write position numbers
		drawPositions(graphics2D, ref[1], BOADER_WIDTH + TYPE_NAME_WIDTH,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset,
				locusExon);

		lineOffset++;

		// draw one coverage row per type
		int ybase = 2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset;
		int i = 0;
		// Rows follow the map's iteration order. The alignment table and drawBase iterate the same
		// map, so all sections list types in one consistent order.
		for (String type : matches.keySet()) {
			drawAlignment(graphics2D, image, type, matches.get(type), sampleExonResult, i, matches.size(), ybase, width,
					ref[1].trim(), false);
			i++;
		}
		lineOffset += i;

		// last line
		graphics2D.drawLine(2 * OFFSET + BOADER_WIDTH,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * (lineOffset - 1)
						+ MARKER_SIZE * (lineOffset),
				width, 2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * (lineOffset - 1)
						+ MARKER_SIZE * (lineOffset));
		// draw vertical separation lines

		drawSeparationLine(graphics2D,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * (sperationLineIndex - 1)
						+ MARKER_SIZE * (sperationLineIndex),
				matches.size(), ref[1].length(), false);

	}

	private static void drawAlignmentTable(Graphics2D graphics2D, BufferedImage image, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, String refString, LocusExon locusExon) {
		graphics2D.setColor(Color.BLACK);
		int lineOffset = 6 + matches.size() + 1;
		int yanchor = getChartHeight(matches.size());
		
		// write coverage key
		graphics2D.drawString("Alignments: ", BOADER_WIDTH,
				yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset);
		lineOffset++;
		graphics2D.drawString("Coverage Color key: ", BOADER_WIDTH,
				yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset);
		int left=TYPE_NAME_WIDTH;
		int width=50;
		Color customColor;

		// draw coverage key
		for (int i = 0; i < 10; i++) {
			graphics2D.draw3DRect(left + i * width, yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset - 10, width, 10, true);
			graphics2D.setColor(getBackGroundColor(String.valueOf(i).charAt(0)));
			graphics2D.fill3DRect(left + i * width, yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset - 10, width, 10, true);

			graphics2D.setColor(Color.GRAY);
			graphics2D.drawString(i + "", left + i * width + width / 2, yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset-10*2);
		}
		// write alignment
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		graphics2D.setFont(font);
		String[] ref = refString.split("\t");
		FontMetrics fm = graphics2D.getFontMetrics();
		lineOffset++;
		// write cDNA position
		int cDNAypos = yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset;
		graphics2D.setColor(Color.GRAY);
		graphics2D.drawString("cDNA", BOADER_WIDTH, cDNAypos);
		lineOffset++;
		int refIndex=lineOffset;
		// write ref label
		graphics2D.drawString(ref[0].trim() + "-REF", BOADER_WIDTH,
				yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset);
		int lineIndex=lineOffset;
		int c = 1;
		// write match type
		int ybase = yanchor + STRING_HEIGHT * lineIndex + MARKER_SIZE * lineIndex;
		// Called types (type1 or type2) get a green background and black text. DRB types listed in
		// the other types get a cyan background. If both apply, cyan is painted last and wins;
		// text stays black only for called types.
		for (String type : matches.keySet()) {
			if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())) {
				customColor = new Color(204, 255, 204);

				graphics2D.setColor(customColor);
				graphics2D.fill3DRect(BOADER_WIDTH, ybase + STRING_HEIGHT * (c) + MARKER_SIZE * (c) - 20,
						fm.stringWidth(type), 20, true);
			}

			if (type.startsWith("DRB") && sampleExonResult.getOtherTypes() != null
					&& sampleExonResult.getOtherTypes().indexOf(type) > -1) {
				customColor = new Color(175, 238, 238);
				graphics2D.setColor(customColor);
				graphics2D.fill3DRect(BOADER_WIDTH, ybase + STRING_HEIGHT * (c) + MARKER_SIZE * (c) - 20,
						fm.stringWidth(type), 20, true);
			}
			if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2()))
				graphics2D.setColor(Color.BLACK);
			else
				graphics2D.setColor(Color.GRAY);
			graphics2D.drawString(type, BOADER_WIDTH, ybase + STRING_HEIGHT * (c) + MARKER_SIZE * (c));
			c++;
		}
		// split alignment into multiple rows
		int blockCount=0;
		// start is the cDNA number of the first base and advances through the loop below.
		int start=locusExon.getStartNumber();

		int unit = fm.stringWidth("A");
		// write format alignment
		int yAnchor = yanchor + STRING_HEIGHT * refIndex + MARKER_SIZE * refIndex;
		int lineCounter=0;
		for (int i = 0; i < ref[1].length(); i++) {
			
			graphics2D.drawString(ref[1].charAt(i)+"", BOADER_WIDTH + TYPE_NAME_WIDTH + (lineCounter + blockCount) * unit, yAnchor);

			drawBase(matches, BOADER_WIDTH + TYPE_NAME_WIDTH + (lineCounter + blockCount) * unit, yAnchor, i,
					graphics2D);
		
			// Every time the cDNA counter sits on a multiple of ten, one extra blank column is
			// inserted and the number is printed right-aligned to end at that column. blockCount
			// counts these inserted columns within the current row.
			if(start%10==0){
				blockCount++;
			
				graphics2D.drawString(" " , BOADER_WIDTH + TYPE_NAME_WIDTH + (lineCounter + blockCount) * unit, yAnchor);
				graphics2D.drawString(start+"" , BOADER_WIDTH + TYPE_NAME_WIDTH + (lineCounter + blockCount) * unit-(String.valueOf(start).length()*unit), cDNAypos);

			}
			// Gap characters ('.') in the reference do not advance the cDNA counter, so position
			// labels count only real bases. The increment runs after the start%10 check, so a
			// label is drawn after the base that carries that number.
			if(ref[1].charAt(i)!='.')
				start++;
	// write exon boundary symbol
				if(locusExon.getExon().endsWith(EXON23)&&start+1==ABC23_BOUNDARY){
					// The bar sits 18 pixels right of the current column on the cDNA line, marking
					// the exon boundary for exon23 loci. Because start has already been
					// incremented, it fires when the next number to print is ABC23_BOUNDARY - 1.
					graphics2D.drawString("|" , BOADER_WIDTH + TYPE_NAME_WIDTH + (lineCounter + blockCount) * unit+18, cDNAypos);
				}
			lineCounter++;
			// break the whole line into multiple rows
			if (blockCount > 0 && blockCount % 10 == 0) {
				// 22 is STRING_HEIGHT + MARKER_SIZE, the same row pitch drawBase uses. Keep the
				// two in step, or the wrapped bases drift from their type labels.
				yAnchor += (matches.size() + 3) * 22;
				graphics2D.drawString("cDNA", BOADER_WIDTH, yAnchor);
				cDNAypos=yAnchor;
				graphics2D.drawString(ref[0].trim() + "-REF", BOADER_WIDTH, yAnchor + 22);
				int x = 2;
				for (String type : matches.keySet()) {
					if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())) {
						customColor = new Color(204, 255, 204);

						graphics2D.setColor(customColor);
						graphics2D.fill3DRect(BOADER_WIDTH,+yAnchor + STRING_HEIGHT * (x) + MARKER_SIZE * (x) + 2 - 20,
								fm.stringWidth(type), 20, true);
					}
					if (type.startsWith("DRB") && sampleExonResult.getOtherTypes() != null
							&& sampleExonResult.getOtherTypes().indexOf(type) > -1) {
						customColor = new Color(175, 238, 238);
						graphics2D.setColor(customColor);
						graphics2D.fill3DRect(BOADER_WIDTH, +yAnchor + STRING_HEIGHT * (x) + MARKER_SIZE * (x) + 2 - 20,
								fm.stringWidth(type), 20, true);
					}
					if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2()))
						graphics2D.setColor(Color.BLACK);
					else
						graphics2D.setColor(Color.GRAY);
					graphics2D.drawString(type, BOADER_WIDTH, yAnchor + STRING_HEIGHT * (x) + MARKER_SIZE * (x));
					x++;
				}
				yAnchor += 22;
				blockCount = 0;
				lineCounter = 0;
			}

		}


	}

/**
 * Draws one alignment column: for each type, a coverage-coloured cell and the aligned character,
 * stacked below the reference at a 22-pixel pitch. line starts at 1 so the first type lands one
 * row under the REF line. A type whose coverage string is too short for index is skipped, but
 * still takes its row, so later types keep their places.
 */
private static void drawBase(Map<String, MatchStatistics> matches, int x, int anchor, int index, Graphics2D graphics2D){
	int line=1;
	FontMetrics fm = graphics2D.getFontMetrics();
	for (String type:matches.keySet()){
		if(index>=matches.get(type).getCoverageString().length()){
			line++;
			continue;
		}
		graphics2D.setColor(getBackGroundColor(matches.get(type).getCoverageString().charAt(index)));
		graphics2D.fillRect(x,anchor+22*line, fm.stringWidth("1"), 10);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString(matches.get(type).getAlignmentString().charAt(index)+"", x,anchor+22*line);
		line++;
	}
	graphics2D.setColor(Color.GRAY);
	
}
	

	/**
	 * Maps a coverage digit to a colour, from red at '0' to pure green at '9'. Any other
	 * character, including a gap, stays white. The colour key in drawAlignmentTable feeds the
	 * digits 0–9 through this same method, so the key always matches the cells.
	 */
	private static Color getBackGroundColor(char coverage) {
		Color customColor = new Color(255, 255, 255);
		if (coverage == '0')
			customColor = new Color(255, 51, 51);
		if (coverage == '1')
			customColor = new Color(255, 178, 102);
		if (coverage == '2')
			customColor = new Color(255, 255, 51);
		if (coverage == '3')
			customColor = new Color(255, 255, 153);
		if (coverage == '4')
			customColor = new Color(255, 255, 204);
		if (coverage == '5')
			customColor = new Color(204, 255, 204);
		if (coverage == '6')
			customColor = new Color(153, 255, 153);
		if (coverage == '7')
			customColor = new Color(102, 255, 102);
		if (coverage == '8')
			customColor = new Color(51, 255, 51);
		if (coverage == '9')
			customColor = new Color(0, 255, 0);

		return customColor;
	}


	/**
	 * One vertical line is drawn at the left edge and refStringLength + 1 lines on the column
	 * edges, so n bases give n cells. The alignment variant reaches one row further down to also
	 * cover the reference row.
	 */
	private static void drawSeparationLine(Graphics2D graphics2D, int yStart, int MatchTypeNumber,
			int refStringLength, boolean isAlignment) {
		FontMetrics fm=graphics2D.getFontMetrics();
		int unit = fm.stringWidth("123");
		graphics2D.drawLine(2 * OFFSET + BOADER_WIDTH, 
				yStart,
				2 * OFFSET + BOADER_WIDTH, yStart+MARKER_SIZE * (MatchTypeNumber+1) + STRING_HEIGHT* (MatchTypeNumber+1));
		for (int i = 0; i <=refStringLength; i = i + 1) {
			graphics2D.drawLine(2 * OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH + i * unit ,
					yStart,
					2 * OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH +  i * unit , yStart+MARKER_SIZE * (MatchTypeNumber+(isAlignment?2:1))
							+ STRING_HEIGHT * (MatchTypeNumber+(isAlignment?2:1))  );

		}
	}
	static int POS_NUMBER_LENGTH=3;
	
	/**
	 * Each position number is right-padded to POS_NUMBER_LENGTH characters, so it fills one
	 * three-character column. Numbers longer than three digits get no padding and will overrun
	 * into the next column.
	 */
	private static void drawPositions(Graphics2D graphics2D, String ref, int x, int y, LocusExon locusExon) {

		FontMetrics fm=graphics2D.getFontMetrics();
		int unit = fm.stringWidth("123");
		
		for (int i = 0; i < ref.length(); i = i + 1) {
			String val=String.valueOf(locusExon.getStartNumber() + i);
			for(int j=0;j<POS_NUMBER_LENGTH-val.length();j++){
				val=val+" ";
			}
			graphics2D.drawString(val, x + unit * i, y);
			// The boundary line is drawn after the column of ABC23_BOUNDARY, and its caption sits
			// 40 pixels above the position row.
			if(locusExon.getExon().endsWith(EXON23)&&locusExon.getStartNumber() + i==ABC23_BOUNDARY){
				graphics2D.drawLine(x + unit *(i+1), y-OFFSET-40, x + unit*(i+1), y+OFFSET);
				graphics2D.drawString("Exon Boundry", x + unit * i, y - OFFSET - 40);
			}
		}

	}

	/**
	 * Pads every character to three cells: "AB" becomes " A  B ". With the monospaced font this
	 * makes each base as wide as stringWidth("123"), the column unit used by drawPositions and
	 * drawSeparationLine.
	 */
	private static String formatAlignmentForImage(String alignment) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < alignment.length(); i++)
			ret.append(" ").append(alignment.charAt(i) + " ");
		return ret.toString();
	}
	static private final int LINE_WIDTH = 2;
	static private final int TABLE_NAME_WIDTH = 180;

	private static String[] HEADERS_CLASSI = new String[] { "Hap Type", "Exon2 Match Pairs", "Exon3 Match Pairs",
			"Coverage", "Positions w >50% mismatch", "#Bridge Reads" };
	private static String[] HEADERS_CLASSII = new String[] { "Hap Type", "Exon Match Pairs", "Coverage",
			"Positions w >50% mismatch" };

	private static final int TYPE_NAME_WIDTH = 180;
	private static final int IMAGE_WIDTH = 200;
	private static final int ALIGNMENT_WIDTH_SINGLE_EXON = 6200;
	private static final int ALIGNMENT_WIDTH_COMBINE_EXON = 12200;
	private static final int ALIGNMENT_WIDTH = 1000;
	private static final int IMAGE_HEIGHT = 200;
	private static final int BOADER_WIDTH = 20;
	private static final int STRING_HEIGHT = 20;
	private static final int MARKER_SIZE = 2;
	private static final int OFFSET = 0;
	
	
	
	private static void drawRankingTable(Graphics2D graphics2D, BufferedImage image, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, LocusExon locusExon) {
		graphics2D.setColor(Color.BLACK);
		int yanchor=getChartHeight(matches.size());
		graphics2D.drawString("Detailed Result: ", BOADER_WIDTH, yanchor + STRING_HEIGHT * 5);
		int ybase = yanchor + STRING_HEIGHT * 6 + MARKER_SIZE*1;
		String[] header = HEADERS_CLASSII;
		if (locusExon.getExon().equals(EXON23))
			header = HEADERS_CLASSI;
		// draw header
		for (int j = 0; j < header.length; j++) {
			int xbase = BOADER_WIDTH + TABLE_NAME_WIDTH * j + MARKER_SIZE * (j + 1);
			graphics2D.drawString(header[j], xbase, ybase);
		}
		
		ybase = yanchor + STRING_HEIGHT * 7 + 2*MARKER_SIZE;
		int ycount = 0;
		for (String type : matches.keySet()) {
			Color customColor;
			if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())) {
				customColor = new Color(204, 255, 204);
				graphics2D.setColor(customColor);
				// The highlight's top edge is one row above the text baseline, so the box covers
				// the glyphs drawn at ybase + ycount * 22.
				graphics2D.fill3DRect(BOADER_WIDTH , ybase + (ycount - 1) * STRING_HEIGHT + MARKER_SIZE*(ycount+1),
						TABLE_NAME_WIDTH * header.length, STRING_HEIGHT, true);
			}
			if (type.startsWith("DRB") && sampleExonResult.getOtherTypes() != null
					&& sampleExonResult.getOtherTypes().indexOf(type) > -1) {
				customColor = new Color(175, 238, 238);

				graphics2D.setColor(customColor);
				graphics2D.fill3DRect(BOADER_WIDTH , ybase + (ycount - 1) * STRING_HEIGHT + MARKER_SIZE*(ycount+1),
						TABLE_NAME_WIDTH * header.length, STRING_HEIGHT, true);
			}
			
			if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2()))
				graphics2D.setColor(Color.BLACK);
			else
				graphics2D.setColor(Color.GRAY);
			
			
			graphics2D.drawString(type, BOADER_WIDTH + MARKER_SIZE, ybase + ycount * (STRING_HEIGHT+MARKER_SIZE));
			if (locusExon.getExon().equals(EXON23)) {
				graphics2D.drawString(matches.get(type).getNumPairsSupportExonA() + "",
						BOADER_WIDTH + TABLE_NAME_WIDTH + MARKER_SIZE * 2, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(matches.get(type).getNumPairsSupportExonB() + "",
						BOADER_WIDTH + TABLE_NAME_WIDTH * 2 + MARKER_SIZE * 3, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(
						matches.get(type).getNumPosGoodCoverage() + "/" + matches.get(type).getExonSize(),
						BOADER_WIDTH + TABLE_NAME_WIDTH * 3 + MARKER_SIZE * 4, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(
						matches.get(type).formatQuestionPostion(matches.get(type).getQuestionPos()),
						BOADER_WIDTH + TABLE_NAME_WIDTH * 4 + MARKER_SIZE * 5, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(getBridgeCount(matches.get(type), locusExon),
						BOADER_WIDTH + TABLE_NAME_WIDTH * 5 + MARKER_SIZE * 6, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));

			} else {
				graphics2D.drawString(getNumberPairSupport(matches.get(type), locusExon),
						BOADER_WIDTH + TABLE_NAME_WIDTH + MARKER_SIZE * 2, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(
						matches.get(type).getNumPosGoodCoverage() + "/" + matches.get(type).getExonSize(),
						BOADER_WIDTH + TABLE_NAME_WIDTH * 2 + MARKER_SIZE * 3, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(
						matches.get(type).formatQuestionPostion(matches.get(type).getQuestionPos()),
						BOADER_WIDTH + TABLE_NAME_WIDTH * 3 + MARKER_SIZE * 4, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
			}
			ycount++;
		}
		

		// draw boarder
		for (int i = 0; i < matches.size() + 2; i++) {
			ybase = yanchor + STRING_HEIGHT * 5 + MARKER_SIZE + i * STRING_HEIGHT + MARKER_SIZE * i;

			if (i < matches.size() + 1) {
				for (int j = 0; j < header.length + 1; j++) {
					int xbase = BOADER_WIDTH + TABLE_NAME_WIDTH * j;
					graphics2D.drawLine(xbase, ybase, xbase, ybase + STRING_HEIGHT + MARKER_SIZE);
				}
			}
			graphics2D.drawLine(BOADER_WIDTH, ybase, BOADER_WIDTH + TABLE_NAME_WIDTH * header.length, ybase);
		}
	}


	/**
	 * Bridge counts exist only for exon23; other exons show "-".
	 */
	private static String getBridgeCount(MatchStatistics matchStatistics, LocusExon locusExon) {
		if (locusExon.getExon().equals(EXON23))
			return matchStatistics.getBridgeCount() + "";
		return "-";
	}

	/**
	 * For exon23 the pair support is shown as "exonA/exonB"; for every other exon it is a single
	 * count.
	 */
	private static String getNumberPairSupport(MatchStatistics matchStatistics, LocusExon locusExon) {
		if (locusExon.getExon().equals(EXON23)) {
			return matchStatistics.getNumPairsSupportExonA() + "/" + matchStatistics.getNumPairsSupportExonB();
		}
		return matchStatistics.getNumPairsSupport() + "";
	}

	/**
	 * Draws one row of the coverage table. i is the row index from 0, and the highlight rectangle
	 * starts one row above the baseline so it covers the text. isAlignment picks the alignment
	 * string over the coverage digits.
	 */
	private static void drawAlignment(Graphics2D graphics2D, BufferedImage image, String type, MatchStatistics matchStatistics,
			LocusExonResult sampleExonResult, int i, int numberToDraw, int ybase, int width, String refString,
			boolean isAlignment) {
		Color customColor;

		FontMetrics fm=graphics2D.getFontMetrics();
		if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())) {
			customColor = new Color(204, 255, 204);

			graphics2D.setColor(customColor);
			graphics2D.fill3DRect(BOADER_WIDTH, ybase + (i - 1) * STRING_HEIGHT + MARKER_SIZE*(i+1),
					fm.stringWidth(refString)*3+TABLE_NAME_WIDTH, STRING_HEIGHT, true);
		}
		if (type.startsWith("DRB") && sampleExonResult.getOtherTypes() != null
				&& sampleExonResult.getOtherTypes().indexOf(type) > -1) {
			customColor = new Color(175, 238, 238);

			graphics2D.setColor(customColor);
			graphics2D.fill3DRect(BOADER_WIDTH, ybase + (i - 1) * STRING_HEIGHT + MARKER_SIZE*(i+1),
					fm.stringWidth(refString)*3+TABLE_NAME_WIDTH, STRING_HEIGHT, true);
		}

		
		if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())) {
			graphics2D.setColor(Color.BLACK);
		} else
			graphics2D.setColor(Color.GRAY);
		
		String alignment=formatAlignmentForImage(isAlignment?matchStatistics.getAlignmentString():matchStatistics.getCoverageString());

		
		graphics2D.drawString(type, BOADER_WIDTH, ybase + STRING_HEIGHT * i + MARKER_SIZE * i);
		graphics2D.drawString(alignment, BOADER_WIDTH + TABLE_NAME_WIDTH,
				ybase + STRING_HEIGHT * i + MARKER_SIZE * i);

		// draw boarder
		graphics2D.drawLine(BOADER_WIDTH, ybase + STRING_HEIGHT * (i - 1) + MARKER_SIZE * i, width,
				ybase + STRING_HEIGHT * (i - 1) + MARKER_SIZE * i);

	
	}
	
}
