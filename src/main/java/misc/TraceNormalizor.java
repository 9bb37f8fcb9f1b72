/*
 * Declares an empty class with no fields or methods.
 */
package misc;

public class TraceNormalizor {
	

	
}
