package com.obdanex.example;

import org.json.JSONObject;

/*
The example service's adapter: it answers each message with the message and the data it was given,
and how many data fields that was
*/
public class ExampleAdapter
{
	public JSONObject answer(String message, JSONObject data)
	{
		JSONObject receivedData = (data == null) ? new JSONObject() : data;
		JSONObject answer = new JSONObject();
		answer.put("message", message);
		answer.put("data", receivedData);
		answer.put("data_field_count", receivedData.length());
		
		return(answer);
	}
}
