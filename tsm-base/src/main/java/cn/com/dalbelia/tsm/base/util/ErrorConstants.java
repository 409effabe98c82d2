/*
 * String error sub-codes, suited to ResultMsg's subCode field.
 */
package cn.com.dalbelia.tsm.base.util;

/**
 * 错误子码
 */
public class ErrorConstants {

    public static final String SYSTEM_ERROR = "system_error";

    public static final String JSON_NULL = "json_null";
}
