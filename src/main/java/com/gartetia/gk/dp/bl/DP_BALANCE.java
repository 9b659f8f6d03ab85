/*
 * Holds one balance record as a mutable bean of codes, identifiers and amounts, each reached
 * through a getter and setter that stores or returns the value as given. preConstruct rewrites
 * most string fields in place by wrapping them in single quotes, so afterwards the string getters
 * return quoted text instead of what the setters stored. Order matters: values set after
 * preConstruct stay unquoted, and a second call quotes again, e.g. 001 becomes '001' and then
 * ''001''. Nothing here validates, totals or links the amounts.
 */
package com.gartetia.gk.dp.bl;

public class DP_BALANCE {
	/**
	 * String fields start null, and preConstruct keeps a null field null rather than quoting it.
	 */
	private String DP_BALANCE_ID = null;
	private String BI_BALANCE_ID = null;
	/**
	 * Unlike every other int field, ND starts at 2006 rather than 0, so a record never given setND
	 * still reports that value.
	 */
	private int ND = 2006;
	private String IS_CARRYDOWN = null;
	private String OLDPD_BALANCE_ID = null;
	private String BI_TARGET_CODE = null;
	private String ORG_CODE = null;
	private String CO_CODE = null;
	private String b_ACC_ID = null;
	private String b_ACC_CODE = null;
	private String OUTLAY_CODE = null;
	private String PROJECT_TYPE_CODE = null;
	private String PROJECT_CODE = null;
	private String FUND_CODE = null;
	private String ORIGIN_CODE = null;
	private String PAYTYPE_CODE = null;
	private String PAYOUT_CODE = null;
	private String MANAGE_CODE = null;
	private String INCEPTDOC_CODE = null;
	private String SENDDOC_TYPE_CODE = null;
	private String SENDDOC_CODE = null;
	/**
	 * Amounts are doubles defaulting to 0.00; preConstruct touches only the seven from DP_CD_MONEY
	 * to CD_MONEY.
	 */
	private double DP_CD_MONEY = 0.00;
	private double DP_CD_USE_MONEY = 0.00;
	private double PD_MONEY = 0.00;
	private double AM_MONEY = 0.00;
	private double CP_MONEY = 0.00;
	private double FREEZE_MONEY = 0.00;
	private double CD_MONEY = 0.00;
	private boolean IS_FIX_PAY = false;
	private int FIX_PAY_RATE = 0;
	private double FIX_PAY_MONEY = 0.00;
	/**
	 * ATTR1 to ATTR5 are never quoted by preConstruct, so their getters always return exactly what
	 * the setters stored.
	 */
	private String ATTR1 = null;
	private String ATTR2 = null;
	private String ATTR3 = null;
	private String ATTR4 = null;
	private String ATTR5 = null;
	/**
	 * Twelve numbered amounts that are only stored and returned; no method in this class reads
	 * them together.
	 */
	private double DP_MONEY1 = 0.00;
	private double DP_MONEY2 = 0.00;
	private double DP_MONEY3 = 0.00;
	private double DP_MONEY4 = 0.00;
	private double DP_MONEY5 = 0.00;
	private double DP_MONEY6 = 0.00;
	private double DP_MONEY7 = 0.00;
	private double DP_MONEY8 = 0.00;
	private double DP_MONEY9 = 0.00;
	private double DP_MONEY10 = 0.00;
	private double DP_MONEY11 = 0.00;
	private double DP_MONEY12 = 0.00;
	/**
	 * Reached only through getSTAMP and setSTAMP; nothing in this class reads or changes it
	 * otherwise.
	 */
	private int STAMP = 0;
	/**
	 * Independent of FREEZE_MONEY: no method copies or derives one from the other, and
	 * preConstruct leaves this one alone.
	 */
	private double A_FREEZE_MONEY = 0.00;
	// Wraps each non-null string field in single quotes.
	public void preConstruct(){
		// The null test must come first, because StringBuffer.append of a null String appends the
		// text null, which would turn an unset field into 'null'.
		DP_BALANCE_ID = DP_BALANCE_ID == null?null:new StringBuffer().append("'").append(DP_BALANCE_ID).append("'").toString();
		BI_BALANCE_ID = BI_BALANCE_ID == null?null:new StringBuffer().append("'").append(BI_BALANCE_ID).append("'").toString();
		ND   = ND==0?0:ND;
		IS_CARRYDOWN = IS_CARRYDOWN == null?null:new StringBuffer().append("'").append(IS_CARRYDOWN).append("'").toString();
		OLDPD_BALANCE_ID = OLDPD_BALANCE_ID == null?null:new StringBuffer().append("'").append(OLDPD_BALANCE_ID).append("'").toString();
		BI_TARGET_CODE = BI_TARGET_CODE == null?null:new StringBuffer().append("'").append(BI_TARGET_CODE).append("'").toString();
		ORG_CODE = ORG_CODE == null?null:new StringBuffer().append("'").append(ORG_CODE).append("'").toString();
		CO_CODE = CO_CODE == null?null:new StringBuffer().append("'").append(CO_CODE).append("'").toString();
		// The lower-case b fields are quoted like the rest, so getB_ACC_ID and getB_ACC_CODE also
		// return quoted text after this call.
		b_ACC_ID = b_ACC_ID == null?null:new StringBuffer().append("'").append(b_ACC_ID).append("'").toString();
		b_ACC_CODE = b_ACC_CODE == null?null:new StringBuffer().append("'").append(b_ACC_CODE).append("'").toString();
		OUTLAY_CODE = OUTLAY_CODE == null?null:new StringBuffer().append("'").append(OUTLAY_CODE).append("'").toString();
		PROJECT_TYPE_CODE = PROJECT_TYPE_CODE == null?null:new StringBuffer().append("'").append(PROJECT_TYPE_CODE).append("'").toString();
		PROJECT_CODE = PROJECT_CODE == null?null:new StringBuffer().append("'").append(PROJECT_CODE).append("'").toString();
		FUND_CODE = FUND_CODE == null?null:new StringBuffer().append("'").append(FUND_CODE).append("'").toString();
		ORIGIN_CODE = ORIGIN_CODE == null?null:new StringBuffer().append("'").append(ORIGIN_CODE).append("'").toString();
		PAYTYPE_CODE = PAYTYPE_CODE == null?null:new StringBuffer().append("'").append(PAYTYPE_CODE).append("'").toString();
		PAYOUT_CODE = PAYOUT_CODE == null?null:new StringBuffer().append("'").append(PAYOUT_CODE).append("'").toString();
		MANAGE_CODE = MANAGE_CODE == null?null:new StringBuffer().append("'").append(MANAGE_CODE).append("'").toString();
		INCEPTDOC_CODE = INCEPTDOC_CODE == null?null:new StringBuffer().append("'").append(INCEPTDOC_CODE).append("'").toString();
		SENDDOC_TYPE_CODE = SENDDOC_TYPE_CODE == null?null:new StringBuffer().append("'").append(SENDDOC_TYPE_CODE).append("'").toString();
		SENDDOC_CODE = SENDDOC_CODE == null?null:new StringBuffer().append("'").append(SENDDOC_CODE).append("'").toString();
		// In Java -0.0 == 0.00 is true, so a negative-zero amount is replaced by positive 0.00
		// here; every other value, NaN included, is written back unchanged.
		DP_CD_MONEY   = DP_CD_MONEY==0.00?0.00:DP_CD_MONEY;
		DP_CD_USE_MONEY   = DP_CD_USE_MONEY==0.00?0.00:DP_CD_USE_MONEY;
		PD_MONEY   = PD_MONEY==0.00?0.00:PD_MONEY;
		AM_MONEY   = AM_MONEY==0.00?0.00:AM_MONEY;
		CP_MONEY   = CP_MONEY==0.00?0.00:CP_MONEY;
		FREEZE_MONEY   = FREEZE_MONEY==0.00?0.00:FREEZE_MONEY;
		CD_MONEY   = CD_MONEY==0.00?0.00:CD_MONEY;
	}
		
