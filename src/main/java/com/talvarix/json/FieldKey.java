/*
 * Enum of JSON field names that JsonFieldReader uses to look fields up through getKey. Each
 * constant's key string is produced once, when the enum class initializes, by passing its constant
 * argument to SimpleStringDecoder.decode. If decode throws for any one argument, the whole enum
 * fails to initialize, so every lookup depends on all of them succeeding. Several constants share
 * an identical encoded argument, so distinct enum values can be built from the same input.
 */
package com.talvarix.json;

import com.talvarix.der.SimpleStringDecoder;

public enum FieldKey {

    ACT(SimpleStringDecoder.decode("510B39")),
    ACT_SHA(SimpleStringDecoder.decode("43002C182444")),
    ADESION_CODE(SimpleStringDecoder.decode("53072938235546")),
    AUTH_TOKEN(SimpleStringDecoder.decode("5151CFAD89B84F614B")),
    AUTH_TYPE(SimpleStringDecoder.decode("511C340922")),
    CHALLENGE(SimpleStringDecoder.decode("53002C152B555B0F35")),
    CHECKSUM(SimpleStringDecoder.decode("5300281A2C434005")),
    CMC_ID(SimpleStringDecoder.decode("53052E3023")),
    DYNAMIC_LINKING(SimpleStringDecoder.decode("5404")),
    EMAIL(SimpleStringDecoder.decode("55052C102B")),
    FINGERPRINT_AUTH(SimpleStringDecoder.decode("56180C0C33585A1A393652345C5C2A")),
    FINGERPRINT_LIMITS(SimpleStringDecoder.decode("561801102A59411B")),
    FINGERPRINT_LOGIN(SimpleStringDecoder.decode("5618011620595B")),
    FINGERPRINT_SESSION_TOKEN(SimpleStringDecoder.decode("4407261C2963501B23255C2E")),
    FIRST_ACCESS_PIN(SimpleStringDecoder.decode("401C")),
    KEY(SimpleStringDecoder.decode("5B0D34")),
    KY(SimpleStringDecoder.decode("5B11")),
    MPIN(SimpleStringDecoder.decode("5D182417")),
    MPIN_BIS(SimpleStringDecoder.decode("5D18")),
    NEW_TOKEN(SimpleStringDecoder.decode("5E0D3A2D285B5006")),
    OLD_MPIN(SimpleStringDecoder.decode("5F04293437595B")),
    OPERATION_TYPE(SimpleStringDecoder.decode("5F1C340922")),
    OTPL(SimpleStringDecoder.decode("5F1C3D35")),
    OTPS(SimpleStringDecoder.decode("5F1C3D2A")),
    MESSAGE_PAYLOAD(SimpleStringDecoder.decode("54")),
    PAYLOAD(SimpleStringDecoder.decode("40093415285151")),
    PIN(SimpleStringDecoder.decode("400123")),
    PNG(SimpleStringDecoder.decode("40062A")),
    SDS_RESPONSE(SimpleStringDecoder.decode("5E1B3F1C34")),
    SEED(SimpleStringDecoder.decode("430D281D")),
    SIGNATURE_METHOD(SimpleStringDecoder.decode("43012A172644401A350156345D5C20")),
    SIGNATURE_PARAMS(SimpleStringDecoder.decode("43051D183551581B")),
    TEL(SimpleStringDecoder.decode("440D21")),
    TYPE(SimpleStringDecoder.decode("44113D1C")),
    UID(SimpleStringDecoder.decode("450129")),
    VALUE(SimpleStringDecoder.decode("4609210C22")),
    TRD(SimpleStringDecoder.decode("441A29")),
    /**
     * Built from exactly the same encoded argument as FINGERPRINT_LOGIN; the two are separate enum
     * values made from identical input.
     */
    FP_LOGIN(SimpleStringDecoder.decode("5618011620595B")),
    /**
     * Built from exactly the same encoded argument as FINGERPRINT_AUTH; the two are separate enum
     * values made from identical input.
     */
    FP_AUTH(SimpleStringDecoder.decode("56180C0C33585A1A393652345C5C2A")),
    ROLLBACKABLE(SimpleStringDecoder.decode("4207211525515603312E5F25")),
    RESULT(SimpleStringDecoder.decode("420D3E0C2B44")),
    CONTENT(SimpleStringDecoder.decode("5307230D225E41")),
    PDM(SimpleStringDecoder.decode("400C20")),
    APIT(SimpleStringDecoder.decode("5118240D")),
    CTYPE(SimpleStringDecoder.decode("531C340922")),
    K(SimpleStringDecoder.decode("5B")),
    TRX(SimpleStringDecoder.decode("441A35")),
    LYL(SimpleStringDecoder.decode("5C1121")),
    SERVER_TIME(SimpleStringDecoder.decode("431C"));

    /**
     * Assigned only by the constructor and not changed anywhere else in this enum; getKey returns
     * it for JSON lookups.
     */
    private String key;

    FieldKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
