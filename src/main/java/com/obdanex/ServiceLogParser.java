package com.obdanex;

import com.obdanex.components.LogEvent;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
Reads a service log back: today's file NAME.log and the rolled files NAME.log.yyyy-MM-dd beside it.
This is the one place that knows the layout: each line is written by the log4j ConversionPattern
%d{yyyy-MM-dd HH:mm:ss,SSS}<tab>%p<tab>%m%n, and the message is the event's name, a tab and its data
escaped by ServiceLogger
*/
public class ServiceLogParser
{
	private static final String LINE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
	
	private String serviceLogDirectory = "";
	private String serviceLogName = "";
	private Set<String> eventNameFilter = new HashSet<String>();
	private Set<String> eventTypeFilter = new HashSet<String>();
	/*
	The events that passed the filters, newest first
	*/
	private List<LogEvent> logEvents = new ArrayList<LogEvent>();
	
	public void setServiceLogDirectory(String serviceLogDirectory)
	{
		this.serviceLogDirectory = serviceLogDirectory;
	}
	
	public void setServiceLogName(String serviceLogName)
	{
		this.serviceLogName = serviceLogName;
	}
	
	public void addEventNameFilter(String eventName)
	{
		eventNameFilter.add(eventName);
	}
	
	public void clearEventNameFilter()
	{
		eventNameFilter.clear();
	}
	
	public void addEventTypeFilter(String eventType)
	{
		eventTypeFilter.add(eventType);
	}
	
	public void clearEventTypeFilter()
	{
		eventTypeFilter.clear();
	}
	
	/*
	Reads every file of the log and keeps the events that pass both filters
	*/
	public void init() throws IOException
	{
		final String currentLogFileName = serviceLogName + ".log";
		File[] logFiles = new File(serviceLogDirectory).listFiles((directory, fileName) -> fileName.equals(currentLogFileName) || fileName.startsWith(currentLogFileName + "."));
		List<LogEvent> readEvents = new ArrayList<LogEvent>();
		SimpleDateFormat lineDateFormat = new SimpleDateFormat(LINE_DATE_FORMAT);
		
		if(logFiles == null)
		{
			logFiles = new File[0];
		}
		for(File logFile : logFiles)
		{
			for(String line : FileUtils.readLines(logFile, "UTF-8"))
			{
				String[] fields = line.split("\t", 4);
				
				if(fields.length < 4)
				{
					continue;
				}
				
				try
				{
					LogEvent logEvent = new LogEvent(lineDateFormat.parse(fields[0]), fields[1], fields[2], unescape(fields[3]));
					
					if((eventNameFilter.isEmpty() || eventNameFilter.contains(logEvent.getEventName())) && (eventTypeFilter.isEmpty() || eventTypeFilter.contains(logEvent.getEventType())))
					{
						readEvents.add(logEvent);
					}
				}
				catch(ParseException notAnEvent)
				{
					continue;
				}
			}
		}
		// A stable sort keeps the written order of events logged in one file in the same millisecond
		readEvents.sort(Comparator.comparing(LogEvent::getEventDate));
		Collections.reverse(readEvents);
		logEvents = readEvents;
	}
	
	/*
	The events of the days from the first to the last, both whole days included, newest first
	*/
	public List<LogEvent> getTimeFrameEvents(Calendar from, Calendar to)
	{
		Date firstMoment = startOfDay(from, 0);
		Date afterLastDay = startOfDay(to, 1);
		List<LogEvent> timeFrameEvents = new ArrayList<LogEvent>();
		
		for(LogEvent logEvent : logEvents)
		{
			if(!logEvent.getEventDate().before(firstMoment) && logEvent.getEventDate().before(afterLastDay))
			{
				timeFrameEvents.add(logEvent);
			}
		}
		return(timeFrameEvents);
	}
	
	public JSONObject getTimeFrameEventsPaged(Calendar from, Calendar to, int pageSize, int currentPage)
	{
		List<LogEvent> timeFrameEvents = getTimeFrameEvents(from, to);
		int totalRows = timeFrameEvents.size();
		int firstRow = Math.min((currentPage - 1) * pageSize, totalRows);
		int afterLastRow = Math.min(firstRow + pageSize, totalRows);
		JSONArray events = new JSONArray();
		
		for(LogEvent logEvent : timeFrameEvents.subList(firstRow, afterLastRow))
		{
			events.put(logEvent.toJSON());
		}
		
		JSONObject pagedEvents = new JSONObject();
		pagedEvents.put("events", events);
		pagedEvents.put("parsing_count", events.length());
		pagedEvents.put("total_rows", totalRows);
		pagedEvents.put("total_pages", (totalRows + pageSize - 1) / pageSize);
		pagedEvents.put("start_rows", events.length() > 0 ? firstRow + 1 : 0);
		pagedEvents.put("end_rows", afterLastRow);
		
		return(pagedEvents);
	}
	
	public JSONObject getSingleDayEvents(Calendar day, int pageSize, int currentPage)
	{
		return(getTimeFrameEventsPaged(day, day, pageSize, currentPage));
	}
	
	/*
	Up to pageSize events of the last dayCount days, today included, from row pageStart (counted from 0)
	*/
	public JSONArray getPastEvents(int dayCount, int pageSize, int pageStart, String eventFilter)
	{
		Calendar today = Calendar.getInstance();
		Calendar firstDay = Calendar.getInstance();
		firstDay.add(Calendar.DATE, 1 - dayCount);
		JSONArray events = new JSONArray();
		
		for(LogEvent logEvent : getTimeFrameEvents(firstDay, today))
		{
			if(eventFilter.equals("Any") || eventFilter.equals(logEvent.getEventType()))
			{
				if(pageStart > 0)
				{
					pageStart--;
				}
				else if(events.length() < pageSize)
				{
					events.put(logEvent.toJSON());
				}
			}
		}
		return(events);
	}
	
	private static Date startOfDay(Calendar day, int daysLater)
	{
		Calendar calendar = (Calendar)day.clone();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, daysLater);
		
		return(calendar.getTime());
	}
	
	private static String unescape(String text)
	{
		StringBuilder unescaped = new StringBuilder();
		
		for(int index = 0; index < text.length(); index++)
		{
			char character = text.charAt(index);
			
			if(character == '\\' && index + 1 < text.length())
			{
				character = text.charAt(++index);
				character = (character == 'n') ? '\n' : (character == 'r') ? '\r' : (character == 't') ? '\t' : character;
			}
			unescaped.append(character);
		}
		return(unescaped.toString());
	}
}
