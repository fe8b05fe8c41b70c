/*
 * Checked exception carrying only a message, raised when the show setting fails.
 */
package ralnorix;

public class JKShowException extends Exception {
	public JKShowException(String str){
		super(str);
	}
}
