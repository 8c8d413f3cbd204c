package com.obdanex.configurations.serviceToServiceConfiguration;

import org.json.JSONObject;

/**
 * This class represents a connection definition object.
 */
public class ServiceMessagingDefinition
{
	/**
	 * Fields stay null or zero until their setters are called. Nothing in this class reads them
	 * from XML.
	 */
	private String serviceServerID;
	private String serviceIdentificationKey;
	private String serviceServerURL;
	private int connectionRetryCount;
	private int connectionTimeout;
	private int dataTimeout;	
	private String serviceNotificationAction;
	private String serviceAdministrationAction;
	
	/**
	 * @return the serviceIdentificationKey
	 */
	public String getServiceIdentificationKey()
	{
		return serviceIdentificationKey;
	}

	
	/**
	 * @param fusionIdentificationKey the serviceIdentificationKey to set
	 */
	public void setServiceIdentificationKey(String fusionIdentificationKey)
	{
		this.serviceIdentificationKey = fusionIdentificationKey;
	}
	
	/**
	 * @return the serviceURL
	 */
	public String getServiceURL()
	{
		// This is the same value toJSON sends as service_url.
		return serviceServerURL;
	}

	/**
	 * @param aServiceServerURL the serviceURL to set
	 */
	public void setServiceURL(String aServiceServerURL)
	{
		this.serviceServerURL = aServiceServerURL;
	}

	/**
	 * @return the connectionTimeout
	 */
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * @param connectionTimeout the connectionTimeout to set
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * @return the dataTimeout
	 */
	public int getDataTimeout()
	{
		return dataTimeout;
	}

	/**
	 * @param dataTimeout the dataTimeout to set
	 */
	public void setDataTimeout(int dataTimeout)
	{
		this.dataTimeout = dataTimeout;
	}

	/**
	 * @return the connectionRetryCount
	 */
	public int getConnectionRetryCount()
	{
		return connectionRetryCount;
	}

	/**
	 * @param connectionRetryCount the connectionRetryCount to set
	 */
	public void setConnectionRetryCount(int connectionRetryCount)
	{
		this.connectionRetryCount = connectionRetryCount;
	}
	
	/**
	 * @return the serviceNotificationAction
	 */
	public String getServiceNotificationAction()
	{
		return serviceNotificationAction;
	}

	/**
	 * @param serviceNotificationAction the serviceNotificationAction to set
	 */
	public void setServiceNotificationAction(String serviceNotificationAction)
	{
		this.serviceNotificationAction = serviceNotificationAction;
	}

	/**
	 * @return the serviceAdministrationAction
	 */
	public String getServiceAdministrationAction()
	{
		return serviceAdministrationAction;
	}

	/**
	 * @param serviceAdministrationAction the serviceAdministrationAction to set
	 */
	public void setServiceAdministrationAction(String serviceAdministrationAction)
	{
		this.serviceAdministrationAction = serviceAdministrationAction;
	}
	
	/**
	 * @return the serviceServerID
	 */
	public String getServiceServerID()
	{
		return serviceServerID;
	}

	/**
	 * @param fusionServerID the serviceServerID to set
	 */
	public void setServiceServerID(String fusionServerID)
	{
		this.serviceServerID = fusionServerID;
	}

	/**
	 * Only the URL, retry count and two timeouts go into the JSON. The server id, identification
	 * key and both actions are left out. The data timeout is sent under the key
	 * service_socket_timeout. A null URL leaves out service_url, because org.json's put removes a
	 * key given null.
	 */
	public JSONObject toJSON() throws Exception
	{
		JSONObject thisObject = new JSONObject();
	
		thisObject.put("service_url", this.serviceServerURL);
		thisObject.put("service_connection_retry", this.connectionRetryCount);
		thisObject.put("service_connection_timeout", this.connectionTimeout);
		thisObject.put("service_socket_timeout", this.dataTimeout);
	
		return thisObject;		
	}
}
