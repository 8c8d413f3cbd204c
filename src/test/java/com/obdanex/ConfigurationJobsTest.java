/*
 * Drives the example service end to end through ServiceHarness. json posts form parameters and
 * parses the JSON reply, and post returns the raw reply text. The tests rely on fixture
 * configuration: identification key k1, users alice and bob with different rights, applications
 * such as notes, and module files under src/main/webapp/modules/notes. The empty-applications test
 * swaps what the ApplicationConfigurationParser singleton holds and restores it in finally,
 * because every other test reads that same shared state.
 */
package com.obdanex;

import static com.obdanex.ServiceHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdanex.adapter_management.AdapterManager;
import com.obdanex.configurations.applicationConfiguration.ApplicationConfigurationParser;
import com.obdanex.example.ExampleAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/*
The jobs that read the service's configuration: adapters, applications, their modules and the
messages handed to the adapters
*/
public class ConfigurationJobsTest
{
	/**
	 * Collects the string form of one key across all rows into a sorted set, so assertions ignore
	 * row order and duplicates. A row without the key makes get throw JSONException.
	 */
	static TreeSet<String> values(JSONArray rows, String key)
	{
		TreeSet<String> values = new TreeSet<String>();
		
		for(int index = 0; index < rows.length(); index++)
		{
			values.add(rows.getJSONObject(index).get(key).toString());
		}
		return(values);
	}
	
	@Test
	public void startInstantiatesTheConfiguredAdaptersAndLogsSuccess() throws Exception
	{
		// Called before the log file is read, so that the service's start-up lines are already
		// written.
		ServiceHarness.url();
		String log = FileUtils.readFileToString(new File(ServiceHarness.LOGS, "service_access.log"), StandardCharsets.UTF_8);
		
		// ServiceLogger writes the event name and its data between tabs, so the leading tab pins
		// each match to the event-name field.
		assertTrue(log.contains("\tadapter_init\tcom.obdanex.example.ExampleAdapter"));
		assertTrue(log.contains("\tservice_init\tStarting ExampleService SUCCESS"));
		assertTrue(AdapterManager.getInstance().getAdapter("com.obdanex.example.ExampleAdapter") instanceof ExampleAdapter);
	}
	
	@Test
	public void requestWithoutIdentificationKeyIsRefused() throws Exception
	{
		// An empty identification key is enough to be refused, with error code 001.
		JSONObject reply = json("action", "list_service_adapters", "identification_key", "");
		
		assertEquals("FAILED", reply.getString("service_status"));
		assertEquals("001", reply.getString("error_code"));
	}
	
	@Test
	public void validateKeyRefusesUnknownKeysAndPaths() throws Exception
	{
		// Paths to files that exist in the project must fail to validate, just as an unknown key
		// name does.
		for(String applicationKey : List.of("customer.key", "../pom.xml", "src/main/webapp/WEB-INF/web.xml"))
		{
			JSONObject reply = json("action", "validate_key", "identification_key", "k1", "data", new JSONObject().put("application_key", applicationKey).toString());
			assertFalse(applicationKey, reply.getBoolean("key_validated"));
		}
	}
	
	@Test
	public void desktopShowsTheFourDisplayableTypesOfTheUser() throws Exception
	{
		JSONArray alice = json("action", "get_desktop_applications", "identification_key", "k1", "user_id", "alice").getJSONArray("service_applications");
		JSONArray bob = json("action", "get_desktop_applications", "identification_key", "k1", "user_id", "bob").getJSONArray("service_applications");
		
		// alice sees five applications but only four type values, so at least two of her
		// applications share a type.
		assertEquals(new TreeSet<String>(List.of("console", "guide", "notes", "settings", "toolbox")), values(alice, "application_id"));
		assertEquals(new TreeSet<String>(List.of("application", "administration", "tool", "help")), values(alice, "type"));
		// bob's rights admit only notes.
		assertEquals(new TreeSet<String>(List.of("notes")), values(bob, "application_id"));
	}
	
	@Test
	public void listAdaptersGivesEveryConfiguredAdapter() throws Exception
	{
		JSONObject reply = json("action", "list_service_adapters", "identification_key", "k1");
		
		assertEquals("SUCCESS", reply.getString("service_status"));
		// Every configured adapter is listed here, including archive_adapter, which gives no
		// answer in otherActionsGoToTheUsersActiveAdapters.
		assertEquals(new TreeSet<String>(List.of("archive_adapter", "echo_adapter")), values(reply.getJSONArray("service_adapters"), "adapter_id"));
	}
	
