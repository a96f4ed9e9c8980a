// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper, written from this project's calls.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    /** Calls methodName with params on the service serviceName of the app's service factory package. */
    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName,
            Object... params) {
        throw new UnsupportedOperationException("DispatchServiceHelper.invokeService");
    }
}
