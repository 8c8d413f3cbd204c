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
 * Base object to store the information about a service adapter assigned to a user.
 */
public class UserServiceAdapterObject
{
    /** Adapter id. */
    private String adapterID;

    /** This adapter will be enabled for the specified user (true:false). */
    private boolean adapterEnabled;

    /** Hashmap of servers and whether the user can access them. */
    private HashMap<String, UserApplicationServerAccessObject> userServerPermissionAccessList;

    /** Constructor. */
    public UserServiceAdapterObject()
    {
        this.adapterID = "";
        this.adapterEnabled = false;
        // Keyed by server id, so each id holds at most one server.
        this.userServerPermissionAccessList = new HashMap<String, UserApplicationServerAccessObject>();
    }

    public String getAdapterID()
    {
        return adapterID;
    }

    /**
     * Sets the value returned by getAdapterID.
     */
    public void setAdapterKey(String adapterKey)
    {
        this.adapterID = adapterKey;
    }

    public boolean isAdapterEnabled()
    {
        return adapterEnabled;
    }

    public void setAdapterEnabled(boolean adapterEnabled)
    {
        this.adapterEnabled = adapterEnabled;
    }

    /**
     * Parse an XML object.
     * 
     * @param elem
     *            XML element to parse through
     * @throws JDOMException
     */
    @SuppressWarnings("unchecked")
    public void parse(Element elem) throws JDOMException
    {
        this.adapterID = elem.getAttributeValue("adapter_id");
        this.adapterEnabled = Boolean.parseBoolean(elem.getAttributeValue("enabled"));
        // Cleared first so parsing again replaces the servers instead of merging with earlier
        // ones.
        this.userServerPermissionAccessList.clear();
        // A relative path: only direct child elements named server are picked, not deeper ones.
        XPath xpath = XPath.newInstance("server");
        List<Element> serverElements = xpath.selectNodes(elem);
        for(Iterator<Element> iterator = serverElements.iterator() ; iterator.hasNext() ; )
        {
            Element serverElement = iterator.next();
            UserApplicationServerAccessObject serverObject = new UserApplicationServerAccessObject();
            serverObject.parse(serverElement);
            // A repeated server id keeps the last element. A server without server_id is stored
            // under a null key.
            this.userServerPermissionAccessList.put(serverObject.getServerID(), serverObject);
        }
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();

        JSONArray userPermissionAccessList = new JSONArray();
        // HashMap order is not defined, so the array order need not match the order the servers
        // were parsed in.
        for(Iterator<String> iterator = this.userServerPermissionAccessList.keySet().iterator() ; iterator.hasNext() ; )
        {
            String key = iterator.next();
            userPermissionAccessList.put(this.userServerPermissionAccessList.get(key).toJSON());
        }

        // The adapter id goes out under permission_key in JSON, while XML uses adapter_id.
        json.put("permission_key", this.adapterID);
        json.put("enabled", this.adapterEnabled);
        json.put("server_access", userPermissionAccessList);

        return json;
    }

    public Element toXML()
    {
        Element elem = new Element("service_adapter");

        elem.setAttribute("adapter_id", this.adapterID);
        elem.setAttribute("enabled", Boolean.toString(this.adapterEnabled));

        for(Iterator<String> iterator = this.userServerPermissionAccessList.keySet().iterator() ; iterator.hasNext() ; )
        {
            String key = iterator.next();
            // Each child is a server element, the form that parse selects.
            elem.addContent(this.userServerPermissionAccessList.get(key).toXML());
        }

        return elem;
    }

    /**
     * Get the list of servers
     * 
     * @return list of the server access objects of this adapter
     */
    public ArrayList<UserApplicationServerAccessObject> getServers()
    {
        // A new list: changing it leaves the map alone, but the server objects are shared.
        return new ArrayList<UserApplicationServerAccessObject>(this.userServerPermissionAccessList.values());
    }

    /**
     * Get a particular server with a given id.
     * 
     * @param id
     *            server identifier
     * @return user application server access object or null if one is not found
     */
    public UserApplicationServerAccessObject getServer(String id)
    {
        // Null when no server has this id.
        return this.userServerPermissionAccessList.get(id);
    }
}
