/*
 * Gives the ADAPI servlets their shared request handling. Building a NorreLioRequest takes a
 * bearer token from the Authorization header, or else the access_token query value, and parses the
 * body into params according to the Content-Type. Subclass handlers answer through the reply
 * overloads, which write cache headers from no_cache and no_store and then the JSON text; an
 * object whose only key is "error" gets status 400. Loading the class reads the device family
 * property into FAMILY, and each constructor resets the TAG that all subclasses share for logging.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.android.ReflectionUtil;
import com.norrelio.json.JSONUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base servlet for the ADAPI endpoints. GET and POST both go to handleRequest with the request
 * wrapped in NorreLioRequest, and any exception it throws becomes a JSON error reply.
 */
public abstract class AdapiServlet extends HttpServlet {
	/*
	 * Subclasses override this to handle a web server request.
	 * @param R the wrapped request
	 */
	public abstract void handleRequest(NorreLioRequest R) throws Exception;

	/**
	 * Set in init and used by subclasses to call getSystemService; handlers run after init, so
	 * they see the value that init stored.
	 */
	protected Context serverContext = null;
	
	public static enum Family {
		UNKNOWN_FAMILY, AML8726M3_ADAPI, RK3188_ADAPI, RK3288_ADAPI, UNKNOWN_ADAPI
	};
	
	/**
	 * Set once when the class loads and shared by every subclass; it is public and not final.
	 */
	public static Family FAMILY;	
	
	static {
		// The match is exact and case sensitive: a missing property gives UNKNOWN_FAMILY, and any
		// other text, such as "rk3188-adapi" in lower case, gives UNKNOWN_ADAPI.
		String adapiFamily = ReflectionUtil.getSystemProperty("ro.adapi.family");
		if (adapiFamily == null)
			FAMILY = Family.UNKNOWN_FAMILY;
		else if (adapiFamily.equals("AML8726M3-ADAPI"))
			FAMILY = Family.AML8726M3_ADAPI;
		else if (adapiFamily.equals("RK3188-ADAPI"))
			FAMILY = Family.RK3188_ADAPI;
		else if (adapiFamily.equals("RK3288-ADAPI"))
			FAMILY = Family.RK3288_ADAPI;
		else
			FAMILY = Family.UNKNOWN_ADAPI;			
	}

