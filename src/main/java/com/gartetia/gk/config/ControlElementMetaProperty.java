/*
 * Holds the metadata of one control element: its field name, the option code it maps to, and the
 * reference table with the code and name columns used to load that element's reference. Values are
 * set once in the constructor and read back through getters; there are no setters.
 */
package com.gartetia.gk.config;

/**
 * 每个控制要素的元数据信息<br>
 * 包括字段名、对应的选项代码以及加载该控制要素参照的参照表、代码字段和名称字段
 *
 */
public class ControlElementMetaProperty
{
    String fieldName = null;            //字段名（控制要素）

    String optionCode = null;           //对应的选项代码

    String refTableName = null;         //参照表
    String refCodeField = null;         //参照代码字段
    String refNameField = null;         //参照名称字段


    /**
     * Stores each argument as given, with no checks, so any of them may be null.
     */
    public ControlElementMetaProperty(String fieldName
            , String optionCode
            , String refTableName, String refCodeField, String refNameField)
    {
        this.fieldName = fieldName;
        this.optionCode = optionCode;
        this.refTableName = refTableName;
        this.refCodeField = refCodeField;
        this.refNameField = refNameField;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public String getOptionCode()
    {
        return optionCode;
    }

    public String getRefCodeField()
    {
        return refCodeField;
    }

    public String getRefNameField()
    {
        return refNameField;
    }

    public String getRefTableName()
    {
        return refTableName;
    }


}
