package com.obdanex.util.j2ee;

/**
 * The reply body for a JSON text: the text itself, sent as it is.
 */
public final class JSONResponse
{
	public static String buildResponse(String jsonText)
	{
		return(jsonText);
	}
}
