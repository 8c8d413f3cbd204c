package com.obdanex.configurations.userToServiceConfiguration;

import com.obdanex.configurations.ConfigurationParser;
import com.obdanex.configurations.serviceConfiguration.AdapterConfigurationParser;
import com.obdanex.configurations.serviceConfiguration.ServiceAdapterObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class loads service to user configuration
 * information into memory from an XML configuration file.
 *
 */
public final class UserToServiceConfigurationParser extends ConfigurationParser
{
  /**
   * Both fields are static, so every caller of the singleton shares one file name and one user
   * map. The file name must be set before parse or any file lookup runs.
   */
  private static String configurationFileName = "";
  /**
   * Keyed by user_id. Filled by parse and by the add methods. The getUsersFor lookups below read
   * the XML document instead of this map.
   */
  private static HashMap<String,UserToServiceObject> userObjectList = new HashMap<String,UserToServiceObject>();

  private UserToServiceConfigurationParser()
  {

  }


  /**
   * The holder is initialized only on the first getInstance call, and JVM class initialization
   * guarantees a single instance without explicit locking.
   */
  private static class SingletonHolder
  {
    private final static UserToServiceConfigurationParser INSTANCE = new UserToServiceConfigurationParser();
  }

  public static UserToServiceConfigurationParser getInstance()
  {
      return SingletonHolder.INSTANCE;
  }


  /**
   * Writes the shared static field, so it changes the file for every user of the class, including
   * later writes by the privilege methods.
   */
  public void setConfigurationFile(String cFileName)
  {
    configurationFileName = cFileName;
  }


  /**************************************************************
  ** PARSE METHOD
  ***************************************************************
  ** This method parses a configuration file containing
  ** user to service configuration objects.
  ***************************************************************
  */
  public static void parse() throws JDOMException, IOException, JSONException
  {
    // Cleared first so users dropped from the file don't survive a reload. If reading or parsing
    // then throws, the map is left empty or partly filled.
    userObjectList.clear();

    // load the user nodes
    XPath  xPath = XPath.newInstance("users/user");
    // The path is relative to the document, so the root element must be named users. Any other
    // root yields an empty list and an empty map.
    List<Element> userElements = xPath.selectNodes(getDocument(configurationFileName));

    // iterator through the user list
    Iterator<Element> usersIterator = userElements.iterator();
    while (usersIterator.hasNext())
    {
      Element userElement = usersIterator.next();
      UserToServiceObject userObject = new UserToServiceObject();
      userObject.parse(userElement);
      // A duplicate user_id in the file replaces the earlier entry, so the last one wins.
      userObjectList.put(userObject.getUserID(), userObject);
    }
  }


