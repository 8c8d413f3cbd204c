package com.obdanex.configurations.applicationConfiguration;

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
 * One application element from the configuration: its attributes, the enabled module groups keyed
 * by OS name, its adapter IDs and its supported MIME types.
 */
public class ApplicationObject
{
	//	The service application XML object contains the application start attribute
	private String applicationID = "";
	private String applicationStart = "";
	private String applicationName = "";
	private String applicationIcon16 = "";
	private String applicationIcon32 = "";
	private String applicationIcon48 = "";
	private String applicationIcon72 = "";
	private String applicationType = "";
	private String applicationHierarchy = "";
	private String applicationVersion = "";
	
	/**
	 * These defaults hold only for objects that are never parsed, because parse overwrites every
	 * flag.
	 */
	private boolean applicationDebug = true;
	private boolean applicationModal = false;
	private boolean applicationAdmin = false;
	private boolean applicationSingleInstance = true;
	private boolean applicationMenuShortcut = false;
	private boolean applicationTaskShortcut = false;
	private boolean applicationDesktopShortcut = false;
	
	private HashMap<String, ApplicationModuleGroups> moduleObjectList = new HashMap<String, ApplicationModuleGroups>();
	private ArrayList<String> adapterAccessList = new ArrayList<String>();
	private ArrayList<ApplicationMIMETypeObject> supportedMimetypeList = new ArrayList<ApplicationMIMETypeObject>();
	
	public ApplicationObject()
	{
		//	Constructor for the application object	
	}
	
	//	Getter and Setters	
	public String getApplicationID()
	{
		return(applicationID);
	}
	
	public void setApplicationID(String applicationID)
	{
		this.applicationID = applicationID;
	}
	
	public String getApplicationStart()
	{
		return(applicationStart);
	}
	
	public void setApplicationStart(String applicationStart)
	{
		this.applicationStart = applicationStart;
	}
	
	public boolean isApplicationDebug()
	{
		return(applicationDebug);
	}
	
	public void setApplicationDebug(boolean applicationDebug)
	{
		this.applicationDebug = applicationDebug;
	}	
	
	public String getApplicationName()
	{
		return(applicationName);
	}
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getApplicationIcon16()
	{
		return(applicationIcon16);
	}
	
	public void setApplicationIcon16(String applicationIcon16)
	{
		this.applicationIcon16 = applicationIcon16;
	}	
	
	public String getApplicationIcon32()
	{
		return(applicationIcon32);
	}
	
	public void setApplicationIcon32(String applicationIcon32)
	{
		this.applicationIcon32 = applicationIcon32;
	}
	
	public String getApplicationIcon48()
	{
		return(applicationIcon48);
	}
	
	public void setApplicationIcon48(String applicationIcon48)
	{
		this.applicationIcon48 = applicationIcon48;
	}
	
	public String getApplicationIcon72()
	{
		return(applicationIcon72);
	}
	
	public void setApplicationIcon72(String applicationIcon72)
	{
		this.applicationIcon72 = applicationIcon72;
	}	
	
	public String getApplicationType()
	{
		return(applicationType);
	}
	
	public void setApplicationType(String applicationType)
	{
		this.applicationType = applicationType;
	}	
	
	public String getApplicationHierarchy()
	{
		return(applicationHierarchy);
	}
	
	public void setApplicationHierarchy(String applicationHierarchy)
	{
		this.applicationHierarchy = applicationHierarchy;
	}
	
	public boolean isApplicationModal()
	{
		return(applicationModal);
	}

	public void setApplicationModal(boolean applicationModal)
	{
		this.applicationModal = applicationModal;
	}
	
	public boolean isApplicationAdmin()
	{
		return(applicationAdmin);
	}

	public void setApplicationAdmin(boolean applicationAdmin)
	{
		this.applicationAdmin = applicationAdmin;
	}	
	
	public boolean isApplicationSingleInstance()
	{
		return(applicationSingleInstance);
	}

	public void setApplicationSingleInstance(boolean applicationSingleInstance)
	{
		this.applicationSingleInstance = applicationSingleInstance;
	}
	
	public String getApplicationVersion()
	{
		return(applicationVersion);
	}

	public void setApplicationVersion(String applicationVersion)
	{
		this.applicationVersion = applicationVersion;
	}

	public boolean isApplicationMenuShortcut()
	{
		return(applicationMenuShortcut);
	}

