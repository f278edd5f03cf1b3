/*
 * Implements the async fetch plugin for Modbus TCP. Each call parses the config map into fields,
 * opens a connection through ModbusTcpUtils, runs the read chosen by funCode and formats the
 * result with DataConvert. Codes 1 and 2 read bits, and codes 3 and 4 read registers as hex. The
 * result map always holds "status" ("true" or "false") and "data" (JSON or error text), and the
 * connection is closed whenever the try block is entered.
 */
package cn.cylenia.sec.proto.plugin;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.wimpi.modbus.ModbusException;

public class ModbusTcpServiceImpl implements AsyncDataFetchPluginService{

    private Integer port;
    private String ipaddr;
    private Integer timeout;
    private Integer funCode;
    private Integer slaveId;
    private Integer address;
    private Integer quantity;
    private String attr;

    @Override
    public Map<String, String> executeAsyncService(Map<String, String> configs) {
        // Parsing runs outside the try, so a missing or non-numeric funCode, slaveId, address or
        // quantity escapes as a NumberFormatException.
        parseConfigs(configs);
        ModbusTcpUtils utils = new ModbusTcpUtils();
        Map<String, String> retVal = new HashMap<>();
        String data = "";
        String status = "true";
        try {
            utils.init(port, ipaddr, timeout);
            switch (funCode) {
                case 1:
                    data = DataConvert.dataConvert2Json(utils.readCoilStatus(slaveId, address, quantity), attr);
                    break;
                case 2:
                    data = DataConvert.dataConvert2Json(utils.readInputStatus(slaveId, address, quantity), attr);
                    break;
                case 3:
                    data = DataConvert.dataConvert2Json(utils.readHoldingRegister(slaveId, address, quantity), attr, quantity);
                    break;
                case 4:
                    data = DataConvert.dataConvert2Json(utils.readInputRegister(slaveId, address, quantity), attr, quantity);
                    break;
                // An unknown funCode returns status "true" with empty data.
                default:
                    break;
            }
        } catch (UnknownHostException e) {
            status = "false";
            data = Arrays.toString(e.getStackTrace());
            e.printStackTrace();
        } catch (ModbusException e) {
            status = "false";
            data = Arrays.toString(e.getStackTrace());
            e.printStackTrace();
        } finally {
            // closeConn copes with a connection that was never created, as when the host lookup
            // fails.
            utils.closeConn();
        }
        retVal.put("data", data);
        retVal.put("status", status);
        return retVal;
    }

    /**
     * Only port (502) and timeout (3000) have defaults, and every call overwrites all eight
     * fields.
     */
    private void parseConfigs(Map<String, String> configs) {
        port = Integer.parseInt(configs.get("port") == null ? "502" : configs.get("port"));
        ipaddr = configs.get("ip");
        timeout = Integer.parseInt(configs.get("timeout") == null ? "3000" : configs.get("timeout"));
        funCode = Integer.parseInt(configs.get("funCode"));
        slaveId = Integer.parseInt(configs.get("slaveId"));
        address = Integer.parseInt(configs.get("address"));
        quantity = Integer.parseInt(configs.get("quantity"));
        attr = configs.get("attr");
    }

    public static void main(String[] args) {
        ModbusTcpServiceImpl mts = new ModbusTcpServiceImpl();
        Map<String,String> configs = new HashMap<>();
        configs.put("port", "502");
        configs.put("ip", "127.0.0.1");
        configs.put("timeout", "3000");
        configs.put("funCode", "1");
        configs.put("slaveId", "1");
        configs.put("address", "0");
        configs.put("quantity", "12");
        configs.put("attr", "op,dp,di,do");
        // Later puts replace earlier ones, so the run uses funCode 4 with dataAna; its types take
        // 1+1+2+2+2+4 = 12 registers, which matches quantity.
        configs.put("funCode", "2");
        String dataAna = "ud(16-unsigned),sd(16-signed),sd32(32-signed),ud32(32-unsigned),fl32(32-float),do64(64-double)";
        configs.put("attr", dataAna);
        configs.put("funCode", "4");
        System.out.println(mts.executeAsyncService(configs));
    }
}
