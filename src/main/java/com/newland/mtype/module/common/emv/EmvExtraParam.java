/*
 * Bundles three extra EMV options, two boolean flags that default to false and an int array of
 * custom tags, with getters, setters and a constructor that sets all three at once.
 */
package com.newland.mtype.module.common.emv;

public class EmvExtraParam {
    /**
     * 是否支持国密标识
     */
    private boolean isSupportSM = false;
    /**
     * 非接是否支持应用选择标识
     */
    private boolean isRFSupportAppsel = false;
    /**
     * 自定义TAG
     */
    private int[] customerTag;

    public EmvExtraParam() {
    }

    /**
     * customerTag keeps the passed array reference, and the no-argument constructor leaves it
     * null.
     */
    public EmvExtraParam(boolean isSupportSM, boolean isRFSupportAppsel, int[] customerTag) {
        this.isSupportSM = isSupportSM;
        this.isRFSupportAppsel = isRFSupportAppsel;
        this.customerTag = customerTag;
    }

    public boolean isSupportSM() {
        return isSupportSM;
    }

    public void setSupportSM(boolean supportSM) {
        isSupportSM = supportSM;
    }

    public boolean isRFSupportAppsel() {
        return isRFSupportAppsel;
    }

    public void setRFSupportAppsel(boolean RFSupportAppsel) {
        isRFSupportAppsel = RFSupportAppsel;
    }

    public int[] getCustomerTag() {
        return customerTag;
    }

    public void setCustomerTag(int[] customerTag) {
        this.customerTag = customerTag;
    }
}
