/*
 * Builds both sides of a JavaScript-to-Java bridge carried over prompt(). buildInjectionScript
 * generates script that defines a window object for each registered name, with one function for
 * each public @JavascriptInterface method. Each function calls prompt with the token, a colon and
 * JSON holding obj, func and args. dispatch does the reverse: it recognises such a message, parses
 * the JSON, derives argument values and types, and hands them to a JsCallback, which makes the
 * call. KrWebView uses both halves on WebViews below API 17.
 */
package com.welvaren.util.widget;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsBridge {

	/**
	 * Prefix that marks prompt messages meant for the bridge; dispatch matches it against the
	 * upper-cased message.
	 */
	private static final String JS_INJECTION_TOKEN = "ED_WEBVIEW";

	public interface JsCallback {

		/**
		 * Returns true when the call was handled, and dispatch passes that value on.
		 */
		boolean invoke(String obj, String func, Class<?>[] paramTypes,
				Object[] args);

		void onError(String message);
	}

	/**
	 * Maps values from JSONArray.get to the classes used for the reflective lookup; any other type
	 * maps to String. Example: 3 gives Integer, 2.5 gives Double, and "x" gives String.
	 */
	private static Class<?> typeOf(Object obj) {
		Class<?> type = obj.getClass();
		if (type == Integer.class) {
			return Integer.class;
		} else if (type == Boolean.class) {
			return Boolean.class;
		} else if (type == Double.class) {
			return Double.class;
		}

		return String.class;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static String buildInterfaceScript(String name, Object object) {
		StringBuilder javascript = new StringBuilder();

		// The typeof guard means running the script again keeps an object already on window, so
		// repeated injection does not redefine it.
		javascript.append("if(typeof(window.").append(name).append(")=='undefined'){");
		javascript.append("window.").append(name).append("={");

		// getDeclaredMethods lists only methods declared in the object's own class, so inherited
		// annotated methods get no JS function.
		for (Method method : object.getClass().getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers())
					&& method.isAnnotationPresent(JavascriptInterface.class)) {

				// method name
				String methodName = method.getName();
				javascript.append(methodName).append(":");

				// 声明method
				javascript.append("function(");

				// 参数列表
				StringBuilder methodArguments = new StringBuilder();

				// Example: three parameters give "arg0,arg1,arg2"; zero parameters give an empty
				// list.
				int nArgs = method.getParameterTypes().length;
				if (nArgs > 0) {

					for (int index = 0; index < nArgs - 1; index++) {
						methodArguments.append("arg").append(index)
								.append(",");
					}
					methodArguments.append("arg").append(nArgs - 1);
				}

				javascript.append(methodArguments.toString());
				javascript.append("){");

				// 获取返回值的
				if (method.getReturnType() != Void.TYPE) {
					// A non-void method returns prompt's value, so JavaScript receives the Java
					// result as a string.
					javascript.append("return ");
				}

				// call native method

				javascript.append("prompt('").append(JS_INJECTION_TOKEN)
						.append(":'+");
				// Example output for name "app" and method ping with one parameter:
				// ping:function(arg0){return
				// prompt('ED_WEBVIEW:'+JSON.stringify({obj:'app',func:'ping',args:[arg0]}));},
				javascript.append("JSON.stringify({");
				javascript.append("obj").append(":'").append(name)
						.append("',");
				javascript.append("func").append(":'").append(methodName)
						.append("',");
				javascript.append("args").append(":[");
				if (!TextUtils.isEmpty(methodArguments.toString())) {
					javascript.append(methodArguments.toString());
				}
				javascript.append("]})");
				javascript.append(");");

				// method end
				javascript.append("}, ");
			}
		}

		javascript.append("};").append("}");

		return javascript.toString();
	}

	public static String buildInjectionScript(Map<String, Object> jsInterfaces) {
		WidgetUtils.requireNonNull(jsInterfaces);

		// An empty map returns null, which KrWebView's loadIfJavascript ignores.
		if (jsInterfaces.size() == 0) {
			return null;
		}

		StringBuilder script = new StringBuilder();
		// A javascript: URL wrapping a function that runs at once, so loadUrl executes it in the
		// current page.
		script.append("javascript:(function javaInterface(){");

		Set<Entry<String, Object>> entries = jsInterfaces.entrySet();
		for (Entry<String, Object> entry : entries) {
			String name = entry.getKey();
			Object object = entry.getValue();
			// Entries with a null name or object are skipped.
			if (name != null && object != null) {
				script.append(JsBridge.buildInterfaceScript(name, object));
			}
		}
		script.append("})()");

		return script.toString();

	}

	public static boolean dispatch(String protocol, JsCallback callback) {
		String objectName = null;
		String method = null;
		JSONArray argArray = null;
		Object[] args = null;
		Class<?>[] paramTypes = null;

		// The prefix check ignores case; the substring skips the token and the colon. Example:
		// "ED_WEBVIEW:{...}" becomes "{...}".
		if (!TextUtils.isEmpty(protocol)
				&& protocol.toUpperCase().startsWith(
						JS_INJECTION_TOKEN)) {

			String json = protocol
					.substring(JS_INJECTION_TOKEN.length() + 1);
			boolean success = false;
			try {
				JSONObject job = new JSONObject(json);
				objectName = job.getString("obj");
				method = job.getString("func");
				argArray = job.getJSONArray("args");

				// With no arguments, paramTypes and args stay null, which getMethod and invoke
				// treat as empty.
				if (argArray != null && argArray.length() > 0) {
					int length = argArray.length();
					paramTypes = new Class<?>[length];
					args = new Object[length];

					for (int index = 0; index < length; index++) {
						args[index] = argArray.get(index);
						if (args[index] instanceof JSONObject) {
							// Nested objects are passed as JSON text, so they match String
							// parameters.
							args[index] = args[index].toString();
						}

						// Types are boxed classes, so the lookup only finds methods declared with
						// Integer, Boolean, Double or String parameters, not primitives.
						paramTypes[index] = typeOf(args[index]);
					}
				}

				success = callback.invoke(objectName, method, paramTypes, args);
			} catch (Exception ex) {
				ex.printStackTrace();
				// Malformed JSON or a missing obj, func or args key goes to onError, and dispatch
				// returns false.
				callback.onError(ex.getMessage());
			}

			return success;
		} else {
			// Messages without the token are reported as errors and return false, so the caller
			// falls back to normal prompt handling.
			callback.onError("The protocol is not support!");
		}
		return false;
	}

}
