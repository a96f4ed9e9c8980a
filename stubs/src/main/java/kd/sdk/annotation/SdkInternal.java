// Stand-in for the platform class kd.sdk.annotation.SdkInternal, written from this project's calls.
package kd.sdk.annotation;

public @interface SdkInternal {
}
