package com.obdanex.session_management;

/**
 * <b>CommonData</b>
 * <p>
 * Represents service configuration parameters necessary to establish and maintain this service. These parameters
 * are saved for easier access by this service.
 * 
 */
public final class CommonData {
  
  /* Common data available to all instances */
  private String serviceSignature = ""; // Service signification used by client to verify service type.
  private String serviceToServiceIdentificationKey = ""; // Service identification in service to service communications.
  private String serviceToServiceApplicationID = ""; // Hosted application Id.
  private String servletName = ""; // Servlet name used to identify service and applications for this container.
  private String serviceKey = ""; // Service key used by FusionIn for identification.
  private String runningServletContext = "";
  
  // Singleton
  private CommonData() {}
  
  /**
   * The holder class delays creating the instance until the first getInstance call, and class
   * initialization makes that creation thread-safe.
   */
  private static class SingletonHolder {
    private static final CommonData INSTANCE = new CommonData();
  }
  
  public static CommonData getInstance() {
    return SingletonHolder.INSTANCE;
  }
  
  /**
   * Every field starts as an empty string, not null, so getters return "" until a value is set.
   */
  public String getServiceSignature() {
    return serviceSignature;
  }

  /**
   * Setters are not synchronized and the fields are not volatile, so other threads are not
   * guaranteed to see a change without outside synchronization.
   */
  public void setServiceSignature(String serviceSignature) {
    this.serviceSignature = serviceSignature;
  }

  public String getServiceToServiceIdentificationKey() {
    return serviceToServiceIdentificationKey;
  }

  public void setServiceToServiceIdentificationKey(String serviceToServiceIdentificationKey) {
    this.serviceToServiceIdentificationKey = serviceToServiceIdentificationKey;
  }

  public String getServiceToServiceApplicationID() {
    return serviceToServiceApplicationID;
  }

  public void setServiceToServiceApplicationID(String serviceToServiceApplicationID) {
    this.serviceToServiceApplicationID = serviceToServiceApplicationID;
  }

  public String getServletName() {
    return servletName;
  }

  public void setServletName(String servletName) {
    this.servletName = servletName;
  }
  
  public String getServiceKey() {
	  return this.serviceKey;
  }
  
  /**
   * ServiceSessionManager.registerToFuzeIn reads this key when it runs, so it must be set before
   * that call.
   */
  public void setServiceKey(String serviceKey) {
	  this.serviceKey = serviceKey;
  }

  public String getRunningServletContext() {
	return runningServletContext;
  }


  public void setRunningServletContext(String runningServletContext) {
	this.runningServletContext = runningServletContext;
  }
  
  /**
   * Writes every field, including the service key, to standard output.
   */
  public void println() {
		System.out.println("serviceSignature: " + serviceSignature);
		System.out.println("serviceToServiceIdentificationKey; " + serviceToServiceIdentificationKey);
		System.out.println(
			"serviceToServiceApplicationID; " + serviceToServiceApplicationID);
		System.out.println("servletName: " + servletName);
		System.out.println("serviceKey: " + serviceKey);
		System.out.println("runningServletContext: " + runningServletContext);
	}
}
