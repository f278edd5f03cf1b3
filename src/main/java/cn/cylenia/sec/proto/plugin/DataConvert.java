/*
 * Turns Modbus read results into a JSON string of the form {"ts": current epoch millis as text,
 * "values": {...}}. One overload pairs bit statuses with comma-separated names. The other walks a
 * hex register dump and takes 4, 8 or 16 hex digits per name, chosen by the type tag in the name's
 * parentheses. Both finish through ConstructRetVal.
 */
package cn.cylenia.sec.proto.plugin;

import java.util.Date;

import org.json.JSONObject;

public class DataConvert {
    public static String dataConvert2Json(Boolean[] status, String attr) {
        String[] attrs = attr.split(",");
        // Pairs only as many names as there are statuses: names "op,dp" with statuses
        // [true,false,true] give {"op":"true","dp":"false"}.
        int length = attrs.length <= status.length ? attrs.length : status.length;
        JSONObject res = new JSONObject();
        for (int i = 0; i < length; i++) {
            res.put(attrs[i], status[i].toString());
        }
        return ConstructRetVal(res);
    }

    public static String dataConvert2Json(String status, String attr, int quantity) {
        String[] attrs = attr.split(",");
        // hexData is used up from the front, since each branch cuts off the digits it parsed, so
        // the names must appear in register order.
        String hexData = status.substring(27).replaceAll(" ", "");
        int length = attrs.length <= quantity ? attrs.length : quantity;
        JSONObject res = new JSONObject();
        for (int i = 0; i < attrs.length; i++) {
            Number tmp = null;
            if (attrs[i].contains("32-unsigned")) {
                tmp = Long.parseLong(hexData.substring(0, 8), 16);
                hexData = hexData.substring(8);
            } else if (attrs[i].contains("32-signed")) {
                tmp = Long.valueOf(hexData.substring(0, 8), 16).intValue();
                hexData = hexData.substring(8);
            } else if (attrs[i].contains("32-float")) {
                tmp = Float.intBitsToFloat(Integer.parseUnsignedInt(hexData.substring(0, 8), 16));
                hexData = hexData.substring(8);
            } else if (attrs[i].contains("64-double")) {
                tmp = Double.longBitsToDouble(Long.parseUnsignedLong(hexData.substring(0, 16), 16));
                hexData = hexData.substring(16);
            } else if (attrs[i].contains("16-unsigned")){
                tmp = Integer.parseUnsignedInt(hexData.substring(0, 4), 16);
                hexData = hexData.substring(4);
            } else {
                // Any tag not matched above, such as 16-signed, reads 4 digits as a short: "FFFF"
                // parses to 65535, which narrows to -1.
                tmp = Integer.valueOf(hexData.substring(0, 4), 16).shortValue();
                hexData = hexData.substring(4);
            }
            // The key is the text before "(", for example "ud" for "ud(16-unsigned)"; a name
            // without "(" makes substring throw.
            res.put(attrs[i].substring(0, attrs[i].indexOf("(")), tmp);
        }
        return ConstructRetVal(res);
    }

    public static String ConstructRetVal(JSONObject object) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ts", String.valueOf(new Date().getTime()));
        jsonObject.put("values", object);
        return jsonObject.toString();
    }
}
