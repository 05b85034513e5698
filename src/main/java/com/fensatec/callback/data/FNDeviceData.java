/*
 * Carries eleven device properties as private fields. Each has one getter and one setter that pass
 * the value straight through without checks, so a getter returns exactly what was last set. Nine
 * are strings, thermalLevel is an int and temperature a float. toString prints every field in
 * declaration order.
 */
package com.fensatec.callback.data;

/**
 * Device description returned by FNSdk.getDeviceData. Plain holder: unset strings are null and
 * unset numbers 0.
 */
public class FNDeviceData {
    private String model;
    private String brand;
    private String platform;
    private String os;
    private String country;
    private String language;
    /**
     * Held as a string, not a number, so its unit and format are whatever the caller of the setter
     * supplied.
     */
    private String memory;
    private String manufacturer;
    private String timeZone;
    /**
     * A thermal level of 0 cannot be told apart from one never set, since an int defaults to 0;
     * the same holds for temperature at 0.0.
     */
    private int thermalLevel;
    private float temperature;

    public String getModel() {
        return model;
    }

    public String getBrand() {
        return brand;
    }

    public String getPlatform() {
        return platform;
    }

    public String getOs() {
        return os;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getMemory() {
        return memory;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public int getThermalLevel() {
        return thermalLevel;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setThermalLevel(int thermalLevel) {
        this.thermalLevel = thermalLevel;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and numbers are not. A null model prints as
        // model='null' and an empty one as model=''. A model set to X1 with thermalLevel 2 gives
        // model='X1' near the start and thermalLevel=2 near the end.
        return "FNDeviceData{" +
                "model='" + model + '\'' +
                ", brand='" + brand + '\'' +
                ", platform='" + platform + '\'' +
                ", os='" + os + '\'' +
                ", country='" + country + '\'' +
                ", language='" + language + '\'' +
                ", memory='" + memory + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", timeZone='" + timeZone + '\'' +
                ", thermalLevel=" + thermalLevel +
                ", temperature=" + temperature +
                '}';
    }
}
