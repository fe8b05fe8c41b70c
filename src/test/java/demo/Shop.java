package demo;

/**
 * Traced by the tests: order sets the fields total and status, and throws and catches an
 * IllegalStateException when qty is 0.
 */
public class Shop {
	int total;
	String status = "new";

	void order(String id, int qty) {
		int price = qty * 5;
		total = total + price;
		try {
			if (qty == 0)
				throw new IllegalStateException("no quantity");
			status = "ok " + id;
		} catch (IllegalStateException e) {
			status = "empty";
		}
	}
}
