package demo;

/**
 * Small program traced by the tests, started with the JDWP agent: start(i) and Shop.order for
 * i = 0..2.
 */
public class Batch {
	public static void main(String[] args) {
		Shop shop = new Shop();
		for (int i = 0; i < 3; i++) {
			start(i);
			shop.order("A" + i, i);
		}
	}

	static void start(int n) {
		String label = "batch " + n;
		System.out.println(label);
	}
}
