/*
 * Enum with a single constant, readCoilStatus, naming the coil-read function.
 */
package cn.cylenia.sec.proto.plugin;

public enum FunCode {
    readCoilStatus
}
