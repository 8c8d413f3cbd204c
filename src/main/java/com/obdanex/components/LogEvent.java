/*
 * Holds one log line after parsing, which ServiceLogParser builds from the line's date, level,
 * message name and unescaped data, and turns into JSON for the event replies.
 */
package com.obdanex.components;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * One event read back from the service logs: when it was logged, its level, its name and its data.
 */
public class LogEvent
{
	private Date eventDate;
	private String eventType;
	private String eventName;
	private String eventData;
	
	public LogEvent(Date eventDate, String eventType, String eventName, String eventData)
	{
		this.eventDate = eventDate;
		this.eventType = eventType;
		this.eventName = eventName;
		this.eventData = eventData;
	}
	
	public Date getEventDate()
	{
		return(eventDate);
	}
	
	public String getEventType()
	{
		return(eventType);
	}
	
	public String getEventName()
	{
		return(eventName);
	}
	
	public String getEventData()
	{
		return(eventData);
	}
	
	public JSONObject toJSON()
	{
		JSONObject jsonObject = new JSONObject();
		// The JSON date drops the milliseconds the log lines keep, so two events in the same
		// second show the same event_date.
		jsonObject.put("event_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(eventDate));
		jsonObject.put("event_type", eventType);
		jsonObject.put("event_name", eventName);
		jsonObject.put("event_data", eventData);
		
		return(jsonObject);
	}
}
