/*
 * Tests the Stream script interpreter and the App entry point by writing script and SQL files into
 * a temporary directory, capturing standard output in a buffer and comparing the captured text.
 * Before each test, output is captured and Stream.VARIABLE is cleared; afterward, the original
 * stdout and stdin are restored, which the prompt test depends on because it replaces stdin. The
 * cases cover the interactive prompt, batch -f runs, comment and unknown lines, variable
 * substitution, nested script calls, and SQL against an in-memory H2 database.
 */
package velsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StreamTest
{
	@TempDir
	Path dir;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout = System.out;
	InputStream stdin = System.in;

	@BeforeEach
	void captureOutput()
	{
		System.setOut(new PrintStream(out, true));
		// The variable store is static, so clearing it stops assignments in one test from leaking
		// into the next.
		Stream.VARIABLE.clear();
	}

	@AfterEach
	void restore()
	{
		System.setOut(stdout);
		System.setIn(stdin);
	}

	String write(String name, String... lines) throws Exception
	{
		// Lines are joined with "\n" and get no trailing newline; the returned path string is
		// embedded directly in scripts and arguments.
		return Files.write(dir.resolve(name), String.join("\n", lines).getBytes()).toString();
	}

	@Test
	void promptPrintsHelpRunsPathsAndQuitsOnBlankLine() throws Exception
	{
		String a = write("a.stream", "print \"ran a\"");
		// The input is help, a script path, a blank line that quits, and "never"; the expected
		// output stops after the third prompt, so "never" must not be read.
		System.setIn(new ByteArrayInputStream(("help\n" + a + "\n\nnever\n").getBytes()));
		App.main(new String[0]);
		assertEquals(App.PROMPT + " - Input .stream file path to execute it.\n - Leave blank to quit.\n"
			+ App.PROMPT + "ran a\n" + App.PROMPT, out.toString());
	}

	@Test
	void batchRunsEachFileInOrder() throws Exception
	{
		String a = write("a.stream", "print \"a\""), b = write("b.stream", "print \"b\"");
		App.main(new String[] {"-f", a, "-f", b});
		assertEquals("a\nb\n", out.toString());
	}

	@Test
	void blankCommentAndUnknownLinesAndMissingFile() throws Exception
	{
		assertTrue(Stream.loadStreamFile(write("ok.stream", "", "  \t", "# note", "print \"x\" # trailing")));
		// The unknown line makes the load return false, yet the print after it still runs, as the
		// "after" in the expected output shows.
		assertFalse(Stream.loadStreamFile(write("bad.stream", "nonsense", "print \"after\"")));
		assertEquals("x\nafter\n", out.toString());
		assertFalse(Stream.loadStreamFile(dir.resolve("missing.stream").toString()));
		assertTrue(out.toString().contains("missing.stream"));
	}

	@Test
	void variablesAreSetAndReplacedLiterally() throws Exception
	{
		assertTrue(Stream.loadStreamFile(write("v.stream",
			"@test = \"x\"", "print \"t: @test\"",
			"@pw = \"pa$$ C:\\dir\"", "print \"pw: @pw\"",
			"@user = \"u\"", "@username = \"n\"", "print \"names: @user @username\"",
			"print \"paren: (@x)\"")));
		// Values containing $ and a backslash come through unchanged, @user does not replace the
		// prefix of @username, and an unset name prints as UNDEFINED(x).
		assertEquals("t: x\npw: pa$$ C:\\dir\nnames: u n\nparen: (UNDEFINED(x))\n", out.toString());
	}

	@Test
	void callStreamFileRunsItAndItsVariablesStay() throws Exception
	{
		String inner = write("inner.stream", "@from = \"inner\"", "print \"in\"");
		assertTrue(Stream.loadStreamFile(write("outer.stream", "call stream file \"" + inner + "\"", "print \"@from\"")));
		assertEquals("in\ninner\n", out.toString());
	}

	@Test
	void sqlFileRunsOnAnOpenConnection() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after the script closes its
		// connection, so the test can reconnect and check the row.
		String url = "jdbc:h2:mem:people;DB_CLOSE_DELAY=-1";
		// The INSERT spans two lines after a comment line, and exactly one row is expected.
		String sql = write("m.sql", "-- people", "CREATE TABLE person (id INT, name VARCHAR(20));",
			"INSERT INTO person", "VALUES (1, 'Ann');");
		assertTrue(Stream.loadStreamFile(write("s.stream", "open sql connection \"org.h2.Driver\" \"" + url + "\" \"sa\" \"\"",
			"execute sql file \"" + sql + "\"", "close sql connection")));
		try (Connection c = DriverManager.getConnection(url, "sa", ""))
		{
			ResultSet rs = c.createStatement().executeQuery("SELECT id, name FROM person");
			assertTrue(rs.next());
			assertEquals("1 Ann", rs.getInt(1) + " " + rs.getString(2));
			assertFalse(rs.next());
		}
	}

	@Test
	void sqlErrorsGiveFalse() throws Exception
	{
		String bad = "execute sql file \"" + write("bad.sql", "INSERT INTO nothere VALUES (1)") + "\"";
		// With no connection open, the execute fails; after a successful open, it still fails
		// because the table nothere does not exist.
		assertFalse(Stream.computeStreamCommand("open sql connection \"x\" \"jdbc:none:x\" \"\" \"\""));
		assertFalse(Stream.computeStreamCommand(bad));
		assertTrue(Stream.computeStreamCommand("open sql connection \"org.h2.Driver\" \"jdbc:h2:mem:refused\" \"sa\" \"\""));
		assertFalse(Stream.computeStreamCommand(bad));
		assertTrue(Stream.computeStreamCommand("close sql connection"));
	}
}
