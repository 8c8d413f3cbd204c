/*
 * Keeps the table of live user sessions, keyed by identification key, and the application IDs open
 * in each one. startUserSession creates an entry from the HTTP request, addApplication and
 * removeApplication change it, and removeApplication or removeSession delete it. Every public
 * operation is synchronized on the singleton, and the table is a static field, so all callers
 * share one view. Application calls on an unknown key return a FAILED status object instead of
 * throwing.
 */
package com.obdanex.session_management;

import com.obdanex.ServiceConstants;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ActiveSessionManager</b>
 * <p>
 * Represents a list of all active client sessions. Each session can start multiple applications and remove them as
 * they are destroyed/closed.
 */
public final class ActiveSessionManager {

  // Singleton
  private ActiveSessionManager() {}

  /**
   * The holder class delays creating the instance until getInstance is first called, and JVM class
   * initialization makes that creation happen once.
   */
  private static class SingletonHolder {
    private static final ActiveSessionManager INSTANCE = new ActiveSessionManager();
  }

  public static ActiveSessionManager getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Hashtable rejects null keys, so a null identification key throws NullPointerException in every
   * method that touches the table.
   */
  private static Hashtable<String, UserSessionObject> activeSessionList =
      new Hashtable<String, UserSessionObject>();

  /**
   * Copies the request's origin details into a new session object; starting again with a key
   * already in use replaces the old session along with its open applications.
   */
  public synchronized void startUserSession(String identificationKey, String userID, HttpServletRequest httpRequest) {
    UserSessionObject userSessionObject = new UserSessionObject();
    userSessionObject.setUserID(userID);
    userSessionObject.setIdentificationKey(identificationKey);
    userSessionObject.setOriginatingProtocol(httpRequest.getProtocol());
    userSessionObject.setOriginatingRemoteUser(httpRequest.getRemoteUser());
    userSessionObject.setOriginatingRequestURI(httpRequest.getRequestURI());
    userSessionObject.setOriginatingServerName(httpRequest.getServerName());
    userSessionObject.setOriginatingServerPort(httpRequest.getServerPort());
    
    activeSessionList.put(identificationKey, userSessionObject);
    System.out.println("User with ID" + userID + " started a session " + userSessionObject.getSessionStarted());
  }

  public synchronized UserSessionObject getSession(String identificationKey) {
    return activeSessionList.get(identificationKey);
  }

  public synchronized JSONObject removeSession(String identificationKey) throws JSONException {
    JSONObject containerJSONObject = new JSONObject();

    if (activeSessionList.get(identificationKey) != null) {
      activeSessionList.remove(identificationKey);
      System.out.println("User " + identificationKey + " ended session");
      
      JSONObject appJSONObject = new JSONObject();
      appJSONObject.put("error_code", "");
      appJSONObject.put("message", "User " + identificationKey + " ended session");
      
      
    }
    return containerJSONObject;
  }

  public synchronized JSONObject addApplication(String identificationKey, String applicationID)
      throws JSONException {

    JSONObject containerJSONObject = new JSONObject();

    if (activeSessionList.get(identificationKey) != null) {
      // Adding an ID that is already open replaces its session object, so the application count
      // does not grow.
      activeSessionList.get(identificationKey).addApplication(applicationID);
      containerJSONObject.put("application_id", applicationID);
    } else {
      containerJSONObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.FAILED);
      containerJSONObject.put(ServiceConstants.ERROR_REASON, "Identification key not found");
    }

    return containerJSONObject;
  }
  
  public synchronized JSONObject removeApplication(String identificationKey, String applicationID)
      throws JSONException {

    JSONObject containerJSONObject = new JSONObject();

    if (activeSessionList.get(identificationKey) != null) {
      activeSessionList.get(identificationKey).removeApplication(applicationID);
      // Closing the last application ends the whole session, so a later call with the same key
      // gets the not-found result; for example, with one application open, removing it makes the
      // count 0 and deletes the entry.
      if (activeSessionList.get(identificationKey).getApplicationCount() == 0) {
        activeSessionList.remove(identificationKey);
      }

      containerJSONObject.put("application_id", applicationID);
    } else {
      containerJSONObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.FAILED);
      containerJSONObject.put(ServiceConstants.ERROR_REASON, "Identification key not found");
    }

    return containerJSONObject;
  }
}
