/*
 * Resolves the name to an id in the app package. It stores that int itself as the value and raises
 * ServiceException with KO_GENERIC_ERROR when getIdentifier returns 0.
 */
package com.talvarix.ui.resource;

import static com.talvarix.der.SimpleStringDecoder.decode;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.model.error.ErrorCode;

public class IdResource extends ResourceReference {

    public IdResource(String resName) {
        super(resName);
    }

    public ResourceReference load(ContextWrapper context) throws ServiceException {
        this.resId = context.getResources().getIdentifier(resName, decode("5C0934163244"), context.getPackageName());
        if (resId == 0) {
            throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, decode("620D3E163242560D70") + resName + decode("10072B593349450D702052395A46301000482063142F162530"));
        }
        this.value = resId;
        return this;
    }

}
