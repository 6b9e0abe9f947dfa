// Stand-in for the proxy library's HTTP/1.1 wire code: reads and writes start lines, header fields and bodies.
package com.predic8.membrane.core.transport.http;

import com.predic8.membrane.core.http.Header;
import com.predic8.membrane.core.http.HeaderField;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class HttpIO {

	private static final int MAX_LINE = 65536;
	private static final int MAX_FIELDS = 500;

	/** One line without its CRLF (bytes read as ISO-8859-1), or null at the end of the stream. */
	public static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				int length = line.length();
				if (length > 0 && line.charAt(length - 1) == '\r') {
					line.setLength(length - 1);
				}
				return line.toString();
			}
			if (line.length() >= MAX_LINE) {
				throw new IOException("HTTP line too long");
			}
			line.append((char) c);
		}
		return line.length() == 0 ? null : line.toString();
	}

	/** Reads header fields up to the blank line into the header. */
	public static void readHeader(InputStream in, Header header) throws IOException {
		HeaderField last = null;
		for (int count = 0;; count++) {
			String line = readLine(in);
			if (line == null) {
				throw new EOFException("Connection closed inside the header");
			}
			if (line.isEmpty()) {
				return;
			}
			if (count >= MAX_FIELDS) {
				throw new IOException("Too many header fields");
			}
			if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
				last.setValue(last.getValue() + " " + line.trim());
				continue;
			}
			int colon = line.indexOf(':');
			if (colon <= 0) {
				throw new IOException("Bad header field: " + line);
			}
			last = new HeaderField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			header.add(last);
		}
	}

	/**
	 * Reads a chunked or Content-Length body; without either, reads to the end of the stream when untilClose
	 * is set, else there is no body. A chunked body is stored whole: Transfer-Encoding gives way to Content-Length.
	 */
	public static byte[] readBody(InputStream in, Header header, boolean untilClose) throws IOException {
		String transferEncoding = header.getFirstValue("Transfer-Encoding");
		if (transferEncoding != null && transferEncoding.toLowerCase(Locale.ROOT).contains("chunked")) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while (true) {
				String sizeLine = readLine(in);
				if (sizeLine == null) {
					throw new EOFException("Connection closed inside a chunked body");
				}
				int semicolon = sizeLine.indexOf(';');
				int size = Integer.parseInt((semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine).trim(), 16);
				if (size == 0) {
					String trailer;
					while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
						// trailer fields are dropped
					}
					break;
				}
				body.write(readExactly(in, size));
				readLine(in);
			}
			header.removeFields("Transfer-Encoding");
			header.setValue("Content-Length", String.valueOf(body.size()));
			return body.toByteArray();
		}
		String contentLength = header.getFirstValue("Content-Length");
		if (contentLength != null) {
			return readExactly(in, Integer.parseInt(contentLength.trim()));
		}
		return untilClose ? in.readAllBytes() : new byte[0];
	}

	private static byte[] readExactly(InputStream in, int length) throws IOException {
		byte[] bytes = in.readNBytes(length);
		if (bytes.length < length) {
			throw new EOFException("Connection closed inside the body");
		}
		return bytes;
	}

	/**
	 * Writes the start line, the header fields whose lower-case names are not in skip, the extra lines,
	 * a blank line and the body.
	 */
	public static void write(OutputStream out, String startLine, Header header, Set<String> skip, List<String> extra,
			byte[] body) throws IOException {
		StringBuilder head = new StringBuilder(startLine).append("\r\n");
		for (HeaderField field : header.getAllHeaderFields()) {
			if (!skip.contains(field.getHeaderName().toString().toLowerCase(Locale.ROOT))) {
				head.append(field.getHeaderName()).append(": ").append(field.getValue() == null ? "" : field.getValue()).append("\r\n");
			}
		}
		for (String line : extra) {
			head.append(line).append("\r\n");
		}
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (body != null) {
			out.write(body);
		}
		out.flush();
	}

	/** Copies bytes until either side ends, flushing after each read. */
	public static void pump(InputStream in, OutputStream out) {
		byte[] buffer = new byte[16384];
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side closed: the tunnel ends
		}
	}
}
