/*
 * Runs FuzeInCommunication against HTTP servers on loopback and checks four things. It checks the
 * decoded forms it posts, that a non-200 status gives a ServerException after one attempt, and
 * that a connection closed without a reply is attempted retryCount plus one times. It also checks
 * that an address like "fuzein:9090" is refused. fuzeIn builds a recording server and connectedTo
 * points a new client at its port with 5000 ms timeouts. Each test stops its server in finally, so
 * the port is freed even when an assertion fails.
 */
package com.obdanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdanex.exceptions.ServerException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/*
FuzeInCommunication against servers on loopback: what it posts, a reply other than 200, and the
retries of a connection that fails
*/
public class FuzeInCommunicationTest
{
	static HttpServer fuzeIn(int status, List<String> receivedForms) throws IOException
	{
		// Port 0 lets the system choose a free port, which callers read back through
		// getAddress().getPort(); a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			// The body is URL-decoded before it is stored so assertions compare readable text,
			// e.g. "key 1" instead of its encoded form; the list is filled on the server's thread
			// and read only after stop.
			receivedForms.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			// The length 2 must match the two bytes of "{}" written below.
			exchange.sendResponseHeaders(status, 2);
			
			try(OutputStream outputStream = exchange.getResponseBody())
			{
				outputStream.write("{}".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		
		return(server);
	}
	
	static FuzeInCommunication connectedTo(int port, int retryCount) throws Exception
	{
		FuzeInCommunication communication = new FuzeInCommunication();
		communication.setFuzeInConnection("http://localhost:" + port + "/", 5000, 5000, retryCount);
		
		return(communication);
	}
	
	@Test
	public void postsTheParametersAServiceReads() throws Exception
	{
		List<String> forms = new ArrayList<String>();
		HttpServer server = fuzeIn(200, forms);
		FuzeInCommunication communication = connectedTo(server.getAddress().getPort(), 0);
		
		try
		{
			assertEquals("{}", communication.sendFuzeInRequest("get_session_user_info", "key 1", "u1", null));
			communication.sendFuzeInRequest("instantiate_remote_application", "key2", new JSONObject().put("application_id", "a&b"));
			communication.callService("key3", new JSONObject().put("message", "get_log_names"));
		}
		finally
		{
			server.stop(0);
		}
		assertEquals("action=get_session_user_info&identification_key=key 1&user_id=u1", forms.get(0));
		assertEquals("action=instantiate_remote_application&identification_key=key2&data={\"application_id\":\"a&b\"}", forms.get(1));
		assertEquals("action=notify_service&identification_key=key3&data={\"message\":\"get_log_names\"}", forms.get(2));
	}
	
	@Test
	public void replyOtherThan200IsAServerExceptionNotRetried() throws Exception
	{
		List<String> forms = new ArrayList<String>();
		HttpServer server = fuzeIn(503, forms);
		
		try
		{
			// retryCount is 2, yet the assertion after finally expects a single recorded form, so
			// a 503 reply must not be retried.
			connectedTo(server.getAddress().getPort(), 2).sendFuzeInRequest("open_session", "k", "u1", null);
			fail("503 is not an answer");
		}
		catch(ServerException expected)
		{
			assertTrue(expected.toString().contains("503"));
		}
		finally
		{
			server.stop(0);
		}
		assertEquals(1, forms.size());
	}
	
	@Test
	public void failedConnectionIsTriedAgainRetryCountTimes() throws Exception
	{
		// Synchronized because the acceptor thread adds while the test thread reads the size.
		List<Socket> accepted = Collections.synchronizedList(new ArrayList<Socket>());
		
		try(ServerSocket closingServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()))
		{
			Thread acceptor = new Thread(() ->
			{
				try
				{
					while(true)
					{
						// Each connection is accepted and closed at once, so every attempt fails
						// without a reply; the loop ends when try-with-resources closes the server
						// socket and accept throws.
						Socket socket = closingServer.accept();
						accepted.add(socket);
						socket.close();
					}
				}
				catch(IOException closed)
				{
				}
			});
			acceptor.start();
			
			try
			{
				connectedTo(closingServer.getLocalPort(), 2).sendFuzeInRequest("open_session", "k", "u1", null);
				fail("no reply came");
			}
			catch(IOException expected)
			{
				// 3 is the first attempt plus retryCount 2.
				assertEquals(3, accepted.size());
			}
		}
	}
	
	@Test(expected = MalformedURLException.class)
	public void malformedURLIsRefused() throws Exception
	{
		// The string is expected to make setFuzeInConnection throw MalformedURLException before
		// any connection is made.
		new FuzeInCommunication().setFuzeInConnection("fuzein:9090", 1000, 1000, 1);
	}
}
