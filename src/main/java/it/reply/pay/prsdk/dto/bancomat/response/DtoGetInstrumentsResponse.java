/*
 * Adds a list of DtoInstrument to DtoPrResponse; the setter keeps the caller's list reference, so
 * later edits to that list show through the getter.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import java.util.ArrayList;

public class DtoGetInstrumentsResponse extends DtoPrResponse {
    private ArrayList<DtoInstrument> instruments;


    public ArrayList<DtoInstrument> getInstruments() {
        return instruments;
    }

    public void setInstruments(ArrayList<DtoInstrument> instruments) {
        this.instruments = instruments;
    }
}
