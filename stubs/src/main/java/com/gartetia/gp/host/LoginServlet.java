/*
 * Stand-in for the absent platform's sign-in (the host's part, not rebuilt): /login.action keeps
 * the sv* request parameters (svUserID, svUserName, svNd, svCoCode, ...) in the HTTP session.
 */
package com.gartetia.gp.host;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		HttpSession session = request.getSession(true);
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (name.startsWith("sv")) {
				session.setAttribute(name, request.getParameter(name));
			}
		}
		response.setContentType("text/xml;charset=UTF-8");
		response.getWriter().write("<return success=\"true\"><message>" + session.getAttribute("svUserID")
				+ "</message></return>");
	}
}
