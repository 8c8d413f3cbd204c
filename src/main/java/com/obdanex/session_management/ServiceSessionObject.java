package com.obdanex.session_management;

/**
 * <b>ServiceSessionObject</b>
 * <p>
 * Represents a service session.
 * 
 *
 */
public final class ServiceSessionObject extends SessionObject{
  
  
}
