/*
 * Registers Smack extension providers for five stanza extensions: attachment, attachment preview,
 * preview text, read notification and timestamp. Each is keyed by element name and namespace, so
 * incoming stanzas carrying them are parsed into those types. ProviderManager is static, so the
 * registration holds for the whole process and must happen before such stanzas are received.
 */
package com.garvidor.library.xmpp;

import com.garvidor.common.smack.extensions.Attachment;
import com.garvidor.common.smack.extensions.AttachmentPreview;
import com.garvidor.common.smack.extensions.PreviewText;
import com.garvidor.common.smack.extensions.ReadNotification;
import com.garvidor.common.smack.extensions.Timestamp;

import org.jivesoftware.smack.provider.ProviderManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Registers the parsers of the library's own stanza extensions with Smack.
 */
@Singleton
public class SmackConfigManager {

    @Inject
    public SmackConfigManager() {
    }

    public void setupSmackExtensions() {
        // Calling setupSmackExtensions again replaces each provider under the same element and
        // namespace key instead of adding duplicates.
        ProviderManager.addExtensionProvider(Attachment.ELEMENT, Attachment.NAMESPACE, new Attachment.Provider());
        ProviderManager.addExtensionProvider(AttachmentPreview.ELEMENT, AttachmentPreview.NAMESPACE, new AttachmentPreview.Provider());
        ProviderManager.addExtensionProvider(PreviewText.ELEMENT, PreviewText.NAMESPACE, new PreviewText.Provider());
        ProviderManager.addExtensionProvider(ReadNotification.ELEMENT, ReadNotification.NAMESPACE, new ReadNotification.Provider());
        ProviderManager.addExtensionProvider(Timestamp.ELEMENT, Timestamp.NAMESPACE, new Timestamp.Provider());
    }
}
