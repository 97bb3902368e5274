/*
 * Bridges JavaScript calls to the payment SDK for three jobs: checking Google Pay availability,
 * adding a card, and reading the status of cards already added. execute schedules SDK work on the
 * Cordova thread pool. For provisioning and card reading it stores the caller's CallbackContext in
 * a field, so later results from SDK listeners, activity results or the back-end call reach that
 * caller. Adding a card runs in a fixed order: startProvisioning saves the card and launches the
 * SDK request, and onActivityResult receives its data. callService then posts that data to the
 * back end, and the answer goes back to the SDK together with the saved card. Most results are
 * sent with keepCallback set, so one JS callback can receive several results.
 */
package uc.talvarix.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.gson.Gson;
import com.worklight.wlclient.api.WLFailResponse;
import com.worklight.wlclient.api.WLResourceRequest;
import com.worklight.wlclient.api.WLResponse;
import com.worklight.wlclient.api.WLResponseListener;

import it.reply.pay.prsdk.GooglePaySdkInterface;
import it.reply.pay.prsdk.dto.DtoAppResponse;
import it.reply.pay.prsdk.dto.DtoUserInfo;
import it.reply.pay.prsdk.dto.google.request.CardInfoRequestGPay;
import it.reply.pay.prsdk.dto.google.request.RemoveCardRequestGPay;
import it.reply.pay.prsdk.googlepay.model.GooglePayCard;
import it.reply.pay.prsdk.listener.google.CardInfoResultListenerGPay;
import it.reply.pay.prsdk.listener.google.StatusListenerGPay;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayPlugin extends CordovaPlugin{

    private Context context;
    /**
     * Built from arguments 1 and 2 in startProvisioning and read back in callService's success
     * handler; a second provisioning started before the first answer arrives replaces it.
     */
    private GooglePayCard card;
    /**
     * Last CallbackContext stored by startProvisioning or setCards; activity results, back-end
     * answers and card-info listeners all reply through it, while isEligible replies through its
     * own parameter.
     */
    private CallbackContext callbackContext;

    @Override
    public void onStart() {
        // Registers this plugin for activity results whenever the host starts;
        // startProvisioningWithReq registers again right before launching the SDK activity.
        context = cordova.getContext();
        cordova.setActivityResultCallback(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Android 4.1 or lower, do nothing.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN){
            // On these versions every action, including unknown ones, is answered with success and
            // no SDK call is made.
            callbackContext.success("OK");
            return true;
        }

        switch (action) {

            case "isEligible":
                // Runs the availability check off the UI thread; only status code 1000 is reported
                // as OK and any other code as ERROR, both without payload.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        GooglePaySdkInterface.Factory.getInstance().isGPayAvailable(cordova.getContext(), new StatusListenerGPay() {

                            @Override
                            public void onComplete(DtoAppResponse<Void> result) {

                                if(result.getDtoStatus().getCode() == 1000) {
                                // OK
                                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                                    pluginResult.setKeepCallback(true);
                                    callbackContext.sendPluginResult(pluginResult);
                                }
                                else {
                                    // HANDLE ERROR
                                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                                    pluginResult.setKeepCallback(true);
                                    callbackContext.sendPluginResult(pluginResult);
                                }
                            }
                        });
                    }
                });
                break;

            case "startProvisioning":
                        this.callbackContext = callbackContext;
                        // Arguments 1 and 2 make up the card kept for the back-end answer;
                        // argument 0 and arguments 4 to 8 are read later by
                        // startProvisioningWithReq on the worker thread.
                        card = new GooglePayCard(args.getString(1), args.getString(2));

                        cordova.getThreadPool().execute(new Runnable() {
                            public void run() {
                                startProvisioningWithReq(args);
                            }
                        });
                break;

            case "setCards":
                        this.callbackContext = callbackContext;
                        // Argument 0 is an array of entries, each an array whose item 0 is the
                        // card-info string array and item 1 a card name mapped to a token
                        // provider; for example [["x","y"],"Visa"] becomes a request with card
                        // info [x, y] and TOKEN_PROVIDER_VISA. Entries are parsed on the calling
                        // thread, so a malformed entry throws out of execute before any work is
                        // scheduled.
                        final JSONArray entries = (JSONArray)args.get(0);
                        final List<CardInfoRequestGPay> requests = new ArrayList<>();
                            for(int i=0;i<entries.length();i++){
                                JSONArray entry = (JSONArray)entries.get(i);
                                JSONArray cardInfoArray = (JSONArray)entry.get(0);
                                Gson gson = new Gson();
                                // Gson fills an untyped ArrayList, so string items come back as
                                // Strings but numeric items would come back as Doubles.
                                List<String> cardInfo = gson.fromJson(cardInfoArray.toString(), ArrayList.class);
                                int provider = getProvider((String) entry.get(1));
                                requests.add(new CardInfoRequestGPay(provider, cardInfo));
                            }

                        cordova.getThreadPool().execute(new Runnable() {
                            public void run() {
                                // Several requests, or none, use the list call, which keeps only
                                // active cards. A single request uses getCardInfo.
                                if(requests.size()!= 1){
                                    getCardListInfo(requests);
                                }
                                else
                                    getCardInfo(requests.get(0));
                            }
                        });
                break;

            // An unknown action gets an immediate error, yet execute still returns true, so
            // Cordova treats the action as handled.
            default:{
                // HANDLE ERROR
                callbackContext.error("KO");
            }
        }

        return true;
    }

    /**
     * Matches by substring on the lower-cased name, testing Mastercard and Maestro before Visa and
     * VPay, so a name containing both brands maps to Mastercard; "VISA Electron" gives
     * TOKEN_PROVIDER_VISA and an unmatched name gives 0.
     */
    private int getProvider(String cardName){
        String name = cardName.toLowerCase();
        if (name.contains("mastercard") || name.contains("maestro"))
            return TapAndPay.TOKEN_PROVIDER_MASTERCARD;
        else if (name.contains("visa") || name.contains("vpay"))
            return TapAndPay.TOKEN_PROVIDER_VISA;
        return 0;
    }

    /**
     * Fills the user data from arguments 4 to 8 and asks the SDK to launch its add-card flow with
     * argument 0, whose outcome arrives in onActivityResult. If an argument is missing, the
     * JSONException is only printed and nothing is sent to JS.
     */
    private void startProvisioningWithReq(JSONArray args){
        DtoUserInfo userInfo = new DtoUserInfo();
        try {
        userInfo.setFirstname(args.getString(4));
        userInfo.setSurname(args.getString(5));
        userInfo.setFiscalCode(args.getString(6));
        userInfo.setMsisdn(args.getString(7));
        userInfo.setUserCode(args.getString(8));

        // Registering again here makes this plugin receive the result of the activity the SDK is
        // about to start.
        cordova.setActivityResultCallback(this);

        GooglePaySdkInterface.Factory.getInstance().generateRequestForAddCard(cordova.getActivity(), userInfo, args.getString(0));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method called when an activity started by the SDK ends.
     *
     * @param requestCode The request code of the activity.
     * @param resultCode      The activity result code.
     * @param intent   Eventual data from activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1000 hands the SDK data to the back end, and JS is answered later from
        // callService. Request code 2000 is answered directly, and so is the helper's non-OK
        // result for code 1000; the cancel without data that Cordova sends when this plugin
        // registers again in onStart is not an answer and sends nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {
                // forward the card data to the back end
                String jsonResponseData = intent.getStringExtra("jsonResponseData");
                callService(jsonResponseData);

            } else
            if (requestCode == 2000) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        } else {
            if (requestCode == 2000 || (requestCode == 1000 && intent != null)) {
                // HANDLE ERROR
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Posts the SDK data to the provisioning adapter as a params query parameter holding a
     * one-element array, e.g. [{"serviceType":"GOOGLE","contentRequest":"..."}]. On success the
     * parsed answer goes to the SDK; on failure ERROR goes to the stored callback.
     */
    public void callService(String contentRequest){

        final String serviceType = "GOOGLE";

        WLResourceRequest request = null;
        try {
            request = new WLResourceRequest(new URI("adapters/UC_MBR_IT_BE_PROVISIONING/provisioningEncryptedCardData"), "POST");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray = new JSONArray();

        try {
            JSONObject jsonO = new JSONObject().put("serviceType", serviceType);
            jsonO.put("contentRequest",contentRequest);
            jsonArray.put(jsonO);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // add list of objects to payload
        request.setQueryParameter("params", jsonArray.toString());

        // also add header
        request.addHeader("Content-type", "text-xml");

        request.send(new WLResponseListener() {

            @Override
            public void onSuccess(WLResponse response) {
                try {
                    // The response text is a JSON rendering of an envelope whose return object
                    // holds dtoResponse as a string; that string is parsed again and its inner
                    // dtoResponse object is passed on as text.
                    JSONObject jsonObj = new JSONObject(response.getResponseText());
                    JSONObject returnObj = jsonObj.getJSONObject("Envelope").getJSONObject("Body").getJSONObject("provisioningEncryptedCardDataResponse").getJSONObject("return");
                    JSONObject dtoResponse = new JSONObject(returnObj.getString("dtoResponse")).getJSONObject("dtoResponse");
                    String dataResponse = dtoResponse.toString();

                    // Pairs the answer with the card saved by startProvisioning; if any parsing
                    // step fails, only the stack trace is printed and JS receives no result.
                    manageResponseForAddCard(card, dataResponse);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WLFailResponse response) {

                // HANDLE ERROR
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    /**
     * Asks the SDK for one card's status. Only the first returned entry's status decides the
     * outcome: on "active" the whole returned list is sent as JSON, otherwise ERROR is sent
     * without payload.
     */
    private void getCardInfo(CardInfoRequestGPay request){
        GooglePaySdkInterface.Factory.getInstance().getCardInfo(cordova.getContext(), request, new CardInfoResultListenerGPay() {
            @Override
            public void onComplete(DtoAppResponse<List<CardInfoRequestGPay>> result) {

                List<CardInfoRequestGPay> cards = result.getRes();
                CardInfoRequestGPay firstCard = cards.get(0);
                if("active".equals(firstCard.getCardStatus())) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, new Gson().toJson(cards));
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                }
                else {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                }

            }
        });
    }

    private void manageResponseForAddCard(GooglePayCard card, String dataResponse){

        GooglePaySdkInterface.Factory.getInstance().manageResponseForAddCard(cordova.getActivity(), card, dataResponse);
    }

    /**
     * Passes the removal request to the SDK with the current activity; nothing is sent to JS from
     * here.
     */
    private void removeCard(RemoveCardRequestGPay request){
        GooglePaySdkInterface.Factory.getInstance().removeCard(cordova.getActivity(), request);
    }

    /**
     * Keeps from the SDK's list only the cards whose status is exactly "active", treating null as
     * inactive, and always answers OK, with an empty JSON array when none qualify.
     */
    private void getCardListInfo(List<CardInfoRequestGPay> requests){
        GooglePaySdkInterface.Factory.getInstance().getCardListInfo(cordova.getContext(), requests, new CardInfoResultListenerGPay() {
            @Override
            public void onComplete(DtoAppResponse<List<CardInfoRequestGPay>> result) {

                List<CardInfoRequestGPay> cards = result.getRes();

                // Entries are removed from this copy while the original list is iterated, so the
                // list being looped over is never modified.
                List<CardInfoRequestGPay> cardsClone = new ArrayList<>(cards);
                Collections.copy(cards, cardsClone);

                // keep only the active cards
                for (CardInfoRequestGPay cardInfoRequestBean:cards) {
                    if (cardInfoRequestBean.getCardStatus() == null || !cardInfoRequestBean.getCardStatus().equals("active"))
                        cardsClone.remove(cardInfoRequestBean);
                }

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, new Gson().toJson(cardsClone));
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

            }
        });
    }
}
