/*
 * Contract for HTTP handlers that are set up from a key-value map through init and then answer
 * servlet requests through service.
 */
package com.briverex.csmp.service.access.http;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface IHttpHandle {
	
	public static final	String	PARAM_HTTPPATH											=	"HttpPath";
	public static final	String	PARAM_CLASS												=	"class";

	public void init(Map<String, Object> config);
	
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException;
	
}
