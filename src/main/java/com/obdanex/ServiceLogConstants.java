/*
 * Names used in the service's log events: the key of an event's type and the type values it takes,
 * and the keys for a user and for exceptions, which ServiceLogger.logException writes as the event
 * name.
 */
package com.obdanex;

/*
The names of the events this service writes to its logs
*/
public final class ServiceLogConstants
{
	public static final String EVENT_TYPE = "event";
	public static final String EVENT_TYPE_ACTION = "action";
	public static final String EVENT_TYPE_SERVICE_INIT = "service_init";
	public static final String EVENT_TYPE_SERVICE_SHUTDOWN = "service_shutdown";
	public static final String EVENT_TYPE_ADAPTER_INIT = "adapter_init";
	public static final String EVENT_TYPE_APPLICATION_INIT = "application_init";
	public static final String EVENT_TYPE_APPLICATION_SHUTDOWN = "application_shutdown";
	public static final String USER_ID = "user_id";
	public static final String EXCEPTION_NAME = "exception";
}
