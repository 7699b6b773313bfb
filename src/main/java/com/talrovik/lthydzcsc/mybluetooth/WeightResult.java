/*
 * Holds what FrameParser decodes from one frame: the weight text and the flag from bit 6 of the
 * second byte, defaulting to empty and false.
 */
package com.talrovik.lthydzcsc.mybluetooth;

public class WeightResult {

    private Boolean qianYa = false;

    private String weight = "";

    public Boolean getQianYa() {
        return qianYa;
    }

    public void setQianYa(Boolean qianYa) {
        this.qianYa = qianYa;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return "Protol1Result [isQianYa=" + qianYa + ", weight=" + weight + "]";
    }
}
