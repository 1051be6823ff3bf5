package com.briverex.csmp.service.gw.http;

import com.briverex.csmp.service.IComunicationService;

import java.util.Map;

/**
 * http interface of gateway
 *
 */
public interface IHttpInterface {
    /**
     * Configure
     * 
     * @param config
     */
    void init(Map<String, Object> config);

    /**
     * Start gateway
     * 
     * @return
     */
    boolean start();

    /**
     * stop the gateway
     * 
     * @return
     */
    boolean stop();

    /**
     * send sms
     * 
     * @param params parameter with key and value
     */
    void sendMT(Map<String, Object> params);

    /**
     * Subclass implementation publishes uplink SMS
     * @param params parameter with key&value
     * @return
     */
    boolean publishMOHandleService(Map<String, Object> params);

    /**
     * Subclass implementation returns a status report
     * @param params
     */
    boolean publishReportHandleService(Map<String, Object> params);

    /**
     * Return data processing logic
     * @param handler
     */
    void regComunicationServiceHandler(IComunicationService handler);

    /**
     * Determine if you can send text messages
     * @param params
     * @return
     */
    boolean isAvailable(Map<String, Object> params);

    /**
     * calculate the number of fee
     * @param params
     * @return
     */
    Integer getFeecount(Map<String, Object> params);
}
