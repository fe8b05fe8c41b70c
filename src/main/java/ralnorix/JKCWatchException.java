/*
 * Checked exception that carries only a message, handed to Exception.
 */
package ralnorix;

public class JKCWatchException extends Exception {

	public JKCWatchException(String str) {
		super(str);
	}

}
