package com.obdanex.configurations.userToServiceConfiguration;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base object to store the information about an application assigned to a user.
 */

public class UserApplicationObject
{
    /** Application identifier. */
    private String applicationID;

    /** Constructor. */
    public UserApplicationObject()
    {
        // Empty rather than null so the getter and toXML have a value before parse runs.
        this.applicationID = "";
    }

    public String getApplicationID()
    {
        return applicationID;
    }

    public void setApplicationID(String applicationID)
    {
        this.applicationID = applicationID;
    }

    /**
     * Parse an XML object.
     * 
     * @param elem
     *            XML element to parse through
     */
    public void parse(Element elem) throws JDOMException
    {
        // Becomes null when the element has no application_id attribute.
        this.applicationID = elem.getAttributeValue("application_id");
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();

        json.put("application_id", this.applicationID);

        return json;
    }

    public Element toXML()
    {
        Element elem = new Element("application");

        // Same attribute name that parse reads, so this element parses back to the same id.
        elem.setAttribute("application_id", this.applicationID);

        return elem;
    }
}
