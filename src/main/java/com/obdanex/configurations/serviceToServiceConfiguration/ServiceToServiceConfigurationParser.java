/*
 * Loads server-to-server permission definitions from an XML file into a static map keyed by server
 * id, and returns them by id or as JSON. The file name must be set on the singleton before the
 * static parse runs, because parse reads it through the inherited getDocument. Each server element
 * is passed to a ServiceToServiceObject, which reads the server's own permission children. Every
 * call to parse clears the map and rebuilds it, and the state is static and shared by all callers.
 */
package com.obdanex.configurations.serviceToServiceConfiguration;

import com.obdanex.configurations.ConfigurationParser;

import java.io.IOException;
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
 * The Class ServiceToServiceConfigurationParser.
 */
public final class ServiceToServiceConfigurationParser extends ConfigurationParser
{
	private static String configurationFileName = "";
	/**
	 * Keyed by the server_id attribute, so repeated server ids keep only the last server parsed.
	 */
	private static HashMap<String, ServiceToServiceObject> serviceToServicePermList = new HashMap<>();
   

	private ServiceToServiceConfigurationParser()
	{
	}

	private static class SingletonHolder
	{
		private final static ServiceToServiceConfigurationParser INSTANCE = new ServiceToServiceConfigurationParser();
	}

	public static ServiceToServiceConfigurationParser getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Sets the configuration file.
	 * @param configurationFileName
	 */
	public void setConfigurationFile(String configurationFileName)
	{
		// The parameter shadows the static field, so the class-name qualifier is what makes this
		// assign the field rather than the parameter.
		ServiceToServiceConfigurationParser.configurationFileName = configurationFileName;
	}

	// Parses the service to service configuration file.
	public static void parse() throws JDOMException, IOException, JSONException
	{	
		// Clearing before reading means servers removed from the file disappear on re-parse, and a
		// failure partway through leaves the map empty or partial.
		serviceToServicePermList.clear();
		
		// Create an XPATH to the servers.
		XPath xp = XPath.newInstance("service_to_service/server");
		// Selects the server elements that sit directly under the service_to_service root.
		List<Element> fusionPermissionList = xp.selectNodes(getDocument(configurationFileName));
		
		// Loop through the servers
		Iterator<Element> serverIterator = fusionPermissionList.iterator();
		while (serverIterator.hasNext())
		{					
			// Set up the server object.
			Element serverElement = serverIterator.next();		
			ServiceToServiceObject fusionObject = new ServiceToServiceObject();			
			fusionObject.parse(serverElement);
			
			serviceToServicePermList.put(fusionObject.getServerID(), fusionObject);
			
		}
	}
	
	// Returns the service to service permissions as JSON.
	public static JSONObject toJSON() throws JSONException
	{
		JSONArray serversArray = new JSONArray();
				
		// Iteration follows HashMap order, so servers may appear in the array in a different order
		// from the file.
		for (String key : serviceToServicePermList.keySet())
		{
			serversArray.put(serviceToServicePermList.get(key).toJSON());
		}
		
		JSONObject fusionServersJSONObject = new JSONObject();
        // Each element of the array is one server with its id, active flag and permission list.
        fusionServersJSONObject.put("service_to_service_permissions", serversArray);

		return fusionServersJSONObject;
	}
	
	/**
	 * Returns the permissions for a server.
	 * @param aServerIDString
	 */
	public static ServiceToServiceObject getServiceToServicePermissions(String aServerIDString)
	{
		// Returns null when no server with that id was parsed.
		return serviceToServicePermList.get(aServerIDString);
	}

}
