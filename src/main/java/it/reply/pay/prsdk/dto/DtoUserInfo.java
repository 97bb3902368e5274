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

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getFiscalCode() {
        return fiscalCode;
    }

    public void setFiscalCode(String fiscalCode) {
        this.fiscalCode = fiscalCode;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }
}
