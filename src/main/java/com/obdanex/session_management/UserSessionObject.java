/*
 * Records one user's session: the user ID, details of the request that opened it, and the set of
 * open applications keyed by application ID.
 */
package com.obdanex.session_management;

import java.util.Hashtable;

/**
 * <b>UserSessionObject</b>
 * <p>
 * Represents a user session. Consists of multiple application instances.
 * 
 */
public final class UserSessionObject extends SessionObject{
  
  // Session specific data not available to other instances
  private String userID = ""; // User identification
  
  // Originating connection properties
  private String originatingProtocol = "";
  /**
   * Origin fields keep their defaults until set; ActiveSessionManager fills them from the HTTP
   * request when the session starts.
   */
  private String originatingServerName = "";
  private int originatingServerPort = 0;
  private String originatingRequestURI = "";
  private String originatingRemoteUser = "";
  /**
   * Hashtable keyed by application ID, where each value is a new ApplicationSessionObject; a null
   * ID throws NullPointerException.
   */
  private Hashtable <String,ApplicationSessionObject>applicationData = new Hashtable<String, ApplicationSessionObject>();

  
  public String getOriginatingProtocol() {
    return originatingProtocol;
  }


  public void setOriginatingProtocol(String originatingProtocol) {
    this.originatingProtocol = originatingProtocol;
  }


  public String getOriginatingServerName() {
    return originatingServerName;
  }


  public void setOriginatingServerName(String originatingServeName) {
    this.originatingServerName = originatingServeName;
  }


  public int getOriginatingServerPort() {
    return originatingServerPort;
  }


  public void setOriginatingServerPort(int originatingServerPort) {
    this.originatingServerPort = originatingServerPort;
  }


  public String getOriginatingRequestURI() {
    return originatingRequestURI;
  }


  public void setOriginatingRequestURI(String originatingRequestURI) {
    this.originatingRequestURI = originatingRequestURI;
  }


  public String getOriginatingRemoteUser() {
    return originatingRemoteUser;
  }


  public void setOriginatingRemoteUser(String originatingRemoteUser) {
    this.originatingRemoteUser = originatingRemoteUser;
  }


  public String getUserID() {
    return userID;
  }


  public void setUserID(String userID) {
    this.userID = userID;
  }


  /**
   * put replaces any existing entry, so adding the same ID twice still counts once.
   */
  public void addApplication(String applicationID) {
    ApplicationSessionObject applicationObject = new ApplicationSessionObject();
    applicationData.put(applicationID, applicationObject);
  }
  
  /**
   * Removing an ID that is not present changes nothing.
   */
  public void removeApplication(String applicationID) {
    applicationData.remove(applicationID);
  }

  /**
   * ActiveSessionManager deletes the whole session when this reaches zero after a removal.
   */
  public int getApplicationCount() {
    return applicationData.size();
  }
}
