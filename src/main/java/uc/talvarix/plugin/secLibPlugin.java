/*
 * Passes JavaScript arguments to SecLibMBI calls and turns their JSON string replies into success
 * or error. Action names match case-insensitively. "MBLib" and "onRespMBLib" answer at once after
 * checking status and statusCode. "MBLibFP" runs on the UI thread with this plugin as the
 * MPListener, and onResult() later answers on the stored context after checking status alone.
 */
package uc.talvarix.plugin;

import android.content.ContextWrapper;

import com.talvarix.controllers.MPListener;
import com.talvarix.controllers.SecLibMBI;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class secLibPlugin extends CordovaPlugin implements MPListener {

	/**
	 * Refreshed to the current activity on every execute() call.
	 */
	ContextWrapper cw = null;
	/**
	 * Set by "MBLibFP" and used by onResult(). A later "MBLibFP" call replaces it.
	 */
	CallbackContext callbackPlugin = null;
	

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		
		String result = "";
		cw = cordova.getActivity();

		if (action.equalsIgnoreCase("MBLib")) {
			try {
				result = SecLibMBI.MBLib(data.getString(0),
						data.getString(1), cw);
				
				JSONObject jResult = new JSONObject(result);
				String status = jResult.getString("status");
				String statusCode = jResult.getString("statusCode");				
				
				// Success needs status "OK" and statusCode "200" or "201", compared
				// case-insensitively. Anything else, a missing key too, goes to error with the full
				// result.
				if (status.equalsIgnoreCase("OK") && (statusCode.equalsIgnoreCase("200") || statusCode.equalsIgnoreCase("201"))){	
					callbackContext.success(result);
				}else{
					callbackContext.error(result);
				}			
				
			} catch (JSONException e) {
				e.printStackTrace();
				// If argument 0 or 1 is missing, the exception comes before the call, so the error
				// carries an empty string.
				callbackContext.error(result);
			}			
			return true;			
		}
		
		if (action.equalsIgnoreCase("MBLibFP")) {
			try {
				// Stored before argument 0 is read. A missing argument is only printed, with no
				// library call and no result sent.
				callbackPlugin = callbackContext;
				
				final MPListener listener = this;
				final String libArg = data.getString(0);
				
				 cordova.getActivity().runOnUiThread(new Runnable() {
				     public void run() {
						SecLibMBI.MBLibFP(libArg, listener, cw);
				     }
				 });
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			return true;		
		}
		
		if(action.equalsIgnoreCase("onRespMBLib")){
			try {
				result = SecLibMBI.onRespMBLib(data.getString(0), data.getString(1), cw);
			
				JSONObject jResult = new JSONObject(result);
				String status = jResult.getString("status");
				String statusCode = jResult.getString("statusCode");				
				
				
				// Uses the same success rule as "MBLib".
				if (status.equalsIgnoreCase("OK") && (statusCode.equalsIgnoreCase("200") || statusCode.equalsIgnoreCase("201"))){
					
					callbackContext.success(result);
				}else{
					callbackContext.error(result);
				}			
				
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error(result);
			}			
			return true;
		}		
		// Unknown actions return false, which Cordova reports as an invalid action.
		return false;
	}

	@Override
	public void onResult(String result) {
		try {
			JSONObject jResult = new JSONObject(result);
			String status = jResult.getString("status");

			// Only status decides here, and statusCode is not read. Text that is not JSON or has
			// no status goes to error unchanged.
			if (status.equalsIgnoreCase("OK")) {
				callbackPlugin.success(result);
			} else {
				callbackPlugin.error(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callbackPlugin.error(result);
		}
	}

}
