/*
 * Plain data for one weight row as DbUtils passes it. The date is text, formatted with seconds
 * when read and parsed to the minute when inserted, and weight and tare are kept as text. Tare
 * starts at "0", so a record never given one stores that value.
 */
package com.talrovik.lthydzcsc.mybluetooth;

public class WeightRecord {
    private Integer id;
    private String date;
    private String weight;
    private String name;
    private String hno;
    private String unit;
    private String tareWeight = "0";

    public String getHno() {
        return hno;
    }

    public void setHno(String hno) {
        this.hno = hno;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUnit() {
        return unit;
    }

    public String getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(String tareWeight) {
        this.tareWeight = tareWeight;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
