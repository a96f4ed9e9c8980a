// Stand-in for the platform class kd.sdk.annotation.SdkPlugin, written from this project's calls.
package kd.sdk.annotation;

public @interface SdkPlugin {
    String name() default "";
}
