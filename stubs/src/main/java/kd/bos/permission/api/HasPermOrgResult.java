// Stand-in for the platform class kd.bos.permission.api.HasPermOrgResult, written from this project's calls.
package kd.bos.permission.api;

public class HasPermOrgResult {
}
