// Stand-in for the platform class kd.sdk.annotation.SdkPublic, written from this project's calls.
package kd.sdk.annotation;

public @interface SdkPublic {
    String scriptName() default "";
}