	/**
	 * Returns the stored text, quoted only if preConstruct has already run on this object.
	 */
	public String getDP_BALANCE_ID(){
		return DP_BALANCE_ID;
	}
	public void setDP_BALANCE_ID(String value){
		DP_BALANCE_ID  = value;
	}

	public void setBI_BALANCE_ID(String  value) {
		BI_BALANCE_ID = value;
    }
    public String getBI_BALANCE_ID(){
    	return BI_BALANCE_ID;
    }	

	/**
	 * Accepts any int, zero and negatives included; no range is enforced.
	 */
	public void setND(int value) {
	   ND = value;
	}
    
    public int getND(){
    	return ND;
    }	
    public void setIS_CARRYDOWN(String  value) {
    	IS_CARRYDOWN = value;
    }
    
    public String getIS_CARRYDOWN(){
    	return IS_CARRYDOWN;
    }	
    public void setOLDPD_BALANCE_ID(String  value) {
    	OLDPD_BALANCE_ID = value;
    }
    
    public String getOLDPD_BALANCE_ID(){
    	return OLDPD_BALANCE_ID;
    }	
    public void setBI_TARGET_CODE(String  value) {
    	BI_TARGET_CODE = value;
    }
    
    public String getBI_TARGET_CODE(){
    	return BI_TARGET_CODE;
    }	
    public void setORG_CODE(String  value) {
    	ORG_CODE = value;
    }
    
