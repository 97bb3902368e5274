/*
 * Handles an encrypted push payload. The content is decrypted with the key kept under PDM in the
 * stored TOKENS JSON, and its optional transaction object is then checked and rewritten. If the
 * transaction carries a token and the operation type matches a set code, an encrypted block of
 * device signature, device id hash and token is added. If it carries an expiry, that expiry is
 * checked against the server time or the device clock and then removed. The transaction details
 * are saved under TRX in SecureStorage, and the rewritten payload goes to dest under PSD2P.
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

import eu.fennonex.secure.android.interfaces.chiper.AndroidChiper;
import eu.fennonex.secure.encryptor.exception.EncryptException;

import org.json.JSONException;
import org.json.JSONObject;

public class PsdPushHandler
    extends BaseHandler {

  @Override
  protected void prepare(JsonSource source, ParamContainer dest, ContextWrapper context) throws
      ServiceException {
    logEntry(this.getClass().getSimpleName(), startEvent);

    try {
      String content = (String) source.getRequired(FieldKey.CONTENT);
      String operationType = (String) source.getRequired(FieldKey.OPERATION_TYPE);
      String serverTime = (String) source.getOptional(FieldKey.SERVER_TIME, false);

      SecureStorage storage = new SecureStorage(context);
      // TOKENS holds a JSON object, and PDM is the only entry read from it here.
      String settings = storage.readSetting(StorageKey.TOKENS);

      // A malformed stored value raises JSONException, which is reported as KO_JSON_PARSER; no
      // stored value reads as one without the key.
      JSONObject container = new JSONObject(settings == null ? "{}" : settings);
      // Without a PDM entry the push cannot be decrypted, so processing stops before the content
      // is touched.
      if (!container.has(FieldKey.PDM.getKey())) {
        throw new ServiceException(ErrorCode.KO_GENERIC_ERROR,
                                   SimpleStringDecoder.decode(
                                       "602C0059295F4148203E5633505D30"));
      }

      String key = container.getString(FieldKey.PDM.getKey());
      if (key == null || key.equalsIgnoreCase("")) {
        throw new ServiceException(ErrorCode.KO_READING_ERROR,
                                   FieldKey.PDM.getKey() + SimpleStringDecoder.decode(
                                       "101A281823595B0F702941325A41"));
      }
      // Decryption failure raises EncryptException, which becomes KO_INPUT_VAL. The decrypted
      // string must itself be JSON, or the JSONException is reported as KO_JSON_PARSER.
      content = AndroidChiper.decryptPush(content, key, false);

      // These start empty, so the TRX record written below has every field, with empty strings for
      // any field that was not found.
      String token = "";
      String id = "";
      String expiresOn = "";
      String req = "";

      JSONObject decrypted = new JSONObject(content);
      // The id read here is also passed to AndroidChiper.crypt and stored in the TRX record.
      if (decrypted.has(SimpleStringDecoder.decode("441A35"))) {
        id = decrypted.getString(SimpleStringDecoder.decode("441A35"));
      }
      if (decrypted.has(SimpleStringDecoder.decode("5307230D225E41"))) {
        JSONObject transaction = decrypted.getJSONObject(SimpleStringDecoder.decode(
            "5307230D225E41"));
        // A transaction without the field read into req is rejected, while the field read into
        // token is optional.
        if (!transaction.has(SimpleStringDecoder.decode("4250"))) {
          throw new ServiceException(ErrorCode.KO_GENERIC_ERROR,
                                     SimpleStringDecoder.decode(
                                         "4401201C34445405206C5D2959"));
        }

        req = transaction.getString(SimpleStringDecoder.decode("4250"));
        if (transaction.has(SimpleStringDecoder.decode("425F"))) {
          token = transaction.getString(SimpleStringDecoder.decode("425F"));

          if (operationType.equalsIgnoreCase(
              SimpleStringDecoder.decode("7C"))) {

            // This block is built only for the matching operation type. It is encrypted with the
            // same PDM key plus the id, and the result is added to the transaction under a new
            // field.
            JSONObject crypt = new JSONObject();

            String signature = DeviceInfo.getDeviceSignature(context);
            String hash = DeviceInfo.getDeviceIdHash(context);
            crypt.put(SimpleStringDecoder.decode("540C280A24"), signature);
            crypt.put(SimpleStringDecoder.decode("5618"), hash);
            crypt.put(SimpleStringDecoder.decode("425F"), token);
            String encrypted = AndroidChiper.crypt(crypt.toString(), key, id);
            transaction.put(SimpleStringDecoder.decode("511D3911045F510D"), encrypted);
          }
        }

        // now defaults to the device clock. It is replaced by serverTime only when that has at
        // least 13 characters and parses as a long; otherwise serverTime is set to null so the
        // check below treats it as absent.
        long now = System.currentTimeMillis();
        if (transaction.has(SimpleStringDecoder.decode("441B"))) {
          expiresOn = transaction.getString(SimpleStringDecoder.decode("441B"));
          if (serverTime == null || "".equalsIgnoreCase(serverTime)) {
            serverTime = null;
          } else {
            try {
              if (serverTime.length() < 13) {
                serverTime = null;
              } else {
                now = Long.parseLong(serverTime);
              }
            } catch (NumberFormatException nfe) {
              serverTime = null;
            }
          }
          if (expiresOn != null && !"".equalsIgnoreCase(expiresOn)) {
            // Without a usable server time, the device clock is relied on only when automatic time
            // is on. If automatic time is off, the transaction is reported as expired without
            // comparing times.
            if ((serverTime == null || "".equalsIgnoreCase(
                serverTime)) && !DeviceInfo.isAutoTimeEnabled(context)) {
              throw new ServiceException(ErrorCode.KO_EXPIRED,
                                         SimpleStringDecoder.decode(
                                             "6421003C77000559"));
            } else {
              // Both values are compared as longs in the same unit. With now at 2000 and expiresOn
              // at 1500 the transaction is expired, while equal values still pass.
              if (now > Long.parseLong(expiresOn)) {
                throw new ServiceException(ErrorCode.KO_EXPIRED,
                                           SimpleStringDecoder.decode(
                                               "4401201C34445405206C5638455A36550A"));
              }
            }
          }
          // The expiry field is removed from the outgoing transaction whether or not it was
          // compared, but its value is kept in the TRX record.
          transaction.remove(SimpleStringDecoder.decode("441B"));
        }

        // Putting the transaction back makes the added encrypted field and the removed expiry part
        // of the payload returned under PSD2P.
        decrypted.put(SimpleStringDecoder.decode("5307230D225E41"), transaction);
      }

      JSONObject tkn = new JSONObject();
      tkn.put(SimpleStringDecoder.decode("511D3911045F510D"), token);
      tkn.put(SimpleStringDecoder.decode("4401201C3444540520"), req);
      tkn.put(SimpleStringDecoder.decode("441B"), expiresOn);

      // The TRX record nests the token details as a JSON string rather than an object, so reading
      // it means parsing twice.
      JSONObject sessionData = new JSONObject();
      sessionData.put(SimpleStringDecoder.decode("441A35"), id);
      sessionData.put(SimpleStringDecoder.decode("54093918"), tkn.toString());

      storage.writeSetting(StorageKey.TRX, sessionData.toString());
      dest.put(ParamKey.PSD2P, decrypted.toString());
    } catch (JsonMissingException e) {
      throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
    } catch (EncryptException e) {
      throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
    } catch (JSONException e) {
      throw new ServiceException(ErrorCode.KO_JSON_PARSER, e.getMessage());
    }
  }
}
