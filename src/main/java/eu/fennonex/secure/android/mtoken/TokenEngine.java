package eu.fennonex.secure.android.mtoken;

import eu.fennonex.crypto.BlowfishCipher;
import eu.fennonex.secure.android.codec.HashUtil;
import eu.fennonex.secure.android.mtoken.support.Token;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TokenEngine implements Serializable {

    // serialVersionUID
    private static final long serialVersionUID = -3620849295212621975L;

    // soglie calcolate dall'ultima generazione PSD2 con codice valido
    private static int warnThreshold;

    private static int maxCount;

    // valore segnaposto della chiave
    private final static byte[] keyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * creo un token di firma per il servizio PSD2
     * 
     * METODO DI GENERAZIONE PRINCIPALE, CHE CHIAMA buildPsd2Token, ED IN CASO DI ECCEZIONE RITORNA UN TOKEN CON IL MESSAGGIO
     * D'ERRORE
     * 
     * @param token
     *            token in ingresso
     * @param auth
     *            AUTHORIZATION
     * @param type
     *            cifra di controllo dell'AUTHORIZATION
     * @param encryptedCode
     *            codice criptato
     * @param encryptedSalt
     *            salt criptato
     * @param tokenCounter
     *            contatore del token
     * @param additionalData
     *            AGGIUNTIVI
     * @param creationDate
     *            data usata nel token, se null viene usata l'ora corrente
     * @param tokenRule
     *            regole per il token
     * 
     * @return Token messageToken, token
     */

    public final static Token generatePsd2Token(final String token, final String auth, final String type, final String encryptedCode,
	    final String encryptedSalt, final Integer tokenCounter, final String additionalData, final Date creationDate, final Integer tokenRule) {
	try {
	    return buildPsd2Token(token, auth, type, encryptedCode, encryptedSalt, tokenCounter, additionalData, creationDate, tokenRule);
	} catch (final Exception e) {
	    final Token gen = new Token();
	    gen.setToken(null);
	    gen.setMessageToken(eu.fennonex.secure.android.mtoken.support.ErrorCode.ERRO9999.name() + "(" + e.getMessage() + ")");
	    return gen;
	}
    }

    /**
     * @param mpin
     * @param userCode
     * @param msalt
     * @param tokenCounter
     * @param additionalData
     * @param tokenRule
     * @param creationDate
     * @param withTime
     * 
     * @return token
     */
    public final static Token generateToken(final String mpin, final String userCode, final String msalt, final Integer tokenCounter,
	    final String additionalData, final Integer tokenRule, final Date creationDate, final boolean withTime) {
	try {
	    return buildToken(mpin, userCode, msalt, tokenCounter.intValue(), additionalData, tokenRule, creationDate, withTime);
	} catch (final Exception e) {
	    final Token gen = new Token();
	    gen.setToken(null);
	    gen.setMessageToken(eu.fennonex.secure.android.mtoken.support.ErrorCode.ERRO9999.name() + "(" + e.getMessage() + ")");
	    return gen;
	}
    }

    /**
     * generatore di token PSD2 PRIVATO
     * 
     * @param token
     *            token in ingresso
     * @param auth
     *            AUTHORIZATION, completato con zeri a sinistra fino a 10 cifre
     * @param type
     *            cifra di controllo dell'AUTHORIZATION
     * @param encryptedCode
     *            codice criptato
     * @param encryptedSalt
     *            salt criptato
     * @param tokenCounter
     *            contatore del token
     * @param additionalData
     *            AGGIUNTIVI
     * @param creationDate
     *            data usata nel token, se null viene usata l'ora corrente
     * @param tokenRule
     *            regole per il token
     * @return Token messageToken, token
     */
    private static final Token buildPsd2Token(final String token, final String auth, final String type, final String encryptedCode,
	    final String encryptedSalt, Integer tokenCounter, final String additionalData, final Date creationDate,
	    final Integer tokenRule) {
	try {
	    String auxMessage = "";
	    final StringBuffer phFinal = new StringBuffer();
	    for (int i = auth.length(); i < 10; i++) {
		phFinal.append('0');
	    }
	    final String authorization = new String(phFinal) + auth;
	    String realCode = "";
	    String msalt = "";
	    final boolean clientControl = isValidCheckDigit(authorization, Integer.parseInt(type));
	    if (!clientControl) {
		auxMessage = eu.fennonex.secure.android.mtoken.support.ErrorCode.WARN0002.name();
		realCode = "f2012094bbf1d3c9524340c";
		msalt = "951";
		if ((warnThreshold != 0) && (maxCount != 0)) {

		    if (tokenCounter.intValue() >= maxCount) {
			final Token gen = new Token();
			gen.setToken(null);
			gen.setMessageToken(eu.fennonex.secure.android.mtoken.support.ErrorCode.ERRO0001.name());
			return gen;
		    }
		    if (tokenCounter.intValue() >= warnThreshold) {
			auxMessage = eu.fennonex.secure.android.mtoken.support.ErrorCode.WARN0003.name();
		    }
		}
	    } else {
		realCode = decryptCode(encryptedCode, authorization);
		String key = decryptSalted(encryptedSalt, authorization);
		final int temp = key.length();
		warnThreshold = (temp / 4);
		maxCount = ((temp - 3) / 3);
		if (tokenCounter.intValue() >= maxCount) {
		    final Token gen = new Token();
		    gen.setToken(null);
		    gen.setMessageToken(eu.fennonex.secure.android.mtoken.support.ErrorCode.ERRO0001.name());
		    return gen;
		}
		if (tokenCounter.intValue() >= warnThreshold) {
		    auxMessage = eu.fennonex.secure.android.mtoken.support.ErrorCode.WARN0001.name();
		}
		try {
		    tokenCounter = tokenCounter.intValue() + 1;
		    msalt = chunkAt(key, tokenCounter.intValue()); // CHALLENGE
		} catch (final Exception e) {
		    final Token gen = new Token();
		    gen.setToken("");
		    gen.setMessageToken(eu.fennonex.secure.android.mtoken.support.ErrorCode.ERRO9999.name() + "(" + e.getMessage() + ")");
		    return gen;
		}
	    }
	    final String[] dateUtils = timeParts(creationDate);
	    final String msec = dateUtils[0];
	    final String tm = dateUtils[1];
	    auxMessage += "##" + msec;
	    final String buf = realCode + msalt + authorization + additionalData + token + (tm);
	    final String hh = normalizeDigits(obfuscateText(buf));
	    String sField = Integer.toString(tokenCounter.intValue());
	    if (sField.length() < 2) {
		sField = padLeft(sField, 2, '0');
	    }
	    final int add = Integer.parseInt(sField.charAt(0) + "");
	    final Token gen = new Token();
	    // il token e' composto da parti dell'hash e dalle cifre del contatore
	    final String generated = (hh.substring(0, 3) + Integer.toString(add) + hh.substring(4, 6) + sField.charAt(1) + hh.charAt(7));
	    gen.setToken(adjustCheckChar(tokenRule.intValue(), generated, 0));
	    gen.setMessageToken(auxMessage);
	    return gen;
	} catch (final Exception e) {
	    final Token gen = new Token();
	    gen.setToken("");
	    gen.setMessageToken(eu.fennonex.secure.android.mtoken.support.ErrorCode.ERRO9999.name() + "(" + e.getMessage() + ")");
	    return gen;
	}
    }

    /**
     * calcola l'hash del testo codificato in UTF-8 e lo ritorna come stringa
     * 
     * @param text
     * @return new String(HashUtil.sha1(text.getBytes("UTF-8")));
     * @throws UnsupportedEncodingException
     */
    private final static String obfuscateText(final String text) throws UnsupportedEncodingException {
	return new String(HashUtil.sha1(text.getBytes("UTF-8")));
    }

    /**
     * 
     * creo un token dato un buffer di testo, ritorno un errore in Token.messageToken, token
     * 
     * @param mpin_encrypted_s
     *            mpin criptato
     * @param cif
     *            codice usato per la decriptazione e nel calcolo del token
     * @param msalt_encrypted_s
     *            salt criptato
     * @param tokenCounter
     *            contatore del token
     * @param addData
     *            Dati aggiuntivi
     * @param tokenRule
     *            regole per il token
     * @param creationDate
     *            data usata nel token, se null viene usata l'ora corrente
     * @param withTime
     *            se true l'ora viene inclusa nel calcolo dell'hash
     * @return token
     */
    private final static Token buildToken(final String mpin_encrypted_s, final String cif, final String msalt_encrypted_s, final int tokenCounter,
	    final String addData, final Integer tokenRule, final Date creationDate, final boolean withTime) {
	// ora formattata HHmm
	final String tm = formatTimeHHmm(creationDate);
	final String mpin = decryptCode(mpin_encrypted_s, cif);
	final String salt = decryptSalted(msalt_encrypted_s, cif);
	final int temp = salt.length();
	final int counterMax = temp / 4;
	if (tokenCounter >= ((temp - 3) / 3)) {
	    final Token gen = new Token();
	    gen.setToken(null);
	    gen.setMessageToken(eu.fennonex.secure.android.mtoken.support.ErrorCode.ERRO0001.name());
	    return gen;
	}
	final String auxMessage = (tokenCounter >= counterMax) ? eu.fennonex.secure.android.mtoken.support.ErrorCode.WARN0001.name() : "";
	final String challenge = chunkAt(salt, tokenCounter + 1);
	final String hh = normalizeDigits(hashPayload(mpin, challenge, cif, addData, tm, withTime));
	String sField = Integer.toString(tokenCounter + 1);
	if (sField.length() < 2) {
	    sField = padLeft(sField, 2, '0');
	}
	final int add = Integer.parseInt(sField.charAt(0) + "");
	int a = 8;
	switch (tokenRule.intValue()) {
	case 1:
	    a = add + 4;
	    break;
	case 2:
	case 3:
	case 4:
	    break;
	default:
	    a = add;
	}
	final String generated = (hh.substring(0, 3) + Integer.toString(a) + hh.substring(4, 6) + sField.charAt(1) + hh.charAt(7));
	final Token gen = new Token();
	gen.setToken(generated);
	gen.setMessageToken(auxMessage);
	return gen;
    }

    /**
     * a partire dal counter mi costruisco il challenge
     * 
     * @param salt
     *            stringa composta da blocchi di 3 caratteri
     * @param count
     *            indice (a partire da 1) del blocco di 3 caratteri da estrarre
     * @return challenge
     */
    private final static String chunkAt(final String salt, final int count) {
	final int phFin = count * 3;
	final int phIn = phFin - 3;
	String challenge;
	try {
	    challenge = salt.substring(phIn, phFin);
	} catch (final Exception e) {
	    throw new IllegalArgumentException("Exception during the generation process.");
	}
	return challenge;
    }

    /**
     * concatena mpin, dati aggiuntivi (o "*??*" se vuoti), cif, challenge ed eventualmente l'ora, e ne calcola l'hash
     * 
     * @param mpin
     * @param challenge
     * @param cif
     * @param adddata
     * @param tm
     * @param withTime
     * @return hash in forma di stringa
     */
    private final static String hashPayload(final String mpin, final String challenge, final String cif, final String adddata,
	    final String tm, final boolean withTime) {
	String buf = "";
	if (adddata.equals("")) {
	    buf = withTime ? (mpin + "*??*" + cif + challenge + tm) : (mpin + "*??*" + cif + challenge);

	} else {
	    buf = withTime ? (mpin + adddata + cif + challenge + tm) : (mpin + adddata + cif + challenge);
	}
	// array di bytes con codifica UTF-8
	try {
	    final byte[] bb = buf.getBytes("UTF-8");
	    return new String(HashUtil.sha1(bb));
	} catch (final Exception e) {
	    throw new IllegalArgumentException("Exception during the generation process.");
	}
    }

    /**
     * estrae le prime 8 cifre della stringa, scartando gli altri caratteri, e completa con zeri se ne trova meno
     * 
     * @param hash
     * @return cifre estratte
     */
    private final static String normalizeDigits(final String hash) {
	String hh = "";
	int count = 0;
	int i = 0;
	try {
	    while ((i < hash.length()) && (count < 8)) {
		final int hy = i + 1;
		try {
		    final int v = Integer.parseInt(hash.substring(i, hy));
		    count++;
		    hh = hh + v;
		} catch (final NumberFormatException e) {
		    // carattere non numerico: viene scartato
		}
		i = hy;
	    }

	    if (hh.length() < 8) {
		int cnt = hh.length();
		while (cnt < 8) {
		    hh = hh + "0";
		    cnt++;
		}
	    }
	} catch (final Exception e) {
	    throw new IllegalArgumentException("Exception during the generation process.");
	}
	return hh;
    }

    /**
     * Pads a String `s` with `c` characters to the left until it has `n` characters.
     * 
     * @param s
     * @param n
     * @param c
     * @return stringa completata a sinistra
     */
    private final static String padLeft(final String s, final int n, final char c) {
	String str = s;
	if (isEmpty(str)) {
	    return str;
	}
	if (str.length() >= n) {
	    return str;
	}
	final StringBuilder sb = new StringBuilder(n);
	for (int i = str.length(); i < n; i++) {
	    sb.append(c);
	}
	str = sb.append(str).toString();
	return str;
    }

    /**
     * @return isEmpy Checks if a String is empty ("") or null.
     * @param str
     */
    private final static boolean isEmpty(final String str) {
	return ((str == null) || (str.length() == 0));
    }

    /**
     * decripto e ritorno un codice, null ritornato in caso di errori
     * 
     * @param buf_string
     *            stringa esadecimale criptata
     * @param chunk
     *            codice usato per comporre la chiave di decifrazione
     * @return codice decriptato, null in caso di errore
     */
    private static String decryptCode(final String buf_string, final String chunk) {
	final String keySuffix = "192805";
	final String keyText = chunk + keySuffix;

	String decrypted = null;
	try {
	    final BlowfishCipher bf = new BlowfishCipher();
	    decrypted = new String(bf.process(hexToBytes(buf_string), keyText.getBytes("UTF8"), BlowfishCipher.CBC, keyBytes));

	} catch (final Exception e) {

	}

	return decrypted;
    }

    /**
     * decripto e ritorno il salt, null ritornato in caso di errori
     * 
     * @param buf_string
     *            stringa esadecimale criptata
     * @param chunk
     *            codice usato per comporre la chiave di decifrazione
     * @return decrypted
     */
    private final static String decryptSalted(final String buf_string, final String chunk) {
	final String keySuffix = "192805";
	final String keyText = chunk + keySuffix;

	String decrypted = null;
	try {
	    final BlowfishCipher bf = new BlowfishCipher();
	    decrypted = new String(bf.process(hexToBytes(buf_string), keyText.getBytes("UTF8"), BlowfishCipher.CBC, keyBytes));

	} catch (final Exception e) {

	}

	return decrypted;
    }

    /**
     * converte una stringa esadecimale in array di bytes
     * 
     * @param buf_string
     * @return bytes
     */
    private final static byte[] hexToBytes(final String buf_string) {
	final byte[] bts = new byte[buf_string.length() / 2];
	int i = 0;
	int j = 0;
	while (i < bts.length) {
	    final int k = j + 2;
	    bts[i] = (byte) Integer.parseInt(buf_string.substring(j, k), 16);
	    j = k;
	    i++;
	}

	return bts;
    }

    /**
     * ritorna un array di stringhe contenente il time in millisecondi (solo se la data non e' passata) e l'ora formattata HHmm
     * 
     * @param creationDate
     * @return msubA
     */
    private final static String[] timeParts(final Date creationDate) {
	// tm message token
	String tm;
	final String[] msubA = new String[2];

	// date creation format
	final SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");

	if (creationDate == null) {
	    // UTC
	    final Calendar cal = Calendar.getInstance(); // millisecond
	    final long now = cal.getTimeInMillis();
	    final long local = now - (cal.getTimeZone().getOffset(now));

	    // e lo formatto nel nuovo date format
	    tm = dateFormat.format(local);
	    msubA[0] = String.valueOf(now);
	} else {
	    tm = dateFormat.format(creationDate);
	}

	msubA[1] = tm;
	return msubA;
    }

    /**
     * ritorna in formato orario stringa e lo formatta in base alla chiamata
     * 
     * @param creationDate
     *            data cui fare rifermento per la formattazione del'ora
     * @return stringa che rappresenta l'ora utilizzata per il sync del token
     */
    private final static String formatTimeHHmm(final Date creationDate) {
	final SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");
	Date creation = creationDate;
	if (creation == null) {
	    final Calendar cal = Calendar.getInstance();
	    Date currentDateTime = cal.getTime();
	    final TimeZone tz = TimeZone.getDefault();
	    currentDateTime = new Date(currentDateTime.getTime() - tz.getRawOffset());
	    // if we are now in DST, back off by the delta. Note that we are
	    // checking the GMT time
	    if (tz.inDaylightTime(currentDateTime)) {
		final Date aux = new Date(currentDateTime.getTime() - tz.getDSTSavings());
		if (tz.inDaylightTime(aux)) {
		    currentDateTime = aux;
		}
	    }

	    creation = currentDateTime;
	}
	return dateFormat.format(creation.getTime());
    }

    /**
     * calcola la cifra di controllo delle prime 10 cifre del codice con pesi alternati 1 e 3 e la confronta con checkDigit
     * 
     * @param code
     *            stringa di almeno 10 cifre su cui calcolare la cifra di controllo
     * @param checkDigit
     *            cifra di controllo attesa
     * @return true se la cifra di controllo coincide
     * @throws Exception
     */
    public final static boolean isValidCheckDigit(final String code, final int checkDigit) throws Exception {
	int countDigit = 0;
	final StringBuffer cc = new StringBuffer(code);
	int mm = 1;
	for (int i = 0; i < 10; i++) {
	    final int aux = Integer.parseInt("" + cc.charAt(i)) * mm;
	    countDigit += aux;
	    if (mm == 1) {
		mm = 3;
	    } else {
		mm = 1;
	    }

	}
	int n = (10 - (countDigit % 10));
	if (n == 10) {
	    n = 0;
	}

	return (n == checkDigit) ? true : false;
    }

    private final static String adjustCheckChar(final int tokenRule, final String generated, final int offset) {
	if ((tokenRule == 0) && (offset == 0)) {
	    return generated; // Nessun adattamento
	}

	final char[] chars = generated.toCharArray();
	if (tokenRule == 2) {
	    chars[3] = '8';
	    return String.valueOf(chars);
	}

	int adjust = Integer.parseInt(chars[3] + "");
	if (offset == 1) {
	    adjust = adjust % 4;
	}

	switch (tokenRule) {
	case 0:
	    chars[3] = Character.forDigit(adjust, 10);
	    return String.valueOf(chars);
	case 1: // Incremento di 4
	    adjust += 4;
	    chars[3] = Character.forDigit(adjust, 10);
	    return String.valueOf(chars);
	default:
	    return generated; // Nessun adattamento
	}
    }
}
