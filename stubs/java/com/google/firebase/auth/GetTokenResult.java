package com.google.firebase.auth;

/** Stand-in for Firebase Auth (see FirebaseAuth): the signed-in account's token. */
public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
