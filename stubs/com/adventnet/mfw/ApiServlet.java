// Stand-in for the host's API dispatcher: /api/<ClassName>/<method>/... calls a public static method of a module class.
package com.adventnet.mfw;

import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.amp.service.AmpService;
import org.json.JSONObject;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class ApiServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(ApiServlet.class.getName());
	private final Map<String, Class<?>> moduleClasses = new HashMap<>();

	@Override
	public void init() {
		try (Stream<Path> files = Files.walk(Path.of(AmpService.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
			files.map(Path::toString).filter(f -> f.endsWith(".class") && !f.contains("$") && f.contains("com/calvodex/amp/")).forEach(f -> {
				String name = f.substring(f.indexOf("com/calvodex/amp/"), f.length() - 6).replace('/', '.');
				try {
					moduleClasses.put(name.substring(name.lastIndexOf('.') + 1), Class.forName(name));
				} catch (ClassNotFoundException | LinkageError e) {
					LOGGER.log(Level.WARNING, "Cannot load " + name, e);
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException("Cannot index the module's classes", e);
		}
		moduleClasses.put("PimClientGenerics", com.adventnet.pimclient.PimClientGenerics.class); // the module's menu-item helper, outside com.calvodex.amp
	}

	/** Segments of the path from the context: "", "api", class, method, more... */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String[] path = req.getRequestURI().substring(req.getContextPath().length()).split("/");
		Class<?> cls = path.length > 3 ? moduleClasses.get(path[2]) : null;
		Method method = null;
		for (Method m : cls == null ? new Method[0] : cls.getMethods()) {
			if (m.getName().equals(path[3]) && (method == null || m.getParameterCount() > method.getParameterCount())) {
				method = m;
			}
		}
		if (method == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ArrayList<UploadedFileItem> uploads = new ArrayList<>();
		try {
			if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
				uploads = uploadedFiles(req);
				req.setAttribute("MULTIPART_FORM_REQUEST", uploads);
			}
			Parameter[] params = method.getParameters();
			Object[] args = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				args[i] = argument(params[i], req, resp, path);
			}
			Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getMethod("getInstance").invoke(null);
			Object result = method.invoke(target, args);
			if (!resp.isCommitted()) {
				resp.setContentType("application/json;charset=UTF-8");
				resp.getWriter().write(result == null ? "null" : JSONObject.valueToString(result));
			}
		} catch (InvocationTargetException e) {
			LOGGER.log(Level.SEVERE, "API call failed: " + req.getRequestURI(), e.getCause());
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getCause()));
		} catch (Exception e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.toString());
		} finally {
			uploads.forEach(item -> item.getUploadedFile().delete());
		}
	}

	/** The host hands the files of a multipart request over saved on disk, one UploadedFileItem each, for the request's time. */
	private static ArrayList<UploadedFileItem> uploadedFiles(HttpServletRequest req) throws IOException, ServletException {
		ArrayList<UploadedFileItem> files = new ArrayList<>();
		for (Part part : req.getParts()) {
			if (part.getSubmittedFileName() != null) {
				File file = Files.createTempFile("upload-", "-" + part.getSubmittedFileName().replaceAll("[^\\w.-]", "_")).toFile();
				try (InputStream in = part.getInputStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				files.add(new UploadedFileItem(file));
			}
		}
		return files;
	}

	private static Object argument(Parameter param, HttpServletRequest req, HttpServletResponse resp, String[] path) throws IOException {
		Class<?> type = param.getType();
		if (type == HttpServletRequest.class) {
			return req;
		} else if (type == HttpServletResponse.class) {
			return resp;
		} else if (type == String[].class) {
			// the request's values of a parameter of that name, else the path segments
			return req.getParameterValues(param.getName()) != null ? req.getParameterValues(param.getName()) : path;
		} else if (type == Long[].class) {
			String[] values = req.getParameterValues(param.getName());
			return values == null ? null : Stream.of(values).map(Long::valueOf).toArray(Long[]::new);
		} else if (type == InputStream.class) {
			return req.getInputStream();
		}
		String value = req.getParameter(param.getName());
		if (type == JSONObject.class) {
			if (value != null) {
				return new JSONObject(value);
			}
			JSONObject all = new JSONObject();
			req.getParameterMap().forEach((k, v) -> all.put(k, v[0]));
			all.put("loggedInUserName", req.getRemoteUser()).put("ipAddress", req.getRemoteAddr()); // who calls, as the host's API layer adds it
			return all;
		} else if (value == null && !type.isPrimitive()) {
			return null;
		} else if (value == null) {
			value = type == boolean.class ? "false" : "0";
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(value);
		} else if (type == Integer.class || type == int.class) {
			return Integer.valueOf(value);
		} else if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(value);
		}
		return value;
	}
}
