// Stand-in for the host's table-view model: names the view a ViewContext is rendering.
package com.adventnet.client.view.web;

public class ViewModel {
	private final String viewName;

	public ViewModel(String viewName) {
		this.viewName = viewName;
	}

	public String getViewName() {
		return viewName;
	}
}
