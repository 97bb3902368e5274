/*
 * Builds the request parameters for an MPIN token step. prepare requires the seed, challenges,
 * activation code, checksum and counter in SecureStorage. It generates a token from the MPIN, the
 * request key, the device security level and an optional server time, and advances the stored
 * counter for each token produced. The activation code is then encrypted with the counter as it
 * stands after that step, so ACT follows the value now stored. Each kind of failure (input,
 * parsing, MPIN checks, token generation) maps to its own ErrorCode, any other exception to
 * KO_GENERIC_ERROR, and execute adds the user id and image parameters.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.device.DeviceInfo;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.security.mpin.MpinMismatchException;
import com.talvarix.security.mpin.MpinNotValidException;
import com.talvarix.security.mpin.MpinValue;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.token.TokenException;
import com.talvarix.token.TokenResult;

import java.util.Date;

class MTokenAction extends BaseAction {

    private final String actionId = SimpleStringDecoder.decode("42191D1029");
    /**
     * Built from the same chunks as the fingerprint action's payload, and sent by execute as
     * PNG_0.
     */
    private final String pngPayload = SimpleStringDecoder.decode("593E0F3615470523172B5C017472057E3D723C062727220A150E5E746F60605062767B7008132C42422F27253071290E38775C7039061E077240641E025A14110E3328257D36636B02796372584F6E457D2A2B222039")
            + SimpleStringDecoder.decode("5C1A7F2025695629163E7D33457B027F3865002D1A232E07661106575F544D164B536A400D305E125B2D0A111C02470536225E46473636047702660753394C1726102329183E09406D4A58114C150763770610573E3603013F1C431D39411D1B633C3B787D060C44214145132368282331236D3F7B0443")
            + SimpleStringDecoder.decode("751B791D0C696D2319637B140D5508795F6E6C77380C2B326C1206621E564568134E590406102E4F2D55274118411E3F340D757D1E3E2A5D356152725937100207440F1B08262A1A4169784C15595B60603805224932160^4e658103F171474645D1C237E095D442F68266C1515037134046D114966")
            + SimpleStringDecoder.decode("5A10230175564625292A5E3A776102465D5513070B031A136319036460514A0A4D665D61236356494155331A1F5B321B3F2B4166203435403371412E5F1F6166253A08373B3F246271590E1569547A4A5739313D203B2B2A3315010D1E3A37657A5B3A041C74505B21050275380A130A27253D38565665")
            + SimpleStringDecoder.decode("47252B0B281B7C0462087023440A16620F750732160E16276605607677454F6270434A483F2622130D37111A46435A3C49287C770D600651294C79050545101715040917023E0249067A4E7970485D5D5D7A152A0942183E29167A0002362A78003D362D182C4C5D705804563F2526150D3B0C23007441")
            + SimpleStringDecoder.decode("01263A000F07700903247E775E5B22401C7E267A34051B3F32054958434E776D68036663043606154435113836485B2C2D1D775E1A227E01226741285B275432073F0F1B19233B78734642426C651848001A3A0A4C03541805357124262D365C580A38037C7402012C570D500C0E05043A7D0D1E6940684E")
            + SimpleStringDecoder.decode("6611210A7645403C661B790F7B601D54021E1A083F341A050E2F56654C44766C525F505608365F3103111F43217C5962410D4858501C2A0178427D1C75057505731101220A15096260786E736A14746B78006F");
    private final static String DEFAULT_TYPE = SimpleStringDecoder.decode("60");

    @Override
    protected void prepare(final JsonSource source, final ParamContainer container, final ContextWrapper baseContext) throws ServiceException {
        logStep(this.getClass().getSimpleName(), startEvent);
        // Reassigned just before each stored-value parse, so the NumberFormatException handler
        // reports the message tied to the parse that failed.
        String parseErrorMessage = "";
        try {
            final String mpin = (String) source.getRequired(FieldKey.MPIN_BIS);
            final String ky = (String) source.getRequired(FieldKey.KY);
            final String cmcKey = (String) source.getRequired(FieldKey.CMC_ID);
            final String types = (String) source.getOptional(FieldKey.TYPE, false);
            String serverTime = (String) source.getOptional(FieldKey.SERVER_TIME, false);
            Date uDate = null;
            // Requires a non-empty value of at least 13 characters. Shorter or unparseable values
            // leave uDate null, and the token is then generated without a server date.
            if (serverTime != null && !serverTime.equalsIgnoreCase("") && serverTime.length() >= 13) {
                try {
                    long ts = Long.parseLong(serverTime);
                    // The parsed value passes through toUtc before the Date is built.
                    uDate = new Date(toUtc(ts));
                } catch (NumberFormatException ne) {
                    // unparseable server time: no date is passed on
                }
            }
            SecureStorage storage = new SecureStorage(baseContext);
            String seed = storage.readSetting(StorageKey.SEED);
            String challenges = storage.readSetting(StorageKey.CHALLENGES);
            String act = storage.readSetting(StorageKey.ACTIVATION_CODE);
            String chk = storage.readSetting(StorageKey.CHECKSUM);
            String cnt = storage.readSetting(StorageKey.COUNTER);
            // All five stored values must be present; if any is missing the call fails as not
            // activated and no token is attempted.
            if (seed != null && challenges != null && act != null && chk != null && cnt != null) {
                parseErrorMessage = SimpleStringDecoder.decode("7300281A2C434005022952245C5D23751C553B31");
                // A failure here reports the message set on the line before, not the counter
                // message that follows.
                int check = Integer.parseInt(chk);
                parseErrorMessage = SimpleStringDecoder.decode("730738173355473A352D57295B5401421C48266B3C152F077D");
                int counter = Integer.parseInt(cnt);

                // Building the MpinValue or generating the token can throw the MPIN and token
                // exceptions handled below, each mapped to its own error code.
                final TokenResult generatedResult = TokenResult.generateToken(new MpinValue(mpin), ky, check, seed, challenges, counter, DeviceInfo.getSecurityLevel(baseContext), uDate);
                String generatedToken;
                if (generatedResult.getToken() == null) {
                    generatedToken = "";
                }
                else {
                    generatedToken = generatedResult.getToken();
                    // The counter advances only when a token was produced, e.g. a stored 4 becomes
                    // 5 and is written back at once.
                    counter += 1;
                    storage.writeSetting(StorageKey.COUNTER, counter + "");
                }
                String type = types == null ? DEFAULT_TYPE : types;
                container.put(ParamKey.MTOKEN, generatedToken);
                container.put(ParamKey.KY, ky);
                container.put(ParamKey.CMC_ID, cmcKey);
                container.put(ParamKey.TYPE, type.toUpperCase());
                // Uses the counter after any increment: with a stored 4 and a token produced, ACT
                // is encrypted with 5; with a null token it stays 4.
                container.put(ParamKey.ACT, new PayloadCrypto().encryptWithMode(null, act, counter));
            } else {
                // Thrown inside the try, so it reaches the ServiceException handler below and is
                // rethrown unchanged.
                throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, ErrorCode.KO_NOT_ACTIVE_ERROR.getMessage());
            }
        } catch (final JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        } catch (NumberFormatException e) {
            throw new ServiceException(ErrorCode.KO_READING_ERROR, parseErrorMessage);
        } catch (MpinNotValidException e) {
            throw new ServiceException(ErrorCode.KO_MPIN_NOT_VALID, e.getMessage());
        } catch (MpinMismatchException e) {
            throw new ServiceException(ErrorCode.KO_MPIN_MISMATCH, SimpleStringDecoder.decode("7D3824170A59460531385028"));
        } catch (TokenException e) {
            throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, e.getMessage());
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, SimpleStringDecoder.decode("75102E1C37445C073E01672F5E562A770B49313113340A243A"));
        }
    }

    @Override
    protected String getActionName() {
        return actionId;
    }

    @Override
    protected void execute(final JsonSource source, final ParamContainer container, final ContextWrapper baseContext) throws ServiceException {
        logStep(this.getClass().getSimpleName(), completeEvent);
        try  {
            final String pngKey = (String) source.getRequired(FieldKey.PNG);
            final String uid = (String) source.getRequired(FieldKey.UID);

            container.put(ParamKey.UID, uid);
            container.put(ParamKey.PNG_0, pngPayload);
            container.put(ParamKey.PNG_1, pngKey);
        } catch (final JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        }
    }
}
