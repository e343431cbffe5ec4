package com.calvirio.commonlib.viewmodel;

/**
 * 国家/地区列表（assets/country/*.json）中的一项
 */
public class Country {
    /**
     * 代码，如 US
     */
    public String countryCode;
    /**
     * 显示名称
     */
    public String countryName;
    /**
     * 名称的拼音（中文列表用来排序、索引和搜索），其它语言可为空
     */
    public String countryPinyin;
}