  /**************************************************************
  ** TO JSON METHOD
  ***************************************************************
  ** This method returns a JSON version of the service users
  ***************************************************************
  */
  public JSONObject toJSON() throws JSONException
  {
    JSONArray jsonArray = new JSONArray();
    // HashMap iteration order is unspecified, so the array order need not match the file. An empty
    // map gives an empty service_users array.
    Iterator<String> iterator = userObjectList.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = iterator.next();
      jsonArray.put(userObjectList.get(key).toJSON());
    }

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("service_users", jsonArray);
    return jsonObject;
  }


  /**************************************************************
  ** TO XML METHOD
  ***************************************************************
  ** This method returns an XML version of the service users
  ***************************************************************
  */
  public Element toXML()
  {
    Element usersElement = new Element("users");

    // add all elements
    Iterator<String> iterator = userObjectList.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = iterator.next();
      usersElement.addContent(userObjectList.get(key).toXML());
    }

    return usersElement;
  }


  public UserToServiceObject getUser(String userID)
  {
    return userObjectList.get(userID);
  }


  /**
   * The userID must be present in the map. An adapter is returned only when it is enabled for the
   * user and also reported active by AdapterConfigurationParser. An adapter ID unknown there is
   * skipped.
   */
  public ArrayList<ServiceAdapterObject> getUserAdapterClassNames(String userID)
  {
    ArrayList<ServiceAdapterObject> userAdapters = new ArrayList<ServiceAdapterObject>();
    UserToServiceObject userServiceObject = userObjectList.get(userID);

    // loop thorough adapter array
    ArrayList<UserServiceAdapterObject> adapterObjects = userServiceObject.getServiceAdapters_ArrayList();
    for (UserServiceAdapterObject adapterObject : adapterObjects)
    {
      // make sure adapter is available
      if (adapterObject.isAdapterEnabled())
      {
        ServiceAdapterObject serviceAdapterObject = AdapterConfigurationParser.getServiceAdapter(adapterObject.getAdapterID());
        if (serviceAdapterObject != null && serviceAdapterObject.getAdapterActive())
          userAdapters.add(serviceAdapterObject);
      }
    }
    return userAdapters;
  }


  /**************************************************************
  ** GET USERS FOR ADAPTER METHOD
  ***************************************************************
  ** This method looks for user entries containing the
  ** passed in adapterID parameter.  If found the corresponding
  ** userIDs are added to a JSON string and returned.
  **
  ** @param adapterID
  ***************************************************************
  */
  public String getUsersForAdapter(String adapterID) throws Exception
  {
    // The ID is bound as an XPath variable rather than pasted into the expression, so quotes in it
    // cannot break the query.
    XPath xAdaptersPath = XPath.newInstance("users/user/service_adapters/service_adapter[@adapter_id=$adapterID]");
    // String.valueOf turns a null ID into the text "null", which is then matched literally.
    xAdaptersPath.setVariable("adapterID", String.valueOf(adapterID));
    // Reads the XML document, not the in-memory map, so it sees whatever the file holds.
    List<Element> adapterList = xAdaptersPath.selectNodes(getDocument(configurationFileName));

    // create a JSON array to return results in
    JSONArray jsonArray = new JSONArray();

    // iterator through permissions
    Iterator<Element> adapterIterator = adapterList.iterator();
    while (adapterIterator.hasNext())
    {
      // get user and application IDs from XML file
      Element adapterElement = adapterIterator.next();
      // Climbs two levels, from service_adapter through service_adapters to user. A user listing
      // the same adapter twice appears twice in the result.
      Element userElement = adapterElement.getParentElement().getParentElement();
      JSONObject jsonObject = new JSONObject();

      jsonObject.put( "user_id", userElement.getAttributeValue("user_id"));
      jsonArray.put(jsonObject);
    }

    // create an object to hold the array of users
    JSONObject jsonUserListObject = new JSONObject();
    jsonUserListObject.put("user_adapter_access_list", jsonArray);
    return jsonUserListObject.toString();
  }


  /**************************************************************
  ** GET USERS FOR APPLICATIONS METHOD
  ***************************************************************
  ** This method looks for user entries containing the
  ** passed in applicationID parameter.  If found the corresponding
  ** userIDs are added to a JSON string and returned.
  **
  ** @param applicationID
  ***************************************************************
  */
  public String getUsersForApplication(String applicationID) throws Exception
  {
    XPath xApplicationsPath = XPath.newInstance("users/user/application[@application_id=$applicationID]");
    xApplicationsPath.setVariable("applicationID", String.valueOf(applicationID));
    List<Element> applicationList = xApplicationsPath.selectNodes(getDocument(configurationFileName));

    JSONArray jsonArray = new JSONArray();

    // iterator through permissions
    Iterator<Element> applicationIterator = applicationList.iterator();
    while (applicationIterator.hasNext())
    {
      // get user and application IDs from XML file
      Element applicationElement = applicationIterator.next();
      // Applications sit directly under user, so one level up is enough.
      Element userElement = applicationElement.getParentElement();
      JSONObject jsonObject = new JSONObject();

      jsonObject.put( "user_id",     userElement.getAttributeValue("user_id") );
      jsonArray.put(jsonObject);
    }

    // create an object to hold the array of users
    JSONObject jsonUserListObject = new JSONObject();
    jsonUserListObject.put("user_application_access_list", jsonArray);
    return jsonUserListObject.toString();
  }


  /**************************************************************
  ** ADD BATCH PRIVILEDGES
  ***************************************************************
  ** This method adds multiple permissions to users from
  ** a list of user_Ids. The required parameters include
  ** a <em>users</em> array and either an <em>adapters</em> or <em>applications</em>
  ** array house the user priviledges which need to be addded.
  **
  ** The resulting return value is a JSON Array of objects indicating
  ** the result of each adapter or application insert; failed inserts
  ** carry an "error_reason" field.
  **
  ** @return  A JSON array string of objects indicating which adapters/applications were added
  ***************************************************************
  */
  public synchronized String addBatchPriviledges(JSONObject jsonDataObject) throws Exception
  {
    // Results are collected in request order: every adapter first, then every application. An
    // empty adapters or applications array adds nothing.
    JSONArray jsonArray = new JSONArray();

    // extract the reuqest parameter from the request object
    JSONObject jsonParams = jsonDataObject.getJSONObject("data");

    // confirm we have users
    if (!jsonParams.has("users") || jsonParams.getJSONArray("users").length() == 0)
      throw new Exception("The 'users' parameter is required and cannot be empty.");

    // confirm we have either adapters or applications
    if (!jsonParams.has("adapters") && !jsonParams.has("applications"))
      throw new Exception("The 'adapters' and/or 'applications' parameter are required.");

    // add adapter list if exists
    if (jsonParams.has("adapters"))
    {
      // extract array of adapters
      JSONArray jsonAdapters = jsonParams.getJSONArray("adapters");

      // loop through and try to add array of users
      for (int iIndex=0; iIndex<jsonAdapters.length(); iIndex++)
      {
        JSONObject jsonAdapterObject = new JSONObject();
        // Every per-adapter request carries the full users array, so each adapter is applied to
        // all listed users.
        jsonAdapterObject.put("users", jsonParams.getJSONArray("users"));
        jsonAdapterObject.put("adapter_id", jsonAdapters.getString(iIndex));

        String response = "";

        // A failure for one adapter is recorded and the loop goes on. Writes already made for
        // earlier users or adapters stay in the file.
        try
        {
          response = addAdapterPriviledge(jsonAdapterObject);
          // The single-item method returns a JSON string, so it is parsed back to an object before
          // being added.
          jsonArray.put(new JSONObject(response));
        }
        catch (Exception exception)
        {
          // The error entry echoes the request and adds error_reason, so callers can tell which
          // item failed.
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("users", jsonParams.getJSONArray("users"));
          jsonObject.put("adapter_id", jsonAdapters.getString(iIndex));
          jsonObject.put("error_reason", exception.toString());
          jsonArray.put(jsonObject);
        }
      }
    }

    // add application list if exists
    if (jsonParams.has("applications"))
    {
      // extract array of applications
      JSONArray jsonApplications = jsonParams.getJSONArray("applications");

      // loop through and try to add array of users
      for (int iIndex=0; iIndex<jsonApplications.length(); iIndex++)
      {
        JSONObject jsonApplicationObject = new JSONObject();
        jsonApplicationObject.put("users",          jsonParams.getJSONArray("users"));
        jsonApplicationObject.put("application_id", jsonApplications.getString(iIndex));

        String response = "";

        try
        {
          response = addApplicationPriviledge(jsonApplicationObject);
          // As with adapters, the failure of one application does not stop the rest of the batch.
          jsonArray.put(new JSONObject(response));
        }
        catch (Exception exception)
        {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("users",          jsonParams.getJSONArray("users"));
          jsonObject.put("application_id", jsonApplications.getString(iIndex));
          jsonObject.put("error_reason",   exception.toString());
          jsonArray.put(jsonObject);
        }
      }
    }

    return jsonArray.toString();
  }


  /**************************************************************
  ** REMOVE BATCH PRIVILEDGES
  ***************************************************************
  ** This method removes multiple permissions from users from
  ** a list of user_Ids. The required parameters include
  ** a <em>users</em> array and either an <em>adapters</em> or <em>applications</em>
  ** array house the user priviledges which need to be removed.
  **
  **
  ** @return  JSON array string of objects indicating which adapters/applications
  **          were removed.  If a removal was unsuccessful, an "error_reason"
  **          field will be added explaining the reason for the failure.
  ***************************************************************
  */
  public synchronized String removeBatchPriviledges(JSONObject jsonDataObject) throws Exception
  {
    // Same layout as addBatchPriviledges: adapter results first, then application results, with
    // each failure as an entry carrying error_reason.
    JSONArray jsonArray = new JSONArray();

    // extract the reuqest parameter from the request object
    JSONObject jsonParams = jsonDataObject.getJSONObject("data");

    // confirm we have users
    if (!jsonParams.has("users") || jsonParams.getJSONArray("users").length() == 0)
      throw new Exception("The 'users' parameter is required and cannot be empty.");

    // confirm we have either adapters or applications
    if (!jsonParams.has("adapters") && !jsonParams.has("applications"))
      throw new Exception("The 'adapters' and/or 'applications' parameter are required.");

    // remove adapter list if exists
    if (jsonParams.has("adapters"))
    {
      // extract array of adapters
      JSONArray jsonAdapters = jsonParams.getJSONArray("adapters");

      // loop through and try to remove array of users
      for (int iIndex=0; iIndex<jsonAdapters.length(); iIndex++)
      {
        JSONObject jsonAdapterObject = new JSONObject();
        jsonAdapterObject.put("users", jsonParams.getJSONArray("users"));
        jsonAdapterObject.put("adapter_id", jsonAdapters.getString(iIndex));

        String response = "";

        try
        {
          response = removeAdapterPriviledge(jsonAdapterObject);
          // A privilege the user does not hold is skipped inside removeAdapterPriviledge and still
          // reported as removed, not as an error.
          jsonArray.put(new JSONObject(response));
        }
        catch (Exception exception)
        {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("users", jsonParams.getJSONArray("users"));
          jsonObject.put("adapter_id", jsonAdapters.getString(iIndex));
          jsonObject.put("error_reason", exception.toString());
          jsonArray.put(jsonObject);
        }
      }
    }

    // remove application list if exists
    if (jsonParams.has("applications"))
    {
      // extract array of applications
      JSONArray jsonApplications = jsonParams.getJSONArray("applications");

      // loop through and try to remove array of users
      for (int iIndex=0; iIndex<jsonApplications.length(); iIndex++)
      {
        JSONObject jsonApplicationObject = new JSONObject();
        jsonApplicationObject.put("users",          jsonParams.getJSONArray("users"));
        jsonApplicationObject.put("application_id", jsonApplications.getString(iIndex));

        String response = "";

        try
        {
          response = removeApplicationPriviledge(jsonApplicationObject);
          jsonArray.put(new JSONObject(response));
        }
        catch (Exception exception)
        {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("users",          jsonParams.getJSONArray("users"));
          jsonObject.put("application_id", jsonApplications.getString(iIndex));
          jsonObject.put("error_reason",   exception.toString());
          jsonArray.put(jsonObject);
        }
      }
    }

    return jsonArray.toString();
  }


  /**************************************************************
  ** REMOVE ALL PRIVILEDGES
  ***************************************************************
  ** This method removes a single user's entry, with all of its
  ** application and adapter permissions, from the configuration file.
  **
  **
  ** @return  JSON Object indicating everything was removed
  ***************************************************************
  */
  public synchronized String removeAllPriviledges(JSONObject  jsonParams) throws Exception
  {
    // Only the presence of user_id is checked. The user is looked up in the file, not in the map.
    if (!jsonParams.has("user_id"))
      throw new Exception("The 'user_id' parameter is required.");

    // delete user from the XML file
    XPath xUserPath = XPath.newInstance("users/user[@user_id=$userID]");
    xUserPath.setVariable("userID", jsonParams.getString("user_id"));
    // No matching user leaves the file untouched.
    Element userElement = (Element) xUserPath.selectSingleNode(getDocument(configurationFileName));
    if (userElement != null)
    {
      Element parentElement = userElement.getParentElement();
      parentElement.removeContent(userElement);
      // The whole document is written back, replacing the file contents.
      writeDocument(parentElement.getDocument(), configurationFileName);
    }
    // The map drops the user too, so its privileges end now and a later grant writes a new entry.
    userObjectList.remove(jsonParams.getString("user_id"));

    // create response object JSON
    JSONObject jsonObject = new JSONObject();
    // Reported as removed even when no user with this ID was found.
    jsonObject.put("priviledges_removed", true);
    jsonObject.put("user_id", jsonParams.getString("user_id"));
    return(jsonObject.toString());
  }


  /**************************************************************
  ** ADD APPLICATION METHOD
  ***************************************************************
  ** This method adds an application permission to an array of users.
  ** Users into slot all ready assigned will be ignored. Failing to supply
  ** required parameters will result in an exception being thrown.
  ***************************************************************
  */
  public synchronized String addApplicationPriviledge(JSONObject jsonDataObject) throws Exception
  {
    // get the application name
    String applicationID = jsonDataObject.getString("application_id");

    // get list of users
    JSONArray jsonUserArray = jsonDataObject.getJSONArray("users");
    for (int iIndex=0; iIndex<jsonUserArray.length(); iIndex++)
    {
      // Each users entry must be an object with a user_id string. A malformed entry throws part
      // way, after earlier users have already been written.
      JSONObject jsonUserObject = jsonUserArray.getJSONObject(iIndex);
      String userID = jsonUserObject.getString("user_id");
      UserToServiceObject userServiceObject = userObjectList.get(userID);

      // check if user exists
      if (userServiceObject != null)
      {
        // load the user node
        XPath xServiceApplicationsPath = XPath.newInstance("users/user[@user_id=$userID]");
        xServiceApplicationsPath.setVariable("userID", userID);
        // A user in the map but missing from the file is skipped without change.
        Element userApplicationElement = (Element) xServiceApplicationsPath.selectSingleNode(getDocument(configurationFileName));

        // add to file if it doesnt all ready exist
        if (userApplicationElement != null)
        {
          // see if user all ready has that application
          XPath xApplicationPath = XPath.newInstance("application[@application_id=$applicationID]");
          xApplicationPath.setVariable("applicationID", applicationID);
          // Searched relative to the user element, so only this user's direct application children
          // count. If the entry already exists, nothing is written.
          Element applicationElem = (Element) xApplicationPath.selectSingleNode(userApplicationElement);
          if (applicationElem == null)
          {
            // add permissions to object list
            UserApplicationObject userApplication = userServiceObject.addApplication(userID, applicationID);

            // add node to the xml file
            userApplicationElement.addContent(userApplication.toXML());

            // load the user node
            XPath xUserPath = XPath.newInstance("users/user[@user_id=$userID]");
            xUserPath.setVariable("userID", userID);
            // The user element is rebuilt from the in-memory object and re-appended. The file then
            // reflects the object's full lists, and the user moves to the end of users.
            Element userElement = (Element) xUserPath.selectSingleNode(getDocument(configurationFileName));
            Element parentElement = userElement.getParentElement();

            parentElement.removeContent(userElement);
            parentElement.addContent(userServiceObject.toXML());
            // The file is rewritten once for every user that actually changed.
            writeDocument(parentElement.getDocument(), configurationFileName);
          }
        }
      }
      // user doesnt exist so add user node and permission
      else
      {
        // create a new user object
        userServiceObject = new UserToServiceObject();

        // add the required pieces the user object
        userServiceObject.addApplication(userID, applicationID);

        // add object to list
        userObjectList.put(userID, userServiceObject);

        // load the root node
        XPath  xUsersPath = XPath.newInstance("users");
        // Reached only for an ID absent from the map. The new object took its user_id from
        // addApplication.
        Element rootElement = (Element) xUsersPath.selectSingleNode(getDocument(configurationFileName));

        // add the users node
        rootElement.addContent(userServiceObject.toXML());
        // Appended at the end of the root and written at once, before the next user is handled.
        writeDocument(rootElement.getDocument(), configurationFileName);
      }
    }

    // create response object JSON
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("application_id", applicationID);
    jsonObject.put("application_priviledge_added", true);
    return(jsonObject.toString());
  }


  /**************************************************************
  ** REMOVE APPLICATION METHOD
  ***************************************************************
  ** This method removes an application permission from an array of users.
  ** Users into slot all ready deleted will be ignored. Failing to supply
  ** required parameters will result in an exception being thrown.
  ***************************************************************
  */
  public synchronized String removeApplicationPriviledge(JSONObject jsonDataObject) throws Exception
  {
    // get the application id
    String applicationID = jsonDataObject.getString("application_id");

    // delete users from object list if it exists
    JSONArray jsonUserArray = jsonDataObject.getJSONArray("users");
    for (int iIndex=0; iIndex<jsonUserArray.length(); iIndex++)
    {
      JSONObject jsonUserObject = jsonUserArray.getJSONObject(iIndex);
      String userID = jsonUserObject.getString("user_id");
      UserToServiceObject userServiceObject = userObjectList.get(userID);

      // remove objects from file if the userObject was found
      if (userServiceObject != null)
      {
        // One query matches the user and the application together, so a user without that
        // application yields null and is skipped.
        XPath xApplicationPath = XPath.newInstance("users/user[@user_id=$userID]" + "/application" + "[@application_id=$applicationID]");
        xApplicationPath.setVariable("userID", userID);
        xApplicationPath.setVariable("applicationID", applicationID);
        Element userApplicationElement = (Element) xApplicationPath.selectSingleNode(getDocument(configurationFileName));

        // remove from file if it exists
        if (userApplicationElement != null)
        {
          // detach element form document
          Element parentElement = userApplicationElement.getParentElement();
          // The parent is taken before detach, which clears it. The parent still reaches the
          // document for the write.
          userApplicationElement.detach();

          // remove application from user
          userServiceObject.removeUserApplication(applicationID);
          // The map and the file are both updated, and only when the file held the entry. A user
          // absent from the map is skipped even if the file lists it.
          writeDocument(parentElement.getDocument(), configurationFileName);
        }
      }
    }

    // create response object JSON
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("application_id", applicationID);
    jsonObject.put("application_priviledge_removed", true);
    return(jsonObject.toString());
  }

  /**************************************************************
  ** ADD ADAPTER METHOD
  ***************************************************************
  ** This method adds a service permission to an array of users.
  ** Users into slot all ready assigned will be ignored. Failing to supply
  ** required parameters will result in an exception being thrown.
  ***************************************************************
  */
  public synchronized String addAdapterPriviledge(JSONObject jsonDataObject) throws Exception
  {
    // get the service adapter id name
    String adapterID = jsonDataObject.getString("adapter_id");

    // get list of users
    JSONArray jsonUserArray = jsonDataObject.getJSONArray("users");
    for (int iIndex=0; iIndex<jsonUserArray.length(); iIndex++)
    {
      JSONObject jsonUserObject = jsonUserArray.getJSONObject(iIndex);
      String userID = jsonUserObject.getString("user_id");
      UserToServiceObject userServiceObject = userObjectList.get(userID);

      // check if user exists
      if (userServiceObject != null)
      {
        // load the user node
        XPath xServiceAdaptersPath = XPath.newInstance("users/user[@user_id=$userID]");
        xServiceAdaptersPath.setVariable("userID", userID);
        Element userElement = (Element) xServiceAdaptersPath.selectSingleNode(getDocument(configurationFileName));

        // add to file if it doesnt all ready exist
        if (userElement != null)
        {
          // see if user all ready has that adapter
          XPath xAdapterPath = XPath.newInstance("service_adapters/service_adapter[@adapter_id=$adapterID]");
          xAdapterPath.setVariable("adapterID", adapterID);
          Element adapterElem = (Element) xAdapterPath.selectSingleNode(userElement);
          // Only when the lookup finds nothing is an enabled adapter entry added and the file
          // written.
          if (adapterElem == null)
          {
            // add permissions
            UserServiceAdapterObject userAdapter = userServiceObject.addAdapter(userID, adapterID);

            // add the service adapter
            userElement.addContent(userAdapter.toXML());

            // get element parent (UserList)
            Element parentElement = userElement.getParentElement();

            // add the new element and write to the file
            parentElement.removeContent(userElement);
            // As with applications, the user element is regenerated from the object and moved to
            // the end of the parent.
            parentElement.addContent(userServiceObject.toXML());
            writeDocument(parentElement.getDocument(), configurationFileName);

          }
        }
      }
      // user doesnt exist so add user node and permission
      else
      {
        // create a new user object
        userServiceObject = new UserToServiceObject();

        // add the required pieces the user object
        userServiceObject.addAdapter(userID, adapterID);

        // add object to list
        userObjectList.put(userID, userServiceObject);

        // load the root node
        XPath  xUsersPath = XPath.newInstance("users");
        // A user unknown to the map gets a new element holding just this adapter.
        Element rootElement = (Element) xUsersPath.selectSingleNode(getDocument(configurationFileName));

        // add the users node
        rootElement.addContent(userServiceObject.toXML());
        writeDocument(rootElement.getDocument(), configurationFileName);
      }
    }

    // create response object JSON
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("adapter_id", adapterID);
    jsonObject.put("adapter_priviledge_added", true);
    return(jsonObject.toString());
  }


  /**************************************************************
  ** REMOVE ADAPTER METHOD
  ***************************************************************
  ** This method removes a service permission from an array of users.
  ** Users into slot all ready deleted will be ignored. Failing to supply
  ** required parameters will result in an exception being thrown.
  ***************************************************************
  */
  public synchronized String removeAdapterPriviledge(JSONObject jsonDataObject) throws Exception
  {
    // get the service adapter id name
    String adapterID = jsonDataObject.getString("adapter_id");

    // delete users from object list if it exists
    JSONArray jsonUserArray = jsonDataObject.getJSONArray("users");
    for (int iIndex=0; iIndex<jsonUserArray.length(); iIndex++)
    {
      JSONObject jsonUserObject = jsonUserArray.getJSONObject(iIndex);
      String userID = jsonUserObject.getString("user_id");
      UserToServiceObject userServiceObject = userObjectList.get(userID);

      // remove users objects from xml
      if (userServiceObject != null)
      {
        // get path for given user and adapter ID's
        XPath xAdapterPath = XPath.newInstance("users/user[@user_id=$userID]" + "/service_adapters/service_adapter" + "[@adapter_id=$adapterID]");
        xAdapterPath.setVariable("userID", userID);
        xAdapterPath.setVariable("adapterID", adapterID);

        // get pointer to desired objects
        Element userAdapterElement = (Element) xAdapterPath.selectSingleNode(getDocument(configurationFileName));
        // A missing user or adapter means nothing is changed or written. The method still reports
        // success.
        if (userAdapterElement != null)
        {
          // detach element form document
          Element parentElement = userAdapterElement.getParentElement();
          // The parent is captured first because detach clears it.
          userAdapterElement.detach();

          // remove adapter from user and write to the file
          userServiceObject.removeUserAdapter(adapterID);
          writeDocument(parentElement.getDocument(), configurationFileName);
        }
      }
    }

    // create response object JSON
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("adapter_id", adapterID);
    jsonObject.put("adapter_priviledge_removed", true);
    return(jsonObject.toString());
  }
}
