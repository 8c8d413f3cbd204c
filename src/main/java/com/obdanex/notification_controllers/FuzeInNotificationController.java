package com.obdanex.notification_controllers;

import com.obdanex.FuzeInCommunication;
import com.obdanex.exceptions.ServerException;
import com.obdanex.session_management.CommonData;
import com.obdanex.session_management.ServiceSessionManager;

import java.io.IOException;
import java.net.ProtocolException;

import org.json.JSONObject;

public final class FuzeInNotificationController {

    private static String fuzeInURL = "";
    private static String fuzeInIdentificationKey = "";
    private FuzeInCommunication fuzeInCommunication = new FuzeInCommunication();

    private FuzeInNotificationController() {
        fuzeInURL = ServiceSessionManager.getInstance().getFusionMessagingObject().getServiceURL();
        fuzeInIdentificationKey = ServiceSessionManager.getInstance().getFusionMessagingObject().getServiceIdentificationKey();
        try {
            fuzeInCommunication.setFuzeInConnection(fuzeInURL, ServiceSessionManager.getInstance().getFusionMessagingObject().getDataTimeout(), ServiceSessionManager.getInstance().getFusionMessagingObject().getConnectionTimeout(), ServiceSessionManager.getInstance().getFusionMessagingObject().getConnectionRetryCount());
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    /**
     * Singleton holder is loaded on the first execution of Singleton.getInstance()
     * or the first access to SingletonHolder.INSTANCE, not before.
     */
    private static class SingletonHolder {

        private final static FuzeInNotificationController INSTANCE = new FuzeInNotificationController();
    }

    /**
     * Retrieve the singleton instance of FuzeIn communicator
     *
     * @return the singleton instance of FuzeIn communicator
     */
    public static FuzeInNotificationController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Release the singleton FuzeIn notification api instance and with it the FuzeIn communication engine instance
     */
    public void releaseInstance() {
        fuzeInCommunication.releaseConnection();
    }

    /**
     * This is for posting calls against the impacted service name, passing in the JSON payload & encoded service key
     *
     * @param action The message(action) to be processes by FuzeIn
     * @param data The JSONObject data to be posted
     * @param debug Enable debug to system out
     * @return FuzeIn's answer as a string
     * @throws ServerException
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws ProtocolException
     * @throws IOException
     * @throws Exception 
     */
    public String notifyFuzeIn(String action, JSONObject data, boolean debug) throws ServerException, SecurityException, IllegalStateException, IllegalArgumentException, ProtocolException, IOException, Exception {
        String queryResults = fuzeInCommunication.sendFuzeInRequest(action, CommonData.getInstance().getServiceKey(), data);
        if (debug) {
            System.out.println("START **************************************");
            System.out.println("* Notifying FuzeIn - with message '" + action + "'");
            System.out.println("* FuzeIn replied - " + queryResults);
            System.out.println("END ****************************************");
        }
        return queryResults;
    }

    /**
     * This is for posting calls against a interchange - 'not' a service name
     *
     * @param action The message(action) to be processes by FuzeIn
     * @param identificationKey The FuzeIn identification key for the service posting
     * @param debug Enable debug to system out
     * @return FuzeIn's answer as a string
     * @throws ServerException
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws ProtocolException
     * @throws IOException
     * @throws Exception 
     */
    public String notifyFuzeIn(String action, String identificationKey, boolean debug) throws ServerException, SecurityException, IllegalStateException, IllegalArgumentException, ProtocolException, IOException, Exception {
        String queryResults = fuzeInCommunication.sendFuzeInRequest(action, identificationKey, null, null);
        if (debug) {
            System.out.println("START **************************************");
            System.out.println("* Notifying FuzeIn - with message '" + action + "'");
            System.out.println("* FuzeIn replied - " + queryResults);
            System.out.println("END ****************************************");
        }
        return queryResults;
    }

    /**
     * This is for posting calls against a interchange - 'not' a service name
     *
     * @param action The message(action) to be processes by FuzeIn
     * @param identificationKey The FuzeIn identification key for the service posting
     * @param jsonObject The JSONObject data to be posted
     * @param debug Enable debug to system out
     * @return FuzeIn's answer as a string
     * @throws ServerException
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws ProtocolException
     * @throws IOException
     * @throws Exception 
     */
    public String notifyFuzeIn(String action, String identificationKey, JSONObject jsonObject, boolean debug) throws ServerException, SecurityException, IllegalStateException, IllegalArgumentException, ProtocolException, IOException, Exception {
        String queryResults = fuzeInCommunication.sendFuzeInRequest(action, identificationKey, jsonObject);
        if (debug) {
            System.out.println("START **************************************");
            System.out.println("* Notifying FuzeIn - with message '" + action + "'");
            System.out.println("* FuzeIn replied - " + queryResults);
            System.out.println("END ****************************************");
        }
        return queryResults;
    }

    public String callService(String identificationKey, JSONObject jsonObject) throws ServerException, SecurityException, IllegalStateException, IllegalArgumentException, ProtocolException, IOException, Exception {
        String queryResults = fuzeInCommunication.callService(identificationKey, jsonObject);
        return queryResults;
    }

}
