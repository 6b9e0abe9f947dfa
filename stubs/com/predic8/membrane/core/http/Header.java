// Stand-in for the proxy library's HTTP header: ordered fields whose names match without regard to case.
package com.predic8.membrane.core.http;

import java.util.ArrayList;
import java.util.List;

public class Header {

	private final List<HeaderField> fields = new ArrayList<>();

	public HeaderField[] getAllHeaderFields() {
		return fields.toArray(new HeaderField[0]);
	}

	public String getFirstValue(String name) {
		for (HeaderField field : fields) {
			if (field.getHeaderName().toString().equalsIgnoreCase(name)) {
				return field.getValue();
			}
		}
		return null;
	}

	/** The fields of that name themselves, so changing one changes the header. */
	public List<HeaderField> getValues(HeaderName name) {
		List<HeaderField> result = new ArrayList<>();
		for (HeaderField field : fields) {
			if (field.getHeaderName().equals(name)) {
				result.add(field);
			}
		}
		return result;
	}

	public void add(HeaderField field) {
		fields.add(field);
	}

	/** Gives the first field of that name the value and drops the others; adds the field when there is none. */
	public void setValue(String name, String value) {
		HeaderField first = null;
		for (HeaderField field : new ArrayList<>(fields)) {
			if (field.getHeaderName().toString().equalsIgnoreCase(name)) {
				if (first == null) {
					first = field;
					field.setValue(value);
				} else {
					fields.remove(field);
				}
			}
		}
		if (first == null) {
			fields.add(new HeaderField(name, value));
		}
	}

	public void removeFields(String name) {
		fields.removeIf(field -> field.getHeaderName().toString().equalsIgnoreCase(name));
	}

	/** The value of the first cookie of that name in the Cookie fields, or null. */
	public String getFirstCookie(String name) {
		for (HeaderField field : fields) {
			if (!field.getHeaderName().toString().equalsIgnoreCase("Cookie") || field.getValue() == null) {
				continue;
			}
			for (String cookie : field.getValue().split(";")) {
				String[] nameValue = cookie.trim().split("=", 2);
				if (nameValue[0].trim().equals(name)) {
					return nameValue.length > 1 ? nameValue[1].trim() : "";
				}
			}
		}
		return null;
	}

	/** Adds a Set-Cookie field "name=value" (the value may carry attributes such as "; path=/"). */
	public void addCookieSession(String name, String value) {
		fields.add(new HeaderField("Set-Cookie", name + "=" + value));
	}
}
