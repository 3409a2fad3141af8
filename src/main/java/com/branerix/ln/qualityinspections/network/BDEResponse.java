/*
 * Status code, body text and success flag of one network call.
 */
package com.branerix.ln.qualityinspections.network;

public class BDEResponse {

    public int code;
    public String response;
    public boolean isSuccess;

}
