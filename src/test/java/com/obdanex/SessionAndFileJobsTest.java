/*
 * Drives the service end to end through ServiceHarness: `application` opens and closes user
 * sessions, `download` asks for a saved file through a notify_service message, and `upload` posts
 * a hand-built multipart form. The session test checks that a session outlives every application
 * but its last one, and that the access log records the applications. The download tests cover
 * ETags, If-None-Match and If-Match, single, suffix and multiple byte ranges, gzip and missing
 * files. The upload test checks that the file lands in the user's folder of the sandbox, even when
 * the file name climbs out with "..".
 */
package com.obdanex;

import static com.obdanex.ServiceHarness.json;
import static com.obdanex.ServiceHarness.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdanex.session_management.ActiveSessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;

/*
User sessions, and files uploaded to and downloaded from the service
*/
public class SessionAndFileJobsTest
{
	/**
	 * Twenty ASCII characters, so 20 bytes in UTF-8; that is the 20 in the expected ETag,
	 * Content-Range totals and file_size.
	 */
	private static final String TEXT = "0123456789abcdefghij";
	
	static JSONObject application(String action, String sessionKey, String userID, String applicationID) throws Exception
	{
		return(json("action", action, "identification_key", sessionKey, "user_id", userID, "application_id", applicationID));
	}
	
	/**
	 * Returns the raw Reply rather than JSON, since the body is file bytes; the headers let each
	 * test add conditions, ranges or an Accept-Encoding.
	 */
	static ServiceHarness.Reply download(File file, Map<String, String> headers) throws Exception
	{
		String data = new JSONObject().put("message", "download").put("data", new JSONObject().put("download_key", "d1").put("file_name", file.getPath())).toString();
		
		return(post(headers, "action", "notify_service", "identification_key", ServiceHarness.serviceKey(), "data", data));
	}
	
	static File textFile() throws Exception
	{
		ServiceHarness.url();
		File file = new File(ServiceHarness.SAVED_FILES, "text.txt");
		// Overwrites any earlier content, so each test starts from the same 20 bytes.
		FileUtils.writeStringToFile(file, TEXT, StandardCharsets.UTF_8);
		
		return(file);
	}
	
	@Test
	public void sessionStartsWithItsFirstApplicationAndEndsWithItsLast() throws Exception
	{
		// Both applications share session-1, so the session is created by the first and must
		// survive until both are shut down.
		application("application_instantiated", "session-1", "alice", "notes");
		application("application_instantiated", "session-1", "alice", "settings");
		assertEquals("alice", ActiveSessionManager.getInstance().getSession("session-1").getUserID());
		
		assertEquals("notes", application("shutdown_application", "session-1", "alice", "notes").getString("application_id"));
		// The session remains because "settings" is still running.
		assertNotNull(ActiveSessionManager.getInstance().getSession("session-1"));
		application("shutdown_application", "session-1", "alice", "settings");
		assertNull(ActiveSessionManager.getInstance().getSession("session-1"));
		
		String log = FileUtils.readFileToString(new File(ServiceHarness.LOGS, "service_access.log"), StandardCharsets.UTF_8);
		// Entries are tab-separated and end in a newline; the test expects the application named
		// "Settings" for the id "settings".
		assertTrue(log.contains("\tapplication_init\tSettings\n"));
		assertTrue(log.contains("\tapplication_shutdown\tSettings\n"));
	}
	
	@Test
	public void stoppingAnApplicationOfAnUnknownSessionFails() throws Exception
	{
		JSONObject reply = application("shutdown_application", "never-started", "alice", "notes");
		
		// A key that was never instantiated gives a FAILED reply with a reason, not an error
		// status.
		assertEquals("FAILED", reply.getString("service_status"));
		assertEquals("Identification key not found", reply.getString("error_reason"));
	}
	
	@Test
	public void downloadGivesTheWholeFileWithItsETag() throws Exception
	{
		ServiceHarness.Reply reply = download(textFile(), Map.of());
		
		assertEquals(200, reply.status);
		assertEquals(TEXT, reply.text());
		// Only the file name and size (20) at the start of the ETag are checked; the rest may
		// vary.
		assertTrue(reply.header("ETag").startsWith("text.txt_20_"));
		assertEquals("text/plain;charset=UTF-8", reply.header("Content-Type"));
	}
	
