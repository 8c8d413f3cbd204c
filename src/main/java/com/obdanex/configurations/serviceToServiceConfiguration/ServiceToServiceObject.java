package com.obdanex.configurations.serviceToServiceConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a server and its permissions.
 */
public class ServiceToServiceObject
{
	private String serverID = "";
	private Boolean serverActive = false;
	
	private ArrayList<PermissionObject> permissionsObjectList = new ArrayList<>();

	/**
	 * @return the serverID
	 */
	public String getServerID()
	{
		return serverID;
	}

	/**
	 * @param serverID the serverID to set
	 */
	public void setServerID(String serverID)
	{
		this.serverID = serverID;
	}

	/**
	 * @return the serverActive
	 */
	public Boolean getServerActive()
	{
		return serverActive;
	}

	/**
	 * @param serverActive the serverActive to set
	 */
	public void setServerActive(Boolean serverActive)
	{
		this.serverActive = serverActive;
	}

	
	/**
	 * Parses the permissions
	 * @param theElement
	 * @throws JDOMException
	 */
	public void parse(Element theElement) throws JDOMException
	{
		// A missing server_id attribute leaves the id null. The permission list is cleared below,
		// so parsing again replaces the permissions instead of appending to them.
		this.serverID = theElement.getAttributeValue("server_id");
		// A missing active attribute, or any value other than "true", marks the server inactive.
		this.serverActive = Boolean.parseBoolean(theElement.getAttributeValue("active"));
	
		// Add the permissions
		this.permissionsObjectList.clear();
		
		// Create an XPATH to the permissions.
		XPath xp = XPath.newInstance("permission");
		// The path is relative to this server element, so only its direct permission children are
		// selected.
		List<Element> permissionList = xp.selectNodes(theElement);
		
		// Loop through the permissions
		Iterator<Element> permissionIterator = permissionList.iterator();
		while (permissionIterator.hasNext())
		{
			Element permissionElement = permissionIterator.next();		
			PermissionObject permissionObject = new PermissionObject();
			permissionObject.parse(permissionElement);
			// The list keeps the order of the file, and toJSON emits the permissions in that
			// order.
			this.permissionsObjectList.add(permissionObject);
		}	
	}
	
	/**
	 * Return the server object as JSON.
	 * @return JSONObject
	 * @throws JSONException
	 */
    public JSONObject toJSON() throws JSONException
    {
		JSONArray permissionsJSONArray = new JSONArray();
		
		for (int iCt = 0; iCt < this.permissionsObjectList.size(); iCt++)
		{
			PermissionObject aPermissionObject = permissionsObjectList.get(iCt);
			
			permissionsJSONArray.put(aPermissionObject.toJSON());
		}
		
		JSONObject serverObject = new JSONObject();
		serverObject.put("server_id", this.serverID);
		serverObject.put("server_active", this.serverActive);
		serverObject.put("service_adapter_permissions", permissionsJSONArray);
		
		return serverObject;
    }	
    
    /**
     * Returns the permissions object list.
     * @return Properties
     */
    public Properties toProperties()
    {
    	// Maps each permission key to "true" or "false". A repeated key keeps the last value. A
    	// permission with no key makes setProperty throw NullPointerException, because Properties
    	// rejects null keys.
    	Properties adapterPermissionsProperties = new Properties();
    	
		for (int iCt = 0; iCt < this.permissionsObjectList.size(); iCt++)
		{
			PermissionObject aPermissionObject = permissionsObjectList.get(iCt);
			adapterPermissionsProperties.setProperty(aPermissionObject.getPermissionKey(), Boolean.toString(aPermissionObject.getPermissionEnabled()));
		}
    	
    	return adapterPermissionsProperties;
    }
}
