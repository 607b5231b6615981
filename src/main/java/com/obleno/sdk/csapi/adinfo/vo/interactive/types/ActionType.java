/*
 * Actions an interactive ad can perform, each keyed by its wire string. fromValue matches
 * case-insensitively, so "CALL" gives CALL. Null or empty gives null, and any other string, such
 * as "fax", gives UNKNOWN.
 */
package com.obleno.sdk.csapi.adinfo.vo.interactive.types;

public enum ActionType {

    UNKNOWN("unknown"),
    DOWNLOAD_PASS_FILE("downloadPassFile"),
    DOWNLOAD_IMAGE_FILE("downloadImageFile"),
    CALL("call"),
    SEND_EMAIL("sendEmail"),
    NAVIGATE("navigate"),
    BROWSE("browse");

    String value;

    ActionType(String value) {
        this.value = value;
    }

    public static ActionType fromValue(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (ActionType v : values()) {
            if (value.equalsIgnoreCase(v.value)) {
                return v;
            }
        }

        return UNKNOWN;

    }

}
