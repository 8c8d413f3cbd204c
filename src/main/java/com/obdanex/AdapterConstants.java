package com.obdanex;

/*
The keys and status values of an adapter's answer, as processServiceResponse reads it
*/
public final class AdapterConstants
{
	public static final String ADAPTER_STATUS = "adapter_status";
	public static final String ADAPTER_DATA = "adapter_data";
	
	public enum status
	{
		SUCCESS, FAILED
	}
}
