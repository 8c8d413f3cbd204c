package com.obdanex.configurations.applicationConfiguration;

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
 * One OS group of an application. Its source and CSS modules are keyed by module ID and read from
 * a single module element.
 */
public final class ApplicationModuleGroups
{
	//	The module group's OS name and enabled flag
	private String moduleOSGroupName = "";
	private boolean moduleEnabled = false;
	
	private HashMap<String, SourceModuleObject> sourceModules = new HashMap<String, SourceModuleObject>();
	private HashMap<String, CSSModuleObject> cssModules = new HashMap<String, CSSModuleObject>();
	
	public ApplicationModuleGroups()
	{
		//	Constructor for the Application Source Groups Object
	}
	
	//	Getter and Setters	
	
	public String getModuleGroupName()
	{
		return(moduleOSGroupName);
	}
	
	public boolean isModuleEnabled()
	{
		return(moduleEnabled);
	}
	
	//	Read in the application file names for the group object
	public void parse(Element element) throws JDOMException
	{
		//	Clear out any existing items that may already be in the module lists
		sourceModules.clear();
		// Clearing both maps lets parse run again on the same object without keeping modules from
		// the previous element.
		cssModules.clear();
		
		//	Read the item in from the configuration XML document
		moduleOSGroupName = element.getAttributeValue("os_name");
		// A missing enabled attribute gives null, and parseBoolean(null) is false. Any text other
		// than "true", ignoring case, is also false.
		moduleEnabled = Boolean.parseBoolean(element.getAttributeValue("enabled"));
		
		//	Read in the source code modules	
		XPath xPath = XPath.newInstance("source_modules/module_file_name");
		// The path is relative to the module element. A module ID seen twice keeps the last one
		// read.
		List<Element> elements = xPath.selectNodes(element);
		
		//	Loop all the elements and place them in to SourceModuleObjects
		Iterator<Element> iterator = elements.iterator();
		while(iterator.hasNext())
		{
			//	Instantiate a temp reference to an SourceModuleObject and another to the current application source module element
			SourceModuleObject moduleObject;
			Element sourceElement = iterator.next();
			
			//	Instantiate and parse the appliaciton source module in to a moduleObject
			moduleObject = new SourceModuleObject();
			moduleObject.parse(sourceElement);
			
			//	Add the moduleObject to the list of source modules
			sourceModules.put(moduleObject.getModuleID(), moduleObject);
		}

		//	Read in the css modules	
		xPath = XPath.newInstance("css_modules/module_file_name");
		elements = xPath.selectNodes(element);
		
		//	Loop all the elements and place them in to CSSModuleObjects
		iterator = elements.iterator();
		while(iterator.hasNext())
		{
			//	Instantiate a temp reference to an CSSModuleObject and another to the current css module element
			CSSModuleObject moduleObject;
			Element sourceElement = iterator.next();
			
			//	Instantiate and parse the appliaciton css module in to a moduleObject
			moduleObject = new CSSModuleObject();
			moduleObject.parse(sourceElement);
			
			//	Add the moduleObject to the list of css modules
			cssModules.put(moduleObject.getModuleID(), moduleObject);
		}
		
	}
	
	/**
	 * Returns only IDs, shaped as {"source_modules":[{"module_id":id}],"css_modules":[...]}, in
	 * HashMap order.
	 */
	public JSONObject getApplicationModuleIDs() throws JSONException
	{
		JSONArray sourceIDArray = new JSONArray();
		
		//	Create a loop that steps through all the loaded source modules
		Iterator<String> iterator = sourceModules.keySet().iterator();
		while(iterator.hasNext())
		{
			//	Get a reference to the current module id
			JSONObject jsonObject = new JSONObject();
			String key = iterator.next();
			
			//	Place the module id in the JSON object
			jsonObject.put("module_id", key);
			
			//	Add the module id to the json array of module ids
			sourceIDArray.put(jsonObject);
		}
		
		//	Create a loop that steps through all the loaded css modules
		JSONArray cssIDArray = new JSONArray();
		iterator = cssModules.keySet().iterator();
		while(iterator.hasNext())
		{
			//	Get a reference to the current module id
			JSONObject jsonObject = new JSONObject();
			String key = iterator.next();
			
			//	Place the module id in the JSON object
			jsonObject.put("module_id", key);
			
			//	Add the module id to the json array of module ids
			cssIDArray.put(jsonObject);
		}
		
		//	Place both module id arrays in the returned JSON object
		JSONObject jsonApplicationModules = new JSONObject();
		jsonApplicationModules.put("source_modules", sourceIDArray);
		jsonApplicationModules.put("css_modules", cssIDArray);		
		
		return(jsonApplicationModules);
	}
	
