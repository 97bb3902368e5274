/*
 * Collects the status codes and detail texts for the Bancomat Pay side. It holds negative
 * SDK-facing codes, positive backend codes, and a static map that turns numeric backend error
 * codes into SDK status objects carrying a code string and an Italian message. Some codes are
 * typed int and others String, even within one group, so each must be compared in its own type:
 * BPAY_CODE_OK is the text "0", while BPAY_GENERIC_ERROR is the int -9000. The map is filled once
 * in a static initializer when the class loads.
 */
package it.reply.pay.prsdk.bancomat;

import it.reply.pay.prsdk.dto.BPaySdkDtoStatus;

import java.util.HashMap;
import java.util.Map;

public class BPayStatusCodes {

    /**
     * GENERIC error code and internal errors
     */
    public static final String BPAY_CODE_OK = "0";
    public static final int BPAY_GENERIC_ERROR = -9000;
    public static final String BPAY_GENERIC_ERROR_DETAIL = "Generic error";

    /**
     * Error Code returned by Backend
     */
    public static final int BPAY_SERVER_GENERIC_ERROR = -3000;
    public static final String BPAY_SERVER_GENERIC_ERROR_DETAIL = "Server generic error";
    /**
     * An int, unlike BPAY_ERROR_INVALID_INPUT below, which is a String even though both describe
     * invalid input.
     */
    public static final int BPAY_SERVER_INVALID_INPUT = -4100;
    public static final String BPAY_SERVER_INVALID_INPUT_DETAIL = "Server invalid input";

    public static final int BPAY_EXTERNAL_SERVER_GENERIC_ERROR = -3100;
    public static final String BPAY_EXTERNAL_SERVER_GENERIC_ERROR_DETAIL = "External server generic error";

    /**
     * Error Code returned by SDK
     */
    public static final String BPAY_ERROR_INVALID_INPUT = "-4010";
    public static final String BPAY_ERROR_INVALID_INPUT_DETAIL = "Invalid input";

    public static final String BPAY_ERROR_PERMISSION_NEEDED = "-4011";
    /**
     * Detail text paired with the -4011 permission code above it.
     */
    public static final String BPAY_ERROR_PERMISSION_NEEDED_DETAIL = "Permission needed to read contatcs";

    /**
     * Register - ErrorCode
     */
    public static final int BPAY_USER_NOT_REGISTERED = -5001;
    public static final String BPAY_USER_NOT_REGISTERED_DETAIL = "User not registered";

    /**
     * GetContacts - ErrorCode
     */
    public static final String BPAY_NO_CHARITIES = "-5050";
    public static final String BPAY_NO_CHARITIES_DETAIL = "GetContacts no charities";

    public static final String BPAY_ONLY_CHARITIES = "-5051";
    public static final String BPAY_ONLY_CHARITIES_DETAIL = "GetContacts only charities";

    /**
     * CreateRequest
     */
    public static final String BPAY_CREATE_REQUEST_OK = "Success on create request";

    /**
     * ParseResponse
     */
    public static final String BPAY_PARSE_RESPONSE_OK = "Success on parse response";

    /**
     * ConfirmPayment errorCode - starts with -502
     */
    public static final String BPAY_COMPLETED_INVITATION = "-5022";
    public static final String BPAY_COMPLETED_INVITATION_DETAIL = "ConfirmPayment completed invitation";

    public static final String BPAY_CHECK_LATER = "-5021";
    public static final String BPAY_CHECK_LATER_DETAIL = "ConfirmPayment check later";

    /**
     * SWITCH P2P
     */
    public static final int BPAY_SWITCH_P2P_REQUIRED_CONFIRMATION = -5040;
    public static final String BPAY_SWITCH_P2P_REQUIRED_CONFIRMATION_DETAIL = "Switch P2P Instrument required confirmation";



    /**
     * Keyed by numeric backend error code; each value pairs an SDK code string with a message. The
     * map is public, a mutable HashMap, and holds one BPaySdkDtoStatus per key, so each lookup of
     * a key returns that same object. Example: get(6120) yields code "-5062". A key not listed,
     * such as 1234, yields null, so callers need their own fallback.
     */
    public static final Map<Integer, BPaySdkDtoStatus> bpayErrorMap;

