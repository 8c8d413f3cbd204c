/*
 * Calls framework classes straight from the test JVM, without HTTP. It covers the administrative
 * applications of the service and of a user, service-to-service permissions parsed from XML, and a
 * PermissionObject round trip through its XML. It also covers RegisteredServices, the JavaScript
 * and CSS compressors, AJAX response builders, Split and SHA-256. Tests that read the service's
 * configuration call ServiceHarness.url() first so Tomcat has loaded it. These classes are reached
 * through getInstance or static methods, so state left by one test is seen by the others in the
 * same JVM.
 */
package com.obdanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdanex.configurations.serviceToServiceConfiguration.ServiceToServiceConfigurationParser;
import com.obdanex.configurations.userToServiceConfiguration.PermissionObject;
import com.obdanex.encryption.EncryptDecrypt;
import com.obdanex.service_controllers.ApplicationController;
import com.obdanex.service_controllers.UserToServiceController;
import com.obdanex.session_management.RegisteredServices;
import com.obdanex.util.AJAXUtil;
import com.obdanex.util.JavaScriptCompress;
import com.obdanex.util.Split;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/*
The calls an author's code makes into the framework beside the servlet
*/
public class LibraryCallsTest
{
	@Test
	public void administrativeApplicationsOfTheServiceAndOfAUser() throws Exception
	{
		// The return value is ignored; the call only makes sure the servlet has started and read
		// its configuration.
		ServiceHarness.url();
		
		// Compared as sets of application_id values, so order in the reply does not matter.
		assertEquals(new TreeSet<String>(List.of("settings")), ConfigurationJobsTest.values(ApplicationController.retrieveServiceAdministrativeApplications().getJSONArray("administrative_applications"), "application_id"));
		assertEquals(new TreeSet<String>(List.of("console")), ConfigurationJobsTest.values(new JSONObject(UserToServiceController.RetrieveUserAdminApplications("alice")).getJSONArray("rows"), "application_id"));
		// An unknown user gives an empty rows array, not an error.
		assertEquals(0, new JSONObject(UserToServiceController.RetrieveUserAdminApplications("nobody")).getJSONArray("rows").length());
	}
	
	@Test
	public void permissionsAreReadFromTheirXML() throws Exception
	{
		File file = new File("target/service-to-service.xml");
		// Two servers: billing with two permissions, one of them "no", and mail with none.
		FileUtils.writeStringToFile(file, "<service_to_service><server server_id=\"billing\" active=\"true\"><permission key=\"echo_adapter\">true</permission>"
			+ "<permission key=\"archive_adapter\">no</permission></server><server server_id=\"mail\"/></service_to_service>", StandardCharsets.UTF_8);
		// The path is set on the instance before the static parse reads it.
		ServiceToServiceConfigurationParser.getInstance().setConfigurationFile(file.getPath());
		ServiceToServiceConfigurationParser.parse();
		
		assertEquals("true", ServiceToServiceConfigurationParser.getServiceToServicePermissions("billing").toProperties().getProperty("echo_adapter"));
		// The text "no" in the file reads back as "false".
		assertEquals("false", ServiceToServiceConfigurationParser.getServiceToServicePermissions("billing").toProperties().getProperty("archive_adapter"));
		// One entry per server element, the empty mail server included.
		assertEquals(2, ServiceToServiceConfigurationParser.toJSON().getJSONArray("service_to_service_permissions").length());
		// An unknown server_id gives null rather than an exception.
		assertNull(ServiceToServiceConfigurationParser.getServiceToServicePermissions("unknown"));
		
		PermissionObject userPermission = new PermissionObject();
		userPermission.setPermissionKey("echo_adapter");
		userPermission.setPermissionEnabled(true);
		PermissionObject readBack = new PermissionObject();
		// Round trip: the XML written by toXML is parsed into a fresh object and the key and flag
		// must survive.
		readBack.parse(userPermission.toXML());
		assertEquals("echo_adapter", readBack.getPermissionKey());
		assertTrue(readBack.getPermissionEnabled());
	}
	
	@Test
	public void registeredServiceJoinsItsAddressAndNeedsEveryField() throws Exception
	{
		JSONObject parameters = new JSONObject().put("server_id", "s1").put("server_ip_address", "localhost:8080").put("server_name", "billing").put("server_interface", "service")
			.put("server_connection_timeout", 1000).put("server_retry_count", 2).put("server_data_timeout", 3000).put("service_messaging_key", "m1").put("service_notification_action", "notify_service");
		RegisteredServices.getInstance().addService("billing-key", parameters);
		// The same object is reused for the next add with server_retry_count taken out; the catch
		// checks nothing was stored under broken-key.
		parameters.remove("server_retry_count");
		
		// The URL joins address, name and interface with slashes: "localhost:8080" + "/billing" +
		// "/service".
		assertEquals("localhost:8080/billing/service", RegisteredServices.getInstance().getServiceObject("billing-key").getServiceURL());
		
		try
		{
			RegisteredServices.getInstance().addService("broken-key", parameters);
		}
		catch(JSONException expected)
		{
			assertNull(RegisteredServices.getInstance().getServiceObject("broken-key"));
		}
	}
	
	@Test
	public void compressorsShrinkCodeAndGiveBadCodeBack() throws Exception
	{
		// The comment and whitespace go, and the parameters are renamed to single letters.
		assertEquals("function add(b,a){return b+a;}", JavaScriptCompress.JSCompress("// adds\nfunction add(first, second)\n{\n\treturn first + second;\n}\n"));
		// Input that cannot be parsed comes back unchanged.
		assertEquals("function (", JavaScriptCompress.JSCompress("function ("));
		assertEquals("a{color:red}", JavaScriptCompress.CSSCompress("/* links */\na {\n\tcolor: red;\n}\n"));
	}
	
	@Test
	public void ajaxResponsesSplitAndHashes() throws Exception
	{
		String xml = AJAXUtil.buildXMLResponse(false, new Element("record").setText("r1"));
		
		// The FAILED status is written after the version and before the given element.
		assertTrue(xml.contains("<VERSION>1.0</VERSION><STATUS>FAILED</STATUS><record>r1</record>"));
		assertTrue(AJAXUtil.buildXMLResponse(true).contains("<STATUS>SUCCESS</STATUS></ajax-response>"));
		assertEquals("cb({})", AJAXUtil.buildScriptResponse(true, "cb", "{}"));
		// The empty pieces from the leading and the doubled comma are dropped: ",a,,b" gives a and
		// b.
		assertArrayEquals(new String[] {"a", "b"}, Split.split(",a,,b", ","));
		// The digest comes back as 64 lowercase hex digits.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", EncryptDecrypt.calculateSHA256("abc"));
	}
}
