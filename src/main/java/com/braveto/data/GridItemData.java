/*
 * Pairs an SD-card path with a checked flag, a mutable item whose selection can be toggled through
 * setChecked.
 */
package com.braveto.data;

/**
 * sd卡路径和是否被选中的关联数据类
 * 
 */
public class GridItemData {

    /** sd卡路径 */
    private String mSdCardPath = "";

    /** 是否被选中 */
    private boolean isChecked = false;

    /**
     * Both values are stored as given, so a null path replaces the "" default.
     */
    public GridItemData(String sdCardPath, boolean isChecked) {
        mSdCardPath = sdCardPath;
        this.isChecked = isChecked;
    }

    public String getSdCardPath() {
        return mSdCardPath;
    }

    public void setSdCardPath(String sdCardPath) {
        mSdCardPath = sdCardPath;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
