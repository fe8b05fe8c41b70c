/*
 * Each test traces a demo program through TraceRun in one show mode (method, line or field) and
 * compares rows of results.html, written as colour|cells, against what the demo's fixed sequence
 * of calls must produce. The line numbers in expected cells hold only while the demo sources keep
 * their present layout. Some tests check exact rows in order; others check with containsAll that
 * certain rows appear.
 */
package ralnorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rows of results.html in each show mode, tracing demo.Batch (demo.Work for capture by a
 * field, demo.Crash for an uncaught exception). Lines of demo/Shop.java: 13 total, 15 if,
 * 16 throw, 17 status ok, 18 catch; of demo/Batch.java: 18 println, 19 end of start; of
 * demo/Work.java: 13 done, 14 calls (static).
 */
class ShowTest {
	/**
	 * The text the tracer shows for the IllegalStateException that Shop.order throws and catches
	 * when qty is 0.
	 */
	private static final String CAUGHT = "Exception: java.lang.IllegalStateException";

	@Test
	void methodShowWritesDelimiterAndWatchRowsInOrder() throws Exception {
		TraceRun run = TraceRun.run("demo.Batch", "show=method", "host-name=localhost", "listener-port=PORT",
				"watch=Shop:order", "delimiter=Batch:start");
		assertTrue(run.html.contains("<th>CurrTimeMS</th>"), run.html);
		// The shop is built before the loop, so its constructor shows up as <init> before the
		// first Delimiter row; each start call gives a Delimiter row, and the #FF0000 exception
		// row falls in the first order, where qty is 0.
		assertEquals(List.of("#CCCC33|CAPTURE|CLASS|METHOD", "#DAE1DF|Watching: null|demo.Shop|<init>",
				"#FFFF66|Delimiter|demo.Batch|start", "#DAE1DF|Watching: null|demo.Shop|order",
				"#FF0000|Watching: " + CAUGHT + "|demo.Shop|order",
				"#FFFF66|Delimiter|demo.Batch|start", "#DAE1DF|Watching: null|demo.Shop|order",
				"#FFFF66|Delimiter|demo.Batch|start", "#DAE1DF|Watching: null|demo.Shop|order"), run.rows);
		assertTrue(run.closed());
	}

	@Test
	void watchClassWithoutMethodWatchesEveryMethod() throws Exception {
		TraceRun run = TraceRun.run("demo.Batch", "show=method", "host-name=localhost", "listener-port=PORT",
				"watch=Shop", "max-events=50");
		// A watch naming a class but no method makes the tracer print this note; max-events=50
		// bounds the run.
		assertTrue(run.out.contains("Assuming always watching"));
		assertFalse(run.out.stream().anyMatch(line -> line.startsWith("Exception in thread")), run.out.toString());
		assertTrue(run.rows.size() > 10, run.rows.toString());
		assertTrue(run.closed());
	}

	@Test
	void lineShowStepsTheWatchMethodOnceTheLocalIsCaptured() throws Exception {
		// In line mode the capture row carries the exception at the catch line with an upper-case
		// "Line:", and the watch rows then step through start line by line with a lower-case
		// "line:".
		TraceRun run = TraceRun.run("demo.Batch", "show=line", "host-name=localhost", "listener-port=PORT",
				"watch=Batch:start", "capture=Shop:order:id:A1");
		// start(2) is the only start entered after order("A1", 1).
		assertEquals(List.of("#CCCC33|CAPTURE|CLASS|METHOD|LINE", "#FF0000|Caught: " + CAUGHT + "|demo.Shop|order|Line: 18",
				"#DAE1DF|Watching: A1|demo.Batch|start|line: 18", "#DAE1DF|Watching: A1|demo.Batch|start|line: 19"), run.rows);
	}

