/*
 * Mutable holder for one contact's details, where every field starts null and stays null until its
 * setter runs, so a reader must treat any of the five as possibly absent.
 */
package com.alverio.qicoDirect.task;

/**
 * One contact's name, e-mail, phone number and addresses, as read from ContactsContract.
 */
public class PscAddress {
    private String name;
    private String email;
    private String phoneNumber;
    /**
     * Home and work are separate single strings, so each holds at most one address of its kind.
     */
    private String homeAddress;
    private String workAddress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    public void setHomeAddress(String homeAddress) {
        this.homeAddress = homeAddress;
    }

    public String getWorkAddress() {
        return workAddress;
    }

    public void setWorkAddress(String workAddress) {
        this.workAddress = workAddress;
    }
}
