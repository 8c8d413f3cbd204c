package com.obdanex.configurations.userToServiceConfiguration;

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
 * This class is the implementation of the Users to Service permission configurations.
 *
 */
public class UserToServiceObject
{
  /**
   * Stays empty until parse runs, or until an addApplication or two-argument addAdapter call
   * creates a new entry and sets it.
   */
  private String userID = "";
  /**
   * Both maps are keyed by ID, so there is one entry per application or adapter. Iteration order
   * is unspecified.
   */
  private HashMap<String,UserApplicationObject> userApplicationList = new HashMap<String,UserApplicationObject>();
  private HashMap<String,UserServiceAdapterObject> userServiceAdaptersList = new HashMap<String,UserServiceAdapterObject>();


  /**************************************************************
  ** GET USER ID METHOD
  ***************************************************************
  */
  public String getUserID()
  {
    return userID;
  }


  /**************************************************************
  ** SET USER ID METHOD
  ***************************************************************
  */
  public void setUserID(String userID)
  {
    this.userID = userID;
  }


  /**************************************************************
  ** PARSE METHOD
  ***************************************************************
  ** This method parses a user object parsed from a
  ** configuration file load
  ***************************************************************
  */
  public void parse(Element element) throws JDOMException
  {
    // store the user id
    userID = element.getAttributeValue("user_id");

    // clear the cached parameters
    userApplicationList.clear();
    // Cleared so that calling parse again replaces the lists rather than merging them. A missing
    // user_id attribute leaves userID null.
    userServiceAdaptersList.clear();

    // load the application nodes
    XPath  xPath = XPath.newInstance("application");
    // Only direct application children of the user element are read.
    List<Element> elementsList = xPath.selectNodes(element);

    // iterator through permissions
    Iterator<Element> permissionIterator = elementsList.iterator();
    while (permissionIterator.hasNext())
    {
      Element permissionElement = permissionIterator.next();
      UserApplicationObject userApplicationObject = new UserApplicationObject();
      userApplicationObject.parse(permissionElement);
      userApplicationList.put(userApplicationObject.getApplicationID(), userApplicationObject);
    }

    // load the service adapter nodes
    xPath = XPath.newInstance("service_adapters/service_adapter");
    // Adapters are read only from inside a service_adapters wrapper. Adapters placed directly
    // under user are ignored.
    elementsList = xPath.selectNodes(element);

    // iterator through permissions
    permissionIterator = elementsList.iterator();
    while (permissionIterator.hasNext())
    {
      Element permissionElement = permissionIterator.next();
      UserServiceAdapterObject userServicePermissions = new UserServiceAdapterObject();
      userServicePermissions.parse(permissionElement);
      // A repeated adapter ID replaces the earlier entry, so the last one wins. The same holds for
      // applications above.
      userServiceAdaptersList.put(userServicePermissions.getAdapterID(),userServicePermissions);
    }
  }


  /**************************************************************
  ** TO Save as XML METHOD
  ***************************************************************
  ** This method saves a service object to xml for save back
  ** to a file.
  ***************************************************************
  */
  public Element toXML()
  {
    // Returns a new detached element. Callers append it to the document themselves.
    Element userElement = new Element("user");
    userElement.setAttribute("user_id", userID);

    // add user all the applications
    Iterator<String> iterator = userApplicationList.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = iterator.next();
      userElement.addContent(userApplicationList.get(key).toXML());
    }

    // add user all the adapters
    iterator = userServiceAdaptersList.keySet().iterator();

    // The wrapper is written only when the user has adapters, matching the layout parse reads
    // back.
    if (iterator.hasNext())
    {
      // only add adapters if the exist
      Element adaptersElem = new Element("service_adapters");
      while (iterator.hasNext())
      {
        String key = iterator.next();
        adaptersElem.addContent(userServiceAdaptersList.get(key).toXML());
      }

      userElement.addContent(adaptersElem);
    }

