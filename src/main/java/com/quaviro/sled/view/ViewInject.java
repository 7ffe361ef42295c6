/*
 * Marks a field, visible at runtime, with the resource id of the view to assign to it.
 */
package com.quaviro.sled.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// 该注释用于FindView注入
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
    public int id();
}
