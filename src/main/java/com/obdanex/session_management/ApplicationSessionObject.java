package com.obdanex.session_management;

import java.util.HashMap;

/**
 * <b>ApplicationSessionObject</b>
 * <p>
 * Represents an application instance.
 * 
 */
public final class ApplicationSessionObject extends SessionObject {

  /**
   * The map is static, so every instance shares this single map.
   */
  private static HashMap <String,Object>applicationSessionData = new HashMap<String, Object>();


}
