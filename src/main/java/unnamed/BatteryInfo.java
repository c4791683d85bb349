/*
 * An unchanging pair of battery readings, filled in by BatteryInfoReader after it converts the
 * broadcast's raw units.
 */
package unnamed;

/**
 * The battery's voltage in volts and temperature in degrees Celsius.
 */
public class BatteryInfo {

    private final double voltage;
    private final double temperature;

    public BatteryInfo(double voltage, double temperature) {
        this.voltage = voltage;
        this.temperature = temperature;
    }

    public double getVoltage() {
        return voltage;
    }

    public double getTemperature() {
        return temperature;
    }
}
