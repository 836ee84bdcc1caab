/*
 * A WebView that loads http and https links in place, sends other schemes and downloads to outside
 * activities through ACTION_VIEW, shows a thin progress bar, and forwards page start, finish and
 * error events to an optional WebViewListener. On API 17 and later, JavaScript interfaces use the
 * platform addJavascriptInterface. Below that, they are kept in jsInterfaces, and JsBridge's
 * script is injected on resource loads, page start and page finish. The resulting prompt calls are
 * answered in onJsPrompt by reflective invocation. getUrl reports the last URL seen in
 * shouldOverrideUrlLoading.
 */
package com.welvaren.util.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welvaren.tstore.SdkLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class KrWebView extends WebView {

	/**
	 * Name-to-object map, filled only below API 17 and read by onJsPrompt.
	 */
	private Map<String, Object> jsInterfaces = new HashMap<>();

	/**
	 * Cached injection script, built when empty and cleared when an interface is removed.
	 */
	private String jsScript;
	private ProgressBar progressBar;

	/**
	 * Starts empty, so getUrl returns "" before the first intercepted navigation.
	 */
	private String currentUrl = "";
	private String previousUrl = "";

	private WebViewListener webViewListener;

	public KrWebView(Context context) {
		super(context);
		init();
	}

	public KrWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KrWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public interface WebViewListener {
		void onPageStarted(WebView view, String url);

		void onPageFinished(WebView view, String url);

		void onError(WebView view, String url);
	}

	public KrWebView(Context context, WebViewListener webViewListener) {
		this(context);
		// this(context) runs init before the listener is set.
		this.webViewListener = webViewListener;
	}

	private void init() {
		setupWebViewClient();
		setupChromeClient();
		// Removes the built-in searchBoxJavaBridge_, accessibility and accessibilityTraversal
		// interfaces on API 11+ so page script cannot reach them.
		removeSearchBridge();

		// Full width and 3 pixels high, drawn in the horizontal style.
		progressBar = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 3));
		// The drawable is looked up by name at runtime, so the host app must contain a drawable
		// named ssjjkr_progress_style.
		progressBar.setProgressDrawable(getResources().getDrawable(
				WidgetUtils.getResourceId(getContext(),
						"ssjjkr_progress_style", "drawable")));
		// Starts at 5 so the bar is visible at once; onProgressChanged ignores lower values.
		progressBar.setProgress(5);
		addView(progressBar);

		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are opened by whatever activity handles the URL; failures, such as
				// having no handler, are printed and ignored.
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					getContext().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	private void loadIfJavascript(String url) {
		// Only javascript: URLs are loaded, so a null script from an empty map is skipped.
		if (!TextUtils.isEmpty(url) && url.startsWith("javascript")) {
			loadUrl(url);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void removeSearchBridge() {
		// removeJavascriptInterface exists only from API 11, hence the level check.
		if (WidgetUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			super.removeJavascriptInterface("searchBoxJavaBridge_");
			super.removeJavascriptInterface("accessibility");
			super.removeJavascriptInterface("accessibilityTraversal");
		}
	}

	private void injectJsInterfaces() {
		if (jsInterfaces == null || jsInterfaces.size() == 0) {
			return;
		}

		// The script is built once and reused on every injection event until
		// removeJavascriptInterface clears it.
		if (TextUtils.isEmpty(jsScript)) {
			jsScript = JsBridge.buildInjectionScript(jsInterfaces);
		}

		loadIfJavascript(jsScript);
	}

	private void setupWebViewClient() {
		super.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				if (view instanceof KrWebView) {
					// onLoadResource fires for every subresource, so injection runs many times per
					// page; the script's typeof guard makes the repeats harmless.
					injectJsInterfaces();
				}
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (webViewListener != null) {
					webViewListener.onPageFinished(view, url);
				}
				if (view instanceof KrWebView) {
					injectJsInterfaces();

				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (webViewListener != null) {
					webViewListener.onPageStarted(view, url);
				}
				if (view instanceof KrWebView) {
					// Injecting at page start as well gives early page scripts a chance to see the
					// interfaces.
					injectJsInterfaces();
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				SdkLog.logInfo("error: " + errorCode + ", msg: " + description
						+ ", url: " + failingUrl);
				if (webViewListener != null) {
					// Listeners receive only the failing URL; the code and description are logged
					// here.
					webViewListener.onError(view, failingUrl);
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both URLs are updated before branching, so non-http links also change what
				// getUrl returns.
				previousUrl = currentUrl;
				currentUrl = url;

				SdkLog.logInfo("preUrl --> " + previousUrl + "\n" + "curUrl --> "
						+ currentUrl);
				if (url.startsWith("http:") || url.startsWith("https:")) {
					// Loading the URL in this view and returning true keeps navigation inside it.
					view.loadUrl(url);
				} else {
					// With a non-Activity context, non-http links are ignored.
					if (getContext() instanceof Activity) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							getContext().startActivity(intent);
							((Activity) getContext()).overridePendingTransition(
									0, 0);
						} catch (Exception ex) {
							SdkLog.logInfo("---- start activity error----: \n"
									+ ex.getMessage());
						}
					}
				}

				// Always true, so the WebView never handles a navigation itself.
				return true;
			}

		});
	}

	private void setupChromeClient() {
		super.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, final JsPromptResult result) {

				// dispatch returns false for messages without the bridge token, so ordinary
				// prompt() calls fall through to the default handling.
				boolean success = (view instanceof KrWebView)
						&& JsBridge.dispatch(message,
								new JsBridge.JsCallback() {
									@Override
									public void onError(String messsage) {
										SdkLog.logError("parse error: "
												+ messsage);
									}

									@Override
									public boolean invoke(String obj,
											String func, Class<?>[] paramTypes,
											Object[] args) {
										// An unknown object name cancels the prompt, so the
										// JavaScript call returns null.
										Object instance = jsInterfaces.get(obj);
										boolean success = false;
										if (instance == null) {
											result.cancel();
										} else {
											try {
												// getMethod finds only public methods, including
												// inherited ones, whose parameter types match the
												// boxed types from JsBridge exactly.
												Method method = instance
														.getClass()
														.getMethod(func,
																paramTypes);
												// Requiring the annotation keeps script from calling
												// other public methods, such as those inherited from
												// Object.
												if (!method
														.isAnnotationPresent(JavascriptInterface.class)) {
													result.cancel();
													return false;
												}
												Object returnValue = method
														.invoke(instance, args);
												// A null result, as from a void method, is confirmed
												// as an empty string; other results use toString.
												String retval = "";
												if (returnValue == null
														|| returnValue
																.getClass() == Void.TYPE) {
													retval = "";
												} else {
													retval = returnValue
															.toString();
												}

												// confirm sets the value that prompt returns in
												// JavaScript.
												result.confirm(retval);
												success = true;
											} catch (Exception e) {
												e.printStackTrace();
												result.cancel();
											}
										}
										return success;
									}

								});

				// True tells the WebView the prompt was handled, since it has already been
				// confirmed or cancelled.
				return success ? true : super.onJsPrompt(view, url, message,
						defaultValue, result);
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar hides at 100 and shows again on the next progress report below 100.
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					if (progressBar.getVisibility() == View.GONE) {
						progressBar.setVisibility(View.VISIBLE);
					}
					// Values under 5 leave the bar at its previous value.
					if (progress >= 5) {
						progressBar.setProgress(progress);
					}
				}
				super.onProgressChanged(view, progress);
			}
		});
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void addJavascriptInterface(Object object, String name) {

		// Null arguments throw NullPointerException before anything is registered.
		WidgetUtils.requireNonNull(object);
		WidgetUtils.requireNonNull(name);
		// From API 17 the platform bridge exposes only @JavascriptInterface methods, so it is used
		// directly.
		if (WidgetUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			super.addJavascriptInterface(object, name);
		} else {
			// older WebViews get the interface injected as script, calls come back through onJsPrompt
			jsInterfaces.put(name, object);
		}
	}

	@Override
	public String getUrl() {
		// Only navigations intercepted by shouldOverrideUrlLoading update this value, so URLs
		// passed straight to loadUrl are not reflected.
		return currentUrl;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void removeJavascriptInterface(String name) {
		WidgetUtils.requireNonNull(name);
		if (WidgetUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			super.removeJavascriptInterface(name);
		} else {
			// The cached script is rebuilt without the removed name; calls from a page that still
			// holds the old JS object find no entry and are cancelled.
			jsInterfaces.remove(name);
			jsScript = null;
			injectJsInterfaces();
		}
	}

	public void setWebViewListener(WebViewListener webViewListener) {
		// Replaces any listener given to the constructor; null stops forwarding.
		this.webViewListener = webViewListener;
	}
}
