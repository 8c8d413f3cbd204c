package com.obdanex.configurations.applicationConfiguration;

import com.obdanex.configurations.ConfigurationParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All applications live in static fields, so the singleton and the static methods share one map.
 */
public final class ApplicationConfigurationParser extends ConfigurationParser
{
	private static String configurationFileName = "";
	private static HashMap<String, ApplicationObject> applicationList = new HashMap<String, ApplicationObject>();

	private ApplicationConfigurationParser()
	{
		//	Private constructor prevents the instantiation of this class	
	}
	
	//	Inner class is thread safe, nested inside ApplicationConfigurationParser (it is instantiated upon the first call of the getInstance method)
	private static class SingletonHolder
	{
		private static final ApplicationConfigurationParser INSTANCE = new ApplicationConfigurationParser();
	}
	
	public static ApplicationConfigurationParser getInstance()
	{
		return SingletonHolder.INSTANCE;
	}	
	
	/**
	 * This instance method writes a static field. It must be called before parse, which reads the
	 * file name from it.
	 */
	public void setConfigurationFile(String configurationFileName)
	{
		ApplicationConfigurationParser.configurationFileName = configurationFileName;
	}

	/**
	 * The map is cleared first, so a failed parse leaves it empty or only partly filled. An
	 * application_id seen twice keeps the last element read.
	 */
	public static void parse() throws JDOMException, IOException, JSONException
	{
		applicationList.clear();
		
		//	Get all the applications from the configuration file
		XPath xPath = XPath.newInstance("applications/application");
		
		//	Query the main configuration file for the applications XML elements
		List<Element> elementsList = xPath.selectNodes(getDocument(configurationFileName));
		
		//	Loop all the elements and place them in to ApplicationObjects
		Iterator<Element> iterator = elementsList.iterator();
		while(iterator.hasNext())
		{
			//	Instantiate a temp reference to an ApplicationObject and another to the current service application element
			ApplicationObject applicationObject;
			Element currentElement = iterator.next();
			
			//	Instantiate and parse the service application in to a applicationObject
			applicationObject = new ApplicationObject();
			applicationObject.parse(currentElement);
			
			//	Add the applicationObject to the list of service applications (hashmaped by their application_id)
			applicationList.put(applicationObject.getApplicationID(), applicationObject);
		}
	}
	
	/**
	 * Array order follows HashMap iteration, not the order of the configuration file.
	 */
	public static JSONObject toJSON() throws JSONException
	{
		//	Create the main JSON array
		JSONArray jsonArray = new JSONArray();
		
		//	Create a loop that steps through all the loaded service applications
		Iterator<String> iterator = applicationList.keySet().iterator();
		while(iterator.hasNext())
		{
			//	Get a reference to the current application object and add it to the main JSON array
			String key = iterator.next();
			jsonArray.put(applicationList.get(key).toJSON());
		}
		
		//	Place the service applications map to JSON array in to the container object (keyed as service_applications)
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("service_applications", jsonArray);
		
		return(jsonObject);
	}
	
	/**
	 * The list is new, but its ApplicationObject entries are the stored ones, not copies.
	 */
	public ArrayList<ApplicationObject> toList()
	{
		ArrayList<ApplicationObject> serviceApplications = new ArrayList<ApplicationObject>();
		
		//	Create a loop that steps through all the loaded service applications
		Iterator<String> iterator = applicationList.keySet().iterator();
		while(iterator.hasNext())
		{
			//	Get a reference to the current application object and add it to the list
			String key = iterator.next();
			serviceApplications.add(applicationList.get(key));
		}
		
		return(serviceApplications);
	}

	//	Return the application item itself
	public ApplicationObject getApplication(String applicationID)
	{
		// Returns null for an unknown id or before parse has run.
		return(applicationList.get(applicationID));
	}
}