    static {
        // Runs once at class initialization, before any code can read the map.
        bpayErrorMap = new HashMap<>();
        bpayErrorMap.put(6000, new BPaySdkDtoStatus("-5060", "Qr code non censito o scaduto"));
        bpayErrorMap.put(6110, new BPaySdkDtoStatus("-5061", "QrCode non valido"));
        bpayErrorMap.put(6120, new BPaySdkDtoStatus("-5062", "QrCode già usato"));

        bpayErrorMap.put(5020, new BPaySdkDtoStatus("-5070", "Merchant non trovato"));
        bpayErrorMap.put(5030, new BPaySdkDtoStatus("-5071", "Pagamento non trovato (Invalid Payment Info)"));
        bpayErrorMap.put(8010, new BPaySdkDtoStatus("-5076", "Error input search parameters (latitudine longitudine)"));
        bpayErrorMap.put(8020, new BPaySdkDtoStatus("-5072", "Distanza errata (raggio ricerca golocalizzazione merchant)"));

        bpayErrorMap.put(7010, new BPaySdkDtoStatus("-5080", "Il contatto non è in blacklist"));
        bpayErrorMap.put(7020, new BPaySdkDtoStatus("-5081", "Il contatto è già in blacklist"));
        bpayErrorMap.put(7030, new BPaySdkDtoStatus("-5082", "Il contatto che si vuole inserire in blacklist è disattivo o non iscritto"));
        bpayErrorMap.put(7040, new BPaySdkDtoStatus("-5083", "Contatto non valido"));

        bpayErrorMap.put(6090, new BPaySdkDtoStatus("-5090", "Richiesta di pagamento non trovata (Invalid request payment info)"));
        bpayErrorMap.put(7000, new BPaySdkDtoStatus("-5091", "Lo stato della richiesta di pagamento non è valido"));
        bpayErrorMap.put(6010, new BPaySdkDtoStatus("-5092", "Non è possibile inviare una richiesta di pagamento a se stessi"));
        bpayErrorMap.put(6020, new BPaySdkDtoStatus("-5093", "E’ presente almeno un contatto non abilitato alle richieste di denaro"));
        bpayErrorMap.put(6030, new BPaySdkDtoStatus("-5094", "E’ presente almeno un contatto che ti ha inserito in blacklist"));
        bpayErrorMap.put(6040, new BPaySdkDtoStatus("-5095", "E’ presente almeno un contatto disattivo o non iscritto"));
        bpayErrorMap.put(6050, new BPaySdkDtoStatus("-5096", "Numero di telefono beneficiario non valido"));
        bpayErrorMap.put(6070, new BPaySdkDtoStatus("-5097", "Importo non valido"));

        // Sits apart from the other contact entries above but continues their -508x code range.
        bpayErrorMap.put(7050, new BPaySdkDtoStatus("-5084", "Contatto non valorizzato"));

        // These four threshold codes map to -5023 through -5026, inside the -502x range that the
        // ConfirmPayment block reserves for -5021 and -5022.
        bpayErrorMap.put(6130, new BPaySdkDtoStatus("-5023", "Hai superato la soglia giornaliera"));
        bpayErrorMap.put(6131, new BPaySdkDtoStatus("-5024", "Hai superato la soglia mensile"));
        bpayErrorMap.put(6132, new BPaySdkDtoStatus("-5025", "Hai superato l’importo giornaliero per i tuoi servizi"));
        bpayErrorMap.put(6133, new BPaySdkDtoStatus("-5026", "Hai superato l’importo mensile per i tuoi servizi"));
    }

    /**************************************************************
     ********************   BACKEND ERROR CODES  ********************
     **************************************************************/
    public static final int BE_USER_NOT_REGISTERED = 1500;
    /**
     * Backend codes in this block are Strings while their neighbours are ints, so they must be
     * compared as text.
     */
    public static final String BE_COMPLETED_INVITATION = "3000";
    public static final String BE_CHECK_LATER = "4000";

    public static final String BE_NO_CHARITIES = "1000";
    public static final String BE_ONLY_CHARITIES = "2000";


    public static final int BE_SERVER_INVALID_INPUT = 1100;

    /**
     * Two separate backend codes, 1400 and 1300, both carry a generic-error name.
     */
    public static final int BE_SERVER_GENERIC_ERROR1 = 1400;

    public static final int BE_SERVER_GENERIC_ERROR = 1300;

    public static final int BE_EXTERNAL_SERVER_GENERIC_ERROR = 1200;

    public static final int BE_SWITCH_P2P_REQUIRED_CONFIRMATION = 1057;
}
