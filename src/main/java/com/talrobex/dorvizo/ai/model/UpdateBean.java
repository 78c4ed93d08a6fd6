/*
 * Holds update data: version numbers, a download URL and two arrays of update-note lines. The
 * static helper getUpdateInfoInStr joins either note array into a single text block.
 */
package com.talrobex.dorvizo.ai.model;

public class UpdateBean {
    private int new_appver;
    private int new_appver_str;
    private String url;
    private String[] update_info;
    private String[] update_info_en;

    /**
     * Puts a newline between elements but none after the last one, so {"a", "b"} becomes "a\nb". A
     * null array gives "" and a null element is appended as "null".
     */
    public static String getUpdateInfoInStr(String[] update_info) {
        StringBuilder builder = new StringBuilder();
        if(update_info != null) {
            for (int i = 0; i < update_info.length; ++i) {
                builder.append(update_info[i]);
                if(i != update_info.length - 1) {
                    builder.append("\n");
                }
            }
        }
        return builder.toString();
    }

    public int getNew_appver() {
        return new_appver;
    }

    public int getNew_appver_str() {
        return new_appver_str;
    }

    public String[] getUpdate_info() {
        return update_info;
    }

    public String[] getUpdate_info_en() {
        return update_info_en;
    }

    public String getUrl() {
        return url;
    }

    public void setNew_appver(int new_appver) {
        this.new_appver = new_appver;
    }

    public void setNew_appver_str(int new_appver_str) {
        this.new_appver_str = new_appver_str;
    }

    public void setUpdate_info(String[] update_info) {
        this.update_info = update_info;
    }

    public void setUpdate_info_en(String[] update_info_en) {
        this.update_info_en = update_info_en;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
