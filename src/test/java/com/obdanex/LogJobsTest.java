/*
 * Reads the service's event history back from its own logs through notify_service. It checks
 * application usage counts, paged history by date range, by single date and by past days, and the
 * event type filter. It also checks log names and messages handed to the author's code.
 * startApplication sends application_instantiated, which the service logs, and usage and history
 * wrap get_application_usage and get_event_history. Other tests write to the same logs, so
 * assertions rely on distinct user prefixes, lower bounds and newest-first positions rather than
 * exact totals.
 */
package com.obdanex;

import static com.obdanex.ServiceHarness.json;
import static com.obdanex.ServiceHarness.notifyService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/*
The service's event history, read back from its own logs, and the messages handed to the author
*/
public class LogJobsTest
{
	static void startApplication(String userID, String applicationID) throws Exception
	{
		// The identification_key is built from the user id, so each user gets its own key.
		json("action", "application_instantiated", "identification_key", "usage-" + userID, "user_id", userID, "application_id", applicationID);
	}
	
	static Map<String, Integer> usage(LocalDate from, LocalDate to) throws Exception
	{
		// LocalDate.toString gives the yyyy-MM-dd form sent as date_from and date_to.
		JSONArray results = notifyService(new JSONObject().put("message", "get_application_usage").put("data", new JSONObject().put("date_from", from.toString()).put("date_to", to.toString())).toString()).getJSONArray("service_data");
		Map<String, Integer> counts = new HashMap<String, Integer>();
		
		for(int index = 0; index < results.length(); index++)
		{
			// Keyed "user/application_name"; the name is the display form, e.g. "Notes" for id
			// "notes".
			counts.put(results.getJSONObject(index).getString("user_id") + "/" + results.getJSONObject(index).getString("application_name"), results.getJSONObject(index).getInt("application_usage_count"));
		}
		return(counts);
	}
	
	static JSONObject history(String queryType, String eventFilter, String... fields) throws Exception
	{
		JSONObject data = new JSONObject().put("query_type", queryType).put("log_type", "service_access").put("event_filter", eventFilter);
		
		// Extra fields come in name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException at fields[index + 1].
		for(int index = 0; index < fields.length; index += 2)
		{
			data.put(fields[index], fields[index + 1]);
		}
		return(notifyService(new JSONObject().put("message", "get_event_history").put("data", data).toString()));
	}
	
	@Test
	public void usageCountsEachUsersStartsOfEachApplicationInTheWindow() throws Exception
	{
		startApplication("usage-ann", "notes");
		startApplication("usage-ben", "notes");
		startApplication("usage-ann", "settings");
		startApplication("usage-ann", "notes");
		LocalDate today = LocalDate.now();
		Map<String, Integer> counts = usage(today.minusDays(3), today);
		
		// usage-ann started notes twice, so 2; the settings start counts separately.
		assertEquals(Integer.valueOf(2), counts.get("usage-ann/Notes"));
		assertEquals(Integer.valueOf(1), counts.get("usage-ann/Settings"));
		assertEquals(Integer.valueOf(1), counts.get("usage-ben/Notes"));
		// A window ending yesterday leaves out today's starts, so the key is absent.
		assertEquals(null, usage(today.minusDays(3), today.minusDays(1)).get("usage-ann/Notes"));
		// Without date_to the request fails instead of defaulting.
		assertEquals("FAILED", notifyService("{\"message\":\"get_application_usage\",\"data\":{\"date_from\":\"2026-01-01\"}}").getString("service_status"));
	}
	
