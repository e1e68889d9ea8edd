/*
 * Reads or strips the second slash-separated segment of a context string.
 */
package ai.tortaro.communication.utils;

public class ContextUtils
{
	public static String removeFormat(String context)
	{
		// For "robot/r1/status", x is 5 and y is 8, giving "robot/status". With no slash at all, x
		// and y are both -1, so the context comes back unchanged.
		int x=context.indexOf('/');
		int y=context.indexOf('/', x+1);
		return context.substring(0, x+1)+context.substring(y+1, context.length());
	}
	
	public static String getRobotId(String context)
	{
		int x=context.indexOf('/');
		int y=context.indexOf('/', x+1);
		
		// With fewer than two slashes, y stays -1 and the empty string is returned. For
		// "robot/r1/status" the result is "r1".
		if(x<y && y<context.length())
			return context.substring(x+1, y);
		
		return "";
	}
}
