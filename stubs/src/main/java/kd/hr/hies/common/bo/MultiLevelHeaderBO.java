// Stand-in for the platform class kd.hr.hies.common.bo.MultiLevelHeaderBO, written from this project's calls.
package kd.hr.hies.common.bo;

public class MultiLevelHeaderBO {
}