	@Test
	public void eventHistoryPagesADateRangeNewestFirst() throws Exception
	{
		for(int count = 0; count < 5; count++)
		{
			startApplication("history-" + count, "guide");
		}
		String today = LocalDate.now() + "T00:00:00";
		JSONObject firstPage = history("date_range", "Any", "start_date", LocalDate.now().minusDays(1) + "T00:00:00", "end_date", today, "page_size", "3", "current_page", "1");
		JSONObject secondPage = history("date_range", "Any", "start_date", today, "end_date", today, "page_size", "3", "current_page", "2");
		int totalRows = firstPage.getInt("total_rows");
		
		assertTrue(totalRows >= 10);
		// The yesterday-to-today range and the today-only range must report the same total.
		assertEquals(totalRows, secondPage.getInt("total_rows"));
		// page_count is the ceiling of total_rows / 3: 10 rows give (10 + 2) / 3 = 4 pages.
		assertEquals((totalRows + 2) / 3, firstPage.getInt("page_count"));
		assertEquals(1, firstPage.getInt("start"));
		assertEquals(3, firstPage.getInt("end"));
		// Page 2 of size 3 covers rows 4 to 6, counted from 1.
		assertEquals(4, secondPage.getInt("start"));
		assertEquals(6, secondPage.getInt("end"));
		assertEquals(3, secondPage.getInt("event_count"));
		assertEquals("user_id", firstPage.getJSONArray("event_history").getJSONObject(0).getString("event_name"));
		// Newest first: the top row is the user_id event of the last start, history-4.
		assertEquals("history-4", firstPage.getJSONArray("event_history").getJSONObject(0).getString("event_data"));
		assertEquals("Guide", secondPage.getJSONArray("event_history").getJSONObject(2).getString("event_data"));
		// A range with no log gives 0 rows.
		assertEquals(0, history("date_range", "Any", "start_date", "2020-01-01T00:00:00", "end_date", "2020-01-02T00:00:00", "page_size", "3", "current_page", "1").getInt("total_rows"));
	}
	
	@Test
	public void eventFilterKeepsOneLevelAndDataKeepsItsLineBreaks() throws Exception
	{
		ServiceHarness.url();
		// The data holds a real newline, a real tab and a literal backslash-n; all three must come
		// back unchanged.
		FuzeInService.serviceLogger.logError("test_error", "first line\nsecond\tline \\n end");
		JSONObject singleDay = history("single_date", "ERROR", "date_requested", LocalDate.now() + "T00:00:00", "page_size", "50", "current_page", "1");
		JSONArray events = singleDay.getJSONArray("event_history");
		
		for(int index = 0; index < events.length(); index++)
		{
			// With the ERROR filter every returned event is an ERROR.
			assertEquals("ERROR", events.getJSONObject(index).getString("event_type"));
		}
		// Newest first, so the error just logged is at index 0.
		assertEquals("test_error", events.getJSONObject(0).getString("event_name"));
		assertEquals("first line\nsecond\tline \\n end", events.getJSONObject(0).getString("event_data"));
	}
	
	@Test
	public void pastDatesGiveAPageOfTheLastDaysFromARow() throws Exception
	{
		for(int count = 0; count < 3; count++)
		{
			startApplication("past-" + count, "toolbox");
		}
		// page_size 2 from page_start 1 within the last 2 days; the asserts below fix which two
		// INFO rows that gives.
		JSONArray events = history("past_dates", "INFO", "day_count_requested", "2", "page_size", "2", "page_start", "1").getJSONArray("event_history");
		
		assertEquals(2, events.length());
		assertEquals("Toolbox", events.getJSONObject(0).getString("event_data"));
		assertEquals("past-1", events.getJSONObject(1).getString("event_data"));
	}
	
	@Test
	public void logNamesListTheAccessLog() throws Exception
	{
		// service_access is the first log name.
		assertEquals("service_access", notifyService("{\"message\":\"get_log_names\"}").getJSONArray("service_log_list").getString(0));
	}
	
	@Test
	public void serviceReportAndOtherMessagesGoToTheAuthor() throws Exception
	{
		JSONObject report = notifyService("{\"message\":\"get_service_report\",\"data\":{\"period\":\"today\"}}");
		// A message the service does not handle itself is answered through the author's code, with
		// one entry whose adapter_data carries the message.
		JSONArray answers = notifyService("{\"message\":\"reindex\",\"data\":{\"scope\":\"all\"}}").getJSONArray("service_data");
		
		assertEquals("today", report.getJSONObject("service_report").getJSONObject("report_requested").getString("period"));
		assertEquals(1, answers.length());
		assertEquals("reindex", answers.getJSONObject(0).getJSONObject("adapter_data").getString("message"));
	}
}
