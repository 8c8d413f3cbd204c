/*
 * Checks who holds which adapter and application in the users file the harness copies under
 * target/test-service, and how notify_service messages grant and withdraw them. Each change is
 * checked in the file with XPath through usersFileHolds. It is also checked by a request that
 * depends on the privilege, the summarize action or get_desktop_applications. All tests change
 * that one file. Refused and repeated grants must leave its text unchanged.
 */
package com.obdanex;

import static com.obdanex.ServiceHarness.json;
import static com.obdanex.ServiceHarness.notifyService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdanex.configurations.ConfigurationParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.jdom.xpath.XPath;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/*
Who holds which adapter and application, as the users file says, and granting and withdrawing them
*/
public class PrivilegeJobsTest
{
	static boolean usersFileHolds(String xPath) throws Exception
	{
		// True when the expression selects at least one node of the document read from USERS_FILE.
		return(XPath.newInstance(xPath).selectSingleNode(ConfigurationParser.getDocument(ServiceHarness.USERS_FILE.getPath())) != null);
	}
	
	static String users(String... userIDs)
	{
		JSONArray users = new JSONArray();
		
		for(String userID : userIDs)
		{
			// Each id becomes an object, giving e.g. [{"user_id":"bob"}].
			users.put(Map.of("user_id", userID));
		}
		return(users.toString());
	}
	
	static String adapterMessage(String userID) throws Exception
	{
		// Returns only service_status; the asserts show SUCCESS while the user holds echo_adapter
		// and FAILED once it is withdrawn.
		return(json("action", "summarize", "identification_key", "k1", "user_id", userID, "data", "{}").getString("service_status"));
	}
	
	@Test
	public void userApplicationsAreTheUsersPlainApplications() throws Exception
	{
		JSONArray rows = notifyService("{\"message\":\"retrieve_user_applications\",\"user_id\":\"alice\"}").getJSONArray("rows");
		
		// Only notes, while LibraryCallsTest gets console for the same user as an administrative
		// application.
		assertEquals(new TreeSet<String>(List.of("notes")), ConfigurationJobsTest.values(rows, "application_id"));
	}
	
	@Test
	public void holdersOfAnAdapterAndOfAnApplication() throws Exception
	{
		JSONArray adapterUsers = notifyService("{\"message\":\"get_adapter_users\",\"data\":{\"adapter_id\":\"echo_adapter\"}}").getJSONArray("user_adapter_access_list");
		JSONArray applicationUsers = notifyService("{\"message\":\"get_application_users\",\"data\":{\"application_id\":\"notes\"}}").getJSONArray("user_application_access_list");
		
		assertTrue(ConfigurationJobsTest.values(adapterUsers, "user_id").contains("alice"));
		assertFalse(ConfigurationJobsTest.values(adapterUsers, "user_id").contains("bob"));
		assertTrue(ConfigurationJobsTest.values(applicationUsers, "user_id").containsAll(List.of("alice", "bob")));
	}
	
	@Test
	public void adapterGrantedToAKnownAndANewUserThenWithdrawn() throws Exception
	{
		// pat has no user element yet, so the grant must create one as well as the adapter entry.
		assertTrue(notifyService("{\"message\":\"add_adapter_priviledges\",\"data\":{\"adapter_id\":\"echo_adapter\",\"users\":" + users("bob", "pat") + "}}").getBoolean("adapter_priviledge_added"));
		assertTrue(usersFileHolds("users/user[@user_id='bob']/service_adapters/service_adapter[@adapter_id='echo_adapter']"));
		// bob's notes application stays in place beside the new adapter.
		assertTrue(usersFileHolds("users/user[@user_id='bob']/application[@application_id='notes']"));
		assertTrue(usersFileHolds("users/user[@user_id='pat']/service_adapters/service_adapter[@adapter_id='echo_adapter']"));
		assertEquals("SUCCESS", adapterMessage("bob"));
		
		assertTrue(notifyService("{\"message\":\"remove_adapter_priviledges\",\"data\":{\"adapter_id\":\"echo_adapter\",\"users\":" + users("bob", "pat") + "}}").getBoolean("adapter_priviledge_removed"));
		// No service_adapter of any id is left for either user.
		assertFalse(usersFileHolds("users/user[@user_id='bob']/service_adapters/service_adapter"));
		assertFalse(usersFileHolds("users/user[@user_id='pat']/service_adapters/service_adapter"));
		assertEquals("FAILED", adapterMessage("bob"));
	}
	
