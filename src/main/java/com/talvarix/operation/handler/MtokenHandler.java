/*
 * Produces an mPIN-based token. It takes the mPIN, the KY hash and an optional server time from
 * the request. It also reads checksum, seed, challenges and counter from SecureStorage. These go
 * to TokenResult.generateToken together with the device security level. A usable server time
 * becomes the clock for generation; without one, and with automatic device time off, a notice is
 * appended to the returned message. After a token is produced the counter is incremented and
 * written back, so the next call starts from the new value.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.device.DeviceInfo;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.token.TokenException;
import com.talvarix.token.TokenResult;
import com.talvarix.security.mpin.MpinMismatchException;
import com.talvarix.security.mpin.MpinNotValidException;
import com.talvarix.security.mpin.MpinValue;

import java.util.Date;

class MtokenHandler
    extends BaseHandler {
  /**
   * Text appended to the message token when neither a usable server time nor automatic device time
   * is available.
   */
  private static final String noTimeMessage = SimpleStringDecoder.decode(
      "6421003C77000559");

  @Override
  protected void prepare(JsonSource source, ParamContainer dest, ContextWrapper context) throws
      ServiceException {
    logEntry(this.getClass().getSimpleName(), startEvent);
    // Reassigned before each integer parse, so the NumberFormatException handler reports which
    // stored value failed to parse.
    String parseErrorMessage = "";

    try {
      String mpin = (String) source.getRequired(FieldKey.MPIN_BIS);
      String hash = (String) source.getRequired(FieldKey.KY);
      String serverTime = (String) source.getOptional(FieldKey.SERVER_TIME, false);

      Date autoTime = null;
      // Only values of at least 13 characters are tried, so e.g. "1234567890" (10 characters) is
      // skipped and autoTime stays null. A non-numeric value is also dropped without failing the
      // request.
      if (serverTime != null && !serverTime.equalsIgnoreCase("") && serverTime.length() >= 13) {
        try {
          long timeInMillis = Long.parseLong(serverTime);
          // The parsed value passes through toUtc before becoming the Date given to generateToken.
          autoTime = new Date(toUtc(timeInMillis));
        } catch (NumberFormatException nfe) {
          autoTime = null;
        }
      }

      SecureStorage storage = new SecureStorage(context);
      String checksum = storage.readSetting(StorageKey.CHECKSUM);
      String seed = storage.readSetting(StorageKey.SEED);
      String challenges = storage.readSetting(StorageKey.CHALLENGES);
      String counter = storage.readSetting(StorageKey.COUNTER);

      // All four stored values are needed. If any one is missing, the request is reported as
      // KO_NOT_ACTIVE_ERROR before any parsing happens.
      if (checksum == null || seed == null || challenges == null || counter == null) {
        throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR,
                                   SimpleStringDecoder.decode(
                                       "640028592B59571A313E4A60584637444E413D3101344329316850565A485740555256"));
      }

      // message reported if the following parse fails
      parseErrorMessage = SimpleStringDecoder.decode(
          "7300281A2C434005022952245C5D23751C553B31");
      int iCheck = Integer.parseInt(checksum);

      parseErrorMessage = SimpleStringDecoder.decode(
          "730738173355473A352D57295B5401421C48266B3C152F077D");
      int iCounter = Integer.parseInt(counter);

      // The mPIN is wrapped in MpinValue. A not-valid or mismatched mPIN surfaces as
      // MpinNotValidException or MpinMismatchException, and the catches below map each to its own
      // error code.
      TokenResult token = TokenResult.generateToken(new MpinValue(mpin), hash, iCheck, seed,
                                                    challenges, iCounter,
                                                    DeviceInfo.getSecurityLevel(
                                                        context), autoTime);

      // A null token is reported as login required, and the counter is not advanced.
      if (token.getToken() == null) {
        throw new ServiceException(ErrorCode.KO_LOGIN_REQUIRED,
                                   ErrorCode.KO_LOGIN_REQUIRED.getMessage());
      } else {
        String ts = token.getToken();
        String ms = token.getMessageToken();
        // The notice is added only when no server time was usable and automatic time is off. An
        // empty message becomes just the notice; otherwise the notice is joined after a decoded
        // separator.
        if (autoTime == null && !DeviceInfo.isAutoTimeEnabled(context)) {
          if ("".equalsIgnoreCase(ms)) {
            ms = noTimeMessage;
          } else {
            ms = ms + SimpleStringDecoder.decode("4C14") + noTimeMessage;
          }
        }

        // Incremented only after a token was produced and stored as its decimal string, so a
        // counter of 41 is written back as "42".
        iCounter++;
        storage.writeSetting(StorageKey.COUNTER, "" + iCounter);
        dest.put(ParamKey.MTOKEN, ts);
        dest.put(ParamKey.MTOKEN_MESSAGE, ms);
      }
    } catch (JsonMissingException e) {
      throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
    } catch (NumberFormatException nfe) {
      throw new ServiceException(ErrorCode.KO_READING_ERROR, parseErrorMessage);
    } catch (MpinNotValidException e) {
      throw new ServiceException(ErrorCode.KO_MPIN_NOT_VALID,
                                 SimpleStringDecoder.decode(
                                     "7D382417675E5A1C703A522C5C57"));
    } catch (MpinMismatchException e) {
      throw new ServiceException(ErrorCode.KO_MPIN_MISMATCH,
                                 SimpleStringDecoder.decode(
                                     "7D3824170A59460531385028"));
    } catch (TokenException e) {
      throw new ServiceException(ErrorCode.KO_GENERIC_ERROR,
                                 SimpleStringDecoder.decode("7D3C2212225E15063F381336545F2D54"));
    }
  }
}
