// Stand-in for the platform class kd.bos.entity.plugin.AddValidatorsEventArgs, written from this project's calls.
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs {
}
