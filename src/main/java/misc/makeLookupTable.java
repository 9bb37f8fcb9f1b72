/*
 * Writes a comma-separated table with every combination of the five parameter lists. Combinations
 * where the ratio7 value is below the ratio3 value are skipped, and two zero columns close each
 * row.
 */
package misc;

import java.io.File;

public class makeLookupTable {

	public static final int maxDownMin = -10;
	public static final double [] maxDown = {-10,-8,-7,-6,-5,-4,-3,-2,-1,0};
	public static final double ratio3Min = 0.06;
	public static final double [] ratio3 = {0.06,0.1,0.15,0.2,0.25,0.3,0.35,0.4,0.45,0.5,0.6,0.7,0.8,0.9,1,1.25,1.6,2,2.5,100,1000};
	public static final double ratio7Min = 0.1;
	public static final double [] ratio7 = {0.1,0.3,0.5,0.8,1,1.25,1.6,2,2.5,100,1000};
	public static final double stdMin = .6;
	public static final double [] standardDev = {0.6,0.8,1,1.2,1.5,1.75,2,2.33,2.66,3,3.33,3.66,4,100};
	//Average peak height
	public static final double[] aveHeight = {-10, -8, -6, -5, -4};
	
	public static void main(String [] args) throws Exception{
		File outputFile = new File(args[0]);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < maxDown.length; i++){
			double down = maxDown[i];
			for (int j = 0; j<ratio3.length; j++){
				double ratioThree = ratio3[j];
				for (int k = 0; k<ratio7.length; k++){
					double ratioSeven = ratio7[k];
					// This keeps 157 of the 231 ratio pairs, so the file has 10 × 157 × 14 × 5 =
					// 109,900 rows.
					if (ratioSeven < ratioThree) continue;
					for (int l=0; l < standardDev.length; l++){
						double std = standardDev[l];
						for (int m=0; m < aveHeight.length; m++){
							double height = aveHeight[m];
							builder.append(down+", ");
							builder.append(ratioThree+", ");
							builder.append(ratioSeven+", ");
							builder.append(std+", ");
							builder.append(height+", ");
							builder.append(0+", ");
							// The space after each newline starts every later row with a space.
							builder.append(0+"\n ");
						}
					}
					
				
				}
			}
		}
		FileManager.writeTextFile(outputFile, builder.toString(),true);
	}
}