    public String getORG_CODE(){
    	return ORG_CODE;
    }	
    public void setCO_CODE(String  value) {
    	CO_CODE = value;
    }
    
    public String getCO_CODE(){
    	return CO_CODE;
    }	
 
	/**
	 * The accessors capitalise the leading b while the field keeps it lower-case; bean
	 * introspection decapitalises B_ACC_ID to b_ACC_ID because its second character is not
	 * upper-case, so the property name still matches the field.
	 */
	public void setB_ACC_ID(String b_ACC_ID) {
		this.b_ACC_ID = b_ACC_ID;
	}

	public void setB_ACC_CODE(String b_ACC_CODE) {
		this.b_ACC_CODE = b_ACC_CODE;
	}
    /**
     * The fixed-pay flag, rate and amount are set independently; nothing checks that the rate or
     * amount agree with IS_FIX_PAY.
     */
    public void setFIX_PAY_MONEY(double value) {
    	FIX_PAY_MONEY = value;
    }
    /**
     * The rate is an int, so a value such as 2.5 cannot be held and must be rounded or scaled by
     * the caller.
     */
    public void setFIX_PAY_RATE(int value) {
    	FIX_PAY_RATE = value;
    }
    public void setIS_FIX_PAY(boolean value) {
    	IS_FIX_PAY = value;
    }
    /**
     * Money setters keep the double exactly as passed, with no rounding to two places; 0.1 + 0.2
     * passed in is stored as 0.30000000000000004.
     */
    public void setCD_MONEY(double value) {
    	CD_MONEY = value;
    }
    public void setFREEZE_MONEY(double value) {
    	FREEZE_MONEY = value;
    }
    public void setCP_MONEY(double value) {
    	CP_MONEY = value;
    }
    public void setAM_MONEY(double value) {
    	AM_MONEY = value;
    }
    public void setPD_MONEY(double value) {
    	PD_MONEY = value;
    }
    public void setDP_CD_USE_MONEY(double value) {
    	DP_CD_USE_MONEY = value;
    }
    public void setDP_CD_MONEY(double value) {
    	DP_CD_MONEY = value;
    }
    
