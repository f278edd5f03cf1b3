/*
 * Tests the plug-in's Modbus TCP reads end to end against a real listener running in this JVM.
 * startDevice starts the device once on a free port with fixed coils, discrete inputs, holding
 * registers and input registers, then waits until it accepts connections. Each test calls read,
 * which builds the config map the service takes, and values, which checks the status and extracts
 * the decoded name/value object. The failure tests expect status "false" for a bad host, a closed
 * port or an out-of-range read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.io.ModbusTCPTransport;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.cylenia.sec.proto.plugin.ModbusTcpServiceImpl;

/**
 * Reads from the stand-in device of stubs/, started once in this JVM on a free port.
 */
public class ModbusTcpServiceImplTest {

    private static int port;

    @BeforeClass
    public static void startDevice() throws Exception {
        port = freePort();
        ModbusDevice.main(new String[] {"port=" + port, "coils=1,0,1,1,0", "discretes=0,1,1",
                "holding=FFFE,FFFE,FFFF,FFFF,8000,0010,3FC0,0000,4009,21FB,5444,2D18,FFFF", "input=0007"});
        // ModbusDevice.main returns once the listener is started, so connecting is retried every
        // 100 ms; after 51 tries (about five seconds) the last connect error is rethrown.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port, and closing it leaves that port free
        // with nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static Map<String, String> read(String ip, int devicePort, int funCode, int address, int quantity,
            String attr) {
        Map<String, String> configs = new HashMap<>();
        configs.put("ip", ip);
        configs.put("port", String.valueOf(devicePort));
        configs.put("funCode", String.valueOf(funCode));
        configs.put("slaveId", "1");
        configs.put("address", String.valueOf(address));
        configs.put("quantity", String.valueOf(quantity));
        configs.put("attr", attr);
        return new ModbusTcpServiceImpl().executeAsyncService(configs);
    }

    private static JSONObject values(Map<String, String> answer) {
        // Checking the status first makes a failed read fail here as a status mismatch instead of
        // as a JSON parse error.
        assertEquals("true", answer.get("status"));
        return new JSONObject(answer.get("data")).getJSONObject("values");
    }

    @Test
    public void coilsArePairedWithNamesAndStopAtTheNames() {
        // The device holds five coils but only three names are given, so coils 0 to 2 (1,0,1)
        // become op, dp and di, and the last two coils are dropped.
        JSONObject values = values(read("127.0.0.1", port, 1, 0, 5, "op,dp,di"));
        assertEquals(Map.of("op", "true", "dp", "false", "di", "true"), values.toMap());
    }

    @Test
    public void discreteInputsArePairedWithNames() {
        JSONObject values = values(read("127.0.0.1", port, 2, 0, 3, "a,b,c"));
        assertEquals(Map.of("a", "false", "b", "true", "c", "true"), values.toMap());
    }

    @Test
    public void holdingRegistersAreDecodedByType() {
        JSONObject values = values(read("127.0.0.1", port, 3, 0, 13, "ud(16-unsigned),sd(16-signed),"
                + "sd32(32-signed),ud32(32-unsigned),fl32(32-float),do64(64-double),other(bcd)"));
        assertEquals(65534, values.getInt("ud"));
        assertEquals(-2, values.getInt("sd"));
        assertEquals(-1, values.getInt("sd32"));
        assertEquals(2147483664L, values.getLong("ud32"));
        assertEquals(1.5, values.getDouble("fl32"), 0);
        assertEquals(Math.PI, values.getDouble("do64"), 0);
        assertEquals(-1, values.getInt("other"));
    }

    @Test
    public void inputRegistersAreRead() {
        assertEquals(7, values(read("127.0.0.1", port, 4, 0, 1, "v(16-unsigned)")).getInt("v"));
    }

    @Test
    public void unknownHostOrClosedPortAnswersFalseWithTheStackTrace() throws Exception {
        int closed = freePort();
        // The reserved .invalid domain never resolves, and the second port has nothing listening,
        // so both reads fail while connecting.
        for (Map<String, String> answer : List.of(read("device.invalid", port, 1, 0, 1, "op"),
                read("127.0.0.1", closed, 1, 0, 1, "op"))) {
            assertEquals("false", answer.get("status"));
            assertTrue(answer.get("data"), answer.get("data").contains("ModbusTcpUtils.init"));
        }
    }

    @Test
    public void readsPastTheEndAnswerFalse() {
        // Each read runs past the end of its table: coils 3 to 7 of 5, discrete inputs 2 to 6 of
        // 3, holding registers 12 to 16 of 13, and input registers 0 to 4 of 1.
        assertEquals("false", read("127.0.0.1", port, 1, 3, 5, "op").get("status"));
        assertEquals("false", read("127.0.0.1", port, 2, 2, 5, "a").get("status"));
        assertEquals("false", read("127.0.0.1", port, 3, 12, 5, "v(16-signed)").get("status"));
        assertEquals("false", read("127.0.0.1", port, 4, 0, 5, "v(16-signed)").get("status"));
    }

    @Test
    public void failedReadClosesTheConnection() throws Exception {
        try (ServerSocket device = new ServerSocket(0)) {
            // The read runs on another thread because this test acts as the device and must accept
            // and answer the connection itself.
            CompletableFuture<Map<String, String>> answer = CompletableFuture.supplyAsync(
                    () -> read("127.0.0.1", device.getLocalPort(), 3, 0, 1, "v(16-signed)"));
            try (Socket connection = device.accept()) {
                ModbusTCPTransport transport = new ModbusTCPTransport(connection);
                transport.writeMessage(
                        transport.readRequest().createExceptionResponse(Modbus.ILLEGAL_ADDRESS_EXCEPTION));
                // Waiting for the answer ensures the service has finished. A read of -1 then means
                // the service closed its end, and the one-second timeout makes a connection left
                // open fail the test instead of hanging it.
                assertEquals("false", answer.get().get("status"));
                connection.setSoTimeout(1000);
                assertEquals(-1, connection.getInputStream().read());
            }
        }
    }
}
