// Stand-in for the platform class kd.bos.entity.plugin.args.BeginOperationTransactionArgs, written from this project's calls.
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
