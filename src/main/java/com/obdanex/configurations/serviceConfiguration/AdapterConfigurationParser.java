/*
 * Loads service adapter definitions from an XML configuration file into a static map keyed by
 * adapter id, then serves them by id, as a list, or as JSON. The file name is set on the singleton
 * with setConfigurationFile, and the static parse reads it through the inherited getDocument, so
 * that call must come first. Each call to parse clears the map before refilling it. All of this
 * state is static, so every caller shares one set of adapters.
 */
package com.obdanex.configurations.serviceConfiguration;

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
 * The Class AdapterConfigurationParser.
 */
public final class AdapterConfigurationParser extends ConfigurationParser
{
	/**
	 * Static, so the value set through the singleton instance is the one the static parse method
	 * reads.
	 */
	private static String configurationFileName = "";
	/**
	 * Keyed by adapter id, so two adapters with the same id leave only the later one in the map.
	 */
	private static HashMap<String, ServiceAdapterObject> adaptersObjectList = new HashMap<>();
   

	private AdapterConfigurationParser()
	{
	}

	private static class SingletonHolder
	{
		private final static AdapterConfigurationParser INSTANCE = new AdapterConfigurationParser();
	}

	public static AdapterConfigurationParser getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Sets the configuration file.
	 * @param aConfigurationFileName
	 */
	public void setConfigurationFile(String aConfigurationFileName)
	{
		AdapterConfigurationParser.configurationFileName = aConfigurationFileName;
	}

	/**
	 * Parses the adapters configuration file.
	 * @throws JDOMException
	 * @throws IOException
	 * @throws JSONException
	 */
	public static void parse() throws JDOMException, IOException, JSONException
	{	
		// Clearing first lets a re-parse drop adapters that were removed from the file, but if
		// reading or parsing fails after this point, the map stays empty or only partly filled.
		adaptersObjectList.clear();
		
		// Create an XPATH to the service adapters.
		XPath xp = XPath.newInstance("service_configuration/service_adapters/service_adapter");
		// Matches only service_adapter elements under a service_adapters child of the
		// service_configuration root.
		List<Element> serviceAdapters = xp.selectNodes(getDocument(configurationFileName));
		
		// Loop through the adapters
		for (Iterator<Element> i = serviceAdapters.iterator(); i.hasNext();)
		{					
			// Set up the adapter object.
			Element adapterElement = i.next();		
			ServiceAdapterObject adapterObject = new ServiceAdapterObject();			
			adapterObject.parse(adapterElement);
			
			// Adapter ids read from the id attribute become the map keys, and an element without
			// one is stored under a null key.
			adaptersObjectList.put(adapterObject.getAdapterID(), adapterObject);
		}
	}
	
	public static JSONObject toJSON() throws JSONException
	{
		JSONArray adaptersArray = new JSONArray();
				
		// HashMap order is undefined, so the array order need not match the order in the file.
		for (String key : adaptersObjectList.keySet())
		{
			adaptersArray.put(adaptersObjectList.get(key).toJSON());
		}
		
		JSONObject serviceAdaptersJSONObject = new JSONObject();
		serviceAdaptersJSONObject.put("service_adapters", adaptersArray);
		
		return serviceAdaptersJSONObject;
	}
	
	/**
	 * Returns null for an unknown id, or if parse has not been run yet.
	 */
	public static ServiceAdapterObject getServiceAdapter(String aAdapterIDString)
	{
		return adaptersObjectList.get(aAdapterIDString);
	}
	
	/**
	 * Returns the system services adapters.
	 * @return ArrayList<ServiceAdapterObject>
	 */
	public ArrayList<ServiceAdapterObject> getServiceAdapters()
	{
		// A new list is built on each call, so callers can change it without touching the map,
		// although the adapter objects inside are shared.
		ArrayList<ServiceAdapterObject> returnAdapters = new ArrayList<>();
		
		returnAdapters.addAll(adaptersObjectList.values());
		
		return returnAdapters;
	}

}
