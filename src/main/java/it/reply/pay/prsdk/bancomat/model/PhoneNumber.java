package it.reply.pay.prsdk.bancomat.model;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Phone number helpers over libphonenumber. Numbers without a country prefix are read as Italian.
 * A text that is no phone number gives null, and null is never a mobile number.
 */
public class PhoneNumber {
    private static final String DEFAULT_REGION = "IT";

    public static Phonenumber.PhoneNumber getPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        try {
            return PhoneNumberUtil.getInstance().parse(number, DEFAULT_REGION);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public static String getE164Number(Phonenumber.PhoneNumber phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public static boolean isMobileNumber(Phonenumber.PhoneNumber phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }
        PhoneNumberUtil.PhoneNumberType type = PhoneNumberUtil.getInstance().getNumberType(phoneNumber);
        return type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
    }
}
