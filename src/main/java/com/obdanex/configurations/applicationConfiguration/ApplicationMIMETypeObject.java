package com.obdanex.configurations.applicationConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new object has an empty type and is not default until the setters run.
 */
public class ApplicationMIMETypeObject
{
	//	The application mime type object 
	private String supportedMimetype = "";
	private boolean isDefault = false;
	
	public ApplicationMIMETypeObject()
	{
		//	Constructor for the mimetype object	
	}
	
	//	Getter and Setters	
	public String getSupportedMimetype()
	{
		return(supportedMimetype);
	}
	
	public void setSupportedMimetype(String supportedMimetype)
	{
		this.supportedMimetype = supportedMimetype;
	}

	public boolean isDefault()
	{
		return(isDefault);
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}	
	
	//	Export function for the configuration
	
	public JSONObject toJSON() throws JSONException
	{
		//	Create a json object that contains the mime type data
		JSONObject jsonObject = new JSONObject();
		// The keys "mimetype" and "default" are the shape each entry takes inside
		// supported_mimetypes.
		jsonObject.put("mimetype", this.supportedMimetype);
		jsonObject.put("default", this.isDefault);
		
		//	Return the JSON object with the mime type data in it
		return(jsonObject);
	}
}
