/*
 * Shows an about page as a WebView inside a titleless, transparent dialog. onCreateDialog sets the
 * no-title feature and the fade animation. onCreateView inflates the layout, wires the close
 * button, builds the page URL from the device locale and the configured server, and loads it.
 * Links tapped inside the page are handed to other apps instead of loading in the WebView.
 * onResume recenters the window every time the dialog resumes.
 */
package com.example.kostas.lanleza;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import definitions.ServerSettingHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog Fragment used to show application information.
 *
 */
public class ApplicationInfoDialogFragment extends DialogFragment {

	public ApplicationInfoDialogFragment()
	{}
    
        @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null)
        {
            return;
        }
    }
    
    
    @Override
    public void onResume(){
        super.onResume();
        getDialog().getWindow().setGravity(Gravity.CENTER);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // requestFeature must run before the window's content is set, which is why these window
        // calls come before the layout is inflated and returned.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        getDialog().setCanceledOnTouchOutside(true);

        View rootView = inflater.inflate(R.layout.dialog_fragment_app_info, container, false);

        Button close_app_info = (Button) rootView.findViewById(R.id.app_information_close);
        
        close_app_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        WebView app_info_webview = (WebView)rootView.findViewById(R.id.app_info_web_view);
        WebSettings webSettings = app_info_webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        app_info_webview.setClickable(true);
        app_info_webview.setFocusableInTouchMode(true);
        app_info_webview.setHorizontalScrollBarEnabled(false);
        // Passing true also clears the disk cache, so the page is fetched fresh each time the
        // dialog opens.
        app_info_webview.clearCache(true);
        // Maps language codes to the locale names passed to the info page
        JSONObject lang_dict = new JSONObject();
        String lang_for_send;
        try{
            lang_dict.put("en","en_US");
            lang_dict.put("el","el_GR");
            lang_dict.put("tr","tr_TR");
            lang_dict.put("de","de_DE");
            lang_dict.put("es","es_ES");
            lang_dict.put("bg","bg_BG");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        // Below Lollipop the raw locale string is sent unchanged. From Lollipop on, it is mapped
        // through lang_dict, and any locale that is not a key falls back to the raw string. For
        // example, "de" becomes "de_DE", while "de_DE" is not a key, so getString throws and
        // "de_DE" is sent as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.i("DispatchApp", "current language: " + lang_for_send);
        }
        else{
            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }
            Log.i("DispatchApp", "current language: " + lang_for_send);
        }
        String webview_url;
        // The host of the info page depends on whether the configured server URL plus postfix
        // contains the first host's name. Every other server gets the second host. The language
        // code from above becomes the lang query parameter.
        String server_settings_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
        if (server_settings_url.contains("dispatch-eu.example")){
            webview_url = String.format(Locale.US, "http://dispatch-eu.example/Customer/dispatch/about/index.aspx?lang=%s", lang_for_send);
            Log.i("DispatchApp", "eu");
        }
        else{
            webview_url = String.format(Locale.US, "http://dispatch-com.example/Customer/dispatch/about/index.aspx?lang=%s", lang_for_send);
            Log.i("DispatchApp", "com");
        }
        Log.i("DispatchApp", webview_url);

        app_info_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        app_info_webview.loadUrl(webview_url);
        app_info_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.w("DispatchApp", "no app to open " + url);
                }
                // Returning true stops the WebView from loading the link itself, so the link opens
                // only in an external app, or nowhere if no app can handle it.
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                super.onPageStarted(view, url, favicon);
                Log.i("DispatchApp", "started loading");
            }
            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                Log.i("DispatchApp","finished loading");
            }
        });
        return rootView;
    }
		
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // windowAnimations is a field on the window's layout params, so the fade style takes
        // effect when the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation; 
        return dialog;
    }
}