	@Test
	void fieldShowWritesLocalsAndFieldChanges() throws Exception {
		// Worked example for the total row: order("A1", 1) gives price 1 * 5 = 5, so total goes
		// from 0 to 5; the earlier order("A0", 0) sets status from "new" to "empty" in the catch,
		// and order("A1", 1) sets it from "empty" to "ok A1".
		TraceRun run = TraceRun.run("demo.Batch", "show=field", "host-name=localhost", "listener-port=PORT", "watch=Shop:order");
		String order = "|Watching: null|demo.Shop|order|";
		assertTrue(run.rows.containsAll(List.of("#3399FF" + order + "line: 13|local:qty=0",
				"#DAE1DF" + order + "line: 13|local:id=\"A0\"", "#DAE1DF" + order + "line: 15|local:price=5",
				"#DAE1DF|Watching: null|demo.Shop|total|line: 13|classmember: total old=0 new=5",
				"#DAE1DF|Watching: null|demo.Shop|status|line: 19|classmember: status old=\"new\" new=\"empty\"",
				"#3399FF|Watching: null|demo.Shop|status|line: 17|classmember: status old=\"empty\" new=\"ok A1\"",
				"#FF0000|Watching: " + CAUGHT + "|demo.Shop|order|Line: 18|")), run.rows.toString());
	}

	@Test
	void captureByFieldValueWatchesUntilTheFieldChangesAgain() throws Exception {
		// demo.Work: step(1), set("debug"), step(2), step(3), set("quiet"), step(4), set(null).
		TraceRun method = TraceRun.run("demo.Work", "show=method", "host-name=localhost", "listener-port=PORT",
				"watch=Work:step", "capture=Config:mode:debug", "verbosity=3");
		// Capture starts when Config.mode becomes "debug", so step(2) and step(3) give watch rows,
		// and no rows follow once set("quiet") changes the field again.
		assertEquals(List.of("#CCCC33|CAPTURE|CLASS|METHOD", "#FFFF66|Caught: debug|demo.Config|mode",
				"#DAE1DF|Watching: debug|demo.Work|step", "#DAE1DF|Watching: debug|demo.Work|step"), method.rows);
		assertTrue(method.closed(), method.out.toString());

		TraceRun field = TraceRun.run("demo.Work", "show=field", "host-name=localhost", "listener-port=PORT",
				"watch=Work:step", "capture=Config:mode:debug");
		// In field mode the capture row carries the field's type with its old and new values, and
		// an empty line cell.
		assertEquals("#FFFF66|Caught: debug|demo.Config|mode||java.lang.String old=\"off\" new=\"debug\"", field.rows.get(1));
		String step = "#DAE1DF|Watching: debug|demo.Work|step|line: 13|local:";
		assertTrue(field.rows.containsAll(List.of(step + "n=2", step + "n=3",
				"#DAE1DF|Watching: debug|demo.Work|calls|line: 14|classmember: calls old=1 new=2")), field.rows.toString());
		// step(1) runs before the capture and step(4) after mode leaves "debug", so neither of
		// their locals may appear.
		assertFalse(field.rows.stream().anyMatch(row -> row.endsWith("local:n=1") || row.endsWith("local:n=4")), field.rows.toString());
	}

	@Test
	void exceptionsGiveOneRowEach() throws Exception {
		TraceRun caught = TraceRun.run("demo.Batch", "show=line", "host-name=localhost", "listener-port=PORT",
				"watch=Shop:order", "delimiter=Batch:start");
		// Even with a delimiter and line mode, there is exactly one #FF0000 row: the exception
		// caught in the first order.
		assertEquals(List.of("#FF0000|Watching: " + CAUGHT + "|demo.Shop|order|Line: 18"),
				caught.rows.stream().filter(row -> row.startsWith("#FF0000")).collect(Collectors.toList()));

		TraceRun uncaught = TraceRun.run("demo.Crash", "show=method", "host-name=localhost", "listener-port=PORT",
				"watch=Crash:go");
		// No line of the tracer's own output starts with "Exception in thread", so the tracer does
		// not die of the target's uncaught exception; it ends with a #FFFF66 row whose class and
		// method cells are empty.
		assertFalse(uncaught.out.stream().anyMatch(line -> line.startsWith("Exception in thread")), uncaught.out.toString());
		assertEquals("#FFFF66|Uncaught Exception||", uncaught.rows.get(uncaught.rows.size() - 1));
		assertTrue(uncaught.closed());
	}
}
