package com.garvidor.library.xmpp.utils;

import android.support.annotation.NonNull;

import com.garvidor.common.Preconditions;
import com.google.android.gms.common.util.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class in charge of encoding a JID.
 */
@Singleton
public class JidEncoder {

    @Inject
    public JidEncoder(){}

    /**
     * Returns an encoded JID 'node' string.
     *
     * @param userJid the JID to encode. Cannot be empty or whitespace.
     * @return the encoded JID.
     */
    public String encode(@NonNull String userJid) {
        // Throws for empty or whitespace-only input, so callers must check first; isValid does
        // this to return false instead.
        Preconditions.checkArgument(!Strings.isEmptyOrWhitespace(userJid));
        String node = userJid;

        // Any known escape sequence means the input counts as already encoded, and '%' is left
        // alone so existing sequences are not escaped twice; e.g. "50%" becomes "50%25", but
        // "a%40b%" keeps its bare '%'.
        if(!node.contains("%25") &&
                !node.contains("%5C") &&
                !node.contains("%40") &&
                !node.contains("%27") &&
                !node.contains("%3E") &&
                !node.contains("%3A") &&
                !node.contains("%2F") &&
                !node.contains("%26") &&
                !node.contains("%22") &&
                !node.contains("%20") &&
                !node.contains("%3C")){
            // no escape sequence present: the string has not been encoded yet, so '%' itself is escaped first
            node = node.replace("%","%25");
        }


        // Runs after the '%' step, so the sequences added here are never escaped again. Example:
        // "john doe@x" becomes "john%20doe%40x".
        node = node.
                replace("\\","%5C").
                replace("@","%40").
                replace("'","%27").
                replace(">","%3E").
                replace("<","%3C").
                replace(":","%3A").
                replace("/","%2F").
                replace("&","%26").
                replace("\"","%22").
                replace(" ","%20");

        return node;
    }

    /**
     * Returns {@code true} if the specified {user} is
     * already encoded and valid.
     * It means that what you're providing as argument is what you get from
     * {@link JidEncoder#encode(String)}
     *
     * @param user the string to check.
     * @return {@code true} if argument is already encoded and valid.
     */
    public boolean isValid(@NonNull String user){
        if(Strings.isEmptyOrWhitespace(user)) return false;
        // Input is valid only when encoding it changes nothing. "a%40b" passes; "a@b" does not.
        return user.equals(encode(user));
    }

}
