package com.melnelor.bdf.base.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework's base of signed-in controllers. Sign-in is not rebuilt; success()
 * gives the JSON text of a success answer that carries the value.
 */
public class LoggedinController {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    protected String success(Object data) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("success", true);
        answer.put("data", data);
        try {
            return MAPPER.writeValueAsString(answer);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
