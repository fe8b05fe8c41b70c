package ralnorix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * One run of the tracer as its users start it: a program of the tests (package demo) in a child
 * JVM with the JDWP agent listening, conf/debug.properties in a fresh work folder, and Ralnorix in
 * a second child JVM started from run/ beside conf/. "PORT" in a settings line stands for the
 * agent's port.
 */
final class TraceRun {
	private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	private static final Pattern ROW = Pattern.compile("<tr bgcolor=(#\\w+)>(.*?)</tr>", Pattern.DOTALL);
	private static final Pattern CELL = Pattern.compile("<t[dh]>(.*?)</t[dh]>", Pattern.DOTALL);

	/** What the tracer printed, its errors included. */
	final List<String> out;
	/** results.html, or null if the tracer wrote none. */
	final String html;
	/** Each row of results.html, the header first: its colour, then its cells after the time cell, joined by '|'. */
	final List<String> rows;
	final List<String> log;

	private TraceRun(Path work) throws Exception {
		out = Files.readAllLines(work.resolve("tracer.out"));
		Path results = work.resolve("output/results.html");
		html = Files.exists(results) ? Files.readString(results) : null;
		rows = html == null ? List.of() : rows(html);
		Path trace = work.resolve("log/trace.log");
		log = Files.exists(trace) ? Files.readAllLines(trace) : List.of();
	}

	/**
	 * Starts the program (none if null) and the tracer with these settings (no settings file if
	 * null), and waits for the tracer to end.
	 */
	static TraceRun run(String program, String... settings) throws Exception {
		Path work = Files.createTempDirectory(Files.createDirectories(Path.of("target", "runs")), "run");
		Files.createDirectories(work.resolve("run"));
		Process target = null;
		String port = "";
		if (program != null) {
			target = new ProcessBuilder(JAVA, "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:0",
					"-cp", Path.of("target", "test-classes").toAbsolutePath().toString(), program)
					.redirectErrorStream(true).start();
			// "Listening for transport dt_socket at address: N"
			String listening = new BufferedReader(new InputStreamReader(target.getInputStream())).readLine();
			port = listening.substring(listening.lastIndexOf(' ') + 1);
		}
		if (settings != null) {
			Files.createDirectories(work.resolve("conf"));
			Files.writeString(work.resolve("conf/debug.properties"), String.join("\n", settings).replace("PORT", port) + "\n");
		}
		Process tracer = new ProcessBuilder(JAVA, "-cp", Path.of("target", "classes").toAbsolutePath().toString(),
				"ralnorix.Ralnorix").directory(work.resolve("run").toFile()).redirectErrorStream(true)
				.redirectOutput(work.resolve("tracer.out").toFile()).start();
		boolean ended = tracer.waitFor(180, TimeUnit.SECONDS);
		tracer.destroyForcibly();
		if (target != null) {
			target.destroyForcibly();
		}
		assertTrue(ended, "the tracer did not end");
		return new TraceRun(work);
	}

	/** A port that nothing listens on. */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static List<String> rows(String html) {
		List<String> rows = new ArrayList<>();
		for (Matcher row = ROW.matcher(html); row.find();) {
			List<String> cells = new ArrayList<>();
			for (Matcher cell = CELL.matcher(row.group(2)); cell.find();) {
				cells.add(cell.group(1));
			}
			rows.add(row.group(1) + "|" + String.join("|", cells.subList(1, cells.size())));
		}
		return rows;
	}

	boolean closed() {
		return html != null && html.trim().endsWith("</table>");
	}

	List<String> events() {
		return out.stream().filter(line -> line.startsWith("event: ")).collect(Collectors.toList());
	}
}
