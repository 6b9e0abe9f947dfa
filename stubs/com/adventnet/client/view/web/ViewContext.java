// Stand-in for the host's view context: one table view being rendered for one request.
package com.adventnet.client.view.web;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {
	private final ViewModel model;
	private final HttpServletRequest request;
	private final String uniqueId;
	private final Map<String, Object> stateParameters = new HashMap<>();
	private final Map<String, Object> urlStateParameters = new HashMap<>();

	/** A context for the named view; the unique id is the view name and the URL state holds the request parameters. */
	public ViewContext(String viewName, HttpServletRequest request) {
		this.model = new ViewModel(viewName);
		this.uniqueId = viewName;
		this.request = request;
		if (request != null) {
			for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				urlStateParameters.put(name, request.getParameter(name));
			}
		}
	}

	public ViewModel getModel() {
		return model;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public Object getURLStateParameter(String name) {
		return urlStateParameters.get(name);
	}

	public void setStateParameter(String name, Object value) {
		stateParameters.put(name, value);
	}

	/** The view's kept state wins over the URL state. */
	public Object getStateOrURLStateParameter(String name) {
		Object value = stateParameters.get(name);
		return value != null ? value : urlStateParameters.get(name);
	}
}
