package com.lordanex.lordanex;

/**
 * One phone contact as readContactsFromPhone hands it to the Qt side.
 */
public class Contact {
    public String name;
    public String number;

    public Contact(String name, String number) {
        this.name = name;
        this.number = number;
    }
}
