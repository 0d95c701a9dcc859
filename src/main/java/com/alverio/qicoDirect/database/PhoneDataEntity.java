/*
 * Holds one phone_data row as plain fields: an int id, the phone name and the md5 text of its
 * contacts, each read and written through a getter and setter.
 */
package com.alverio.qicoDirect.database;

/**
 * One row of phone_data: the phone's name and the md5 of its contacts.
 */
public class PhoneDataEntity {
    private int id;
    private String name;
    private String contactsMd5;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactsMd5() {
        return contactsMd5;
    }

    public void setContactsMd5(String contactsMd5) {
        this.contactsMd5 = contactsMd5;
    }

    @Override
    public String toString() {
        // Puts name and contactsMd5 in single quotes; a null field prints as null inside them.
        return "PhoneDataEntity{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", contactsMd5='" + contactsMd5 + '\'' +
                '}';
    }
}
