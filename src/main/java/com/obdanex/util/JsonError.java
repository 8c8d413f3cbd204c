package com.obdanex.util;

import com.obdanex.ServiceConstants;

import org.json.JSONObject;

/**
 * Builds the error reply as JSON text: the FAILED status, the error code and the reason.
 */
public final class JsonError
{
	public static String LoadError(String errorCode, String errorReason)
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.FAILED);
		jsonObject.put("error_code", errorCode);
		jsonObject.put(ServiceConstants.ERROR_REASON, errorReason);
		
		return(jsonObject.toString());
	}
}
