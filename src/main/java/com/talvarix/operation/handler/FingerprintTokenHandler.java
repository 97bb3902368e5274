/*
 * Issues a fingerprint-path token. The session token supplied by the caller must first pass
 * isValidSignature. A login challenge and a list of remaining challenges are then read from the
 * settings JSON kept with the context. One remaining challenge is picked at random and passed with
 * the KY hash to TokenResult.generateFingerprintToken. When a token comes back, the used challenge
 * is removed and the settings are saved again. The token and its message go into dest, and JSON,
 * missing-input and token errors are rethrown as ServiceException with their own error codes.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.FingerprintKeys;
import com.talvarix.fingerprint3.FingerprintUtils;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.token.TokenException;
import com.talvarix.token.TokenResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

class FingerprintTokenHandler
    extends BaseHandler {

  @Override
  protected void prepare(JsonSource source, ParamContainer dest, ContextWrapper context) throws
      ServiceException {
    logEntry(this.getClass().getSimpleName(), startEvent);

    try {

      String fingerprintSessionToken = (String) source.getRequired(
          FieldKey.FINGERPRINT_SESSION_TOKEN);
      // The signature check runs before any settings are read, so a rejected session token leaves
      // the stored challenges untouched.
      if (!isValidSignature(fingerprintSessionToken, context)) {
        throw new ServiceException(ErrorCode.KO_FP_TOKEN,
                                   SimpleStringDecoder.decode(""));
      }

      JSONObject settings = FingerprintUtils.loadSettingsFromContext(context);
      // If either entry is absent, fingerprint is not active. An empty challenge list below
      // instead means login is required, because the last challenge has been used up.
      if (!settings.has(FingerprintKeys.LOGIN_CHALLENGE_KEY)
          ||
          !settings.has(FingerprintKeys.REMAINING_KEY)) {
        throw new ServiceException(ErrorCode.KO_FP_NOT_ACTIVE_ERROR,
                                   ErrorCode.KO_FP_NOT_ACTIVE_ERROR.getMessage());
      }

      String loginChallenge = settings.getString(FingerprintKeys.LOGIN_CHALLENGE_KEY);
      String challenges = settings
                              .getString(FingerprintKeys.REMAINING_KEY);
      // KY is required even when the settings are valid; a missing value raises
      // JsonMissingException, which becomes KO_INPUT_VAL.
      String hash = (String) source.getRequired(FieldKey.KY);

      // A login challenge that is present but empty is treated the same as an absent one, so
      // fingerprint is reported as not active.
      if (loginChallenge == null || loginChallenge.equalsIgnoreCase("")) {
        throw new ServiceException(ErrorCode.KO_FP_NOT_ACTIVE_ERROR,
                                   ErrorCode.KO_FP_NOT_ACTIVE_ERROR.getMessage());
      }

      if (challenges == null || challenges.equalsIgnoreCase("")) {
        throw new ServiceException(ErrorCode.KO_LOGIN_REQUIRED,
                                   ErrorCode.KO_LOGIN_REQUIRED.getMessage());
      }

      // The list written back below uses Arrays.toString, e.g. "[4, 9]", so parseIntArray must
      // accept that form on the next call. pos indexes ch, so randomInRange has to return a value
      // from 0 to ch.length - 1; with a single stored challenge pos is 0.
      int[] ch = parseIntArray(challenges);
      int pos = randomInRange(0, ch.length - 1);

      TokenResult token = TokenResult.generateFingerprintToken(loginChallenge, ch[pos], hash);
      String messageToken = token.getMessageToken();
      String tkn = "";
      // A null token yields an empty MTOKEN and skips the save, so the challenge list stays as it
      // was while the message token is still returned.
      if (token.getToken() == null) {
        tkn = "";
      } else {
        tkn = token.getToken();
        // drop the challenge just used from the stored list
        if (ch.length == 1) {
          // The last challenge leaves an empty string rather than "[]", which the check above
          // reads as login required.
          settings.put(FingerprintKeys.REMAINING_KEY, "");
        } else {
          int[] newChallenges = removeAt(pos, ch);
          settings.put(FingerprintKeys.REMAINING_KEY,
                       Arrays.toString(newChallenges));
        }

        // Saving only inside this branch means a challenge is consumed only when a token was
        // actually produced.
        FingerprintUtils.saveSettingsToContext(context, settings);
      }

      dest.put(ParamKey.MTOKEN, tkn);
      dest.put(ParamKey.MTOKEN_MESSAGE, messageToken);

    } catch (JSONException e) {
      throw new ServiceException(ErrorCode.KO_JSON_PARSER,
                                 SimpleStringDecoder.decode(
                                     "751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546"));
    } catch (JsonMissingException e) {
      throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
    } catch (TokenException tokenException) {
      throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, tokenException.getMessage());
    }
  }
}
