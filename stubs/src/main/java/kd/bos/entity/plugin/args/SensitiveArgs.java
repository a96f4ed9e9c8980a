// Stand-in for the platform class kd.bos.entity.plugin.args.SensitiveArgs, written from this project's calls.
package kd.bos.entity.plugin.args;

import java.util.EventObject;

public class SensitiveArgs extends EventObject {

    public SensitiveArgs(Object source) {
        super(source);
    }
}
