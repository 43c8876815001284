/*
 * Mutable holder for one past withdrawal's date, amount and address. All three are kept as plain
 * strings, so no parsing or formatting happens here; it starts empty and is filled through
 * setters.
 */
package com.ralvizo.cloud_mining.model;

public class RecentWithdrawal {

    String date;
    String amount;
    String address;

    public RecentWithdrawal(){

    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
