// Stand-in for the platform class kd.bos.service.ServiceFactory, written from this project's calls.
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> serviceClass) {
        throw new UnsupportedOperationException("ServiceFactory.getService");
    }
}
