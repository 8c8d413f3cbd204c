package com.obdanex.configurations.applicationConfiguration;

import com.obdanex.encryption.EncryptDecrypt;
import com.obdanex.util.JavaScriptCompress;
import com.obdanex.util.xml.XMLUtil;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an CSS Module Object.
 */
public class CSSModuleObject extends LoadableModule
{
	/**
	 * Each instance gets its own id when it is constructed. parse never sets it, so the id does
	 * not come from the XML.
	 */
	private String moduleID = EncryptDecrypt.generateHMAC_SHA256Key();
	private String moduleThemeName = "";	
	private String moduleVersion = "";
	private String moduleFileName = "";
	/**
	 * Defaults to true, so a module with no debug attribute is sent uncompressed.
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
	 * Returns the theme name.
	 * @return String
	 */
	public String getThemeName()
	{
		return moduleThemeName;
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
	 * Returns whether the module is in debug mode.
	 * @return boolean
	 */
	public boolean isModuleDebug()
	{
		return moduleDebug;
	}
	
	/**
	 * theme_name and version are copied as they are, so an absent attribute sets that field to
	 * null instead of the empty default. The file name is the element's full text content,
	 * untrimmed.
	 */
	public void parse(Element theElement) throws JDOMException
	{		
		XMLUtil.prettyElementString(theElement);
		
		// Get the theme name.
		this.moduleThemeName = theElement.getAttributeValue("theme_name");
				
		// Get the module version.
		this.moduleVersion = theElement.getAttributeValue("version");

		// Get the module file name
		this.moduleFileName = theElement.getValue();
		
		/// Is module in debug mode?
		if (theElement.getAttributeValue("debug") != null)
		{
			// Boolean.parseBoolean gives true only for "true" in any case. Any other value, such
			// as "yes" or "1", gives false.
			this.moduleDebug = Boolean.parseBoolean(theElement.getAttributeValue("debug"));
		}

	}	
	
	/**
	 * Compresses the module's code as CSS. The code comes back as it is if that fails.
	 * @param aModuleCode
	 */
	@Override
	protected String compress(String aModuleCode)
	{
		try
		{
			return JavaScriptCompress.CSSCompress(aModuleCode);
		}
		catch (Exception ex)
		{
			return aModuleCode;
		}
	}
	
	public JSONObject toJSON() throws JSONException
	{
		JSONObject moduleObject = new JSONObject();
		moduleObject.put("module_id", this.moduleID);
		moduleObject.put("module_theme_name", this.moduleThemeName);
		moduleObject.put("module_file_name", this.moduleFileName);
		moduleObject.put("module_version", this.moduleVersion);
		moduleObject.put("module_debug", this.moduleDebug);
				
		return moduleObject;
	}
	
	/**
	 * True for any non-empty file name, including one made only of whitespace.
	 */
	public boolean hasModuleCode()
	{
		if (this.moduleFileName.length() > 0)
				return true;
		else
		  	return false;
	}


}
