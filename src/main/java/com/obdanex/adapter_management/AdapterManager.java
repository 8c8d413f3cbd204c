package com.obdanex.adapter_management;

import java.util.HashMap;

/**
 * Process-wide registry of adapter instances keyed by class name. Adding an existing name replaces
 * the earlier instance.
 */
public final class AdapterManager
{
	private HashMap<String,Object> activeAdapters = new HashMap<String, Object>();
	
	private AdapterManager()
	{
		//	Private constructor prevents the instantiation of this class
	}
	
	//	Inner class is thread safe, nested inside AdapterManager (it is instantiated upon the first call of the getInstance method)
	private static class SingletonHolder
	{
		/**
		 * The JVM creates INSTANCE only when SingletonHolder is first used, and class
		 * initialisation runs only once.
		 */
		private static final AdapterManager INSTANCE = new AdapterManager();
	}
	
	public static AdapterManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	/*
	 * Manage the instances of Adapter 
	 */
	
	public void addAdapter(String adapterClassName, Object instantiateAdapter)
	{
		//	Add an instantiated adapter to the list of active instantiated adapters
		activeAdapters.put(adapterClassName, instantiateAdapter);
	}

	/**
	 * Returns null for a name never added or already removed.
	 */
	public Object getAdapter(String adapterClassName)
	{
		//	Retrieve the instantiated adapter from the list
		return(activeAdapters.get(adapterClassName));
	}
	
	public void removeAdapter(String adapterClassName)
	{
		//	Remove an instantiated adapter from the list of active instantiated adapters
		activeAdapters.remove(adapterClassName);
	}
}
