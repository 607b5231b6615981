/*
 * Ways an interaction can be triggered, each keyed by its wire string. fromValue matches
 * case-insensitively, so "Voice-Command" gives VOICE_COMMAND. Null, empty or unmatched strings
 * give null, since there is no fallback constant.
 */
package com.obleno.sdk.csapi.adinfo.vo.interactive.types;

public enum InteractionMethod {
    SHAKE("shake"),
    TAP("tap"),
    VOICE_COMMAND("voice-command");

    String value;

    InteractionMethod(String value) {
        this.value = value;
    }

    public static InteractionMethod fromValue(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (InteractionMethod v : values()) {
            if (value.equalsIgnoreCase(v.value)) {
                return v;
            }
        }
        return null;
    }

    public String getValue() {
        return this.value;
    }

}
