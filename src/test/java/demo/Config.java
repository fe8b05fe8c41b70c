package demo;

/**
 * Traced by the tests: set assigns the field mode and goes on after the assignment.
 */
public class Config {
	String mode = "off";

	void set(String m) {
		mode = m;
		System.out.println("mode " + m);
	}
}