	@Test
	public void listApplicationsGivesTheDisplayableOnesWithTheirAdapters() throws Exception
	{
		JSONObject reply = json("action", "list_service_applications", "identification_key", "k1");
		JSONArray rows = reply.getJSONArray("rows");
		
		assertEquals("SUCCESS", reply.getString("service_status"));
		assertEquals(new TreeSet<String>(List.of("console", "guide", "notes", "settings", "toolbox")), values(rows, "application_id"));
		
		for(int index = 0; index < rows.length(); index++)
		{
			// Only the notes row is checked for its adapter list.
			if(rows.getJSONObject(index).getString("application_id").equals("notes"))
			{
				assertEquals(new TreeSet<String>(List.of("archive_adapter", "echo_adapter")), values(rows.getJSONObject(index).getJSONArray("application_adapters"), "adapter_id"));
			}
		}
	}
	
	@Test
	public void listApplicationsSaysWhenThereAreNone() throws Exception
	{
		ServiceHarness.url();
		// A configuration with an empty applications root must make the listing answer
		// NO_APPLICATIONS, not an empty SUCCESS.
		File emptyFile = new File(ServiceHarness.FOLDER, "no-applications.xml");
		FileUtils.writeStringToFile(emptyFile, "<applications/>", StandardCharsets.UTF_8);
		
		try
		{
			ApplicationConfigurationParser.getInstance().setConfigurationFile(emptyFile.getPath());
			ApplicationConfigurationParser.parse();
			assertEquals("NO_APPLICATIONS", json("action", "list_service_applications", "identification_key", "k1").getString("service_status"));
		}
		finally
		{
			// Re-parses the fixture file because the parser is a singleton; later tests expect the
			// five applications back.
			ApplicationConfigurationParser.getInstance().setConfigurationFile(new File(ServiceHarness.FOLDER, "webapp/WEB-INF/classes/configuration/applications.xml").getPath());
			ApplicationConfigurationParser.parse();
		}
	}
	
	@Test
	public void applicationConfigurationGivesThatApplication() throws Exception
	{
		JSONObject row = json("action", "get_application_configuration", "identification_key", "k1", "application_id", "notes").getJSONArray("rows").getJSONObject(0);
		
		assertEquals("NotesApplication", row.getString("application_start"));
		// notes declares two MIME types here, yet the service-wide listing in
		// aboutHelpAndMimeTypes has a single entry.
		assertEquals(2, row.getJSONArray("supported_mimetypes").length());
	}
	
	@Test
	public void loadByConstructorNeedsTheUsersRight() throws Exception
	{
		JSONObject loaded = json("action", "load_remote_application", "identification_key", "k1", "user_id", "alice", "data", "{\"application_constructor\":\"SettingsApplication\"}");
		JSONObject refused = json("action", "load_remote_application", "identification_key", "k1", "user_id", "bob", "data", "{\"application_constructor\":\"SettingsApplication\"}");
		// alice sees toolbox on her desktop, yet loading it by constructor fails while settings
		// loads, so seeing an application is not enough to load it this way.
		JSONObject otherType = json("action", "load_remote_application", "identification_key", "k1", "user_id", "alice", "data", "{\"application_constructor\":\"ToolboxApplication\"}");
		
		assertEquals("settings", loaded.getString("application_id"));
		assertEquals("SUCCESS", loaded.getString("service_status"));
		// A successful load must carry a non-empty service_key.
		assertTrue(loaded.getString("service_key").length() > 0);
		assertEquals("FAILED", refused.getString("service_status"));
		assertEquals("FAILED", otherType.getString("service_status"));
	}
	
	@Test
	public void constructGivesTheJordanModulesAndTheUsersAdapters() throws Exception
	{
		JSONObject reply = json("action", "retrieve_application_construct", "identification_key", "k1", "user_id", "alice", "application_id", "notes");
		
		// The construct for notes lists two source modules and one CSS module.
		assertEquals(2, reply.getJSONObject("application_modules").getJSONArray("source_modules").length());
		assertEquals(1, reply.getJSONObject("application_modules").getJSONArray("css_modules").length());
		// Permissions are keyed by adapter id, and alice holds both notes adapters.
		assertEquals(new TreeSet<String>(List.of("archive_adapter", "echo_adapter")), values(reply.getJSONArray("application_permissions"), "permission_key"));
	}
	
