/*
 * Turns a user ID into JSON views of the applications that user may reach. It looks the user up in
 * the user-to-service configuration, walks that user's application IDs, and resolves each one
 * through the application configuration. Each method filters the resolved applications by type,
 * admin flag or start value, then serializes the ones kept with toJSON or toConstructJSON. All
 * methods are static and synchronized on the class, so only one of them runs at a time. Every
 * exception is printed and swallowed, so callers get whatever was built before the failure.
 */
package com.obdanex.service_controllers;

import com.obdanex.configurations.applicationConfiguration.ApplicationConfigurationParser;
import com.obdanex.configurations.applicationConfiguration.ApplicationObject;
import com.obdanex.configurations.userToServiceConfiguration.UserToServiceConfigurationParser;
import com.obdanex.configurations.userToServiceConfiguration.UserToServiceObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>UserToServiceController</b>
 * <p>
 * Returns user specific applications from the configured user and application definitions.
 * 
 */

public final class UserToServiceController {
  
  /**
   * Retrieves the user admin (service specific) applications associated with the user.
   *
   * @return Valid Admin (service specific) application structure.
   */
  public static synchronized String RetrieveUserAdminApplications(String userID) {
    
    // Created before the try so a failure still returns an object; if anything throws before
    // "rows" is added, the result is the string "{}".
    JSONObject containerJSONObject = new JSONObject();
    
    try {
      JSONArray jsonArray = new JSONArray();
      UserToServiceObject userObject = 
          UserToServiceConfigurationParser.getInstance().getUser(userID);
    
      // An unknown user yields no applications, giving {"rows":[]} rather than an error.
      if (userObject != null) {
        ArrayList<String> userApplicationIDs = userObject.getUserApplicationIDs();
        
        // Rows follow the order of the user's configured IDs, and an ID listed twice that passes
        // the filter is added twice.
        for(String applicationID: userApplicationIDs) {
          // Any exception while resolving or filtering leaves the loop, so the result then has no
          // "rows" key at all rather than a partial list.
          ApplicationObject applicationObject = 
              ApplicationConfigurationParser.getInstance().getApplication(applicationID);
          
          // Keeps only entries of type "application" that are flagged admin;
          // RetrieveUserApplications keeps the non-admin ones of the same type, so the two views
          // split every "application" entry between them.
          if ((applicationObject.getApplicationType().equals("application")) && (applicationObject.isApplicationAdmin())) {
            jsonArray.put(applicationObject.toJSON());
          }
        }
      
      }
      containerJSONObject.put("rows", jsonArray);
    } catch (JSONException exception) {
      System.out.println(exception.toString());
    } catch (Exception exception) {
      System.out.println(exception.toString());
    }
    
    return containerJSONObject.toString();
  }
  
  /**
   * Retrieves the user (service) applications associated with the user.
   *
   * @return Valid application list structure.
   */
  public static synchronized String RetrieveUserApplications(String userID) {
    
    JSONObject containerJSONObject = new JSONObject();
    
    try {
      JSONArray jsonArray = new JSONArray();
      UserToServiceObject userObject = 
          UserToServiceConfigurationParser.getInstance().getUser(userID);
      if (userObject != null) {
        
        ArrayList<String> userApplicationIDs = userObject.getUserApplicationIDs();
      
          for(String applicationID: userApplicationIDs) {
            ApplicationObject applicationObject = 
                ApplicationConfigurationParser.getInstance().getApplication(applicationID);
            
            // Same walk as the admin view, but keeps the "application" entries whose admin flag is
            // false.
            if ((applicationObject.getApplicationType().equals("application")) && (!applicationObject.isApplicationAdmin())) {
              jsonArray.put(applicationObject.toJSON());
            }
          }
      }
      containerJSONObject.put("rows", jsonArray);
    } catch (JSONException exception) {
      System.out.println(exception.toString());
    } catch (Exception exception) {
      System.out.println(exception.toString());
    }
    
    return containerJSONObject.toString();
  }
  
