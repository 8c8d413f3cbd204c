/*
 * Starts the process for stubs/fuzein/FuzeInStandIn.java once, pointed at the service from
 * ServiceHarness, and checks registration and the calls that pass between that process and the
 * service. startStandIn finds a free loopback port and launches the source file with the org.json
 * classes on its class path. It takes the service key from the first line the process prints. The
 * static fields it fills are shared by all three tests. Name order matters: a_ asks for the
 * messaging configuration before the first start, and c_ destroys the process at its end.
 */
package com.obdanex;

import static com.obdanex.ServiceHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdanex.notification_controllers.FuzeInNotificationController;
import com.obdanex.session_management.CommonData;
import com.obdanex.session_management.ServiceSessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
Registration and the service's calls to FuzeIn, with the FuzeIn stand-in of stubs/fuzein started
against the service as its README says. The methods run in name order: the first one needs the
service not yet registered
*/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FuzeInJobsTest
{
	/**
	 * Never set back to null, so after c_ destroys the process a later startStandIn call does not
	 * launch another.
	 */
	private static Process standIn;
	private static String standInURL;
	private static String printedServiceKey;
	
	static synchronized void startStandIn() throws Exception
	{
		if(standIn == null)
		{
			int port;
			
			// The probe socket is closed before the process starts, leaving the port free for the
			// process to bind.
			try(ServerSocket freePort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
			{
				port = freePort.getLocalPort();
			}
			// Path of the jar or folder that holds JSONObject, so the launched source file can
			// compile against org.json.
			String jsonLibrary = new File(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			// The java launcher runs the .java file directly; its arguments are the port and the
			// service URL, and stderr is merged so readLine sees error output too.
			standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", jsonLibrary, "stubs/fuzein/FuzeInStandIn.java", String.valueOf(port), ServiceHarness.url()).redirectErrorStream(true).start();
			// Kills the process if the JVM exits without reaching c_.
			Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
			// Blocks until the process prints a line; a null line (the process ended silently)
			// throws NullPointerException below.
			String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
			// Keeps everything after the "service_key: " marker on that first line.
			printedServiceKey = line.substring(line.indexOf("service_key: ") + "service_key: ".length());
			standInURL = "http://localhost:" + port + "/";
		}
	}
	
	@Test
	public void a_messagingConfigurationAnswersOnlyAfterRegistration() throws Exception
	{
		// Sent before startStandIn, so the service is not yet registered and answers error_code
		// "003".
		JSONObject before = json("action", "get_server_messaging_configuration", "identification_key", "k1");
		startStandIn();
		JSONObject after = json("action", "get_server_messaging_configuration", "identification_key", "k1");
		
		assertEquals("003", before.getString("error_code"));
		assertEquals("notify_service", after.getString("service_notification_action"));
		assertTrue(after.getString("service_messaging_key").length() > 0);
	}
	
	@Test
	public void b_registrationAnswersTheServiceKeyAndKeepsFuzeInsConnection() throws Exception
	{
		startStandIn();
		
		assertEquals(CommonData.getInstance().getServiceKey(), printedServiceKey);
		assertEquals(standInURL, ServiceSessionManager.getInstance().getFusionMessagingObject().getServiceURL());
		// After registration the service holds a connection retry count of 2 for FuzeIn.
		assertEquals(2, ServiceSessionManager.getInstance().getFusionMessagingObject().getConnectionRetryCount());
		assertEquals(ServiceHarness.url(), ServiceSessionManager.getInstance().getThisServiceObject().getServiceURL());
	}
	
	@Test
	public void c_serviceTalksToFuzeInUntilItStops() throws Exception
	{
		startStandIn();
		FuzeInNotificationController controller = FuzeInNotificationController.getInstance();
		FuzeInCommunication desktop = new FuzeInCommunication();
		// Retry count 0: one attempt per request.
		desktop.setFuzeInConnection(standInURL, 5000, 5000, 0);
		// The identification_key from the open_session reply becomes the session key the service
		// looks up below.
		String sessionKey = new JSONObject(desktop.sendFuzeInRequest("open_session", "desktop", "carla", null)).getString("identification_key");
		
		assertEquals("carla", ServiceHarness.service.getSessionUserInformation(sessionKey).getString("user_id"));
		// A key that was never opened gives service_status FAILED rather than an exception.
		assertEquals("FAILED", ServiceHarness.service.getSessionUserInformation("never-opened").getString("service_status"));
		
		JSONObject application = new JSONObject(controller.notifyFuzeIn("instantiate_remote_application", new JSONObject().put("service_id", printedServiceKey).put("application_id", "guide"), false));
		JSONObject report = new JSONObject(controller.notifyFuzeIn("notify_service", printedServiceKey, new JSONObject().put("message", "get_service_report").put("data", new JSONObject().put("period", "week")), false));
		JSONObject logNames = new JSONObject(controller.callService(printedServiceKey, new JSONObject().put("message", "get_log_names")));
		
		assertEquals("GuideApplication", application.getJSONArray("rows").getJSONObject(0).getString("application_start"));
		assertEquals("week", report.getJSONObject("service_report").getJSONObject("report_requested").getString("period"));
		assertEquals("service_access", logNames.getJSONArray("service_log_list").getString(0));
		
		standIn.destroy();
		// waitFor makes sure the process has exited before the service's next lookup.
		standIn.waitFor();
		
		try
		{
			ServiceHarness.service.getSessionUserInformation(sessionKey);
			fail("FuzeIn is stopped");
		}
		catch(IOException expected)
		{
			// Reached only when the lookup failed as expected.
			controller.releaseInstance();
		}
	}
}
