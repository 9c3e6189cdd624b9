// A plain stand-in of the Facebook SDK's FacebookException for this host: an error with a message.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
