package com.obdanex.configurations.serviceToServiceConfiguration;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an permission object.
 */
public class PermissionObject
{
	private String permissionKey = "";
	private Boolean permissionEnabled = false;

	/**
	 * @return the permissionKey
	 */
	public String getPermissionKey()
	{
		return permissionKey;
	}

	/**
	 * @param permissionKey the permissionKey to set
	 */
	public void setPermissionKey(String permissionKey)
	{
		this.permissionKey = permissionKey;
	}

	/**
	 * @return the permissionEnabled
	 */
	public Boolean getPermissionEnabled()
	{
		return permissionEnabled;
	}

	/**
	 * @param permissionEnabled the permissionEnabled to set
	 */
	public void setPermissionEnabled(Boolean permissionEnabled)
	{
		this.permissionEnabled = permissionEnabled;
	}
	
	/**
	 * Parses the permissions
	 * @param theElement
	 * @throws JDOMException
	 */
	public void parse(Element theElement) throws JDOMException
	{
		// A missing key attribute leaves the key null.
		this.permissionKey = theElement.getAttributeValue("key");
		// The element's text is not trimmed. "true" gives true, but " true ", "yes" or an empty
		// element all give false.
		this.permissionEnabled = Boolean.parseBoolean(theElement.getText());
	}
	
	/**
	 * Return the permission object as JSON.
	 * @return JSONObject
	 * @throws JSONException
	 */
    public JSONObject toJSON() throws JSONException
    {
		JSONObject permissionObject = new JSONObject();
		permissionObject.put("permission_key", this.permissionKey);
		permissionObject.put("permission_enabled", this.permissionEnabled);		
			
		return permissionObject;
    }	
	
}
