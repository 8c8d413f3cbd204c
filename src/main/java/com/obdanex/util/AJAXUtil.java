/*
 * Builds AJAX reply strings. For XML, it clones a template "ajax-response" document holding
 * VERSION and STATUS, sets STATUS, appends any caller elements and serializes the copy through
 * XMLUtil.compactDocumentString. The template documents are built lazily once in synchronized
 * static methods and are never handed out directly, only cloned. The JSON, callback and error
 * methods just concatenate strings or fill a JSONObject, with no shared state.
 */
package com.obdanex.util;

import com.obdanex.ServiceConstants;
import com.obdanex.util.xml.XMLUtil;

import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONObject;

public class AJAXUtil 
{
    private static final String ROOTNAME = "ajax-response";
    private static final String VERSIONNAME = "VERSION";
    private static final String STATUSNAME = "STATUS";
    private static final String COUNT = "record_count";
    private static final String VERSION = "1.0";
    private static final String STATUS_SUCCESS = "SUCCESS";
    private static final String STATUS_FAILED = "FAILED";
    
    /**
     * Template documents stay null until the first copy call builds them; afterwards they are only
     * cloned, so callers never change the shared templates.
     */
    private static Document ajaxDoc = null,
                            scriptDoc = null;
    /**
     * These elements are static and are attached to the ajaxDoc template on its first build, so
     * the template owns them from then on.
     */
    private static Element  root = new Element(ROOTNAME), 
                            version = new Element(VERSIONNAME).setText(VERSION),
                            status = new Element(STATUSNAME);
    
    /**
     * This method is used to get a basic copy of the xml document that holds
     * a base document to further the ajax call's return.
     * @return Document - This is a basic AJAX Document with minimal information in it.
     */
    private static synchronized Document copyAjaxDoc()
    {
        if(ajaxDoc == null)
        {
            ajaxDoc = new Document();
            
            synchronized(ajaxDoc)
            {
                if(ajaxDoc != null)
                {
                    root.addContent(version);
                    root.addContent(status);
                    ajaxDoc.setRootElement(root);  
                }
                
            }
        }
        
        // The clone is a deep copy, so setting STATUS text or adding children to it leaves the
        // shared template's STATUS empty for later calls.
        return (Document)ajaxDoc.clone();
    }
    
    /**
     * This method is used to get a basic copy of the xml document that holds
     * a record count root element.
     * @return Document - A copy of the script document with only its root element in it.
     */
    private static synchronized Document copyScriptDoc()
    {
        if(scriptDoc == null)
        {
            scriptDoc = new Document();
            
            synchronized(scriptDoc)
            {
                if(scriptDoc != null)
                {
                    Element root = new Element(COUNT);
                    scriptDoc.setRootElement(root); 
                    
                }
                
            }
        }
        
        return (Document)scriptDoc.clone();
    }
    
    public static String buildXMLResponse(boolean successful)
    {
        Document ajaxDocCopy = copyAjaxDoc();
        Element root = ajaxDocCopy.getRootElement();
        root.getChild(STATUSNAME).setText((successful ? STATUS_SUCCESS : STATUS_FAILED));
      
        return XMLUtil.compactDocumentString(ajaxDocCopy);
    }
    
    public static String buildXMLResponse(boolean successful, Element element)
    {
        Document ajaxDocCopy = copyAjaxDoc();
        Element root = ajaxDocCopy.getRootElement();
        root.getChild(STATUSNAME).setText((successful ? STATUS_SUCCESS : STATUS_FAILED));
        // A parentless element is attached as is and now belongs to the reply; an element that
        // already has a parent is cloned, because JDOM rejects content that has a parent.
        root.addContent(((element.getParent() == null)?element:(Element)element.clone()));
        
        return XMLUtil.compactDocumentString(ajaxDocCopy);
    }
    public static String buildJsonResponse(boolean successful,String strJSON)
    {
    	// Swaps the first character for "{", so "x\"a\":1}" becomes "{\"a\":1}"; strJSON must be
    	// non-empty or substring throws.
    	return "{" + strJSON.substring(1);
    }

    public static String buildScriptResponse(boolean successful, String strCallbackTag,String strJSON)
    {
    	// Wraps the JSON in a call, so tag "cb" and "{}" give "cb({})".
    	return strCallbackTag + "(" + strJSON + ")";
    }
    public static String buildXMLResponse(boolean successful,List elements)
    {
        Document ajaxDocCopy = copyAjaxDoc();
        Element root = ajaxDocCopy.getRootElement();
    
        if (successful)
            root.getChild(STATUSNAME).setText(STATUS_SUCCESS);
        else root.getChild(STATUSNAME).setText(STATUS_FAILED);
       
        // Every list item must be an Element, or the cast below throws ClassCastException; an
        // empty list gives a reply with only VERSION and STATUS.
        Iterator itr = elements.iterator(); 

        while(itr.hasNext())
        {
            Element element = (Element)itr.next();
            root.addContent(((element.getParent() == null)?element:(Element)element.clone()));
        }
        return XMLUtil.compactDocumentString(ajaxDocCopy);
    }

    
     //<{status=FAILED}>
     //<{error=reason}>
    public static String errorJsonResponse(String error)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            // If put throws, the exception is swallowed and the returned object may lack one or
            // both keys.
            jsonObject.put(ServiceConstants.SERVICE_STATUS,ServiceConstants.status.FAILED);
            jsonObject.put(ServiceConstants.ERROR_REASON, error);
        }
        catch(Exception ignore){}

        return jsonObject.toString();
    }

}
