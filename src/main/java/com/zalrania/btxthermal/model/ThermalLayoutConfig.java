package com.zalrania.btxthermal.model;

import com.blankj.utilcode.util.ConvertUtils;

import java.util.List;

/**
 * Paddings are converted from dp to px when the object is built; cellWidth and cellHeight stay
 * zero until assigned.
 */
public class ThermalLayoutConfig {

    /** 表格的水平方向上的内边距 单位 px */
    public int paddingHorizontal = ConvertUtils.dp2px(30.0F);
    /** 表格的垂直方向上的内边距 单位 px */
    public int paddingVertical = ConvertUtils.dp2px(20.0F);

    /** 行数 */
    public int rows = 20;
    /** 列数 */
    public int columns = 10;

    /** 每个标注将占据的宽度 */
    public int cellWidth;
    /** 每个表格所占据的高度 */
    public int cellHeight;

    public List<List<String>> labels;

}