	@Test
	public void applicationGrantedToAKnownAndANewUserThenWithdrawn() throws Exception
	{
		notifyService("{\"message\":\"add_application_priviledges\",\"data\":{\"application_id\":\"toolbox\",\"users\":" + users("bob", "quinn") + "}}");
		assertTrue(usersFileHolds("users/user[@user_id='bob']/application[@application_id='toolbox']"));
		assertTrue(usersFileHolds("users/user[@user_id='quinn']/application[@application_id='toolbox']"));
		// bob sees 2 desktop applications while toolbox is granted and 1 after it is withdrawn.
		assertEquals(2, json("action", "get_desktop_applications", "identification_key", "k1", "user_id", "bob").getJSONArray("service_applications").length());
		
		notifyService("{\"message\":\"remove_application_priviledges\",\"data\":{\"application_id\":\"toolbox\",\"users\":" + users("bob", "quinn") + "}}");
		assertFalse(usersFileHolds("users/user[@user_id='bob']/application[@application_id='toolbox']"));
		// quinn keeps no application element at all.
		assertFalse(usersFileHolds("users/user[@user_id='quinn']/application"));
		assertEquals(1, json("action", "get_desktop_applications", "identification_key", "k1", "user_id", "bob").getJSONArray("service_applications").length());
	}
	
	@Test
	public void batchGrantsAndWithdrawsAdaptersAndApplications() throws Exception
	{
		String batch = "{\"users\":" + users("rita") + ",\"adapters\":[\"echo_adapter\"],\"applications\":[\"notes\",\"guide\"]}";
		// The batch sits in data inside data; the reply is a JSON array, so it is posted through
		// post and parsed by hand, because json() would parse an object.
		JSONArray added = new JSONArray(ServiceHarness.post(Map.of(), "action", "notify_service", "identification_key", ServiceHarness.serviceKey(), "data", "{\"message\":\"add_batch_priviledges\",\"data\":{\"data\":" + batch + "}}").text());
		
		// 3 entries: one adapter and two applications for the one user.
		assertEquals(3, added.length());
		assertTrue(usersFileHolds("users/user[@user_id='rita']/service_adapters/service_adapter[@adapter_id='echo_adapter']"));
		assertTrue(usersFileHolds("users/user[@user_id='rita']/application[@application_id='guide']"));
		
		// Only guide is withdrawn; notes must stay.
		ServiceHarness.post(Map.of(), "action", "notify_service", "identification_key", ServiceHarness.serviceKey(), "data", "{\"message\":\"remove_batch_priviledges\",\"data\":{\"data\":{\"users\":" + users("rita") + ",\"applications\":[\"guide\"]}}}");
		assertFalse(usersFileHolds("users/user[@user_id='rita']/application[@application_id='guide']"));
		assertTrue(usersFileHolds("users/user[@user_id='rita']/application[@application_id='notes']"));
	}
	
	@Test
	public void refusedAndRepeatedGrantsChangeNothing() throws Exception
	{
		// Starts the service first so the users file copy exists before it is read.
		ServiceHarness.url();
		String before = FileUtils.readFileToString(ServiceHarness.USERS_FILE, StandardCharsets.UTF_8);
		// An empty users list is refused with an error_reason.
		JSONObject noUsers = notifyService("{\"message\":\"add_batch_priviledges\",\"data\":{\"data\":{\"users\":[],\"adapters\":[\"echo_adapter\"]}}}");
		String grant = "{\"message\":\"add_adapter_priviledges\",\"data\":{\"adapter_id\":\"echo_adapter\",\"users\":" + users("alice", "mallory") + "}}";
		// k1 is not the service key, so notify_service answers error_code "001" and the grant is
		// not applied.
		JSONObject otherKey = json("action", "notify_service", "identification_key", "k1", "data", grant);
		
		assertEquals("FAILED", noUsers.getString("service_status"));
		assertTrue(noUsers.getString("error_reason").contains("The 'users' parameter is required"));
		assertEquals("001", otherKey.getString("error_code"));
		// Neither refused request changed the file text.
		assertEquals(before, FileUtils.readFileToString(ServiceHarness.USERS_FILE, StandardCharsets.UTF_8));
		
		notifyService(grant);
		String granted = FileUtils.readFileToString(ServiceHarness.USERS_FILE, StandardCharsets.UTF_8);
		// Granting again to a user who already holds the adapter leaves the text identical.
		notifyService(grant.replace(users("alice", "mallory"), users("alice")));
		assertEquals(granted, FileUtils.readFileToString(ServiceHarness.USERS_FILE, StandardCharsets.UTF_8));
	}
	
	@Test
	public void removeAllPrivilegesDropsTheUserUntilGrantedAgain() throws Exception
	{
		notifyService("{\"message\":\"add_adapter_priviledges\",\"data\":{\"adapter_id\":\"echo_adapter\",\"users\":" + users("sam") + "}}");
		assertEquals("SUCCESS", adapterMessage("sam"));
		
		assertTrue(notifyService("{\"message\":\"remove_all_priviledges\",\"data\":{\"user_id\":\"sam\"}}").getBoolean("priviledges_removed"));
		// Withdrawing everything removes the user element itself.
		assertFalse(usersFileHolds("users/user[@user_id='sam']"));
		assertEquals("FAILED", adapterMessage("sam"));
		
		notifyService("{\"message\":\"add_application_priviledges\",\"data\":{\"application_id\":\"notes\",\"users\":" + users("sam") + "}}");
		// A later grant creates the user element again.
		assertTrue(usersFileHolds("users/user[@user_id='sam']/application[@application_id='notes']"));
	}
}
