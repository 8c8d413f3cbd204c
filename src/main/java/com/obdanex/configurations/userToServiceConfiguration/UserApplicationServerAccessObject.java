package com.obdanex.configurations.userToServiceConfiguration;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base object to store the information about a server access assigned to a user.
 */
public class UserApplicationServerAccessObject
{
    /** Server ID. */
    private String serverID;

    /** This server will be enabled for the specified user (true:false). */
    private boolean serverEnabled;

    /** Constructor. */
    public UserApplicationServerAccessObject()
    {
        this.serverID = "";
        this.serverEnabled = false;
    }

    public String getServerID()
    {
        return serverID;
    }

    public void setServerID(String serverID)
    {
        this.serverID = serverID;
    }

    public boolean isEnabled()
    {
        return serverEnabled;
    }

    public void setEnabled(boolean serverEnabled)
    {
        this.serverEnabled = serverEnabled;
    }

    /**
     * Parse an XML object.
     * 
     * @param elem
     *            XML element to parse through
     * @throws JDOMException
     */
    public void parse(Element elem) throws JDOMException
    {
        this.serverID = elem.getAttributeValue("server_id");
        // Read from the enabled attribute. A missing attribute or any value but "true", in any
        // letter case, gives false.
        this.serverEnabled = Boolean.parseBoolean(elem.getAttributeValue("enabled"));
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();

        json.put("server_id", this.serverID);
        // The JSON name is server_enabled, while the XML attribute is enabled.
        json.put("server_enabled", this.serverEnabled);

        return json;
    }

    public Element toXML()
    {
        Element elem = new Element("server");

        elem.setAttribute("server_id", this.serverID);
        // Written under the names parse reads, so this element parses back to the same id and
        // flag.
        elem.setAttribute("enabled", Boolean.toString(serverEnabled));

        return elem;
    }
}
