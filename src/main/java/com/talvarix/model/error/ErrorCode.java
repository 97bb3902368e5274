/*
 * Error constants, each pairing a negative numeric code with a message string. The codes fall in
 * thousand ranges from -1000 to -7000, and no two constants share a code. Some messages are
 * decoded at class initialization and others are empty strings. fromCode turns a number received
 * elsewhere back into a constant, and getCode and getMessage expose the pair.
 */
package com.talvarix.model.error;

import com.talvarix.der.SimpleStringDecoder;

public enum ErrorCode {

    KO_JSON_PARSER(-1000,SimpleStringDecoder.decode("751A3F1635104509223F5A2E521337550D5226265224023F356843505A534844575256112F2000175405370618530D")),
    KO_EKEY(-1010, SimpleStringDecoder.decode("601A221B2B55581B70285623474A3444074933630628066B272D43434B530153^4f25E27210A")),
    /**
     * Empty message: getMessage returns "" rather than null for this constant and for every other
     * constant declared with "".
     */
    KO_READING_ERROR(-1020,""),
    KO_NOT_ACTIVE_ERROR(-2001,SimpleStringDecoder.decode("640028592B59571A313E4A60584637444E413D3101344329316850565A485740555256")),
    KO_FP_NOT_ACTIVE_ERROR(-2002,SimpleStringDecoder.decode("7601231E2242451A39224760584637444E413D31013443293168545B4F434D4445")),

    KO_MPIN_NOT_VALID(-5001,""),
    KO_LOGIN_REQUIRED(-5002,SimpleStringDecoder.decode("7C072A102910470D21395A325057")),
    KO_MPIN_MISMATCH(-5003,""),

    KO_LOGIN_WITH_PIN_REQUIRED(-5004,SimpleStringDecoder.decode("7C072A1029104201242413305C5D64420B56212A002507")),

    KO_GENERIC_ERROR(-6000,""),

    KO_INPUT_VAL(-6001,SimpleStringDecoder.decode("79063D0C33104509222D5E25415636100048206304210F2230")),

    KO_FP_TOKEN(-6003,""),

    KO_EXPIRED(-6004,SimpleStringDecoder.decode("6401201C28454148262D5F3550132C511D07313B0229112E30")),

    KO_SILENTLOGIN(-6005,SimpleStringDecoder.decode("51182459335F5E0D3E6C5638455A36550A")),

    KO_MTOKEN_GENERIC_ERROR(-6006, SimpleStringDecoder.decode("770D231C35595648353E412F471323550042262206290D2C7425455A45444F")),

    KO_SERVER(-7000,SimpleStringDecoder.decode("630D3F0F2242181B3928566045412B5202423930"));

    /**
     * Unique across constants, checked one by one, which is what lets fromCode map each number
     * back to exactly one constant.
     */
    private int code;

    private String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Maps a number back to its constant with an explicit switch, so a new constant also needs a
     * case here. Every current constant has one, so fromCode(c.getCode()) returns c for each.
     * Unknown values fall back to KO_GENERIC_ERROR; for example fromCode(-6002) returns
     * KO_GENERIC_ERROR, whose code is -6000.
     */
    public static ErrorCode fromCode(int code) {

        ErrorCode result;

        switch (code) {

            case -7000:
                result = KO_SERVER;
                break;

            case -1000:
                result = KO_JSON_PARSER;
                break;

            case -1010:
                result = KO_EKEY;
                break;

            case -1020:
                result = KO_READING_ERROR;
                break;

            case -5001:
                result = KO_MPIN_NOT_VALID;
                break;

            case -5002:
                result = KO_LOGIN_REQUIRED;
                break;

            case -5003:
                result = KO_MPIN_MISMATCH;
                break;

            case -5004:
                result = KO_LOGIN_WITH_PIN_REQUIRED;
                break;

            case -6000:
                result = KO_GENERIC_ERROR;
                break;

            case -6001:
                result = KO_INPUT_VAL;
                break;

            case -6003:
                result = KO_FP_TOKEN;
                break;

            case -6004:
                result = KO_EXPIRED;
                break;

            case -6005:
                result = KO_SILENTLOGIN;
                break;

            case -6006:
                result = KO_MTOKEN_GENERIC_ERROR;
                break;

            case -2001:
                result = KO_NOT_ACTIVE_ERROR;
                break;

            case -2002:
                result = KO_FP_NOT_ACTIVE_ERROR;
                break;

            // Because -6000 also maps here, the returned constant alone cannot show whether the
            // input was an unknown code or a genuine -6000.
            default:
                result = KO_GENERIC_ERROR;
                break;
        }

        return result;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
