/*
 * Runs secLibPlugin actions for the tests, passing [code, requestJson], with each code found by
 * reflection in RequestRouter's operationByCode map. Each result is wrapped as an Answer, which
 * reads the status flag and parses the message as JSON even on failure. online() chains three
 * steps: MBLib builds the request, the BankBackend answers it, and onRespMBLib reads the answer.
 * fp() sends MBLibFP and idles the main looper, since that answer arrives later. json() builds
 * requests from alternating key and value pairs.
 */
package uc.talvarix.plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.talvarix.core.Operation;
import com.talvarix.core.RequestRouter;
import com.talvarix.json.FieldKey;
import com.talvarix.model.ResponseBase;
import com.talvarix.model.session.params.ParamKey;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

import example.bank.BankBackend;

import java.lang.reflect.Field;
import java.util.Map;

import uc.talvarix.PluginHost;

/**
 * Runs secLibPlugin actions through the host. Operation codes and field names come from the
 * code's own tables at run time.
 */
class SecLib {
    /**
     * Each SecLib owns one host, so the tests' storage and plug-in state live with it.
     */
    final PluginHost host = new PluginHost();

    /** The last answer: success flag and the JSON the plug-in sent. */
    static class Answer {
        final boolean ok;
        final JSONObject json;

        Answer(PluginResult result) throws Exception {
            ok = result.getStatus() == PluginResult.Status.OK.ordinal();
            // Failures are parsed too, since they also carry a JSON envelope with statusCode.
            json = new JSONObject(result.getStrMessage());
        }

        int code() throws Exception {
            return json.getInt("statusCode");
        }

        /** The payload (message) object of the envelope. */
        JSONObject payload() throws Exception {
            // The payload may be held as a string or as an object; going through toString parses
            // both.
            return new JSONObject(json.get(payloadKey()).toString());
        }

        Object payloadValue() throws Exception {
            // Returns null when the envelope has no payload.
            return json.opt(payloadKey());
        }
    }

    Answer mbLib(Operation op, JSONObject request) throws Exception {
        return run("MBLib", codeFor(op), request.toString());
    }

    Answer onResp(Operation op, String answer) throws Exception {
        return run("onRespMBLib", codeFor(op), answer);
    }

    /** MBLib builds the request, the bank answers it, onRespMBLib reads the answer. */
    Answer online(BankBackend bank, Operation op, JSONObject request) throws Exception {
        Answer built = mbLib(op, request);
        // Only a successful build is sent to the bank; a failed build is returned unchanged and
        // the bank is never called.
        return built.ok ? onResp(op, bank.answer(op, built.payloadValue().toString())) : built;
    }

    Answer run(String action, String code, String request) throws Exception {
        PluginHost.Recorder cb = host.recorder();
        JSONArray args = new JSONArray().put(code).put(request);
        host.plugin("secLibPlugin").execute(action, args, cb);
        // Returns null when the action has answered nothing yet.
        if (cb.last() == null) {
            return null;
        }
        return new Answer(cb.last());
    }

    /** MBLibFP as JS sends it ([fpRequestJson]); the answer comes later through onResult. */
    Answer fp(JSONObject request) throws Exception {
        PluginHost.Recorder cb = host.recorder();
        host.plugin("secLibPlugin").execute("MBLibFP", new JSONArray().put(request.toString()), cb);
        // The fingerprint answer is posted to the main looper, so it is idled before the callback
        // is read.
        shadowOf(getMainLooper()).idle();
        return cb.last() == null ? null : new Answer(cb.last());
    }

    static String codeFor(Operation op) throws Exception {
        // An instance is created first so the static map has been filled before it is read.
        new RequestRouter();
        Field f = RequestRouter.class.getDeclaredField("operationByCode");
        f.setAccessible(true);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) f.get(null)).entrySet()) {
            // Operation values are compared by identity; an operation with no code throws
            // IllegalArgumentException naming it.
            if (e.getValue() == op) {
                return (String) e.getKey();
            }
        }
        throw new IllegalArgumentException(op.name());
    }

    static String key(FieldKey key) {
        return key.getKey();
    }

    static String key(ParamKey key) {
        return key.getText();
    }

    static String payloadKey() throws Exception {
        Field f = ResponseBase.class.getDeclaredField("payloadKey");
        f.setAccessible(true);
        // The payload's field name is read from the code itself, so the tests follow it if it
        // changes.
        return (String) f.get(null);
    }

    static JSONObject json(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object k = pairs[i];
            // Keys may be FieldKey, ParamKey or String; json(FieldKey.UID, "u-17") gives {uid's
            // key: "u-17"}, and an odd count of arguments throws on the missing value.
            String name = k instanceof FieldKey ? key((FieldKey) k) : k instanceof ParamKey ? key((ParamKey) k) : (String) k;
            o.put(name, pairs[i + 1]);
        }
        return o;
    }
}
