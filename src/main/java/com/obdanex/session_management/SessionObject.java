/*
 * Base for session types, holding an identification key and the moment the object was created.
 */
package com.obdanex.session_management;

import java.text.DateFormat;
import java.util.Date;

/**
 * <b>SessionObject</b>
 * <p>
 * Abstraction representing all server side established sessions.
 * 
 * 
 */

public abstract class SessionObject {
  
  DateFormat dateformat = DateFormat.getDateInstance(DateFormat.LONG);
  private String identificationKey;
  private Date sessionStarted = new Date();
  
  public String getIdentificationKey() {
    return identificationKey;
  }
  public void setIdentificationKey(String identificationKey) {
    this.identificationKey = identificationKey;
  }
  
  /**
   * Formats in the default locale's long date style, which shows the date only, not the time.
   */
  public String getSessionStarted() {
    return dateformat.format(sessionStarted);
  }
}
