/*
 * Marks config fields with the server key that fills them; runtime retention lets reflection read
 * the key.
 */
package com.ixtefen.android.vodka.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name of the server config value (MajorLogin response) that sets the annotated field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigKey {
    /**
     * The key name as it appears in the server config.
     */
    String value();
}
