/*
 * Entry point that runs stream script files through Stream.loadStreamFile, from paths typed at a
 * prompt or given after -f flags.
 */
package velsatec;

import java.util.Scanner;

public class App
{
	public static final String PROMPT = " # StreamSteam.Input>";

	public static void main(String[] args) throws Exception
	{
		String arg;
		// With at most one argument, paths are read interactively until an empty line is entered.
		if (args.length <= 1 )
		{
			Scanner sc = new Scanner(System.in);
			System.out.print(PROMPT);
			while (!(arg = sc.nextLine()).equals(""))
			{
				if(arg.equals("h")       || arg.equals("-h") ||
				   arg.equals("help")    || arg.equals("-help"))
				{
					System.out.println(" - Input .stream file path to execute it.");
					System.out.println(" - Leave blank to quit.");
				}
				else
					Stream.loadStreamFile(arg);
				System.out.print(PROMPT);
			}
		}
		// Each -f consumes the next argument as a path; other arguments are skipped.
		for(int i = 0; i < args.length; )
		{
			if((arg = args[i++]).equals("-f"))
				Stream.loadStreamFile(args[i++]);
		}
	}
}
