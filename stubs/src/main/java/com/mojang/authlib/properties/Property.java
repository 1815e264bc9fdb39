package com.mojang.authlib.properties;

/** Stand-in for authlib's Property: a named value of a profile, perhaps signed. Not authlib's code. */
public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
