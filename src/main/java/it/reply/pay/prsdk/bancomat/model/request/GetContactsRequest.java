package it.reply.pay.prsdk.bancomat.model.request;

import it.reply.pay.prsdk.bancomat.model.Contact;
import java.util.HashMap;

/**
 * The phonebook sent to the server, keyed as ContactsManager keys it.
 */
public class GetContactsRequest {

    private HashMap<String, Contact> contacts;

    public GetContactsRequest(HashMap<String, Contact> contacts) {
        this.contacts = contacts;
    }
}
