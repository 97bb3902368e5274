package it.reply.pay.prsdk.samsungpay;

/**
 * It is a utils object with:
 * - useful constant for devices and card status
 * - tools to convert device types, card statuses, card types and tokenization providers into standard strings
 */
public class SamsungPayInfoUtility {
	//Samsung Pay devices type
	public static final String SPAY_INFO_UTILS_DEVICE_TYPE_PHONE = "phone";
	public static final String SPAY_INFO_UTILS_DEVICE_TYPE_GEAR = "gear";
	public static final String SPAY_INFO_UTILS_DEVICE_TYPE_UNKNOWN = "unknown";

	//Samsung  Pay card status
	public static final String SPAY_INFO_UTILS_CARD_STATUS_ACTIVE = "active";
	public static final String SPAY_INFO_UTILS_CARD_STATUS_ACTIVABLE = "activable";
	public static final String SPAY_INFO_UTILS_CARD_STATUS_SUSPENDED = "suspended";
	public static final String SPAY_INFO_UTILS_CARD_STATUS_WAITING = "waiting";

	//private cards types and tokenization provider returned from server
	private static final String FROM_SERVER_CARD_TYPE_CREDIT = "card_type_credit";
	private static final String FROM_SERVER_CARD_TYPE_CREDIT_DEBIT = "card_type_credit_debit";
	private static final String FROM_SERVER_CARD_TYPE_DEBIT = "card_type_debit";
	private static final String FROM_SERVER_CARD_TYPE_GIFT = "card_type_gift";
	private static final String FROM_SERVER_CARD_TYPE_LOYALTY = "card_type_loyalty";
	private static final String FROM_SERVER_CARD_TYPE_TRANSIT = "card_type_transit";
	private static final String FROM_SERVER_TOKENIZATION_PROVIDER_AMEX = "provider_amex";
	private static final String FROM_SERVER_TOKENIZATION_PROVIDER_DISCOVER = "provider_discover";
	private static final String FROM_SERVER_TOKENIZATION_PROVIDER_GIFT = "provider_gift";
	private static final String FROM_SERVER_TOKENIZATION_PROVIDER_GEMALTO = "provider_gemalto";
	private static final String FROM_SERVER_TOKENIZATION_PROVIDER_LOYALTY = "provider_loyalty";
	private static final String FROM_SERVER_TOKENIZATION_PROVIDER_MASTERCARD = "provider_mastercard";
	private static final String FROM_SERVER_TOKENIZATION_PROVIDER_PLCC = "provider_plcc";
	private static final String FROM_SERVER_TOKENIZATION_PROVIDER_VISA = "provider_visa";

	/**
	 * It allows to retrieve device type in the correct format. Only Phone and Gear are supported currently as device
	 *
	 * @param deviceToFix original device type from Samsung Pay
	 * @return corrected string usable from utils constant
	 */
	public static String getDeviceType(String deviceToFix) {
		// Matching is exact and case-sensitive, unlike the card type and provider methods, so
		// "PHONE" maps to unknown. A null argument throws NullPointerException.
		switch (deviceToFix) {
			case "phone":
				return SamsungPayInfoUtility.SPAY_INFO_UTILS_DEVICE_TYPE_PHONE;
			case "gear":
				return SamsungPayInfoUtility.SPAY_INFO_UTILS_DEVICE_TYPE_GEAR;
		}
		return SPAY_INFO_UTILS_DEVICE_TYPE_UNKNOWN;
	}

	/**
	 * It is a convenience method to determinate the status of a card's display status. Returns a standard
	 * string representing the status.
	 *
	 * @param description card's status returned from samsung Pay
	 * @return a string with the description of the card's status
	 */
	static String getCardStatus(String description) {
		// Expired and disposed cards are reported as active, with no separate status. A null
		// argument throws NullPointerException from the switch.
		switch (description) {
			case "ACTIVE":
			case "EXPIRED":
			case "DISPOSED":
				return SPAY_INFO_UTILS_CARD_STATUS_ACTIVE;

			case "SUSPENDED":
				return SPAY_INFO_UTILS_CARD_STATUS_SUSPENDED;

			case "ENROLLED":
			case "PENDING_PROVISION":
				return SPAY_INFO_UTILS_CARD_STATUS_WAITING;

			default:
				//Any other state means the card can be activated
				return SPAY_INFO_UTILS_CARD_STATUS_ACTIVABLE;
		}
	}

	/**
	 * This method will be used to standardize the output of the card type coming from server.
	 * if a card type is not known null will be returned
	 *
	 * @param cardTypeToCheck string for the card type
	 * @return a formatted string
	 */
	public static String getSamsungPayCardType(String cardTypeToCheck) {
		// Input is lower-cased first, so "CARD_TYPE_DEBIT" also matches. A null argument throws
		// NullPointerException. The combined credit/debit type maps to "PAYMENT".
		switch (cardTypeToCheck.toLowerCase()) {
			case FROM_SERVER_CARD_TYPE_CREDIT:
				return "CREDIT";
			case FROM_SERVER_CARD_TYPE_CREDIT_DEBIT:
				return "PAYMENT";
			case FROM_SERVER_CARD_TYPE_DEBIT:
				return "DEBIT";
			case FROM_SERVER_CARD_TYPE_GIFT:
				return "GIFT";
			case FROM_SERVER_CARD_TYPE_LOYALTY:
				return "LOYALTY";
			case FROM_SERVER_CARD_TYPE_TRANSIT:
				return "TRANSIT";
		}
		// Unknown types return null, not a default string, so callers must check for it.
		return null;
	}

	/**
	 * This method will be used to standardize the output of the tokenization provider coming from server.
	 * if a provider is not known null will be returned
	 *
	 * @param providerToCheck string for asked provider
	 * @return a formatted string
	 */
	public static String getSamsungPayTokenizationProvider(String providerToCheck) {

		// Uses the same lower-casing and null behaviour as getSamsungPayCardType. Each known
		// provider maps to a two-letter code, e.g. "provider_visa" gives "VI".
		switch (providerToCheck.toLowerCase()) {
			case FROM_SERVER_TOKENIZATION_PROVIDER_AMEX:
				return "AX";
			case FROM_SERVER_TOKENIZATION_PROVIDER_DISCOVER:
				return "DS";
			case FROM_SERVER_TOKENIZATION_PROVIDER_GIFT:
				return "GI";
			case FROM_SERVER_TOKENIZATION_PROVIDER_GEMALTO:
				return "GT";
			case FROM_SERVER_TOKENIZATION_PROVIDER_LOYALTY:
				return "LO";
			case FROM_SERVER_TOKENIZATION_PROVIDER_MASTERCARD:
				return "MC";
			case FROM_SERVER_TOKENIZATION_PROVIDER_PLCC:
				return "PL";
			case FROM_SERVER_TOKENIZATION_PROVIDER_VISA:
				return "VI";
		}
		return null;
	}

}
