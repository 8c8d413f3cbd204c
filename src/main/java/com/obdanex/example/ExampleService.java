/*
 * Implements the FuzeInService hooks with the least work. Messages from applications and from
 * other services both go to answerFromAdapters, and the other hooks answer with empty or echoed
 * values. answerFromAdapters asks the AdapterManager singleton for an adapter instance by each
 * configured adapter's class name, and it collects the answers of the active ones into one SUCCESS
 * reply.
 */
package com.obdanex.example;

import com.obdanex.FuzeInService;
import com.obdanex.ServiceConstants;
import com.obdanex.adapter_management.AdapterManager;
import com.obdanex.configurations.serviceConfiguration.ServiceAdapterObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
The shortest service an author can write: Tomcat loads it from web.xml, and each message it gets is
handed to the active adapters that AdapterManager holds
*/
public class ExampleService extends FuzeInService
{
	protected void InitializeService() throws Exception
	{
		// The signature is the class's full name, com.obdanex.example.ExampleService.
		serviceSignature = this.getClass().getName();
	}
	
	protected boolean PostInitializeService(String identificationKey, ArrayList<ServiceAdapterObject> callableAdapters) throws Exception
	{
		return(true);
	}
	
	protected JSONArray RetrieveServers(String applicationName) throws Exception
	{
		return(new JSONArray());
	}
	
	protected String Service2Service(String jsessionID, ArrayList<ServiceAdapterObject> callableAdapters, String apiMessage, JSONObject apiData) throws Exception
	{
		return(answerFromAdapters(callableAdapters, apiMessage, apiData));
	}
	
	protected String Application2Service(String jsessionID, String userID, String applicationID, ArrayList<ServiceAdapterObject> callableAdapters, String applicationMessage, JSONObject inputData) throws Exception
	{
		return(answerFromAdapters(callableAdapters, applicationMessage, inputData));
	}
	
	protected String ShutdownApplication(String jsessionID, String userID, String applicationID) throws Exception
	{
		return("");
	}
	
	protected String UploadedFileAvailable(String jsessionID, JSONObject jsonFileDescription, ArrayList<ServiceAdapterObject> callableAdapters) throws Exception
	{
		return(jsonFileDescription.toString());
	}
	
	protected String GetServiceReport(String jsessionID, JSONObject jsonDataObject) throws Exception
	{
		JSONObject serviceReport = new JSONObject();
		serviceReport.put("service_name", this.getServletName());
		serviceReport.put("report_requested", jsonDataObject);
		// The count is the number of top-level keys in the requested object.
		serviceReport.put("report_field_count", jsonDataObject.length());
		
		JSONObject reply = new JSONObject();
		reply.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
		reply.put("service_report", serviceReport);
		
		return(reply.toString());
	}
	
	private String answerFromAdapters(ArrayList<ServiceAdapterObject> callableAdapters, String message, JSONObject data)
	{
		JSONArray answers = new JSONArray();
		
		for(ServiceAdapterObject adapterObject : callableAdapters)
		{
			// Every configured adapter class must be ExampleAdapter, because the cast runs before
			// the active check. Any other class throws ClassCastException, even for an inactive
			// adapter.
			ExampleAdapter adapter = (ExampleAdapter)AdapterManager.getInstance().getAdapter(adapterObject.getAdapterClassName());
			
			// Inactive adapters and class names with no instance are skipped, so the reply can
			// hold an empty array and still say SUCCESS.
			if(adapterObject.getAdapterActive() && adapter != null)
			{
				JSONObject answer = new JSONObject();
				answer.put("adapter_id", adapterObject.getAdapterID());
				answer.put("adapter_data", adapter.answer(message, data));
				answers.put(answer);
			}
		}
		
		JSONObject reply = new JSONObject();
		reply.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
		reply.put(ServiceConstants.SERVICE_DATA, answers);
		
		return(reply.toString());
	}
}
