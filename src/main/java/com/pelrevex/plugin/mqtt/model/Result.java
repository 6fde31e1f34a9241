package com.pelrevex.plugin.mqtt.model;

/**
 * The answer that XmMqttModule hands to the page: whether it worked, the event name or message,
 * and optional data. fastjson turns it into JSON through the getters.
 */
public class Result<T> {
    private final boolean success;
    private final String msg;
    private final T data;

    public Result(boolean success, String msg) {
        this(success, msg, null);
    }

    public Result(boolean success, String msg, T data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
