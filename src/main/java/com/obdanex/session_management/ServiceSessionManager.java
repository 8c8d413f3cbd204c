/*
 * Builds and holds two messaging definitions from one registration payload: one for reaching
 * FuzeIn, read from "fuzein_connection", and one describing this service, read from
 * "service_connection". Both are static fields read back through the getters, which return null
 * until registerToFuzeIn has run. getThisServiceObject_JSON turns the second definition into JSON.
 */
package com.obdanex.session_management;

import com.obdanex.configurations.serviceToServiceConfiguration.ServiceMessagingDefinition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ServiceSessionManager</b>
 * <p>
 * Represents the communications properties necessary to communicate with FusionIn. This information contained
 * in notification and session endpoints.
 * 
 */
public final class ServiceSessionManager {

  private static ServiceMessagingDefinition fuzeInMessagingObject = null;
  private static ServiceMessagingDefinition thisServiceObject = null;
  private ServiceSessionManager() {
  }

  private static class SingletonHolder {
    private static final ServiceSessionManager INSTANCE = new ServiceSessionManager();
  }
  
  public static ServiceSessionManager getInstance() {
    return SingletonHolder.INSTANCE;
  }

  public void registerToFuzeIn(JSONObject registrationData) throws JSONException {
    // Each definition is replaced before its fields are read, so a missing key throws
    // JSONException and leaves a partly filled new object in place.
    fuzeInMessagingObject = new ServiceMessagingDefinition();
    fuzeInMessagingObject
    .setServiceIdentificationKey(registrationData.getJSONObject("fuzein_connection").getString("service_messaging_key"));
    fuzeInMessagingObject.setServiceURL(registrationData.getJSONObject("fuzein_connection").getString("service_url"));
    fuzeInMessagingObject
        .setConnectionTimeout(registrationData.getJSONObject("fuzein_connection").getInt("service_connection_timeout"));
    fuzeInMessagingObject
        .setConnectionRetryCount(registrationData.getJSONObject("fuzein_connection").getInt("service_connection_retry"));
    fuzeInMessagingObject.setDataTimeout(registrationData.getJSONObject("fuzein_connection").getInt("service_socket_timeout"));
    
    thisServiceObject = new ServiceMessagingDefinition();
    // Takes the service key from CommonData at call time, so that key must be set before
    // registration; the service's own messaging key goes into the server ID instead.
    thisServiceObject.setServiceIdentificationKey(CommonData.getInstance().getServiceKey());
    thisServiceObject
        .setServiceServerID(registrationData.getJSONObject("service_connection").getString("service_messaging_key"));
    thisServiceObject.setServiceURL(registrationData.getJSONObject("service_connection").getString("service_url"));
    thisServiceObject.setConnectionTimeout(
        registrationData.getJSONObject("service_connection").getInt("service_connection_timeout"));
    thisServiceObject.setConnectionRetryCount(
        registrationData.getJSONObject("service_connection").getInt("service_connection_retry"));
    thisServiceObject.setDataTimeout(
        registrationData.getJSONObject("service_connection").getInt("service_socket_timeout"));
  }

  public ServiceMessagingDefinition getFusionMessagingObject() {
    return fuzeInMessagingObject;
  }
  
  public ServiceMessagingDefinition getThisServiceObject() {
    return thisServiceObject;
  }
	
  public JSONObject getThisServiceObject_JSON() throws JSONException, Exception{
		
	  JSONObject thisServiceJSON = new JSONObject();
		
	  try {
		  // Throws NullPointerException if called before registerToFuzeIn, because the definition
		  // is still null; both exception types reach the caller.
		  thisServiceJSON.put("service_id", this.getThisServiceObject().getServiceServerID());
		  thisServiceJSON.put("service_url", this.getThisServiceObject().getServiceURL());
		  thisServiceJSON.put("service_connection_timeout", this.getThisServiceObject().getConnectionTimeout());
		  thisServiceJSON.put("service_connection_retry", this.getThisServiceObject().getConnectionRetryCount());
		  thisServiceJSON.put("service_socket_timeout", this.getThisServiceObject().getDataTimeout());
		  // "service_id" holds the value read from service_connection's service_messaging_key,
		  // while "service_key" holds CommonData's service key.
		  thisServiceJSON.put("service_key", this.getThisServiceObject().getServiceIdentificationKey());
		  // registerToFuzeIn never sets the notification action, so this carries whatever
		  // ServiceMessagingDefinition holds by default.
		  thisServiceJSON.put("service_notification_action", this.getThisServiceObject().getServiceNotificationAction());
		  
	  }catch(JSONException ec){
		  throw ec;
	  }catch(Exception e){
		  throw e;
	  }
	  
	  return thisServiceJSON;
  }
}
