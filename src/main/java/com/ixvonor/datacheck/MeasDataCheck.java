/*
 * Converts a raw measurement into a calibrated value, using a list of calibration keys and a map
 * from each key to its expected value. dataCheckDisplay asks getData for the two keys nearest the
 * reading. getData finds them by calling getApproximate twice, removing the first pick before the
 * second search. dataCheckDisplay then follows the straight line through those two points, which
 * also extends past the outermost keys. With a single key it scales the reading in proportion
 * instead. The instance setter keeps its own sized copies of a calibration table.
 */
package com.ixvonor.datacheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MeasDataCheck {
    /* 当前校准表：原始值（升序）与对应的期望值 */
    private double[] originalData = new double[0];
    private double[] expectedData = new double[0];

    /**
     * Takes the calibration table DataCheckActivity saved: the first count entries of two parallel
     * arrays, original values in ascending order.
     */
    public void setDataCheckList(double[] original, double[] expected, int count) {
        // Arrays.copyOf makes new arrays of exactly count entries, cutting longer inputs and
        // padding shorter ones with zeros.
        originalData = Arrays.copyOf(original, count);
        expectedData = Arrays.copyOf(expected, count);
    }

    /*返回数据*/
    public static double dataCheckDisplay(double data_now,List<Double> keyList,Map<Double,Double>map){
        // An empty key list falls through to the final return of 0.0.
        if (keyList.size() != 0) {
            if (keyList.size() == 1) {
                // One key gives a line through the origin, e.g. key 50 mapped to 100 turns a
                // reading of 20 into 20 * 100 / 50 = 40.00. Locale.US keeps the decimal point a
                // dot so Double.valueOf can parse the formatted text.
                return Double.valueOf(String.format(Locale.US, "%.2f", data_now * map.get(keyList.get(0)) / keyList.get(0)));//保留两位小数点
            } else {

                double value0;
                double value1;
                // The first entry is the key nearest the reading and the second is the nearest
                // among the keys that remain.
                List<Double> dataList = getData(data_now, keyList, map);
                Double key0 = dataList.get(0);
                Double key1 = dataList.get(1);
                if (key0 != null && key1 != null) {
                    value0 = map.get(key0);
                    value1 = map.get(key1);

                    // A reading equal to either key returns its mapped value as stored, without
                    // the two-decimal rounding.
                    if (data_now == key0) {
                        return map.get(key0);
                    } else if (data_now == key1) {
                        return map.get(key1);
                    } else {
                        // Interpolates between the two nearest keys, e.g. keys 10 and 20 mapped
                        // to 30 and 50 give 30 + (15 - 10) * 20/10 = 40.00; key1 - key0 can be
                        // negative when key1 is the smaller key, which keeps the slope sign correct.
                        return (Double.valueOf(String.format(Locale.US, "%.2f", value0 + (data_now - key0) * (value1 - value0) / (key1 - key0))));
                    }
                }
            }
        }
        return 0.0;
    }




    /**
     * Returns a two-element list of the nearest and second-nearest key. For keys 10, 20, 30 and
     * data 14, the first pass picks 10 and the second, over 20 and 30, picks 20.
     */
    public static List<Double> getData(double data,List<Double> keyList,Map<Double,Double> map){
        List<Double> resultList=new ArrayList<Double>();
        Double[] keys = new Double[keyList.size()];
        for (int k = 0; k < keyList.size(); k++) {
            keys[k] = keyList.get(k);
        }
        for (int i = 0; i < 2; i++) {
            Double approximate = getApproximate(data,keys);
            List otherKeys = new ArrayList(keyList);
            otherKeys.remove(approximate);
            Object[] remain = otherKeys.toArray();
            keys = new Double[remain.length];
            for (int j = 0; j < remain.length; j++) {
                keys[j] = Double.valueOf(remain[j].toString());
            }
            resultList.add(approximate);
        }
        return resultList;
    }

    /**
     * Expects keys in ascending order and stops at the first key above data. Below the first key
     * it returns the first key, above the last it returns the last. Between two keys it returns
     * the closer one, and a tie goes to the upper key because the comparison is strict.
     */
    private static  Double getApproximate(Double data,Double[] keyList) {
        if (keyList == null) {
            return null;
        } else if (keyList.length == 1) {
            return keyList[0];
        }
        int i;
        for (i = 0;i < keyList.length; i++) {
            if (keyList[i] > data) {
                break;
            } else {
                if (keyList[i] == data) {
                    return data;
                }
            }
        }
        if (i == keyList.length) {
            return keyList[keyList.length - 1];
        } else if (i == 0) {
            return keyList[0];
        }
        else {
            return data - keyList[i - 1] < keyList[i] - data ? keyList[i - 1] : keyList[i];
        }
    }

}