	/**
	 * Only logd checks this flag; logi and loge always write.
	 */
	protected static boolean DEBUG = false;
	/**
	 * Shared by every subclass and overwritten by each constructor, so all log calls use the
	 * simple name of the servlet class constructed last.
	 */
	private static String TAG = "AdapiServlet";
	

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);		
		// It stays null if the attribute was never set on the servlet context.
		serverContext = (Context)config.getServletContext().getAttribute("com.norrelio.console.httpd.context");
	}
	
	/*
	 * Wraps a servlet request/response pair and parses its token and parameters.
	 */
	public class NorreLioRequest {
		/**
		 * fileitems is set only for multipart bodies; queryvalues stays null when the URL has no
		 * query string.
		 */
		public HttpServletRequest request = null;
		public HttpServletResponse response = null;
		public FileItemIterator fileitems = null;
		Map<String, String> queryvalues = null;

		public JSONObject params = null;
		public String access_token = null;
		
		/**
		 * setCacheControlHeader reads these flags at each reply, so a handler must change them
		 * before it replies.
		 */
		public boolean no_cache = true;
		public boolean no_store = false;
		
		public NorreLioRequest(HttpServletRequest req, HttpServletResponse res) {
			request = req;
			response = res;

			try {
				if (request == null) {
					Log.e("Error", "Request missed");
				}

				// The header is parsed first, so a bearer token there wins over any access_token
				// in the query string.
				parseAuthorizationHeader(request.getHeader("Authorization"));
				parseQueryString();
				if ((access_token == null) && (queryvalues != null)) {
					access_token = queryvalues.get("access_token");					
				}
				
				if (request.getContentType() == null) {
					Log.d("Warning:", "No Content-Type");
					params = new JSONObject();
				} else if (request.getContentType().toLowerCase().contains("application/json")) {
					parseJSON();
				} else if (request.getContentType().toLowerCase().contains("application/x-www-form-urlencoded")) {
					parseForm();
				} else if (request.getContentType().toLowerCase().contains("multipart/form-data")) {
					// For multipart bodies params stays null, and the handler reads the parts
					// through fileitems instead.
					prepareMultipartStream();
				} else {
					Log.d("Warning:", "Unsupported Content-Type");
					params = new JSONObject();
				}

				response.setCharacterEncoding("UTF-8");
				if (req.getHeader("origin") != null) {
					response.setHeader("Access-Control-Allow-Origin", "*");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				try {
					params = new JSONObject();
				} catch (Exception e) {
				}
			}
		}

		protected void parseAuthorizationHeader(String credentials) {
			if (credentials != null) {		
				// matches() needs the whole header to match: "Bearer abc" gives "abc", while
				// "bearer abc" or "Bearer abc def" gives no token, and the query value is used
				// instead.
				Pattern p = Pattern.compile("Bearer\\s(\\S+)");
				Matcher m = p.matcher(credentials);
				
				if (m.matches()) {
					access_token = m.group(1);
				}
			}
		}
		
		/**
		 * Parts with no '=' are skipped, later duplicates overwrite earlier ones, and values are
		 * stored as received from getQueryString, without decoding; "a=1&b&a=2" gives {a:"2"}. The
		 * local params array hides the field.
		 */
		protected void getQueryMap(String query) { 
			String[] params = query.split("&");
			
			queryvalues = new HashMap<String, String>();			
			for (String param : params) {
				if (param.indexOf('=') != -1) {
					// limit 2 keeps an empty value ("name=") instead of dropping it
					String[] pair = param.split("=", 2);
					String name = pair[0];
					String value = pair[1];
					queryvalues.put(name, value);
				}
			}
		}
		
		protected void parseQueryString() {
			if (request != null) {
				String queryString = request.getQueryString();
				if (queryString != null) {
					getQueryMap(queryString);
				}
			}
		}
			
		protected void parseJSON() throws IOException, JSONException {
			if (request != null) {
				// No charset is given, so the reader uses the platform default; readLine drops
				// line breaks, which JSON treats only as whitespace.
				BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
				String line = null;
				String buf = "";
				while ((line = reader.readLine()) != null) {
					buf += line;
				}
				reader.close();
				
				if (!buf.equals("")) {
					params = new JSONObject(buf);
				} else {
					// An empty body leaves params null, unlike the empty object given when the
					// Content-Type is missing or unsupported.
					params = null;
				}
			}
		}

		protected void parseForm() throws JSONException {
			if (request != null) {
				params = new JSONObject();
				// By the servlet rules, getParameterNames also lists query-string parameters, and
				// getParameter returns only the first value of a repeated name.
				Enumeration<String> post_get_params = request.getParameterNames();
				while (post_get_params.hasMoreElements()) {
					String paramName = post_get_params.nextElement();
					String paramValue = request.getParameter(paramName);
					params.put(paramName, paramValue);
				}
			}
		}

		protected void prepareMultipartStream() throws IOException, FileUploadException {
			Log.e("Debug", "multi part stream preparing");
			if (request != null) {
				FileItemFactory factory = new DiskFileItemFactory();
		        ServletFileUpload uploader = new ServletFileUpload(factory);
		        // The streaming iterator reads parts from the request body as the handler steps
		        // through it.
		        fileitems = uploader.getItemIterator(request);
		        if (fileitems == null) {
		        	Log.e("Error", "parse failed or data missed");
		        }
			} else {
				Log.e("Error", "Request missed");
			}
		}

		/**
		 * Returns the last path segment: "/adapi/calendar/getInstance" gives "getInstance". A URI
		 * whose only slash is at index 0, or one ending in '/', gives "".
		 */
		public String getFunc() {
			String funcName = request.getRequestURI();
			String ret = "";

			int lastSlash = funcName.lastIndexOf('/');
			if (lastSlash > 0) {
				ret = funcName.substring(lastSlash + 1);
			}

			return ret;
		}		
		
		/**
		 * The status must be set before getOutputStream and write commit the response. Text that
		 * is not a JSON object skips the 400 check, and a status the handler set earlier, such as
		 * 403, is kept unless replaced. Returns false only when writing throws IOException.
		 */
		private boolean print(String data) {
			/*
			 * "data" parameter is assumed to be JSON String 
			 */

			try {
		
				try {
					JSONObject j = new JSONObject(data);
					if ((JSONUtil.getString(j, "error") != null) && (j.length() <= 1)) {
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // if JSON object contains only "error", set 400 status.
					}
				} catch (JSONException e) {
					// data is not JSONObect
				}
				response.setContentType("application/json; charset=utf-8");
				ServletOutputStream out = response.getOutputStream();
				out.write(data.getBytes("UTF-8"));
				out.flush();
			} catch (IOException e) {
				return false;
			}
			return true;
		}

		private void appendHeader(StringBuilder header, String value) {
			if (header.length() > 0) {
				header.append(",");				
			}
			
			header.append(value);
		}
		
		/**
		 * An empty builder sends no header, so with both flags false neither header is written.
		 */
		private void setHeader(String fieldName, StringBuilder header) {
			if (header.length() > 0) {
				response.setHeader(fieldName, header.toString());				
			}
		}
		
		private void setCacheControlHeader() {
			StringBuilder cache_control = new StringBuilder();
			StringBuilder pragma = new StringBuilder();
			
			if (no_cache) {
				appendHeader(cache_control, "no-cache");
				appendHeader(pragma, "no-cache");
			}
			
			if (no_store) {
				appendHeader(cache_control, "no-store");
			}
			
			setHeader("Cache-Control", cache_control);
			setHeader("Pragma", pragma);
		}
		
		public boolean reply() {
			setCacheControlHeader();			
			return print(JSONUtil.jsonStringify((JSONObject) null));
		}

		public boolean reply(JSONObject j) {
			setCacheControlHeader();			
			return print(JSONUtil.jsonStringify(j));
		}

		public boolean reply(JSONArray j) {
			setCacheControlHeader();			
			return print(JSONUtil.jsonStringify(j));
		}

		public boolean reply(String s) {
			setCacheControlHeader();			
			return print(JSONUtil.jsonStringify(s));
		}

		public boolean reply(boolean b) {
			setCacheControlHeader();			
			return print(JSONUtil.jsonStringify(b));
		}

		public boolean reply(int i) {
			setCacheControlHeader();			
			return print(JSONUtil.jsonStringify(i));
		}

		public boolean reply(long l) {
			setCacheControlHeader();			
			return print(JSONUtil.jsonStringify(l));
		}

		public boolean reply(double d) {
			setCacheControlHeader();			
			return print(JSONUtil.jsonStringify(d));
		}

		/**
		 * reply(JSONObject) calls setCacheControlHeader again; setHeader replaces the value, so
		 * the second call changes nothing. The hand-built string is used only if put throws.
		 */
		public boolean reply(String name, String value) {
			setCacheControlHeader();			
			try {
				return reply((new JSONObject()).put(name, value));
			} catch (Exception e) {
				return print("{\"" + JSONUtil.jsonStringify(name) + "\":\"" + JSONUtil.jsonStringify(value) + "\"}");
			}
		}

		/**
		 * Java picks the overload from the declared type of the argument, so the catch blocks in
		 * doPost each reach the matching variant. Each builds an object with only "error", which
		 * print answers with 400; an IOException with message "x" gives "IOExceptionx".
		 */
		public boolean reply(Exception e) {
			setCacheControlHeader();			
			return reply("error", "Exception:" + e.getMessage());
		}

		public boolean reply(IOException e) {
			setCacheControlHeader();			
			return reply("error", "IOException" + e.getMessage());
		}

		public boolean reply(JSONException e) {
			setCacheControlHeader();			
			return reply("error", "JSONException" + e.getMessage());
		}
	}

	public AdapiServlet() {
		setTAG();
	}

	/**
	 * Looks up the authentication manager by name on each call and returns its verdict for the
	 * token, which may be null.
	 */
	protected boolean verifyAccessToken(String access_token) {
		IAuthenticationManager auth = (IAuthenticationManager) ManagerFactory
				.getMananger("AuthenticationManager");

		return auth.verifyAccessToken(access_token);
	}

	/**
	 * Whether the request came over the loopback interface. A Host header naming the local host
	 * lets a request skip the token only then.
	 */
	protected boolean isLoopbackRequest(NorreLioRequest R) throws IOException {
		return InetAddress.getByName(R.request.getRemoteAddr()).isLoopbackAddress();
	}
	
	@Override
	public void doOptions(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Only cross-origin preflights get CORS headers; without an Origin header the reply is
		// empty. Max-Age 86400 seconds lets a browser cache the answer for one day.
		if (req.getHeader("origin") != null) {
			resp.setHeader("Access-Control-Allow-Origin", "*");
			resp.setHeader("Access-Control-Allow-Methods",
					"POST, GET, OPTIONS");
			resp.setHeader("Access-Control-Max-Age", "86400");

			if (req.getHeader("Access-Control-Request-Headers") != null) {
				// The requested header names are sent back unchanged, so any header the browser
				// asks for is allowed.
				resp.setHeader("Access-Control-Allow-Headers",
						req.getHeader("Access-Control-Request-Headers"));
			}
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Parsing happens in the constructor, before handleRequest runs, so handlers only read the
		// already-filled fields.
		NorreLioRequest R = new NorreLioRequest(request, response);
		
		try {
			handleRequest(R);
		} catch (JSONException ex) {
			ex.printStackTrace();
			R.reply(ex);
		} catch (IOException ex) {
			ex.printStackTrace();
			R.reply(ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			R.reply(ex);
		}
	}

	protected static final void logi(String msg) {
		Log.i(TAG, msg);
	}
	
	protected static final void loge(String msg) {
		Log.e(TAG, msg);
	}

	protected static final void loge(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}

	protected static final void logd(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}	
	
	/**
	 * "com.norrelio.adapi.servlet.CalendarServlet" gives "CalendarServlet"; a name with no dot, or
	 * ending in a dot, stays whole.
	 */
	private void setTAG() {
		TAG = getClass().getName();
		int pos_last_dot = TAG.lastIndexOf('.');
		int len = TAG.length();

		if ((-1 < pos_last_dot) && (pos_last_dot + 1 < len)) {
			TAG = TAG.substring(pos_last_dot + 1, len);
		}
	}
}