	public void setApplicationMenuShortcut(boolean applicationMenuShortcut)
	{
		this.applicationMenuShortcut = applicationMenuShortcut;
	}

	public boolean isApplicationTaskShortcut()
	{
		return(applicationTaskShortcut);
	}

	public void setApplicationTaskShortcut(boolean applicationTaskShortcut)
	{
		this.applicationTaskShortcut = applicationTaskShortcut;
	}

	public boolean isApplicationDesktopShortcut()
	{
		return(applicationDesktopShortcut);
	}

	public void setApplicationDesktopShortcut(boolean applicationDesktopShortcut)
	{
		this.applicationDesktopShortcut = applicationDesktopShortcut;
	}		
	
	//	Reusable parsing and export functions for the configuration
	
	public void parse(Element element) throws JDOMException
	{
		//	Read the attributes from the xml element and place them in the properties
		applicationID = element.getAttributeValue("application_id");
		// Each missing string attribute leaves its field null, replacing the empty default.
		applicationStart = element.getAttributeValue("application_start");
		// getAttributeValue gives null for a missing attribute, and parseBoolean(null) is false.
		// So a missing debug or single_instance ends up false despite the true field defaults.
		applicationDebug = Boolean.parseBoolean(element.getAttributeValue("debug"));
		applicationSingleInstance = Boolean.parseBoolean(element.getAttributeValue("single_instance"));
		applicationName = element.getAttributeValue("application_display_name");
		applicationIcon16 = element.getAttributeValue("icon_16");
		applicationIcon32 = element.getAttributeValue("icon_32");
		applicationIcon48 = element.getAttributeValue("icon_48");
		applicationIcon72 = element.getAttributeValue("icon_72");
		applicationType = element.getAttributeValue("type");
		applicationHierarchy = element.getAttributeValue("hierarchy");
		applicationModal = Boolean.parseBoolean(element.getAttributeValue("modal"));
		applicationAdmin = Boolean.parseBoolean(element.getAttributeValue("admin"));
		applicationVersion = element.getAttributeValue("version");
		applicationMenuShortcut = Boolean.parseBoolean(element.getAttributeValue("menu_shortcut"));
		applicationTaskShortcut = Boolean.parseBoolean(element.getAttributeValue("task_shortcut"));
		applicationDesktopShortcut = Boolean.parseBoolean(element.getAttributeValue("desktop_shortcut"));	
		
		//	Clear out and previous module lists because we are going to re-parse them
		moduleObjectList.clear();
		// Clearing all three lists lets parse run again on the same object. Otherwise entries from
		// the previous element would remain.
		adapterAccessList.clear();		
		supportedMimetypeList.clear();
		
		//	Read in the modules from this particular application
		XPath xPath = XPath.newInstance("module");
		// The path is relative to the application element, so only its direct module children
		// match.
		List<Element> elementsList = xPath.selectNodes(element);
		
		//	Loop all the elements and place them in to ApplicationModuleGroups
		Iterator<Element> iterator = elementsList.iterator();
		while(iterator.hasNext())
		{
			//	Instantiate a temp reference to an ApplicationModuleGroups and another to the current module element
			ApplicationModuleGroups moduleGroupObject;
			Element currentElement = iterator.next();			
			
			//	Only parse this module if it is enabled and add to the moduleList object
			if(Boolean.parseBoolean(currentElement.getAttributeValue("enabled")))
			{
				//	Instantiate and parse the appliaciton module group in to a moduleGroupObject
				moduleGroupObject = new ApplicationModuleGroups();
				// Only module elements with enabled="true" are kept. For any other OS name,
				// getModules and the load methods find no group. Two enabled modules with the same
				// os_name keep the last one.
				moduleGroupObject.parse(currentElement);
				
				//	Add the moduleGroupObject to the list of module groups, keyed by os name
				moduleObjectList.put(currentElement.getAttributeValue("os_name"), moduleGroupObject);
			}
		}
		
		//	Clear the elementsList before it is reused to list the service adapters
		elementsList.clear();
		
		//	Query service applications for any service adapters in use, they are optional
		xPath = XPath.newInstance("service_adapters/service_adapter");
		// Adapters are optional: with no service_adapters element the list stays empty.
		elementsList = xPath.selectNodes(element);
		
		//	Loop all the elements and place them in to the adapterAccessList
		iterator = elementsList.iterator();
		// Adapter IDs keep document order and any duplicates, since they go into a list.
		while(iterator.hasNext())
		{
			//	Instantiate a temp reference to the current service adapter element
			Element currentElement = iterator.next();
			
			//	Add the service adapter id to the adapterAccessList
			adapterAccessList.add(currentElement.getAttributeValue("adapter_id"));
		}
		
		//	Query service applications for any supported MIME types
		elementsList.clear();
		
		xPath = XPath.newInstance("supported_mimetypes/mimetype");
		// MIME types also keep document order, and nothing stops two entries with the same type.
		elementsList = xPath.selectNodes(element);
		
		//	Loop all the elements and place them in to the supportedMimetypeList because these define the mime types
		iterator = elementsList.iterator();
		while(iterator.hasNext())
		{
			//	Instantiate a temp reference to the current mime type element
			Element currentElement = iterator.next();
			ApplicationMIMETypeObject mimeTypeObject;
			
			//	Create and add the ApplicationMIMETypeObject to the supportedMimetypeList
			mimeTypeObject = new ApplicationMIMETypeObject();
			mimeTypeObject.setSupportedMimetype(currentElement.getAttributeValue("type"));

			//	Check to see if this is a default mimetype
			if(currentElement.getAttribute("default") != null)
			{
				// The attribute is present, so its text decides. Anything other than "true",
				// ignoring case, gives false.
				mimeTypeObject.setDefault(Boolean.parseBoolean(currentElement.getAttributeValue("default")));
			}
			else
			{
				mimeTypeObject.setDefault(false);
			}
			
			//	Add the service mime type object to the supportedMimetypeList
			supportedMimetypeList.add(mimeTypeObject);			
		}
		
	}
	
