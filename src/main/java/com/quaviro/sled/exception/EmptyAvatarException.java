/*
 * Unchecked exception with no message, only the default constructor.
 */
package com.quaviro.sled.exception;

public class EmptyAvatarException extends RuntimeException {

}
