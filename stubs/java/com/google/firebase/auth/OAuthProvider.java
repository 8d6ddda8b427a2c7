/*
 * Holds only a provider id, which FirebaseAuth reads for its refusal message.
 */
package com.google.firebase.auth;

/** Stand-in for Firebase Auth (see FirebaseAuth): a sign-in provider such as "twitter.com". */
public class OAuthProvider {
    private final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    /**
     * Only the provider id here; Firebase's builder also sets scopes and custom parameters.
     */
    public static class Builder {
        private final String providerId;

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId);
        }
    }
}
