// Stand-in for the platform class kd.hr.hbp.business.function.service.ReportFunctionExecuteService, written from this project's calls.
package kd.hr.hbp.business.function.service;

public class ReportFunctionExecuteService {
}
