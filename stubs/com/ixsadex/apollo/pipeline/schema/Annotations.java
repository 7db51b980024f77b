// Stand-in for the crawler host's platform: the schema annotations that WebConfig and its auth
// entries carry. Only the attributes the plug-in sets are declared; all are kept at run time so
// the host stand-in can read the declared defaults.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class Annotations {

  private Annotations() {
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface Schema {
    String type() default "";
    String title() default "";
    String description() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaProperty {
    String name() default "";
    String title() default "";
    String description() default "";
    String defaultValue() default "";
    String hints() default "";
    boolean required() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyRef {
    Class<?> clazz();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyGroup {
    String label();
    String[] properties();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyOverride {
    String field();
    String defaultValue() default "";
    String[] defaultValueArray() default {};
    String hints() default "";
    String description() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyOverrides {
    SchemaPropertyOverride[] values();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface ArrayProperty {
    String defaultValue() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface BooleanProperty {
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface StringProperty {
    String[] allowedValues() default {};
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface NumberProperty {
    double minimum() default Double.NEGATIVE_INFINITY;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface IntegerProperty {
    long minimum() default Long.MIN_VALUE;
    long maximum() default Long.MAX_VALUE;
    boolean exclusiveMaximum() default false;
  }
}
