package com.obdanex.service_controllers;

import com.obdanex.configurations.applicationConfiguration.ApplicationConfigurationParser;
import com.obdanex.configurations.applicationConfiguration.ApplicationObject;
import com.obdanex.configurations.serviceConfiguration.AdapterConfigurationParser;
import com.obdanex.configurations.serviceConfiguration.ServiceAdapterObject;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationController {

    /**
     * This method retrieves the details for all applications registered in this service containing 'linked' adapter details
     *
     * @return
     * @throws JSONException
     */
    public synchronized static JSONObject retrieveServiceApplications() throws JSONException {
        JSONObject containerJSONObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        ArrayList<ApplicationObject> applicationList = ApplicationConfigurationParser.getInstance().toList();
        for (ApplicationObject applicationObject : applicationList) {
            // ONLY ALLOW DISPLAYABLE APPLICATIONS TO BE SHOWN
            if (!applicationObject.getApplicationType().equals("application")
             && !applicationObject.getApplicationType().equals("administration")
             && !applicationObject.getApplicationType().equals("tool")
             && !applicationObject.getApplicationType().equals("help")) {
                continue;
            }
            JSONArray jsonAdapterArray = new JSONArray();
            ArrayList<String> adapterList = applicationObject.getServiceAdapters();
            for (String adapterID : adapterList) {
                // FIND THE MATCHING ADAPTER
                ServiceAdapterObject adapterObject = AdapterConfigurationParser.getServiceAdapter(adapterID);
                if (adapterObject != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("adapter_active", adapterObject.getAdapterActive());
                    jsonObject.put("adapter_name", adapterObject.getAdapterDisplayName());
                    jsonObject.put("adapter_id", adapterObject.getAdapterID());
                    jsonAdapterArray.put(jsonObject);
                }
            }
            JSONObject jsonApplicationObject = new JSONObject();
            jsonApplicationObject.put("application_id", applicationObject.getApplicationID());
            jsonApplicationObject.put("application_name", applicationObject.getApplicationName());
            jsonApplicationObject.put("application_version", applicationObject.getApplicationVersion());
            jsonApplicationObject.put("application_icon_16", applicationObject.getApplicationIcon16());
            jsonApplicationObject.put("application_adapters", jsonAdapterArray);
            jsonArray.put(jsonApplicationObject);
        }
        containerJSONObject.put("rows", jsonArray);

        return containerJSONObject;
    }

    /**
     * This method retrieves the details for all administrative applications (configuration applications registered for this service)
     *
     * @return All administrative object details
     * @throws JSONException
     */
    public synchronized static JSONObject retrieveServiceAdministrativeApplications() throws JSONException {
        JSONObject containerJSONObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        ArrayList<ApplicationObject> applicationList = ApplicationConfigurationParser.getInstance().toList();
        for (ApplicationObject applicationObject : applicationList) {
            if (applicationObject.getApplicationType().equals("administration") && applicationObject.isApplicationAdmin()) {
                jsonArray.put(applicationObject.toJSON());
            }
        }
        containerJSONObject.put("administrative_applications", jsonArray);
        return containerJSONObject;
    }

    /**
     * This method retrieves the applications that declare supported mime types
     *
     * @return The applications with their supported mime types
     * @throws JSONException
     */
    public synchronized static JSONObject RetrieveApplicationMimeTypes() throws JSONException {
        JSONObject containerJSONObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        ArrayList<ApplicationObject> applicationList = ApplicationConfigurationParser.getInstance().toList();
        for (ApplicationObject applicationObject : applicationList) {
            if (applicationObject.getApplicationMimeTypes().length() > 0) {
                JSONObject jsonApplicationObject = new JSONObject();
                jsonApplicationObject.put("application_main", applicationObject.getApplicationStart());
                jsonApplicationObject.put("application_id", applicationObject.getApplicationID());
                jsonApplicationObject.put("application_name", applicationObject.getApplicationName());
                jsonApplicationObject.put("application_icon", applicationObject.getApplicationIcon16());
                jsonApplicationObject.put("supported_mimetypes", applicationObject.getApplicationMimeTypes());
                jsonArray.put(jsonApplicationObject);
            }
        }
        containerJSONObject.put("application_mimetype", jsonArray);
        return containerJSONObject;
    }

    /**
     * This method retrieves the details for a application registered in this service
     *
     * @param applicationID
     * @return application details with configuration
     * @throws JSONException
     */
    public synchronized static JSONObject RetrieveApplicationConfiguration(String applicationID) throws JSONException {
        JSONObject containerJSONObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        JSONObject jsonObject = ApplicationConfigurationParser.getInstance().getApplication(applicationID).toJSON();
        jsonArray.put(jsonObject);
        containerJSONObject.put("rows", jsonArray);

        return containerJSONObject;
    }

    /**
     * This method is to retrieve the source and CSS for the provided application and running OS
     *
     * @param applicationID The application id for which the source is to be retrieved
     * @param moduleID The module id echoed back in the result
     * @return The application source and CSS
     * @throws JSONException
     * @throws IOException
     */
    public synchronized static JSONObject downloadModule(String runningOS, String serviceKey, String applicationID, String moduleID, String moduleType) throws JSONException, IOException {
        JSONObject containerJSONObject = new JSONObject();
        JSONObject sourceObject = null;
        JSONObject cssObject = null;
        try {
            ApplicationObject applicationObject = ApplicationConfigurationParser.getInstance().getApplication(applicationID);
            sourceObject = applicationObject.getApplicationSource(runningOS);
            cssObject = applicationObject.getApplicationCSS(runningOS);
        } catch (Exception exception) {
            throw new IOException("No source for application '" + applicationID + "' on '" + runningOS + "'", exception);
        }
        containerJSONObject.put("running_os", runningOS);
        containerJSONObject.put("service_key", serviceKey);
        containerJSONObject.put("application_id", applicationID);
        containerJSONObject.put("application_source", sourceObject);
        containerJSONObject.put("application_css", cssObject);
        containerJSONObject.put("module_id", moduleID);
        return containerJSONObject;
    }

}