	@Test
	public void downloadedCodeIsCompressedUnlessTheModuleIsDebug() throws Exception
	{
		String mainCode = FileUtils.readFileToString(new File("src/main/webapp/modules/notes/main.js"), StandardCharsets.UTF_8);
		String formatCode = FileUtils.readFileToString(new File("src/main/webapp/modules/notes/format.js"), StandardCharsets.UTF_8);
		String cssCode = FileUtils.readFileToString(new File("src/main/webapp/modules/notes/notes.css"), StandardCharsets.UTF_8);
		JSONObject jordan = json("action", "download_application_module", "identification_key", "k1", "application_id", "notes", "data", "{\"running_os\":\"Jordan\",\"module_id\":\"m1\",\"module_type\":\"js\"}");
		JSONObject windows = json("action", "download_application", "identification_key", "k1", "application_id", "notes", "data", "{\"running_os\":\"Windows\",\"module_id\":\"m1\",\"module_type\":\"js\"}");
		String jordanSource = jordan.getJSONObject("application_source").getString("module_code");
		String jordanCSS = jordan.getJSONObject("application_css").getString("module_code");
		
		// For Jordan, format.js must appear word for word while main.js appears only in minified
		// form, so the two modules are treated differently. The constructor with its parameter
		// renamed to b shows the minifying.
		assertTrue(jordanSource.contains(formatCode));
		assertFalse(jordanSource.contains(mainCode));
		assertTrue(jordanSource.contains("function NotesApplication(b){var a=[];"));
		// The CSS must come back on one line, with no whitespace between rules and declarations.
		assertEquals(".notes-window{background-color:#fff;font-family:sans-serif}.notes-window .note{margin:4px 0 4px 0}", jordanCSS);
		// For Windows, through download_application, the main module and the CSS come back exactly
		// as stored.
		assertEquals(mainCode, windows.getJSONObject("application_source").getString("module_code"));
		assertEquals(cssCode, windows.getJSONObject("application_css").getString("module_code"));
		// The version is returned as the string 1.2, not as a number.
		assertEquals("1.2", jordan.getJSONObject("application_source").getString("module_version"));
	}
	
	@Test
	public void aboutHelpAndMimeTypes() throws Exception
	{
		JSONObject about = json("action", "get_about_info", "identification_key", "k1");
		// Help is read as raw text because its reply body is empty, which is not a JSON object.
		String help = ServiceHarness.post(Map.of(), "action", "get_application_help", "identification_key", "k1").text();
		JSONArray mimeTypes = json("action", "list_service_application_mimetypes", "identification_key", "k1").getJSONArray("application_mimetype");
		
		assertTrue(about.getString("about_text").contains("<h1>FuzeIn example service</h1>"));
		assertEquals("", help);
		assertEquals(1, mimeTypes.length());
		assertEquals("NotesApplication", mimeTypes.getJSONObject(0).getString("application_main"));
	}
	
	@Test
	public void otherActionsGoToTheUsersActiveAdapters() throws Exception
	{
		JSONObject answered = json("action", "summarize", "identification_key", "k1", "user_id", "alice", "application_id", "notes", "data", "{\"text\":\"hello\"}");
		// bob's request must end FAILED, not SUCCESS with an empty service_data array.
		JSONObject noAdapters = json("action", "summarize", "identification_key", "k1", "user_id", "bob", "data", "{}");
		// An empty action is refused with the reason "An action message is required".
		JSONObject noAction = json("action", "", "identification_key", "k1", "user_id", "alice");
		JSONArray answers = answered.getJSONArray("service_data");
		
		// Of the two adapters on notes, only echo_adapter answers for alice. It echoes the action
		// as message and the posted object as data.
		assertEquals(1, answers.length());
		assertEquals("echo_adapter", answers.getJSONObject(0).getString("adapter_id"));
		assertEquals("summarize", answers.getJSONObject(0).getJSONObject("adapter_data").getString("message"));
		assertEquals("hello", answers.getJSONObject(0).getJSONObject("adapter_data").getJSONObject("data").getString("text"));
		assertEquals("FAILED", noAdapters.getString("service_status"));
		assertEquals("An action message is required", noAction.getString("error_reason"));
	}
	
	@Test
	public void serviceResponseIsReadAsAdapterStatusAndData() throws Exception
	{
		String answered = ServiceHarness.post(Map.of(), "action", "summarize", "identification_key", "k1", "user_id", "alice", "data", "{\"text\":\"hi\"}").text();
		String failed = ServiceHarness.post(Map.of(), "action", "summarize", "identification_key", "k1", "user_id", "bob").text();
		// processServiceResponse recasts the service reply. service_status becomes adapter_status,
		// and adapter_data is a single answer object carrying adapter_id, not the whole
		// service_data array.
		JSONObject read = FuzeInService.processServiceResponse(answered);
		
		assertEquals("SUCCESS", read.get("adapter_status").toString());
		assertEquals("echo_adapter", read.getJSONObject("adapter_data").getString("adapter_id"));
		// bob's reply, sent without data, maps to adapter_status FAILED.
		assertEquals("FAILED", FuzeInService.processServiceResponse(failed).get("adapter_status").toString());
	}
}