    /**
     * Each string setter replaces the field outright, so setting a value after preConstruct drops
     * the quoting for that field until preConstruct runs again.
     */
    public void setSENDDOC_CODE(String  value) {
    	SENDDOC_CODE = value;
    }
    public void setSENDDOC_TYPE_CODE(String  value) {
    	SENDDOC_TYPE_CODE = value;
    }
    public void setINCEPTDOC_CODE(String  value) {
    	INCEPTDOC_CODE = value;
    }
    public void setMANAGE_CODE(String  value) {
    	MANAGE_CODE = value;
    }
    public void setPAYOUT_CODE(String  value) {
    	PAYOUT_CODE = value;
    }
    public void setPAYTYPE_CODE(String  value) {
    	PAYTYPE_CODE = value;
    }
    public void setORIGIN_CODE(String  value) {
    	ORIGIN_CODE = value;
    }
    public void setFUND_CODE(String  value) {
    	FUND_CODE = value;
    }
    public void setPROJECT_CODE(String  value) {
    	PROJECT_CODE = value;
    }
    public void setPROJECT_TYPE_CODE(String  value) {
    	PROJECT_TYPE_CODE = value;
    }
    public void setOUTLAY_CODE(String  value) {
    	OUTLAY_CODE = value;
    }


	public String getB_ACC_ID() {
		return b_ACC_ID;
	}

	public String getB_ACC_CODE() {
		return b_ACC_CODE;
	}
    /**
     * Fixed-pay values are returned as stored; preConstruct does not alter them.
     */
    public double getFIX_PAY_MONEY() {
        return FIX_PAY_MONEY;
    }
    public int getFIX_PAY_RATE() {
    	return FIX_PAY_RATE;
    }
    /**
     * Uses the is prefix that bean conventions allow for boolean getters, so introspection exposes
     * this as the property IS_FIX_PAY.
     */
    public boolean isIS_FIX_PAY() {
    	return IS_FIX_PAY;
    }
    public double getCD_MONEY() {
    	return CD_MONEY;
    }
    public double getFREEZE_MONEY() {
    	return FREEZE_MONEY;
    }
    public double getCP_MONEY() {
    	return CP_MONEY;
    }
    public double getAM_MONEY() {
    	return AM_MONEY;
    }
    public double getPD_MONEY() {
    	return PD_MONEY;
    }
    public double getDP_CD_USE_MONEY() {
    	return DP_CD_USE_MONEY;
    }
    public double getDP_CD_MONEY() {
    	return DP_CD_MONEY;
    }
    
    /**
     * Returns the value quoted or plain depending on whether preConstruct ran after the last
     * setSENDDOC_CODE.
     */
    public String getSENDDOC_CODE() {
    	return SENDDOC_CODE;
    }
    public String getSENDDOC_TYPE_CODE() {
    	return SENDDOC_TYPE_CODE;
    }
    public String getINCEPTDOC_CODE() {
    	return INCEPTDOC_CODE;
    }
    public String getMANAGE_CODE() {
    	return MANAGE_CODE;
    }
    public String getPAYOUT_CODE() {
    	return PAYOUT_CODE;
    }
    public String getPAYTYPE_CODE() {
    	return PAYTYPE_CODE;
    }
    public String getORIGIN_CODE() {
    	return ORIGIN_CODE;
    }
    public String getFUND_CODE() {
    	return FUND_CODE;
    }
    public String getPROJECT_CODE() {
    	return PROJECT_CODE;
    }
    public String getPROJECT_TYPE_CODE() {
    	return PROJECT_TYPE_CODE;
    }
    public String getOUTLAY_CODE() {
    	return OUTLAY_CODE;
    }

    /**
     * Returns whatever setA_FREEZE_MONEY last stored, or 0.00 if it was never set.
     */
    public double getA_FREEZE_MONEY() {
    	return A_FREEZE_MONEY;
    }
    
