/*
 * Declares an empty public class with no fields or methods.
 */
package torteLor;

public class Amplicon {

}
