// Stand-in for the platform class kd.bos.permission.api.FieldControlRule, written from this project's calls.
package kd.bos.permission.api;

public class FieldControlRule {
}
