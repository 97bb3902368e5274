/*
 * Write-only result holding the contact list and the charities array; each setter stores the
 * reference it gets, so later changes by the caller show through.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import com.google.gson.JsonArray;
import it.reply.pay.prsdk.bancomat.model.Contact;
import java.util.ArrayList;

/**
 * The phonebook contacts, each marked enabled or not, and the charities.
 */
public class DtoGetContactsResponse extends DtoPrResponse {
    private ArrayList<Contact> contacts;
    private JsonArray charitiesContacts;

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public void setCharitiesContacts(JsonArray charitiesContacts) {
        this.charitiesContacts = charitiesContacts;
    }
}
