package it.reply.pay.prsdk.dto;

import java.io.Serializable;

/**
 * The customer the request is made for. Serializable: it travels as an Intent extra to the Google Pay
 * helper activity.
 */
public class DtoUserInfo implements Serializable {
    private String firstname;
    private String surname;
    private String fiscalCode;
    private String msisdn;
    private String userCode;

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setFiscalCode(String fiscalCode) {
        this.fiscalCode = fiscalCode;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }
}