	//	Method for loading script or css modules based on type
	public JSONObject loadModuleCode(String moduleType, String moduleID) throws JSONException, IOException
	{
		//	Instantiate the JSONObject that will be returned from the method
		JSONObject jsonApplicationModule = new JSONObject();
		
		//	Loads JavaScript Module
		if(moduleType.equals("js"))
		{
			//	Load the code from disk and add it to the JSON object
			SourceModuleObject moduleObject = sourceModules.get(moduleID);
			// An unknown moduleID returns null, as an unknown type does.
			if(moduleObject == null)
			{
				return(null);
			}
			jsonApplicationModule.put("module_version", moduleObject.getModuleVersion());
			jsonApplicationModule.put("module_executable", moduleObject.isModuleMain());
			// Only js replies carry module_executable, which is taken from the module's main flag.
			jsonApplicationModule.put("module_code", moduleObject.loadFromDisk(moduleObject.getModuleFileName(), moduleObject.isModuleDebug()));			
		}
		else if(moduleType.equals("css"))
		{
			//	Load the code from disk and add it to the JSON object
			CSSModuleObject moduleObject = cssModules.get(moduleID);
			if(moduleObject == null)
			{
				return(null);
			}
			jsonApplicationModule.put("module_version", moduleObject.getModuleVersion());
			jsonApplicationModule.put("module_code", moduleObject.loadFromDisk(moduleObject.getModuleFileName(), moduleObject.isModuleDebug()));			
		}
		else
		{
			// Any type other than exactly "js" or "css" returns null rather than an object. The
			// match is case-sensitive.
			return(null);
		}
		
		//	Return the JSON object with the module code
		return(jsonApplicationModule);
	}
		
		
	/**
	 * Joins every source module into one string in HashMap order, so the order of the
	 * configuration file is not kept. module_id and module_version come from the last main module
	 * met, or stay empty if no module is main.
	 */
	public JSONObject loadModuleSourceCode() throws JSONException, IOException
	{
		String moduleID = "";
		String moduleVersion = "";
		StringBuffer stringBuffer = new StringBuffer();
		
		//	Create a loop that steps through all the loaded source code modules
		Iterator<SourceModuleObject> iterator = sourceModules.values().iterator();
		while(iterator.hasNext())
		{
			//	Load the code from disk and add to the source code buffer
			SourceModuleObject moduleObject = iterator.next();
			if(moduleObject.isModuleMain())
			{
				moduleID = moduleObject.getModuleID();
				moduleVersion = moduleObject.getModuleVersion();
			}
			
			stringBuffer.append(moduleObject.loadFromDisk(moduleObject.getModuleFileName(), moduleObject.isModuleDebug()));
		}
		
		//	Create a json object that contains the module data
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("module_id", moduleID);
		jsonObject.put("module_version", moduleVersion);
		jsonObject.put("module_code", stringBuffer.toString());
		
		//	Return the JSON object with the source code
		return(jsonObject);
	}
	
	/**
	 * CSS bundling works the same way, but module_id is always an empty string.
	 */
	public JSONObject loadModuleCSSCode() throws JSONException, IOException
	{
		String moduleID = "";
		StringBuffer stringBuffer = new StringBuffer();
		
		//	Create a loop that steps through all the loaded css code modules
		Iterator<CSSModuleObject> iterator = cssModules.values().iterator();
		while(iterator.hasNext())
		{
			//	Load the code from disk and add to the css code buffer
			CSSModuleObject moduleObject = iterator.next();
			stringBuffer.append(moduleObject.loadFromDisk(moduleObject.getModuleFileName(), moduleObject.isModuleDebug()));
		}
		
		//	Create a json object that contains the module data
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("module_id", moduleID);
		jsonObject.put("module_code", stringBuffer.toString());
		
		//	Return the JSON object with the css code
		return(jsonObject);
	}
}
