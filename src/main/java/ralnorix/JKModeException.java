/*
 * Checked exception that carries only a message, handed to Exception.
 */
package ralnorix;

public class JKModeException extends Exception {

	public JKModeException(String str) {
		super(str);
	}
}
