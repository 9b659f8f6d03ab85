/*
 * Cancels write-offs for a request by running three injected steps in order: clear the write-off
 * flags, update the balance, then delete the write-off records. It then stores a success result
 * text.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *取消核销操作组件
 * 
 */
public class GKUnExpendAction extends ServletAction {
	
	/**
	 * 清空核销情况的接口实现
	 */
	private DecFlgSetter decFlgSetter;
	
	/**
	 * 余额更新接口，在从核销记录中实际核销的金额。
	 */
	private BalanceSaver balanceSaver;
	
	/**
	 * 核销记录删除操作
	 */
	private DecRecordDeleter decRecordDeleter;
	

	public GKUnExpendAction() {
	}

	public GKUnExpendAction(DecFlgSetter decFlgSetter,
			BalanceSaver balanceSaver, DecRecordDeleter decRecordDeleter) {
		super();
		this.decFlgSetter = decFlgSetter;
		this.balanceSaver = balanceSaver;
		this.decRecordDeleter = decRecordDeleter;
	}

	/**
	 * No step is caught, so an exception stops the later steps. With GKUnExpendBalanceSaver, the
	 * balance SQL reads amounts from ma_cp_dec_record, so those records must still exist when save
	 * runs.
	 */
	public String execute(HttpServletRequest req, HttpServletResponse rep) throws BusinessException {
		//1.清核销状态
		decFlgSetter.cancelDecFlg(req);
		//2.更新指标余额
		balanceSaver.save(req);
		//3.删除核销记录
		decRecordDeleter.deleteDecRecord(req);
		//4.设置返回结果
		resultstring = wrapResultStr("true", "取消核销成功!");
		return "success";
	}

	
	
	
}
