/*
 * Keeps one static JDBC connection for stream commands: openSqlConnection sets it,
 * executeSqlFileContent runs text on it and commits, and closeSqlConnection commits and closes it.
 * Failures are printed and returned as false instead of thrown.
 */
package velsatec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.Driver;

public class StreamSqlConnection
{
	private static final Driver h2Driver = null;
	public static final String DRIVER_H2     = "org.h2.Driver";
	public static Connection currentSqlConnexion = null;
	public static String     currentSqlBdd       = "null";

	public static boolean openSqlConnection(String driver, String connection, String user, String password)
	{
		try
		{
			currentSqlConnexion = DriverManager.getConnection(connection, user, password);
			currentSqlConnexion.setAutoCommit(true);
		} catch (SQLException ex)	{
			System.out.println(ex.getMessage());
			// Reset to null so later execute commands report that no connection is open.
			currentSqlConnexion = null;
			return false;
		}
		return true;
	}

	public static boolean closeSqlConnection()
	{
		// With no connection open this does nothing and still returns true.
		if(currentSqlConnexion != null)
		{
			// The connection is closed even if the commit fails.
			try (Connection closing = currentSqlConnexion)
			{
				currentSqlConnexion.commit();
			} catch(SQLException ex) {
				System.out.println(ex.getMessage());
			}
		}
		return true;
	}

	public static boolean executeSqlFileContent(String fileContent)
	{
		boolean doingFine = true;
		// Needs a connection from openSqlConnection, else fails; the text is prepared and executed
		// as one statement.
		if (currentSqlConnexion == null)
		{
			System.out.println("no sql connection open");
			return false;
		}
		doingFine = executeSqlStatement(fileContent);
		
		try
		{
			if (!doingFine)
				System.err.println("Error executing SQL statement!\n"+fileContent);
			// The commit runs whether or not the statement succeeded; if it throws, false is
			// returned.
			currentSqlConnexion.commit();
			return doingFine;
		} catch (SQLException ex) {
			System.out.println(ex.getMessage());
		}
		return false;
	}

	public static boolean executeSqlStatement(String statement)
	{
		// The statement is closed by try-with-resources; any SQLException is printed and turned
		// into false.
		try (PreparedStatement sqlPrepStatement = currentSqlConnexion.prepareStatement(statement))
		{
			sqlPrepStatement.execute();
		} catch (SQLException ex) {
			System.out.println(ex.getMessage());
			return false;
		}
		return true;
	}
}
