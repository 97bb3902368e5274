/*
 * Names of request and response fields, each decoded once from its constant and read through
 * getText. ParamStore uses that text as the JSON field name. Entries that share encoded text
 * therefore write the same field, so a later put overwrites an earlier one.
 */
package com.talvarix.model.session.params;

import static com.talvarix.der.SimpleStringDecoder.decode;

public enum ParamKey {

    /**
     * ACT and ACTION have different encoded text, so they name different fields.
     */
    ACT(decode("510B39")),
    ACTION(decode("51")),
    AUTH_TYPE(decode("511C340922")),

    CMC_ID(decode("53052E3023")),
    CRYPTO_SESSION_KEY(decode("4A")),

    DEV_DESCRIPTOR_OFFLINE(decode("540C")),
    DEV_DESCRIPTOR(decode("540D3B3D2243561A")),
    DYNAMIC_LINKING(decode("5404")),

    FINGERPRINT(decode("5618")),
    /**
     * Same encoded text as TYPE, so both keys write and read one field.
     */
    FINGERPRINT_ACTIVATION_TYPE(decode("44113D1C")),
    FINGERPRINT_AUTH(decode("56180C0C33585A1A393652345C5C2A")),
    FINGERPRINT_LIMITS(decode("561801102A59411B")),
    FINGERPRINT_LOGIN(decode("5618011620595B")),
    FINGERPRINT_TRANSACTION_RANGE(decode("4209231E22")),

    /**
     * IV and KEY_B match the names JsonResponseReader reads for getIv and getKey.
     */
    IV(decode("53")),
    KEY_B(decode("52")),
    KY(decode("5B11")),
    LIBRARY_VERSION(decode("5C1E280B34595A06")),

    MTOKEN(decode("5D3C2212225E")),
    MTOKEN_MESSAGE(decode("5D1B2A")),
    MESSAGE_PAYLOAD(decode("54")),

    OPERATION_TYPE(decode("5F1C340922")),

    PIN(decode("400123")),
    PNG_0(decode("4058")),
    PNG_1(decode("4059")),

    RESPONSE(decode("420D3E09285E460D")),

    SDS_REQUEST(decode("5E1B3F1C36")),
    SDS_OPE(decode("430C3E363755")),
    SDS_RESPONSE(decode("5E1B3F1C34")),
    SESSION_TOKEN(decode("4407261C2963501B23255C2E")),
    SIGNATURE_PARAMS(decode("43051D183551581B")),
    STATUS(decode("431C2C0D3243")),
    /**
     * Same encoded text as JsonKey.MESSAGE, so both name the same field.
     */
    MESSAGE(decode("5D0D3E0A265750")),
    STATUS_CODE(decode("431C2C0D324376073429")),

    TRANSACTION_ID(decode("441A2C17347951")),
    UID(decode("450129")),

    VALUE(decode("4609210C22")),

    OTPS(decode("5F1C3D2A")),
    TYPE(decode("44113D1C")),
    PSD2P(decode("401B294B37")),
    PDM(decode("400C20")),

    APIT(decode("5118240D")),
    INFO(decode("59062B16")),
    AUTHCODE(decode("511D3911045F510D")),
    TIMESTAMP(decode("4401201C3444540520")),
    TRX(decode("441A35")),
    NEW_FINGERPRINT(decode("561820")),
    LYL(decode("5C1121"));


    private String text;

    private ParamKey(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
