/*
 * Forwards every GET and POST to the servlet path that ConfigManager reports as the default local
 * repository, looking it up on each request. A null path or a failing forward is logged and
 * rethrown as a ServletException.
 */
package com.lanbelor.xds3.srv.base.dispatch;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class repository extends HttpServlet{

	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse resp)
	throws ServletException, IOException {

		try {
			String path = ConfigManager.getInstance().getDefaultRepServletPath();
			if (path==null) throw new Exception("No or more than one local XDS Repository configured! see xds.xml.");
			// A slash is prepended because getRequestDispatcher needs a path that starts at the
			// context root.
			RequestDispatcher rdisp = getServletContext().getRequestDispatcher("/"+path);		
			rdisp.forward(request, resp);
		}catch (Exception e) {
			sysLog.error(e);
			throw new ServletException(e);
		}		
		
    }

    @Override
	protected void doPost(HttpServletRequest request, HttpServletResponse resp)
	throws ServletException, IOException {
    	
    	// POST reuses the GET handling, so both are forwarded the same way.
    	doGet(request,resp);
    }
    
}
