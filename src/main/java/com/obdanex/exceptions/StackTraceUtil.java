package com.obdanex.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into text for the logs and for error replies.
 */
public final class StackTraceUtil
{
	/**
	 * One line: the exception and where it was thrown.
	 */
	public static String getFuzeInLoggableInfo(Throwable throwable)
	{
		StackTraceElement[] stackTrace = throwable.getStackTrace();
		
		if(stackTrace.length == 0)
		{
			return(throwable.toString());
		}
		return(throwable.toString() + " at " + stackTrace[0].toString());
	}
	
	public static String getFuzeInStackTrace(Throwable throwable)
	{
		StringWriter stringWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stringWriter));
		
		return(stringWriter.toString());
	}
}
