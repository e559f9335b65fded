/*
 * Holds one contact-history entry (date, user, contact name, note) and formats its date for
 * display.
 */
package br.com.cyrefen.crm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ModelRecyclerView {

    Date conctactDate;
    String user;
    String contact;
    String note;

    public ModelRecyclerView(Date conctactDate, String user, String contact, String note){

        this.conctactDate = conctactDate;
        this.user = user;
        this.contact = contact;
        this.note = note;

    }

    /**
     * Uses two-digit day/month/year in the default locale and time zone, with a new formatter on
     * each call. conctactDate must be non-null.
     */
    public String getLocalDate(){

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

        return sdf.format(this.conctactDate);

    }

}
