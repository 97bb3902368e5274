/*
 * Bridges JavaScript to a payment SDK for an eligibility check, listing cards and provisioning a
 * card. onStart() initializes the SDK singleton, and execute() runs each SDK call on Cordova's
 * thread pool and sends results with keepCallback. During provisioning, the SDK asks the
 * NetworkListener for an encrypted payload. callService() posts it to a server adapter through
 * WLResourceRequest and blocks on a latch until the reply arrives, and the add-card listener then
 * maps the status code to OK or ERROR. The callbackContext and card fields are set in execute()
 * and read later by the asynchronous listeners.
 */
package uc.talvarix.plugin;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.worklight.wlclient.api.WLFailResponse;
import com.worklight.wlclient.api.WLResourceRequest;
import com.worklight.wlclient.api.WLResponse;
import com.worklight.wlclient.api.WLResponseListener;

import it.reply.pay.prsdk.SamsungPaySdkInterface;
import it.reply.pay.prsdk.dto.DtoAppResponse;
import it.reply.pay.prsdk.dto.DtoUserInfo;
import it.reply.pay.prsdk.dto.samsung.response.AddCardResponseSPay;
import it.reply.pay.prsdk.listener.samsung.AddCardResponseListenerSPay;
import it.reply.pay.prsdk.listener.samsung.CardInfoListenerSPay;
import it.reply.pay.prsdk.listener.samsung.NetworkListener;
import it.reply.pay.prsdk.listener.samsung.StatusListenerSPay;
import it.reply.pay.prsdk.samsungpay.SamsungCard;
import it.reply.pay.prsdk.samsungpay.model.SamsungPayCard;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SamsungPayPlugin extends CordovaPlugin{
	/**
	 * Set by "setCards" and "startProvisioning", and read by the asynchronous listeners only when
	 * they complete. A newer call replaces it, so a pending earlier call then answers on the newer
	 * context.
	 */
	private CallbackContext callbackContext;
	/**
	 * Built in execute() before the thread-pool task runs, and read in startProvisioningWithReq().
	 */
	private SamsungPayCard card;
	private Context context;
	

	@Override
	public void onStart() {
		context = cordova.getContext();
		try {
			// Failure to initialize is printed and logged, and the plugin keeps accepting actions.
			SamsungPaySdkInterface.Factory.getInstance().initSPaySdk("YOUR_SPAY_SERVICE_ID", "ExampleBank");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("INIT ERROR", e.getMessage());
		}
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {		
		// On API level 16 and below, every action answers success "OK" without touching the SDK.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) { 
			callbackContext.success("OK");
			return true; 
		}

		switch(action){
		case "isEligible":	
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					// Uses this call's own context, not the field. Code 1000 gives OK, -355 gives
					// ERROR with "-355", and any other code gives ERROR with no message. All three
					// keep the callback.
					SamsungPaySdkInterface.Factory.getInstance().isSPayAvailable(cordova.getContext(), true, new StatusListenerSPay() {			
						@Override
						public void onComplete(DtoAppResponse<Void> resp) {
							if(resp.getDtoStatus().getCode() == 1000){
								PluginResult result = new PluginResult(PluginResult.Status.OK);
								result.setKeepCallback(true);
								callbackContext.sendPluginResult(result);
							}else if(resp.getDtoStatus().getCode() == -355){
								PluginResult result = new PluginResult(PluginResult.Status.ERROR, "-355");
								result.setKeepCallback(true);
								callbackContext.sendPluginResult(result);
							}else{
								PluginResult result = new PluginResult(PluginResult.Status.ERROR);
								result.setKeepCallback(true);
								callbackContext.sendPluginResult(result);
							}
						}
					});
				}
			});
			break;
		case "setCards":
			this.callbackContext = callbackContext;
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					getCardInfo("ExampleBank");
				}
			});
			break;
		case "startProvisioning":
			this.callbackContext = callbackContext;		
			// Argument 10 is the card type, 9 the network and 0 the third constructor argument.
			// For example, "Debit" and "Visa" give "DEBIT" and "VI". A missing index throws from
			// execute() before the task is queued.
			card = new SamsungPayCard(getType(args.getString(10)), getProvider(args.getString(9)), args.getString(0), "");
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					startProvisioningWithReq(args);
				}
			});
			break;
		default:
			// Unknown actions get the error "KO", yet execute() still returns true.
			callbackContext.error("KO");
			break;
		}

		return true;
	}	
	
	private void startProvisioningWithReq(JSONArray data){
		final DtoUserInfo duserInfo = new DtoUserInfo();
		try {
			// Arguments 4 to 8 become the user's first name, surname, fiscal code, MSISDN and user
			// code, in that order.
			duserInfo.setFirstname(data.getString(4));
			duserInfo.setSurname(data.getString(5));
			duserInfo.setFiscalCode(data.getString(6));
			duserInfo.setMsisdn(data.getString(7));
			duserInfo.setUserCode(data.getString(8));
			
			// A count of one matches the single countDown() in each branch of the adapter
			// listener.
			final CountDownLatch countDownLatch = new CountDownLatch(1);
			SamsungPaySdkInterface.Factory.getInstance().addCard(cordova.getContext(), card, duserInfo, new NetworkListener() {
				
				@Override
				public String callService(String contentRequest) {
					
					// A one-element array lets the listener write the reply. It starts empty, so a
					// success response that fails to parse returns "".
					final String[] wlResponse = new String[]{""};
					
					WLResourceRequest wlResourceRequest = null;
					try {
						wlResourceRequest = new WLResourceRequest(new URI("adapters/UC_MBR_IT_BE_PROVISIONING/provisioningEncryptedCardData"), WLResourceRequest.POST);
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					} 
					    
					    JSONArray params = new JSONArray();
					try {
						// params is an array holding one object {serviceType, contentRequest}, and
						// it is sent as the "params" query parameter in string form.
						JSONObject jData = new JSONObject().put("serviceType", "SAMSUNG");			  
					    jData.put("contentRequest", contentRequest);
					    params.put(jData);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					wlResourceRequest.setQueryParameter("params", params.toString());
					
					wlResourceRequest.addHeader("Content-type", "text-xml");
					
					wlResourceRequest.send(new WLResponseListener() {
						
						public void onSuccess(WLResponse response) {
							try {
								//CHIAMATA SOAP
								JSONObject json = new JSONObject(response.getResponseText());								
								JSONObject jData = new JSONObject(json.getJSONObject("Envelope").getJSONObject("Body").getJSONObject("provisioningEncryptedCardDataResponse").getJSONObject("return").getString("dtoResponse"));
								wlResponse[0] = jData.getJSONObject("dtoResponse").getString("payloadCard");
								countDownLatch.countDown();
							} catch (JSONException e) {
								e.printStackTrace();
								countDownLatch.countDown();
							}
							 
						}
						
						public void onFailure(WLFailResponse response) {
							// The raw failure text is returned to the SDK in place of a payload.
							wlResponse[0] = response.getResponseText();
							countDownLatch.countDown();
						}
					});
					
					// blocks until the adapter call has answered
					try{
						// An interruption is swallowed, and whatever value is held at that moment
						// is returned.
						countDownLatch.await();
					}catch(Exception e){}
						
					return wlResponse[0];
				}
				
			}, new AddCardResponseListenerSPay() {
				

				@Override
				public void onComplete(DtoAppResponse<AddCardResponseSPay> resp) {
					// Codes -610 and -611 first hand the code and activity to
					// autoManageSPayNotReady, then send ERROR. Code 1000 sends OK, and every other
					// code sends ERROR.
					if(resp.getDtoStatus().getCode() == -610){
						notReady(-610);
						PluginResult result = new PluginResult(PluginResult.Status.ERROR);
						result.setKeepCallback(true);
						callbackContext.sendPluginResult(result);
					}else if(resp.getDtoStatus().getCode() == -611){
						notReady(-611);
						PluginResult result = new PluginResult(PluginResult.Status.ERROR);
						result.setKeepCallback(true);
						callbackContext.sendPluginResult(result);
					}else if(resp.getDtoStatus().getCode() == 1000){
						PluginResult result = new PluginResult(PluginResult.Status.OK);
						result.setKeepCallback(true);
						callbackContext.sendPluginResult(result);
					}else{
						PluginResult result = new PluginResult(PluginResult.Status.ERROR);
						result.setKeepCallback(true);
						callbackContext.sendPluginResult(result);
					}

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
	}
	
	/**
	 * A "b" anywhere or a leading "d" in the lowercased text gives DEBIT, e.g. "Debit" gives DEBIT
	 * and "Credit" gives CREDIT. A null argument throws.
	 */
	private String getType(String cardType) {
		String type = cardType.toLowerCase();
		if(type.contains("b") || type.startsWith("d")){
			return "DEBIT";
		}else{
			return "CREDIT";
		}
	}

	private String getProvider(String cardNetwork) {
		// Mastercard names are checked first, so "Mastercard Visa" gives "MC". "Visa Electron"
		// gives "VI", and an unmatched network gives "". A null argument throws.
		String provider = cardNetwork.toLowerCase();
		if(provider.contains("mastercard") || provider.contains("maestro")){
			return "MC";
		}else if(provider.contains("visa") || provider.contains("vpay")){
			return "VI";
		}else{
			return "";
		}
	}
	private void notReady(int code){
		SamsungPaySdkInterface.Factory.getInstance().autoManageSPayNotReady(cordova.getActivity(), code);
	}
	
	private void getCardInfo(final String provider){
		// Asks the SDK for every card of the given provider and answers on the callbackContext
		// field.
		SamsungPaySdkInterface.Factory.getInstance().getAllCardInfo(cordova.getContext(), provider, new CardInfoListenerSPay() {
			@Override
			public void onComplete(DtoAppResponse<List<SamsungCard>> resp) {
				if(resp.getDtoStatus().getCode() == 1000){
					List<SamsungCard> list = resp.getRes();
					JSONArray jList = new JSONArray();
					for(SamsungCard c : list){
						JSONObject jCard;
						try {
							// Keys are unquoted, which org.json's lenient parser accepts; the
							// values are quoted so the digits stay text. A card whose text fails
							// to parse is left out of the list.
							jCard = new JSONObject("{last4Dpan:\""+c.getLast4DPan()+"\",last4Fpan:\""+c.getLast4FPan()+"\"}");
							jList.put(jCard);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					// With code 1000, an empty card list still sends OK, with [].
					PluginResult result = new PluginResult(PluginResult.Status.OK, jList);
					result.setKeepCallback(true);
					callbackContext.sendPluginResult(result);
				}else{
					PluginResult result = new PluginResult(PluginResult.Status.ERROR);
					result.setKeepCallback(true);
					callbackContext.sendPluginResult(result);
				}

			}
		});
	}	
}
