/*
 * Holds one notification record (an ID, a numeric value, data and command type codes and a text
 * value) and turns it into a comma-separated text line and back. toString writes the five fields
 * in a fixed order and fromString reads that same order, so a record survives the round trip only
 * if its text value contains no comma. Both constructors start from sentinel values (-1 for the
 * numbers, "invalid" for the text), so a field that is never set or parsed can be told apart.
 */
package com.ixvonor.wdluo.redwoods.ble.DataType;

public class UINotifyData {
    private Long m_iID;
    private double m_dVal;
    private int m_iDataType;
    private int m_iCMDType;
    private String m_strVal;

    public static final int CMD_TYPE_FACTORY_INFO = 0x0a;
    public static final int CMD_TYPE_DATA = 0x21;

    public static final int DATA_TEMPERATURE = 1;
    public static final int DATA_HUMIDITY = 2;

    public static int INVALID_VAL = -1;
    public static Long LONGINVALID_VAL = (long) -1;
    public static String STRING_INVALID = "invalid";

    /**
     * Sets the sentinels; m_dVal becomes -1.0.
     */
    private void reset()
    {
        m_iID = LONGINVALID_VAL;
        m_dVal = INVALID_VAL;
        m_iDataType = INVALID_VAL;
        m_iCMDType = INVALID_VAL;
        m_strVal = STRING_INVALID;
    }

    public UINotifyData() {
        reset();
    }

    /**
     * reset runs first, so a line that is not five fields long leaves every field at its sentinel.
     */
    public UINotifyData(String strVal) {
        reset();
        fromString(strVal);
    }

    /**
     * Example: ID 5, value 23.5, DATA_TEMPERATURE, CMD_TYPE_DATA and "ok" give "5,23.5,1,33,ok".
     */
    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(m_iID);
        strBuf.append(",");
        strBuf.append(m_dVal);
        strBuf.append(",");
        strBuf.append(m_iDataType);
        strBuf.append(",");
        strBuf.append(m_iCMDType);
        strBuf.append(",");
        strBuf.append(m_strVal);
        return strBuf.toString();
    }

    public boolean fromString(String strVal) {
        boolean ret = true;
        // split drops trailing empty parts, so "5,23.5,1,33," yields four parts and is rejected.
        String[] strs = strVal.split(",");
        if (strs.length == 5) {
            // A part that is not a number throws NumberFormatException; fields assigned before
            // that part keep their new values.
            m_iID = Long.parseLong(strs[0]);
            m_dVal = Double.parseDouble(strs[1]);
            m_iDataType = Integer.parseInt(strs[2]);
            m_iCMDType = Integer.parseInt(strs[3]);
            m_strVal = strs[4];
        } else
            ret = false;
        return ret;
    }

    public Long getM_iID() {
        return m_iID;
    }

    public double getM_dVal() {
        return m_dVal;
    }

    public int getM_iDataType() {
        return m_iDataType;
    }

    public int getM_iCMDType() {
        return m_iCMDType;
    }

    public String getM_strVal() {
        return m_strVal;
    }

    public void setM_iID(Long m_iID) {
        this.m_iID = m_iID;
    }

    public void setM_dVal(double m_dVal) {
        this.m_dVal = m_dVal;
    }

    public void setM_iDataType(int m_iDataType) {
        this.m_iDataType = m_iDataType;
    }

    public void setM_iCMDType(int m_iCMDType) {
        this.m_iCMDType = m_iCMDType;
    }

    public void setM_strVal(String m_strVal) {
        this.m_strVal = m_strVal;
    }
}
