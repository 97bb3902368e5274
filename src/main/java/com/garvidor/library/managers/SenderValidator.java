package com.garvidor.library.managers;

import android.support.annotation.NonNull;

import com.google.android.gms.common.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.jxmpp.jid.Jid;

/**
 * Provides incoming sender validation.
 * A sender JID is allowed when it starts with an allowed JID followed by the XMPP host,
 * or when it is an allowed JID or the bare form of an allowed JID.
 */
public class SenderValidator {

    List<Jid> allowedSenders = new ArrayList<>();

    public SenderValidator(List<Jid> allowedSender) {
        this.allowedSenders = allowedSender;
    }

    public void add(Jid allowed) {
        allowedSenders.add(allowed);
    }

    public boolean isAllowed(@NonNull Jid sender) {
        if(Strings.isEmptyOrWhitespace(sender.toString()))
            return false;
        for (int i = 0; i < allowedSenders.size(); i++) {
            Jid allowed = allowedSenders.get(i);
            if (isBaseSender(sender, allowed) || isRuntimeSender(sender, allowed))
                return true;
        }
        return false;
    }

    private boolean isRuntimeSender(@NonNull Jid sender, @NonNull Jid allowed) {
        String senderValue = sender.toString();
        return allowed.toString().equals(senderValue)
                || allowed.asBareJid().toString().equals(senderValue);
    }

    private boolean isBaseSender(@NonNull Jid sender, @NonNull Jid allowed) {
        return sender.toString().startsWith(allowed.toString() + "@xmpp.vendor.example");
    }

}
