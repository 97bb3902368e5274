/*
 * The customer reference of a registration, holding only its id.
 */
package com.garvidor.library.apiclient.models.registration;

import com.google.gson.annotations.Expose;

import lombok.Getter;
import lombok.ToString;

@ToString @Getter
public class FkCustomer {
    @Expose
    private Integer idCustomer;

    public FkCustomer(Integer idCustomer) {
        this.idCustomer = idCustomer;
    }
}
