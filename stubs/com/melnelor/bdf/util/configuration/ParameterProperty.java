package com.melnelor.bdf.util.configuration;

/** Stand-in for the framework's declared SQL parameter. */
public class ParameterProperty {

    public String dtype;
}