  /**
   * Retrieves the user desktop applications definition object.
   *
   * @param userID
   * @return Valid constructor application control structure.
   */
  public static synchronized String RetrieveDesktopApplications(String userID) {
    
    JSONObject containerJSONObject = new JSONObject();
    
    try {
      JSONArray jsonArray = new JSONArray();
      UserToServiceObject userObject = 
          UserToServiceConfigurationParser.getInstance().getUser(userID);
      
      if (userObject != null) {
        ArrayList<String> userApplicationIDs = userObject.getUserApplicationIDs();
      
          for(String applicationID: userApplicationIDs) {
            ApplicationObject applicationObject = 
                ApplicationConfigurationParser.getInstance().getApplication(applicationID);
            
          // The desktop view accepts four types whatever the admin flag, and serializes with
          // toConstructJSON instead of toJSON.
          if ((applicationObject.getApplicationType().equals("application")) || 
              (applicationObject.getApplicationType().equals("administration")) || 
              (applicationObject.getApplicationType().equals("tool")) || 
              (applicationObject.getApplicationType().equals("help"))) {
          
              jsonArray.put(applicationObject.toConstructJSON());
          }
        }
      }
      // Stored under "service_applications" rather than "rows", so callers read this result with a
      // different key.
      containerJSONObject.put("service_applications", jsonArray);
    } catch (JSONException exception) {
      System.out.println(exception.toString());
    } catch (Exception exception) {
      System.out.println(exception.toString());
    }
    
    return containerJSONObject.toString();
  }
  
  /**
   * Retrieves the construct of the user's application or administration application started by the given constructor.
   *
   * @param userID
   * @return Valid constructor application control structure, or null if none matches.
   */
  public static synchronized JSONObject RetrieveApplicationConstruct(String userID, String applicationConstructor) {
    
    // Stays null when the user is unknown, when nothing matches, or when an exception occurs.
    JSONObject applicationConstructObject = null;
    
    try {
      UserToServiceObject userObject = 
          UserToServiceConfigurationParser.getInstance().getUser(userID);
    
      if (userObject != null) {
        ArrayList<String> userApplicationIDs = userObject.getUserApplicationIDs();
        
        for(String applicationID: userApplicationIDs) {
          ApplicationObject applicationObject = 
              ApplicationConfigurationParser.getInstance().getApplication(applicationID);
          
        // The loop does not stop at a match, so if several applications share the constructor the
        // last one in the user's list wins; for IDs [a, b] that both start with X, b's construct
        // is returned.
        if ((applicationObject.getApplicationStart().equals(applicationConstructor)) &&
            ((applicationObject.getApplicationType().equals("application")) || 
            (applicationObject.getApplicationType().equals("administration")))) { 
            applicationConstructObject = applicationObject.toConstructJSON();
          }
        }
      }
    } catch (JSONException exception) {
      System.out.println(exception.toString());
    } catch (Exception exception) {
      System.out.println(exception.toString());
    }
    
    return applicationConstructObject;
  }

  /**
   * Retrieves the user application definition object associated with the passed-in application ID.
   *
   * @param applicationID
   * @return Valid application control structure.
   */
  public static synchronized JSONObject RetrieveUserApplication(String userID, String applicationID, String osName) {
    
    // Returned empty when the user is unknown.
    JSONObject containerJSONObject = new JSONObject();
    
    try {
      UserToServiceObject userObject = 
          UserToServiceConfigurationParser.getInstance().getUser(userID);
      if (userObject != null) {
        JSONArray jsonPermissionArray = userObject.getServiceAdapters();
        // Resolved for the given OS name before anything is added, so if this lookup throws, the
        // returned object stays empty.
        JSONObject jsonApplicationModules = 
            ApplicationConfigurationParser.getInstance().getApplication(applicationID).getModules(osName);

        containerJSONObject.put("application_id", applicationID);

        containerJSONObject.put("application_modules", jsonApplicationModules);

        // The permissions key is left out, not set, when getServiceAdapters returns null.
        if (jsonPermissionArray != null) {
          containerJSONObject.put("application_permissions", jsonPermissionArray);
        }
      }
    } catch (JSONException exception) {
      System.out.println(exception.toString());
    } catch (Exception exception) {
      System.out.println(exception.toString());
    }
    
    return containerJSONObject;
  }
}
