/*
 * Servlet that receives the communication service at construction and the gateway config through
 * init(IShowHttpConfig). Its service override is empty, so every request gets an empty response
 * with no body read and nothing forwarded.
 */
package com.briverex.csmp.service.gw.http.ishow;

import com.briverex.csmp.service.IComunicationService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MOHandleService extends HttpServlet {

    private static final long serialVersionUID = 1L;
    
    IShowHttpConfig m_config = null;
    IComunicationService m_comunicationService = null;

    public MOHandleService(IComunicationService comunicationService) {
        m_comunicationService = comunicationService;
    }

    /**
     * This overload is not the servlet lifecycle init(ServletConfig), so the container does not
     * call it; the owner must call it directly.
     */
    public void init(IShowHttpConfig config) {
        m_config = config;
    }
    
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
    }
    
}
