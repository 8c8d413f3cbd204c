package com.obdanex.configurations.userToServiceConfiguration;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base object to store the information about a permission assigned to a user.
 */

public class PermissionObject
{
    /** Permission key. */
    private String permissionKey;

    /** This permission will be enabled for the specified user (true:false). */
    private Boolean permissionEnabled;

    /** Constructor. */
    public PermissionObject()
    {
        // Empty rather than false-y null so the getters and toXML have a value before parse runs.
        this.permissionKey = "";
        this.permissionEnabled = false;
    }

    public String getPermissionKey()
    {
        return permissionKey;
    }

    public void setPermissionKey(String permissionKey)
    {
        this.permissionKey = permissionKey;
    }

    public Boolean getPermissionEnabled()
    {
        return permissionEnabled;
    }

    public void setPermissionEnabled(Boolean permissionEnabled)
    {
        this.permissionEnabled = permissionEnabled;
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
        // The key comes from the "key" attribute and becomes null if that attribute is absent.
        this.permissionKey = elem.getAttributeValue("key");
        // The flag is the element text. Only "true", in any letter case, gives true; empty or
        // other text gives false.
        this.permissionEnabled = Boolean.parseBoolean(elem.getText());
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();

        json.put("permission_key", this.permissionKey);
        json.put("permission_enabled", this.permissionEnabled);

        return json;
    }

    public Element toXML()
    {
        Element elem = new Element("permission");

        elem.setAttribute("key", this.permissionKey);
        // Unboxes the flag, so a null set through setPermissionEnabled fails here.
        elem.setText(Boolean.toString(this.permissionEnabled));

        return elem;
    }
}
