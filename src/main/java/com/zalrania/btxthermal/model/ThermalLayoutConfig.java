package com.zalrania.btxthermal.model;

import com.blankj.utilcode.util.ConvertUtils;

import java.util.List;

/**
 * Cell sizes are converted from dp to px when the object is built; selectedColumn and selectedRow
 * stay zero until assigned.
 */
public class ThermalLayoutConfig {

    /** 每个单元格的宽度 单位 px */
    public int cellWidth = ConvertUtils.dp2px(30.0F);
    /** 每个单元格的高度 单位 px */
    public int cellHeight = ConvertUtils.dp2px(20.0F);

    /** 行数 */
    public int rows = 20;
    /** 列数 */
    public int columns = 10;

    /** 选中单元格的列 */
    public int selectedColumn;
    /** 选中单元格的行 */
    public int selectedRow;

    public List<List<String>> labels;

}
