/*
 * Stand-in for the ClassUtilException of the org.clapper.util library, which no registry serves.
 */
package org.clapper.util.classutil;

public class ClassUtilException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public ClassUtilException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
