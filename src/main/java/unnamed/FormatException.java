/*
 * Checked exception with no members of its own beyond those of Exception.
 */
package unnamed;

public class FormatException extends Exception{
}