	@Test
	public void downloadAnswersConditionsAndRanges() throws Exception
	{
		File file = textFile();
		String eTag = download(file, Map.of()).header("ETag");
		ServiceHarness.Reply oneRange = download(file, Map.of("Range", "bytes=2-5"));
		ServiceHarness.Reply suffixRange = download(file, Map.of("Range", "bytes=-4"));
		ServiceHarness.Reply twoRanges = download(file, Map.of("Range", "bytes=0-1,10-12"));
		
		// One matching entry in the If-None-Match list is enough for 304; no match gives 200,
		// while If-Match with no match gives 412.
		assertEquals(304, download(file, Map.of("If-None-Match", "other, " + eTag)).status);
		assertEquals(200, download(file, Map.of("If-None-Match", "other")).status);
		assertEquals(412, download(file, Map.of("If-Match", "other")).status);
		
		assertEquals(206, oneRange.status);
		// Ranges are inclusive: bytes 2 to 5 of TEXT are "2345".
		assertEquals("2345", oneRange.text());
		assertEquals("bytes 2-5/20", oneRange.header("Content-Range"));
		// A suffix range of 4 gives the last four bytes, 16 to 19: "ghij".
		assertEquals("ghij", suffixRange.text());
		
		assertEquals(206, twoRanges.status);
		assertEquals("multipart/byteranges; boundary=MULTIPART_BYTERANGES", twoRanges.header("Content-Type"));
		// Each part carries its own Content-Range, a blank line, its bytes and CRLF before the
		// next boundary; the last part's boundary ends in "--".
		assertTrue(twoRanges.text().contains("Content-Range: bytes 0-1/20\r\n\r\n01\r\n--MULTIPART_BYTERANGES\r\n"));
		assertTrue(twoRanges.text().contains("Content-Range: bytes 10-12/20\r\n\r\nabc\r\n--MULTIPART_BYTERANGES--"));
		
		assertEquals(416, download(file, Map.of("Range", "bytes=a-b")).status);
		assertEquals(416, download(file, Map.of("Range", "bytes=9-3")).status);
		assertEquals("bytes */20", download(file, Map.of("Range", "bytes=9-3")).header("Content-Range"));
	}
	
	@Test
	public void downloadGzipsTextWhenAcceptedAndMissesMissingFiles() throws Exception
	{
		// gzip is listed after deflate with a lower q value, yet the reply is expected gzipped;
		// decompressing it must give TEXT back.
		ServiceHarness.Reply zipped = download(textFile(), Map.of("Accept-Encoding", "deflate, gzip;q=0.8"));
		
		assertEquals("gzip", zipped.header("Content-Encoding"));
		assertEquals(TEXT, IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(zipped.body)), StandardCharsets.UTF_8));
		assertEquals(404, download(new File(ServiceHarness.SAVED_FILES, "missing.txt"), Map.of()).status);
	}
	
	static JSONObject upload(File sandbox, String fileName) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The session key must belong to an instantiated session, as it identifies the uploading
		// user; upload_sandbox names the root folder.
		body.write(("--XYZ\r\nContent-Disposition: form-data; name=\"identification_key\"\r\n\r\nupload-session\r\n"
			+ "--XYZ\r\nContent-Disposition: form-data; name=\"upload_sandbox\"\r\n\r\n" + sandbox.getPath() + "\r\n"
			+ "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n"
			+ TEXT + "\r\n--XYZ--\r\n").getBytes(StandardCharsets.UTF_8));
		
		return(ServiceHarness.send(Map.of(), "multipart/form-data; boundary=XYZ", body.toByteArray()).json());
	}
	
	@Test
	public void uploadStoresTheFileInTheUsersFolderOfTheSandbox() throws Exception
	{
		File sandbox = new File(ServiceHarness.FOLDER, "sandbox");
		// The upload session has to exist before the upload, or no user is known for the file.
		application("application_instantiated", "upload-session", "bob", "notes");
		JSONObject description = upload(sandbox, "notes.txt");
		
		assertEquals(true, description.getBoolean("upload_is_valid"));
		assertEquals("bob", description.getString("user_id"));
		assertEquals(20, description.getInt("file_size"));
		assertEquals(TEXT, FileUtils.readFileToString(new File(sandbox, "bob/notes.txt"), StandardCharsets.UTF_8));
		
		// The ".." is dropped: the reported location is bob/escaped.txt, and nothing is written
		// outside bob's folder.
		assertEquals(new File(sandbox, "bob/escaped.txt").getAbsolutePath(), upload(sandbox, "../escaped.txt").getString("file_location"));
		assertFalse(new File(sandbox, "escaped.txt").exists());
	}
}
