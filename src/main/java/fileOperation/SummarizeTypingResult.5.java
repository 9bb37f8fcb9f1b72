package fileOperation;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class SummarizeTypingResult {

    static String HOMOZYGOUS = "homozygous";

    /**
     * Plots one type's coverage profile and its label in its grid cell; index picks the cell,
     * row-major.
     */
    private static void drawType(Graphics2D graphics2D, BufferedImage bufferedImage, String type, MatchStatistics matchStatistics, LocusExonResult sampleExonResult, int index, int numberToDraw) {
        graphics2D.setColor(Color.GRAY);
        // Dots are stripped so only the per-position digits remain for plotting.
        String coverage = matchStatistics.getCoverageString().replaceAll("\\.", "");
        // Types are laid out five per row, each cell 200px wide and each row 260px tall, matching
        // the grid drawn by drawGrid.
        int row = index / 5;
        int rowIndex = index % 5;
        int xbase = 20 + rowIndex * (200);
        int ybase = 220 + row * 260;
        float yunit = 20;
        // The coverage string is spread across a 200px cell, e.g. 50 points give xunit 4.0; an
        // empty string divides by zero into Infinity and nothing is drawn.
        float xunit = (Float.valueOf((float) 200) / Float.valueOf((float) coverage.length()));

        // Called types (type1 or type2) are drawn in black instead of gray and get a green label
        // background below.
        if ((sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type)) || (sampleExonResult.getType2() != null && sampleExonResult.getType2().equals(type))) {
            graphics2D.setColor(Color.BLACK);
        }

        for (int i = 0; i < coverage.length() - 1; ++i) {
            // Each coverage character is read as one digit 0-9 and lifted yunit (20px) per unit,
            // so level 9 reaches 180px above the 200px axis; a non-digit character throws
            // NumberFormatException.
            graphics2D.drawLine(xbase + Math.round(i * xunit), Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))), xbase + Math.round((i + 1) * xunit), Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i + 1)))));
        }

        if ((sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type)) || (sampleExonResult.getType2() != null && sampleExonResult.getType2().equals(type))) {

            FontMetrics fm = graphics2D.getFontMetrics();
            int width = fm.stringWidth(type);

            Color customColor = new Color(204, 255, 204);
            graphics2D.setColor(customColor);
            graphics2D.fill3DRect(xbase, ybase + 4, width + 2, 20, true);
            graphics2D.setColor(Color.BLACK);
        }

        // For DRB types, a listed other type gets a cyan label background, painted after the green
        // one so it covers it.
        if (type.startsWith("DRB")) {
            if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().indexOf(type) > -1) {
                FontMetrics fm = graphics2D.getFontMetrics();
                int width = fm.stringWidth(type);

                Color customColor = new Color(175, 238, 238);
                graphics2D.setColor(customColor);
                graphics2D.fill3DRect(xbase, ybase + 4, width + 2, 20, true);
                graphics2D.setColor(Color.BLACK);
            }
        }

        graphics2D.drawString(type, xbase, ybase + 20);
        graphics2D.drawString(formatStatistics(matchStatistics), xbase, ybase + 40);
        // Color is reset to gray so the next call starts from the same state.
        graphics2D.setColor(Color.GRAY);
    }

    private static String formatStatistics(MatchStatistics matchStatistics) {
        // Produces a label like "(240/270)": positions with good coverage over exon size.
        String ret = new StringBuilder("(").append(matchStatistics.getNumPosGoodCoverage()).append("/").append(matchStatistics.getExonSize()).append(")").toString();

        return ret;
    }

    /**
     * Writes the image as JPEG; IO errors are printed, not thrown, so callers cannot tell if the
     * file was written.
     */
    public static void writeImageToFile(BufferedImage bufferedImage, File imageFile) {
        FileImageOutputStream fileImageOutputStream = null;
        ImageWriter imageWriter = null;
        try {
            fileImageOutputStream = new FileImageOutputStream(imageFile);
            // Takes the first registered JPEG writer; next() throws if none is available.
            imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
            imageWriter.setOutput(fileImageOutputStream);
            imageWriter.write(bufferedImage);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileImageOutputStream != null) {
                try {
                    fileImageOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (imageWriter != null) {
                imageWriter.dispose();
            }
        }
    }

    private static void drawGrid(Graphics2D graphics2D, BufferedImage bufferedImage, int numberToDraw, String sample, LocusExon locusExon) {

        graphics2D.setColor(Color.BLACK);
        graphics2D.drawString(new StringBuilder("Sample : ").append(sample)
                .append(", Locus : ").append(locusExon.getLocus()).append(", ").append(locusExon.getExon()).toString(), 5, 15);

        graphics2D.setColor(Color.LIGHT_GRAY);
        // Number of chart rows, rounding up; e.g. 12 types give 3 rows.
        int wrap = numberToDraw % 5 == 0 ? numberToDraw / 5 : numberToDraw / 5 + 1;
        int xanchor = 20;
        int yanchor = 220;
        for (int i = 0; i < wrap; ++i) {
            graphics2D.setColor(Color.LIGHT_GRAY);
            // The x axis spans only the cells used in this row, e.g. the last of 12 types is 2
            // cells (400px) wide.
            graphics2D.draw3DRect(xanchor, yanchor + i * 260, 200 * Math.min(5, (numberToDraw - i * 5)), 2, true);
            graphics2D.fill3DRect(xanchor, yanchor + i * 260, 200 * Math.min(5, (numberToDraw - i * 5)), 2, true);
            graphics2D.draw3DRect(20, 20 + i * 260, 2, 200, true);
            graphics2D.fill3DRect(20, 20 + i * 260, 2, 200, true);

            graphics2D.setColor(Color.BLACK);
            int ybase = yanchor + i * 260;
            // Tick marks 0 to 9, 20px apart, match the digit scale used in drawType.
            for (int x = 0; x < 10; ++x) {
                graphics2D.drawLine(20, ybase - 20 * x, 22, ybase - 20 * x);
                graphics2D.drawString(new StringBuilder().append(x).toString(), 5, ybase - 20 * x);
            }
            // Vertical separators at the right edge of each used cell.
            for (int x = 0; x < Math.min(5, (numberToDraw - i * 5)); ++x) {
                graphics2D.drawLine(20 + 200 * (x + 1), ybase, 20 + 200 * (x + 1), ybase - 200);
            }
        }


    }

    public static Graphics2D initializeGraphics2D(BufferedImage bufferedImage) {
        Graphics2D graphics2D = bufferedImage.createGraphics();
        graphics2D.setBackground(Color.white);
        // Clears to white because a new BufferedImage starts black.
        graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return graphics2D;
    }

    public static BufferedImage initializeBufferedImage(int numberToDraw, LocusExon locusExon, String refString) {
        // TYPE_USHORT_555_RGB keeps 5 bits per channel, so the colors used are slightly quantized.
        BufferedImage bufferedImage = new BufferedImage(getImageWidth(numberToDraw, locusExon), getImageHeight(numberToDraw, refString), BufferedImage.TYPE_USHORT_555_RGB);
        return bufferedImage;
    }

    private static int getChartHeight(int numberToDraw) {
        int wrap = numberToDraw % 5 == 0 ? numberToDraw / 5 : numberToDraw / 5 + 1;
        return 260 * wrap;
    }

    private static int getImageHeight(int numberToDraw, String refString) {
        int wrap = numberToDraw % 5 == 0 ? numberToDraw / 5 : numberToDraw / 5 + 1;
        // Height covers the chart rows plus text blocks sized from numberToDraw and the reference
        // length in 100-character lines, plus a 200px margin; e.g. 5 types and a 250-character
        // reference give 260 + 240 + 24 + 3*11*21 + 200 = 1417.
        int height = 260 * wrap + 20 * (numberToDraw + 1) * 2 + 2 * (numberToDraw + 1) * 2 + (refString.length() / 100 + 1) * (numberToDraw + 6) * 21 + 200;
        return height;
    }

    private static int getImageWidth(int numberToDraw, LocusExon locusExon) {
        return 1000;
    }

    private static String getImageName(String sample, LocusExon locusExon) {
        return new StringBuilder(String.valueOf(sample)).append("-").append(locusExon.getLocus()).append("-").append(locusExon.getExon()).append(".jpg").toString();
    }

    /**
     * Rewrites the other types list into a short ordered form, then sets whether that call is
     * confirmed.
     */
    private static void determinDRB345types(LocusExonResult sampleExonResult, Map<String, MatchStatistics> perfectMatches, LocusExon locusExon) {

        if (sampleExonResult.getOtherTypes() == null || sampleExonResult.getOtherTypes().trim().length() == 0) {
            return;
        }

        // With one entry the list is kept as given and only confirmed.
        String types[] = sampleExonResult.getOtherTypes().split(",");
        if (types.length == 1) {
            checkIfConfirm(types, perfectMatches, sampleExonResult, locusExon);
            return;
        }

        Map<String, List<String>> typeMap = new LinkedHashMap<String, List<String>>();
        for (String type : types) {
            // Groups entries by the name before "*"; LinkedHashMap keeps the input order, which
            // the selection below depends on.
            String name = type.split("\\*")[0];
            if (!typeMap.containsKey(name)) {
                typeMap.put(name, new ArrayList<String>());
            }
            typeMap.get(name).add(type);
        }

        //don't use nature order here
        if (typeMap.size() > 1) {
            sampleExonResult.setOtherTypes(formatAndOrder(typeMap));
        } else {
            sampleExonResult.setOtherTypes(formatSingleLocus(typeMap, perfectMatches));
        }

        checkIfConfirm(sampleExonResult.getOtherTypes().split(","), perfectMatches, sampleExonResult, locusExon);

    }

    /**
     * Starts confirmed and turns false if any type lacks population support or has a questionable
     * position, or if three or more types remain.
     */
    private static void checkIfConfirm(String[] types, Map<String, MatchStatistics> perfectMatches, LocusExonResult sampleExonResult, LocusExon locusExon) {
        sampleExonResult.setOtherTypeFirm(true);
        for (String type : types) {
            // A type missing from perfectMatches is passed as null to the checks.
            boolean isEnoughPopulation = checkFirmPopulation(type, perfectMatches.get(type), sampleExonResult, true);
            boolean isContainQuestionPos = checkQuestionPosition(type, perfectMatches.get(type), locusExon, sampleExonResult, true);
            if (!isEnoughPopulation || isContainQuestionPos) {
                sampleExonResult.setOtherTypeFirm(false);
            }
        }
        if (types.length >= 3) {
            addToOtherLog(sampleExonResult, "more than 2 types exist,");
            sampleExonResult.setOtherTypeFirm(false);
        }
    }

    /**
     * Keeps the first type with statistics and at most one more whose support times 2.5 exceeds
     * the first's, e.g. top 100 accepts 41 but not 40; the first rejection stops the scan of that
     * group.
     */
    private static String formatSingleLocus(Map<String, List<String>> typeMap, Map<String, MatchStatistics> perfectMatches) {
        String types = "";
        List<String> nn = new ArrayList<String>();

        int count = 0;
        int topCount = 0;
        for (String name : typeMap.keySet()) {
            List<String> thistypes = typeMap.get(name);
            for (String tt : thistypes) {
                MatchStatistics st = perfectMatches.get(tt);
                if (st == null) {
                    continue;
                }
                if (count == 0) {
                    nn.add(tt);
                    count++;
                    topCount = st.getNumPairsSupport();
                } else if (st.getNumPairsSupport() * 2.5 > topCount) {
                    nn.add(tt);
                    count++;
                    if (count >= 2) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        // When no type has statistics, the first listed type is returned unchanged.
        if (nn.size() == 0) {
            for (String name : typeMap.keySet()) {
                List<String> thistypes = typeMap.get(name);
                for (String tt : thistypes) {
                    return tt;
                }
            }
        }

        Object[] names = nn.toArray();
        // Selected names are sorted so the output does not depend on support order.
        Arrays.sort(names);
        for (Object name : names) {
            types = new StringBuilder(String.valueOf(types)).append(name).append(",").toString();
        }
        // Drops the trailing comma; nn is non-empty here, so types is never empty.
        return types.substring(0, types.length() - 1);
    }

    /**
     * Keeps only the first type of each locus group, then sorts them.
     */
    private static String formatAndOrder(Map<String, List<String>> typeMap) {

        List<String> tt = new ArrayList<String>();
        for (String name : typeMap.keySet()) {
            tt.add(typeMap.get(name).get(0));
        }

        Object[] names = tt.toArray();
        Arrays.sort(names);
        String types = "";
        for (Object name : names) {
            types = new StringBuilder(String.valueOf(types)).append(name).append(",").toString();
        }
        return types.substring(0, types.length() - 1);
    }

    /**
     * Picks type1 as the first eligible match in map iteration order and type2 as the next with
     * support times 5 above type1's, e.g. top 100 needs more than 20.
     */
    private static void resetResultWithNatureOrder(LocusExon locusExon, LocusExonResult sampleExonResult, Map<String, MatchStatistics> matches) {
        sampleExonResult.setLog("useNatureOrder");
        sampleExonResult.setType1(null);
        sampleExonResult.setType2(null);
        List<String> otherTypeNames = locusExon.getOtherTypeNames();
        int topCount = 0;
        int typeCount = 0;
        for (String type : matches.keySet()) {
            // skip types that belong to the other loci
            if (otherTypeNames.contains(type.split("\\*")[0])) {
                continue;
            }
            if (sampleExonResult.getType1() == null) {
                sampleExonResult.setType1(type);
                typeCount++;
                topCount = matches.get(type).getNumPairsSupport();
            } else if (sampleExonResult.getType2() == null && matches.get(type).getNumPairsSupport() * 5 > topCount) {
                sampleExonResult.setType2(type);
                typeCount++;
            }
            if (typeCount >= 2) {
                break;
            }
        }
        // With no second type the call is treated as homozygous by repeating type1.
        if (sampleExonResult.getType2() == null) {
            sampleExonResult.setType2(sampleExonResult.getType1());
        }
        // Only reached with no eligible match; logWarnings would fail on a null type1.
        if (sampleExonResult.getType1() == null && sampleExonResult.getType2() == null) {
            return;
        }
        logWarnings(locusExon, sampleExonResult, matches);
    }

    private static void logWarnings(LocusExon locusExon, LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches) {
        logForType(sampleExonResult.getType1(), locusExon, sampleExonResult, mainMatches);
        // Type2 checks and the distance check run only for two distinct types.
        if (!sampleExonResult.getType1().equals(sampleExonResult.getType2()) && sampleExonResult.getType2() != null) {
            logForType(sampleExonResult.getType2(), locusExon, sampleExonResult, mainMatches);
            passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult);
        }
    }

    private static void logForType(String type, LocusExon locusExon, LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches) {
        checkFirmPopulation(type, mainMatches.get(type), sampleExonResult, false);
        checkQuestionPosition(type, mainMatches.get(type), locusExon, sampleExonResult, false);
        checkDropOff(type, mainMatches.get(type), sampleExonResult);
    }

    /**
     * Branches on how many main matches exist: none, one (homozygous), two (heterozygous) or more
     * (pick the true pair first).
     */
    private static void workForCombinedExon(LocusExon locusExon, Map<String, String> sequences, Map<String, MatchStatistics> matches, LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches) {
        if (mainMatches.size() == 0) {
            getTopPerfectData(locusExon, matches, sampleExonResult);
        } else if (mainMatches.size() == 1) {
            generateHomoResult(mainMatches, sampleExonResult);
            boolean isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
            boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false);
            if (isEnoughPopulation && !isContainQuestionPos) {
                addToLog(sampleExonResult, HOMOZYGOUS);
                sampleExonResult.setFirm(true);
            }
        } else if (mainMatches.size() == 2) {
            // Types are cleared so generateHeterResult starts from an empty call.
            sampleExonResult.setType1(null);
            sampleExonResult.setType2(null);
            generateHeterResult(mainMatches, sampleExonResult);
            // Starts firm; the checks below run in order and stop at the first failure, so later
            // checks may not log.
            sampleExonResult.setFirm(true);
            // any failed check makes the heterozygous call unconfirmed
            if (!checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false)
                    || !checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false)
                    || checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false)
                    || checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)
                    || !passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)
                    || !TypesWithMajorDifference(sampleExonResult.getType1(), sampleExonResult.getType2(), sequences, sampleExonResult, locusExon, mainMatches)
                    || checkDropOff(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult)
                    || checkDropOff(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)) {
                sampleExonResult.setFirm(false);
            }
        } else if (mainMatches.size() > 2) {
            // Choose the two types from the larger set, then apply the same population, position
            // and distance checks.
            identifyTrueTypesCombineExon(mainMatches, sampleExonResult, sequences, locusExon);
            if (checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false)
                    && checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false)
                    && !checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false)
                    && !checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)
                    && passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)) {
                sampleExonResult.setFirm(true);
            } else {
                sampleExonResult.setFirm(false);
            }
        }
    }

}
