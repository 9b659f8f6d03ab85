package com.gartetia.gk.config;

/**
 * 层层控制中控制要素的元数据信息
 */
public interface ControlElementsMeta {

    /**
     * 输入控制要素获取它对应的目标表
     *
     * @param controlElement 控制要素
     * @return String 目标表
     */
    public String getRefTable(String controlElement);

    /**
     * 输入控制要素字段获取它对应的代码字段
     *
     * @param controlElement 控制要素
     * @return String 代码字段
     */
    public String getRefCodeField(String controlElement);

    /**
     * 输入控制要素字段获取它对应的名称字段
     *
     * @param controlElement 控制要素
     * @return String 名称字段
     */
    public String getRefNameField(String controlElement);
    
    /**
     * 输入控制要素字段获取它对应的选项代码
     *
     * @param controlElement 控制要素
     * @return String 选项代码
     */
    public String getOptionCode(String controlElement);
    

}
