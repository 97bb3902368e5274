/*
 * Holds one address-book entry as a mutable, serializable bean with an id, display name, phone
 * number, photo URI, a grouping letter and an enabled flag. Callers fill it through the setters
 * and then read the fields back, or turn the whole object into JSON with Gson through getJson.
 */
package it.reply.pay.prsdk.bancomat.model;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

import java.io.Serializable;

public class Contact implements Serializable {
    private long contactId;
    private String name;
    private String phoneNumber;
    private String photoUri;
    private String letter;
    private boolean enabled;

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public String getLetter() {
        // Uppercases on each read, so the stored value keeps the case it was set with. If
        // setLetter was never called, letter is null and this call throws NullPointerException.
        return letter.toUpperCase();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }


    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getJson() {
        // A new Gson instance is built on each call and serializes the fields by reflection, so
        // the JSON carries the raw letter, not the uppercased value from getLetter.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "Contact{" +
                "contactId=" + contactId +
                ", name='" + name + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", photoUri='" + photoUri + '\'' +
                ", letter='" + letter + '\'' +
                ", enabled='" + enabled + '\'' +
                '}';
    }
}
