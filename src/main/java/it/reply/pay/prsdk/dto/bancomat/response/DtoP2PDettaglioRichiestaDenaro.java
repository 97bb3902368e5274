package it.reply.pay.prsdk.dto.bancomat.response;

import com.google.gson.JsonElement;
import java.util.LinkedHashMap;

/**
 * Element type of a server list, key by key.
 */
public class DtoP2PDettaglioRichiestaDenaro extends LinkedHashMap<String, JsonElement> {
}
