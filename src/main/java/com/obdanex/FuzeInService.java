/*
 * Provides an abstract servlet base that a concrete service extends. init sets up logging, runs
 * the subclass's InitializeService, publishes the class-level keys and signature to CommonData,
 * parses the adapter, user-to-service and application configurations and instantiates the
 * configured adapter classes. Each POST reaches doPost, which sends multipart uploads to
 * validateUpload and otherwise requires an identification_key and dispatches on the action
 * parameter. Built-in actions are answered in doPost; notify_service messages go through
 * NotifyService, which answers administrative and log queries or hands the rest to the
 * Service2Service hook; any other action goes through ApplicationToService to the
 * Application2Service hook. Replies are JSON strings written once at the end of doPost, except a
 * notify_service download, which downloadServiceData streams with HTTP conditional and byte-range
 * handling.
 */
package com.obdanex;

import com.obdanex.about_service.AboutService;
import com.obdanex.adapter_management.AdapterManager;
import com.obdanex.components.LogEvent;
import com.obdanex.configurations.applicationConfiguration.ApplicationConfigurationParser;
import com.obdanex.configurations.serviceConfiguration.AdapterConfigurationParser;
import com.obdanex.configurations.serviceConfiguration.ServiceAdapterObject;
import com.obdanex.configurations.userToServiceConfiguration.UserToServiceConfigurationParser;
import com.obdanex.download_management.ByteRange;
import com.obdanex.download_management.DownloadHelper;
import com.obdanex.encryption.EncryptDecrypt;
import com.obdanex.exceptions.StackTraceUtil;
import com.obdanex.notification_controllers.FuzeInNotificationController;
import com.obdanex.service_controllers.ApplicationController;
import com.obdanex.service_controllers.ServiceController;
import com.obdanex.service_controllers.UserToServiceController;
import com.obdanex.session_management.ActiveSessionManager;
import com.obdanex.session_management.CommonData;
import com.obdanex.session_management.ServiceSessionManager;
import com.obdanex.util.AJAXUtil;
import com.obdanex.util.JsonError;
import com.obdanex.util.Split;
import com.obdanex.util.j2ee.JSONResponse;
import com.obdanex.util.j2ee.ServletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.IOUtils;
import org.clapper.util.classutil.ClassUtil;
import org.clapper.util.classutil.ClassUtilException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the abstract hooks below, and the servlet container drives init, doPost and
 * destroy. The keys, logger and log parser are static fields of this base class, so every subclass
 * loaded by the same class loader shares one copy of them.
 */
public abstract class FuzeInService extends HttpServlet 
{
	/*
	Any configuration we do will be through the implementors web.xml file
	*/
	protected static String serviceSignature = "";
	protected static String adapterConfiguration = "";
	protected static String userToServiceConfiguration = "";
	protected static String serviceToServiceConfiguration = "";
	protected static String applicationConfiguration = "";
	/**
	 * Generated once when the class loads and never reassigned in this class; init copies this key
	 * and the two below into CommonData, so they stay fixed while the class is loaded.
	 */
	private static String serviceToServiceIdentificationKey = EncryptDecrypt.generateHMAC_SHA256Key();
	private static String serviceToServiceApplicationID = EncryptDecrypt.generateHMAC_SHA256Key();
	/**
	 * Becomes the service key: register_service_to_fuzein and load_remote_application return it,
	 * and notify_service accepts only requests whose identification_key equals it.
	 */
	private static String serverKey = EncryptDecrypt.generateHMAC_SHA256Key();
	/**
	 * Created at the start of init, before any step that can fail, so the catch blocks in init and
	 * in every request handler can log through it.
	 */
	protected static ServiceLogger serviceLogger;
	/**
	 * One parser serves all requests; get_application_usage and get_event_history set its log name
	 * and filters, call init, query it, then clear the filters.
	 */
	protected static ServiceLogParser serviceLogParser;
	/**
	 * Parses the date_from and date_to values of get_application_usage in the yyyy-MM-dd pattern;
	 * a value in another shape makes parse throw, and that request gets a 001 error.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/*
	----------------------------------------------------------
	The Abstract Methods to be implemented by the Developer
	in their version
	*/
	protected abstract void InitializeService() throws Exception;		
	/**
	 * Called on each register_service_to_fuzein request after registerToFuzeIn succeeded, with the
	 * service key and every adapter from the adapter configuration.
	 */
	protected abstract boolean PostInitializeService(String identificationKey, ArrayList<ServiceAdapterObject> callableAdapters) throws Exception;			
	protected abstract JSONArray RetrieveServers(String applicationName) throws JSONException, Exception;
	/**
	 * Reached from NotifyService for any message it does not recognise, and only when at least one
	 * adapter is configured. The first argument is the caller's identification key, which has
	 * already been checked equal to the service key on that path.
	 */
	protected abstract String Service2Service(String jsessionID, ArrayList<ServiceAdapterObject> callableAdapters, String apiMessage, JSONObject apiData) throws JSONException, Exception;
	/**
	 * Reached from ApplicationToService for actions not handled by doPost or ApplicationToService,
	 * with only the adapters granted to userID; inputData is null when the request has no data
	 * parameter.
	 */
	protected abstract String Application2Service(String jsessionID, String userID, String applicationID, ArrayList<ServiceAdapterObject> callableAdapters, String applicationMessage, JSONObject inputData) throws JSONException, Exception;		
	/**
	 * Called by shutdown_application before the application is removed from the session; if it
	 * throws, removeApplication is skipped and a 001 error is returned.
	 */
	protected abstract String ShutdownApplication(String jsessionID, String userID, String applicationID) throws Exception;		
	/**
	 * Called once after the whole multipart body has been read, and only when adapters are
	 * configured. The description holds the fields of the last file written, only upload_is_valid
	 * false after a failed write, or nothing when no file part was written.
	 */
	protected abstract String UploadedFileAvailable(String jsessionID, JSONObject jsonFileDescription, ArrayList<ServiceAdapterObject> callableAdapters) throws Exception;
	/**
	 * Answers the get_service_report notification with its nested data object; the returned string
	 * goes back to the caller unchanged.
	 */
	protected abstract String GetServiceReport(String jsessionID, JSONObject jsonDataObject) throws Exception;
	/*
	----------------------------------------------------------
	*/
	public void destroy()
	{		
		// Releases the notification controller singleton first, then logs the shutdown event, and
		// only then hands over to HttpServlet.destroy.
		FuzeInNotificationController.getInstance().releaseInstance();
		serviceLogger.logEvent(ServiceLogConstants.EVENT_TYPE_SERVICE_SHUTDOWN, "Time goes here.");
		super.destroy();
	}
	
