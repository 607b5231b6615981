// Stand-in for Realm Java's io.realm.annotations.PrimaryKey: marks the field whose value identifies a
// stored object (copyToRealmOrUpdate updates the object with the same key, else inserts).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
