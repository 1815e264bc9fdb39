package com.mojang.authlib.properties;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

/** Stand-in for authlib's PropertyMap: a profile's properties, several per name. Not authlib's code. */
public record PropertyMap(Multimap<String, Property> properties) {
    public static final PropertyMap EMPTY = new PropertyMap(ImmutableMultimap.of());

    public PropertyMap {
        properties = ImmutableMultimap.copyOf(properties);
    }

    /** The properties with that name, none when there are none. */
    public Collection<Property> get(String name) {
        return properties.get(name);
    }
}
