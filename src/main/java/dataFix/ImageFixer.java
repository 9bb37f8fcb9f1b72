/*
 * Scans the directory named by the first argument and enlarges small JPEG images in place. For
 * each file whose name ends in "jpg" or "JPG", main reads the image, leaves it alone if its longer
 * side already reaches IMG_SIDE, and otherwise passes it to resizeImage. That method scales both
 * sides by the same factor so the longer side becomes IMG_SIDE and draws with bilinear
 * interpolation. main then writes the result over the original file.
 */
package dataFix;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageFixer {
	/**
	 * Target length in pixels for an image's longer side.
	 */
	private static final int IMG_SIDE = 502;

	public static void main(String[] args) throws Exception {
		File inputDir = new File(args[0]);
		//scale image up to IMG_SIDE if its longest side is smaller
		for(File file : inputDir.listFiles()){
			// The suffix test is case-sensitive, so a name ending in "Jpg" is skipped.
			if(!file.getName().endsWith("jpg") && !file.getName().endsWith("JPG")){
				System.out.println("skip not JPG " + file.getName());
				continue;
			}
			
			BufferedImage originalImage = ImageIO.read(file);
			if(Math.max(originalImage.getHeight(), originalImage.getWidth()) >= IMG_SIDE){
				System.out.println("skip size OK " + file.getName());
				continue;
			}
			
			System.out.println("resize " + file.getName());
			BufferedImage resizedImage = resizeImage(originalImage);
			// The original file is overwritten, so the unscaled image is not kept.
			ImageIO.write(resizedImage, "jpg", file);
		}
	}
	
	private static BufferedImage resizeImage(BufferedImage originalImage)
			throws Exception {
		int height = originalImage.getHeight();
		int width = originalImage.getWidth();
		// Dividing by the longer side keeps the aspect ratio. For example, 300x200 gives factor
		// 502/300 ≈ 1.673, so the width becomes 502 and the height becomes 334.
		double factor = ((double) IMG_SIDE)/(Math.max(height, width)*1.0);
		
		// intValue truncates, so the shorter side can come out one pixel short of the exact scaled
		// size.
		int newHeight =  new Double(height * factor).intValue();
		int newWidth =  new Double(width * factor).intValue();
		System.out.println( "factor = " + factor + ", new size " +
				newWidth + "X" + newHeight);
	    BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, originalImage.getType());
	    Graphics2D g = resizedImage.createGraphics();
	    // Src makes the drawn pixels replace the destination's pixels rather than blend with them.
	    g.setComposite(AlphaComposite.Src);
	 
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
	    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    g.setRenderingHint(RenderingHints.KEY_RENDERING,
	    RenderingHints.VALUE_RENDER_QUALITY);
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	    RenderingHints.VALUE_ANTIALIAS_ON);
	    g.drawImage(originalImage, 0, 0, newWidth, newHeight, null);
	    g.dispose();
		return resizedImage;
	}

}
