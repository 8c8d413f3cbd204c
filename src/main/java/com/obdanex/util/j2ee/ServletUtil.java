package com.obdanex.util.j2ee;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes replies to the client.
 */
public final class ServletUtil
{
	/**
	 * Readies the response for a JSON reply in UTF-8 and returns the writer the reply goes to.
	 */
	public static PrintWriter javascriptResponse(HttpServletResponse response) throws IOException
	{
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		
		return(response.getWriter());
	}
	
	public static void postToClient(PrintWriter writer, String reply)
	{
		writer.print(reply);
		writer.flush();
	}
}
