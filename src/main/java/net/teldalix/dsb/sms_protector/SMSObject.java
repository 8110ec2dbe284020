/*
 * Holds one SMS: its id, its time in epoch milliseconds, its sender, its body and a Boolean state,
 * each with a getter and setter. The fields are package-private, and other classes read them
 * directly, as CustomListAdapter and SMSActivity do with TimestampMillis.
 */
package net.teldalix.dsb.sms_protector;

public class SMSObject {

    int id;
    long TimestampMillis;
    String  OriginatingAddress;
    String MessageBody;
    /**
     * Boxed, so it stays null until setState is called.
     */
    Boolean State;

    public SMSObject(){

    }

    public String getOriginatingAddress() {
        return OriginatingAddress;
    }

    public void setOriginatingAddress(String OriginatingAddress ) {
        this.OriginatingAddress = OriginatingAddress;
    }

    public long getTimestampMillis() {
        return TimestampMillis;
    }

    public void setTimestampMillis(long TimestampMillis) {
        this.TimestampMillis = TimestampMillis;
    }

    public String getMessageBody() {
        return MessageBody;
    }

    public void setMessageBody(String MessageBody) {
        this.MessageBody = MessageBody;
    }

    public int getId() {
        return id;
    }

    public void setId(int Id) {
        this.id = Id;
    }

    public Boolean getState() {
        return State;
    }

    public void setState(Boolean state) {
        State = state;
    }
}
