/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an indexed column (an index named index_&lt;table&gt;_&lt;column&gt; is created with the table). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
}
