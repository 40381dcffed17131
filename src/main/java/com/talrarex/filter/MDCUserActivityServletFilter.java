/*
 * Puts the session's username and the client's remote address and host into the log4j MDC for the
 * length of the request, so downstream log lines show who made it. The keys are removed in finally
 * once the chain returns.
 */
package com.talrarex.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.MDC;

public class MDCUserActivityServletFilter implements Filter {

    public void destroy() {}

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        
        // Passing false avoids creating a session. Without one, all three values keep their
        // UNKNOWN placeholders, even though the request carries an address and a host.
        HttpSession session = httpServletRequest.getSession(false);
        String sUserLoginName = "UNKNOWN_USER";
        String sUserIpAddres = "UNKNOWN_IP";
        String sUserHostName = "UNKNOWN_HOST";
    	
        if (session != null) {
        	if (session.getAttribute("username") != null)
        		sUserLoginName = (String) session.getAttribute("username");
        	if (httpServletRequest.getRemoteAddr() != null)
        		sUserIpAddres = httpServletRequest.getRemoteAddr();
            if (httpServletRequest.getRemoteHost() != null)
            	sUserHostName = httpServletRequest.getRemoteHost();
        }
        
        MDC.put("username", sUserLoginName);
        MDC.put("userip", sUserIpAddres);
        MDC.put("userhost", sUserHostName);

        try {
        	//pass the request along the filter chain
        	filterChain.doFilter(servletRequest, servletResponse);
        } finally {
        	//clean up
        	MDC.remove("username");
        	MDC.remove("userip");
        	MDC.remove("userhost");
        }
    }

    public void init(FilterConfig config) throws ServletException {
    }
    
}
