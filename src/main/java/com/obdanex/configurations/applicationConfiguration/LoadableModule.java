package com.obdanex.configurations.applicationConfiguration;

import com.obdanex.session_management.CommonData;
import com.obdanex.util.JavaScriptCompress;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Base for module descriptors that read their source file and hand it to the client. The text is
 * compressed unless debug mode is on.
 */
public abstract class LoadableModule
{
	/**
	 * Loads the module source code from a file into a string so that it can be passed to the client.
	 * @param aModuleFileName
	 * @param aBlnDebugMode
	 */
	public String loadFromDisk(String aModuleFileName, boolean aBlnDebugMode) throws IOException
	{
		String moduleContents = "";
		// The path is the running servlet context joined to the module file name with "/", so the
		// name is taken as relative to that context.
		File moduleFile = new File(CommonData.getInstance().getRunningServletContext() + "/" + aModuleFileName);
		// The file is read as UTF-8. An IOException is thrown if it is missing or unreadable.
		String moduleDataString = FileUtils.readFileToString(moduleFile, "UTF-8");
		
		// Are we in debug mode?  If so, then we do not compress or obfuscate the source code, just send it back as is.
		if (aBlnDebugMode == false)
			moduleContents = compress(moduleDataString);
		else
			moduleContents = moduleDataString;
		
		return moduleContents;	
	}	
	
	
	/**
	 * Loads the module source code from a file into a string so that it can be passed to the client.
	 * @param aDirectoryPath
	 * @param aModuleFileName
	 * @param aBlnDebugMode
	 */
	public String loadFromDisk(String aDirectoryPath, String aModuleFileName, boolean aBlnDebugMode) throws IOException
	{
		String moduleContents = "";
		// Same as the other overload, except the base is the given directory rather than the
		// servlet context.
		File moduleFile = new File(aDirectoryPath + "/" + aModuleFileName);
		String moduleDataString = FileUtils.readFileToString(moduleFile, "UTF-8");
		
		// Are we in debug mode?  If so, then we do not compress or obfuscate the source code, just send it back as is.
		if (aBlnDebugMode == false)
			moduleContents = compress(moduleDataString);
		else
			moduleContents = moduleDataString;
		
		return moduleContents;	
	}	
	
	/**
	 * Compresses the module's code as JavaScript. CSSModuleObject compresses it as CSS.
	 * @param aModuleCode
	 */
	protected String compress(String aModuleCode)
	{
		return JavaScriptCompress.JSCompress(aModuleCode);
	}
}
