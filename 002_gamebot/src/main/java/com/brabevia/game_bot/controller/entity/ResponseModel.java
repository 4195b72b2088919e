package com.brabevia.game_bot.controller.entity;

import lombok.Data;

/**
 * The body every web API route answers with: code 200 and the data, or code 500 and the reason.
 */
@Data
public class ResponseModel<T> {

    private int code;

    private String message;

    private T data;

    public static <T> ResponseModel<T> success(T data) {
        ResponseModel<T> response = new ResponseModel<>();
        response.setCode(200);
        response.setData(data);
        return response;
    }

    public static <T> ResponseModel<T> fail(String message) {
        ResponseModel<T> response = new ResponseModel<>();
        response.setCode(500);
        // fail leaves data null and success leaves message null, so clients tell the two apart by
        // code.
        response.setMessage(message);
        return response;
    }
}
