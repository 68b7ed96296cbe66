// Stand-in for the host SDK (kd.sdk): marks a public SDK class.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
    String scriptName() default "";
}
