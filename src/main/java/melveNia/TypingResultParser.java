/*
 * Declares the public class TypingResultParser with no members.
 */
package melveNia;

public class TypingResultParser {
}
