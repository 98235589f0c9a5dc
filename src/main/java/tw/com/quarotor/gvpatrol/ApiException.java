/*
 * Groups API call failures under one checked type, so callers can catch ApiException or branch on
 * its subclass. The subclasses cover a server reply reporting non-success with a code and message,
 * a response judged invalid or that could not be decoded (keeping the raw body, possibly null),
 * and a Volley transport error.
 */
package tw.com.quarotor.gvpatrol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.VolleyError;

public class ApiException extends Exception {

    public static class NotSuccessException extends ApiException {
        /**
         * Known values compared against code: -1 for an expired token, 1 for a bad username or
         * password.
         */
        public static final int TOKEN_EXPIRED = -1;
        public static final int INCORRECT_USERNAME_OR_PASSWORD = 1;

        public final int code;
        @NonNull
        public final String message;

        public NotSuccessException(int code, @NonNull String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Needed because the implicit super() call stores no message, so Throwable's getMessage
         * would return null. The localized form returns the same text.
         */
        @NonNull
        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getLocalizedMessage() {
            return getMessage();
        }
    }

    public static class InvalidResponseException extends ApiException {
        @Nullable
        public final String body;

        public InvalidResponseException(@Nullable String body) {
            this.body = body;
        }
    }

    public static class ResponseDecodeException extends ApiException {
        @Nullable
        public final String body;

        public ResponseDecodeException(@Nullable String body) {
            this.body = body;
        }
    }

    public static class VolleyErrorException extends ApiException {
        @NonNull
        VolleyError volleyError;

        public VolleyErrorException(@NonNull VolleyError volleyError) {
            this.volleyError = volleyError;
        }
    }
}
