/*
 * Reads the device's phone-number rows from the contacts provider, sorted by primary sort key. It
 * builds a map from E.164 number to Contact, keeping only mobile numbers and only the first row
 * seen for each number. A static initializer resolves the bundle keys for the address book index,
 * which lists section titles and their row counts. These keys come from reflection on platforms
 * before API 21 and from public constants from API 21 on. readContacts asks the provider for that
 * index and walks it in step with the cursor so each contact gets its section letter.
 */
package it.reply.pay.prsdk.bancomat;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.Phonenumber;

import it.reply.pay.prsdk.bancomat.model.Contact;
import it.reply.pay.prsdk.bancomat.model.PhoneNumber;
import it.reply.pay.prsdk.util.CustomLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class ContactsManager {

    private static final String TAG = ContactsManager.class.getSimpleName();

    private static String EXTRA_ADDRESS_BOOK_INDEX;

    private static String EXTRA_ADDRESS_BOOK_INDEX_TITLES;

    private static String EXTRA_ADDRESS_BOOK_INDEX_COUNTS;

    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before API 21 the address book index keys live in the hidden ContactCounts class
            for (Class<?> clazz : ContactsContract.class.getDeclaredClasses()) {
                // Matched by binary name string because this nested class is not part of the
                // public API before API 21.
                if (clazz.getName().equals("android.provider.ContactsContract$ContactCounts")) {
                    try {
                        Field field = clazz.getDeclaredField("ADDRESS_BOOK_INDEX_EXTRAS");
                        // The field is static, so the object passed to get is ignored.
                        EXTRA_ADDRESS_BOOK_INDEX = String.valueOf(field.get(clazz));
                    } catch (Exception ex) {
                        // Each key is resolved in its own try block, so a missing or unreadable
                        // field falls back to a literal without affecting the other two keys.
                        EXTRA_ADDRESS_BOOK_INDEX = "address_book_index_extras";
                    }
                    try {
                        Field field = clazz.getDeclaredField("EXTRA_ADDRESS_BOOK_INDEX_TITLES");
                        EXTRA_ADDRESS_BOOK_INDEX_TITLES = String.valueOf(field.get(clazz));
                    } catch (Exception ex) {
                        EXTRA_ADDRESS_BOOK_INDEX_TITLES = "address_book_index_titles";
                    }
                    try {
                        Field field = clazz.getDeclaredField("EXTRA_ADDRESS_BOOK_INDEX_COUNTS");
                        EXTRA_ADDRESS_BOOK_INDEX_COUNTS = String.valueOf(field.get(clazz));
                    } catch (Exception ex) {
                        EXTRA_ADDRESS_BOOK_INDEX_COUNTS = "address_book_index_counts";
                    }
                    // Only one nested class can match, so scanning stops once the keys are set.
                    break;
                }
            }
        } else {
            EXTRA_ADDRESS_BOOK_INDEX = ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX;
            EXTRA_ADDRESS_BOOK_INDEX_TITLES = ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES;
            EXTRA_ADDRESS_BOOK_INDEX_COUNTS = ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS;
        }
    }

    public static HashMap<String, Contact> readContacts(Activity activity) {
        String[] sections = new String[0];
        int[] counts = new int[0];
        HashMap<String, Contact> contactsMap = new HashMap<>();
        HashSet<String> phoneNumberStringSet = new HashSet<>();
        Contact contact;
        String displayName;
        String phoneNumber;
        // The default directory is queried, and the index query parameter asks the provider to
        // attach the section titles and counts to the cursor extras.
        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT))
                .appendQueryParameter(EXTRA_ADDRESS_BOOK_INDEX, "true")
                .build();
        String[] columns = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
        // Sorting by SORT_KEY_PRIMARY makes rows arrive in the same order as the section counts,
        // which the letter assignment below depends on.
        Cursor contactCursor = activity.getContentResolver().query(contactUri, columns, null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
        Bundle extras = contactCursor.getExtras();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // If either key is absent, sections and counts stay empty arrays and every contact
            // gets an empty letter.
            if (extras.containsKey(EXTRA_ADDRESS_BOOK_INDEX_COUNTS) && extras.containsKey(EXTRA_ADDRESS_BOOK_INDEX_TITLES)) {
                sections = extras.getStringArray(EXTRA_ADDRESS_BOOK_INDEX_TITLES);
                counts = extras.getIntArray(EXTRA_ADDRESS_BOOK_INDEX_COUNTS);
            }
        } else {
            if (extras.containsKey(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES) && extras.containsKey(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS)) {
                sections = extras.getStringArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES);
                counts = extras.getIntArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS);
            }
        }
        CustomLogger.d(TAG, "sections: " + new ArrayList<>(Arrays.asList(sections)));
        CustomLogger.d(TAG, "counts : " + new ArrayList<>(Arrays.asList(counts)));
        int colIdxId = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
        int colIdxDisplayName = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int colIdxPhoneNumber = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int colIdxPhotoUri = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
        // An empty cursor makes moveToFirst return false, so an empty map is returned.
        if (contactCursor.moveToFirst()) {

            // index of the current address book section
            int i = 0;

            do {
                long contactId = contactCursor.getLong(colIdxId);
                displayName = contactCursor.getString(colIdxDisplayName);
                Phonenumber.PhoneNumber phoneNumberObject = PhoneNumber.getPhoneNumber(contactCursor.getString(colIdxPhoneNumber));
                phoneNumber = PhoneNumber.getE164Number(phoneNumberObject);
                String photoUri = contactCursor.getString(colIdxPhotoUri);

                // Null and empty names are both stored as "".
                if (TextUtils.isEmpty(displayName)) {
                    displayName = "";
                }
                contact = new Contact();
                contact.setContactId(contactId);
                contact.setName(displayName);
                contact.setPhoneNumber(phoneNumber);
                contact.setPhotoUri(TextUtils.isEmpty(photoUri) ? "" : photoUri);
                // Once the index passes the last section title, remaining rows get "" instead of
                // failing on the array bounds.
                if (i < sections.length) {
                    contact.setLetter(sections[i]);
                } else {
                    contact.setLetter("");
                }

                // The first row for a number wins; a later row with the same E.164 number is
                // dropped. Non-mobile numbers are skipped, yet they still advance the section
                // counter below, because the counts cover every row in the cursor.
                if (PhoneNumber.isMobileNumber(phoneNumberObject) && !phoneNumberStringSet.contains(phoneNumber)) {
                    contactsMap.put(phoneNumber, contact);
                    phoneNumberStringSet.add(phoneNumber);
                }
                // move to the next section once all its rows have been read
                if (i < counts.length) {
                    // Counts are consumed in place. With sections ["A","B"] and counts [2,1], rows
                    // one and two get "A", and counts[0] reaches 0, so i becomes 1. Row three gets
                    // "B", counts[1] reaches 0, and i becomes 2. Any further row gets "".
                    counts[i]--;
                    if (counts[i] == 0)
                        i++;
                }

            } while (contactCursor.moveToNext());
        }
        // Closed once every row has been read, because the map keeps copied values and not the
        // cursor.
        contactCursor.close();
        return contactsMap;
    }

}
