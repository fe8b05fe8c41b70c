/*
 * Starts the tracer on its own or against a demo program and checks start-up: every setting read
 * from conf/debug.properties is printed under an underscored name, an "Assuming..." note appears
 * when watch or capture is absent, and the run ends with a printed message when the settings file
 * is absent, the show mode is missing or unknown, or the connection fails. Runs with a null
 * program have no JVM listening, so only the tracer's output and the absence of results.html are
 * checked.
 */
package ralnorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Start, settings and connect: the settings file is read and printed, and the mistakes the code
 * checks for end the run with its messages.
 */
class StartTest {

	/**
	 * True only when the lines appear one after another, in this order, somewhere in the output;
	 * indexOfSubList returns -1 otherwise.
	 */
	private static boolean printed(TraceRun run, String... lines) {
		return Collections.indexOfSubList(run.out, List.of(lines)) >= 0;
	}

	@Test
	void settingsArePrinted() throws Exception {
		// One port that nothing listens on serves all three runs, since only the settings printed
		// before connecting are checked.
		int port = TraceRun.freePort();
		TraceRun variable = TraceRun.run(null, "show=line", "host-name=localhost", "listener-port=" + port,
				"watch=Batch:start", "capture=Shop:order:id:A1", "delimiter=Batch:start", "max-events=40", "verbosity=2");
		// A watch of class and method prints watch_mode VARIABLE with a null field and variable,
		// while the four-part capture fills capture_variable and capture_value.
		assertTrue(printed(variable, "show: LINE", "host_name: localhost", "listener_port: " + port,
				"watch_class: Batch", "watch_method: start", "watch_mode: VARIABLE", "watch_field: null",
				"watch_variable: null", "capture_class: Shop", "capture_method: order", "capture_mode: VARIABLE",
				"capture_field: null", "capture_variable: id", "capture_value: A1", "delimiter_class: Batch",
				"delimiter_method: start", "max_events: 40", "verbosity: 2"), variable.out.toString());
		assertFalse(variable.out.contains("Assuming always captured"));
		assertFalse(variable.out.contains("Assuming always watching"));

		// A three-part capture with no method is read as a FIELD capture of status; with no watch
		// line the tracer prints "Assuming always watching".
		TraceRun field = TraceRun.run(null, "show=field", "listener-port=" + port, "capture=Shop:status:empty");
		assertTrue(printed(field, "capture_class: Shop", "capture_method: null", "capture_mode: FIELD",
				"capture_field: status", "capture_variable: null", "capture_value: empty"), field.out.toString());
		assertTrue(field.out.contains("Assuming always watching"));
		assertFalse(field.out.contains("Assuming always captured"));

		// With no capture line, capture_mode is NONE and the tracer prints "Assuming always
		// captured".
		TraceRun always = TraceRun.run(null, "show=method", "listener-port=" + port, "watch=Shop:order");
		assertTrue(printed(always, "capture_mode: NONE"), always.out.toString());
		assertTrue(always.out.contains("Assuming always captured"));
		assertFalse(always.out.contains("Assuming always watching"));
	}

	@Test
	void delimiterWithoutMethodKeepsTheOtherSettings() throws Exception {
		TraceRun run = TraceRun.run("demo.Batch", "show=method", "host-name=localhost", "listener-port=PORT",
				"watch=Shop:order", "delimiter=Batch", "max-events=2000", "verbosity=2");
		assertTrue(printed(run, "delimiter_class: Batch", "delimiter_method: null", "max_events: 2000", "verbosity: 2"),
				run.out.toString());
		// These are the method-mode rows of the delimited run minus every Delimiter row, so a
		// delimiter naming only a class marks nothing, while the settings after it are still read.
		assertEquals(List.of("#CCCC33|CAPTURE|CLASS|METHOD", "#DAE1DF|Watching: null|demo.Shop|<init>",
				"#DAE1DF|Watching: null|demo.Shop|order",
				"#FF0000|Watching: Exception: java.lang.IllegalStateException|demo.Shop|order",
				"#DAE1DF|Watching: null|demo.Shop|order", "#DAE1DF|Watching: null|demo.Shop|order"), run.rows);
	}

	@Test
	void showMissingOrUnknownEndsTheRun() throws Exception {
		// The first file has no show line at all; the second names a mode the tracer does not
		// know.
		for (String show : new String[] {"verbosity=1", "show=table"}) {
			TraceRun run = TraceRun.run(null, show, "listener-port=" + TraceRun.freePort());
			assertTrue(run.out.stream().anyMatch(line -> line.startsWith("Could not establish show mode: ")), run.out.toString());
			// A null html means the tracer wrote no results.html before ending.
			assertNull(run.html);
		}
	}

	@Test
	void noSettingsFileEndsTheRun() throws Exception {
		// The cast passes null as the whole settings array rather than as one setting, so TraceRun
		// writes no conf folder.
		TraceRun run = TraceRun.run(null, (String[]) null);
		assertTrue(run.out.stream().anyMatch(line -> line.startsWith("FileNotFoundException: Error opening property file: ")),
				run.out.toString());
		assertNull(run.html);
	}

	@Test
	void connectFailuresEndWithMainsMessages() throws Exception {
		// Nothing listens on the free port, so the connection is refused and the tracer reports an
		// IOException.
		TraceRun refused = TraceRun.run(null, "show=method", "host-name=localhost", "listener-port=" + TraceRun.freePort());
		assertTrue(refused.out.stream().anyMatch(line -> line.startsWith(
				"IOException connecting to virtual machine of target application: ")), refused.out.toString());

		// A port that is not a number makes the connector arguments fail; the tracer prints
		// "Exiting..." and does not die of an exception of its own.
		TraceRun badPort = TraceRun.run(null, "show=method", "host-name=localhost", "listener-port=abc");
		assertTrue(badPort.out.stream().anyMatch(line -> line.startsWith(
				"IllegalConnectorArgumentsException connecting to virtual machine of target application: ")),
				badPort.out.toString());
		assertTrue(badPort.out.contains("Exiting..."));
		assertFalse(badPort.out.stream().anyMatch(line -> line.startsWith("Exception in thread")), badPort.out.toString());
	}
}
