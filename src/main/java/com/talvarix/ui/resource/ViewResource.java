/*
 * load only checks that the id exists and clears value, while loadInto then finds the view inside
 * a Dialog or View. Both methods raise ServiceException with KO_GENERIC_ERROR on a missing id.
 * loadInto also raises it when no view is found.
 */
package com.talvarix.ui.resource;

import static com.talvarix.der.SimpleStringDecoder.decode;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;

import com.talvarix.core.ServiceException;
import com.talvarix.model.error.ErrorCode;

public class ViewResource extends ResourceReference {

    public ViewResource(String resName) {
        super(resName);
    }

    public ResourceReference load(ContextWrapper context) throws ServiceException {
        this.resId = context.getResources().getIdentifier(resName, decode("590C"), context.getPackageName());
        if (resId == 0) {
            throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, decode("620D3E163242560D70") + resName + decode("10072B593349450D702557605B5C30100848212D16"));
        }
        // Clearing the value keeps a view found by an earlier loadInto from surviving a plain
        // load.
        this.value = null;
        return this;
    }

    /**
     * load runs first, so an unknown name fails before any view lookup.
     */
    public ResourceReference loadInto(Object contextOrView, ContextWrapper context) throws ServiceException {
        load(context);
        if (contextOrView instanceof Dialog) {
            this.value = ((Dialog) contextOrView).findViewById(resId);
        }
        else if (contextOrView instanceof View) {
            this.value = ((View) contextOrView).findViewById(resId);
        }
        // A container that is neither Dialog nor View leaves value null from load, so it fails
        // here, the same as a view that was not found.
        if (value == null) {
            throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, decode("620D3E163242560D70") + resName + decode("10072B593349450D702557605B5C30100848212D16"));
        }
        return this;
    }

}
