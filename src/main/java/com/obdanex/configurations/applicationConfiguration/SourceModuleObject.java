package com.obdanex.configurations.applicationConfiguration;

import com.obdanex.encryption.EncryptDecrypt;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a source object.
 *
 */
public class SourceModuleObject extends LoadableModule
{
	/**
	 * Generated per instance at construction. parse leaves it unchanged.
	 */
	private String moduleID = EncryptDecrypt.generateHMAC_SHA256Key();
	/**
	 * Stays false unless a main attribute is present and reads "true" in any case.
	 */
	private boolean moduleMain = false;
	private String moduleVersion = "";
	private String moduleFileName = "";
	/**
	 * Defaults to true, so without a debug attribute the source is sent uncompressed.
	 */
	private boolean moduleDebug = true;
	
	/**
	 * Returns the module id.
	 * @return String
	 */
	public String getModuleID()
	{
		return moduleID;
	}
	

	/**
	 * Returns the module main status.
	 * @return boolean
	 */
	public boolean isModuleMain()
	{
		return moduleMain;
	}

	/**
	 * Returns whether or not the module is in debug mode.
	 * @return boolean
	 */
	public boolean isModuleDebug()
	{
		return moduleDebug;
	}
	
	/**
	 * Returns the module version.
	 * @return String
	 */
	public String getModuleVersion()
	{
		return moduleVersion;
	}

	/**
	 * Returns the module file name.
	 * @return String
	 */
	public String getModuleFileName()
	{
		return moduleFileName;
	}

	/**
	 * Absent main and debug attributes keep their defaults. An absent version attribute sets the
	 * version to null.
	 */
	public void parse(Element theElement) throws JDOMException
	{
		// Get the main module status.
		if (theElement.getAttributeValue("main") != null)
		{
			this.moduleMain = Boolean.parseBoolean(theElement.getAttributeValue("main"));
		}

		// Get the debug status.
		if (theElement.getAttributeValue("debug") != null)
		{
			this.moduleDebug = Boolean.parseBoolean(theElement.getAttributeValue("debug"));
		}
		
		// This is the element's whole text content, untrimmed, so surrounding whitespace stays
		// part of the name.
		this.moduleFileName = theElement.getValue();
		
		// Get the module version.
		this.moduleVersion = theElement.getAttributeValue("version");		
	}	
	
	public JSONObject toJSON() throws JSONException
	{
		JSONObject moduleObject = new JSONObject();
		moduleObject.put("module_id", this.moduleID);
		moduleObject.put("module_main", this.moduleMain);
		moduleObject.put("module_debug", this.moduleDebug);
		moduleObject.put("module_file_name", this.moduleFileName);
		moduleObject.put("module_version", this.moduleVersion);
				
		return moduleObject;
	}
	
	/**
	 * True for any non-empty file name, even one of only whitespace.
	 */
	public boolean hasModuleCode()
	{
		if (this.moduleFileName.length() > 0)
				return true;
		else
		  	return false;
	}


}