	/**
	 * The adapter and MIME type arrays keep document order. Module groups are not exported here.
	 */
	public JSONObject toJSON() throws JSONException
	{
		//	Add the applicaiton service adapters to the application JSON object
		JSONArray jsonAdapterArray = new JSONArray();
		for(int iIndex = 0; iIndex < adapterAccessList.size(); iIndex++)
		{
			//	Add the service adapter id to the JSON array
			jsonAdapterArray.put(adapterAccessList.get(iIndex));
		}
		
		//	Add the applicaiton service mime types to the application JSON object
		JSONArray jsonMimetypeArray = new JSONArray();
		Iterator<ApplicationMIMETypeObject> iterator = supportedMimetypeList.iterator();
		while(iterator.hasNext())
		{
			//	Add the mime type to the JSON array
			ApplicationMIMETypeObject applicationMimetypeObject = iterator.next();
			jsonMimetypeArray.put(applicationMimetypeObject.toJSON());
		}
		
		//	Create a json object that contains the application data
		JSONObject jsonObject = new JSONObject();
		// JSONObject.put with a null value removes the key, so attributes missing from the XML are
		// absent from the output rather than empty.
		jsonObject.put("application_id", applicationID);
		jsonObject.put("application_start", applicationStart);
		jsonObject.put("application_debug", applicationDebug);
		jsonObject.put("application_display_name", applicationName);
		jsonObject.put("icon_16", applicationIcon16);
		jsonObject.put("icon_32", applicationIcon32);
		jsonObject.put("icon_48", applicationIcon48);
		jsonObject.put("icon_72", applicationIcon72);
		jsonObject.put("type", applicationType);
		jsonObject.put("hierarchy", applicationHierarchy);
		jsonObject.put("modal", applicationModal);
		jsonObject.put("admin", applicationAdmin);
		jsonObject.put("single_instance", applicationSingleInstance);
		jsonObject.put("version", applicationVersion);
		jsonObject.put("menu_shortcut", applicationMenuShortcut);
		jsonObject.put("task_shortcut", applicationTaskShortcut);
		jsonObject.put("desktop_shortcut", applicationDesktopShortcut);
		jsonObject.put("service_adapters", jsonAdapterArray);
		jsonObject.put("supported_mimetypes", jsonMimetypeArray);
		
		//	Return the JSON object with the serviceApplication data in it
		return(jsonObject);
	}	
	
