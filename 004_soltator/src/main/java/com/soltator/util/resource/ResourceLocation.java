package com.soltator.util.resource;

/**
 * A place where resources (machines, nodes) are, named by a path such as "/Europe/London"; "/" is
 * the root, which holds every place.
 */
public interface ResourceLocation {

    /**
     * The path naming this place, e.g. "/Europe/London", or "/" for the root.
     */
    String getName();
}
