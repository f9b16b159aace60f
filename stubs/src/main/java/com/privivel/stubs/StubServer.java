package com.privivel.stubs;

/**
 * Stand-in for the lab's servers, which can't be had here: starts on loopback the REST API
 * stand-in (port 8787, as ext.json names it) and the others the app talks to.
 */
public final class StubServer {

    public static void main(String[] args) throws Exception {
        RestStub rest = RestStub.start(Integer.getInteger("stub.rest.port", 8787));
        System.out.println("REST stand-in on " + rest.baseUrl());
        System.out.println("FTP stand-in: " + FtpStub.start(Integer.getInteger("stub.ftp.port", 2121), FtpStub.DEFAULT_ROOT));
        System.out.println("S3 stand-in: " + S3Stub.start(Integer.getInteger("stub.s3.port", 8443), S3Stub.DEFAULT_ROOT));
        System.out.println("Update host stand-in: " + UpdateStub.start(Integer.getInteger("stub.update.port", 8788)).checkUrl());
    }
}
