/*
 * Builds one record of the aef_errorlog entity. The constructor creates an empty DynamicObject
 * through BusinessDataServiceHelper and stamps it with the current user id from RequestContext and
 * the current time. Each setter writes one property onto that same object and returns this, so
 * calls can be chained. toDynamicObject hands back the object itself, and nothing here saves it.
 */
package kd.fi.aef.entity;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArchiveErrorLogInfo {

	/**
	 * The single wrapped record; every setter mutates it, and toDynamicObject returns it rather
	 * than a copy.
	 */
	private DynamicObject dynObj;
	public ArchiveErrorLogInfo() {
		dynObj =BusinessDataServiceHelper.newDynamicObject("aef_errorlog");
		dynObj.set("creatorid", RequestContext.get().getCurrUserId());
		dynObj.set("creattime", new Date());
	}
	
	public DynamicObject toDynamicObject() {
		return dynObj;
	}
	
	public ArchiveErrorLogInfo setBillType(String billType) {
    	dynObj.set("billtype",  billType);
    	return this;
    }
	
	
	public ArchiveErrorLogInfo setSchemeId(long schemeId) {
    	dynObj.set("schemeid",  schemeId);
    	return this;
    }
	
	public ArchiveErrorLogInfo setBillId(long billId) {
    	dynObj.set("billId",  billId);
    	return this;
    }
	
	public ArchiveErrorLogInfo setBillNo(String billNo) {
		dynObj.set("billno",  billNo);
    	return this;
    }
	
	public ArchiveErrorLogInfo setType(String type) {
	    dynObj.set("type",  type);
    	return this;
    }
	
	/**
	 * Replaces the creator id the constructor took from the request context; setCreatTime likewise
	 * replaces the construction time.
	 */
	public ArchiveErrorLogInfo setCreatorId(long creatorId) {
    	dynObj.set("creatorid",  creatorId);
    	return this;
    }
	
	public ArchiveErrorLogInfo setCreatTime(Date creatTime) {
    	dynObj.set("creattime",  creatTime);
    	return this;
    }

	public ArchiveErrorLogInfo setFilingPeriod(long filingPeriod) {
    	dynObj.set("filingperiod",  filingPeriod);
    	return this;
    }
	
	public ArchiveErrorLogInfo setOrgId(long orgId) {
		dynObj.set("org",  orgId);
    	return this;
    }
	
	public ArchiveErrorLogInfo setTraceid(String traceid) {
	    dynObj.set("traceid",  traceid);
    	return this;
    }
	
	public ArchiveErrorLogInfo setErrorInfo(String errorInfo) {
		 // Keeps at most 500 characters: a 620-character message is stored as its first 500, and a
		 // shorter one is stored unchanged; a null argument throws NullPointerException at
		 // length().
		 if (errorInfo.length() > 500) {
		     dynObj.set("errorinfo", errorInfo.substring(0, 500));
		 } else {
		     dynObj.set("errorinfo", errorInfo);
		 }
		    return this;
		}

	
	public ArchiveErrorLogInfo setBatchCode(String batchCode) {
    	dynObj.set("batchcode",  batchCode);
    	return this;
    }
}
