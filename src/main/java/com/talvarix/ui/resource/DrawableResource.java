/*
 * Looks up the resource name among the app package's resources of one decoded type and stores the
 * resulting Drawable. An id of 0 means no match and raises ServiceException with KO_GENERIC_ERROR.
 */
package com.talvarix.ui.resource;

import static com.talvarix.der.SimpleStringDecoder.decode;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.model.error.ErrorCode;

public class DrawableResource extends ResourceReference {

    public DrawableResource(String resName) {
        super(resName);
    }

    public ResourceReference load(ContextWrapper context) throws ServiceException {
        this.resId = context.getResources().getIdentifier(resName, decode("541A2C0E2652590D"), context.getPackageName());
        if (resId == 0) {
            throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, decode("620D3E163242560D70") + resName + decode("10072B593349450D702841214252265C0B073A2C06600524212655"));
        }
        this.value = context.getResources().getDrawable(resId);
        return this;
    }

}
