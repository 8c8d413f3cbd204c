/*
 * Stand-in for FuzeIn, the central server that registers services and relays users' desktop
 * applications to them. FuzeIn itself is not rebuilt: this small program plays its part towards one
 * service, on loopback only, so that the service's calls to FuzeIn can run.
 *
 * Start it with its port and the service's URL, org.json on the class path:
 *   java -cp json.jar stubs/fuzein/FuzeInStandIn.java 9090 http://localhost:8080/fuzein-service/service
 * It registers the service, prints the service_key it gets back, then answers open_session,
 * get_session_user_info, instantiate_remote_application and notify_service.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FuzeInStandIn
{
	private static String serviceURL;
	private static String serviceKey = "";
	private static final Map<String, String> sessionUsers = new ConcurrentHashMap<String, String>();
	
	public static void main(String[] arguments) throws Exception
	{
		int port = Integer.parseInt(arguments[0]);
		serviceURL = arguments[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", FuzeInStandIn::answer);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		
		JSONObject registration = new JSONObject();
		registration.put("fuzein_connection", connection("http://localhost:" + port + "/"));
		registration.put("service_connection", connection(serviceURL));
		JSONObject reply = new JSONObject(post(serviceURL, Map.of("action", "register_service_to_fuzein", "identification_key", UUID.randomUUID().toString(), "data", registration.toString())));
		serviceKey = reply.getString("service_key");
		System.out.println("FuzeIn stand-in on port " + port + " registered the service, service_key: " + serviceKey);
	}
	
	private static JSONObject connection(String url)
	{
		JSONObject connection = new JSONObject();
		connection.put("service_messaging_key", UUID.randomUUID().toString());
		connection.put("service_url", url);
		connection.put("service_connection_timeout", 5000);
		connection.put("service_connection_retry", 2);
		connection.put("service_socket_timeout", 30000);
		
		return(connection);
	}
	
	private static void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> request = new HashMap<String, String>();
		
		for(String parameter : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			String[] nameAndValue = parameter.split("=", 2);
			
			if(nameAndValue.length == 2)
			{
				request.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
			}
		}
		
		String action = request.getOrDefault("action", "");
		String identificationKey = request.getOrDefault("identification_key", "");
		JSONObject data = new JSONObject(request.getOrDefault("data", "{}"));
		String reply;
		
		if(action.equals("open_session") && request.containsKey("user_id"))
		{
			String sessionKey = UUID.randomUUID().toString();
			sessionUsers.put(sessionKey, request.get("user_id"));
			reply = new JSONObject().put("service_status", "SUCCESS").put("identification_key", sessionKey).put("user_id", request.get("user_id")).toString();
		}
		else if(action.equals("get_session_user_info"))
		{
			String userID = sessionUsers.get(identificationKey);
			reply = (userID == null) ? failed("No session was opened with this identification key") : new JSONObject().put("service_status", "SUCCESS").put("user_id", userID).toString();
		}
		else if(action.equals("instantiate_remote_application"))
		{
			reply = serviceKey.equals(data.optString("service_id")) ? post(serviceURL, Map.of("action", "get_application_configuration", "identification_key", serviceKey, "application_id", data.optString("application_id"))) : failed("Unknown service_id");
		}
		else if(action.equals("notify_service"))
		{
			reply = serviceKey.equals(identificationKey) ? post(serviceURL, Map.of("action", "notify_service", "identification_key", identificationKey, "data", data.toString())) : failed("Unknown service key");
		}
		else
		{
			reply = failed("Unknown action '" + action + "'");
		}
		
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		
		try(OutputStream outputStream = exchange.getResponseBody())
		{
			outputStream.write(body);
		}
	}
	
	private static String failed(String reason)
	{
		return(new JSONObject().put("service_status", "FAILED").put("error_reason", reason).toString());
	}
	
	private static String post(String url, Map<String, String> parameters) throws IOException
	{
		StringBuilder form = new StringBuilder();
		
		for(Map.Entry<String, String> parameter : parameters.entrySet())
		{
			form.append(form.length() == 0 ? "" : "&").append(parameter.getKey()).append('=').append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
		}
		
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		
		try(OutputStream outputStream = connection.getOutputStream())
		{
			outputStream.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		
		try(InputStream inputStream = connection.getInputStream())
		{
			return(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
