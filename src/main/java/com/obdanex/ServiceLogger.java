package com.obdanex;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/*
Writes the service's events through log4j, one event to a line: its name, a tab and its data, with
the data's backslashes, tabs and line breaks escaped so that ServiceLogParser reads each back whole
*/
public class ServiceLogger
{
	private String log4jConfigurationLocation = "";
	private String loggerName = "SERVICE";
	private Logger logger = Logger.getLogger(loggerName);
	
	public void setLog4jConfigurationLocation(String log4jConfigurationLocation)
	{
		this.log4jConfigurationLocation = log4jConfigurationLocation;
	}
	
	public void setLoggerName(String loggerName)
	{
		this.loggerName = loggerName;
	}
	
	/*
	Configures log4j from the properties file and takes the named logger
	*/
	public void init()
	{
		PropertyConfigurator.configure(log4jConfigurationLocation);
		logger = Logger.getLogger(loggerName);
	}
	
	public void logEvent(String eventName, String eventData)
	{
		logger.info(eventName + "\t" + escape(eventData));
	}
	
	public void logError(String eventName, String errorMessage)
	{
		logger.error(eventName + "\t" + escape(errorMessage));
	}
	
	public void logException(String exceptionInformation)
	{
		logError(ServiceLogConstants.EXCEPTION_NAME, exceptionInformation);
	}
	
	/*
	The names of the logs this logger writes to: the name of each file appender's file, less ".log"
	*/
	public List<String> getLogNames()
	{
		List<String> logNames = new ArrayList<String>();
		
		for(Category category = logger; category != null; category = category.getParent())
		{
			Enumeration<?> appenders = category.getAllAppenders();
			
			while(appenders.hasMoreElements())
			{
				Appender appender = (Appender)appenders.nextElement();
				
				if(appender instanceof FileAppender && ((FileAppender)appender).getFile() != null)
				{
					logNames.add(new File(((FileAppender)appender).getFile()).getName().replaceFirst("\\.log$", ""));
				}
			}
			
			if(!category.getAdditivity())
			{
				break;
			}
		}
		return(logNames);
	}
	
	private static String escape(String text)
	{
		return(String.valueOf(text).replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n"));
	}
}
