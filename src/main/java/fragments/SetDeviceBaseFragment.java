/*
 * Base for fragments that register a device with a server by trying a list of base URLs in turn.
 * Subclasses supply the URLs, build each request URL and handle results. performRegistration sends
 * a request to baseUrls[url_index], and every failure goes through onFailureResponseCore. That
 * method advances the index, may insert a redirect URL, and retries on the UI thread until the
 * list runs out, then resets the shared index and list.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;

import asynctasks.RequestThread;

import datacontractserialization.DataContractSerialization;

import misc.SetDeviceEssentials;

import objects.SetDeviceBaseResponse;

import org.apache.commons.lang.ArrayUtils;

public abstract class SetDeviceBaseFragment extends Fragment {
  
  protected String[] baseUrls = new String[0];
  
  private final String[] defaultBaseUrls;
  
  /**
   * baseURLs() is called here, before subclass field initialisers run, so it must not read
   * subclass instance fields; defaultBaseUrls keeps this initial list for later resets.
   */
  public SetDeviceBaseFragment() {
    baseUrls = (String[]) ArrayUtils.addAll(baseUrls, baseURLs());
    defaultBaseUrls = baseUrls.clone();
  }
  
  protected abstract String[] baseURLs();
  
  protected abstract String constructURL(String username, String password, String baseUrl);
  
  protected abstract void onSuccessfulResponse(String responseBody);
  
  protected abstract void onFailureResponse(SetDeviceBaseResponse setDeviceResponse);
  
  protected abstract String genericErrorMessage();
  
  protected int url_index = 0;

  protected void performRegistration(final String username, final String password, final int pb_message_string_id, 
      final String pb_message_string) {
    // url_index must be within baseUrls; with no configured URLs this indexing throws.
    final String baseUrl = baseUrls[url_index];
    String url = constructURL(username, password, baseUrl);
    RequestThread requestThread = new RequestThread(getActivity(), pb_message_string_id, pb_message_string, url, new RequestThread.RequestThreadDelegate() {
      
      @Override
      public void successfulResponse(String responseBody) {
        SetDeviceBaseResponse setDeviceResponse = DataContractSerialization.fromJSON(SetDeviceBaseResponse.class, responseBody);
        
        // Only a parsed body whose result code equals REG_SUCCESS counts as success; a body that
        // fails to parse becomes a failure carrying the generic message.
        if (    setDeviceResponse != null
             && setDeviceResponse.getResultCode() == SetDeviceEssentials.Success.REG_SUCCESS.code ) {
          
          onSuccessfulResponse(responseBody);
        } else {
          if (setDeviceResponse == null) {
            setDeviceResponse = new SetDeviceBaseResponse();
            setDeviceResponse.setErrorMsg(genericErrorMessage());
          }
          
          onFailureResponseCore(
              username, 
              password, 
              pb_message_string_id, 
              pb_message_string, 
              setDeviceResponse
              );
        }
      }

      @Override
      public void unsuccessfulResponse(String reason) {
        SetDeviceBaseResponse setDeviceResponse = new SetDeviceBaseResponse();
        setDeviceResponse.setErrorMsg(reason);
        // Transport failures carry result code -1 and the failure reason as the message.
        setDeviceResponse.setResultcode(-1);
        
        onFailureResponseCore( 
            username, 
            password, 
            pb_message_string_id, 
            pb_message_string, 
            setDeviceResponse
            );
      }

      @Override
      public Activity getActivity() {
        return SetDeviceBaseFragment.this.getActivity();
      }
    });
    
    requestThread.setTimeoutConnection(30000);
    
    requestThread.execute();
  }

  private void onFailureResponseCore(
      final String username, 
      final String password, 
      final int pb_message_string_id, 
      final String pb_message_string, 
      final SetDeviceBaseResponse response
      ) {
    // The index advances before the redirect URL is stored, so the redirect becomes the next URL
    // tried. The redirect is inserted at that index, so the remaining configured URLs are kept.
    url_index++;
    
    // Example: with baseUrls [A, B] and A answering with the redirect code and URL R, url_index
    // becomes 1 and the list becomes [A, R, B], so R is tried next, then B.
    if (response.getResultCode() == SetDeviceEssentials.Error.REGISTER_ON_OTHER_SERVER_CODE.getCode()) {
      baseUrls = (String[]) ArrayUtils.add(baseUrls, url_index, response.getSmartaxiURL());
    }
    
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // Subclasses see every failed attempt, including ones that are followed by a retry.
        onFailureResponse(response);
        
        if (url_index < baseUrls.length) {
          performRegistration(username, password, pb_message_string_id, pb_message_string);
        } else {
          // Every URL failed: only the last response's message is shown, then the state is reset
          // so the next call starts again from the first configured URL.
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setMessage(response.getErrorMsg());
          builder.show();
          url_index = 0;
          // Restoring the configured list stops redirect URLs from carrying into the next attempt.
          baseUrls = defaultBaseUrls.clone();
        }
      }
    });
  }
  
  /**
   * getActivity() must be non-null here, so the fragment has to still be attached when a response
   * arrives.
   */
  protected void runOnUiThread(Runnable runnable) {
    getActivity().runOnUiThread(runnable);
  }
}
