/*
 * Contract for turning a bill's main row and detail rows into export text.
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gp.BusinessException;

import java.util.ArrayList;
import java.util.Hashtable;

public interface ExportFormatDataInterface {
    public String getFormatData(Hashtable mainMap, ArrayList detailMap) throws BusinessException;
}
