/*
 * Holds one record of band data for the UI (id, numeric value, data type, command type and text
 * value) and turns it into a five-field comma-separated string and back, so a record can be passed
 * around as text and rebuilt. Both constructors start from reset, so any field that is not parsed
 * keeps the invalid markers.
 */
package com.ixvonor.wdluo.redwoods.DataType;

//这个类用于UI显示的数据结构
public class UINotifyData {
    public static int INVALID_VAL = -1;
    public static String STRING_INVALID = "invalid";
    //数据类型
    public static final int DATA_TEMPERATURE = 1;
    public static final int DATA_HUMIDITY = 2;
    //CMD类型
    public static final int CMD_TYPE_FACTORY_INFO = 10;
    public static final int CMD_TYPE_DATA = 0x21;

    private int m_iID;//手环ID
    private double m_dVal;//同步手环的数据，没有同步到的数据为INVALID
    private int m_iDataType;//从手环中读取的数据类型
    private int m_iCMDType;//指令类型：厂商信息读取还是传感器信息读取
    private String m_strVal;//厂商信息

    public UINotifyData()
    {
        reset();
    }

    /**
     * Parses over fresh invalid defaults, so a string without exactly five fields leaves every
     * field at its invalid marker; a null string throws from split.
     */
    public UINotifyData(String strNotifyVal)
    {
        reset();
        fromString(strNotifyVal);
    }

    private void reset()
    {
        m_iID = INVALID_VAL;
        m_dVal = INVALID_VAL;
        m_iDataType = INVALID_VAL;
        m_iCMDType = INVALID_VAL;
        m_strVal = STRING_INVALID;
    }

    @Override
    public String toString()
    {
        String strNotifyData;
        // The field order must match the indexes read in fromString: id 3, value 25.5,
        // DATA_TEMPERATURE and CMD_TYPE_DATA with the default text give "3,25.5,1,33,invalid".
        strNotifyData = m_iID + "," +
                m_dVal + ","+
                m_iDataType + ","+
                m_iCMDType + ","+
                m_strVal;
        return strNotifyData;
    }

    public boolean fromString(String strNotifyData)
    {
        boolean isSuccess = false;
        // Any count but five returns false and leaves the fields as they were. A text value
        // containing a comma splits into six parts. String.split drops trailing empty parts, so an
        // empty text value gives four parts. A non-numeric number field throws
        // NumberFormatException.
        String[] values = strNotifyData.split(",");
        if (values.length == 5)
        {
            isSuccess = true;
            m_iID = Integer.parseInt(values[0]);
            m_dVal = Double.parseDouble(values[1]);
            m_iDataType = Integer.parseInt(values[2]);
            m_iCMDType = Integer.parseInt(values[3]);
            m_strVal = values[4];
        }
        return isSuccess;
    }

    public int getM_iID() {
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

    public void setM_iID(int m_iID) {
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
