/*
 * Stand-in for the ClassUtil class of the org.clapper.util library, which no registry serves.
 * It holds only the two members FuzeInService.InstantiateAdapters calls.
 */
package org.clapper.util.classutil;

import java.io.File;

public class ClassUtil
{
	/**
	 * True for an existing folder, .jar or .zip file: the places classes can be loaded from.
	 */
	public static boolean fileCanContainClasses(File file)
	{
		if(file.isDirectory())
		{
			return(true);
		}
		String fileName = file.getName().toLowerCase();
		
		return(file.isFile() && (fileName.endsWith(".jar") || fileName.endsWith(".zip")));
	}
	
	/**
	 * A new instance made by the class's no-argument constructor, loaded through the thread's
	 * context class loader.
	 */
	public static Object instantiateClass(String className) throws ClassUtilException
	{
		try
		{
			Class<?> loadedClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			
			return(loadedClass.getDeclaredConstructor().newInstance());
		}
		catch(Exception exception)
		{
			throw new ClassUtilException("Cannot instantiate class " + className, exception);
		}
	}
}
