/*
 * Read-only holder of a country's code, name and dial code; nothing in the class assigns them.
 */
package com.bralerex.model;

/**
 * One country of the dial-code list.
 */
public class Country {
    private String code;
    private String name;
    private String dialCode;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }
}
