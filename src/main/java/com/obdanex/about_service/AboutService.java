package com.obdanex.about_service;

import com.obdanex.session_management.CommonData;
import com.obdanex.util.JsonError;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Builds the about reply as a JSON string. On any failure inside the try it returns the JsonError
 * text instead of the object.
 */
public final class AboutService
{
	public static String getAboutInformation(String aboutTitle)
	{
		JSONObject containerJSONObject;
		
		//	Create the JSON object
		containerJSONObject = new JSONObject();
		
		//	Fill in the about title and the about page text
		try
		{
			containerJSONObject.put("about_title", aboutTitle);
			// A missing or unreadable about file never reaches the catch, because getFileContents
			// returns an empty about_text instead.
			containerJSONObject.put("about_text", getFileContents(CommonData.getInstance().getRunningServletContext(), "WEB-INF/classes/configuration/about/about.html"));
		}
		catch(Exception ServiceError)
		{
			return(JsonError.LoadError("001", ServiceError.toString()));
		}
		
		//	Return the JSON object with the about data in it
		return(containerJSONObject.toString());
	}
	
	/**
	 * strPath and strFileName are joined with no separator added, so strPath must already end with
	 * one.
	 */
	private static String getFileContents(String strPath, String strFileName)
	{
		String fileContent = "";
		File dataFile;
		
		try
		{
			//	Get a reference to that data file
			dataFile = new File(strPath + strFileName);
			
			//	Read the File Content directly in to the data variable
            fileContent = FileUtils.readFileToString(dataFile, "UTF-8");
		}
		catch(IOException ioException)
		{
			//	Print the error and fall back to an empty string
			ioException.printStackTrace();
		}
		
		return(fileContent);
	}
}
