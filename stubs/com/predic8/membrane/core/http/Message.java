// Stand-in for the proxy library's HTTP message: a header and a body kept as it came over the wire.
package com.predic8.membrane.core.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

public abstract class Message {

	protected final Header header = new Header();
	protected byte[] body = new byte[0];

	public Header getHeader() {
		return header;
	}

	/** The body as received, still in its Content-Encoding. */
	public byte[] getBody() {
		return body;
	}

	/** Sets the body as received, leaving the header alone. */
	public void setBody(byte[] body) {
		this.body = body == null ? new byte[0] : body;
	}

	/** Sets an unencoded body: drops Content-Encoding and Transfer-Encoding and sets Content-Length. */
	public void setBodyContent(byte[] content) {
		setBody(content);
		header.removeFields("Content-Encoding");
		header.removeFields("Transfer-Encoding");
		header.setValue("Content-Length", String.valueOf(body.length));
	}

	/** The charset named in Content-Type, UTF-8 when none or an unknown one is named. */
	public String getCharset() {
		String contentType = header.getFirstValue("Content-Type");
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				String[] nameValue = param.trim().split("=", 2);
				if (nameValue.length == 2 && nameValue[0].trim().equalsIgnoreCase("charset")) {
					String charset = nameValue[1].trim().replace("\"", "");
					if (Charset.isSupported(charset)) {
						return charset;
					}
				}
			}
		}
		return "UTF-8";
	}

	public boolean isHTML() {
		String contentType = header.getFirstValue("Content-Type");
		return contentType != null && contentType.toLowerCase(Locale.ROOT).contains("html");
	}

	/** The body with gzip or deflate undone, read in the message's charset. */
	public String getBodyAsStringDecoded() {
		try {
			return new String(decodedBody(), getCharset());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private byte[] decodedBody() throws IOException {
		String encoding = header.getFirstValue("Content-Encoding");
		encoding = encoding == null ? "" : encoding.trim().toLowerCase(Locale.ROOT);
		if (body.length == 0 || encoding.isEmpty() || encoding.equals("identity")) {
			return body;
		}
		if (encoding.equals("gzip") || encoding.equals("x-gzip")) {
			return inflate(new GZIPInputStream(new ByteArrayInputStream(body)));
		}
		if (encoding.equals("deflate")) {
			try {
				return inflate(new InflaterInputStream(new ByteArrayInputStream(body)));
			} catch (ZipException e) {
				// some servers send raw deflate data without the zlib wrapper
				return inflate(new InflaterInputStream(new ByteArrayInputStream(body), new Inflater(true)));
			}
		}
		throw new IOException("Unsupported Content-Encoding: " + encoding);
	}

	private static byte[] inflate(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}
}
