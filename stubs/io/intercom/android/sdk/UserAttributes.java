package io.intercom.android.sdk;

/** Part of the Intercom stand-in (see Intercom): the attributes are built but sent nowhere. */
public class UserAttributes {

    public static class Builder {

        public Builder withUserId(String userId) {
            return this;
        }

        public Builder withName(String name) {
            return this;
        }

        public Builder withEmail(String email) {
            return this;
        }

        public Builder withPhone(String phone) {
            return this;
        }

        public Builder withCustomAttribute(String key, Object value) {
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes();
        }
    }
}