	//	Public method that returns the JSON object for the construct application object without adapters and mime types
	public JSONObject toConstructJSON() throws JSONException
	{
		//	Create a json object with the application attributes only
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("application_id", applicationID);
		jsonObject.put("application_start", applicationStart);
		jsonObject.put("application_debug", applicationDebug);
		jsonObject.put("application_display_name", applicationName);
		jsonObject.put("icon_16", applicationIcon16);
		jsonObject.put("icon_32", applicationIcon32);
		jsonObject.put("icon_48", applicationIcon48);
		jsonObject.put("icon_72", applicationIcon72);
		jsonObject.put("type", applicationType);
		jsonObject.put("hierarchy", applicationHierarchy);
		jsonObject.put("modal", applicationModal);
		jsonObject.put("admin", applicationAdmin);
		jsonObject.put("single_instance", applicationSingleInstance);
		jsonObject.put("version", applicationVersion);
		jsonObject.put("menu_shortcut", applicationMenuShortcut);
		jsonObject.put("task_shortcut", applicationTaskShortcut);
		jsonObject.put("desktop_shortcut", applicationDesktopShortcut);
		
		//	Return the JSON object with the serviceApplication data in it
		return(jsonObject);
	}	

	//	These methods are used to get modules, module data, api adapters
	public JSONObject getModules(String osName) throws JSONException
	{
		// An OS name with no enabled module group makes get return null, and this call then throws
		// NullPointerException.
		return(moduleObjectList.get(osName).getApplicationModuleIDs());
	}
	
	/**
	 * osName follows the same null rule as getModules. loadModuleCode returns null for an unknown
	 * moduleType or moduleID.
	 */
	public JSONObject getModuleCode(String osName, String moduleType, String moduleID) throws JSONException, IOException
	{
		//	Get a reference to the correct ApplicationModules object and return the JSON that contains the requested module code (js or css)
		return(moduleObjectList.get(osName).loadModuleCode(moduleType, moduleID));
	}
	
	public ArrayList<String> getServiceAdapters() throws JSONException
	{
		// Returns the stored list itself, so changes made by the caller show up in this object and
		// in toJSON.
		return(adapterAccessList);
	}
	
	public boolean isMimetypeSupported(String mimetype) throws JSONException
	{
		//	Loop through the supported frame mime types
		Iterator<ApplicationMIMETypeObject> iterator = supportedMimetypeList.iterator();
		while(iterator.hasNext())
		{
			//	Check whether this mime type matches
			ApplicationMIMETypeObject applicationMimetypeObject = iterator.next();
			// This is an exact, case-sensitive match on the whole type string, with no parameters
			// or wildcards.
			if(applicationMimetypeObject.getSupportedMimetype().equals(mimetype))
			{
				return(true);
			}
		}
		
		return(false);
	}

	public boolean isMimetypeDefault(String mimetype) throws JSONException
	{
		//	Loop through the supported frame mime types
		Iterator<ApplicationMIMETypeObject> iterator = supportedMimetypeList.iterator();
		while(iterator.hasNext())
		{
			//	Return the default flag of the first matching mime type
			ApplicationMIMETypeObject applicationMimetypeObject = iterator.next();
			if(applicationMimetypeObject.getSupportedMimetype().equals(mimetype))
			{
				// When a type is listed twice, only the first entry's default flag counts.
				return(applicationMimetypeObject.isDefault());
			}
		}
		
		// An unlisted type counts as not default.
		return(false);
	}
	
	public JSONArray getApplicationMimeTypes() throws JSONException
	{
		//	Add the applicaiton service mime types to the JSON array
		JSONArray jsonArray = new JSONArray();
		Iterator<ApplicationMIMETypeObject> iterator = supportedMimetypeList.iterator();
		while(iterator.hasNext())
		{
			//	Add the mime type to the JSON array
			ApplicationMIMETypeObject applicationMimetypeObject = iterator.next();
			jsonArray.put(applicationMimetypeObject.toJSON());
		}
		
		//	Return the array of supported mime types
		return(jsonArray);
	}
	
	//	This is the method for when the application bundles itself (and loads the script bundle and the styles bundle)
	public JSONObject getApplicationSource(String osName) throws Exception, IOException
	{
		//	Get a reference to the correct ApplicationModules object and return the JSON that contains the bundled source code
		ApplicationModuleGroups applicationModule = moduleObjectList.get(osName);
		
		// osName follows the same null rule as getModules.
		return(applicationModule.loadModuleSourceCode());
	}
	
	public JSONObject getApplicationCSS(String osName) throws Exception, IOException
	{
		//	Get a reference to the correct ApplicationModules object and return the JSON that contains the bundled css code
		ApplicationModuleGroups applicationModule = moduleObjectList.get(osName);
		
		// osName follows the same null rule as getModules. All CSS modules of the group come back
		// as one string.
		return(applicationModule.loadModuleCSSCode());
	}	

}
