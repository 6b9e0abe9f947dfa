// Stand-in for the proxy library's HTTP response: status code, reason, header, body and the response builders.
package com.predic8.membrane.core.http;

public class Response extends Message {

	private int statusCode;
	private String statusMessage = "";

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage == null ? "" : statusMessage;
	}

	public static ResponseBuilder badRequest(String message) {
		return text(400, "Bad Request", message);
	}

	public static ResponseBuilder forbidden(String message) {
		return text(403, "Forbidden", message);
	}

	/** 301 when permanent, else 307 (the browser repeats the same method), with Location set to url. */
	public static ResponseBuilder redirect(String url, boolean permanent) {
		ResponseBuilder builder = permanent ? ResponseBuilder.newInstance().status(301, "Moved Permanently")
				: ResponseBuilder.newInstance().status(307, "Temporary Redirect");
		return builder.header("Location", url).contentType("text/plain;charset=UTF-8").body("Redirecting to " + url);
	}

	private static ResponseBuilder text(int code, String reason, String message) {
		return ResponseBuilder.newInstance().status(code, reason).contentType("text/plain;charset=UTF-8")
				.body(message == null ? "" : message);
	}

	public static class ResponseBuilder {

		private final Response response = new Response();

		public static ResponseBuilder newInstance() {
			return new ResponseBuilder();
		}

		public ResponseBuilder status(int code, String reason) {
			response.setStatusCode(code);
			response.setStatusMessage(reason);
			return this;
		}

		public ResponseBuilder header(String name, String value) {
			response.getHeader().add(new HeaderField(name, value));
			return this;
		}

		public ResponseBuilder contentType(String contentType) {
			response.getHeader().setValue("Content-Type", contentType);
			return this;
		}

		/** The text in the charset of the Content-Type set so far (UTF-8 when none). */
		public ResponseBuilder body(String text) {
			response.setBodyContent(text.getBytes(java.nio.charset.Charset.forName(response.getCharset())));
			return this;
		}

		public Response build() {
			return response;
		}
	}
}