	/**
	 * Setup order matters here: the logger comes first so later failures can be logged, the
	 * subclass hook runs before its values are published, and the configurations are parsed before
	 * adapters are instantiated from them.
	 */
	public void init() throws ServletException
	{
		try
		{
			// Absolute path of the web application root; the log4j file name is appended to it
			// directly, so that init parameter must be relative to the root and carry no leading
			// separator of its own.
			String prefix = this.getServletContext().getRealPath("/");
			String log4jConfigFileName = this.getInitParameter("FuzeinService-log4j-init-file");
			String serviceLogsDirectory = this.getInitParameter("FuzeinService-log4j-logs-location");
			
			// The logger object always exists, but it is only pointed at a log4j file, named and
			// initialised when the FuzeinService-log4j-init-file parameter is present.
			serviceLogger = new ServiceLogger();
			
			if(log4jConfigFileName != null)
			{
				serviceLogger.setLog4jConfigurationLocation(new StringBuilder(prefix).append(log4jConfigFileName).toString());
				serviceLogger.setLoggerName("SERVICE");
				serviceLogger.init();
			}
			
			System.out.println("Starting " + this.getServletName());
			serviceLogger.logEvent(ServiceLogConstants.EVENT_TYPE_SERVICE_INIT, "Starting " + this.getServletName());
			
			serviceLogParser = new ServiceLogParser();
			
			// The logs location is optional; without it setServiceLogDirectory is never called on
			// the parser.
			if(serviceLogsDirectory != null)
			{
				serviceLogParser.setServiceLogDirectory(serviceLogsDirectory);
			}
			
			// The subclass hook runs before the values below are copied into CommonData, so a
			// subclass that assigns serviceSignature here has that value published.
			this.InitializeService();
			
			// CommonData holds the context root that the application configuration path and
			// adapters with an empty path are resolved against, plus the keys and names later read
			// by the request handlers.
			CommonData.getInstance().setRunningServletContext(this.getServletContext().getRealPath("/"));						
			CommonData.getInstance().setServiceKey(serverKey);
			CommonData.getInstance().setServletName(this.getServletName());
			CommonData.getInstance().setServiceSignature(serviceSignature);
			CommonData.getInstance().setServiceToServiceApplicationID(serviceToServiceApplicationID);
			CommonData.getInstance().setServiceToServiceIdentificationKey(serviceToServiceIdentificationKey);
			
			// The adapter and user-to-service file parameters are passed exactly as given, while
			// the application configuration name is joined to the context root with a slash.
			AdapterConfigurationParser.getInstance().setConfigurationFile(this.getInitParameter("AdapterConfiguration"));
			AdapterConfigurationParser.parse();
			UserToServiceConfigurationParser.getInstance().setConfigurationFile(this.getInitParameter("UserToServiceConfiguration"));
			UserToServiceConfigurationParser.parse();
			ApplicationConfigurationParser.getInstance().setConfigurationFile(CommonData.getInstance().getRunningServletContext()+"/"+this.getInitParameter("ApplicationConfiguration"));			
			ApplicationConfigurationParser.parse();			
			// Must follow AdapterConfigurationParser.parse, because it iterates the adapter list
			// that parse loaded.
			InstantiateAdapters();			
		}
		catch(Exception e)
		{			
			// Any failure in the steps above is logged and init returns at once, so the two
			// SUCCESS messages below are written only after the whole sequence completed.
			serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
			return;
		}
		System.out.println("Starting " + this.getServletName()+ " SUCCESS");
		serviceLogger.logEvent(ServiceLogConstants.EVENT_TYPE_SERVICE_INIT, "Starting " + this.getServletName()+ " SUCCESS");
		super.init();
	}
	
