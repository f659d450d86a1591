/*
 * Sample payload returned by the example controllers; name, count and tags have no setters and
 * stay null, so the JSON shows how each null type is filled.
 */
package org.galrerex.stone.stoneComEx.example.servlet;

import java.util.List;

import org.galrerex.stone.stoneComEx.common.component.base.XssParameter;

/**
 * 示例返回对象: 空值及html字符串
 */
public class ExampleBean {

    private String name;

    private Integer count;

    private List<String> tags;

    private String title;

    /**
     * xss=false exempts this field from escaping, so the servlet test gets <i>原样</i> back
     * unchanged.
     */
    @XssParameter(xss = false)
    private String html;

    public String getName() {
        return name;
    }

    public Integer getCount() {
        return count;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
