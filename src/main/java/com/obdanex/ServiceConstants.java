package com.obdanex;

/*
The keys and status values of every reply this service sends
*/
public final class ServiceConstants
{
	public static final String SERVICE_STATUS = "service_status";
	public static final String SERVICE_DATA = "service_data";
	public static final String ERROR_REASON = "error_reason";
	
	public enum status
	{
		SUCCESS, FAILED, NO_APPLICATIONS
	}
}
