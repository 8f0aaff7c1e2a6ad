/*
 * The summary one archive engine returns for its scheme entry: the bill types it ran, whether it
 * succeeded, the bill numbers and the ids archived or reversed, and the error messages. The error
 * message infos start as an empty list that callers add (pk, 2, message) tuples to.
 */
package kd.fi.aef.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;

/**
 * 归档结果
 */
public class ArchiveResult {
	private List<String> billTypes;
	
	private Boolean isSuccess;
	
	private Map<Object, String> billNos;
	
	private List<Long> successPkIds;
	
	private List<String> errorMessages;
	
	private List<ThreeTuple<Long, Integer, String>> errorMessageInfos = new ArrayList<>(16);

	public void setBillTypes(List<String> billTypes) {
		this.billTypes = billTypes;
	}

	public Boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setBillNos(Map<Object, String> billNos) {
		this.billNos = billNos;
	}

	public List<Long> getSuccessPkIds() {
		return successPkIds;
	}

	public void setSuccessPkIds(List<Long> successPkIds) {
		this.successPkIds = successPkIds;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(List<String> errorMessages) {
		this.errorMessages = errorMessages;
	}

	public List<ThreeTuple<Long, Integer, String>> getErrorMessageInfos() {
		return errorMessageInfos;
	}
}
