/*
 * Drives JKWriter directly, with no traced program, writing each row as three results calls into a
 * JUnit temp folder and reading results.html back through TraceRun.rows. It checks the colour and
 * CAPTURE text given by each class type, alone and with each suspect, and that the time cell shows
 * the hour of a 24-hour clock in the default time zone.
 */
package ralnorix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralnorix.JKFormat.JKClassType;
import ralnorix.JKFormat.JKCol;
import ralnorix.JKFormat.JKShow;
import ralnorix.JKFormat.JKSuspect;

/**
 * The rules of the results table: the CAPTURE text and row colour for each class type and suspect,
 * and the time cell.
 */
class JKWriterTest {
	@TempDir
	Path dir;

	/**
	 * The log and output folders lie under the temp folder, so each test reads only the rows it
	 * wrote.
	 */
	private JKWriter writer() throws Exception {
		return new JKWriter(dir.resolve("log").toString(), dir.resolve("output").toString(), "trace.log",
				"results.html", JKShow.METHOD);
	}

	private List<String> rows() throws Exception {
		List<String> rows = TraceRun.rows(Files.readString(dir.resolve("output/results.html")));
		// Drops the header row, which TraceRun.rows always puts first.
		return rows.subList(1, rows.size());
	}

	@Test
	void rowColourFollowsClassTypeAndSuspect() throws Exception {
		JKWriter writer = writer();
		// Each row takes a CAPTURE call, then CLASS, then METHOD, and the expected list assumes
		// one row per such triple: for each type, one row without a suspect, then one row per
		// suspect.
		for (JKClassType type : JKClassType.values()) {
			writer.results(JKCol.CAPTURE, "v", type);
			writer.results(JKCol.CLASS, "C");
			writer.results(JKCol.METHOD, "m");
			for (JKSuspect suspect : JKSuspect.values()) {
				writer.results(JKCol.CAPTURE, "v", type, suspect);
				writer.results(JKCol.CLASS, "C");
				writer.results(JKCol.METHOD, "m");
			}
		}
		// Without a suspect the colour comes from the type, #FFFF66 or #DAE1DF; the two suspects
		// give #FF0000 and #3399FF whatever the type.
		assertEquals(List.of("#FFFF66|Caught: v|C|m", "#FF0000|Caught: v|C|m", "#3399FF|Caught: v|C|m",
				"#DAE1DF|Watching: v|C|m", "#FF0000|Watching: v|C|m", "#3399FF|Watching: v|C|m",
				"#FFFF66|Delimiter|C|m", "#FF0000|Delimiter|C|m", "#3399FF|Delimiter|C|m"), rows());
	}

	@Test
	void timeCellShowsTheHourOfTheDay() throws Exception {
		// A zone where it is now 15:xx, which a 12-hour clock would show as 3.
		ZoneOffset afternoon = ZoneOffset.ofHours((15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12);
		TimeZone saved = TimeZone.getDefault();
		// The default zone is changed only while the writer writes, and is restored in finally so
		// that later tests in this JVM see the original zone.
		TimeZone.setDefault(TimeZone.getTimeZone(afternoon));
		try {
			JKWriter writer = writer();
			writer.results(JKCol.CAPTURE, "");
			writer.results(JKCol.CLASS, "");
			writer.results(JKCol.METHOD, "");
		} finally {
			TimeZone.setDefault(saved);
		}
		String html = Files.readString(dir.resolve("output/results.html"));
		// The header uses th cells, so the first td cell in the file is the time cell of the one
		// row written.
		String time = html.substring(html.indexOf("<td>") + 4, html.indexOf("</td>"));
		// Takes the fourth part split on '-' and reads the hour from it, up to the first ':'.
		int hour = Integer.parseInt(time.split("-")[3].split(":")[0]);
		assertEquals(ZonedDateTime.now(afternoon).getHour(), hour, time);
	}
}
