package it.reply.pay.prsdk.bancomat.model.response;

import com.google.gson.JsonArray;
import java.util.List;

/**
 * Server body of the contacts call: which phonebook keys are enabled, and the charities.
 */
public class GetContactsResponse {
    private List<String> enabledContacts;
    private JsonArray charitiesContacts;

    public List<String> getEnabledContacts() {
        return enabledContacts;
    }

    public JsonArray getCharitiesContacts() {
        return charitiesContacts;
    }
}
