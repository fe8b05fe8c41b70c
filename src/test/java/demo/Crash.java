package demo;

/**
 * Traced by the tests: go() throws an exception that nobody catches.
 */
public class Crash {
	public static void main(String[] args) {
		go();
	}

	static void go() {
		throw new IllegalStateException("not caught");
	}
}
