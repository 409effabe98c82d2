/*
 * Describes one timed URL definition as a spreadsheet row for EasyExcel. Each field's
 * ExcelProperty gives its header text and a fixed column position from 0 to 6. Every column is 15
 * wide and the header row is 40 high.
 */
package cn.com.dalbelia.tsm.base.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
@HeadRowHeight(40)
public class UrlDefineTimerDTO implements Serializable {
    private static final long serialVersionUID = -7951803418699270518L;
    @ExcelProperty(value = "名称", index = 0)
    @ColumnWidth(15)
    private String name;

    /**
     * Held as text like every column here, so numeric values such as priority and the cache time
     * in seconds are read and written as strings.
     */
    @ExcelProperty(value = "刷新优先级", index = 1)
    @ColumnWidth(15)
    private String priority;

    @ExcelProperty(value = "前端主机", index = 2)
    @ColumnWidth(15)
    private String frontHost;

    @ExcelProperty(value = "后端内网主机", index = 3)
    @ColumnWidth(15)
    private String backInnerHost;

    @ExcelProperty(value = "后端外网主机", index = 4)
    @ColumnWidth(15)
    private String backOuterHost;

    @ExcelProperty(value = "uri链接", index = 5)
    @ColumnWidth(15)
    private String uri;

    @ExcelProperty(value = "缓存时间，单位s", index = 6)
    @ColumnWidth(15)
    private String cacheExpire;
}
