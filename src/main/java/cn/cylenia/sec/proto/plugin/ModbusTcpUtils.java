/*
 * Wraps a net.wimpi Modbus TCP master connection to read coils, discrete inputs, holding registers
 * and input registers. init must succeed before any read, because it creates both the connection
 * and the transaction that the reads share, and closeConn ends that session. Bit reads return one
 * Boolean per requested item. Register reads return the response's hex message for DataConvert to
 * parse.
 */
package cn.cylenia.sec.proto.plugin;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.net.TCPMasterConnection;

public class ModbusTcpUtils {

    /**
     * Set by init and cleared by closeConn; it is null before init.
     */
    TCPMasterConnection connection = null;                //主站连接
    /**
     * Bound to connection; each read sets its request here and then executes it.
     */
    ModbusTCPTransaction transaction = null;      //数据传输事务

    public ModbusTcpUtils() {
    }

    /**
     * 连接Modbus-tcp客户端
     *
     * @param port    连接端口
     * @param ipaddr  IP地址
     * @param timeout 超时
     */
    public void init(int port, String ipaddr, int timeout) throws UnknownHostException, ModbusException {
        // 建立链接
        connection = new TCPMasterConnection(InetAddress.getByName(ipaddr));
        connection.setTimeout(timeout);
        connection.setPort(port);
        // A failed connect is thrown as a ModbusException, so no read runs unconnected.
        try {
            connection.connect();
        } catch (Exception e) {
            // The cause is kept only as its toString text in the message.
            throw new ModbusException(e.toString());
        }
        // Created only after a successful connect, so it is bound to a live connection.
        transaction = new ModbusTCPTransaction(connection);
    }

    /**
     * 连接Modbus-tcp客户端
     *
     * @param ipaddr IP地址
     * @param port   连接端口
     */
    public void init(int port, String ipaddr) throws Exception {
        // Same as the three-argument init with a timeout of 3000 ms.
        init(port, ipaddr, 3000);
    }

    public void closeConn() {
        // transaction is cleared only if the connection was open, while connection is always set
        // to null, so a second call does nothing.
        if (connection != null && connection.isConnected()) {
            connection.close();
            transaction = null;
        }
        connection = null;
    }


    public Boolean[] readCoilStatus(int slaveID, int address, int quantity) throws ModbusException {        // 判断连接是否成功
        // Returns null when not connected. Execute failures propagate as ModbusException.
        if (!connection.isConnected()) return null;
        //1. request----------------------------------
        ReadCoilsRequest req = new ReadCoilsRequest(address, quantity);
        // The unit ID in the request header carries the slave ID.
        req.setUnitID(slaveID);
        transaction.setRequest(req);
        //2. excute------------------------------------
        ReadCoilsResponse res = null;
        transaction.execute();
        res = (ReadCoilsResponse) transaction.getResponse();
        //3. output
        Boolean[] ret = new Boolean[quantity];
        // Index i is relative to address: with address 0 and quantity 12, ret[0..11] hold coils 0
        // to 11.
        for (int i = 0; i < quantity; i++) ret[i] = res.getCoilStatus(i);
        return ret;
    }

    /**
     * Exceptions from execute propagate to the caller's ModbusException catch.
     */
    public Boolean[] readInputStatus(int slaveID, int address, int quantity) throws ModbusException {
        // 判断连接是否成功
        if (!connection.isConnected()) return null;
        //1. request----------------------------------
        ReadInputDiscretesRequest req = new ReadInputDiscretesRequest(address, quantity);
        req.setUnitID(slaveID);
        transaction.setRequest(req);
        //2. excute------------------------------------
        transaction.execute();
        ReadInputDiscretesResponse res = null;
        res = (ReadInputDiscretesResponse) transaction.getResponse();
        //3. output
        Boolean[] ret = new Boolean[quantity];
        // As for coils, ret[i] holds the discrete input at address + i.
        for (int i = 0; i < quantity; i++) ret[i] = res.getDiscreteStatus(i);
        return ret;
    }

    /**
     * Used for funCode 3; readInputRegister serves funCode 4. Exceptions from execute are thrown.
     */
    public String readHoldingRegister(int slaveID, int address, int quantity) throws ModbusException {
        // 判断连接是否成功
        if (!connection.isConnected()) return null;
        //1. request----------------------------------
        ReadMultipleRegistersRequest req = new ReadMultipleRegistersRequest(address, quantity);
        req.setUnitID(slaveID);
        transaction.setRequest(req);
        //2. excute------------------------------------
        transaction.execute();
        ReadMultipleRegistersResponse res = null;
        res = (ReadMultipleRegistersResponse) transaction.getResponse();
        // The whole response is returned as hex text; quantity here only sizes the request.
        return res.getHexMessage();
    }

    public String readInputRegister(int slaveID, int address, int quantity) throws ModbusException {
        // 判断连接是否成功
        if (!connection.isConnected()) return null;
        //1. request----------------------------------
        ReadInputRegistersRequest req = new ReadInputRegistersRequest(address, quantity);
        req.setUnitID(slaveID);
        transaction.setRequest(req);
        //2. excute------------------------------------
        transaction.execute();
        ReadInputRegistersResponse res = null;
        res = (ReadInputRegistersResponse) transaction.getResponse();
        // Same hex form as readHoldingRegister, so DataConvert decodes both the same way.
        return res.getHexMessage();
    }
}
