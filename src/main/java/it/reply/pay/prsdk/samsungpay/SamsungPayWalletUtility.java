package it.reply.pay.prsdk.samsungpay;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.reply.pay.prsdk.util.CustomLogger;

import java.util.List;

/**
 * It is an utils class with utils for wallet actions
 */
public class SamsungPayWalletUtility {

	private static final String TAG = SamsungPayWalletUtility.class.getSimpleName();
	private static final int MAX_AGE_CACHE_OBJECT_TIME_IN_MINUTES = 5;

	private static final String RESPONSE_KEY = "result";

	/**
	 * Convert list of card into json object containing key result
	 * @param cardInfoList a list of standard Samsung Cards objects
	 * @return a json response with Samsung card's information
	 */
	static JsonObject makeJsonResponseFromSamsungCardList(List<SamsungCard> cardInfoList) {
		CustomLogger.d(TAG, "Converting card list into Json Object...");
		JsonObject json = new JsonObject();
		// An empty list returns {"result": []} without running Gson. A null list throws
		// NullPointerException.
		if (cardInfoList.isEmpty()) {
			json.add(RESPONSE_KEY, new JsonArray());
			return json;
		}
		Gson gson = new Gson();
		// Serializing with Gson and re-parsing turns the list into a JsonArray whose keys are
		// SamsungCard's field names.
		String jsonString = gson.toJson(cardInfoList);
		CustomLogger.d(TAG, "Json Array from list (String) - " + jsonString);
		JsonParser parser = new JsonParser();
		json.add(RESPONSE_KEY, parser.parse(jsonString).getAsJsonArray());
		return json;
	}

}
