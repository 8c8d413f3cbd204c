/*
 * Starts one embedded Tomcat for the whole test JVM, with an ExampleService servlet at
 * /fuzein-service/service, and gives the tests helpers to post forms to it. The servlet's
 * configuration comes from fresh copies of src/main/webapp and src/main/resources/configuration
 * under target/test-service. url() does this setup on first call and caches the URL, and send
 * calls it, so any helper can be the first. service keeps the servlet object so tests can call it
 * directly. post builds a form body and send returns a Reply with the status, the body and the
 * connection for headers.
 */
package com.obdanex;

import com.obdanex.example.ExampleService;
import com.obdanex.session_management.CommonData;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/*
The example service as Tomcat runs it, started once for all the tests on a loopback port, with its
init parameters pointing at copies of its configuration under target/test-service
*/
public final class ServiceHarness
{
	static final File FOLDER = new File("target/test-service");
	static final File USERS_FILE = new File(FOLDER, "users.xml");
	static final File LOGS = new File(FOLDER, "logs");
	static final File SAVED_FILES = new File(FOLDER, "files");
	static ExampleService service;
	private static String serviceURL;
	
	static synchronized String url() throws Exception
	{
		if(serviceURL == null)
		{
			// Deletes the previous run's folder so the users file and logs start from the copies.
			FileUtils.deleteDirectory(FOLDER);
			File webapp = new File(FOLDER, "webapp");
			File configuration = new File(webapp, "WEB-INF/classes/configuration");
			FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
			FileUtils.copyDirectory(new File("src/main/resources/configuration"), configuration);
			// The users file the servlet edits lives at USERS_FILE, outside the source tree, where
			// tests read it.
			FileUtils.copyFile(new File(configuration, "users.xml"), USERS_FILE);
			File log4jFile = new File(configuration, "service-log4j.properties");
			// Points the log folder named in the log4j file at LOGS.
			FileUtils.writeStringToFile(log4jFile, FileUtils.readFileToString(log4jFile, StandardCharsets.UTF_8).replace("target/logs", LOGS.getPath()), StandardCharsets.UTF_8);
			
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(new File(FOLDER, "tomcat").getAbsolutePath());
			// Port 0 asks for a free port, read back when the URL is built below.
			tomcat.setPort(0);
			tomcat.getConnector().setAttribute("address", "localhost");
			Context context = tomcat.addContext("/fuzein-service", webapp.getAbsolutePath());
			context.addMimeMapping("txt", "text/plain");
			service = new ExampleService();
			Wrapper wrapper = Tomcat.addServlet(context, "ExampleService", service);
			wrapper.addInitParameter("AdapterConfiguration", new File(configuration, "adapters.xml").getPath());
			wrapper.addInitParameter("UserToServiceConfiguration", USERS_FILE.getPath());
			// ApplicationConfiguration and the log4j init file are given relative to the webapp,
			// the other files as file system paths.
			wrapper.addInitParameter("ApplicationConfiguration", "WEB-INF/classes/configuration/applications.xml");
			wrapper.addInitParameter("SignatureFiles", new File(FOLDER, "signatures").getPath());
			wrapper.addInitParameter("FuzeinService-log4j-init-file", "WEB-INF/classes/configuration/service-log4j.properties");
			wrapper.addInitParameter("FuzeinService-log4j-logs-location", LOGS.getPath());
			// Load on startup makes the servlet initialise during tomcat.start instead of on the
			// first request.
			wrapper.setLoadOnStartup(1);
			context.addServletMapping("/service", "ExampleService");
			tomcat.start();
			serviceURL = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/fuzein-service/service";
		}
		return(serviceURL);
	}
	
	static final class Reply
	{
		/**
		 * HTTP status; bodies of 400 and above come from the error stream.
		 */
		int status;
		HttpURLConnection connection;
		/**
		 * Never null after send; empty when there was no stream to read.
		 */
		byte[] body;
		
		String text()
		{
			return(new String(body, StandardCharsets.UTF_8));
		}
		
		JSONObject json()
		{
			return(new JSONObject(text()));
		}
		
		String header(String name)
		{
			return(connection.getHeaderField(name));
		}
	}
	
	/*
	A form POST with the given parameters (name, value, name, value ...) and request headers
	*/
	static Reply post(Map<String, String> headers, String... parameters) throws Exception
	{
		StringBuilder form = new StringBuilder();
		
		for(int index = 0; index < parameters.length; index += 2)
		{
			// Only values are encoded, e.g. "a", "x y" gives "a=x+y"; the first pair gets no "&".
			form.append(index == 0 ? "" : "&").append(parameters[index]).append('=').append(URLEncoder.encode(parameters[index + 1], StandardCharsets.UTF_8));
		}
		return(send(headers, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8)));
	}
	
	static JSONObject json(String... parameters) throws Exception
	{
		return(post(Map.of(), parameters).json());
	}
	
	/*
	The key FuzeIn gets when it registers the service, which notify_service asks for
	*/
	static String serviceKey() throws Exception
	{
		url();
		// Calls url() first so the servlet has started before the key is read.
		return(CommonData.getInstance().getServiceKey());
	}
	
	static JSONObject notifyService(String data) throws Exception
	{
		return(json("action", "notify_service", "identification_key", serviceKey(), "data", data));
	}
	
	static Reply send(Map<String, String> headers, String contentType, byte[] body) throws Exception
	{
		Reply reply = new Reply();
		reply.connection = (HttpURLConnection)new URL(url()).openConnection();
		reply.connection.setDoOutput(true);
		reply.connection.setRequestProperty("Content-Type", contentType);
		// Caller headers are set after Content-Type, so a Content-Type entry in them replaces it.
		headers.forEach(reply.connection::setRequestProperty);
		
		try(OutputStream outputStream = reply.connection.getOutputStream())
		{
			outputStream.write(body);
		}
		// Reading the response code sends the request and waits for the status.
		reply.status = reply.connection.getResponseCode();
		
		// For statuses of 400 and above HttpURLConnection.getInputStream throws, so the error
		// stream is read instead, and that may be null.
		try(InputStream inputStream = reply.status < 400 ? reply.connection.getInputStream() : reply.connection.getErrorStream())
		{
			reply.body = (inputStream == null) ? new byte[0] : IOUtils.toByteArray(inputStream);
		}
		return(reply);
	}
}
