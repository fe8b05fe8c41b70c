package demo;

/**
 * Traced by the tests: step(1) to step(4), each adding to the static field calls, with
 * Config.set("debug") after step(1), Config.set("quiet") after step(3) and Config.set(null) last.
 */
public class Work {
	int done;
	static int calls;

	void step(int n) {
		int twice = n * 2;
		done = done + twice;
		calls++;
	}

	public static void main(String[] args) {
		Config c = new Config();
		Work w = new Work();
		w.step(1);
		c.set("debug");
		w.step(2);
		w.step(3);
		c.set("quiet");
		w.step(4);
		c.set(null);
	}
}
