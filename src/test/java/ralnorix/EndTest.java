/*
 * Runs demo.Batch under the tracer through TraceRun with one set of settings plus one extra line,
 * and checks how a run ends: a max-events limit, the end of the traced program closing the results
 * table, and trace log lines whose number grows with verbosity.
 */
package ralnorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The end of a run, by max-events or by the end of the traced program, and the trace log.
 */
class EndTest {
	/**
	 * Throws IndexOutOfBoundsException on an empty list, so a run that wrote no trace log fails
	 * here rather than in an assertion.
	 */
	private static String last(List<String> lines) {
		return lines.get(lines.size() - 1);
	}

	private static TraceRun run(String setting) throws Exception {
		return TraceRun.run("demo.Batch", "show=method", "host-name=localhost", "listener-port=PORT",
				"watch=Shop:order", "delimiter=Batch:start", setting);
	}

	@Test
	void maxEventsStopsAfterThatManyEvents() throws Exception {
		TraceRun run = run("max-events=6");
		// With max-events=6 the output must hold exactly "event: 0" to "event: 5", numbered from
		// zero.
		assertEquals(IntStream.range(0, 6).mapToObj(n -> "event: " + n).collect(Collectors.toList()), run.events());
		assertTrue(run.out.contains("Exiting...."));
		assertTrue(run.closed());
		assertTrue(last(run.log).endsWith(": Exiting...."), run.log.toString());
	}

	@Test
	void programEndClosesTableAndWritesLogOut() throws Exception {
		TraceRun run = run("verbosity=3");
		assertTrue(run.closed());
		// Events are numbered from 0, so the last number is the count less one, and the final log
		// line must carry that number twice.
		int lastEvent = run.events().size() - 1;
		assertEquals("Event: " + lastEvent + ": processLoop: Processing new EventSet. Events processed: " + lastEvent,
				last(run.log));
	}

	@Test
	void traceLogGrowsWithVerbosity() throws Exception {
		TraceRun quiet = run("verbosity=1");
		TraceRun verbose = run("verbosity=3");
		for (TraceRun run : List.of(quiet, verbose)) {
			assertTrue(run.log.stream().allMatch(line -> line.matches("Event: \\d+: .*")), run.log.toString());
		}
		assertTrue(quiet.log.stream().anyMatch(line -> line.startsWith("Event: 0: Connected to Virtual Machine: ")),
				quiet.log.toString());
		// Strictly greater, so verbosity 3 must add at least one line to what verbosity 1 writes.
		assertTrue(verbose.log.size() > quiet.log.size(), quiet.log.size() + " " + verbose.log.size());
	}
}
