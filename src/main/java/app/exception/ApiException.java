package app.exception;

/**
 * A call to the library web service that gave no usable answer.
 */
public class ApiException extends Exception {
}
