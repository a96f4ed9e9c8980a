// Stand-in for the platform class kd.bos.logging.LogFactory, written from this project's calls.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
