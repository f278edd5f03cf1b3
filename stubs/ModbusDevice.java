/*
 * Stand-in for a real Modbus TCP device (slave), not part of the plug-in. It serves, on 127.0.0.1,
 * the values given when it starts, through jamod's own slave classes.
 */
import java.net.InetAddress;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

public class ModbusDevice {

    /**
     * Arguments: port=502 coils=1,0 discretes=0,1 holding=FFFE,0010 input=FFFE,0010
     * (bits as 0/1, registers as hex words); port defaults to 502.
     */
    public static void main(String[] args) {
        SimpleProcessImage image = new SimpleProcessImage();
        int port = 502;
        for (String arg : args) {
            String key = arg.substring(0, arg.indexOf('='));
            String[] values = arg.substring(arg.indexOf('=') + 1).split(",");
            for (String value : values) {
                switch (key) {
                    case "port":
                        port = Integer.parseInt(value);
                        break;
                    case "coils":
                        image.addDigitalOut(new SimpleDigitalOut(value.equals("1")));
                        break;
                    case "discretes":
                        image.addDigitalIn(new SimpleDigitalIn(value.equals("1")));
                        break;
                    case "holding":
                        image.addRegister(new SimpleRegister(Integer.parseInt(value, 16)));
                        break;
                    case "input":
                        image.addInputRegister(new SimpleInputRegister(Integer.parseInt(value, 16)));
                        break;
                    default:
                        throw new IllegalArgumentException(arg);
                }
            }
        }
        ModbusCoupler.getReference().setProcessImage(image);
        ModbusTCPListener listener = new ModbusTCPListener(3, InetAddress.getLoopbackAddress());
        listener.setPort(port);
        listener.start();
        System.out.println("Modbus TCP stand-in device listening on 127.0.0.1:" + port);
    }
}
