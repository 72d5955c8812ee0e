// Stand-in for android_serialport_api.SerialPort (android-serialport-api), which no registry
// serves; the project only uses it as an array element type.
package android_serialport_api;

/**
 * Empty here, unlike the library class, which opens a device and gives its streams.
 */
public class SerialPort
{
}
