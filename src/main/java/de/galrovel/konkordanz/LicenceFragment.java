/*
 * Shows a licence text from the assets folder BKModules/0_Lizenzen, named by the module id
 * argument or by "Lizenzvereinbarung" by default. It keeps only the body content, turns each <br>
 * into a paragraph break, wraps the result in a new document that links styles.css, and loads it
 * into a WebView.
 */
package de.galrovel.konkordanz;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.galrovel.konkordanz.commons.Constants;
import de.galrovel.konkordanz.commons.KonkordanzFileUtils;

/**
 * Anzeige von Lizenz-Infos
 */
public class LicenceFragment extends Fragment {
	private String mModuleId;

	private WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		if(arguments != null) {
			mModuleId = arguments.getString(Constants.INTENT_MODULE_ID_STRING);
		}
		if(mModuleId == null){
			mModuleId = "Lizenzvereinbarung";
		}
		View v = inflater.inflate(R.layout.fragment_licence, container, false);
		mWebView = (WebView) v.findViewById(R.id.webView);
		StringBuilder sb = new StringBuilder(KonkordanzFileUtils.stringWithContentsOfFileInAssets(getActivity(), "BKModules/0_Lizenzen", mModuleId, "html"));
		int indexString;
		// Only this exact opening tag is matched; if it is absent, the original head stays in
		// place.
		indexString = sb.indexOf("<body bgcolor=\"#FFFFFF\">");
		if(indexString >= 0) {
			sb.delete(0, indexString + "<body bgcolor=\"#FFFFFF\">".length());
		}
		// Everything from the closing tag on is cut; without that tag the tail is kept.
		indexString = sb.indexOf("</body>");
		if(indexString >= 0) {
			sb.delete(indexString, sb.length());
		}
		// Closing and reopening a paragraph at each line break lets the stylesheet's paragraph
		// spacing apply to every line.
		String html = sb.toString().replace("<br>", "</p><p>");
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//DE\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		stringBuilder.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" /><link rel=\"stylesheet\" href=\"styles.css\" type=\"text/css\" /><title></title></head><body>");
		stringBuilder.append(html);
		stringBuilder.append("</body></html>");
		// A base URL inside the asset folder makes the relative styles.css link resolve to
		// BKModules/0_Lizenzen.
		mWebView.loadDataWithBaseURL("file:///android_asset/BKModules/0_Lizenzen/", stringBuilder.toString(), "text/html", "utf-8", null);
		return v;
	}
}
