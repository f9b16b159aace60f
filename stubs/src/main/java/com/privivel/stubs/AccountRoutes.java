package com.privivel.stubs;

/** Stand-in for the lab's REST API: routes of this group. */
final class AccountRoutes {

    private AccountRoutes() {}

    static void register(RestStub stub) {
    }
}
