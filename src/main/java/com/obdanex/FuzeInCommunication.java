/*
 * Sends form-encoded POST requests to one configured FuzeIn URL and returns the reply body as
 * text. setFuzeInConnection must run first, because post opens its connection from fuzeInURL,
 * which is null until then. Each public request builds its body from formParameter pieces and
 * hands it to post. post retries failed connections and keeps the live one in openConnection, so
 * releaseConnection can disconnect it from another thread.
 */
package com.obdanex;

import com.obdanex.exceptions.ServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/*
Posts this service's requests to FuzeIn, form-encoded with the parameters a service reads itself
*/
public class FuzeInCommunication
{
	private URL fuzeInURL = null;
	private int dataTimeout = 0;
	private int connectionTimeout = 0;
	private int retryCount = 0;
	/**
	 * Volatile because releaseConnection is not synchronized and may read this while post, holding
	 * the lock, is using the connection.
	 */
	private volatile HttpURLConnection openConnection = null;
	
	public void setFuzeInConnection(String url, int dataTimeout, int connectionTimeout, int retryCount) throws Exception
	{
		this.fuzeInURL = new URL(url);
		this.dataTimeout = dataTimeout;
		this.connectionTimeout = connectionTimeout;
		this.retryCount = retryCount;
	}
	
	public String sendFuzeInRequest(String action, String identificationKey, JSONObject data) throws ServerException, IOException
	{
		// A null data object leaves the data parameter out of the body instead of sending the text
		// null.
		return(post(formParameter("action", action) + formParameter("identification_key", identificationKey) + formParameter("data", data == null ? null : data.toString())));
	}
	
	public String sendFuzeInRequest(String action, String identificationKey, String userID, String applicationID) throws ServerException, IOException
	{
		return(post(formParameter("action", action) + formParameter("identification_key", identificationKey) + formParameter("user_id", userID) + formParameter("application_id", applicationID)));
	}
	
	/*
	A message to another service, relayed by FuzeIn under the action services take messages with
	*/
	public String callService(String identificationKey, JSONObject data) throws ServerException, IOException
	{
		return(sendFuzeInRequest("notify_service", identificationKey, data));
	}
	
	public void releaseConnection()
	{
		HttpURLConnection connection = openConnection;
		
		if(connection != null)
		{
			connection.disconnect();
			openConnection = null;
		}
	}
	
	private static String formParameter(String name, String value)
	{
		// Each present parameter starts with '&', so action a and key k give
		// "&action=a&identification_key=k"; a null value adds nothing at all.
		return(value == null ? "" : "&" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
	}
	
	/*
	A connection that fails, on the way out or before FuzeIn's reply comes, is tried again up to
	retryCount times; a reply other than 200 is not
	*/
	private synchronized String post(String formParameters) throws ServerException, IOException
	{
		// Drops the '&' that formParameter put before the first parameter, so the body starts with
		// a name.
		byte[] body = formParameters.substring(1).getBytes(StandardCharsets.UTF_8);
		
		// The loop ends only by return or throw; with retryCount 2, attempts 0, 1 and 2 run, three
		// tries in all, before the last IOException is rethrown.
		for(int attempt = 0; ; attempt++)
		{
			HttpURLConnection connection = (HttpURLConnection)fuzeInURL.openConnection();
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(dataTimeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(body.length);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			openConnection = connection;
			
			try
			{
				try(OutputStream outputStream = connection.getOutputStream())
				{
					outputStream.write(body);
				}
				
				// ServerException is not an IOException, so a non-200 reply skips the catch below
				// and is never retried.
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					String status = connection.getResponseCode() + " " + connection.getResponseMessage();
					releaseConnection();
					throw new ServerException("FuzeIn replied " + status);
				}
				
				try(InputStream inputStream = connection.getInputStream())
				{
					return(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
				}
			}
			catch(IOException connectionFailure)
			{
				releaseConnection();
				
				if(attempt >= retryCount)
				{
					throw connectionFailure;
				}
			}
		}
	}
}