    public void setA_FREEZE_MONEY(double value) {
    	this.A_FREEZE_MONEY = value;
    }
	
    /**
     * ATTR getters return raw values even after preConstruct, unlike the code and identifier
     * getters.
     */
    public String getATTR1() {
		return ATTR1;
    }
	public void setATTR1(String ATTR1) {
		this.ATTR1 = ATTR1;
	}
	public String getATTR2() {
		return ATTR2;
	}
	public void setATTR2(String ATTR2) {
		this.ATTR2 = ATTR2;
	}
	public String getATTR3() {
		return ATTR3;
	}
	public void setATTR3(String ATTR3) {
		this.ATTR3 = ATTR3;
	}
	public String getATTR4() {
		return ATTR4;
	}
	public void setATTR4(String ATTR4) {
		this.ATTR4 = ATTR4;
	}
	public String getATTR5() {
		return ATTR5;
	}
	public void setATTR5(String ATTR5) {
		this.ATTR5 = ATTR5;
	}
	/**
	 * Accessors for the numbered amounts are ordered 1, 10, 11, 12, 2 and on; the order has no
	 * effect on behaviour.
	 */
	public double getDP_MONEY1() {
		return DP_MONEY1;
	}
	public void setDP_MONEY1(double DP_MONEY1) {
		this.DP_MONEY1 = DP_MONEY1;
	}
	public double getDP_MONEY10() {
		return DP_MONEY10;
	}
	public void setDP_MONEY10(double DP_MONEY10) {
		this.DP_MONEY10 = DP_MONEY10;
	}
	public double getDP_MONEY11() {
		return DP_MONEY11;
	}
	public void setDP_MONEY11(double DP_MONEY11) {
		this.DP_MONEY11 = DP_MONEY11;
	}
	public double getDP_MONEY12() {
		return DP_MONEY12;
	}
	public void setDP_MONEY12(double DP_MONEY12) {
		this.DP_MONEY12 = DP_MONEY12;
	}
	public double getDP_MONEY2() {
		return DP_MONEY2;
	}
	public void setDP_MONEY2(double DP_MONEY2) {
		this.DP_MONEY2 = DP_MONEY2;
	}
	public double getDP_MONEY3() {
		return DP_MONEY3;
	}
	public void setDP_MONEY3(double DP_MONEY3) {
		this.DP_MONEY3 = DP_MONEY3;
	}
	public double getDP_MONEY4() {
		return DP_MONEY4;
	}
	public void setDP_MONEY4(double DP_MONEY4) {
		this.DP_MONEY4 = DP_MONEY4;
	}
	public double getDP_MONEY5() {
		return DP_MONEY5;
	}
	public void setDP_MONEY5(double DP_MONEY5) {
		this.DP_MONEY5 = DP_MONEY5;
	}
	public double getDP_MONEY6() {
		return DP_MONEY6;
	}
	public void setDP_MONEY6(double DP_MONEY6) {
		this.DP_MONEY6 = DP_MONEY6;
	}
	public double getDP_MONEY7() {
		return DP_MONEY7;
	}
	public void setDP_MONEY7(double DP_MONEY7) {
		this.DP_MONEY7 = DP_MONEY7;
	}
	public double getDP_MONEY8() {
		return DP_MONEY8;
	}
	public void setDP_MONEY8(double DP_MONEY8) {
		this.DP_MONEY8 = DP_MONEY8;
	}
	public double getDP_MONEY9() {
		return DP_MONEY9;
	}
	public void setDP_MONEY9(double DP_MONEY9) {
		this.DP_MONEY9 = DP_MONEY9;
	}
	/**
	 * Returns the last value given to setSTAMP, or 0 if none was given.
	 */
	public int getSTAMP() {
		return STAMP;
	}
	public void setSTAMP(int STAMP) {
		this.STAMP = STAMP;
	}
}
