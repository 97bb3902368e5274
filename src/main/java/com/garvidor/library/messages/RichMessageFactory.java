/*
 * Turns an incoming XMPP message into a RichMessage once the time provider emits the current time.
 * The stored message is stamped with that time. An attached preview image is decoded and handed to
 * AttachmentManager on the io scheduler, and an attachment description becomes a GarvidorFile
 * linked by the message UUID.
 */
package com.garvidor.library.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.garvidor.common.smack.extensions.Attachment;
import com.garvidor.common.smack.extensions.AttachmentPreview;
import com.garvidor.library.storage.AttachmentManager;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.time.ITimeProvider;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jivesoftware.smack.packet.Message;

import timber.log.Timber;

@Singleton
public class RichMessageFactory {

  private final AttachmentManager attachmentManager;
  private final ITimeProvider timeProvider;

  @Inject
  public RichMessageFactory(final AttachmentManager attachmentManager, final ITimeProvider timeProvider) {
    this.attachmentManager = attachmentManager;
    this.timeProvider = timeProvider;
  }

  /**
   * The Single emits nothing until timeProvider.now() does. An exception thrown inside map becomes
   * an error of the returned Single.
   */
  public Single<RichMessage> create(@NonNull final Message message) {
    return timeProvider.now().map(now -> {
      Timber.d("Building IPMessage based on " + now + " and " + message.getBody());
      GarvidorDbMessage garvidorDBMessage = GarvidorDbMessage.create(message, now.getTime());
      Attachment originalAttachment = Attachment.fromStanza(message);
      AttachmentPreview attachmentPreview = AttachmentPreview.fromStanza(message);
      if (attachmentPreview != null) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(attachmentPreview.getBinaryContent(), 0, attachmentPreview.getBinaryContent().length, options);
        // Storing the preview runs separately and is not awaited, so the RichMessage may be
        // emitted before the preview is saved. The preview is keyed by id(), while the file below
        // is keyed by uuid().
        Schedulers.io().scheduleDirect(() -> attachmentManager.storeImage(garvidorDBMessage.id(), bitmap));
      }
      if (originalAttachment != null) {
        GarvidorFile garvidorFile = GarvidorFile.create(garvidorDBMessage.uuid(), originalAttachment);
        return RichMessage.builder().message(garvidorDBMessage).file(garvidorFile).build();
      } else {
        return RichMessage.builder().message(garvidorDBMessage).build();
      }

    });
  }

}
