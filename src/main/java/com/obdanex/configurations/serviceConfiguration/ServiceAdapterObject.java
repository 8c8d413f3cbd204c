/*
 * Holds one service adapter's settings, filled from a service_adapter XML element by parse and
 * written back out by toJSON, with setters for changing them in code. XML attribute names differ
 * from the JSON keys: for example, display_name becomes adapter_displayname and
 * adapter_config_file becomes adapter_configuration.
 */
package com.obdanex.configurations.serviceConfiguration;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAdapterObject
{
	private String adapterID = "";
	private String adapterDisplayName = "";
	private String adapterPath = "";
	private String adapterClassName = "";
	/**
	 * Stays empty unless the element names an adapter_config_file, and toJSON writes it only when
	 * it is non-empty.
	 */
	private String adapterAdditionalConfig = "";
	private String adapterIcon = "";
	/**
	 * A Boolean wrapper, but parse always gives it a non-null value, because parseBoolean never
	 * returns null.
	 */
	private Boolean adapterActive = false;
	private String adapterVersion = "";
	private String adapterDescription = "";
	
	/**
	 * @return the adapterClassName
	 */
	public String getAdapterClassName()
	{
		return adapterClassName;
	}
	
	/**
	 * @param adapterClassName the adapterClassName to set
	 */
	public void setAdapterClassName(String adapterClassName)
	{
		this.adapterClassName = adapterClassName;
	}
	
	/**
	 * @return the adapterIcon
	 */
	public String getAdapterIcon()
	{
		return adapterIcon;
	}
	
	/**
	 * @param adapterIcon the adapterIcon to set
	 */
	public void setAdapterIcon(String adapterIcon)
	{
		this.adapterIcon = adapterIcon;
	}
	
	/**
	 * @return the adapterActive
	 */
	public Boolean getAdapterActive()
	{
		return adapterActive;
	}
	
	/**
	 * @param adapterActive the adapterActive to set
	 */
	public void setAdapterActive(Boolean adapterActive)
	{
		this.adapterActive = adapterActive;
	}
	
	/**
	 * @return the adapterID
	 */
	public String getAdapterID()
	{
		return adapterID;
	}
	
	/**
	 * @param adapterID the adapterID to set
	 */
	public void setAdapterID(String adapterID)
	{
		this.adapterID = adapterID;
	}
	
	/**
	 * @return the adapterDisplayName
	 */
	public String getAdapterDisplayName()
	{
		return adapterDisplayName;
	}
	
	/**
	 * @param adapterDisplayName the adapterDisplayName to set
	 */
	public void setAdapterDisplayName(String adapterDisplayName)
	{
		this.adapterDisplayName = adapterDisplayName;
	}
	
	/**
	 * @return the adapterPath
	 */
	public String getAdapterPath()
	{
		return adapterPath;
	}
	
	/**
	 * @param adapterPath the adapterPath to set
	 */
	public void setAdapterPath(String adapterPath)
	{
		this.adapterPath = adapterPath;
	}
	
	/**
	 * @return the adapterVersion
	 */
	public String getAdapterVersion()
	{
		return adapterVersion;
	}
	
	/**
	 * @param adapterVersion the adapterVersion to set
	 */
	public void setAdapterVersion(String adapterVersion)
	{
		this.adapterVersion = adapterVersion;
	}
	
	/**
	 * @return the adapterDescription
	 */
	public String getAdapterDescription()
	{
		return adapterDescription;
	}
	
	/**
	 * @param adapterDescription the adapterDescription to set
	 */
	public void setAdapterDescription(String adapterDescription)
	{
		this.adapterDescription = adapterDescription;
	}
	
	/**
	 * @return the adapterAdditionalConfig
	 */
	public String getAdapterAdditionalConfig()
	{
		return adapterAdditionalConfig;
	}
	
	/**
	 * @param adapterAdditionalConfig the adapterAdditionalConfig to set
	 */
	public void setAdapterAdditionalConfig(String adapterAdditionalConfig)
	{
		this.adapterAdditionalConfig = adapterAdditionalConfig;
	}

	/**
	 * Each attribute missing from the element sets its field to null in place of the empty
	 * default, and org.json's put with a null value leaves that key out of the JSON.
	 */
	public void parse(Element theAdapterElement) throws JDOMException
	{
		// Read the adapter attributes.
		this.adapterID = theAdapterElement.getAttributeValue("id");
		this.adapterDisplayName = theAdapterElement.getAttributeValue("display_name");
		this.adapterPath = theAdapterElement.getAttributeValue("adapter_path");
		this.adapterClassName = theAdapterElement.getAttributeValue("adapter_classname");
		this.adapterIcon = theAdapterElement.getAttributeValue("icon");
		// Only the text "true", ignoring case, gives true, so a missing attribute or a value such
		// as "yes" or "1" leaves the adapter inactive.
		this.adapterActive = Boolean.parseBoolean(theAdapterElement.getAttributeValue("active"));
		this.adapterVersion  = theAdapterElement.getAttributeValue("version");
		this.adapterDescription = theAdapterElement.getAttributeValue("description");
		
		// Unlike the other attributes, a missing adapter_config_file keeps the current value
		// rather than null, so the length check in toJSON has a string to test.
		if (theAdapterElement.getAttributeValue("adapter_config_file") != null)
		{
			this.adapterAdditionalConfig = theAdapterElement.getAttributeValue("adapter_config_file");
		}
	}
	
    public JSONObject toJSON() throws JSONException
    {
		JSONObject adapterJSONObject = new JSONObject();
		adapterJSONObject.put("adapter_id", this.adapterID);
		adapterJSONObject.put("adapter_displayname", this.adapterDisplayName);
		adapterJSONObject.put("adapter_path", this.adapterPath);
		adapterJSONObject.put("adapter_classname", this.adapterClassName);
		// Written as a JSON boolean, not as the attribute's text.
		adapterJSONObject.put("adapter_active", this.adapterActive);
		adapterJSONObject.put("adapter_icon", this.adapterIcon);
		adapterJSONObject.put("adapter_version", this.adapterVersion);
		adapterJSONObject.put("adapter_description", this.adapterDescription);
		
		// The key is left out entirely when no config file was given, so readers of this JSON must
		// treat adapter_configuration as optional.
		if (this.adapterAdditionalConfig.length() > 0)
		{
			adapterJSONObject.put("adapter_configuration", this.adapterAdditionalConfig);
		}
			
		return adapterJSONObject;
    }
}
