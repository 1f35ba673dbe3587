// Stand-in for the Newton SDK's error type: carries a message.
package com.mileren.newton;

public class NewtonError {
    private final String message;

    public NewtonError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "NewtonError: " + message;
    }
}