    /**
     * Routes each POST to exactly one branch, each of which fills ajaxResponse, either with a
     * result or with an error built in its own catch, so exceptions from the helpers do not escape
     * this method.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException 
    {
		String ajaxResponse = "";
		// A missing action becomes an empty string so the equals comparisons below cannot throw;
		// an empty action falls through to ApplicationToService, which answers it with FAILED.
		String action = (request.getParameter("action") == null) ? "" : request.getParameter("action");
		String identificationKey = request.getParameter("identification_key");
		
		// Multipart bodies are handled before the identification key check, because for an upload
		// validateUpload reads the key from a form field inside the streamed body.
		if(ServletFileUpload.isMultipartContent(request))
		{
			try
			{
				boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		 
				if(isMultipart)
				{				
					ajaxResponse = validateUpload(request.getSession(), request, response);
				}
			}
			catch(Exception e)
			{		
				System.out.println("Upload Exception: " + e.toString());
				serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
				ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", e.toString()));				
			}
		}
		else
		{
			// Every non-upload action requires a non-empty identification_key; only notify_service
			// also checks its value against the service key.
			if(identificationKey == null || identificationKey.length() == 0)
			{
				String strError = "An Identification Key is required, we cannot proceed any further";
				ajaxResponse = JSONResponse.buildResponse(JsonError.LoadError("001", strError));
			}
			else
			{
				String userID = request.getParameter("user_id");
				String applicationID = request.getParameter("application_id");				
				
				if(action.equals("register_service_to_fuzein"))
				{					
					try
					{
						String jsonQueries = request.getParameter("data");
						JSONObject jsonObject = new JSONObject(jsonQueries);
						// Registration data arrives as a JSON string in the data parameter; a
						// missing or malformed value makes the JSONObject constructor throw, and
						// the catch answers with the stack trace as a 001 error.
						ServiceSessionManager.getInstance().registerToFuzeIn(jsonObject);
						JSONObject registrationResponse = new JSONObject();
						// The reply hands back the service key, the same value notify_service
						// later demands as identification_key.
						registrationResponse.put("service_key", CommonData.getInstance().getServiceKey());							
						registrationResponse.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
						ArrayList<ServiceAdapterObject> callableAdapters = AdapterConfigurationParser.getInstance().getServiceAdapters();
						PostInitializeService(CommonData.getInstance().getServiceKey(), callableAdapters);
						serviceLogger.logEvent(ServiceLogConstants.EVENT_TYPE_ACTION, action);						
						ajaxResponse = JSONResponse.buildResponse(registrationResponse.toString());							
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", StackTraceUtil.getFuzeInStackTrace(e)));											
					}
				}
				else if(action.equals("get_server_messaging_configuration"))
				{
					// Only answered once registration has given ServiceSessionManager this
					// service's object; before that a 003 error is returned.
					if(ServiceSessionManager.getInstance().getThisServiceObject() == null)
					{
						ajaxResponse = JSONResponse.buildResponse(JsonError.LoadError("003", "This service was not identified by FuzeIn. Cannot process request"));
					}
					else
					{
						JSONObject registrationResponse = new JSONObject();
						try
						{
							registrationResponse.put("service_notification_action", "notify_service");
							// A fresh key is generated on every call and is not stored anywhere in
							// this class.
							registrationResponse.put("service_messaging_key", EncryptDecrypt.generateHMAC_SHA256Key());							
						}
						catch(Exception e)
						{	
							System.out.println(e.toString());
							serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
							AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", StackTraceUtil.getFuzeInStackTrace(e)));											
						}											
						ajaxResponse = JSONResponse.buildResponse(registrationResponse.toString());							
					}
				}			
				else if(action.equals("validate_key"))
				{
					try
					{
						// Key validation is delegated with the SignatureFiles init parameter and
						// the raw data string.
						ajaxResponse = ServiceController.validateKey(this.getInitParameter("SignatureFiles"), request.getParameter("data"));	
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}	
				else if(action.equals("get_desktop_applications"))
				{
					try
					{
						ajaxResponse = UserToServiceController.RetrieveDesktopApplications(userID);	
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}		
				else if(action.equals("list_service_adapters"))
				{
					try
					{
						JSONObject jsonAdapters = AdapterConfigurationParser.toJSON();
						jsonAdapters.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
						ajaxResponse = jsonAdapters.toString();	
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}
				else if(action.equals("list_service_applications"))
				{
					try
					{
						JSONObject jsonObject = ApplicationController.retrieveServiceApplications();
						
						// The controller's result must contain a rows array: an empty one is
						// reported as NO_APPLICATIONS rather than SUCCESS, and a missing one
						// throws into the catch.
						if(jsonObject.getJSONArray("rows").length() == 0)
						{
							jsonObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.NO_APPLICATIONS);
						}	
						else
						{
							jsonObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
						}							
						ajaxResponse = jsonObject.toString();	
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}				
				else if(action.equals("get_application_configuration"))
				{
					try
					{
						JSONObject jsonObject = ApplicationController.RetrieveApplicationConfiguration(applicationID);
						jsonObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
						ajaxResponse = jsonObject.toString();	
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}							
				else if(action.equals("load_remote_application"))
				{
					try
					{					
						JSONObject jsonData = new JSONObject(request.getParameter("data"));
						String applicationName = jsonData.getString("application_constructor");
						// A null construct is reported as a FAILED status with a reason inside an
						// ordinary JSON reply, not as an error response.
						JSONObject jsonApplicationObject = UserToServiceController.RetrieveApplicationConstruct(userID, applicationName);							
								
						if(jsonApplicationObject != null)
						{
							jsonApplicationObject.put("service_key", CommonData.getInstance().getServiceKey());
							jsonApplicationObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);													
						}
						else
						{
							jsonApplicationObject = new JSONObject();
							jsonApplicationObject.put(ServiceConstants.ERROR_REASON, "You have not been given the rights to access this application");
							jsonApplicationObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.FAILED);	
						}
						ajaxResponse = jsonApplicationObject.toString();
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}	
				else if(action.equals("retrieve_application_construct"))
				{
					try
					{
						JSONObject jsonObject = UserToServiceController.RetrieveUserApplication(userID, applicationID, "Jordan");
						jsonObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);													
						ajaxResponse = jsonObject.toString();	
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}	
				else if(action.equals("download_application_module"))
				{
					try
					{
						// The data parameter is parsed once per field; running_os, module_id and
						// module_type must all be present or getString throws into the catch.
						String runningOS = new JSONObject(request.getParameter("data")).getString("running_os");
						String moduleID = new JSONObject(request.getParameter("data")).getString("module_id");
						String moduleType = new JSONObject(request.getParameter("data")).getString("module_type");
						JSONObject jsonObject = ApplicationController.downloadModule(runningOS, request.getParameter("service_key"), applicationID, moduleID, moduleType);
						jsonObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);													
						ajaxResponse = jsonObject.toString();	
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}				
				else if(action.equals("download_application"))
				{
					try
					{
						// Uses the same fields and the same ApplicationController.downloadModule
						// call as download_application_module.
						String runningOS = new JSONObject(request.getParameter("data")).getString("running_os");
						String moduleID = new JSONObject(request.getParameter("data")).getString("module_id");
						String moduleType = new JSONObject(request.getParameter("data")).getString("module_type");
						JSONObject jsonObject = ApplicationController.downloadModule(runningOS, request.getParameter("service_key"), applicationID, moduleID, moduleType);
						jsonObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);													
						ajaxResponse = jsonObject.toString();	
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}	
				else if(action.equals("application_instantiated"))
				{
					// The application name is logged and followed by the user ID;
					// get_application_usage later reads back exactly these two event types from
					// the log.
					serviceLogger.logEvent(ServiceLogConstants.EVENT_TYPE_APPLICATION_INIT, ApplicationConfigurationParser.getInstance().getApplication(applicationID).getApplicationName());
					serviceLogger.logEvent(ServiceLogConstants.USER_ID, userID);						
					try
					{						
						// The session keyed by identificationKey is started on the first
						// application start for that key and reused for later ones.
						if(ActiveSessionManager.getInstance().getSession(identificationKey) == null)
						{
							ActiveSessionManager.getInstance().startUserSession(identificationKey, userID, request);
						}
						JSONObject jsonObject = ActiveSessionManager.getInstance().addApplication(identificationKey, applicationID);
						jsonObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);													
						ajaxResponse = jsonObject.toString();	
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}
				else if(action.equals("shutdown_application"))
				{
					serviceLogger.logEvent(ServiceLogConstants.EVENT_TYPE_APPLICATION_SHUTDOWN, ApplicationConfigurationParser.getInstance().getApplication(applicationID).getApplicationName());
					serviceLogger.logEvent(ServiceLogConstants.USER_ID, userID);					
					try
					{
						ShutdownApplication(identificationKey, userID, applicationID);
						JSONObject jsonObject = ActiveSessionManager.getInstance().removeApplication(identificationKey, applicationID);
						// removeApplication may already set its own status; SUCCESS is added only
						// when it did not.
						if(!jsonObject.has(ServiceConstants.SERVICE_STATUS))
						{
							jsonObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);													
						}
						ajaxResponse = jsonObject.toString();	
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", StackTraceUtil.getFuzeInStackTrace(e)));											
					}							
				}
				else if(action.equals("notify_service"))
				{				
					try
					{				
						String requestData = request.getParameter("data");
						// Only the service key handed out at registration is accepted here; any
						// other non-empty key gets a 001 error.
						if(!identificationKey.equals(CommonData.getInstance().getServiceKey()))
						{
							ajaxResponse = JSONResponse.buildResponse(JsonError.LoadError("001", "The Identification Key is not this service's key, we cannot proceed any further"));
						}
						else if(requestData == null)
						{
							JSONObject jsonError = new JSONObject();
							jsonError.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.FAILED);	
							jsonError.put(ServiceConstants.ERROR_REASON, "The 'notify_service' action requires a 'data' parameter");
							ajaxResponse = jsonError.toString();
						}
						else
						{						
							JSONObject jsonData = new JSONObject(requestData);
							// A download message writes the file straight to the response and
							// returns, skipping the JSON write at the end of doPost so no text is
							// appended to the file body.
							if(jsonData.getString("message").equals("download"))
							{
								downloadServiceData(request, response, jsonData.getJSONObject("data"));
								return;
							}
							else
							{
								// Other messages go to NotifyService with the whole parsed object
								// re-serialised, so NotifyService sees both message and data.
								ajaxResponse = NotifyService(identificationKey, jsonData.getString("message"), jsonData.toString());
							}
						}						
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						
						// The cause, when there is one, is logged as a separate event in addition
						// to the full exception.
						if(e.getCause() != null)
						{
							serviceLogger.logEvent(ServiceLogConstants.EXCEPTION_NAME, e.getCause().toString());
						}
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", e.toString()));											
					}							
				}
				else
				{
					try
					{
						// Any action not matched above is treated as an application message and
						// routed through ApplicationToService.
						ajaxResponse = ApplicationToService(identificationKey, userID, applicationID, action, request);
					}
					catch(Exception e)
					{	
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
						ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", StackTraceUtil.getFuzeInStackTrace(e)));											
					}					
				}
			}
		}
		// The single write for all JSON paths; only the download branch returns before reaching
		// it.
		ServletUtil.postToClient(ServletUtil.javascriptResponse(response), ajaxResponse);		
    }
	
	protected JSONObject getSessionUserInformation(String identificationKey) throws Exception
	{
		// Asks the notification controller for the user behind identificationKey; the reply must
		// be a JSON object string, or the constructor throws to the caller.
		String response = FuzeInNotificationController.getInstance().notifyFuzeIn("get_session_user_info", identificationKey, false);
		JSONObject jsonResponseObject = new JSONObject(response);
		return jsonResponseObject;
	}
		
	private void InstantiateAdapters()
	{
		// Each configured adapter is loaded on its own: an exception is logged and the loop moves
		// on, so one bad entry does not stop the rest from being registered.
		ArrayList<ServiceAdapterObject> serviceAdapters = AdapterConfigurationParser.getInstance().getServiceAdapters();		
		
		for(ServiceAdapterObject adapterObject : serviceAdapters)
		{		
			try
			{
				// An empty adapter path means the web application root is used, as the later log
				// entry records; otherwise the configured path is used.
				if(adapterObject.getAdapterPath().equals(""))
				{
					ClassUtil.fileCanContainClasses(new File(CommonData.getInstance().getRunningServletContext()));
				}
				else
				{
					ClassUtil.fileCanContainClasses(new File(adapterObject.getAdapterPath()));
				}				
				// The class is instantiated by its configured name, and that same name serves as
				// the AdapterManager key.
				Object serviceAdapterObject = ClassUtil.instantiateClass(adapterObject.getAdapterClassName());
				AdapterManager.getInstance().addAdapter(adapterObject.getAdapterClassName(), serviceAdapterObject);
				serviceLogger.logEvent(ServiceLogConstants.EVENT_TYPE_ADAPTER_INIT, adapterObject.getAdapterClassName());
				if(adapterObject.getAdapterPath().equals(""))
				{
					serviceLogger.logEvent("adapter_path", "Local (As a .class)");
				}
				else
				{
					serviceLogger.logEvent("adapter_path", adapterObject.getAdapterPath());
				}
			}
			catch(ClassUtilException exc)
			{				
				System.out.println(exc.toString());
				serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(exc));				
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
				serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
			}		
		}
	}		
	
	/**
	 * Handles a notify_service message that is not a download and returns the JSON reply string;
	 * exceptions are logged and rethrown, so doPost's notify_service catch builds the error reply.
	 */
	private String NotifyService(String identificationKey, String apiMessage, String apiData) throws JSONException, Exception
	{
		String ajaxResponse = "";		
		// apiData is the whole notify_service object, so each message's own payload is read from
		// its nested data object.
		JSONObject jsonObject = new JSONObject(apiData);
		
		try
		{
			if(apiMessage.equals("retrieve_user_applications"))
			{
				ajaxResponse = UserToServiceController.RetrieveUserApplications(jsonObject.getString("user_id"));
			}
			else if(apiMessage.equals("get_adapter_users"))
			{
				JSONObject jsonDataObject = jsonObject.getJSONObject("data");
				// Branches with required fields leave ajaxResponse empty when a field is missing,
				// so the caller receives an empty string rather than an error.
				if(jsonDataObject.has("adapter_id") == true)
				{
					ajaxResponse = UserToServiceConfigurationParser.getInstance().getUsersForAdapter(jsonDataObject.getString("adapter_id"));
				}
			}
			else if(apiMessage.equals("add_batch_priviledges"))
			{
				JSONObject jsonDataObject = jsonObject.getJSONObject("data");				
				ajaxResponse = UserToServiceConfigurationParser.getInstance().addBatchPriviledges(jsonDataObject);	
			}	
			else if(apiMessage.equals("remove_batch_priviledges"))
			{			
				JSONObject jsonDataObject = jsonObject.getJSONObject("data");				
				ajaxResponse = UserToServiceConfigurationParser.getInstance().removeBatchPriviledges(jsonDataObject);	
			}
			else if(apiMessage.equals("remove_all_priviledges"))
			{			
				JSONObject jsonDataObject = jsonObject.getJSONObject("data");				
				ajaxResponse = UserToServiceConfigurationParser.getInstance().removeAllPriviledges(jsonDataObject);					
			}						
			else if(apiMessage.equals("add_adapter_priviledges"))
			{
				JSONObject jsonDataObject = jsonObject.getJSONObject("data");
				
				// Privilege changes need both the target id and a users entry; the parser receives
				// the whole data object.
				if(jsonDataObject.has("adapter_id") == true && jsonDataObject.has("users") == true)
				{
					ajaxResponse = UserToServiceConfigurationParser.getInstance().addAdapterPriviledge(jsonDataObject);					
				}
			}
			else if(apiMessage.equals("remove_adapter_priviledges"))
			{
				JSONObject jsonDataObject = jsonObject.getJSONObject("data");
				
				if(jsonDataObject.has("adapter_id") == true && jsonDataObject.has("users") == true)
				{
					ajaxResponse = UserToServiceConfigurationParser.getInstance().removeAdapterPriviledge(jsonDataObject);
				}
			}
			else if(apiMessage.equals("add_application_priviledges"))
			{
				JSONObject jsonDataObject = jsonObject.getJSONObject("data");
				
				if(jsonDataObject.has("application_id") == true && jsonDataObject.has("users") == true)
				{
					ajaxResponse = UserToServiceConfigurationParser.getInstance().addApplicationPriviledge(jsonDataObject);					
				}
			}
			else if(apiMessage.equals("remove_application_priviledges"))
			{
				JSONObject jsonDataObject = jsonObject.getJSONObject("data");
				
				if(jsonDataObject.has("application_id") == true && jsonDataObject.has("users") == true)
				{
					ajaxResponse = UserToServiceConfigurationParser.getInstance().removeApplicationPriviledge(jsonDataObject);
				}
			}			
			else if(apiMessage.equals("get_application_users"))
			{
				JSONObject jsonDataObject = jsonObject.getJSONObject("data");
				
				if(jsonDataObject.has("application_id") == true)
				{
					ajaxResponse = UserToServiceConfigurationParser.getInstance().getUsersForApplication(jsonDataObject.getString("application_id"));
				}
			}	
			else if(apiMessage.equals("get_application_usage"))
			{
				try
				{
					JSONObject jsonData = jsonObject.getJSONObject("data");
					JSONObject serviceProcessResults = new JSONObject();
					
					// Both bounds must be present; a missing one gives a FAILED reply with a
					// reason instead of an exception.
					if(jsonData.has("date_from") && jsonData.has("date_to"))
					{
						// The parser is pointed at the service_access log and filtered to
						// application-start and user-id events, the pair written by
						// application_instantiated.
						serviceLogParser.setServiceLogName("service_access");
						serviceLogParser.addEventNameFilter(ServiceLogConstants.EVENT_TYPE_APPLICATION_INIT);
						serviceLogParser.addEventNameFilter(ServiceLogConstants.USER_ID);
						serviceLogParser.init();
						Date date = dateFormat.parse(jsonData.getString("date_from"));
						Calendar calendarFrom = Calendar.getInstance();
						calendarFrom.setTime(date);
						date = dateFormat.parse(jsonData.getString("date_to"));
						Calendar calendarTo = Calendar.getInstance();
						calendarTo.setTime(date);
						
						String logEventUserID = "";
						MultiValueMap multiValueMap = MultiValueMap.decorate(new TreeMap());
						// The events come back as one flat list in which user-id and
						// application-start events are interleaved.
						List<LogEvent> parsingResults = serviceLogParser.getTimeFrameEvents(calendarFrom, calendarTo);
						
						// Each application-start event is attributed to the user ID from the most
						// recent user-id event before it in the list; multiValueMap then maps each
						// user to every application name seen, duplicates included.
						for(LogEvent logEvent : parsingResults)
						{
							if(logEvent.getEventName().equals(ServiceLogConstants.USER_ID))
							{
								logEventUserID = logEvent.getEventData();
							}
							else if(logEvent.getEventName().equals(ServiceLogConstants.EVENT_TYPE_APPLICATION_INIT))
							{
								multiValueMap.put(logEventUserID, logEvent.getEventData());
							}
						}
						
						JSONArray results = new JSONArray();
						// Reused for every user and cleared at the top of each pass; mapping each
						// name to itself makes the size of its collection the number of starts.
						MultiValueMap applicationMap = MultiValueMap.decorate(new TreeMap());
						Set<String> mapKeys = multiValueMap.keySet();
						
						// Example: a user whose collection is A, B, A yields two rows, A with
						// count 2 and B with count 1; the TreeMap backing sorts users and
						// application names.
						for(String key : mapKeys)
						{
							applicationMap.clear();
							Collection<String> appNameCollection = multiValueMap.getCollection(key);
							
							for(String appName : appNameCollection)
							{								
								applicationMap.put(appName, appName);
							}
							
							Set<String> appKeySet = applicationMap.keySet();
							
							for(String appName : appKeySet)
							{
								JSONObject appUsageResults = new JSONObject();
								// service_name is the runtime class name of the concrete subclass,
								// not of this base class.
								appUsageResults.put("service_name", this.getClass().getName());
								appUsageResults.put("user_id", key);
								appUsageResults.put("application_name", appName);
								appUsageResults.put("application_usage_count", applicationMap.getCollection(appName).size());
								results.put(appUsageResults);
							}
						}
						serviceProcessResults.put(ServiceConstants.SERVICE_DATA, results);							
						serviceProcessResults.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
						// Filters are cleared after a successful query so the next request on the
						// shared parser starts without them.
						serviceLogParser.clearEventNameFilter();
					}
					else
					{						
						serviceProcessResults.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.FAILED);	
						serviceProcessResults.put(ServiceConstants.ERROR_REASON, new StringBuilder("date_from").append(" or ").append("date_to").append(" MISSING IN REQUEST."));
					}
					ajaxResponse = serviceProcessResults.toString();
				}
				catch(Exception e)
				{	
					System.out.println(e.toString());
					serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
					ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", e.toString()));											
				}
			}	
			else if(apiMessage.equals("get_event_history"))
			{
				try
				{
					JSONObject jsonData = jsonObject.getJSONObject("data");
					String queryType = jsonData.getString("query_type");
					serviceLogParser.setServiceLogName(jsonData.getString("log_type"));
					String eventFilter = jsonData.getString("event_filter");
					
					// Any selects the DEBUG, ERROR and INFO event types; any other value is used
					// as the single type filter.
					if(eventFilter.equals("Any"))
					{
						serviceLogParser.addEventTypeFilter("DEBUG");
						serviceLogParser.addEventTypeFilter("ERROR");
						serviceLogParser.addEventTypeFilter("INFO");
					}
					else
					{
						serviceLogParser.addEventTypeFilter(eventFilter);
					}
					serviceLogParser.init();
					
					if(queryType.equals("date_range"))
					{
						String startDate = jsonData.getString("start_date");
						// Only the part before T is kept and split on dashes into year, month and
						// day; Calendar months are zero-based, so a month part of 3 is set as 2.
						// Three-argument set keeps the current time of day, and a value without T
						// makes substring throw into the 001 catch.
						startDate = startDate.substring(0, startDate.indexOf("T"));
						String[] splitDate = Split.split(startDate, "-");
						Calendar startCalDate = Calendar.getInstance();
						startCalDate.set(Integer.parseInt(splitDate[0]), Integer.parseInt(splitDate[1]) - 1, Integer.parseInt(splitDate[2]));
						String endDate = jsonData.getString("end_date");
						endDate = endDate.substring(0, endDate.indexOf("T"));
						splitDate = Split.split(endDate, "-");
						Calendar endCalDate = Calendar.getInstance();
						endCalDate.set(Integer.parseInt(splitDate[0]), Integer.parseInt(splitDate[1]) - 1, Integer.parseInt(splitDate[2]));
						int paginationSize = jsonData.getInt("page_size");
						int currentPage = jsonData.getInt("current_page");
						
						// The paged result's events, parsing_count, total_pages, start_rows,
						// end_rows and total_rows are renamed into the reply; a missing key makes
						// getJSONArray or getInt throw.
						JSONObject parsingResults = serviceLogParser.getTimeFrameEventsPaged(startCalDate, endCalDate, paginationSize, currentPage);
						JSONObject jsonResponseObject = new JSONObject();
						jsonResponseObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
						jsonResponseObject.put("event_history", parsingResults.getJSONArray("events"));
						jsonResponseObject.put("event_count", parsingResults.getInt("parsing_count"));
						jsonResponseObject.put("page_count", parsingResults.getInt("total_pages"));
						jsonResponseObject.put("start", parsingResults.getInt("start_rows"));
						jsonResponseObject.put("end", parsingResults.getInt("end_rows"));
						jsonResponseObject.put("total_rows", parsingResults.getInt("total_rows"));
						ajaxResponse = jsonResponseObject.toString();
					}
					else if(queryType.equals("single_date"))
					{
						// Same date handling as date_range, for a single day.
						String requestedDate = jsonData.getString("date_requested");
						requestedDate = requestedDate.substring(0, requestedDate.indexOf("T"));
						String[] splitDate = Split.split(requestedDate, "-");
						Calendar requestedCalDate = Calendar.getInstance();
						requestedCalDate.set(Integer.parseInt(splitDate[0]), Integer.parseInt(splitDate[1]) - 1, Integer.parseInt(splitDate[2]));
						int paginationSize = jsonData.getInt("page_size");
						int currentPage = jsonData.getInt("current_page");
												
						JSONObject parsingResults = serviceLogParser.getSingleDayEvents(requestedCalDate, paginationSize, currentPage);
						JSONObject jsonResponseObject = new JSONObject();
						jsonResponseObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
						jsonResponseObject.put("event_history", parsingResults.getJSONArray("events"));
						jsonResponseObject.put("event_count", parsingResults.getInt("parsing_count"));
						jsonResponseObject.put("page_count", parsingResults.getInt("total_pages"));
						jsonResponseObject.put("start", parsingResults.getInt("start_rows"));
						jsonResponseObject.put("end", parsingResults.getInt("end_rows"));
						jsonResponseObject.put("total_rows", parsingResults.getInt("total_rows"));
						ajaxResponse = jsonResponseObject.toString();
					}
					else if(queryType.equals("past_dates"))
					{
						// day_count_requested arrives as a string and is parsed to int; the event
						// filter string is passed along as well as being applied to the parser
						// above.
						String dayCount = jsonData.getString("day_count_requested");
						int paginationSize = jsonData.getInt("page_size");
						int paginationStart = jsonData.getInt("page_start");
						JSONArray eventHistory = serviceLogParser.getPastEvents(Integer.parseInt(dayCount), paginationSize, paginationStart, eventFilter);
						JSONObject jsonResponseObject = new JSONObject();
						jsonResponseObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
						jsonResponseObject.put("event_history", eventHistory);		
						ajaxResponse = jsonResponseObject.toString();
					}
					// Reached for all three query types and for an unknown one, which leaves
					// ajaxResponse empty; the type filters are cleared for the next request.
					serviceLogParser.clearEventTypeFilter();	
				}
				catch(Exception e)
				{	
					System.out.println(e.toString());
					serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
					ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", e.toString()));											
				}	
			}
			else if(apiMessage.equals("get_log_names"))
			{
				JSONArray serviceLogArray = new JSONArray();
				JSONObject jsonResponseObject = new JSONObject();
				
				try
				{
					// The reply lists the logger's log names, which a caller can pass back as
					// log_type in get_event_history.
					for(String string : serviceLogger.getLogNames())
					{
						serviceLogArray.put(string);
					}
					jsonResponseObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);
					jsonResponseObject.put("service_log_list", serviceLogArray);	
				}
				catch(JSONException e)
				{
					System.out.println(e.toString());
					serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
					// The JSON reply is built from jsonResponseObject below whatever happens in
					// this catch, so a failure here still returns that object.
					AJAXUtil.buildJsonResponse(true, JsonError.LoadError("001", e.toString()));
				}
				ajaxResponse = jsonResponseObject.toString();
			}
			else if(apiMessage.equals("get_service_report"))
			{
				JSONObject jsonDataObject = jsonObject.getJSONObject("data");	
				ajaxResponse = GetServiceReport(identificationKey, jsonDataObject);
			}
			else
			{			
				// Unrecognised messages go to the subclass only when adapters are configured; with
				// none the method returns an empty string.
				ArrayList<ServiceAdapterObject> callableAdapters = AdapterConfigurationParser.getInstance().getServiceAdapters();
				
				if(callableAdapters.size() > 0)
				{	
					ajaxResponse = Service2Service(identificationKey, callableAdapters, apiMessage, jsonObject);	
				}
			}
			return ajaxResponse;
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
			serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
			throw e;
		}
	}
	
	/**
	 * Handles every action that doPost does not match itself and returns the JSON reply string;
	 * dispatch failures become FAILED replies, while a data parameter that is not valid JSON is
	 * rethrown to doPost.
	 */
	private String ApplicationToService(String identificationKey, String userID, String applicationID, String applicationMessage, HttpServletRequest servletRequest) throws JSONException, Exception
	{
		String ajaxResponse = "";
		JSONObject jsonObject = null;
		
		// An empty action, including a missing action parameter, gets a FAILED reply before any
		// data is parsed.
		if(applicationMessage.equals(""))
		{
			String errorMsg = "An action message is required";
			serviceLogger.logError(ServiceLogConstants.EVENT_TYPE, errorMsg);
			JSONObject jsonResponseObject = new JSONObject();
			jsonResponseObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.FAILED);	
			jsonResponseObject.put(ServiceConstants.ERROR_REASON, errorMsg);
			return jsonResponseObject.toString();
		}
		else
		{
			try
			{
				// data is optional; without it jsonObject stays null for the branches below, and a
				// value that is not a JSON object is logged and rethrown to doPost.
				if(servletRequest.getParameter("data") != null)
				{
					jsonObject = new JSONObject(servletRequest.getParameter("data"));
				}	
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
				serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
				throw e;
			}
		}
		
		try
		{	
			if(applicationMessage.equals("load_remote_application"))
			{	
				JSONObject jsonDataObject = new JSONObject();
				jsonDataObject.put("action", "instantiate_remote_application");
				// Needs data with service_id and application_id; a null or incomplete data object
				// throws here and the outer catch returns FAILED.
				jsonDataObject.put("service_id", jsonObject.getString("service_id"));
				jsonDataObject.put("application_id", jsonObject.getString("application_id"));
				// The controller's reply must itself be JSON; it is returned as
				// application_configuration together with any application_data the caller sent.
				String response = FuzeInNotificationController.getInstance().notifyFuzeIn("instantiate_remote_application", jsonDataObject, false);
				JSONObject jsonResponseObject = new JSONObject();
				jsonResponseObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);	
				jsonResponseObject.put("application_configuration", new JSONObject(response));
							
				if(jsonObject.has("application_data"))
				{
					jsonResponseObject.put("application_data", jsonObject.getJSONObject("application_data"));
				}	
				ajaxResponse = jsonResponseObject.toString();
			}
			else if(applicationMessage.equals("get_about_info"))
			{					
				ajaxResponse = AboutService.getAboutInformation("About FuzeIn Services");
			}	
			else if(applicationMessage.equals("get_application_help"))
			{
				// Help requests are accepted but answered with an empty response
			}			
			else if(applicationMessage.equals("list_service_application_mimetypes"))
			{
				try
				{
					// The MIME type list is tagged with this service's key as service_id.
					JSONObject jsonAppMimeObject = ApplicationController.RetrieveApplicationMimeTypes();					
					jsonAppMimeObject.put("service_id", CommonData.getInstance().getServiceKey());
					jsonAppMimeObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.SUCCESS);										
					ajaxResponse = jsonAppMimeObject.toString();	
				}
				catch(Exception e)
				{	
					System.out.println(e.toString());
					serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
					ajaxResponse = AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", StackTraceUtil.getFuzeInStackTrace(e)));											
				}							
			}	
			else
			{				
				// Adapters are chosen per user from the user-to-service configuration, whereas
				// NotifyService passes every configured adapter.
				ArrayList<ServiceAdapterObject> callableAdapters = UserToServiceConfigurationParser.getInstance().getUserAdapterClassNames(userID);
				
				if(callableAdapters.size() > 0)
				{
					ajaxResponse = Application2Service(identificationKey, userID, applicationID, callableAdapters, applicationMessage, jsonObject);
				}
				else
				{
					String errorMsg = this.getServletName() + ": No Adapters have been defined for this user.";
					serviceLogger.logError(ServiceLogConstants.EVENT_TYPE, errorMsg);
					JSONObject jsonResponseObject = new JSONObject();
					jsonResponseObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.FAILED);	
					jsonResponseObject.put(ServiceConstants.ERROR_REASON, errorMsg);
					ajaxResponse = jsonResponseObject.toString();
				}
			}
		}
		catch(Exception e)
		{
			// Any exception in the dispatch above becomes a FAILED reply carrying the loggable
			// exception text instead of being rethrown.
			System.out.println(e.toString());
			serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));	
			JSONObject jsonResponseObject = new JSONObject();
			jsonResponseObject.put(ServiceConstants.SERVICE_STATUS, ServiceConstants.status.FAILED);	
			jsonResponseObject.put(ServiceConstants.ERROR_REASON, StackTraceUtil.getFuzeInLoggableInfo(e));
			ajaxResponse = jsonResponseObject.toString();	
			return ajaxResponse;
		}
		return ajaxResponse;
	}
	
	/**
	 * Streams a multipart upload into a per-user directory under the sandbox named in the body,
	 * then lets the subclass react to the described file.
	 */
	private String validateUpload(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String ajaxResponse = "";
		String identificationKey = "";
        ServletFileUpload upload = new ServletFileUpload();
		JSONObject jsonFileDescription = new JSONObject();
		InputStream inputStream = null;
        OutputStream fileOutputStream = null;
		boolean proceed = false;
		String uploadedFileSandbox = "";
		
		// The body is read as a stream, one part at a time in the order the client sent them, so
		// identification_key and upload_sandbox must come before the file parts they govern.
		FileItemIterator fileItemIterator = upload.getItemIterator(request);		
		
		while(fileItemIterator.hasNext())
		{
			FileItemStream fileItemStream = fileItemIterator.next();
			String fieldName = fileItemStream.getFieldName();
			inputStream = fileItemStream.openStream();
			 
			// identification_key and upload_sandbox each overwrite proceed, so whichever of the
			// two is read last decides whether the following file parts are written.
			if(fileItemStream.isFormField() && fieldName.equals("identification_key"))
			{
				identificationKey = Streams.asString(inputStream);
				
				if(ActiveSessionManager.getInstance().getSession(identificationKey) == null)
				{
					proceed = false;
				}
				else
				{
					proceed = true;
				}
			}
			else if(fileItemStream.isFormField() && fieldName.equals("upload_sandbox"))
			{
				uploadedFileSandbox = Streams.asString(inputStream);
				
				if(uploadedFileSandbox.length() > 0)
				{
					proceed = true;
				}
				else
				{
					proceed = false;
				}
			}
			else
			{
				if(proceed == true)
				{
					try
					{
						String userID = ActiveSessionManager.getInstance().getSession(identificationKey).getUserID();
						// getName keeps only the last path element of the client-supplied name, so
						// the file is written directly inside the user's directory.
						String fileName = new File(fileItemStream.getName()).getName();
						// Files land in sandbox/userID, and the directory is created together with
						// any missing parents on first use.
						File userDirectory = new File(new StringBuilder(uploadedFileSandbox).append(File.separatorChar).append(userID).toString());
						
						if(!userDirectory.exists())
						{
							userDirectory.mkdirs();
						}
						fileOutputStream = new FileOutputStream(new StringBuilder(userDirectory.getAbsolutePath()).append(File.separatorChar).append(fileName).toString());
						// Passing true makes Streams.copy close the output stream when done; the
						// returned byte count becomes file_size.
						long bytesWritten = Streams.copy(inputStream, fileOutputStream, true);			
						// The description is overwritten for each file part, so after several
						// files only the last one is described.
						jsonFileDescription.put("upload_is_valid", true);
						jsonFileDescription.put("file_mimetype", fileItemStream.getContentType());
						jsonFileDescription.put("file_name", fileName);
						jsonFileDescription.put("file_size", bytesWritten);
						jsonFileDescription.put("user_id", userID);
						jsonFileDescription.put("file_location", new StringBuilder(userDirectory.getAbsolutePath()).append(File.separatorChar).append(fileName).toString());
					}
					catch(Exception e)
					{
						jsonFileDescription.put("upload_is_valid", false);
						System.out.println(e.toString());
						serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
					}
					finally
					{
						// Both streams are closed even after a failed write, before the iterator
						// moves on to the next part.
						inputStream.close();
						DownloadHelper.close(fileOutputStream);
					}							
				}				
			}
			
		}		
		// The subclass sees the key read from the body, which stays empty when no
		// identification_key field was sent; with no adapters configured the file is still written
		// but the reply is empty.
		ArrayList<ServiceAdapterObject> callableAdapters = AdapterConfigurationParser.getInstance().getServiceAdapters();
		
		if(callableAdapters.size() > 0)
		{				
			ajaxResponse = UploadedFileAvailable(identificationKey, jsonFileDescription, callableAdapters);			
		}
		return ajaxResponse;
	}	
	
	/**
	 * Streams the file named in the notify_service data to the response, honouring the HTTP
	 * conditional headers and Range requests before choosing a full, single-range or multi-range
	 * reply.
	 */
	private void downloadServiceData(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception
	{
		// download_key must be present, though its value is not read here; file_name is
		// URL-decoded and used as a file path.
		if(!jsonData.has("download_key"))
		{
			throw new Exception("The 'download_key' parameter is required.");
		}
		
		if(!jsonData.has("file_name"))
		{
			throw new Exception("The 'file_name' parameter is required.");
		}
		
		// Always true here, so every branch below writes the body.
		boolean bContent = true;
		String requestedFile = jsonData.getString("file_name");
	 
		File file = new File(URLDecoder.decode(requestedFile, "UTF-8"));

		if(!file.exists())
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String fileName = file.getName();
		long length = file.length();
		long lastModified = file.lastModified();
		// Built from name, size and modification time, so changing any of them produces a
		// different tag.
		String eTag = fileName + "_" + length + "_" + lastModified;

		String ifNoneMatch = request.getHeader("If-None-Match");
		// Conditional checks run in this order: If-None-Match, then If-Modified-Since only when no
		// If-None-Match was sent, then If-Match and If-Unmodified-Since; the first that applies
		// ends the request.
		if(ifNoneMatch != null && DownloadHelper.matches(ifNoneMatch, eTag))
		{
			response.setHeader("ETag", eTag);
			response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}

		long ifModifiedSince = request.getDateHeader("If-Modified-Since");
		// getDateHeader returns -1 when the header is absent. The 1000 ms allowance lets a header
		// time with whole-second precision match a file time in milliseconds: with lastModified
		// 1500 and a header of 1000, 1000 + 1000 > 1500, so 304 is sent.
		if(ifNoneMatch == null && ifModifiedSince != -1 && ifModifiedSince + 1000 > lastModified)
		{
			response.setHeader("ETag", eTag);
			response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}

		String ifMatch = request.getHeader("If-Match");
		if(ifMatch != null && !DownloadHelper.matches(ifMatch, eTag))
		{
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
			return; 
		}

		long ifUnmodifiedSince = request.getDateHeader("If-Unmodified-Since");
		// With lastModified 2500 and a header of 1000, 2000 <= 2500, so the file counts as changed
		// and 412 is returned.
		if (ifUnmodifiedSince != -1 && ifUnmodifiedSince + 1000 <= lastModified) 
		{
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
			return; 
		}

		// Stands for the whole file; it is compared by identity further down to tell a full reply
		// from a partial one.
		ByteRange full = new ByteRange(0, length - 1, length);
		List<ByteRange> ranges = new ArrayList<ByteRange>();

		String range = request.getHeader("Range");
		if(range != null) 
		{
			// Accepts forms such as bytes=0-99, bytes=500- and bytes=-200,300-399; anything else
			// gets 416 with the total size.
			if(!range.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$"))
			{
				response.setHeader("Content-Range", "bytes */" + length);
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return; 
			}

			String ifRange = request.getHeader("If-Range");
			// An If-Range that differs from the current ETag is tried as a date: a date more than
			// a second older than the file, or a value that is not a date at all, makes the full
			// file the answer; a newer date keeps the requested ranges.
			if(ifRange != null && !ifRange.equals(eTag))
			{
				try
				{
					long ifRangeTime = request.getDateHeader("If-Range");
					if(ifRangeTime != -1 && ifRangeTime + 1000 < lastModified)
					{
						ranges.add(full);
					}
				} 
				catch(IllegalArgumentException ignore)
				{
					ranges.add(full);
				}
			}

			if(ranges.isEmpty())
			{				
				// substring(6) drops the bytes= prefix. A start of -1 is treated as a suffix
				// range: for length 1000 and part -200, start becomes 800 and end 999. An open or
				// too large end is clipped to length - 1, so 900-5000 becomes 900-999.
				for(String part : range.substring(6).split(","))
				{					
					long start = DownloadHelper.sublong(part, 0, part.indexOf("-"));
					long end = DownloadHelper.sublong(part, part.indexOf("-") + 1, part.length());

					if(start == -1)
					{
						start = length - end;
						end = length - 1;
					}
					else if(end == -1 || end > length - 1)
					{
						end = length - 1;
					}

					// A single inverted range such as 500-100 rejects the whole request with 416.
					if(start > end)
					{
						response.setHeader("Content-Range", "bytes */" + length);
						response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
						return;
					}
					ranges.add(new ByteRange(start, end, length));
				}
			}
		}		
		
		String contentType = getServletContext().getMimeType(fileName);
		boolean acceptsGzip = false;
		String disposition = "inline";

		if(contentType == null)
		{
			contentType = "application/octet-stream";
		}
		
		// Text is sent as UTF-8 and may be gzipped if the client accepts it; images stay inline;
		// other types are inline only when the Accept header accepts that type, and an attachment
		// otherwise.
		if(contentType.startsWith("text"))
		{
			String acceptEncoding = request.getHeader("Accept-Encoding");
			acceptsGzip = acceptEncoding != null && DownloadHelper.accepts(acceptEncoding, "gzip");
			contentType += ";charset=UTF-8";
		}
		else if(!contentType.startsWith("image"))
		{
			String accept = request.getHeader("Accept");
			disposition = accept != null && DownloadHelper.accepts(accept, contentType) ? "inline" : "attachment";
		}

		// reset clears any status, headers and buffered output set earlier, so the client sees
		// only the headers set from here on.
		response.reset();
		response.setBufferSize(10240);
		response.setHeader("Content-Disposition", disposition + ";filename=\"" + fileName + "\"");
		response.setHeader("Accept-Ranges", "bytes");
		response.setHeader("ETag", eTag);
		response.setDateHeader("Last-Modified", lastModified);
		response.setDateHeader("Expires", System.currentTimeMillis() + 604800000L);
		RandomAccessFile fileInput = null;
		FileInputStream fileInputStream = null;
		OutputStream outputStream = null;

		try 
		{			
			// Open streams.
			fileInputStream = new FileInputStream(file);
			// The plain stream serves whole-file copies, while the RandomAccessFile lets the range
			// copies start at an offset.
			fileInput = new RandomAccessFile(file, "r");
			outputStream = response.getOutputStream();
			 
			// The full file is sent when no Range header was given or the If-Range check chose the
			// full file.
			if(ranges.isEmpty() || ranges.get(0) == full)
			{
				// Return full file.
				ByteRange byteRange = full;
				response.setContentType(contentType);
				response.setHeader("Content-Range", "bytes " + byteRange.start + "-" + byteRange.end + "/" + byteRange.total);

				if(bContent)
				{
					if(acceptsGzip)
					{
						response.setHeader("Content-Encoding", "gzip");
						// The compressed size is not known in advance, so Content-Length is set
						// only for uncompressed output.
						outputStream = new GZIPOutputStream(outputStream, 10240);
					}
					else
					{
						response.setHeader("Content-Length", String.valueOf(byteRange.length));
					}
					IOUtils.copyLarge(fileInputStream, outputStream);
				}				
			}
			else if(ranges.size() == 1)
			{
				// Return single part of file.
				ByteRange byteRange = ranges.get(0);
				response.setContentType(contentType);
				response.setHeader("Content-Range", "bytes " + byteRange.start + "-" + byteRange.end + "/" + byteRange.total);
				response.setHeader("Content-Length", String.valueOf(byteRange.length));
				// A single range gets 206 with its own Content-Range and exact length, copied
				// starting at byteRange.start.
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

				if(bContent)
				{
					DownloadHelper.copy(fileInput, outputStream, byteRange.start, byteRange.length);
				}					
			}
			else
			{
				// Return multiple parts of file.
				response.setContentType("multipart/byteranges; boundary=MULTIPART_BYTERANGES");
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
	 
				if(bContent)
				{
					// Cast back to ServletOutputStream to get the easy println methods.
					ServletOutputStream servletOutputStream = (ServletOutputStream) outputStream;

					// In this branch outputStream was never wrapped for gzip, so the cast to
					// ServletOutputStream holds; each part is preceded by the boundary line and
					// its own headers, and the closing boundary carries two trailing dashes.
					for(ByteRange byteRange : ranges)
					{
						// Copy single part range of multi part range.
						servletOutputStream.println();
						servletOutputStream.println("--MULTIPART_BYTERANGES");
						servletOutputStream.println("Content-Type: " + contentType);
						servletOutputStream.println("Content-Range: bytes " + byteRange.start + "-" + byteRange.end + "/" + byteRange.total);
						servletOutputStream.println();
						DownloadHelper.copy(fileInput, outputStream, byteRange.start, byteRange.length);
					}

					// End with multipart boundary.
					servletOutputStream.println();
					servletOutputStream.println("--MULTIPART_BYTERANGES--");
				}
			}
		} 
		catch(Exception e)
		{
			System.out.println(e.toString());
			// Errors while streaming are only logged; the headers may already have been sent, so
			// no error reply is attempted.
			serviceLogger.logException(StackTraceUtil.getFuzeInLoggableInfo(e));
		} 
		finally 
		{
			// Gently close streams.
			DownloadHelper.close(fileInputStream);
			DownloadHelper.close(fileInput);
			// Flushing before the close pushes out any bytes still held in the response buffer or
			// the gzip stream.
			outputStream.flush();
			DownloadHelper.close(outputStream);
		}
	}
	
	/**
	 * Converts a service reply string into adapter form. A SUCCESS reply whose data array has one
	 * element yields that element, or that element's own adapter data array when it has one; zero
	 * or several elements pass the whole array through; any other or missing status yields FAILED
	 * with no data.
	 */
	protected static JSONObject processServiceResponse(String serviceResponse) throws Exception
	{
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonResponse = new JSONObject(serviceResponse);
		
		// The status is compared as text against SUCCESS.toString(); on success the service data
		// array must exist, or getJSONArray throws to the caller.
		if(jsonResponse.has(ServiceConstants.SERVICE_STATUS) && jsonResponse.getString(ServiceConstants.SERVICE_STATUS).equals(ServiceConstants.status.SUCCESS.toString()))
		{
			jsonObject.put(AdapterConstants.ADAPTER_STATUS, AdapterConstants.status.SUCCESS);
			
			if(jsonResponse.getJSONArray(ServiceConstants.SERVICE_DATA).length() == 1)
			{					
				JSONObject jsonDataObject = jsonResponse.getJSONArray(ServiceConstants.SERVICE_DATA).getJSONObject(0);
				
				// optJSONArray returns null when the key is absent or not an array, so only a real
				// array is unwrapped.
				if(jsonDataObject.optJSONArray(AdapterConstants.ADAPTER_DATA) == null)
				{
					jsonObject.put(AdapterConstants.ADAPTER_DATA, jsonDataObject);	
				}
				else
				{
					jsonObject.put(AdapterConstants.ADAPTER_DATA, jsonDataObject.getJSONArray(AdapterConstants.ADAPTER_DATA));	
				}
			}
			else
			{
				jsonObject.put(AdapterConstants.ADAPTER_DATA, jsonResponse.getJSONArray(ServiceConstants.SERVICE_DATA));	
			}
		}
		else
		{
			jsonObject.put(AdapterConstants.ADAPTER_STATUS, AdapterConstants.status.FAILED);
		}
		return jsonObject;
	}
}
