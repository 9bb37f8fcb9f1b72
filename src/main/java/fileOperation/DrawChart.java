/*
 * Renders a 1000 by 600 depth chart for one sequence and writes it to a file. generateImage runs
 * five steps in a fixed order. First it resets the tick layout and creates a fresh image, then
 * clears it to white. Next it draws the labelled sequence bar, then one grey vertical line per
 * position with height proportional to its count, and finally encodes the image through an ImageIO
 * writer. All drawing state lives in static fields, so the steps depend on that order and each
 * call overwrites the previous image. A position maps to x as 1000 / exonSize * pos.
 */
package fileOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class DrawChart {
	/**
	 * Format name handed to ImageIO.getImageWritersByFormatName; it alone selects the encoder,
	 * whatever the output file is called.
	 */
	private static final String PNG = "jpg";
	
	/**
	 * Bounds getUnit uses when it scales the sequence length down by powers of ten to choose a
	 * tick spacing.
	 */
	private static final double MIN_NUMBER = 5.0; 
	private static final double MAX_NUMBER = 10.0; 
	private static final int IMAGE_WIDTH = 1000; // image width
	private static final int IMAGE_HEIGHT = 600; // image height
	private static final int DEEPTH_HEIGHT = 400; // 深度线条的最大长度
	/**
	 * Distance of the sequence bar's top edge from the image bottom; with the 600-pixel height the
	 * bar spans y 550 to 560.
	 */
	private static final int IMAGE_SEQUENCE_POSITION = 50;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int SNP_MARKER_HEIGHT = 6;
	private static final int INDEX_SPACE = 16;
	/**
	 * Labels have their baseline this far above the bottom, at y 576, just below the bar.
	 */
	private static final int INDEX_POSITION = 24;
	/**
	 * Assumed pixel width per character, used to right-align the length label: "2345" starts at
	 * 1000 - 4 * 8 = 968.
	 */
	private static final int LETTER_WIDTH = 8;
	private static final int SNP_POINT_WIDTH = 1;
	private static final int IMAGE_UNIT = 100; // 图形单位
	private static final int NORMAL_SEQUENCE_UNIT = 4000; // 默认的单位
	private static final int MAX_IMAGE_WIDTH = 65500;
	private static final String ARBO = "Human";
	private static final String CYNO = "CYNO";
	private static final String CHINESE_RHESUS = "Chinese-Rhesus";
	private static final String PIGTAIL_RHESUS = "Pigtail-Rhesus";
	private static final String RHESUS_MACQUE = "Rhesus-Macque";
	
	private static final int SNP_COUNT_UNIT = 7; // 根据snp的统计次数确定深度条状图的y坐标范围时所用的单位
	
	/**
	 * Shared drawing target and context, set by the initialize methods and read by every draw step
	 * and by writeImageToFile.
	 */
	private static BufferedImage bufferedImage;
	private static Graphics2D graphics2D;
	
	private static int imageWidth;
	private static boolean useDefault;
	/**
	 * Tick spacing in sequence positions, chosen by getUnit.
	 */
	private static double unit;
	/**
	 * Number of tick marks on the bar; it stays 0 when exonSize is 40000 or more, so no ticks are
	 * drawn.
	 */
	private static int num;
	private static int sequenceUnit;
	

	public static void main(String[] args) throws Exception {

	}

	
	/**
	 * posCount maps a position within 0..exonSize to its count. Write failures are only printed,
	 * so the call returns normally either way.
	 */
	public static void generateImage(Map<Integer, Integer> posCount, int exonSize, File image) {
		// 初始化buffered image
		initializeBufferedImage(posCount, exonSize, image);
		// 初始化graphics2d
		initializeGraphics2D(posCount, exonSize, image);
		// 画序列
		drawSequence(posCount, exonSize, image);
		// 画深度
		drawDeepth(posCount, exonSize, image);
		// 生成图片文件
		writeImageToFile(image);
	}
	

	
	// 画深度
	private static void drawDeepth(Map<Integer, Integer> posCount, int exonSize, File image) {
		
		int length = exonSize;
		
		// 找出最大的深度次数，作为深度柱状图的单位
		int max = getCountMax(posCount);
		
		System.out.println("---------max=" + max);
		
		graphics2D.setColor(Color.LIGHT_GRAY);
		for (int pos : posCount.keySet()) {
			// 画线条代表snp
			
			int x1 = Math.round(new Float(new Double(imageWidth).doubleValue() / new Double(length).doubleValue() * pos).floatValue());
			// Every depth line ends at the bar's bottom edge, 600 - 50 + 10 = 560, so its lowest
			// 10 pixels are later covered by the bar.
			int y1 = bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT;
			
			// Bar height is scaled so the largest count reaches 400 pixels; the bar is drawn up
			// from y1 by that length.
			int y2 = Math.round(new Float(new Double(DEEPTH_HEIGHT).doubleValue() / new Double(max).doubleValue() * posCount.get(pos)).floatValue());

			// Example: max 20 and count 5 give y2 = 400 / 20 * 5 = 100, a line from y 460 to 560.
			// If every count is 0, the NaN ratio rounds to 0 and no line shows.
			graphics2D.drawLine(x1, y1 - y2, x1, y1);
		}

		
		// 填加3D效果的序列条
		graphics2D.draw3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true); // 线的颜色
		// The bar, end marks and ticks are painted again after the depth lines so they sit on top
		// of them.
		graphics2D.fill3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true); // 填充的颜色
		graphics2D.setColor(Color.BLACK);
		
		
		// 标注序列首尾
		graphics2D.drawLine(1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION);
		graphics2D.drawLine(bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH, bufferedImage.getHeight() - INDEX_POSITION);
		
		// 画序列间隔线条
		int x = 0;
		String index = null;

		// Tick i sits at unit * i positions scaled to pixels; for exonSize 2345, getUnit gives 250
		// and num = 9, and tick 1 lands at round(1000 / 2345 * 250) = 107 with label "250".
		for (int i = 1; i <= num; i++) {
			if (useDefault) {
				x = Math.round(new Float(new Double(imageWidth).doubleValue() / new Double(length).doubleValue() * unit * i).floatValue());
				index = new Double(unit * i).intValue() + "";
			} else {
				x = IMAGE_UNIT * i;
				index = (sequenceUnit * i) + "";
			}
			graphics2D.drawLine(x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
			// Every tick but the last is labelled; the last only if at least half a unit remains
			// before the end, keeping it clear of the length label: 2345 - 2250 = 95 is under 125,
			// so "2250" is left out.
			if ((i < num) || ((i == num) && ((length - unit * num >= unit / 2.0) && (useDefault) || ((length - sequenceUnit * num >= sequenceUnit / 2) && (!useDefault))))) {
				graphics2D.drawString(index, x, bufferedImage.getHeight() - INDEX_POSITION);
			}
		}

	}
	
	
	/**
	 * Returns the largest count, or 0 for an empty map; drawDeepth divides the 400-pixel maximum
	 * by it.
	 */
	private static int getCountMax(Map<Integer, Integer> posCount) {
		int max = 0;
		for (Integer count : posCount.values()) {
			if (count > max) {
				max = count;
			}
		}
		return max;
	}

	// 初始化buffered image
	private static void initializeBufferedImage(Map<Integer, Integer> posCount, int exonSize, File image) {
		
		// Each run resets the shared layout; useDefault is set to true here, so ticks follow
		// getUnit's spacing.
		imageWidth = IMAGE_WIDTH;
		unit = IMAGE_UNIT;
		useDefault = true;
		num = 0;
		
		if (exonSize < 40000) {
			unit = getUnit(exonSize);
			num = new Double(exonSize / unit).intValue();
		}
		
		// A 16-bit 5-5-5 RGB image without alpha.
		bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT, BufferedImage.TYPE_USHORT_555_RGB);
	}

	// 初始化graphics2d
	private static void initializeGraphics2D(Map<Integer, Integer> posCount, int exonSize, File image) {
		
		graphics2D = bufferedImage.createGraphics();

		graphics2D.setBackground(Color.white);
		// A new image starts black, so it is cleared to the white background before drawing.
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

		// 去锯齿
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
	}

	// 画序列
	private static void drawSequence(Map<Integer, Integer> posCount, int exonSize, File image) {

		int length = exonSize;
		
		graphics2D.setColor(Color.LIGHT_GRAY);

		// 填加3D效果的序列条
		graphics2D.draw3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true); // 线的颜色
		graphics2D.fill3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true); // 填充的颜色
		graphics2D.setColor(Color.BLACK);
		
		
		// 标注序列首尾
		graphics2D.drawLine(1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION);
		graphics2D.drawLine(bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH, bufferedImage.getHeight() - INDEX_POSITION);
		
		// 画序列间隔线条
		int x = 0;
		String index = null;
		
		// Same tick layout and last-label rule as in drawDeepth, which redraws them afterwards.
		for (int i = 1; i <= num; i++) {
			if (useDefault) {
				x = Math.round(new Float(new Double(imageWidth).doubleValue() / new Double(length).doubleValue() * unit * i).floatValue());
				index = new Double(unit * i).intValue() + "";
			} else {
				x = IMAGE_UNIT * i;
				index = (sequenceUnit * i) + "";
			}
			graphics2D.drawLine(x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
			if ((i < num) || ((i == num) && ((length - unit * num >= unit / 2.0) && (useDefault) || ((length - sequenceUnit * num >= sequenceUnit / 2) && (!useDefault))))) {
				graphics2D.drawString(index, x, bufferedImage.getHeight() - INDEX_POSITION);
			}
		}
	}

	// 生成图片文件
	private static void writeImageToFile(File imageFile) {
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try {
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			// next() takes the first writer registered for the format name; the stream is closed
			// and the writer disposed in finally even when writing fails.
			imageWriter = ImageIO.getImageWritersByFormatName(PNG).next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		} catch (IOException e) {
			// The error is printed and swallowed, so the file may be missing or partial while
			// generateImage still returns normally.
			e.printStackTrace();
			return;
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


	// 获取单位
	private static double getUnit(int length) {
		// Example for 2345: it divides by 10 until at most 10, giving i = 3 and num = 2.345. As
		// that is not above 5, j grows until num * 2j >= 5, so j = 2 and the unit is 1000 / 4 =
		// 250. For 7000, num = 7.0 and the unit is 1000.
		double num = length;
		int i = 0;
		// Lengths up to 5 get a tick at every position.
		if (length <= MIN_NUMBER) {
			// 小于MIN_NUMBER值，则默认为1
			return 1;
		}
		while (num > MAX_NUMBER) {
			// 大于MAX_NUMBER值，则使除数每次增加10倍
			i++;
			num = new Double(length / Math.pow(10, i));
		}
		if (num > MIN_NUMBER) { // 大于MIN_NUMBER使用使除数每次增加10倍的模式
			return Math.pow(10, i);
		} else { // 小于MIN_NUMBER，且大于1使用2，4，6，8....倍除数增加的模式
			int j = 1;
			while (num * j * 2.0 < MIN_NUMBER) {
				j++;
			}
			return Math.pow(10, i) / new Double(j * 2);
		}
	}

	
}
