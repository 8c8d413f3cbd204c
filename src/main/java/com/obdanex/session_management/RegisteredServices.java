/*
 * Holds a table of messaging definitions for other services, keyed by a communication key and
 * built from JSON parameters. addService fills a new definition and stores it, and the enumeration
 * and lookup methods read the table back. The table is static, so every caller shares it through
 * the singleton.
 */
package com.obdanex.session_management;

import com.obdanex.configurations.serviceToServiceConfiguration.ServiceMessagingDefinition;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>RegisteredServices</b>
 * <p>
 * Maintains a list of all local services known to this service. Each entry contains the necessary messaging data
 * to establish communications with the service.
 * 
 *
 */
public final class RegisteredServices {

  private static Hashtable<String, ServiceMessagingDefinition> serviceMessageObject =
      new Hashtable<String, ServiceMessagingDefinition>();

  // Singleton
  private RegisteredServices() {}

  private static class SingletonHolder {
    private static final RegisteredServices INSTANCE = new RegisteredServices();
  }

  public static RegisteredServices getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * All fields are read before the put, so a missing key or a non-integer value throws
   * JSONException and leaves the table unchanged; an existing key is replaced.
   */
  public void addService(String registeredServiceCommKey, JSONObject communicationParameters)
      throws JSONException {
    ServiceMessagingDefinition serviceMessagingObject = new ServiceMessagingDefinition();
    serviceMessagingObject.setServiceServerID(communicationParameters.getString("server_id"));
    // The URL joins address, name and interface with slashes; for example, host, svc and api give
    // host/svc/api.
    serviceMessagingObject.setServiceURL(communicationParameters.getString("server_ip_address") + "/"
        + communicationParameters.getString("server_name") + "/"
        + communicationParameters.getString("server_interface"));
    serviceMessagingObject.setConnectionTimeout(communicationParameters.getInt("server_connection_timeout"));
    serviceMessagingObject.setConnectionRetryCount(communicationParameters.getInt("server_retry_count"));
    serviceMessagingObject.setDataTimeout(communicationParameters.getInt("server_data_timeout"));
    serviceMessagingObject.setServiceIdentificationKey(communicationParameters.getString("service_messaging_key"));
    serviceMessagingObject.setServiceNotificationAction(communicationParameters.getString("service_notification_action"));
   
    serviceMessageObject.put(registeredServiceCommKey, serviceMessagingObject);
  }
  
  public Enumeration<ServiceMessagingDefinition> getServiceMessagingObjects() {
    return serviceMessageObject.elements();
  }
  
  /**
   * Returns null when nothing is registered under the key.
   */
  public ServiceMessagingDefinition getServiceObject(String serviceMetadataIdentifier) {
    return serviceMessageObject.get(serviceMetadataIdentifier);
  }
}
