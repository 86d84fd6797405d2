/*
 * Interprets a line-based script: loadStreamFile feeds each line of a file to
 * computeStreamCommand, which tries its patterns in a fixed order. Blank and comment lines are
 * skipped and assignments fill the static VARIABLE map. Any other line has its @ references
 * substituted and is then matched as print, call, open or close connection, or execute SQL file.
 * Variables persist across called files and later runs.
 */
package velsatec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Stream
{
	public static final String   STR_PATTERN_EMPTY_LINE							= "^[ \t]*\n?$";
	public static final String   STR_PATTERN_COMMENT							= "^[ \t]*#.*\n?$";
	public static final String   STR_PATTERN_PRINT								= "^[ \t]*print[ \t]*\"(.*)\"[ \t]*(#.*)?\n?$";
	/**
	 * A name is @ followed by any run of characters other than space, tab, quote, backslash and
	 * slash; the value is greedy, from the first quote to the last quote before optional trailing
	 * whitespace and comment.
	 */
	public static final String   STR_PATTERN_VAR_ASSIGNMENT					= "^[ \t]*(@[^ \\t\\\\\\\"\\\\\\\\\\\\/]*)[ \t]*=[ \t]*\"(.*)\"[ \t]*(#.*)?\n?$";
	public static final String   STR_PATTERN_VAR_USAGE							= "(@[^ \\t\\\\\\\"\\\\\\\\\\\\/]*)";
	/**
	 * Unlike the other commands, the words call, stream and file must be separated by exactly one
	 * space or tab.
	 */
	public static final String   STR_PATTERN_CALL_STREAM_FILE   				= "^[ \t]*call[ \t]stream[ \t]file[ \t]*\"(.*)\"[ \t]*(#.*)?\n?$";
	public static final String   STR_PATTERN_OPEN_SQL_CONNECTION              = "^[ \t]*open[ \t]*sql[ \t]*connection[ \t]*\"(.*)\"[ \t]*\"(.*)\"[ \t]*\"(.*)\"[ \t]*\"(.*)\"[ \t]*(#.*)?\n?$";
	public static final String   STR_PATTERN_CLOSE_SQL_CONNECTION             = "^[ \t]*close[ \t]*sql[ \t]*connection[ \t]*(#.*)?\n?$";
	public static final String   STR_PATTERN_EXECUTE_SQL_FILE          		= "^[ \t]*execute[ \t]*sql[ \t]*file[ \t]*\"(.*)\"[ \t]*(#.*)?\n?$";
	
	public static final Pattern  PATTERN_EMPTY_LINE                   		= Pattern.compile(STR_PATTERN_EMPTY_LINE);
	public static final Pattern  PATTERN_COMMENT											= Pattern.compile(STR_PATTERN_COMMENT);
	public static final Pattern  PATTERN_VAR_ASSIGNMENT                     = Pattern.compile(STR_PATTERN_VAR_ASSIGNMENT);
	public static final Pattern  PATTERN_VAR_USAGE		 												= Pattern.compile(STR_PATTERN_VAR_USAGE);
	public static final Pattern  PATTERN_PRINT                                = Pattern.compile(STR_PATTERN_PRINT);
	public static final Pattern  PATTERN_CALL_STREAM_FILE                     = Pattern.compile(STR_PATTERN_CALL_STREAM_FILE);
	public static final Pattern  PATTERN_OPEN_SQL_CONNECTION                  = Pattern.compile(STR_PATTERN_OPEN_SQL_CONNECTION);
	public static final Pattern  PATTERN_CLOSE_SQL_CONNECTION                 = Pattern.compile(STR_PATTERN_CLOSE_SQL_CONNECTION);
	public static final Pattern  PATTERN_EXECUTE_SQL_FILE                	   = Pattern.compile(STR_PATTERN_EXECUTE_SQL_FILE);
	
	public static final HashMap<String, String>  VARIABLE                     = new HashMap<String, String>();
	
	public static boolean loadStreamFile(String path)
	{
		File f = new File(path);
		try (BufferedReader fileReader = new BufferedReader(new FileReader(f)))
		{
			String line;
			boolean doingFine = true;
			// The &= records a failure but keeps reading the remaining lines.
			while((line = fileReader.readLine())!= null)
				doingFine &= computeStreamCommand(line);
			return doingFine;
		} catch(FileNotFoundException ex) {
			System.out.println(ex.getMessage());
		} catch(IOException ex) {
			System.out.println(ex.getMessage());
		}
		return false;
	}

	public static boolean computeStreamCommand(String cmd)
	{
		Matcher m;
		//<IGNORE_LINE>
		m = PATTERN_EMPTY_LINE.matcher(cmd);
		if (m.find())
			return true;
		m = PATTERN_COMMENT.matcher(cmd);
		if (m.find())
			return true;
		//</IGNORE_LINE>
			
		//<VAR_ASSIGNMENT>
		m = PATTERN_VAR_ASSIGNMENT.matcher(cmd);
		// Assignment is matched before substitution, so the value is stored with any @ references
		// unresolved; they are expanded when used, e.g. @b = "@a" then print "@b" becomes print
		// "@a" and then the value of @a.
		if (m.find())
		{
			VARIABLE.put(m.group(1), m.group(2));
			return true;
		}
		//</VAR_ASSIGNMENT>
		
		//<VAR_USAGE>
		/* replace each variable reference in the command with its value,
		 * rescanning the command after every replacement
		 */
		m = PATTERN_VAR_USAGE.matcher(cmd);
		// Example: with @n = "Bob", print "hi @n" becomes print "hi Bob"; an unknown @x becomes
		// UNDEFINED(x), which holds no @, so that reference is not found again.
		while( m.find())
		{
			// Only the reference found is replaced, where it stands, by the value taken literally.
			if(VARIABLE.containsKey(m.group(1)))
				cmd = cmd.substring(0, m.start()) + VARIABLE.get(m.group(1)) + cmd.substring(m.end());
			else
			{
				cmd = cmd.substring(0, m.start()) + "UNDEFINED(" + m.group(1).substring(1) + ")" + cmd.substring(m.end());
				System.err.println("ERROR - undefined var " + m.group(1));
			}
			m = PATTERN_VAR_USAGE.matcher(cmd);
		}
		//</VAR_USAGE>
		
		//<PRINT>
		m = PATTERN_PRINT.matcher(cmd);
		// The printed text is everything between the first and last quote.
		if (m.find())
		{
			System.out.println(m.group(1));
			return true;
		}
		//</PRINT>
		
		//<CALL_STREAM_FILE>
		m = PATTERN_CALL_STREAM_FILE.matcher(cmd);
		// The called file runs to completion before this line returns, sharing the same variables.
		if (m.find())
			return streamCommandCallStreamFile(m.group(1));
		//</CALL_STREAM_FILE>
		
		//<OPEN_SQL_CONNECTION>
		m = PATTERN_OPEN_SQL_CONNECTION.matcher(cmd);
		// The four quoted values are passed in order as driver, connection URL, user and password.
		if (m.find())
			return StreamSqlConnection.openSqlConnection(m.group(1), m.group(2), m.group(3), m.group(4));
		//</OPEN_SQL_CONNECTION>
		
		//<CLOSE_SQL_CONNECTION>
		m = PATTERN_CLOSE_SQL_CONNECTION.matcher(cmd);
		if (m.find())
			return StreamSqlConnection.closeSqlConnection();
		//</CLOSE_SQL_CONNECTION>
		
		//<EXECUTE_SQL_FILE>
		m = PATTERN_EXECUTE_SQL_FILE.matcher(cmd);
		if (m.find())
			return streamCommandExecuteSqlFile(m.group(1));
		//</EXECUTE_SQL_FILE>
		
		return false;
	}
	
	public static boolean streamCommandCallStreamFile(String include)
	{
		return loadStreamFile(include);
	}
	
	public static boolean streamCommandExecuteSqlFile(String sqlFile)
	{
		System.out.println("executing sql file: "+sqlFile);
		String fileContent = "", line;
		// A relative path resolves against the process working directory, not the calling stream
		// file's folder.
		try (BufferedReader reader = new BufferedReader(new FileReader(sqlFile)))
		{
			// Each line keeps its break, and the whole file is sent as one text.
			while((line = reader.readLine()) != null)
				fileContent += line + "\n";
			return StreamSqlConnection.executeSqlFileContent(fileContent);
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
		}
		return false;
	}
}
