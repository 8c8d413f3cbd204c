package com.obdanex.configurations;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public abstract class ConfigurationParser
{
	/**
	 * One builder and one outputter are shared by every caller through these static fields.
	 */
	private static SAXBuilder saxBuilder = new SAXBuilder();
	private static XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
	
	/**
	 * Turning off external entities keeps a configuration file from pulling in other files or URLs
	 * while it is parsed.
	 */
	static
	{
		//	Do not resolve external entities while parsing the configuration files
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}
		
	//	Standard get method for an JDOM document
	public static Document getDocument(String configurationFileName) throws JDOMException, IOException
	{
		//	Return the parsed document - don't cache the reference to the loaded document
		return(saxBuilder.build(configurationFileName));
	}
	
	//	public get the static outputter in Jdom form (this is pretty printed version)
	public static XMLOutputter getOutputter()
	{
		return(xmlOutputter);
	}
	
	//	Write an JDOM document over the configuration file, closing the file once it is written
	public static void writeDocument(Document document, String configurationFileName) throws IOException
	{
		try(FileWriter fileWriter = new FileWriter(configurationFileName))
		{
			xmlOutputter.output(document, fileWriter);
		}
	}
	
	/**
	 * Returns an empty string on IOException, so a missing file and an empty file give the same
	 * result.
	 */
	public static String getFileContents(String strFile)
	{
		String fileContent = "";
		File dataFile;
		
		try
		{
			//	Get a reference to that data file
			dataFile = new File(strFile);
			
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