    return userElement;
  }


  /**************************************************************
  ** TO JSON METHOD
  ***************************************************************
  ** This method converts a user in to a JSON Object
  ***************************************************************
  */
  public JSONObject toJSON() throws JSONException
  {
    JSONArray jsonApplicationArray = new JSONArray();
    Iterator<String> iterator = userApplicationList.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = iterator.next();
      jsonApplicationArray.put(userApplicationList.get(key).toJSON());
    }

    JSONArray jsonAdaptersArray = new JSONArray();
    iterator = userServiceAdaptersList.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = iterator.next();
      jsonAdaptersArray.put(userServiceAdaptersList.get(key).toJSON());
    }

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("user_id", userID);
    jsonObject.put("applications", jsonApplicationArray);
    // Both arrays are always present, empty when the user has none.
    jsonObject.put("adapters", jsonAdaptersArray);

    return jsonObject;
  }


  /**************************************************************
  ** GET USER APPLICATION IDS METHOD
  ***************************************************************
  **  This method returns a list of application IDs assigned from a user
  ***************************************************************
  */
  public ArrayList<String> getUserApplicationIDs()
  {
    // Order follows the map and is unspecified.
    ArrayList<String> userApplications = new ArrayList<String>();

    Iterator<String> iterator = userApplicationList.keySet().iterator();
    while (iterator.hasNext())
    {
      userApplications.add(iterator.next());
    }

    return userApplications;
  }


  /**************************************************************
  ** GET USER APPLICATION OBJECT METHOD
  ***************************************************************
  ** This method returns an application object reference
  ** for a given applicationID.
  ***************************************************************
  */
  public UserApplicationObject getUserApplicationObject(String applicationID)
  {
    return userApplicationList.get(applicationID);
  }


  /**************************************************************
  ** GET USER APPLICATION COUNT METHOD
  ***************************************************************
  ** This method returns the number of applications assigned to a user
  ***************************************************************
  */
  public int getUserApplicationCount()
  {
    return userApplicationList.size();
  }


  /**************************************************************
  ** GET SERVICE METHOD
  ***************************************************************
  */
  public JSONArray getServiceAdapters() throws JSONException
  {
    // create a json array to send back
    JSONArray userServiceAccess = new JSONArray();

    // add all entries if assigned
    Iterator<String> iterator = userServiceAdaptersList.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = iterator.next();
      userServiceAccess.put(userServiceAdaptersList.get(key).toJSON());
    }

    return userServiceAccess;
  }


  /**************************************************************
  ** GET SERVICE METHOD
  ***************************************************************
  */
  public ArrayList<UserServiceAdapterObject> getServiceAdapters_ArrayList()
  {
    // A new list on each call. Changing it does not touch the map, but the adapter objects in it
    // are shared.
    return new ArrayList<UserServiceAdapterObject>(userServiceAdaptersList.values());
  }


  /**************************************************************
  ** GET SERVICE METHOD
  ***************************************************************
  */
  public UserServiceAdapterObject getServiceAdapter(String adapterID)
  {
    return userServiceAdaptersList.get(adapterID);
  }


  /**************************************************************
  ** ADD ADAPTER METHOD
  ***************************************************************
  ** This method adds a new service adapter node to a user node.
  ***************************************************************
  */
  public UserServiceAdapterObject addAdapter(String adapterID)
  {
    // create a new object
    UserServiceAdapterObject adapterObject = new UserServiceAdapterObject();

    // assign the parameters to it
    adapterObject.setAdapterKey(adapterID);
    // Unlike the two-argument form, this replaces any existing entry and leaves userID unchanged.
    adapterObject.setAdapterEnabled(true);

    // add it to the list
    userServiceAdaptersList.put(adapterID, adapterObject);

    return adapterObject;
  }


  /**************************************************************
  ** ADD APPLICATION METHOD
  ***************************************************************
  ** This method adds a new UserApplication object to the
  ** internal application list.
  ***************************************************************
  */
  public UserApplicationObject addApplication(String userID, String applicationID) throws JSONException
  {
    // look for object all ready in map
    UserApplicationObject userApplicationObject = userApplicationList.get(applicationID);
    // An existing entry is returned as is, and userID is then not updated.
    if (userApplicationObject == null)
    {
      // create a new object
      userApplicationObject = new UserApplicationObject();

      // assign the parameters to it
      userApplicationObject.setApplicationID(applicationID);
      // Sets this object's userID. A new UserToServiceObject gets its ID this way before toXML
      // writes it.
      this.userID = userID;

      // add it to the list
      userApplicationList.put(applicationID, userApplicationObject);
    }

    return userApplicationObject;
  }

  /**************************************************************
  ** REMOVE APPLICATION METHOD
  ***************************************************************
  ** This method removes a UserApplication object from the
  ** internal application list.
  ***************************************************************
  */
  public void removeUserApplication(String applicationID)
  {
    // Removing an ID that is not present does nothing.
    userApplicationList.remove(applicationID);
  }


  /**************************************************************
  ** ADD ADAPTER METHOD
  ***************************************************************
  ** This method adds a new service adapter node to a user node.
  ***************************************************************
  */
  public UserServiceAdapterObject addAdapter(String userID, String adapterID) throws JSONException
  {
    // look for object all ready in map
    UserServiceAdapterObject userAdapterObject = userServiceAdaptersList.get(adapterID);
    // Same rule as addApplication: an existing entry is returned unchanged, with its enabled flag
    // untouched.
    if (userAdapterObject == null)
    {
      // create a new object
      userAdapterObject = new UserServiceAdapterObject();

      // assign the parameters to it
      userAdapterObject.setAdapterKey(adapterID);
      // New adapter entries start enabled.
      userAdapterObject.setAdapterEnabled(true);
      this.userID = userID;

      // add it to the list
      userServiceAdaptersList.put(adapterID, userAdapterObject);
    }

    return userAdapterObject;
  }


  /**************************************************************
  ** REMOVE ADAPTER METHOD
  ***************************************************************
  ** This method removes a UserServiceAdapter object from the
  ** internal adapter list.
  ***************************************************************
  */
  public void removeUserAdapter(String adapterID)
  {
    userServiceAdaptersList.remove(adapterID);
  }
}
