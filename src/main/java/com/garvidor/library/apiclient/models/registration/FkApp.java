package com.garvidor.library.apiclient.models.registration;

import com.google.gson.annotations.Expose;

import lombok.Getter;
import lombok.ToString;

/**
 * The app the registration belongs to, with the customer that owns it.
 */
@ToString @Getter
public class FkApp {
    @Expose
    private Integer idApp;
    @Expose
    private FkCustomer fkCustomer;

    public FkApp(Integer idApp, FkCustomer fkCustomer) {
        this.idApp = idApp;
        this.fkCustomer = fkCustomer;
    }
}
