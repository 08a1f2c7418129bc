/*
 * Static helpers that show or hide a view, together with any dependent views, based on whether a
 * text value is present, and fill the view with that value when it is. Null, the empty string and
 * the literal text "null" all count as absent. In that case the target and every dependent view
 * are set to GONE.
 */
package de.fenvilin.smartmap.gui.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

public final class ViewUtils {

	/**
	 * Asset folder used as the base URL for HTML shown by setTextWebViewWith, so relative links
	 * and images resolve inside it.
	 */
	public static final String LOCAL_DB_ASSETS_PATH = "assets_db/";

	private ViewUtils() {
	}

	public static void setTextViewWith(CharSequence value, TextView targetView, View... dependendViews) {
		if (!ViewUtils.isEmpty(value)) {
			ViewUtils.setVisibilityFor(View.VISIBLE, dependendViews);
			targetView.setVisibility(View.VISIBLE);
			targetView.setText(value);
		} else {
			targetView.setVisibility(View.GONE);
			ViewUtils.setVisibilityFor(View.GONE, dependendViews);
		}
	}

	public static void setTextViewWith(CharSequence[] values, TextView targetView, View... dependendViews) {
		String value = "";
		if (values.length > 0) {
			// Elements are joined with single spaces; an empty array leaves "", which hides all
			// the views.
			value = TextUtils.join(" ", values);
		}
		ViewUtils.setTextViewWith(value, targetView, dependendViews);
	}

	public static void setTextWebViewLinkifiedWith(CharSequence value, WebView targetWebView, View... dependendViews) {
		if (!ViewUtils.isEmpty(value)) {
			Spannable sp = new SpannableString(value);
			// Linkify.ALL turns items such as web addresses, email addresses and phone numbers
			// into links before the text is converted to HTML and wrapped in a body element.
			Linkify.addLinks(sp, Linkify.ALL);
			String html = "<body>" + Html.toHtml(sp) + "</body>";
			targetWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			targetWebView.setVisibility(View.VISIBLE);
			ViewUtils.setVisibilityFor(View.VISIBLE, dependendViews);
		} else {
			targetWebView.setVisibility(View.GONE);
			ViewUtils.setVisibilityFor(View.GONE, dependendViews);
		}
	}

	public static void setTextWebViewWith(String html, WebView targetWebView, View... dependendViews) {
		if (!ViewUtils.isEmpty(html)) {
			targetWebView.loadDataWithBaseURL("file:///android_asset/" + LOCAL_DB_ASSETS_PATH, html, "text/html", "utf-8",
					null);
			targetWebView.setVisibility(View.VISIBLE);
			ViewUtils.setVisibilityFor(View.VISIBLE, dependendViews);
		} else {
			targetWebView.setVisibility(View.GONE);
			ViewUtils.setVisibilityFor(View.GONE, dependendViews);
		}
	}

	public static void setImageButtonWith(String value, View.OnClickListener listener, ImageButton targetView,
			View... dependendViews) {
		// The value only decides visibility and is never shown; the listener is attached only when
		// the button is made visible.
		if (!ViewUtils.isEmpty(value)) {
			ViewUtils.setVisibilityFor(View.VISIBLE, dependendViews);
			targetView.setVisibility(View.VISIBLE);
			targetView.setOnClickListener(listener);
		} else {
			targetView.setVisibility(View.GONE);
			ViewUtils.setVisibilityFor(View.GONE, dependendViews);
		}
	}

	public static void setVisibilityFor(int visibility, View... views) {
		for (View view : views) {
			view.setVisibility(visibility);
		}
	}

	private static boolean isEmpty(CharSequence value) {
		return (value == null || value.equals("") || value.equals("null"));
	}

	public static int convertDPIToPixel(Context context, float dpi) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Multiplies by the display density and truncates toward zero: a density of 2.75 and 3 dp
		// give 8.25, which is returned as 8.
		int pixels = (int) (metrics.density * dpi);
		return pixels;
	}
}
